/*
 * Runs the change-password screen, which uses two server round trips. The first is an SMS-code
 * request that sends the phone number and starts a 60-second countdown on the verify button. Its
 * response carries a phone number and a hashed code, which are stored in fields. The second is the
 * password-change request: it is sent only after the confirm handler validates every input and
 * checks the typed code and phone against those stored values. Both requests share the `mt` task
 * field and come back through getResponseResult, then XmlParser, then parseFinish, which uses the
 * response's `application` value to tell them apart.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
import com.quadevik.utils.encrypt.DES3code;
import com.quadevik.utils.encrypt.Md5Utils;
import com.quadevik.utils.encrypt.RSAcode;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;
import java.util.regex.Matcher;

public class Scene_ChangePassword extends Activity implements ITask,IParser{
	
	private Button confirm_bt;
	private Button verify_bt;
	private ImageButton back_bt;
	private EditText phone_edit;
	private EditText verify_edit;
	/**
	 * The three password fields are Buttons, not EditTexts: their text is filled by the keyboard
	 * dialog opened in the click handler, and the confirm path reads the entered passwords back
	 * from the button text.
	 */
	private Button oldpwd_bt;
	private Button newpwd_bt;
	private Button repwd_bt;
	private Dialog_Loading loading;
	/**
	 * Holds whichever request is in flight; starting a new request replaces it, and the loading
	 * dialog's cancel listener cancels whatever it holds at that moment.
	 */
	private MyTask  mt;
	/**
	 * Set only from a GetMobileMac.Rsp response; until one arrives it is null and confirm always
	 * fails the code check.
	 */
	private String mobileMac;
	private String mobileNumber;//验证之后的手机号码
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_changepassword);
		// Registers this activity as the shared keyboard context; onDestroy clears it only if no
		// later screen has replaced it.
		GlobalInfo.keyboardcontext = this;
		initView();
		
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the countdown so the runnable cannot keep reposting itself and updating the button
		// after the activity is gone.
		handler.removeCallbacks(runnable);
		if(GlobalInfo.keyboardcontext == this)
			GlobalInfo.keyboardcontext = null;
		super.onDestroy();
	}
	
	private void initView() {
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		verify_bt = (Button)findViewById(R.id.verify_bt);
		confirm_bt.setOnClickListener(clickListenter);
		verify_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		phone_edit = (EditText)findViewById(R.id.phone_edit);
		verify_edit = (EditText)findViewById(R.id.verify_edit);
		
		oldpwd_bt = (Button)findViewById(R.id.oldpwd_bt);
		newpwd_bt = (Button)findViewById(R.id.newpwd_bt);
		repwd_bt = (Button)findViewById(R.id.repwd_bt);
		oldpwd_bt.setOnClickListener(clickListenter);
		newpwd_bt.setOnClickListener(clickListenter);
		repwd_bt.setOnClickListener(clickListenter);
		
	}
	
	/**
	 * One listener serves every clickable view and dispatches by comparing the view reference
	 * against the stored fields.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(v == back_bt)
			{
				Scene_ChangePassword.this.finish();
			}
			else if(v == confirm_bt)
			{		
				// Validation runs as a nested chain in a fixed order: old password, new password,
				// repeat, phone, then SMS code. The first failing check shows a toast and stops,
				// so only one problem is reported per tap.
				String temp = oldpwd_bt.getText().toString();
				if(temp == null || temp.trim().equals(""))
				{
					Toast.makeText(Scene_ChangePassword.this, "请输入原密码！", Toast.LENGTH_SHORT).show();
				}
				else
				{			
					if(temp.trim().length() < 6)
					{
						Toast.makeText(Scene_ChangePassword.this, "您输入的原密码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(!Utils.checkCombination(temp))
						{
							Toast.makeText(Scene_ChangePassword.this, "您输入的密码格式有误，应由6~16位字母，数字或符号组合组成！", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// The new password must be non-blank, at least 6 characters after
							// trimming, contain no space, pass Utils.checkCombination, and differ
							// from the trimmed old password.
							temp = newpwd_bt.getText().toString();
							if(temp == null || temp.trim().equals(""))
							{
								Toast.makeText(Scene_ChangePassword.this, "请输入新密码！", Toast.LENGTH_SHORT).show();
							}
							else
							{
								if(temp.trim().length() < 6)
								{
									Toast.makeText(Scene_ChangePassword.this, "您输入的新密码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
								}
								else if(temp.contains(" "))
								{
									Toast.makeText(Scene_ChangePassword.this, "新密码不能包含空格!", Toast.LENGTH_SHORT).show();
								}
								else if(!Utils.checkCombination(temp))
								{
									Toast.makeText(Scene_ChangePassword.this, "您输入的新密码格式有误，应由6~16位字母，数字或符号组合组成！", Toast.LENGTH_SHORT).show();
								}
								else if(temp.trim().equals(oldpwd_bt.getText().toString().trim()))
								{
									Toast.makeText(Scene_ChangePassword.this, "新密码不能和旧密码一样!", Toast.LENGTH_SHORT).show();
								}
								else
								{
									String temp2 = repwd_bt.getText().toString();
									if(temp2 == null || temp2.trim().equals(""))
									{
										Toast.makeText(Scene_ChangePassword.this, "请输入重复密码！", Toast.LENGTH_SHORT).show();
									}
									else if(!temp.trim().equals(temp2.trim()))
									{
										Toast.makeText(Scene_ChangePassword.this, "您两次输入密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
									}
									else
									{		
										// A phone number needs at least 11 trimmed characters and
										// must pass Utils.checkPhone, which is the same rule
										// getSmsCodeAction applies before requesting a code.
										temp = phone_edit.getText().toString();
										if(temp == null || temp.trim().equals(""))
										{
											Toast.makeText(Scene_ChangePassword.this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
										}
										else
										{
											if(temp.trim().length() < 11 || !Utils.checkPhone(temp))
											{
												Toast.makeText(Scene_ChangePassword.this, "您输入的手机号码有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
											}
											else
											{
												String smscode = verify_edit.getText().toString();
												if(smscode == null || smscode.trim().equals(""))
												{
													Toast.makeText(Scene_ChangePassword.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
												}
												else
												{
													//base64(md5(短信验证码))
													smscode = new String(Base64Class.encode(Md5Utils.encodeMD5(smscode.getBytes()), Base64.DEFAULT)).trim();
													// The typed code is hashed as Base64 of its MD5 and
													// compared with the stored mobileMac, with both
													// sides trimmed. Plain code from the server is never
													// compared, so a mismatch here means the code
													// differs from what the server sent.
													if(mobileMac!=null && mobileMac.trim().equals(smscode))
													{													
														String mobileNumberstr = phone_edit.getText().toString().trim();
														// The phone box can be edited after requesting a
														// code, so the current number must still equal the
														// one the code was issued for.
														if(mobileNumber!=null && mobileNumber.trim().equals(mobileNumberstr))
														{
															startNetworkChange();
														}
														else
														{
															Toast.makeText(Scene_ChangePassword.this, "当前手机号码和验证码对应手机不一致！", Toast.LENGTH_SHORT).show();
														}
													}
													else
													{
														Toast.makeText(Scene_ChangePassword.this, "当前手机验证码和下发的验证码不一致", Toast.LENGTH_SHORT).show();
													}
												}
											}
										}
									}
								}

							}
						}
					}

				}
			}
			else if(v == verify_bt)
			{
				getSmsCodeAction();
			}
			else if(v == oldpwd_bt)
			{
				// The system soft keyboard is hidden first so it does not appear alongside the
				// custom password keyboard dialog, which allows up to 16 characters.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(oldpwd_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_ChangePassword.this,v.findViewById(R.id.oldpwd_bt),R.id.oldpwd_bt,16,true,null,null,"原密码(6-16位)", R.style.upomp_bypay_MyDialog, R.layout.keyboard_dialog);
			}
			else if(v == newpwd_bt)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newpwd_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_ChangePassword.this,v.findViewById(R.id.newpwd_bt),R.id.newpwd_bt,16,true,null,null,"新密码(6-16位)", R.style.upomp_bypay_MyDialog, R.layout.keyboard_dialog);
			}
			else if(v == repwd_bt)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(repwd_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_ChangePassword.this,v.findViewById(R.id.repwd_bt),R.id.repwd_bt,16,true,null,null,"确认新密码(6-16位)", R.style.upomp_bypay_MyDialog, R.layout.keyboard_dialog);
			}
		}
		
	
		

	};
	
	private void startNetworkChange()
	{
		// Copies the request template; each placeholder is then swapped in with replaceFirst, so
		// only its first occurrence is filled.
		String temp = new String(NetBodyContent.userUpdatePwdRequestInfo);
		// The user name is HTML-escaped for the XML body, then quoted so that `$` or `\` in it are
		// not read as regex group references.
		temp = temp.replaceFirst("userNameReplace", Matcher.quoteReplacement(TextUtils.htmlEncode(GlobalInfo.userName)));
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		String newpwd = newpwd_bt.getText().toString().trim();
		try 
		{
			// Each password is RSA-encrypted with the Base64-decoded GlobalInfo.pubkey and
			// Base64-encoded. If that throws, the exception is only printed, the placeholder stays
			// in the body, and the request is still sent.
			temp = temp.replaceFirst("newPasswordReplace", Base64Class.encodeToString(RSAcode.encryptByPublicKey(newpwd.getBytes(),Base64Class.decode(GlobalInfo.pubkey.getBytes(),Base64.DEFAULT)),Base64.DEFAULT));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		String oldpwd = oldpwd_bt.getText().toString().trim();
		try 
		{
			temp = temp.replaceFirst("orgPasswordReplace", Base64Class.encodeToString(RSAcode.encryptByPublicKey(oldpwd.getBytes(),Base64Class.decode(GlobalInfo.pubkey.getBytes(),Base64.DEFAULT)),Base64.DEFAULT));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		temp = temp.replaceFirst("mobileNumberReplace", phone_edit.getText().toString());
		String smscode = verify_edit.getText().toString().trim();
		
		// The SMS code is sent as typed (trimmed), not in the hashed form used for the local
		// check.
		temp = temp.replaceFirst("mobileMacReplace", smscode);
		
		showLoading();
		
		// The body is the shared XML header plus the filled template, passed through
		// Utils.getEncodeInfo and posted to GlobalInfo.baseUrl, with this activity as the ITask
		// callback.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), Scene_ChangePassword.this);
		mt.execute();
	}

	public void getResponseResult(String responseStr) {
		
		if(loading!= null)
			loading.dismiss();
		
		if(responseStr != null)
		{
			// The response is pipe-separated. When field 0 is "1", field 1 is the encoded XML
			// payload; when it is "0", field 2 is an encoded error text. Any other first field is
			// ignored without feedback.
			String[] result = responseStr.split("\\|");
			if(result != null && result[0].equals("1"))
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1],this);
			}
			else if(result!= null && result[0].equals("0"))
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
	
	private void showDialogFail(String title, String info) {

		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called on network cancel: dismisses the dialog and drops the task reference so a later
	 * cancel listener call does nothing.
	 */
	public void cancelNetwork() {
		
		if(loading != null)
			loading.dismiss();
		mt = null;
		
	}
	
	public void preExecute() {
		
		
	}

	private void showLoading()
	{
		// The dialog is built once and reused; touching outside does not cancel it, but a
		// back-press cancel aborts the current task.
		if(loading == null)
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface arg0) {
					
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

	public void parseFinish(Object obj) {
		
		if(obj != null)
		{
			String application = (String)(((HashMap<?, ?>) obj).get("application"));
			String respCode = (String)(((HashMap<?, ?>) obj).get("respCode"));
			// "000000" marks success; any other code, or a missing one, shows the server's
			// respDesc instead.
			if(respCode != null && respCode.trim().equals("000000"))
			{
				if(application != null && application.trim().equals("UserUpdatePwd.Rsp"))
				{
					Scene_ChangePassword.this.finish();
					Toast.makeText(Scene_ChangePassword.this, "修改密码成功", Toast.LENGTH_SHORT).show();
					
					// The stored password is rewritten only when a non-empty one is already saved;
					// otherwise nothing is stored.
					SharedPreferences settings = getSharedPreferences("userinfo", MODE_PRIVATE);
					String pwd = settings.getString("password", "");
					if(pwd != null && !pwd.equals(""))
					{
						SharedPreferences.Editor editor = settings.edit();
						String password = newpwd_bt.getText().toString();
						// The 3DES key is the MD5 of GlobalInfo.terminalPhysicalNo, and the
						// encrypted bytes are Base64-encoded before saving.
						String key = Md5Utils.getMD5(GlobalInfo.terminalPhysicalNo);
						try 
						{
							byte[] temp = Base64Class.encode(DES3code.encrypt(password.getBytes(), key.getBytes()), Base64.DEFAULT);
							password = new String(temp);
						} catch (Exception e) 
						{
							e.printStackTrace();
							password = "";//加密失败时不保存明文密码
						}
						editor.putString("password", password);
						editor.commit();
					}
				}
				else if(application != null && application.trim().equals("GetMobileMac.Rsp"))
				{
					// These two values are what the confirm handler later checks the typed phone
					// number and hashed code against.
					mobileNumber = (String)(((HashMap<?, ?>) obj).get("mobileNumber"));
					mobileMac	= (String)(((HashMap<?, ?>) obj).get("mobileMac"));
				}
			}
			else
			{
				String respDesc = (String)(((HashMap<?, ?>) obj).get("respDesc"));
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// The parse results live in a shared global map, which is cleared after each response
			// so the next parse starts empty.
			GlobalInfo.xmlParserData.clear();
		}
	}

	/**
	 * Remaining seconds of the SMS countdown; recoveSmsTitle resets it to 60.
	 */
	private int numCount = 60;
	private void getSmsCodeAction()
	{
		String phonenum = phone_edit.getText().toString();
		if(phonenum == null || phonenum.trim().equals(""))
		{
			Toast.makeText(Scene_ChangePassword.this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(phonenum.trim().length() < 11 || !Utils.checkPhone(phonenum))
			{
				Toast.makeText(Scene_ChangePassword.this, "手机号码输入不正确", Toast.LENGTH_SHORT).show();
			}
			else
			{
				startNetworkGetSmsCode(phone_edit.getText().toString());
				// The button is disabled and shows 60 at once, then the runnable takes over after
				// one second starting at 59.
				verify_bt.setEnabled(false);

				verify_bt.setText(numCount + "");
				numCount--;
				handler.postDelayed(runnable, 1000);
			}
	
		}
	}
	
	/**
	 * 发送获取验证码的请求
	 */
	private void startNetworkGetSmsCode(String phonenum)
	{
		String temp = new String(NetBodyContent.smsRequestInfo);
		temp = temp.replaceFirst("mobileNumberReplace", phonenum);
		temp = temp.replaceFirst("msgTypeReplace", "MMXG");
		
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), Scene_ChangePassword.this);
		mt.execute();
	}
	
	
	/**
	 * The handler is bound to the UI thread's looper, so the runnable may touch verify_bt
	 * directly.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		
		public void run() {
			//更新btnTitle
			verify_bt.setText(numCount + "");
			handler.postDelayed(this, 1000);
			// Reposting happens before the check, which is why recoveSmsTitle must remove
			// callbacks. Trace: the display shows 59, 58, … down to 0. On the 0 tick the test 0 <=
			// 0 passes, numCount briefly becomes -1, then it is reset to 60 and the pending post
			// is removed.
			if(numCount-- <= 0)
			{
				recoveSmsTitle();
			}
			
		}
	};
	
	/**
	 * 恢复短信按钮标题
	 */
	private void recoveSmsTitle()
	{
		numCount = 60;
		handler.removeCallbacks(runnable);
		verify_bt.setEnabled(true);
		verify_bt.setText("获取");
	}
}
