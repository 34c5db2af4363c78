/*
 * Collects a credit card number, the holder's phone, an SMS code, the expiry date and the CVN2,
 * then sends an order-pay request for the order passed in the intent. Three requests are sent the
 * same way: a saved-card lookup, an SMS code request and the payment itself. Each one fills
 * placeholder tokens in a template from NetBodyContent, prepends the XML header, encodes the
 * result and runs it on a MyTask with this screen as the callback. getResponseResult decodes the
 * reply and hands it to XmlParser, and parseFinish acts on it according to its "application"
 * field. The phone number and code hash saved from the SMS reply are checked again when the user
 * confirms, and a Handler drives a 60-second countdown on the SMS button.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.transfer.Scene_Transfer_CardOut;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * <p>
 * Title: Scene_BuyWithCreditCard.java<／p>
 * <p>
 * Description:信用卡支付对应界面
 *<／p>
 */

public class Scene_BuyWithCreditCard extends Activity implements ITask,IParser 
{
	public String amount;
	/**
	 * Read from the intent extras and put into the pay request in place of orderIdReplace.
	 */
	public String orderId;
	public String fee;
	/**
	 * Optional extra; if it is absent, an empty string is sent as numRemarkReplace.
	 */
	private String deviceinfo;
	
	private ImageButton cardlist_bt;  //常用卡按钮
	private ImageButton back_bt;
	private EditText phone_edit;		//手机号输入框
	private EditText verify_edit;		//短信验证码输入
	private Button verify_bt;			//获取验证码按钮
	private EditText transfercard_edit;//转出卡卡号输入
	private Button cvn2_bt;
	private Button date_button;
	private Button confirm_bt;		//订单确认按钮
	private TextView title_text;
	private String title;
	
	/**
	 * Set only by a successful GetMobileMac.Rsp reply; confirm rejects the form when the typed
	 * phone differs from this number.
	 */
	private String mobileNumber;
	/**
	 * Holds the code hash from the SMS reply; confirm compares it with the Base64 MD5 hash of the
	 * typed code, so the plain code is never compared.
	 */
	private String mobileMac;
	
