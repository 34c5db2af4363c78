/*
 * Login screen: it validates a user name and password, sends an RSA-encrypted login request and,
 * on a matching reply, copies the account details into GlobalInfo. It then stores the user name
 * and a 3DES-encrypted password in the "userinfo" preferences and opens Scene_Main. Other buttons
 * open registration, password recovery or the custom password keyboard. Requests flow from
 * loginAction to startNetworkLogin and MyTask, the reply comes back through getResponseResult, and
 * parseFinish acts on the parsed map. The loading dialog and the mt field are shared by the cancel
 * listener and the network callbacks.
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
import com.quadevik.utils.encrypt.DES3code;
import com.quadevik.utils.encrypt.Md5Utils;
import com.quadevik.utils.encrypt.RSAcode;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

public class Scene_Login extends Activity implements ITask,IParser{

	private EditText username_edit;
	private ImageButton back_bt;
	private Button login_bt,reg_bt,forget_bt,password_bt;
	
	private Dialog_Loading loading;
	private MyTask mt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the layout is set; onDestroy clears it only if it still refers to this
		// activity.
		GlobalInfo.keyboardcontext = this;
		setContentView(R.layout.scene_login);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		if (GlobalInfo.keyboardcontext == this)
			GlobalInfo.keyboardcontext = null;
		super.onDestroy();
	}
	
	private void initView(){
		login_bt = (Button) findViewById(R.id.login_bt);
		login_bt.setOnClickListener(clickListenter);
		login_bt.setEnabled(true);
		
		reg_bt = (Button) findViewById(R.id.reg_bt);
		reg_bt.setOnClickListener(clickListenter);
		
		forget_bt = (Button) findViewById(R.id.forget_bt);
		forget_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		username_edit = (EditText) findViewById(R.id.username_edit);
		password_bt = (Button) findViewById(R.id.password_bt);
		password_bt.setOnClickListener(clickListenter);
	}
	
	/**
	 * Compares the clicked view with the fields assigned in initView; registration and recovery
	 * are opened on top of this screen without finishing it.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == back_bt)
				finish();
			else if(v == login_bt)
				loginAction();
			else if(v == reg_bt){
				//进入注册界面
				Intent intent = new Intent();
				intent.setClass(Scene_Login.this, Scene_Register_Step1.class);
				startActivity(intent);
			}else if(v == forget_bt){
				Intent intent = new Intent();
				intent.setClass(Scene_Login.this, Scene_GetBackPassword_Step1.class);
				startActivity(intent);
			}
			else if(v == password_bt){
				// The password field is a Button whose text is read as the password, so the system
				// keyboard is hidden and the custom keyboard dialog, capped at 16 as in its hint,
				// is shown.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password_bt.getWindowToken(), 0);
				
				Utils.PswKeyBoard(Scene_Login.this, v.findViewById(R.id.password_bt),
						R.id.password_bt, 16, true,null,null,"登录密码(6-16位)",R.style.upomp_bypay_MyDialog,R.layout.keyboard_dialog);
			}
			
		}
	};
	
	/**
	 * The first failing check shows a toast and stops. The user name must be non-blank with a
	 * trimmed length of at least 6; the password must have no spaces, be non-blank and have a
	 * trimmed length of at least 6. Unlike the reset screen, no character-combination check is
	 * made. For example, the user name "abc12" (5 characters) stops before the password is read.
	 */
	private void loginAction(){
		String temp = username_edit.getText().toString();
		
		if(temp == null||temp.trim().equals(""))
			Toast.makeText(Scene_Login.this, "请输入用户名", Toast.LENGTH_SHORT).show();
		else {
			if (temp.trim().length() < 6) {
				Toast.makeText(Scene_Login.this, "您输入的用户名格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
			} else {
				temp = password_bt.getText().toString();
				if (temp.contains(" ")) {
					Toast.makeText(Scene_Login.this, "密码不能包含空格，请重新输入", Toast.LENGTH_SHORT).show();
				} else if (temp == null || temp.trim().equals("")) {
					Toast.makeText(Scene_Login.this, "请输入密码", Toast.LENGTH_SHORT).show();
				}
				else if (temp.trim().length() < 6) {
					Toast.makeText(Scene_Login.this, "您输入的密码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
				}else{
					startNetworkLogin();
				}
			}
		}		
	}
	
	private void startNetworkLogin(){
		String temp = new String (NetBodyContent.loginRequestInfo);
		// quoteReplacement keeps any $ or \ in the typed user name literal during replaceFirst.
		temp = temp.replaceFirst("userNameReplace", Matcher.quoteReplacement(username_edit.getText().toString()));
		
		/**密码加密**/
		String password = password_bt.getText().toString().trim();
		try {
			// The password is encrypted with the Base64-decoded GlobalInfo.pubkey and the
			// ciphertext is Base64-encoded. If this throws, passWordReplace stays in the request
			// text.
			byte[] pin = RSAcode.encryptByPublicKey(password.getBytes(), Base64Class.decode(GlobalInfo.pubkey.getBytes(), Base64.DEFAULT));
			password = Base64Class.encodeToString(pin, Base64.DEFAULT);
			temp = temp.replaceFirst("passWordReplace",password);		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		showLoading();
		
		// The header is prepended, the body is encoded and the request is sent to
		// GlobalInfo.baseUrl; the reply returns to getResponseResult.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	@Override
	public void getResponseResult(String responseStr) {
		if(loading != null)
			loading.dismiss();
		
		if(responseStr != null){
			// A leading "1" means part 1 is encoded XML to parse; a leading "0" means part 2 is an
			// encoded message to toast. Any other value is ignored.
			String temp[] = responseStr.split("\\|");
			if((temp != null)&&(temp[0].equals("1"))){				
				temp[1] = Utils.getdecodeInfo(temp[1]);
				new XmlParser(temp[1], this);
			}else if((temp != null)&&(temp[0].equals("0"))){
				temp[2] = Utils.getdecodeInfo(temp[2]);
				showDialogFail("操作失败", temp[2]);
			}
			
		}else
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only info is shown; title is unused.
	 */
	private void showDialogFail(String title,String info){
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void cancelNetwork() {
		if(loading != null)
			loading.dismiss();
		mt = null;
	}

	@Override
	public void preExecute() {
		
	}
	
	private void showLoading(){
		// Built on first use and reused; cancelling the dialog cancels the running task and clears
		// mt.
		if(loading == null){
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mt != null){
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
	public void parseFinish(Object obj) {
		if(obj != null){
			String application = (String) ((HashMap)obj).get("application");
			String respCode = (String) ((HashMap)obj).get("respCode");
			// Only respCode "000000" together with application "UserLogin.Rsp" logs in. "000000"
			// with another application does nothing except clear the parser data.
			if ((respCode != null) && (respCode.trim().equals("000000"))) {
				if ((application != null) && (application.trim().equals("UserLogin.Rsp"))) {
					// Each field below is copied only when present (channelId and levelName also
					// skip empty strings), so an absent field keeps whatever GlobalInfo held
					// before.
					GlobalInfo.isLogined = true;
					
					//获取用户userId
					String userId = (String) ((HashMap)obj).get("userId");
					if(userId != null)
						GlobalInfo.userId = userId;
					
					//获取channelId
					String channelId = (String) ((HashMap)obj).get("channelId");
					if (channelId != null && !channelId.equals("")) {
						GlobalInfo.channelId = channelId;
					}
					
					String mobileNumber = (String) ((HashMap)obj).get("mobileNumber");
					if(mobileNumber != null)
						GlobalInfo.mobileNumber = mobileNumber;
					
					//获取用户名
					String userName = (String) ((HashMap)obj).get("userName");
					if(userName != null)
						GlobalInfo.userName = userName;
					String identityNumber = (String) ((HashMap)obj).get("identityNumber");
					if(identityNumber != null)
						GlobalInfo.identityNumber = identityNumber;
					//获取证件类型
					String identityType = (String) ((HashMap)obj).get("identityType");
					if(identityType != null)
						GlobalInfo.identityType = identityType;
					
					//获取真实姓名
					String realName = (String) ((HashMap)obj).get("realName");
					if(realName != null)
						GlobalInfo.realName = realName;
					
					//获取用户等级描述
					String levelName = (String) ((HashMap)obj).get("levelName");
					if(levelName != null&&!levelName.isEmpty())
						GlobalInfo.levelName = levelName;
					
					//获取用户等级状态,只保留最后一位
					String userLevel = (String) ((HashMap)obj).get("userLevel");
					// Only the last character is kept: "12" becomes "2", "3" stays "3", and "" is
					// stored as is.
					if(userLevel != null) {
						if (userLevel.length() > 1) {
							GlobalInfo.userLevel = userLevel.substring(userLevel.length() - 1);
						} else {
							GlobalInfo.userLevel = userLevel;
						}
					}
					
					// The list is used only when it has exactly two entries: the first supplies
					// fee_switch and the second tranMsg_switch. Any other size leaves both
					// switches unchanged.
					ArrayList<HashMap<String, Object> > list = (ArrayList<HashMap<String, Object>>) ((HashMap) obj).get("list");
					if (list != null && list.size() == 2) {
						HashMap<String, Object> fee_switch = list.get(0);
						if (fee_switch != null) {
							GlobalInfo.fee_switch = (String) fee_switch.get("fee_switch");
						}
						
						HashMap<String, Object> tranMsg_switch = list.get(1);
						if (tranMsg_switch != null) {
							GlobalInfo.tranMsg_switch = (String) tranMsg_switch.get("tranMsg_switch");
						}
					}
					
					/****设置用户头像文件名**/
					GlobalInfo.imgPath = "";
					// Together with imgPath above, these are blanked before reading the reply, so
					// an earlier account's avatar and push values do not survive when the reply
					// omits them.
					GlobalInfo.imgPathTemp = ""; 
					GlobalInfo.imgName = "";
					GlobalInfo.imgNameTemp = "";
					GlobalInfo.imgNameOriginal = "";
					GlobalInfo.pushId = "";
					GlobalInfo.pushIdTemp = "";
					
					// The raw name is kept in imgNameOriginal. Then slashes and dots are removed,
					// so "head/2/a.jpg" becomes "head2ajpg".
					String imgName = (String) ((HashMap)obj).get("imgName");
					if (imgName != null) {
						GlobalInfo.imgNameOriginal = imgName;		// 缓存原始头像
						
						/**根据服务器下来的文件名(含有相对路径)拼凑出文件名********************/
						// 去掉头像文件名中的"/"
						imgName = imgName.replaceAll("/", "");
						// 去掉头像文件名中的"."
						imgName = imgName.replaceAll("\\.", "");	
						GlobalInfo.imgName = imgName;
						GlobalInfo.imgNameTemp = imgName;	// 用户暂时存储值
					}
					/**设置用户头像请求地址**/
					String imgPath = (String) ((HashMap)obj).get("imgPath");
					if (imgPath != null) {
						// This relies on imgName being processed first; if the reply had no
						// imgName, the path ends with "&imgName=" followed by nothing.
						imgPath += "&imgName="+GlobalInfo.imgName;
						GlobalInfo.imgPath = imgPath;
						GlobalInfo.imgPathTemp = imgPath;	// 用户暂时存储值
					}
					
					/**设置用户pushId**/
					String pushId = (String) ((HashMap)obj).get("pushId");
					if (pushId != null) {
						GlobalInfo.pushId = pushId;
						GlobalInfo.pushIdTemp = pushId;
					}
					
					// The user name is saved as typed, without trimming.
					SharedPreferences settings = getSharedPreferences("userinfo", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("username", username_edit.getText().toString());
					
					/**密码加密**/
					String password = password_bt.getText().toString();
					// The 3DES key is the MD5 of terminalPhysicalNo; the ciphertext is
					// Base64-encoded before saving.
					String key = Md5Utils.getMD5(GlobalInfo.terminalPhysicalNo);
					
					byte[] temp = null;
					try {
						temp = DES3code.encrypt(password.getBytes(), key.getBytes());
						temp = Base64Class.encode(temp, Base64.DEFAULT);
						password = new String(temp);
					} catch (Exception e) {
						e.printStackTrace();
						password = "";	// 加密失败时不保存明文密码
					}
					
					editor.putString("password", password);
					// commit writes synchronously, so the stored credentials are in place before
					// Scene_Main starts.
					editor.commit();
					
					// These flags tell the home page and the user centre to reload the avatar,
					// which may now belong to a different account.
					GlobalInfo.needReflashHeadIcon = true;	// 首页需要刷新头像
					GlobalInfo.needReflashHeadIconInUserCenter = true;	// 用户中心需要刷新头像
					GlobalInfo.isLoginOut = false;
					//进入主页面
					Intent intent = new Intent();
					intent.setClass(this, Scene_Main.class);
					startActivity(intent);
					
				}
			} else {
				String respDesc = (String) ((HashMap) obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// The shared parser map is cleared after any non-null result, so the next request's
			// parse starts empty.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
