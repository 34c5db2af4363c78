/*
 * Runs the screen where a payer enters a card number, phone number, SMS code, an optional ID
 * number and a transaction password, then turns those inputs into a chain of network requests.
 * onCreate takes the order details from the launching intent, and picking a bank through the
 * bank-list screen sets code, which decides whether a password is needed. The confirm handler
 * checks the inputs locally, builds nextintent and sends a CardBindMobile request. parseFinish
 * acts on each response by its application name: a successful bind either pays at once through
 * buyAction (when deviceinfo is present) or opens the confirm screen, and a payment response opens
 * the result screen. Every request goes through the shared mt task and the reused loading dialog;
 * replies arrive in getResponseResult and then go through XmlParser to parseFinish.
 */
package com.quadevik.scene.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.device.Scene_BuyResult;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.encrypt.Md5Utils;
import com.quadevik.utils.encrypt.Pin;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own network callback (ITask) and XML callback (IParser), so every request started
 * here reports back to getResponseResult and then parseFinish.
 */
public class Scene_Transfer_WithoutCard extends Activity implements ITask,IParser{
	private ImageButton back_bt;
	private TextView title_text;
	private ImageButton cardlist_bt;
	private Button confirm_bt;
	private Dialog_Loading loading;
	/**
	 * The task for the current request; each new request replaces it, and cancelling the loading
	 * dialog cancels it.
	 */
	private MyTask mt;
	
	private EditText idnumber_edit,phone_edit,verify_edit,transfercard_edit;
	/**
	 * Set on confirm, with the spaces added by the formatting watcher removed.
	 */
	private String transfercard;
	/**
	 * Empty when the selected bank code is "01"; otherwise the PIN-block result of
	 * Pin.encryptedPin.
	 */
	private String transferpwd;

	private String phone;
	public String amount;
	public String fee;
	public String orderId;
	
	private Button bankshow_button;
	
	/**
	 * Built on confirm but started only after a successful CardBindMobile reply, and only when
	 * deviceinfo is null.
	 */
	private Intent nextintent;
	
	private Button verify_bt;
	private Button transferpwd_bt;
	
	private String transtype;//业务类型
	private String bankName;//返回的中文银行名称
	private String accountName;//账户名
	private String accountNumber;//账户号
	private String submitTime;//提交时间
	private String merchantId;//商户号
	private String terminalId;//终端号
	private String currency;//货币类型
	private String accountType;//账号类型
	private String oppositePhone;//对手号码
	private String title;//标题
	/**
	 * Set from the bank-list result, where null becomes ""; "01" hides the password button and
	 * skips the password step, and "14" selects GlobalInfo.gyky as the PIN key.
	 */
	private String code;//银行代码
	/**
	 * Whether this is non-null decides both the tranStatus sent with the bind request (2 or 1) and
	 * whether a successful bind pays directly or opens the confirm screen.
	 */
	private String deviceinfo;
	private String feeFlag;
	private String bankCodeIn;//收款银行代码
	private String bankCodeOut;//付款银行代码
	