	/**
	 * The most recent network task; each request replaces it, and cancelling the loading dialog
	 * cancels it.
	 */
	private MyTask mt;
	private Dialog_Loading loading;
	/**
	 * Assigned by onCreateDialog; the date click handler searches its window for the DatePicker.
	 */
	private Dialog mdialog;
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(view == back_bt){
				finish();
			}
			else if(view == cardlist_bt){
				startNetworkOutCard();
			}
			else if(view == verify_bt){
				//获取手机验证码
				getSmsCodeAction();
			}
			else if(view == cvn2_bt){
				// Hides the system keyboard before the CVN2 entry dialog opens, so the two do not
				// overlap.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow(cvn2_bt.getWindowToken(), 0); 
				
				Utils.PswKeyBoard(Scene_BuyWithCreditCard.this, view.findViewById(R.id.cvn2_bt),R.id.cvn2_bt,3,true,null,null,"CVN2",R.style.upomp_bypay_MyDialog,R.layout.keyboard_dialog);
			}
			else if(view == confirm_bt){
				//确认
				String transfercard = transfercard_edit.getText().toString();
				// A blank card number stops here; otherwise the spaces added by the formatter
				// below are removed.
				if(transfercard == null || transfercard.trim().equals("")){
					Toast.makeText(Scene_BuyWithCreditCard.this, "请输入转出卡卡号！", Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					transfercard = transfercard.replaceAll(" ", "");
				}
				String phone = phone_edit.getText().toString();
				if(phone == null || phone.trim().equals("")){
					Toast.makeText(Scene_BuyWithCreditCard.this, "请输入持卡人手机号码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					
					// The trimmed phone must have at least 11 characters and also pass
					// Utils.checkPhone.
					if(phone.trim().length() < 11 || !Utils.checkPhone(phone)){
						Toast.makeText(Scene_BuyWithCreditCard.this, "持卡人手机号码格式有误，请确认输入是否有误并重新输入！", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String smscode = verify_edit.getText().toString();
				if(smscode == null || smscode.trim().equals("")){
					Toast.makeText(Scene_BuyWithCreditCard.this, "请输入短信验证码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else{
					// Hashes the typed code the same way the server value is stored (MD5, then
					// Base64, then trim), so the two strings can be compared directly.
					smscode = new String(Base64Class.encode(Md5Utils.encodeMD5(smscode.getBytes()),Base64.DEFAULT)).trim();
					if(mobileMac == null || !mobileMac.trim().equals(smscode)){
						Toast.makeText(Scene_BuyWithCreditCard.this, "当前手机验证码和下发的验证码不一致", Toast.LENGTH_SHORT).show();
						return;
					}

					String mobileNumberstr = phone_edit.getText().toString().trim();
					// Rejects the form if the phone was changed after the code was requested,
					// because the code belongs to the number the server answered for.
					if(mobileNumber == null || !mobileNumber.trim().equals(mobileNumberstr)){
						Toast.makeText(Scene_BuyWithCreditCard.this, "当前手机号码和验证码对应手机不一致！", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// The date button stays empty until the picker writes a value in "MM/yy" form.
				String date = date_button.getText().toString();
				if(date == null || date.equals("")){
					Toast.makeText(Scene_BuyWithCreditCard.this, "请选择信用卡有效期", Toast.LENGTH_SHORT).show();
					return;
				}
				String cvn2 = cvn2_bt.getText().toString();
				if(cvn2 == null || cvn2.trim().equals("")){
					Toast.makeText(Scene_BuyWithCreditCard.this, "请输入信用卡cvn2", Toast.LENGTH_SHORT).show();
					return;
				}
				
				buyAction();
			}
			else if(view == date_button){
				
				// The first call builds the dialog through onCreateDialog, which also sets
				// mdialog. The day column is then hidden by walking child indexes, and those
				// indexes differ between the layouts before Honeycomb and after it.
				showDialog(0);
				
				// 隐藏日期选择器中的"日"字段，只保留年月
				int SDKVersion = getSDKVersionNumber();
				DatePicker dp = findDatePicker((ViewGroup) mdialog.getWindow().getDecorView());
				if (dp != null) {
					if(SDKVersion < Build.VERSION_CODES.HONEYCOMB){
						((ViewGroup) dp.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
					}
					else{
						((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_buywithcreditcard);
		// Shared with the keyboard helper; onDestroy clears it only if it still points at this
		// screen.
		GlobalInfo.keyboardcontext = this;
		initView();
		
		// Extras are optional; when they are absent, orderId and deviceinfo stay null.
		Bundle bd = getIntent().getExtras();
		if (bd != null) 
		{
			amount = bd.getString("amount");
			orderId = bd.getString("orderId");
			title = bd.getString("title");
			if(title != null){
				title_text.setText(title);
			}
			deviceinfo = bd.getString("deviceinfo");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The SMS countdown stops with the screen, and the keyboard context no longer holds it.
		handler.removeCallbacks(runnable);
		if(GlobalInfo.keyboardcontext == this)
			GlobalInfo.keyboardcontext = null;
	}
	
	//初始化界面
	private void initView(){
		
		title_text = (TextView)findViewById(R.id.title_text);
		cardlist_bt = (ImageButton)findViewById(R.id.cardlist_bt);
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		verify_bt = (Button)findViewById(R.id.verify_bt);
		cvn2_bt = (Button)findViewById(R.id.cvn2_bt);
		
		confirm_bt.setOnClickListener(clickListenter);
		cardlist_bt.setOnClickListener(clickListenter);
		verify_bt.setOnClickListener(clickListenter);
		cvn2_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		date_button = (Button)findViewById(R.id.date_bt);
		date_button.setOnClickListener(clickListenter);
		
		phone_edit = (EditText)findViewById(R.id.phone_edit);
		verify_edit = (EditText)findViewById(R.id.verify_edit);
		transfercard_edit = (EditText)findViewById(R.id.transfercard_edit);
		// 卡号每四位插入一个空格
		transfercard_edit.addTextChangedListener(new TextWatcher() {

			// State for the formatter below. tag marks that a reformat is pending, and over is
			// false while a reformat's own setText is running. onLengthOld is the last length that
			// was handled, so the nested text events fired by setText do not trigger a second
			// pass.
			private int beforeLength = 0;
			private int onLengthOld = -1;
			private int onLength = 0;
			private boolean over = true;
			private boolean tag = false;
			private String tempstr = ""; 
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs only when onTextChanged armed tag. tag is cleared before setText, and over
				// is still false, so the nested callbacks leave the text alone.
				if(tag){
					
					boolean bigSmall = false;
					if(onLength > beforeLength){
						bigSmall = true;
					}
					else{
						bigSmall = false;
					}
					tag = false;
					String temp = "";
					String temp1 = "";
					// Removes every space, then puts one back after the 4th, 8th, 12th and 16th
					// digit unless that digit is the last. Example: "12345" becomes "1234 5".
					for(int i=0; i<tempstr.length();i++){
						if(tempstr.toCharArray()[i] != ' ')
							temp1 += tempstr.toCharArray()[i];
					}
					boolean bool = false;
					for(int i=0; i<temp1.length();i++){
						temp += temp1.toCharArray()[i];
						if(i == 3 || i == 7 || i == 11 || i==15){
							if(i != temp1.length()-1){
								temp += " ";
							}
						}
					}
					
					// num is the caret position before the text is replaced. When the edited text
					// length reaches 5, 10, 15 or 20, a space was just placed before the newest
					// digit, so the caret must move one extra step.
					int num = transfercard_edit.getSelectionEnd();
					if(s.length() == 5 || s.length() == 10 || s.length() == 15 || s.length() == 20){
						bool = true;
					}
					transfercard_edit.setText(temp);
					// Caret at the end: typing "5" after "1234" gives num=5, so the caret moves to
					// 6 in "1234 5". Deleting from "1234 5" leaves "1234 ", which is reformatted
					// to "1234" with the caret at 4.
					if(num == s.length()){
						if(onLength > beforeLength){
							transfercard_edit.setSelection(bool?num+1:num);
						}
						else if(onLength < beforeLength){
							transfercard_edit.setSelection(num-1>=0?num-1:0);
						}
						else if(onLength == beforeLength){
							transfercard_edit.setSelection(bool?num+1:num);
						}
					}
					else if(num == 5 || num == 10 || num == 15 || num == 20){
						if(bigSmall){
							transfercard_edit.setSelection(num+1);
						}
						else{
							transfercard_edit.setSelection(num-1);
						}
					}
					else{
						if(onLength > beforeLength){
							transfercard_edit.setSelection(bool?num+1:num);
						}
						else if(onLength < beforeLength){
							transfercard_edit.setSelection(num-1>=0?num-1:0);
						}
						else if(onLength == beforeLength){
							transfercard_edit.setSelection(num);
						}
					}
					
					// Reopens the formatter and records the formatted length, so the next event is
					// acted on only if the length changed again.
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
				if(onLength != onLengthOld){
					if(onLength > 3){
						if(!tag && over){
							onLengthOld = onLength;
							tag = true;
							over = false;
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Result code 1 carries the chosen saved card and its phone. Setting the card number runs
		// it through the formatter above.
		if(data != null){
			if(resultCode == 1){
				String cardNum = data.getStringExtra("cardNum");
				transfercard_edit.setText(cardNum);
				String phone = data.getStringExtra("mobileNum");
				if(phone == null){
					phone = "";
				}
				phone_edit.setText(phone);
				
			}
		}
	}
	
	//转出卡查询
	private void startNetworkOutCard(){
		// Copies the template and fills in the user id and card type "2". The reply arrives as
		// OutCardMsgSearch.Rsp in parseFinish.
		String temp = new String(NetBodyContent.OutCardMsgSearchRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId).
				replaceFirst("cardTypeReplace", "2");
		
		showLoading();
		//启动任务进行网络交互过程
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	//购买
	private void buyAction(){
		// Builds the payment body. The card password is sent empty, the SMS code is sent as typed
		// (not hashed), and the card number has its spaces removed.
		String temp = new String(NetBodyContent.OrderPayWithoutPosRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		
		temp = temp.replaceFirst("orderIdReplace", orderId);
		
		String transfercard = transfercard_edit.getText().toString().replaceAll(" ", "");
		
		temp = temp.replaceFirst("cardNumberReplace", transfercard).
				replaceFirst("cardPwdReplace", "");
		
		String phonenum = phone_edit.getText().toString().trim();
		temp = temp.replaceFirst("mobileNumberReplace", phonenum);
		
		String smscode = verify_edit.getText().toString();
		temp = temp.replaceFirst("mobileMacReplace", smscode);
		
		String svn2 = cvn2_bt.getText().toString();
		temp = temp.replaceFirst("svn2Replace", svn2);
		
		String expiredate = date_button.getText().toString();
		// Turns "MM/yy" into "yyMM", for example "07/26" into "2607". If the text does not split
		// into two parts, the expireReplace token is left unfilled.
		String [] array = expiredate.split("/");
		if(array != null && array.length == 2){
			StringBuffer sb = new StringBuffer();
			sb.append(array[1]);
			sb.append(array[0]);
			
			temp = temp.replaceFirst("expireReplace", sb.toString());
		}
		
		if(deviceinfo == null)
			deviceinfo = "";
		
		temp = temp.replaceFirst("numRemarkReplace", deviceinfo);
		
		showLoading();
		//启动任务进行网络交互过程
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	@Override
	public void getResponseResult(String responseStr) {
		if(loading != null)
			loading.dismiss();
		
		if (responseStr != null) 
		{
			// The reply has the form "flag|payload|message". Flag "1" means the decoded payload is
			// parsed as XML, with this screen passed in as the IParser. Flag "0" means the decoded
			// message is shown. Any other flag shows nothing.
			String[] result = responseStr.split("\\|");
			
			if(result != null && result[0].equals("1")){
				result[1] = Utils.getdecodeInfo(result[1]);
				
				new XmlParser(result[1], this);
			}
			else if(result != null && result[0].equals("0")){
				result[2] = Utils.getdecodeInfo(result[2]);
				
				Toast.makeText(this, result[2], Toast.LENGTH_SHORT).show();
			}
		}
		else{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void cancelNetwork() {
		// Drops the reference so the cancel listener does not cancel a task that has already
		// finished.
		mt = null;
	}

	@Override
	public void preExecute() {
		
	}

	private void showLoading(){
		// The dialog is created once and reused. Touching outside does not close it, but a
		// back-press cancel stops the running task.
		if(loading == null){
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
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
		if (obj != null) 
		{

			// obj is the parsed field map; "000000" in respCode means success, and application
			// says which request is being answered.
			String application = (String)((HashMap <String,Object> )obj).get("application"); 
			String respCode = (String)((HashMap <String,Object> )obj).get("respCode"); 
			
			if(respCode != null && respCode.trim().equals("000000")){	//处理成功
				
				if(application != null && application.trim().equals("OutCardMsgSearch.Rsp")){
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)((HashMap <String,Object> )obj).get("list");
					if(list != null && list.size() > 0){
						
						// An empty or missing list is stored as null; the card list screen reads
						// this shared list and returns its choice to onActivityResult.
						GlobalInfo.outCardList = list;
					}
					else
					{
						GlobalInfo.outCardList = null;
					}
					
					if(GlobalInfo.outCardList != null)
					{
						Intent intent = new Intent();
						intent.putExtra("title", "转账到银行卡");
						intent.setClass(this, Scene_Transfer_CardOut.class);
						startActivityForResult(intent, 0);
						
					}
					else
					{
						Toast.makeText(this, "没有转出卡记录信息！", Toast.LENGTH_SHORT).show();
					}
				}
				else if(application != null && application.trim().equals("GetMobileMac.Rsp")){
					
					mobileNumber = (String)((HashMap <String,Object> )obj).get("mobileNumber");
					mobileMac = (String)((HashMap <String,Object> )obj).get("mobileMac");
				}
				else if(application != null && application.trim().equals("OrderPay.Rsp")){
					
					String transStatus = (String)((HashMap <String,Object> )obj).get("transStatus");
					String transSerial = (String)((HashMap <String,Object> )obj).get("transSerial");
					String respDesc = (String)((HashMap <String,Object> )obj).get("respDesc");
					
					Intent intent = new Intent();
					intent.putExtra("transStatus", transStatus);
					intent.putExtra("transSerial", transSerial);
					intent.putExtra("respDesc", respDesc);
					intent.setClass(this, Scene_BuyResult.class);
					startActivity(intent);
					finish();
				}
			}
			else{
				// A failed payment still goes to the result screen, with status "2" and the
				// server's description; any other failure only shows a toast.
				if(application != null && application.trim().equals("OrderPay.Rsp")){
					
					Intent intent = new Intent();
					String respDesc = (String)((HashMap <String,Object> )obj).get("respDesc");
					intent.putExtra("transStatus", "2");
					intent.putExtra("respDesc", respDesc);
					intent.setClass(this, Scene_BuyResult.class);
					startActivity(intent);
					finish();
				}
				else{
					String respDesc = (String)((HashMap <String,Object> )obj).get("respDesc");
					Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
				}
			}
			// Clears the shared parser data, so the next reply starts from an empty map.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	//短信验证码
	private void getSmsCodeAction(){
		
		String phonenum = phone_edit.getText().toString();
		if(phonenum == null || phonenum.trim().equals("")){
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		else{
			
			if(phonenum.trim().length() < 11 || !Utils.checkPhone(phonenum)){
				Toast.makeText(this, "手机号码输入不正确", Toast.LENGTH_SHORT).show();
				return;
			}
		}
				
		// The code is requested without the loading dialog, and the countdown starts right away,
		// whatever the reply turns out to be.
		startNetworkGetSmsCode(phone_edit.getText().toString());
		
		verify_bt.setEnabled(false);
		// Shows 60 at once, and the runnable then shows 59 down to 0 once a second. The button
		// comes back after about 61 seconds.
		verify_bt.setText(""+numCount);
		numCount --;
		handler.postDelayed(runnable, 1000);
	}
	
	//购买界面短信验证码获取
	private void startNetworkGetSmsCode(String phonenum){
		String temp = new String(NetBodyContent.smsRequestInfo);
		// Fills in the phone and the fixed message type "JY"; a successful reply arrives as
		// GetMobileMac.Rsp.
		temp = temp.replaceFirst("mobileNumberReplace", phonenum).
				replaceFirst("msgTypeReplace", "JY");
		
		//启动任务进行网络交互过程
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	/**
	 * Countdown value shared by getSmsCodeAction, the runnable and recoveSmsTitle; recoveSmsTitle
	 * always resets it to 60.
	 */
	private int numCount = 60;
	
	/**
	 * Created with the Activity, so it runs the countdown on the UI thread, where the button may
	 * be updated.
	 */
	private Handler handler = new Handler();
	
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			
			verify_bt.setText(""+numCount);
			
			// The next tick is posted before the check below, so recoveSmsTitle must remove it
			// once the count drops below zero.
			handler.postDelayed(this, 1000);
			
			numCount --;
			if(numCount < 0){

				recoveSmsTitle();
			}
			
		}
	};
	
	//短信验证按钮恢复显示标题
	private void recoveSmsTitle(){
		
		numCount = 60;
		
		handler.removeCallbacks(runnable);
		
		verify_bt.setEnabled(true);
		verify_bt.setText("获取");
	}
	
	private Calendar calendar = null;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 builds a dialog; any other id returns null.
		mdialog = null;
		switch (id) {
		case 0:
			calendar = Calendar.getInstance();

			mdialog = new DatePickerDialog(this,  
	                new DatePickerDialog.OnDateSetListener() {  
	          
	                        @Override  
	                        public void onDateSet(DatePicker view,  
	                                int year,int monthOfYear,int dayOfMonth) {  
	                                
	                        	StringBuffer sb = new StringBuffer();
	                        	
	                        	// DatePicker months start at 0, so one is added, and the month is
	                        	// padded to two digits.
	                        	monthOfYear += 1;
	                        	if(monthOfYear < 10)
	                        	{
	                        		sb.append("0");
	                        	}
	                        	sb.append(monthOfYear);
	                        	sb.append("/");
	                        	
	                        	// Keeps the last three digits of the year and pads it to two
	                        	// digits when it is below 10; 2026 gives 26, so July 2026 becomes
	                        	// "07/26".
	                        	if(year > 1000)
	                        		year = year%1000;
	                        	if(year < 10)
	                        	{
	                        		sb.append("0");
	                        	}
	                        	
	                        	sb.append(year);
	                        	
	                        	date_button.setText(sb.toString());
	                        }  
	                 },  
	                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			
			break;
		}
		return mdialog;
	}
	
	/**
	 * Searches the view tree depth-first and returns the first DatePicker found, or null if there
	 * is none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取当前手机系统SDK版本号
	 *
	 * @return 系统SDK版本号
	 */
	public static int getSDKVersionNumber() {
	    int sdkVersion;
	    try {
	        // Reads the platform API level; if a NumberFormatException is thrown, 0 is returned.
	        sdkVersion = Build.VERSION.SDK_INT;
	    } catch (NumberFormatException e) {
	        sdkVersion = 0;
	    }
	    return sdkVersion;
	}
}
