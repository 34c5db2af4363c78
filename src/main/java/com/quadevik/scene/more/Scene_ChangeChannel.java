/*
 * Lets the user change their channel number. The channel is typed into an edit field, and the
 * password is entered through a keyboard helper opened from a button; the button's text is then
 * read as the password. Confirm validates both values and builds a request body by filling
 * placeholders for the global user id, the RSA-encrypted Base64 password and the escaped channel.
 * The request is sent with MyTask behind a loading dialog. A successful ModifyChannelId.Rsp
 * response stores the new channel globally.
 */
package com.quadevik.scene.more;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.encrypt.RSAcode;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;
import java.util.regex.Matcher;

/********************************************************
 * 设置渠道号
 ********************************************************/

public class Scene_ChangeChannel extends Activity implements ITask, IParser
{
	private ImageButton back_bt;
	private EditText channel_edit;
	private Button pwd_bt;
	private Button confirm_bt;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_changechannel);
		initView();
		// Saved globally for the keyboard helper; onDestroy clears it if it still points here.
		GlobalInfo.keyboardcontext = this;
	}

	@Override
	protected void onDestroy()
	{
		// Clears the global only if it still points here, so a newer activity that has since
		// registered itself is not wiped.
		if (GlobalInfo.keyboardcontext == this)
		{
			GlobalInfo.keyboardcontext = null;
		}
		super.onDestroy();
	}

	private void initView()
	{
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		back_bt.setOnClickListener(clickListenter);
		confirm_bt.setOnClickListener(clickListenter);
		channel_edit = (EditText) findViewById(R.id.channel_edit);
		pwd_bt = (Button) findViewById(R.id.pwd_bt);
		pwd_bt.setOnClickListener(clickListenter);
	}

	View.OnClickListener clickListenter = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (v == back_bt)
			{
				finish();
			}
			else if (v == confirm_bt)
			{
				nextstepAction();
			}
			else if (v == pwd_bt)
			{
				// Hides the system keyboard before opening the helper keyboard, so the two are not
				// shown together. The helper receives the button, its id and a length of 16.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(pwd_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_ChangeChannel.this, v.findViewById(R.id.pwd_bt), R.id.pwd_bt, 16, true, null, null,
						"您的登录密码(6-16位)", R.style.upomp_bypay_MyDialog, R.layout.keyboard_dialog);
			}
		}
	};

	private void nextstepAction()
	{
		String temp = channel_edit.getText().toString();
		// An empty channel shows a prompt. A non-empty channel shorter than 5 characters is
		// rejected: "1234" fails and "12345" passes. There is no upper limit on length.
		if (temp == null || temp.equals(""))
		{
			if (temp.isEmpty())
			{
				Toast.makeText(Scene_ChangeChannel.this, "请输入渠道编号！", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else if (temp.length() < 5)
		{
			Toast.makeText(Scene_ChangeChannel.this, "请正确填写渠道编号！", Toast.LENGTH_SHORT).show();
			return;
		}
		temp = pwd_bt.getText().toString();
		// The password is checked in this order: blank after trimming, contains any space, then
		// trimmed length under 6. For example, "123 456" fails the space check and "12345" fails
		// the length check.
		if (temp == null || temp.trim().equals(""))
		{
			Toast.makeText(Scene_ChangeChannel.this, "请输入密码", Toast.LENGTH_SHORT).show();
			return;
		}
		else if (temp.contains(" "))
		{
			Toast.makeText(Scene_ChangeChannel.this, "密码不能包含空格，请重新输入", Toast.LENGTH_SHORT).show();
			return;
		}
		else if (temp.trim().length() < 6)
		{
			Toast.makeText(Scene_ChangeChannel.this, "您输入的密码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
			return;
		}
		startNetworkModifyChannelId();
	}

	// 网络请求
	private MyTask mt;
	private Dialog_Loading loading;

	private void startNetworkModifyChannelId()
	{
		String temp = new String(NetBodyContent.ModifyChannelIdRequestInfo);
		// replaceFirst reads the replacement as a regex replacement, so the typed channel is
		// XML-escaped and quoted with quoteReplacement.
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		String password = pwd_bt.getText().toString();
		try
		{
			// Base64-decodes GlobalInfo.pubkey into a public key, RSA-encrypts the password bytes
			// with it, and Base64-encodes the result. If any step throws, the exception is
			// printed, the passWordReplace text stays in the body, and sending still goes ahead.
			temp = temp.replaceFirst(
					"passWordReplace",
					Base64Class.encodeToString(
							RSAcode.encryptByPublicKey(password.getBytes(), Base64Class.decode(GlobalInfo.pubkey.getBytes(),
									Base64.DEFAULT)), Base64.DEFAULT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		temp = temp.replaceFirst("channelIdReplace", Matcher.quoteReplacement(TextUtils.htmlEncode(channel_edit.getText().toString())));
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	@Override
	public void getResponseResult(String responseStr)
	{
		if (loading != null)
		{
			loading.dismiss();
		}
		if (responseStr != null)
		{
			// Uses the same status|payload format: "1" carries encoded XML in field 1, and "0"
			// carries an encoded error in field 2.
			String[] result = responseStr.split("\\|");
			if (result != null && result[0].equals("1"))
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			}
			else if (result != null && result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}
		else
		{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialogFail(String title, String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork()
	{
		if (loading != null)
		{
			loading.dismiss();
		}
		// Drops the finished task, so cancelling the dialog later does not touch it.
		mt = null;
	}

	@Override
	public void preExecute()
	{

	}

	private void showLoading()
	{
		// The loading dialog is built once and reused. Cancelling it cancels the current task.
		if (loading == null)
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mt != null)
					{
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}

	@Override
	public void parseFinish(Object obj)
	{
		if (obj != null)
		{
			String application = (String) ((HashMap<?, ?>) obj).get("application");
			String respCode = (String) ((HashMap<?, ?>) obj).get("respCode");
			if (respCode != null && respCode.trim().equals("000000"))
			{
				if (application != null && application.trim().equals("ModifyChannelId.Rsp"))
				{
					Toast.makeText(this, "渠道号修改成功！", Toast.LENGTH_SHORT).show();
					// Stores the edit field's raw text, as read when the response arrives, not the
					// escaped form that was sent.
					GlobalInfo.channelId = channel_edit.getText().toString();
				}
			}
			else
			{
				String respDesc = (String) ((HashMap<?, ?>) obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// Clears the shared parser data after each handled response.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