	//短信验证码接口返回的验证码摘要及对应手机号
	private String mobileMac;
	/**
	 * Both values come only from a GetMobileMac.Rsp reply; until one arrives they are null and
	 * confirm always stops at the code check.
	 */
	private String mobileNumber;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_withoutcard);
		// Stores this activity in the shared GlobalInfo field before the views are built.
		GlobalInfo.keyboardcontext = this;
		initView();
		
		// Without extras, every order field stays null and the layout's default title is kept.
		Bundle bd = this.getIntent().getExtras();
		if(bd!=null){
			bankCodeIn = bd.getString("bankCodeIn");
			transtype = bd.getString("transtype");
			bankName = bd.getString("bankName");//返回的中文银行名称
			accountName = bd.getString("accountName");//账户名
			accountNumber = bd.getString("accountNumber");//账户号
			amount = bd.getString("amount");//金额
			orderId = bd.getString("orderId");//订单号
			submitTime = bd.getString("submitTime");//提交时间
			merchantId = bd.getString("merchantId");//商户号
			terminalId = bd.getString("terminalId");//终端号
			currency = bd.getString("currency");//货币类型
			accountType = bd.getString("accountType");//账号类型
			oppositePhone = bd.getString("oppositePhone");//对手号码
			feeFlag = bd.getString("feeFlag");
			title = bd.getString("title");//页面标题
			if(title!=null){
				title_text.setText(title);
			}
			deviceinfo = bd.getString("deviceinfo");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView(){
		title_text = (TextView)findViewById(R.id.title_text);
		cardlist_bt=(ImageButton)findViewById(R.id.cardlist_bt);
		confirm_bt=(Button)findViewById(R.id.confirm_bt);
		verify_bt = (Button)findViewById(R.id.verify_bt);
		transferpwd_bt = (Button)findViewById(R.id.transferpwd_bt);
		confirm_bt.setOnClickListener(clickListenter);
		cardlist_bt.setOnClickListener(clickListenter);
		verify_bt.setOnClickListener(clickListenter);
		transferpwd_bt.setOnClickListener(clickListenter);
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		bankshow_button = (Button)findViewById(R.id.bankshow_button);
		bankshow_button.setOnClickListener(clickListenter);
		idnumber_edit = (EditText)findViewById(R.id.idnumber_edit);
		phone_edit = (EditText)findViewById(R.id.phone_edit);
		verify_edit = (EditText)findViewById(R.id.verify_edit);
		transfercard_edit = (EditText)findViewById(R.id.transfercard_edit);
		
		//卡号每四位插入一个空格
		transfercard_edit.addTextChangedListener(new TextWatcher(){

			// beforeLength and onLength are the text lengths before and after an edit; onLengthOld
			// is the length of the last formatted text, so re-entry from setText is not
			// reformatted; tag marks a reformat as pending; over blocks arming until the current
			// reformat has finished.
			private int beforeLength = 0;
			private int onLengthOld = -1;
			private int onLength = 0;
			private boolean over = true;
			private boolean tag = false;
			private String tempstr = "";
			
			@Override
			public void afterTextChanged(Editable s) {
				// Reformats only when onTextChanged armed tag; the setText below re-enters this
				// watcher while over is false, so that nested pass does nothing.
				if(tag){
					boolean bigSmall = false;// true big
					if(onLength>beforeLength){
						bigSmall = true;
					}
					tag = false;
					String temp = "";
					String temp1 = "";
					// Removes every space so the digits can be regrouped from scratch.
					for(int i=0;i<tempstr.length();i++){
						if(tempstr.toCharArray()[i]!=' '){
							temp1 += tempstr.toCharArray()[i];
						}
					}
					boolean bool = false;
					// Adds a space after indices 3, 7, 11 and 15 unless that digit is the last
					// one: "12345678" becomes "1234 5678" and "1234" stays without a trailing
					// space. Digits past the twentieth are not grouped further.
					for(int i=0;i<temp1.length();i++){
						temp+=temp1.toCharArray()[i];
						if(i==3 ||i==7||i==11 ||i==15){
							if(i!=temp1.length()-1){
								temp+=" ";
							}
						}
					}
					// The cursor position is read before setText, because setText moves it.
					int num = transfercard_edit.getSelectionEnd();
					// An edited length of 5, 10, 15 or 20 means a space is being inserted before
					// the cursor: typing a fifth digit into "1234" gives "12345", which becomes
					// "1234 5", so the cursor moves from 5 to 6.
					if(s.length()==5||s.length()==10||s.length()==15||s.length()==20){
						bool = true;
					}
					transfercard_edit.setText(temp);
					// With the cursor at the end, growth steps forward over any new space and
					// shrinking steps back, clamped at 0: deleting from "1234 5" leaves "1234 "
					// (num 5), which becomes "1234", and the cursor goes to 4.
					if(num == s.length()){
						if(onLength>beforeLength){
							transfercard_edit.setSelection(bool?num+1:num);
						}else if(onLength<beforeLength){
							transfercard_edit.setSelection(num-1>=0?num-1:0);
						}else if(onLength==beforeLength){
							transfercard_edit.setSelection(bool?num+1:num);
						}
					}else if(num == 5 || num == 10||num==15||num==20){
						if(bigSmall){
							transfercard_edit.setSelection(num+1);
						}else{
							transfercard_edit.setSelection(num-1);
						}
					}else{
						if(onLength>beforeLength){
							transfercard_edit.setSelection(bool?num+1:num);
						}else if(onLength<beforeLength){
							transfercard_edit.setSelection(num-1>=0?num-1:0);
						}else if(onLength==beforeLength){
							transfercard_edit.setSelection(num);
						}
					}
					// Re-arms the watcher and records the formatted length, so the next change is
					// compared against it.
					over = true;
					onLengthOld = temp.length();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeLength = s.length();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				tempstr = s.toString();
				onLength = s.length();
				// Arms a reformat only when the length differs from the last formatted length and
				// exceeds 3, so texts of three or fewer characters are left as typed.
				if(onLength!=onLengthOld){
					if(onLength>3){
						if(!tag&&over){
							onLengthOld = onLength;
							tag = true;
							over = false;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Picks the action by comparing the clicked view with each stored button.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			if(view==back_bt){//返回
				finish();
			}else if(view==bankshow_button){//转出账户
				Intent intent = new Intent();
				intent.putExtra("title", title);
				intent.setClass(Scene_Transfer_WithoutCard.this, Scene_Transfer_BankList.class);
				// Request code 0 is not checked on return; onActivityResult tells results apart
				// only by resultCode.
				startActivityForResult(intent,0);
			}else if(view==cardlist_bt){//转出记录
				// On success, parseFinish stores the returned card list and opens the card-out
				// screen.
				startNetworkOutCard();
			}else if(view==verify_bt){//获取验证码
				getSmsCodeAction();
			}else if(view==transferpwd_bt){//交易密码
				// Hides the system keyboard before showing the custom six-digit keypad; confirm
				// later reads the password from this button's text.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(transferpwd_bt.getWindowToken(), 0); 
				Utils.PswKeyBoard(Scene_Transfer_WithoutCard.this, view.findViewById(R.id.transferpwd_bt), R.id.transferpwd_bt, 6, false, null, null, "交易密码", R.style.upomp_bypay_MyDialog, R.layout.keyboard_dialog);
			}else if(view==confirm_bt){//确认付款
				// Checks run in order, and the first failure shows a toast and returns before any
				// request is sent.
				String bankshow = bankshow_button.getText().toString();
				if(bankshow==null||bankshow.isEmpty()){
					Toast.makeText(Scene_Transfer_WithoutCard.this, "请输入银行名称！", Toast.LENGTH_SHORT).show();
					return;
				}
				transfercard = transfercard_edit.getText().toString();//卡号
				if(transfercard==null||transfercard.trim().equals("")){//如果卡号为空
					Toast.makeText(Scene_Transfer_WithoutCard.this, "请输入转出卡卡号！", Toast.LENGTH_SHORT).show();
					return;
				}
				transfercard = transfercard.replaceAll(" ", "");
				phone = phone_edit.getText().toString();//手机号
				if(phone==null||phone.trim().equals("")){
					Toast.makeText(Scene_Transfer_WithoutCard.this, "请输入持卡人手机号码！", Toast.LENGTH_SHORT).show();
					return;
				}
				// Requires at least 11 characters after trimming, as well as a pass from
				// Utils.checkPhone.
				if(phone.trim().length()<11||!Utils.checkPhone(phone)){
					Toast.makeText(Scene_Transfer_WithoutCard.this, "持卡人手机号码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
					return;
				}
				String smscode=verify_edit.getText().toString();//短信验证码
				if(smscode==null||smscode.trim().equals("")){//如果短信验证码为空或内容为空
					Toast.makeText(Scene_Transfer_WithoutCard.this, "请输入短信验证码！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The typed code is MD5-hashed, Base64-encoded and trimmed (Base64.DEFAULT ends
				// with a line break), then compared with the mobileMac from the last GetMobileMac
				// reply.
				smscode = new String(Base64Class.encode(Md5Utils.encodeMD5(smscode.getBytes()),Base64.DEFAULT)).trim();//将当前输入验证码MD5处理
				if(!(mobileMac!=null&&mobileMac.trim().equals(smscode))){//与下发的验证码比较
					Toast.makeText(Scene_Transfer_WithoutCard.this, "当前手机验证码和下发的验证码不一致", Toast.LENGTH_SHORT).show();
					return;
				}
				// The phone field must still equal the number the code was sent to, so editing the
				// phone after requesting a code fails here.
				String mobileNumberstr=phone_edit.getText().toString().trim();
				if(!(mobileNumber!=null&&mobileNumber.trim().equals(mobileNumberstr))){
					Toast.makeText(Scene_Transfer_WithoutCard.this, "当前手机号码和验证码对应手机不一致！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The ID number is checked only while its field is visible.
				if(idnumber_edit.getVisibility()==View.VISIBLE){
					String idnumber = idnumber_edit.getText().toString();//身份证号码
					if(idnumber==null||idnumber.trim().equals("")){
						Toast.makeText(Scene_Transfer_WithoutCard.this, "请输入身份证号码！", Toast.LENGTH_SHORT).show();
						return;
					}
					boolean check = Utils.checkIdentityNumber(idnumber, true);
					if(!check){
						Toast.makeText(Scene_Transfer_WithoutCard.this, "身份证号码填写不正确！", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Reset on every submit, so a bank with code "01" sends an empty password.
				transferpwd = "";
				if(!code.equals("01")){
					transferpwd = transferpwd_bt.getText().toString();//交易密码
					if(transferpwd==null||transferpwd.trim().equals("")){
						Toast.makeText(Scene_Transfer_WithoutCard.this, "请输入交易密码！", Toast.LENGTH_SHORT).show();
						return;
					}
					// Encrypts the password together with the space-free card number, using
					// GlobalInfo.gyky for bank code "14" and GlobalInfo.pinblockKey for any other
					// bank.
					try {
						if(code.equals("14")){
							transferpwd = Pin.encryptedPin(transferpwd, transfercard, GlobalInfo.gyky);
						}else{
							transferpwd = Pin.encryptedPin(transferpwd, transfercard, GlobalInfo.pinblockKey);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//转出卡卡号、转出密码、持卡人手机号码、持卡人身份证号码
				Intent intent = new Intent();
				intent.putExtra("transtype", transtype);//业务类型
				intent.putExtra("transfercard", transfercard);//卡号
				intent.putExtra("transferpwd", transferpwd);//交易密码
				// Because Intent extras replace earlier values for the same key, the "idnumber"
				// put here is overwritten by the field's text further down.
				intent.putExtra("transfername", "");
				intent.putExtra("idnumber", "");
				intent.putExtra("phone", phone);//持卡人手机号码
				intent.putExtra("verify", verify_edit.getText().toString());//短信验证码
				intent.putExtra("bankName", bankName);//返回的中文银行名称
				intent.putExtra("accountName", accountName);//账户名
				intent.putExtra("accountNumber", accountNumber);//账户号
				intent.putExtra("amount", amount);//金额
				intent.putExtra("orderId", orderId);//订单号
				intent.putExtra("submitTime", submitTime);//提交时间
				intent.putExtra("merchantId", merchantId);//商户号
				intent.putExtra("terminalId", terminalId);//终端号
				intent.putExtra("currency", currency);//货币类型
				intent.putExtra("accountType", accountType);//账户类型
				intent.putExtra("transferbank", bankshow_button.getText().toString());
				intent.putExtra("oppositePhone", oppositePhone);//对手手机号码
				intent.putExtra("idnumber", idnumber_edit.getText().toString());//身份证号码
				intent.putExtra("feeFlag", feeFlag);
				if(title!=null){//页面标题
					intent.putExtra("title", title);
				}
				intent.putExtra("bankCodeIn", bankCodeIn);//收款银行代码
				intent.setClass(Scene_Transfer_WithoutCard.this, Scene_Transfer_Confirm.class);
				// Kept instead of started, because the bind request has to succeed first.
				nextintent  = intent;
				//绑定手机号 - 保存或更新
				startNetworkCardBindMobile(transfercard, phone,bankshow_button.getText().toString());
			}
		}
	};
	
	/**
	 * Countdown value shared by getSmsCodeAction, the runnable and recoveSmsTitle.
	 */
	private int numCount = 60;
	private Handler handler = new Handler();
	//短信验证码倒计时
	private Runnable runnable = new Runnable(){
		@Override
		public void run() {
			// Shows the count and reposts itself every second; the repost comes before the check
			// so that recoveSmsTitle can remove the pending post. The button shows 60 first, then
			// 59 down to 0, and after 0 the count reaches -1 and the button resets.
			verify_bt.setText(""+numCount);
			handler.postDelayed(this,1000);
			numCount--;
			if(numCount<0){
				recoveSmsTitle();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so it no longer updates views after the activity is destroyed.
		handler.removeCallbacks(runnable);
	}
	
	/**
	 * Result 0 carries only bank name and code; result 1 also fills the card number and phone. Any
	 * other result code, or null data, changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (data != null) {
			if (resultCode == 0) {
				String showbankName = data.getStringExtra("bankName");
				code = data.getStringExtra("bankCode");
				if(code==null){
					code = "";
				}
				if(code.equals("01")){
					transferpwd_bt.setVisibility(View.GONE);
				}else{
					transferpwd_bt.setVisibility(View.VISIBLE);
				}
				bankshow_button.setText(showbankName);
			}else if(resultCode == 1){
				String showbankName = data.getStringExtra("bankName");
				code = data.getStringExtra("bankCode");
				if(code==null){
					code = "";
				}
				if(code.equals("01")){
					transferpwd_bt.setVisibility(View.GONE);
				}else{
					transferpwd_bt.setVisibility(View.VISIBLE);
				}
				bankshow_button.setText(showbankName);
				String showCardNum = data.getStringExtra("cardNum");
				// Setting the card text runs the formatting watcher, so a returned number of more
				// than three characters is shown grouped.
				transfercard_edit.setText(showCardNum);
				String showMobileNum = data.getStringExtra("mobileNum");
				if(showMobileNum==null){
					showMobileNum = "";
				}
				phone_edit.setText(showMobileNum);
			}
		}
	}
	
	//转出记录
	private void startNetworkOutCard(){
		// Fills a copy of the request template by replacing named placeholders; the user id comes
		// from GlobalInfo and card type is "1".
		String temp = new String(NetBodyContent.OutCardMsgSearchRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("cardTypeReplace", "1");
		showLoading();//进度条
		// The body is the XML header plus the filled template, encoded by Utils.getEncodeInfo; the
		// reply comes back through getResponseResult.
		mt = new MyTask(GlobalInfo.baseUrl,Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();		
	}
	
	/**
	 * 绑定手机号 - 保存或更新
	 */
	private void startNetworkCardBindMobile(String card,String phone,String name){
		String temp = new String(NetBodyContent.CardBindMobileRequestInfo);
		temp = temp.replaceFirst("cardNumReplace", card);
		temp = temp.replaceFirst("mobileNumReplace", phone);
		temp = temp.replaceFirst("bankNameReplace", name);
		temp = temp.replaceFirst("bankCodeReplace", code);
		// Sends flag "1", the bank code from the bank-list result, and empty name, ID and
		// verification fields.
		temp = temp.replaceFirst("flagReplace", "1");
		if(deviceinfo!=null){
			temp = temp.replaceFirst("tranStatusReplace", "2");
		}else{
			temp = temp.replaceFirst("tranStatusReplace", "1");
		}
		temp = temp.replaceFirst("realNameReplace", "");
		temp = temp.replaceFirst("idCardNumReplace", "");
		temp = temp.replaceFirst("verificationReplace", "");
		temp = temp.replaceFirst("orderIdReplace", orderId);
		
		showLoading();//进度条
		mt = new MyTask(GlobalInfo.baseUrl,Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	/**
	 * 订单支付
	 */
	private void buyAction(){
		// Runs only from a successful bind reply while deviceinfo is non-null. It sends the
		// encrypted or empty password and the SMS code exactly as typed, not hashed.
		String temp = new String(NetBodyContent.OrderPayWithoutPosRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("orderIdReplace", orderId);
		temp = temp.replaceFirst("cardNumberReplace", transfercard);
		temp = temp.replaceFirst("cardPwdReplace", transferpwd);
		temp = temp.replaceFirst("mobileNumberReplace", phone);
		temp = temp.replaceFirst("mobileMacReplace", verify_edit.getText().toString());
		temp = temp.replaceFirst("svn2Replace", "");
		temp = temp.replaceFirst("expireReplace", "");
		if(deviceinfo==null){
			deviceinfo = "";
		}
		temp = temp.replaceFirst("numRemarkReplace", deviceinfo);
		showLoading();//进度条
		mt = new MyTask(GlobalInfo.baseUrl,Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	
	//网络访问获取数据
	@Override
	public void getResponseResult(String responseStr) {
		// Closes the loading dialog before handling any reply, including failures.
		if(loading!=null){
			loading.dismiss();//关闭进度条
		}
		if(responseStr!=null){
			// A reply is "flag|payload|message": flag "1" decodes part 1 and parses it as XML
			// (ending in parseFinish), flag "0" decodes part 2 and shows it as a toast, and any
			// other flag is ignored.
			String[] result = responseStr.split("\\|");
			if(result!=null&&result[0].equals("1")){
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1],this);
			}else if(result!=null&&result[0].equals("0")){
				result[2] = Utils.getdecodeInfo(result[2]);
				Toast.makeText(this, result[2], Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void cancelNetwork() {
		// Drops the task reference so the cancel listener does not cancel a finished task.
		mt = null;
	}

	@Override
	public void preExecute() {
	}

	//弹出进度条
	private void showLoading(){
		// The dialog is created once and reused; cancelling it (for example with back) cancels the
		// task in flight.
		if(loading==null){
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					if(mt!=null){
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}
	
	//解析数据
	@Override
	public void parseFinish(Object obj) {
		// The parsed map holds "application", which names the reply type, and "respCode", where
		// "000000" means success.
		if(obj!=null){
			String application = (String) ((HashMap)obj).get("application");
			String respCode = (String) ((HashMap)obj).get("respCode");
			if(respCode!=null&&respCode.trim().equals("000000")){
				if(application.trim().equals("OutCardMsgSearch.Rsp")){
					ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap)obj).get("list");
					// An empty list counts as no list; a non-empty list is stored in GlobalInfo
					// for the card-out screen to read.
					if(list!=null&&list.size()>0){
						GlobalInfo.outCardList = list;
					}else{
						GlobalInfo.outCardList = null;
					}
					if(GlobalInfo.outCardList!=null){
						Intent intent = new Intent();
						intent.putExtra("title", "收款人");
						intent.setClass(this, Scene_Transfer_CardOut.class);
						startActivityForResult(intent,0);
					}else{
						Toast.makeText(this, "没有转出卡记录信息！", Toast.LENGTH_SHORT).show();
					}
				}else if(application!=null&&application.trim().equals("GetMobileMac.Rsp")){
					// Saved for the code and phone checks made on confirm.
					mobileNumber = (String) ((HashMap)obj).get("mobileNumber");
					mobileMac = (String) ((HashMap)obj).get("mobileMac");
				}else if(application!=null&&application.trim().equals("CardBindMobile.Rsp")){
					String isTrue=(String)((HashMap)obj).get("isTrue");
					// The bank code returned for the paying card is passed on to the confirm
					// screen as bankCodeOut.
					bankCodeOut=(String)((HashMap)obj).get("bankCode");
					if(isTrue!=null&&isTrue.equals("1")){
						// When deviceinfo is present, payment is sent directly; otherwise the
						// intent prepared on confirm is started.
						if(deviceinfo!=null){
							buyAction();
						}else{
							if(nextintent!=null){
								nextintent.putExtra("bankCodeOut", bankCodeOut);
								startActivity(nextintent);
							}
						}
					}else{
						String respDesc=(String)((HashMap)obj).get("respDesc");
						if(respDesc!=null&&!respDesc.equals("")){
							Toast.makeText(Scene_Transfer_WithoutCard.this, respDesc, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(Scene_Transfer_WithoutCard.this, "银行卡信息验证错误。", Toast.LENGTH_SHORT).show();
						}
					}
				}else if(application!=null&&application.trim().equals("OrderPay.Rsp")){
					// On successful payment, status, serial and description go to the result
					// screen, and this screen closes.
					String transStatus = (String) ((HashMap)obj).get("transStatus");
					String transSerial = (String) ((HashMap)obj).get("transSerial");//交易流水		
					String respDesc = (String) ((HashMap)obj).get("respDesc");//状态描述	
					Intent intent = new Intent();
					intent.putExtra("transStatus", transStatus);
					intent.putExtra("transSerial", transSerial);
					intent.putExtra("respDesc", respDesc);
					intent.setClass(Scene_Transfer_WithoutCard.this, Scene_BuyResult.class);
					startActivity(intent);
					finish();
				}
			}else{
				// A failed payment still opens the result screen, with status "2" and no serial;
				// other failures only show respDesc.
				if(application!=null&&application.trim().equals("OrderPay.Rsp")){
					Intent intent = new Intent();
					String respDesc = (String) ((HashMap)obj).get("respDesc");//状态描述	
					intent.putExtra("transStatus", "2");
					intent.putExtra("respDesc", respDesc);
					intent.setClass(Scene_Transfer_WithoutCard.this, Scene_BuyResult.class);
					startActivity(intent);
					finish();
				}else{
					String respDesc = (String) ((HashMap)obj).get("respDesc");
					Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
				}
			}
			// Clears the shared parse cache after every handled reply, so earlier data is not
			// carried into the next one.
			GlobalInfo.xmlParserData.clear();//清空解析缓存
		}
	}

	//发送短信验证码
	private void getSmsCodeAction(){
		// Uses the same phone rules as confirm, and only a valid number starts the request and the
		// countdown.
		String phonenum = phone_edit.getText().toString();
		if(phonenum==null||phonenum.trim().equals("")){
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}else{
			if(phonenum.trim().length()>=11&&Utils.checkPhone(phonenum)){
				startNetworkGetSmsCode(phone_edit.getText().toString());
				//短信倒计时60s
				verify_bt.setEnabled(false);
				// Shows 60 at once and moves the count to 59, so the first runnable tick one
				// second later shows 59.
				verify_bt.setText(""+numCount);
				numCount--;
				handler.postDelayed(runnable,1000);
			}else{
				Toast.makeText(this, "手机号码输入不正确", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 获取短信验证码
	 */
	private void startNetworkGetSmsCode(String phonenum){
		// Unlike the other requests, this one opens no loading dialog; msgType is "JY", and the
		// reply (GetMobileMac.Rsp) sets mobileMac and mobileNumber.
		String temp=new String(NetBodyContent.smsRequestInfo);
		temp=temp.replaceFirst("mobileNumberReplace", phonenum);
		temp=temp.replaceFirst("msgTypeReplace", "JY");
		mt=new MyTask(GlobalInfo.baseUrl,Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	//还原获取标题
	private void recoveSmsTitle(){
		// Resets the count and the button label so another code can be requested.
		numCount = 60;
		handler.removeCallbacks(runnable);
		verify_bt.setEnabled(true);
		verify_bt.setText("获取");
	}
}
