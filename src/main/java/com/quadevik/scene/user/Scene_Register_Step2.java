/*
 * Collects the second registration step's inputs, checks them, and sends a registration request.
 * The inputs are a password and its repeat (typed through a custom password keyboard), a security
 * question and its answer, and an optional channel number. The request is built by replacing
 * placeholder tokens in the NetBodyContent template, with the password RSA-encrypted under
 * GlobalInfo.pubkey and Base64 encoded. It is sent through MyTask with this activity as the ITask,
 * so the reply reaches getResponseResult. A reply flagged "1" goes to XmlParser with this activity
 * as the IParser, and its map reaches parseFinish, which copies the user's data into static
 * GlobalInfo fields and opens Scene_Main.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.quadevik.scene.lunch.Scene_Main;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class Scene_Register_Step2 extends Activity implements ITask,IParser
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_register_step2);
		// Publishes this activity in a static slot; onDestroy clears it only if it still points
		// here.
		GlobalInfo.keyboardcontext = this;
		initView();
		
		// 获取上个界面传递的参数
		Bundle bd = this.getIntent().getExtras();
		// The previous screen must supply the "phone" and "mac" extras, because startNetworkRegist
		// puts them into the user name, mobile number and mobile MAC slots.
		if (bd != null)
		{
			this.phone = bd.getString("phone");
			this.mac = bd.getString("mac");
		}
	}

	@Override
	protected void onDestroy()
	{
		// The identity check keeps a newer screen that has already taken the slot from being
		// cleared.
		if (GlobalInfo.keyboardcontext == this)
			GlobalInfo.keyboardcontext = null;
		super.onDestroy();
	}

	private Button confirm_bt; // 注册按钮
	private ImageButton back_bt; // 退出按钮

	private Button question_bt; // 选择安全问题
	private EditText answer_edit; // 回答安全问题

	private EditText channelid_edit; // 渠道号填写框
	private Button password_bt, repassword_bt; // 密码键盘 和 重复密码键盘
	/**
	 * Holds the running request; it is set to null on cancel so the dialog's cancel listener does
	 * nothing once the task is gone.
	 */
	private MyTask mt;
	/**
	 * Created lazily by showLoading and reused for later requests.
	 */
	private Dialog_Loading loading;

	private String mac;
	private String phone;

	private void initView()
	{
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);

		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);

		question_bt = (Button) findViewById(R.id.question_bt);
		question_bt.setOnClickListener(clickListenter);

		answer_edit = (EditText) findViewById(R.id.answer_edit);

		channelid_edit = (EditText) findViewById(R.id.channelid_edit);

		password_bt = (Button) findViewById(R.id.password_bt);
		repassword_bt = (Button) findViewById(R.id.repassword_bt);

		password_bt.setOnClickListener(clickListenter);
		repassword_bt.setOnClickListener(clickListenter);

	}

	/**
	 * One listener serves every button and picks the branch by comparing the clicked view with the
	 * stored fields.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (view == back_bt)
				finish();
			else if (view == question_bt)
			{ // 选择安全问题
				Intent intent = new Intent();
				intent.setClass(Scene_Register_Step2.this, Scene_Question.class);
				// Request code 0; onActivityResult reads only the result code, not this request
				// code.
				startActivityForResult(intent, 0);
			}
			else if (view == confirm_bt)
				registAction();
            // 设置虚拟键盘
            else if (view == password_bt) {
                // Hides the system keyboard before the custom keyboard dialog writes into the
                // button, so the two don't overlap; the length 16 matches the upper bound in the
                // hint.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(password_bt.getWindowToken(), 0);

                Utils.PswKeyBoard(Scene_Register_Step2.this, view
                                .findViewById(R.id.password_bt), R.id.password_bt,
                        16, true, null, null, "创建登录密码(6-16位)",
                        R.style.upomp_bypay_MyDialog,
                        R.layout.keyboard_dialog);

            }
            else if(view==repassword_bt) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(repassword_bt.getWindowToken(),
                        0);

                Utils.PswKeyBoard(Scene_Register_Step2.this, view
                                .findViewById(R.id.repassword_bt),
                        R.id.repassword_bt, 16, true, null, null,
                        "确认登录确认密码(6-16位)",
                        R.style.upomp_bypay_MyDialog,
                        R.layout.keyboard_dialog);
            }
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning without an intent leaves the question button's label unchanged.
		if (data == null)
			return;
		if (resultCode == 0)
		{ // 取安全问题页面返回的问题
			String question = data.getStringExtra("question");
			// This label is what registAction later compares against the prompt text to decide
			// whether a question was chosen.
			question_bt.setText(question);
		}
	}

	/**
	 * 检查用户的信息是否符合注册规范, 并 联网注册
	 */
	private void registAction()
	{
		// 输入信息的检查
		// 密码是否输入 检查
		String temp = password_bt.getText().toString();
		// The checks run in a fixed order and the first failure shows a toast and stops, so only
		// one message appears per tap. Any space fails here, before trimming, so "abc 123" is
		// rejected and the later trim calls never change a value that got past this check.
		if (temp.contains(" "))
		{
			Toast.makeText(Scene_Register_Step2.this, "密码不能包含空格，请重新输入。", Toast.LENGTH_SHORT).show();
		}
		else if (temp == null || temp.trim().equals(""))
		{
			Toast.makeText(Scene_Register_Step2.this, "请输入密码", Toast.LENGTH_SHORT).show();
		}
		else if (temp.trim().length() < 6)
		{
			// Length is counted after trimming, so "12345" fails and "abc123" continues to the
			// combination check.
			Toast.makeText(Scene_Register_Step2.this, "您输入的密码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
		}
		else{
			// 判断密码组合的有效性
			if (!Utils.checkCombination(temp))
			{
				Toast.makeText(Scene_Register_Step2.this, "您输入的密码格式有误，请输入数字与字母、字符的组合！",
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// 重复密码 检查
				String temp2 = repassword_bt.getText().toString();
				// The repeated password gets the same empty and length checks before it is
				// compared with the first.
				if (temp2 == null || temp2.trim().equals(""))
				{
					Toast.makeText(Scene_Register_Step2.this, "请输入重复密码。", Toast.LENGTH_SHORT).show();
				}
				else if (temp2.trim().length() < 6)
				{
					Toast.makeText(Scene_Register_Step2.this, "您输入的重复密码格式有误，请确认输入是否有误并重新输入！",
							Toast.LENGTH_SHORT).show();
				}
				else if (!temp.trim().equals(temp2.trim()))
				{
					// Both values are trimmed before comparing; with spaces already rejected, this
					// is an exact match.
					Toast.makeText(Scene_Register_Step2.this, "您两次输入密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// 安全问题 检查
					if (question_bt.getText().toString().trim().equals("请选择您的安全问题"))
					{
						// Reached while the button still shows its prompt, meaning no question has
						// come back from Scene_Question.
						Toast.makeText(Scene_Register_Step2.this, "请选择安全问题！", Toast.LENGTH_SHORT).show();
					}
					else
					{
						temp = answer_edit.getText().toString();
						// The empty test trims but the length test doesn't, so " a" (two
						// characters) passes both checks.
						if (temp == null || temp.trim().equals(""))
						{
							Toast.makeText(Scene_Register_Step2.this, "请输入安全问题答案！", Toast.LENGTH_SHORT).show();
						}
						else if (temp.length() < 2)
						{
							Toast.makeText(Scene_Register_Step2.this, "安全问题答案不能少于2字！", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The channel number is optional: an empty field passes, "1234" is
							// rejected, and "12345" is accepted.
							temp = channelid_edit.getText().toString();
							// 渠道号是选填的
							if ((temp != null && !temp.equals("")) && (temp.length() < 5))
							{
								Toast.makeText(Scene_Register_Step2.this, "请正确填写渠道编号！", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// 进行联网注册
								startNetworkRegist();
							}

						}
					}
				}
			}
		}

	}

	/**
	 * 联网开始注册
	 */
	private void startNetworkRegist()
	{
		// Each token is replaced once with replaceFirst, whose replacement string treats $ and \
		// as special; user text is therefore passed through Matcher.quoteReplacement after
		// htmlEncode escapes XML characters such as < and &.
		String temp = new String(NetBodyContent.registRequestInfo);

		// 0 填入渠道号
		String channelid = channelid_edit.getText().toString().trim();
        // The trimmed text is never null; an empty field falls back to the channel held in
        // GlobalInfo.channelId.
        if(channelid!=null&&!channelid.equals("")) {
            temp = temp.replaceFirst("channelIdReplace", Matcher.quoteReplacement(TextUtils.htmlEncode(channelid)));
        }else{
            temp = temp.replaceFirst("channelIdReplace", GlobalInfo.channelId);
        }
		// 1 填入用户名
		temp = temp.replaceFirst("userNameReplace", this.phone);
		// 2 填入登陆密码
		String password = password_bt.getText().toString().trim();

		try {
			// Encrypts the trimmed password's bytes with the decoded public key, then Base64
			// encodes the result. If this throws, the stack trace is printed and the
			// passWordReplace token stays in the request.
			temp = temp.replaceFirst("passWordReplace",Base64Class.encodeToString(RSAcode.encryptByPublicKey(password.getBytes(),
					Base64Class.decode(GlobalInfo.pubkey.getBytes(), Base64.DEFAULT)), Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 3 填入手机号
		temp = temp.replaceFirst("mobileNumberReplace", this.phone);
		// 4 填入短信验证码(mobileMac)
		temp = temp.replaceFirst("mobileMacReplace", this.mac);
		// 5 填入证件类型  6 填入证件号 7 填入姓名
		temp = temp.replaceFirst("identityTypeReplace", "").replaceFirst("identityNumberReplace", "").replaceFirst(
				"realNameReplace", "");
		// 8 填入安全问题
		temp = temp.replaceFirst("question1Replace", question_bt.getText().toString());
		// 9 填入安全问题答案
		temp = temp.replaceFirst("answer1Replace", Matcher.quoteReplacement(TextUtils.htmlEncode(answer_edit.getText().toString())));

		// 开始联网 注册
		showLoading();

		// The XML header is prepended and the whole body is encoded with Utils.getEncodeInfo
		// before posting to baseUrl; the loading dialog is already shown while the task runs.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	@Override
	public void preExecute()
	{
	}

	/**
	 * 联网返回的状态消息
	 */
	@Override
	public void getResponseResult(String responseStr)
	{
		// The reply is split on "|". For flag "1", field 1 is decoded and parsed. For flag "0",
		// field 2 is decoded and shown, so "0|x|msg" shows the decoded "msg". Any other flag does
		// nothing beyond dismissing the dialog.
		if (loading != null)
			loading.dismiss();
		if (responseStr != null)
		{
			// responseStr就是返回的信息
			String[] result = responseStr.split("\\|");
			// result[0]是标志符，result[1]是返回的内容
			if ((result != null) && result[0].equals("1"))
			{
				// The parser is given this activity, and its result arrives in parseFinish.
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			}
			else if ((result != null) && result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}
		else
		{ // 网络连接失败
			Toast.makeText(Scene_Register_Step2.this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 以toast提示失败信息
	 * 
	 * @param title 标题（未使用）
	 * @param info 提示内容
	 */
	private void showDialogFail(String title, String info)
	{
		Toast.makeText(Scene_Register_Step2.this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork()
	{
		// Drops the task reference so a later dialog cancel won't act on it.
		if (loading != null)
			loading.dismiss();
		mt = null;
	}

	private void showLoading()
	{
		if (loading == null)
		{
			loading = new Dialog_Loading(Scene_Register_Step2.this);
			loading.setCanceledOnTouchOutside(false);// 设置点击Dialog外部不消失
			// Cancelling the dialog calls cancel(true) on the running task and drops it.
			loading.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mt != null)
					{
						// 线程取消的代码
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
			// The parsed result is read as a HashMap keyed by element name.
			String application = (String) ((HashMap<String, Object>) obj).get("application");
			String respCode = (String) ((HashMap<String, Object>) obj).get("respCode");

			// Only respCode "000000" together with application "UserRegister.Rsp" stores the user
			// and opens Scene_Main. Any other respCode shows respDesc. Code "000000" with another
			// application changes nothing here, though the parser data is still cleared.
			if (respCode != null && respCode.trim().equals("000000"))
			{
				if (application != null && application.trim().equals("UserRegister.Rsp"))
				{
					// 注册成功之后，保存返回的用户信息
					GlobalInfo.isLogined = true;
					
					// A null field keeps the earlier GlobalInfo value; channelId and levelName
					// must also be non-empty to replace it.
					String userId = (String) ((HashMap<String, Object>) obj).get("userId");
					if (userId != null)
						GlobalInfo.userId = userId;
					
					String channelId = (String) ((HashMap<String, Object>) obj).get("channelId");
					if (channelId != null && !channelId.equals(""))
						GlobalInfo.channelId = channelId;
					
					String sessionId = (String) ((HashMap<String, Object>) obj).get("sessionId");
					if (sessionId != null)
						GlobalInfo.sessionId = sessionId;
					
					String userName = (String) ((HashMap<String, Object>) obj).get("userName");
					if (userName != null)
						GlobalInfo.userName = userName;
					
					String mobileNumber = (String) ((HashMap<String, Object>) obj).get("mobileNumber");
					if (mobileNumber != null)
						GlobalInfo.mobileNumber = mobileNumber;
					
					String email = (String) ((HashMap<String, Object>) obj).get("email");
					if (email != null)
						GlobalInfo.email = email;
					
					String identityNumber = (String) ((HashMap<String, Object>) obj).get("identityNumber");
					if (identityNumber != null)
						GlobalInfo.identityNumber = identityNumber;
					
					String realName = (String) ((HashMap<String, Object>) obj).get("realName");
					if (realName != null)
						GlobalInfo.realName = realName;
					
					String levelName = (String) ((HashMap<String, Object>) obj).get("levelName");
					if (levelName != null && !levelName.isEmpty())
						GlobalInfo.levelName = levelName;

					// 开关列表：第一项为费用开关，第二项为交易短信开关
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) obj).get("list");
					// The switch list is used only with exactly two entries, read by position: fee
					// first, transaction SMS second. Any other size leaves both switches
					// unchanged.
					if (list != null && list.size() == 2)
					{
						HashMap<String, Object> fee_switch = list.get(0);
						if (fee_switch != null)
							GlobalInfo.fee_switch = (String) fee_switch.get("fee_switch");
						HashMap<String, Object> tranMsg_switch = list.get(1);
						if (tranMsg_switch != null)
							GlobalInfo.tranMsg_switch = (String) tranMsg_switch.get("tranMsg_switch");
					}

					// 注册成功之后，将头像保存的imgName 清空
					GlobalInfo.imgNameOriginal = "";
					// Clears the avatar and push identifiers left in the static state from any
					// earlier account.
					GlobalInfo.imgName = "";
					GlobalInfo.imgNameTemp = "";
					GlobalInfo.imgPath = "";
					GlobalInfo.imgPathTemp = "";
					GlobalInfo.pushId = "";
					GlobalInfo.pushIdTemp = "";
					// 通知主界面的滑动列表刷新头像
					GlobalInfo.needReflashHeadIcon = true;
					// 通知个人中心，刷新头像
					GlobalInfo.needReflashHeadIconInUserCenter = true;
					// 注册成功之后，自动将退出标记清空
					GlobalInfo.isLoginOut = false;
					// 注册成功
					Intent intent = new Intent();
					intent.setClass(Scene_Register_Step2.this, Scene_Main.class);
					startActivity(intent);

					Toast.makeText(Scene_Register_Step2.this, "注册成功！", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// respDesc may be null, in which case the toast has no server text to show.
				String respDesc = (String) ((HashMap<String, Object>) obj).get("respDesc");
				Toast.makeText(Scene_Register_Step2.this, respDesc, Toast.LENGTH_LONG).show();
			}
			// 解析完，清空静态变量xmlParserData
			GlobalInfo.xmlParserData.clear();
		}
	}
}
