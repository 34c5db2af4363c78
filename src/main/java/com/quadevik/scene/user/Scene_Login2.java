/*
 * Login screen for a user whose name was saved by an earlier login: it shows that username and any
 * cached avatar, and takes the password through a custom keyboard dialog. loginAction checks the
 * password, and startNetworkLogin then RSA-encrypts it, splices it into a request template and
 * posts it through MyTask behind a cancelable loading dialog. getResponseResult splits the
 * pipe-separated reply and passes a success body to XmlParser. parseFinish then copies the account
 * fields into GlobalInfo, saves the username and a DES3-encrypted password to the "userinfo"
 * preferences, and finishes the activity.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.encrypt.DES3code;
import com.quadevik.utils.encrypt.Md5Utils;
import com.quadevik.utils.encrypt.RSAcode;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;
import com.tool.lazyloader.cache.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class Scene_Login2 extends Activity implements ITask, IParser {
	
	/**
	 * Created lazily by showLoading and reused for later requests; dismissed when the reply
	 * arrives or the network is cancelled.
	 */
	private Dialog_Loading loading;
	/**
	 * The request in flight; set to null on cancel so the dialog's cancel listener never cancels a
	 * task that has already ended.
	 */
	private MyTask mt;

	private Button login_bt;//登    录
	private TextView name_text;//用户名显示
	private ImageView consult_img;//头像显示
	private ImageView headicon_img;
	private ImageLoader loader;
	private Button forget_bt;//忘记密码
	private Button change_bt;
	private Button password_bt;
	private ImageButton back_bt;//返回界面
	
	@Override
	public void onCreate(Bundle savedInstanceState) {//重写此方法调用自定义主布局
		super.onCreate(savedInstanceState);
		// Registers this activity in a shared global; onDestroy clears it only while it still
		// points here, so a newer screen's registration is kept.
		GlobalInfo.keyboardcontext = this;
		setContentView(R.layout.scene_login2);//自定义布局
		initView();//调用init方法
		
		SharedPreferences share = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		// "username" is written by parseFinish after a successful login; the empty default leaves
		// the layout's own text in place.
		String userName = share.getString("username", "");//读取已保存的用户名
		if (userName != null && !userName.isEmpty()) {
			name_text.setText(userName);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// imgPathTemp is filled by a previous successful login; when present the placeholder
		// background is swapped and the avatar view shown, and because the loader is built once
		// per activity the image is requested only on the first onStart.
		if (GlobalInfo.imgPathTemp != null && !GlobalInfo.imgPathTemp.isEmpty()) {
			consult_img.setBackgroundResource(R.drawable.login_user_icon_bg);
			headicon_img.setVisibility(View.VISIBLE);
			if (loader == null) {
				loader = new ImageLoader(this, "com.quadevik");
				int[] wh = Utils.computeWH(getResources(),
						R.drawable.login_user_icon);
				// leng is the longer side of the login_user_icon drawable, e.g. 120x100 gives 120;
				// it stays 0 when computeWH returns null, and is passed as the display size.
				int leng = 0;
				if (wh != null) {
					if (wh[0] > wh[1])
						leng = wh[0];
					else
						leng = wh[1];
				}

				loader.DisplayImage(GlobalInfo.imgPathTemp, headicon_img, false,
						leng);
			}

		}
	}
	
	@Override
	protected void onDestroy() {
		if (GlobalInfo.keyboardcontext == this)
			GlobalInfo.keyboardcontext = null;
		super.onDestroy();
	}
	
	/**
	 * Every clickable view shares clickListener, which tells the buttons apart by view identity.
	 */
	private void initView() {
		//返回按钮
		back_bt = (ImageButton) findViewById(R.id.back_bt);//找到返回按钮
		back_bt.setOnClickListener(clickListener);//声明监听事件
		//切换按钮
		change_bt = (Button) findViewById(R.id.change_bt);
		change_bt.setOnClickListener(clickListener);
		//忘记密码按钮
		forget_bt = (Button) findViewById(R.id.forget_bt);
		forget_bt.setOnClickListener(clickListener);
		//登录按钮
		login_bt = (Button) findViewById(R.id.login_bt);
		login_bt.setOnClickListener(clickListener);
		
		name_text = (TextView) findViewById(R.id.name_text);
		consult_img = (ImageView) findViewById(R.id.consult_img);
		headicon_img = (ImageView) findViewById(R.id.headicon_img);
		// A Button, not an edit field: it shows the text typed in the custom keyboard and is read
		// by loginAction, startNetworkLogin and parseFinish.
		password_bt = (Button)findViewById(R.id.password_bt);
		password_bt.setOnClickListener(clickListener);
	}
	
	/***
	 * 监听事件
	 * **/
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Back sits outside the else-if chain, but a view matches only one button, so at most
			// one branch runs.
			if (v == back_bt) {
				finish();//结束事件
			}
			if (v == change_bt) {//切换按钮监听
				Intent intent = new Intent();
				intent.setClass(Scene_Login2.this, Scene_Login.class);
				startActivity(intent);//跳转界面
			} else if (v == forget_bt) {//忘记密码按钮监听
				Intent intent = new Intent();
				intent.setClass(Scene_Login2.this,
						Scene_GetBackPassword_Step1.class);
				startActivity(intent);//跳转界面
			} else if (v == login_bt) {//登录按钮监听
				loginAction();//调用登录事件
			} else if (v == password_bt) {//密码输入按钮监听
				// The system soft keyboard is hidden first so it does not overlap the custom
				// password keyboard, which is given a length of 16.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_Login2.this, v.findViewById(R.id.password_bt), R.id.password_bt, 16, true, null, null, "登录密码(6-16位)", R.style.upomp_bypay_MyDialog, R.layout.keyboard_dialog);
			}
		}
	};
	
	/**
	 * Rules in order: non-empty, no spaces, then at least 6 characters after trim; "abc 123" gets
	 * the space toast and "abc12" the format toast. No upper length is checked here.
	 */
	private void loginAction() {//登录事件
		String psw = password_bt.getText().toString();
		if (psw != null && !psw.isEmpty()) {//判断输入的密码不为空
			if (psw.contains(" ")) {//判断密码是否包含空格
				Toast.makeText(this, "密码不能包含空格，请重新输入", Toast.LENGTH_SHORT).show();//提示
			} else if (psw.trim().length() < 6) {//判断输入的登录密码是否少于六位
				Toast.makeText(this, "您输入的密码格式有误，请确认输入是否有误并重新输入！",
						Toast.LENGTH_SHORT).show();//提示
			} else
				startNetworkLogin();//调用开始登录的事件
		} else
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();//提示
		
	}
	
	private void startNetworkLogin() {
		// The shared template is copied and its placeholders replaced; quoteReplacement keeps a
		// '$' or '\' in the username from being read as a regex group reference.
		String strtemp = new String(NetBodyContent.loginRequestInfo);
		strtemp = strtemp.replaceFirst("userNameReplace", Matcher.quoteReplacement(name_text.getText()
				.toString()));
		String pasw = password_bt.getText().toString().trim();
		try {
			// The public key is Base64-decoded from GlobalInfo.pubkey, the password bytes
			// RSA-encrypted with it and the result Base64-encoded. Base64 text has no '$' or '\',
			// so it needs no quoting. If anything throws, the password placeholder stays in the
			// request as it is.
			pasw = Base64Class.encodeToString(RSAcode.encryptByPublicKey(
					pasw.getBytes(), Base64Class.decode(
							GlobalInfo.pubkey.getBytes(), Base64.DEFAULT)),
					Base64.DEFAULT);
			strtemp = strtemp.replaceFirst("passWordReplace", pasw);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// The dialog is shown before the task starts, so cancelling it can reach mt through its
		// listener.
		showLoading();  
		// XML header plus body are encoded by Utils.getEncodeInfo and sent to baseUrl; this
		// activity receives the ITask callbacks.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader() + strtemp), this);
		mt.execute();
		
	}
	
	@Override
	public void getResponseResult(String response) {
		if (loading != null) {
			loading.dismiss();
		}
		if (response != null) {
			// Reply layout: "1|body" on success, where the body is decoded and parsed, or
			// "0|x|message" on failure, where the third field is the message; other status values
			// produce no feedback, and null means the connection failed.
			String[] responses = response.split("\\|");
			if (responses != null && responses[0].equals("1")) {
				responses[1] = Utils.getdecodeInfo(responses[1]);
				new XmlParser(responses[1], this);
			} else if (responses != null && responses[0].equals("0")) {
				responses[2] = Utils.getdecodeInfo(responses[2]);
				showDialogFail("操作失败", responses[2]);
			}
		} else {
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Only the message is shown, as a short toast.
	 */
	private void showDialogFail(String title, String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void cancelNetwork() {
		if (loading != null) {
			loading.dismiss();
		}
		mt = null;
	}
	
	@Override
	public void preExecute() {
		
	}
	
	private void showLoading() {
		if (loading == null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			// Touches outside are disabled, so this listener runs on back-press; it cancels the
			// task with interrupt and drops the reference.
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (mt != null) {
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();

	}
	@Override
	public void parseFinish(Object object) {
		if (object != null) {
			String application = (String) ((HashMap<String, Object>) object)
					.get("application");
			String respCode = (String) ((HashMap<String, Object>) object)
					.get("respCode");
			if (respCode != null && respCode.trim().equals("000000")) {// 获取信息成功码为000000
				if (application != null
						&& application.trim().equals("UserLogin.Rsp")) {
					// Each field overwrites its global only when present; channelId and levelName
					// must also be non-empty, so empty values keep the previous ones.
					GlobalInfo.isLogined = true;
					String userId = (String) ((HashMap<String, Object>) object)
							.get("userId");
					if (userId != null) {
						GlobalInfo.userId = userId;
					}
					String channelId = (String) ((HashMap<String, Object>) object)
							.get("channelId");

					if (channelId != null && !channelId.equals("")) {
						GlobalInfo.channelId = channelId;
					}
					String mobileNumber = (String) ((HashMap<String, Object>) object)
							.get("mobileNumber");
					if (mobileNumber != null) {
						GlobalInfo.mobileNumber = mobileNumber;
					}
					String userName = (String) ((HashMap<String, Object>) object)
							.get("userName");
					if (userName != null) {
						GlobalInfo.userName = userName;
					}
					String identityNumber = (String) ((HashMap<String, Object>) object)
							.get("identityNumber");
					if (identityNumber != null) {
						GlobalInfo.identityNumber = identityNumber;
					}
					String identityType = (String) ((HashMap<String, Object>) object)
							.get("identityType");
					if (identityType != null) {
						GlobalInfo.identityType = identityType;
					}
					String realName = (String) ((HashMap<String, Object>) object)
							.get("realName");
					if (realName != null) {
						GlobalInfo.realName = realName;
					}

					String levelName = (String) ((HashMap<String, Object>) object)
							.get("levelName");
					if (levelName != null && !levelName.isEmpty()) {
						GlobalInfo.levelName = levelName;
					}
					String userLevel = (String) ((HashMap<String, Object>) object)
							.get("userLevel");
					if (userLevel != null) {
						// Only the last character is kept, e.g. "03" becomes "3" and "V2" becomes
						// "2".
						if (userLevel.length() > 1) {
							GlobalInfo.userLevel = userLevel.substring(
									userLevel.length() - 1, userLevel.length());
						} else {
							GlobalInfo.userLevel = userLevel;
						}
					}
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) object)
							.get("list");
					// Exactly two entries are expected, fee_switch first and tranMsg_switch
					// second; any other size leaves both switches unchanged.
					if (list != null && list.size() == 2) {
						HashMap<String, Object> fee_switch = list.get(0);
						if (fee_switch != null) {
							GlobalInfo.fee_switch = (String) fee_switch
									.get("fee_switch");
						}
						HashMap<String, Object> tranMsg_switch = list.get(1);
						if (tranMsg_switch != null) {
							GlobalInfo.tranMsg_switch = (String) tranMsg_switch
									.get("tranMsg_switch");
						}
					}
					// Image and push fields are reset first so a user without them does not
					// inherit the previous user's values.
					GlobalInfo.imgPath = "";
					GlobalInfo.imgPathTemp = "";
					GlobalInfo.imgName = "";
					GlobalInfo.imgNameTemp = "";
					GlobalInfo.imgNameOriginal = "";
					GlobalInfo.pushId = "";
					GlobalInfo.pushIdTemp = "";

					String imgNameStr = (String) ((HashMap<String, Object>) object)
							.get("imgName");
					if (imgNameStr != null) {
						GlobalInfo.imgNameOriginal = imgNameStr;
						// Slashes and dots are stripped, e.g. "head/a.jpg" becomes "headajpg"; the
						// raw name stays in imgNameOriginal.
						imgNameStr = imgNameStr.replaceAll("/", "");
						imgNameStr = imgNameStr.replaceAll("\\.", "");
						GlobalInfo.imgName = imgNameStr;
						GlobalInfo.imgNameTemp = imgNameStr;

					}
					String imgPathStr = (String) ((HashMap<String, Object>) object)
							.get("imgPath");
					if (imgPathStr != null) {
						// The cleaned name is appended as an imgName parameter, and an empty one
						// is appended when the reply had no imgName; imgPathTemp is what onStart
						// later displays.
						imgPathStr = imgPathStr + "&imgName="
								+ GlobalInfo.imgName;
						GlobalInfo.imgPath = imgPathStr;
						GlobalInfo.imgPathTemp = imgPathStr;

					}
					String pushIdStr = (String) ((HashMap<String, Object>) object)
							.get("pushId");
					if (pushIdStr != null) {
						GlobalInfo.pushId = pushIdStr;
						GlobalInfo.pushIdTemp = pushIdStr;

					}

					// userinfo sp 更新
					SharedPreferences share = getSharedPreferences("userinfo",
							Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = share.edit();
					editor.putString("username", name_text.getText()
							.toString());
					String tempPswStr = password_bt.getText().toString();
					// The DES3 key is the MD5 of terminalPhysicalNo, and the stored value is the
					// Base64 of the ciphertext.
					String desKey = Md5Utils
							.getMD5(GlobalInfo.terminalPhysicalNo);// 定义密钥
					try {
						byte[] tempPswBytes = tempPswStr.getBytes();
						byte[] encryptStr = DES3code.encrypt(tempPswBytes,
								desKey.getBytes());
						byte[] encBase64 = Base64Class.encode(encryptStr,
								Base64.DEFAULT);
						tempPswStr = new String(encBase64);
					} catch (Exception e) {
						e.printStackTrace();
						tempPswStr = "";// 加密失败时不保存明文密码
					}
					editor.putString("password", tempPswStr);
					// commit writes synchronously, so the preferences are saved before finish
					// closes the screen.
					editor.commit();
					//刷新登陆头像
					GlobalInfo.needReflashHeadIcon = true;
					// These flags let other screens reload the avatar for the new user.
					GlobalInfo.needReflashHeadIconInUserCenter = true;
					GlobalInfo.isLoginOut = false;
					finish();
				}
			} else {
				// Any non-success code shows the server's respDesc as a long toast.
				String respDesc = (String) ((HashMap<String, Object>) object)
						.get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// The shared parser data is cleared after every parsed reply, success or error.
			GlobalInfo.xmlParserData.clear();
			
		}
	}
}
