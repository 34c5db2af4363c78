/*
 * Transfers a device to another user. The screen reads the recipient's user name and a password
 * entered through a custom keyboard dialog, and checks both. It then fills a request template with
 * the user id, the device number, the recipient and the password, which is RSA-encrypted and then
 * Base64-encoded. MyTask sends the request while a loading dialog is shown. A "1" reply is parsed
 * as XML, and parseFinish then opens the result screen and closes this one. A "0" reply shows the
 * decoded error text.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

public class Scene_DeviceAssignment extends Activity implements ITask, IParser
{
	
	private EditText username_edit;										//用户名
	private Button password_bt;											//输入密码
	private Button confirm_bt;											//确定
	private ImageButton back_bt;										//返回
	private MyTask mt;
	/**
	 * Created lazily by showLoading and reused for every request; cancelling it also cancels the
	 * running task.
	 */
	private Dialog_Loading loading; 
	
	/**
	 * Comes from the "deviceNo" intent extra and stays null if the activity was started without
	 * extras.
	 */
	private String deviceNo;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_deviceassignment);
		
		GlobalInfo.keyboardcontext = this;
		
		initView();
		// Extras are read after the views exist; deviceNo is only needed later, when the request
		// is built.
		Bundle bd = getIntent().getExtras();
		if(bd != null)
		{
			deviceNo = bd.getString("deviceNo");
		}
	}
	
	//初始化
	private void initView()
	{
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		username_edit = (EditText)findViewById(R.id.username_edit);
		
		password_bt = (Button)findViewById(R.id.password_bt);
		password_bt.setOnClickListener(clickListenter);
	}

	//点击事件
	View.OnClickListener clickListenter = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			if(view == back_bt)
			{
				finish();
			}
			else if(view == confirm_bt)
			{
				//资产转让
				assignmentAction();
			}
			else if(view == password_bt)
			{
				// Hides the system soft keyboard before opening the custom password keyboard (max
				// length 16), so the two never show at once; assignmentAction later reads the
				// password back from this button's text.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_DeviceAssignment.this, view.findViewById(R.id.password_bt), R.id.password_bt,16,true,null,null,"请输入您的密码(6-16位)",R.style.upomp_bypay_MyDialog,R.layout.keyboard_dialog);
			}
		}
	};
	
	//资产转让
	private void assignmentAction()
	{
		// Checks run in a fixed order and stop at the first failure, each showing a toast: empty
		// recipient, recipient equal to the logged-in user, password with a space, blank password.
		String temp = username_edit.getText().toString();
		if(temp == null || temp.isEmpty())
		{
			Toast.makeText(this, "对方用户名不能为空，请重新输入。", Toast.LENGTH_SHORT).show();
		}else
		{
			if(temp.equals(GlobalInfo.userName))
			{
				Toast.makeText(this, "不能将设备转让给当前登录用户。", Toast.LENGTH_SHORT).show();
			}else
			{
				//判断密码是否为空
				temp = password_bt.getText().toString();
				// Because the space check comes first, a password of only spaces such as "   "
				// gets the space message, not the empty one.
				if(temp.contains(" "))
				{
					Toast.makeText(this, "密码不能包含空格，请重新输入。", Toast.LENGTH_SHORT).show();
				}else
				{
					if(temp == null || temp.trim().equals(""))
					{
						Toast.makeText(this, "密码不能为空，请重新输入。", Toast.LENGTH_SHORT).show();
					}else
					{
						//发起网络请求
						startNetworkAssignment();
					}
				}
			}
		}
	}

	
	private void startNetworkAssignment()
	{
		String temp = new String(NetBodyContent.TransferDeviceRequestInfo);
		
		// replaceFirst changes only the first occurrence of each placeholder in the template.
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("deviceNoReplace", deviceNo);
		// quoteReplacement makes "$" and "\" in the typed name literal, so a name like "a$1" is
		// inserted as typed instead of being read as a group reference.
		temp = temp.replaceFirst("receiveUserReplace",Matcher.quoteReplacement(username_edit.getText().toString()) );
		String password = password_bt.getText().toString().trim();
		
		    try {
				// The public key in GlobalInfo.pubkey is Base64-decoded, the password bytes are
				// RSA-encrypted with it, and the result is Base64-encoded. If any step throws, the
				// stack trace is printed and execution still goes on to send.
				temp = temp.replaceFirst("passwordReplace",Base64Class.encodeToString(RSAcode.encryptByPublicKey(password.getBytes(), Base64Class.decode(GlobalInfo.pubkey.getBytes(), Base64.DEFAULT)), Base64.DEFAULT));
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
		showLoading();
	    // The body is the XML header plus the filled template, encoded by Utils.getEncodeInfo;
	    // results come back through the ITask callbacks below.
	    mt = new MyTask(GlobalInfo.baseUrl,Utils.getEncodeInfo(GlobalInfo.getxmlheader()+ temp),this);
	    mt.execute();
	}

	//---------------------------网络回调----------------------------

	@Override
	public void getResponseResult( String responseStr )
	{
		if(loading != null)loading.dismiss();
		if(responseStr != null)
		{
			// The reply is split on "|": "1|payload" decodes the payload and hands it to
			// XmlParser, which calls parseFinish; "0|x|msg" decodes the third field and toasts it;
			// any other status is ignored.
			String[] result = responseStr.split("\\|");
			if(result != null && result[0].equals("1"))
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			}else if(result != null && result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败",result[2]);
			}
		}else
		{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void showDialogFail(String title,String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	@Override
	public void cancelNetwork()
	{
		if(loading != null)loading.dismiss();
		mt = null;
	}

	@Override
	public void preExecute()
	{
		
	}
	
	/**
	 * Only outside touches are blocked from dismissing the dialog; a back-key cancel reaches the
	 * listener, which stops the task and drops its reference.
	 */
	private void showLoading()
	{
		if(loading == null)
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			    @Override
			    public void onCancel( DialogInterface arg0 )
			    {
			    	if(mt != null)
			    	{
			    		mt.cancel(true);
			    		mt = null;
			    	}
			    }
			});
			
		}
		loading.show();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parseFinish(Object obj)
	{
		if(obj != null)
		{
			// respCode and respDesc are passed on whatever their values. The shared
			// GlobalInfo.xmlParserData is cleared after this screen has been asked to finish.
			String respCode = (String) ((HashMap<String,Object>)obj).get("respCode");
			String respDesc = (String) ((HashMap<String,Object>)obj).get("respDesc");
			
			Intent intent = new Intent();
			intent.putExtra("respCode", respCode);
			intent.putExtra("respDesc", respDesc);
			intent.setClass(this, Scene_AssignmentResult.class);
			startActivity(intent);
			finish();
			GlobalInfo.xmlParserData.clear();
		}
	}

}
