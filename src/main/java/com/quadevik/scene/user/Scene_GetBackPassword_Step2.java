/*
 * Second step of password recovery: it shows the security question handed over by the previous
 * screen, checks the answer and the two new-password fields, then sends a reset request and
 * handles the reply. A single click listener routes the confirm button to resetpwdAction, which
 * calls startNetworkReset only when every check passes. startNetworkReset fills a request
 * template, RSA-encrypts the new password, shows the loading dialog and runs MyTask with this
 * activity as its ITask callback. A reply arrives in getResponseResult, and parsed XML is
 * delivered to parseFinish through the IParser interface. The mt and loading fields are shared by
 * the dialog's cancel listener and the network callbacks.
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
import android.widget.TextView;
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

public class Scene_GetBackPassword_Step2 extends Activity implements ITask,IParser{

	private Dialog_Loading loading;
	private MyTask mt;
	private EditText answer_edit;
	private ImageButton back_bt;
	private Button confirm_bt,newpwd_bt,repwd_bt;
	private TextView question_text;
	private String question;
	private String username;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_getbackpassword_step2);
		// Registers this activity as the shared keyboard context; onDestroy clears it only if it
		// still points here, so a newer screen's registration is left alone.
		GlobalInfo.keyboardcontext = this;
		
		initView();
		
		// username and question come from the starting Intent and are used later to fill the reset
		// request template.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			username = bd.getString("username");
			question = bd.getString("question");
			question_text.setText(question);
		}
	}

	@Override
	protected void onDestroy() {
		if (GlobalInfo.keyboardcontext == this)
			GlobalInfo.keyboardcontext = null;
		super.onDestroy();
	}

	private void initView() {
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		answer_edit = (EditText) findViewById(R.id.answer_edit);
		newpwd_bt = (Button) findViewById(R.id.newpwd_bt);
		repwd_bt = (Button) findViewById(R.id.repwd_bt);
		newpwd_bt.setOnClickListener(clickListenter);
		repwd_bt.setOnClickListener(clickListenter);
		
		question_text = (TextView) findViewById(R.id.question_text);
	}
	
	/**
	 * Dispatches by comparing the clicked view with the fields set in initView, so initView must
	 * run before any click arrives.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == back_bt)
				finish();
			else if (v == confirm_bt)
				resetpwdAction();
			else if(v == newpwd_bt){
				// The password fields are Buttons, so the system keyboard is hidden and the custom
				// keyboard dialog is opened instead; the 16 passed here matches the upper bound in
				// the hint text.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newpwd_bt.getWindowToken(), 0);
				
				Utils.PswKeyBoard(Scene_GetBackPassword_Step2.this,v.findViewById(R.id.newpwd_bt),
						R.id.newpwd_bt,16,true,null,null,"新密码(6-16位)",R.style.upomp_bypay_MyDialog,R.layout.keyboard_dialog);
			}else if(v == repwd_bt){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(repwd_bt.getWindowToken(), 0);
				
				Utils.PswKeyBoard(Scene_GetBackPassword_Step2.this, v.findViewById(R.id.repwd_bt),
						R.id.repwd_bt, 16,true,null,null,"重复新密码(6-16位)",R.style.upomp_bypay_MyDialog,R.layout.keyboard_dialog);
			}
			
		}
	};
	
	/**
	 * Checks run in a fixed order, and the first failure shows a toast and stops. The answer must
	 * be non-blank and at least 2 characters. The new password must have no spaces, be non-blank,
	 * have a trimmed length of at least 6 and pass checkCombination. The repeat must be non-blank,
	 * at least 6 long and equal the new password after trimming. For example, the answer "a" stops
	 * at the 2-character check before either password is read.
	 */
	private void resetpwdAction(){
		String temp = answer_edit.getText().toString();
		if(temp == null||temp.trim().equals(""))
			Toast.makeText(Scene_GetBackPassword_Step2.this, "请输入安全问题答案！", Toast.LENGTH_SHORT).show();
		else if (temp.length() < 2) 	Toast.makeText(Scene_GetBackPassword_Step2.this, "安全问题答案不能少于2字！", Toast.LENGTH_SHORT).show();
		else {
			temp = newpwd_bt.getText().toString();
			if (temp.contains(" ")) {
				Toast.makeText(Scene_GetBackPassword_Step2.this, "密码不能包含空格，请重新输入!", Toast.LENGTH_SHORT).show();
			} else if (temp == null || temp.trim().equals("")) {
				Toast.makeText(Scene_GetBackPassword_Step2.this, "请输入密码！", Toast.LENGTH_SHORT).show();
			}
			else if (temp.trim().length() < 6) {
				Toast.makeText(Scene_GetBackPassword_Step2.this, "您输入的密码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
			}
			else{
				/**密码强度校验**/
				if (Utils.checkCombination(temp) == false) {
					Toast.makeText(Scene_GetBackPassword_Step2.this, "您输入的密码格式有误，请输入数字与字母、字符的组合！", Toast.LENGTH_SHORT).show();
				} else {
					temp = repwd_bt.getText().toString();
					if (temp == null || temp.trim().equals(""))
						Toast.makeText(Scene_GetBackPassword_Step2.this, "请输入重复密码。", Toast.LENGTH_SHORT).show();
					else if (temp.trim().length() < 6) {
						Toast.makeText(Scene_GetBackPassword_Step2.this, "您输入的重复密码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
					}
					else if (temp.trim().equals(newpwd_bt.getText().toString().trim()) == false) {
						Toast.makeText(Scene_GetBackPassword_Step2.this, "两次密码输入不一致，请保证输入相同的密码。", Toast.LENGTH_SHORT).show();
					} else {
						startNetworkReset();
					}
				}
			}
				
		}
	}
	
	private void startNetworkReset(){
		// The template is copied and each placeholder is replaced once. The user name is
		// HTML-escaped ("a&b" becomes "a&amp;b") and quoteReplacement keeps any $ or \ literal.
		String temp = new String (NetBodyContent.userResetPwdRequestInfo);
		temp = temp.replaceFirst("userNameReplace", Matcher.quoteReplacement(TextUtils.htmlEncode(username)));
		
		String password = newpwd_bt.getText().toString().trim();
		try {
			// The public key is Base64-decoded from GlobalInfo.pubkey, and the RSA ciphertext is
			// Base64-encoded before it is substituted. If anything here throws, the stack trace is
			// printed and newPasswordReplace stays in the text.
			byte[] pin = RSAcode.encryptByPublicKey(password.getBytes(), Base64Class.decode(GlobalInfo.pubkey.getBytes(), Base64.DEFAULT));
			password = Base64Class.encodeToString(pin, Base64.DEFAULT);
			temp = temp.replaceFirst("newPasswordReplace", password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		temp = temp.replaceFirst("question1Replace", question);
		// quoteReplacement stops a $ or \ in the typed answer from being read as a group
		// reference.
		temp = temp.replaceFirst("answer1Replace", Matcher.quoteReplacement(answer_edit.getText().toString()));
		
		showLoading();
		
		// The XML header is prepended, the whole body is encoded by Utils.getEncodeInfo, and the
		// task posts it to GlobalInfo.baseUrl.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	@Override
	public void getResponseResult(String responseStr) {
		if(loading != null)
			loading.dismiss();
		
		if(responseStr != null){
			// The reply is split on '|'. When the first part is "1", part 1 is decoded and parsed
			// as XML. When it is "0", part 2 is decoded and shown, so "0|x|abc" toasts the decoded
			// "abc". Any other first part does nothing.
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
	 * title is ignored; only info is shown, as a short toast.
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
	
	/**
	 * The dialog is built once and reused. Touching outside it does not cancel it, but cancelling
	 * it (for example with the back key) cancels the running task.
	 */
	private void showLoading(){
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

	@Override
	public void parseFinish(Object obj) {
		if(obj != null){
			String application = (String) ((HashMap)obj).get("application");
			String respCode = (String) ((HashMap)obj).get("respCode");
			if ((respCode != null) && (respCode.trim().equals("000000"))) {
				if ((application != null) && (application.trim().equals("UserResetPwd.Rsp"))) {
					Intent intent = new Intent();
					intent.setClass(this, Scene_Login.class);
					startActivity(intent);
					Toast.makeText(this, "重置密码成功", Toast.LENGTH_SHORT).show();
				}
			} else {
				String respDesc = (String) ((HashMap) obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// The shared parser map is cleared after every non-null result, so data from this
			// reply cannot leak into the next parse.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
}
