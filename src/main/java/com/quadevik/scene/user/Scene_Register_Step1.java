/*
 * Runs the first registration step: it checks that a phone number is free, requests an SMS code,
 * checks the typed code locally, then opens Scene_Register_Step2. The verify button sends
 * CheckUserName. When the reply reports the number is unregistered, getSmsCodeAction sends the SMS
 * request and starts a 60-second countdown on the button. The GetMobileMac reply stores the number
 * and hashed code that registAction later compares against. Requests and replies share the same
 * encode, split, decode and XmlParser path, with parseFinish dispatching on "application".
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.encrypt.Md5Utils;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;

public class Scene_Register_Step1 extends Activity implements ITask,IParser{
	
	private Button confirm_bt,verify_bt,agreement_bt;
	private ImageButton back_bt;
	
	private CheckBox agreement_cb;
	private EditText phone_edit, verify_edit;
	
	private Dialog_Loading loading;
	private MyTask mt;
	/**
	 * Both stay null until a GetMobileMac reply succeeds, so registAction rejects any code typed
	 * before then.
	 */
	private String mobileNumber, mobileMac;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_register_step1);
		
		initView();
	}

	@Override
	protected void onDestroy() {
		// Removes the pending countdown tick, so it cannot update the button after the activity is
		// destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	private void initView() {
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		agreement_bt = (Button) findViewById(R.id.agreement_bt);
		verify_bt = (Button) findViewById(R.id.verify_bt);
		confirm_bt.setOnClickListener(clickListenter);
		verify_bt.setOnClickListener(clickListenter);
		agreement_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		agreement_cb = (CheckBox) findViewById(R.id.agreement_cb);
		
		phone_edit = (EditText) findViewById(R.id.phone_edit);
		verify_edit = (EditText) findViewById(R.id.verify_edit);
	}

	View.OnClickListener clickListenter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == back_bt){
				finish();
			}else if(v == confirm_bt){
				registAction();
			}else if(v == verify_bt){
				startNetworkCheckName();
			}else if(v == agreement_bt){
				Intent intent = new Intent();
				intent.setClass(Scene_Register_Step1.this, Scene_RegAgreement.class);
				startActivity(intent);
			}
		}
	};

	private void registAction() {
		String temp = phone_edit.getText().toString();
		if (temp != null && !temp.trim().equals("")) {
			// Needs at least 11 characters after trimming and a pass from Utils.checkPhone, which
			// receives the untrimmed text.
			if (temp.trim().length() >= 11 && Utils.checkPhone(temp)) {

			} else {
				Toast.makeText(this, "您输入的手机号码有误，请确认输入是否有误并重新输入！",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			return;
		}

		temp = verify_edit.getText().toString();
		if (temp != null && !temp.trim().equals("")) {
			// Only a minimum length of 6 is enforced; longer codes go on to the hash comparison.
			if (temp.trim().length() >= 6) {

			} else {
				Toast.makeText(this, "短信验证码有误，请重新获取！",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The typed code is MD5-hashed, Base64-encoded with the DEFAULT flag and trimmed, then
			// compared with the server's mobileMac.
			temp = new String(Base64Class.encode(Md5Utils.encodeMD5(temp.getBytes()), Base64.DEFAULT)).trim();
			if(mobileMac != null && mobileMac.trim().equals(temp)){
				
			}else{
				Toast.makeText(this, "当前手机验证码和下发的验证码不一致", Toast.LENGTH_SHORT).show();
				return;
			}
			
			String mobileNumberstr = phone_edit.getText().toString().trim();
			// The current number must equal the one the code was sent for, so editing the number
			// after requesting a code blocks this step.
			if(mobileNumber != null && mobileNumber.trim().equals(mobileNumberstr)){
				
			}else{
				Toast.makeText(this, "当前手机号码和验证码对应手机不一致！",Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			Toast.makeText(this, "请输入短信验证码！", Toast.LENGTH_SHORT).show();
			return;
		}

		// The agreement checkbox is checked last, after both fields pass.
		if(!agreement_cb.isChecked()){
			Toast.makeText(this, "请先阅读注册协议，只有同意本协议后才能进行用户注册。", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Intent intent = new Intent();
		intent.setClass(this, Scene_Register_Step2.class);
		// The raw typed phone and code are passed on, not the hashed value.
		intent.putExtra("phone", phone_edit.getText().toString());
		intent.putExtra("mac", verify_edit.getText().toString());
		startActivity(intent);
	}
	
	private void startNetworkCheckName(){
		
		String phonenum = phone_edit.getText().toString();
		if (phonenum != null && !phonenum.trim().equals("")) {
			if (phonenum.trim().length() >= 11 && Utils.checkPhone(phonenum)) {
				String temp = new String(NetBodyContent.CheckUserNameRequestInfo);
				temp = temp.replaceFirst("userRegNameReplace", phonenum);
				// The loading dialog covers only this name check; the SMS request that follows
				// opens no dialog.
				showLoading();
				mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
				mt.execute();
			} else {
				Toast.makeText(Scene_Register_Step1.this, "手机号码输入不正确", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(Scene_Register_Step1.this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}
	}
	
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
	public void getResponseResult(String responseStr) {
		if(loading != null){
			loading.dismiss();
		}
		
		if(responseStr != null){
			String[] result = responseStr.split("\\|");
			
			// Same reply format as the other screens: flag "1" carries encoded XML in field 1, and
			// flag "0" carries an encoded error in field 2.
			if(result != null && result[0].equals("1")){
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1],this);
			}else if(result != null && result[0].equals("0")){
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}else{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showDialogFail(String title,String info){
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork() {
		if(loading != null){
			loading.dismiss();
		}
		mt = null;
	}

	@Override
	public void preExecute() {
	}

	@Override
	public void parseFinish(Object obj) {
		if(obj != null){
			String application = (String) ((HashMap<?,?>)obj).get("application");
			String respCode = (String) ((HashMap<?,?>)obj).get("respCode");
			
			if(respCode != null && respCode.trim().equals("000000")){
				if(application != null && application.trim().equals("GetMobileMac.Rsp")){
					mobileNumber = (String) ((HashMap<?,?>)obj).get("mobileNumber");
					mobileMac = (String) ((HashMap<?,?>)obj).get("mobileMac");
				}else if(application != null && application.trim().equals("CheckUserName.Rsp")){
					String isRegist = (String) ((HashMap<?,?>)obj).get("isRegist");
					// "0" means the number is free, so an SMS code is requested; "1" shows an
					// already-registered toast; any other value does nothing.
					if(isRegist != null && isRegist.equals("0")){
						//获取 短信验证码
						getSmsCodeAction();
					}else if(isRegist != null && isRegist.equals("1")){
						Toast.makeText(this, "此用户已被注册！请重新输入。", Toast.LENGTH_LONG).show();
					}
				}
			}else{
				String respDesc = (String) ((HashMap<?,?>)obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// Clears the shared parser data after each parsed reply.
			GlobalInfo.xmlParserData.clear();
		}
	}

	private void getSmsCodeAction(){
		String phonenum = phone_edit.getText().toString(); 
		if(phonenum != null && !phonenum.trim().equals("")){
			if(phonenum.trim().length() >= 11 && Utils.checkPhone(phonenum)){
				// The first tick shows 60 immediately and leaves numCount at 59; the runnable then
				// shows 59, 58 and so on once a second.
				startNetworkGetSmsCode(phone_edit.getText().toString());
				verify_bt.setEnabled(false);
				verify_bt.setText(""+numCount);
				numCount --;
				handler.postDelayed(runnable, 1000);
			}else{
				Toast.makeText(this, "手机号码输入不正确", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startNetworkGetSmsCode(String phonenum) {
		String temp = new String(NetBodyContent.smsRequestInfo);
		temp = temp.replaceFirst("mobileNumberReplace", phonenum);
		temp = temp.replaceFirst("msgTypeReplace", "ZC");
		// Reassigning mt replaces the finished name-check task, so cancelling the dialog would
		// target this SMS request.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	/**
	 * Holds the next value the countdown button will show.
	 */
	private int numCount = 60;
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			verify_bt.setText("" + numCount);
			// The next tick is posted before the end check; on the final tick recoveSmsTitle's
			// removeCallbacks cancels this repost.
			handler.postDelayed(this, 1000);
			numCount--;
			// countdown ends once the shown value was already 0
			if (numCount < 0) {
				recoveSmsTitle();
			}
		}
	};
	
	private void recoveSmsTitle() {
		// Resetting to 60 lets the next request start a full countdown.
		numCount = 60;
		handler.removeCallbacks(runnable);
		verify_bt.setEnabled(true);
		verify_bt.setText("获取");
	}
}
