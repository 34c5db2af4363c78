/*
 * Confirmation screen for a transfer between two cards, or to an account identified by phone
 * number. onCreate copies the previous screen's extras into fields, fills in payer and payee
 * details and bank logos, and computes the fee and total from the rule lists in
 * GlobalInfo.feeRule. The confirm button calls startNetworkTransfer, which fills an XML request
 * template, shows a loading dialog and runs a MyTask. The task calls back getResponseResult, which
 * either opens a failure screen, shows a toast, or hands the decoded XML to XmlParser, whose
 * parseFinish callback opens the success or failure result screen. The fee sent in the request is
 * read back from fee_text, so the fee shown on screen is the fee submitted.
 */
package com.quadevik.scene.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * @description 转账确认界面
 *
 */
public class Scene_Transfer_Confirm extends Activity implements ITask,IParser {
	
	/**
	 * Shows the total: the amount, plus the fee only when feeFlag is "0".
	 */
	private TextView wholemoney_text;
	private TextView transfername_text;
	private TextView transferbank_text;
	private TextView transfernum_text;
	private TextView receivename_text;
	private TextView receivenum_text;
	private TextView receivebank_text;
	/**
	 * Shows the fee as yuan with two decimals; startNetworkTransfer parses this text back into
	 * cents for the request.
	 */
	private TextView fee_text;
	private TextView amount_text;
	private ImageView banklogoout_img;
	private ImageView banklogoin_img;
	
	
	private Button confirm_bt;
	private ImageButton back_bt;
	private TextView title_text;
	

	/**
	 * Bank codes are used only to pick logos; a missing code is stored as "".
	 */
	private String bankCodeOut;  //转出
	private String bankCodeIn;  //转入
	public String transtype;//转账类型："01" 不刷卡，"02" 刷卡
	public String bankName;//几个东西 是从上层传过来的
	public String accountName;
	public String accountNumber;
	public String amount;
	public String orderId;
	public String submitTime;
	public String merchantId;
	public String terminalId;
	public String currency;
	public String transfercard;
	public String transferpwd;
	public String transfername;
	public String transferbank;
	public String idnumber;
	public String phone;
	public String verify;
	public String accountType;
	public String oppositePhone;
	public String feeFlag;
	
	/**
	 * Pre-encoded card and terminal values from the previous screen, placed XML-escaped but
	 * otherwise unchanged into the card-swipe request.
	 */
	public String merchantId_encode;
	public String terminalId_encode;
	public String currency_encode;
	public String orderId_encode;
	public String amount_encode;
	public String accountNumber1;
	public String accountNumber2;
	public String track2Data;
	public String cardSerialNumber;
	public String mac;
	public String randomNumber;
	
	
	private String title;
	
	/**
	 * Request in flight; set to null once cancelled, so the cancel listener does not cancel the
	 * same task twice.
	 */
	private MyTask mt;
	/**
	 * Created on first use by showLoading and reused after that.
	 */
	private Dialog_Loading loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_confirm);
		// Views must be bound before the extras below write into them.
		initView();
		Bundle bd = this.getIntent().getExtras();
		// Without extras, no view is filled and every field stays null.
		if(bd!=null){
			title = bd.getString("title");
			if(title!=null){
				this.title_text.setText(title);
			}
			bankCodeIn = bd.getString("bankCodeIn");
			if(bankCodeIn!=null){
				// Logo lookup tries three tables in turn; 0 means not found, and only a positive
				// resource id is applied.
				int resid_pb = Utils.bankIconListCheck(bankCodeIn);
				if(resid_pb==0){
					resid_pb = Utils.getPublicBankIcon(bankCodeIn);
				}
				if(resid_pb==0){
					resid_pb = Utils.getOutoBankIcon(bankCodeIn);
				}
				if(resid_pb>0){
					this.banklogoin_img.setBackgroundResource(resid_pb);
				}
				
			}else{
				bankCodeIn="";
			}
			bankCodeOut = bd.getString("bankCodeOut");//从上层获得
			if(bankCodeOut!=null){
				
				int resid_pb = Utils.bankIconListCheck(bankCodeOut);
				if(resid_pb==0){
					resid_pb = Utils.getPublicBankIcon(bankCodeOut);
				}
				if(resid_pb==0){
					resid_pb = Utils.getOutoBankIcon(bankCodeOut);
				}
				if(resid_pb>0){
					this.banklogoout_img.setBackgroundResource(resid_pb);
				}
			}else{
				bankCodeOut="";
			}
			transtype = bd.getString("transtype");
			bankName = bd.getString("bankName");
			accountName = bd.getString("accountName");
			accountNumber = bd.getString("accountNumber");
			amount = bd.getString("amount");
			orderId = bd.getString("orderId");
			submitTime = bd.getString("submitTime");
			merchantId = bd.getString("merchantId");
			terminalId = bd.getString("terminalId");
			currency = bd.getString("currency");
			transfercard = bd.getString("transfercard");
			transferpwd = bd.getString("transferpwd");
			transfername = bd.getString("transfername");
			transferbank = bd.getString("transferbank");
			idnumber = bd.getString("idnumber");
			phone = bd.getString("phone");
			verify = bd.getString("verify");
			accountType = bd.getString("accountType");
			oppositePhone = bd.getString("oppositePhone");
			feeFlag = bd.getString("feeFlag");
			
			merchantId_encode = bd.getString("merchantId_encode");
			terminalId_encode = bd.getString("terminalId_encode");
			currency_encode = bd.getString("currency_encode");
			orderId_encode = bd.getString("orderId_encode");
			amount_encode = bd.getString("amount_encode");
			accountNumber1 = bd.getString("accountNumber1");
			accountNumber2 = bd.getString("accountNumber2");
			track2Data = bd.getString("track2Data");
			cardSerialNumber = bd.getString("cardSerialNumber");
			mac = bd.getString("mac");
			randomNumber = bd.getString("randomNumber");
			
			// 设置属性值
			
			if(transfername!=null&&!transfername.equals("")){
				transfername_text.setText(transfername);
			}else{
				if(GlobalInfo.realName==null||GlobalInfo.realName.equals("")){
					transfername_text.setVisibility(View.GONE);
				}else{
					transfername_text.setText(GlobalInfo.realName);
				}
			}
			String strtemp_1 = Utils.formatCardNumberWithStarSpace(transfercard);
			transfernum_text.setText(strtemp_1);
			//对方
			if(accountName!=null&&!accountName.equals("")){
				receivename_text.setText(accountName);
			}else{
				receivename_text.setVisibility(View.GONE);
			}
			
			String strtemp_2;
			
			// Account types "4" and "5" identify the payee by phone number, which is shown
			// unmasked instead of a formatted card number.
			if((accountType!=null&&(accountType.equals("4")||accountType.equals("5")))){
				strtemp_2 = oppositePhone;
			}else{
				strtemp_2 = Utils.formatCardNumberWithStarSpace(accountNumber);
			}
			receivenum_text.setText(strtemp_2);
			
			if(bankName!=null&&!bankName.equals("")){
				receivebank_text.setText(bankName);
			}else{
				receivebank_text.setVisibility(View.GONE);
			}
			if(transferbank!=null&&!transferbank.equals("")){
				transferbank_text.setText(transferbank);
			}else{
				transferbank_text.setVisibility(View.GONE);
			}
			// The amount arrives in cents: "12345" gives 123 and "45", shown as 123.45; "5" gives
			// 0.05.
			long amouttemp = Long.valueOf(amount);
			String lasttemp = String.format("%02d", amouttemp%100);
			amount_text.setText(amouttemp/100+"."+lasttemp);
			
			//计算手续费
			if(GlobalInfo.feeRule==null||GlobalInfo.feeRule.size()<3){
				return;
			}
			ArrayList<String> rule = null;
			// Phone-number payees use B_rule; every other account type uses A_rule.
			if("4".equals(accountType)||"5".equals(accountType)){
				rule = GlobalInfo.feeRule.get("B_rule");
			}else{
				rule = GlobalInfo.feeRule.get("A_rule");
			}
			if(rule==null||rule.size()!=4){
				return;
			}
			// Rule layout: index 1 is a percentage, and indexes 2 and 3 are the minimum and
			// maximum fee in cents. Index 0 is not read here.
			double rate = Double.valueOf(rule.get(1))/100;
			long minfee = Long.valueOf(rule.get(2));
			long maxfee = Long.valueOf(rule.get(3));
			// Example: amount 12345 at rate "0.5" gives 61.725 + 0.5, truncated to 62; with a
			// minimum of 200 the fee becomes 200.
			int fee = (int)(amouttemp*rate+0.5); // 四舍五入
			if(fee<minfee){
				fee = (int)minfee;
			}else if(fee>maxfee){
				fee = (int)maxfee;
			}
			//异地卡手续费减免规则  begin
			ArrayList<String> rule1 = GlobalInfo.feeRule.get("C_rule");
			if(rule1==null||rule1.size()==0){
				return;
			}
			String numberstr = rule1.get(0); // 减免手续费设定卡号数量
			double rate_cross=0.0;
			double rate_same = 0.0;
			double rate_real = 0.0;
			// Only a three-entry C_rule sets the rates. Percentages are divided by 100, so "50"
			// becomes 0.5. Otherwise all three rates stay 0.0.
			if(rule1.size()==3){
				String rate_crosstemp = rule1.get(1);
				if(rate_crosstemp!=null&&!rate_crosstemp.equals("")){
					rate_cross = Double.valueOf(rate_crosstemp)/100;
				}
				String rate_sametemp=rule1.get(2);
				if(rate_sametemp!=null&&!rate_sametemp.equals("")){
					rate_same = Double.valueOf(rate_sametemp)/100;
				}
				if(rate_cross<rate_same){
					rate_real=rate_cross;
				}else{
					rate_real=rate_same;
				}
				// rate_real is the smaller of the cross-city and same-city rates. If C_rule has no
				// entries for those two rates, it stays 0.0.
			}//rule1.size();
			// An empty first entry in C_rule stops the method before anything is displayed.
			if(numberstr == null||numberstr.equals("")){
				return;
			}
			ArrayList<String> rule2= GlobalInfo.feeRule.get("O_rule");
			ArrayList<String> rule3= GlobalInfo.feeRule.get("I_rule");
			ArrayList<String> rule4 = GlobalInfo.feeRule.get("N_rule");
			// Discount lists are matched against the first six digits of each card number.
			String outcardtemp = "";
			String incardtemp="";
			// A card number shorter than six characters shows a toast and leaves the fee unset.
			if(transfercard!=null&&transfercard.length()>=6){
				outcardtemp = transfercard.substring(0, 6);
			}else{
				Toast.makeText(this,"转出卡账号不正确",Toast.LENGTH_SHORT).show();
				return;
			}
		    
			if(accountNumber!=null&&accountNumber.length()>=6){
				incardtemp = accountNumber.substring(0, 6);
			}else{
				Toast.makeText(this,"转入卡账号不正确",Toast.LENGTH_SHORT).show();
				return;
			}
			// N_rule is checked first and matches either card prefix, so it takes priority over
			// the cross-city and same-city lists.
			if(rule4!=null&&rule4.size()>0){
				for(int i=0;i<rule4.size();i++){
					String card = rule4.get(i);
					if(outcardtemp.equals(card)||incardtemp.equals(card)){
						
						// The discount multiplies and truncates: fee 200 at rate_real 0.5 gives
						// 100; with rate_real 0.0 the fee becomes 0.
						fee = (int)(fee * rate_real);
						String last = String.format("%02d",fee%100);
						fee_text.setText(fee/100+"."+last);
						
						long wholetemp = amouttemp;
						// With feeFlag "0" the payer pays the fee on top of the amount; any other
						// value leaves the total equal to the amount.
						if(this.feeFlag.equals("0")){
							wholetemp = amouttemp+fee;
						}
						String wholelast = String.format("%02d",wholetemp%100);
						wholemoney_text.setText(wholetemp/100+"."+wholelast);
						return;
					}
				}
			}
			// When the two rates are equal, or both are 0.0, this cross-city branch wins because
			// it is tested first; it checks the payer prefix (O_rule) before the payee prefix
			// (I_rule).
			if(rate_real==rate_cross){ //异地手续费
				if(rule2!=null&&rule2.size()>0){
					for(int i=0;i<rule2.size();i++){
						String card = rule2.get(i);
						if(outcardtemp.equals(card)){
							
							fee = (int)(fee * rate_real);
							String last = String.format("%02d",fee%100);
							fee_text.setText(fee/100+"."+last);
							
							long wholetemp = amouttemp;
							if(this.feeFlag.equals("0")){
								wholetemp = amouttemp+fee;
							}
							String wholelast = String.format("%02d",wholetemp%100);
							wholemoney_text.setText(wholetemp/100+"."+wholelast);
							return;
						}
					}
				}
				if(rule3!=null&&rule3.size()>0){
					for(int i=0;i<rule3.size();i++){
						String card = rule3.get(i);
						if(incardtemp.equals(card)){
							fee = (int)(fee * rate_real);
							String last = String.format("%02d",fee%100);
							fee_text.setText(fee/100+"."+last);
							
							long wholetemp = amouttemp;
							if(this.feeFlag.equals("0")){
								wholetemp = amouttemp+fee;
							}
							
							String wholelast = String.format("%02d",wholetemp%100);
							wholemoney_text.setText(wholetemp/100+"."+wholelast);
							return;
						}
					}
				}
			}else if(rate_real==rate_same){ // 同城手续费
				// The same-city branch checks in the reverse order: the payee prefix (I_rule)
				// first, then the payer prefix (O_rule).
				if(rule3!=null&&rule3.size()>0){
					for(int i=0;i<rule3.size();i++){
						String card = rule3.get(i);
						if(incardtemp.equals(card)){
							
								fee = (int)(fee * rate_real);
								String last = String.format("%02d",fee%100);
								fee_text.setText(fee/100+"."+last);
								
								long wholetemp = amouttemp;
								if(this.feeFlag.equals("0")){
									wholetemp = amouttemp+fee;
								}
								
								String wholelast = String.format("%02d",wholetemp%100);
								wholemoney_text.setText(wholetemp/100+"."+wholelast);
								return;
							
						}
					}
				}
				if(rule2!=null&&rule2.size()>0){
					for(int i=0;i<rule2.size();i++){
						String card = rule2.get(i);
						if(outcardtemp.equals(card)){
								fee = (int)(fee * rate_real);
								String last = String.format("%02d",fee%100);
								fee_text.setText(fee/100+"."+last);
								
								long wholetemp = amouttemp;
								if(this.feeFlag.equals("0")){
									wholetemp = amouttemp+fee;
								}
								String wholelast = String.format("%02d",wholetemp%100);
								wholemoney_text.setText(wholetemp/100+"."+wholelast);
								return;
							
						}
					}
				}
			}
			
			
			
			//异地卡手续费减免规则  end
			String last = String.format("%02d",fee%100);
			// No discount list matched, so the clamped, undiscounted fee is shown.
			fee_text.setText(fee/100+"."+last);
			
			long wholetemp = amouttemp;
			if(this.feeFlag.equals("0")){
				wholetemp = amouttemp+fee;
			}
			String wholelast = String.format("%02d",wholetemp%100);
			wholemoney_text.setText(wholetemp/100+"."+wholelast);
		}
	}
		
	
	/**
	 * Binds every view and attaches one shared listener to both buttons.
	 */
	private void initView(){
	
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		
	    back_bt = (ImageButton)findViewById(R.id.back_bt);
	    back_bt.setOnClickListener(clickListenter);
	    
	    title_text = (TextView)findViewById(R.id.title_text);
	    
	    amount_text = (TextView)findViewById(R.id.amount_text);
	    fee_text = (TextView)findViewById(R.id.fee_text);
	    transfername_text = (TextView)findViewById(R.id.transfername_text);
	    transfernum_text  = (TextView)findViewById(R.id.transfernum_text);
	    transferbank_text = (TextView)findViewById(R.id.transferbank_text);
	    receivename_text = (TextView)findViewById(R.id.receivename_text);
	    receivenum_text = (TextView)findViewById(R.id.receivenum_text);
	    receivebank_text = (TextView)findViewById(R.id.receivebank_text);
	    wholemoney_text = (TextView)findViewById(R.id.wholemoney_text); 
	    
	    banklogoout_img = (ImageView)findViewById(R.id.banklogoout_img);
	    banklogoin_img = (ImageView)findViewById(R.id.banklogoin_img);

		
	}
	/**
	 * Runs after onCreate and again each time the screen returns. For phone-number payees it hides
	 * the bank details and puts a label into the name row that onCreate may have hidden.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// 对方账号为手机号时隐藏银行信息
		if("4".equalsIgnoreCase(accountType)||"5".equalsIgnoreCase(accountType)){
			banklogoin_img.setVisibility(View.GONE);
			receivebank_text.setVisibility(View.GONE);
			receivename_text.setVisibility(View.VISIBLE);
			receivename_text.setText("对方账号:");
		}
	}
	
	/**
	 * Dispatches on view identity, so only the two bound buttons react.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {	
		
		@Override
		public void onClick(View v) {
			if(v==back_bt){
				finish();
			}else if(v==confirm_bt){
				
				startNetworkTransfer();
			}
		}
	};
	
	/**
	 * Escapes XML special characters, ampersand first so that the entities added next are not
	 * escaped again. quoteReplacement then makes "$" and "\" literal in replaceFirst; for example
	 * "a$1" would otherwise be read as a group reference.
	 */
	private static String xmlValue(String value){
		if(value==null){
			return null;
		}
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		return Matcher.quoteReplacement(escaped);
	}
	
	/**
	 * Each template placeholder is replaced at its first occurrence only. For a transtype other
	 * than "01" or "02", temp stays "" and only the header is sent.
	 */
	private void startNetworkTransfer(){
		String temp="";
		if(transtype.equals("01")){
			
			temp = new String(NetBodyContent.transferTransWithoutPosRequestInfo);
			
			// Card-only transfers may be made without logging in; the user id is then left empty.
			if(GlobalInfo.isLogined){
				temp = temp.replaceFirst("userIdReplace", xmlValue(GlobalInfo.userId));
			}else{
				temp = temp.replaceFirst("userIdReplace", "");
			}
			temp = temp.replaceFirst("orderIdReplace", xmlValue(orderId));
			//默认保存信息
			temp = temp.replaceFirst("isSaveReplace", "1");
			temp = temp.replaceFirst("cardNumberReplace", xmlValue(transfercard));
			temp = temp.replaceFirst("cardPwdReplace", xmlValue(transferpwd));

			temp = temp.replaceFirst("mobileNumberReplace", xmlValue(phone));
			temp = temp.replaceFirst("mobileMacReplace", xmlValue(verify));
			temp = temp.replaceFirst("feeFlagReplace", xmlValue(feeFlag));
			
			// The displayed fee "2.50" becomes BigDecimal 2.5, times 100 gives 250 cents.
			String feestr =  fee_text.getText().toString();
			if(feestr!=null){
				BigDecimal fee = BigDecimal.valueOf(Double.valueOf(feestr));
				fee = fee.multiply(new BigDecimal("100"));
				temp = temp.replaceFirst("feeReplace", fee.longValue()+"");
			}
			// Identity type "01" is sent only together with a non-empty id number; otherwise both
			// are blank.
			if(idnumber!=null&&!idnumber.equals("")){
				temp = temp.replaceFirst("identityTypeReplace", "01");
				temp = temp.replaceFirst("identityNumberReplace", xmlValue(idnumber));
			}else{
				temp = temp.replaceFirst("identityTypeReplace", "");
				temp = temp.replaceFirst("identityNumberReplace", "");
			}
		}else if(transtype.equals("02")){
			temp = new String(NetBodyContent.transferTransWithPosRequestInfo);
			temp = temp.replaceFirst("userIdReplace", xmlValue(GlobalInfo.userId));
			temp = temp.replaceFirst("orderIdReplace", xmlValue(orderId));
			//默认保存信息
			temp = temp.replaceFirst("isSaveReplace", "1");
			temp = temp.replaceFirst("cardNumberReplace", xmlValue(transfercard));
			temp = temp.replaceFirst("cardPwdReplace", xmlValue(transferpwd));
			// Card-swipe requests send no mobile number, and use transfername for both the user
			// name and the real name.
			temp = temp.replaceFirst("mobileNumberReplace", "");
			temp = temp.replaceFirst("userNameReplace", xmlValue(transfername));
			temp = temp.replaceFirst("mobileMacReplace", xmlValue(verify));
			temp = temp.replaceFirst("feeFlagReplace", xmlValue(feeFlag));
			temp = temp.replaceFirst("realNameReplace", xmlValue(transfername));
			
			  
			temp = temp.replaceFirst("terminalIdReplace", xmlValue(terminalId_encode));
			temp = temp.replaceFirst("secretAmtReplace", xmlValue(amount_encode));
			temp = temp.replaceFirst("currencyReplace", xmlValue(currency_encode));
			temp = temp.replaceFirst("accountNumber1Replace", xmlValue(accountNumber1));
			temp = temp.replaceFirst("track2DataReplace", xmlValue(track2Data));
			temp = temp.replaceFirst("accountNumber2Replace", xmlValue(accountNumber2));
			temp = temp.replaceFirst("cardSerialNumberReplace", xmlValue(cardSerialNumber));
			temp = temp.replaceFirst("macReplace", xmlValue(mac));
			temp = temp.replaceFirst("dynamicKeyDataReplace", xmlValue(randomNumber));
			
			
			
			String feestr =  fee_text.getText().toString();
			if(feestr!=null){
				BigDecimal fee = BigDecimal.valueOf(Double.valueOf(feestr));
				fee = fee.multiply(new BigDecimal("100"));
				temp = temp.replaceFirst("feeReplace", fee.longValue()+"");
			}
		}
		
		// The dialog is shown before the task starts and is dismissed in getResponseResult or
		// cancelNetwork.
		showLoading();
	
		// The XML header is prepended and the whole body is encoded before it is sent to the base
		// URL.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
		
	}

	@Override
	public void getResponseResult(String responseStr) {
		if(loading!=null) loading.dismiss();
		if(responseStr!=null){
			String[] result = responseStr.split("\\|");
			if(result!=null&&result[0].equals("1")){
				// Status "1": the payload is decoded and parsed, and the parser reports back
				// through parseFinish on this activity.
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1],this);
			}else if(result!=null&&result[0].equals("0")){
				
				// Status "0": result[1] is an error code and result[2] the decoded message. Code
				// 800001 opens the failure screen with status "2" and no amount; any other code
				// only shows a toast.
				result[2] = Utils.getdecodeInfo(result[2]);
				if(result[1]!=null&&result[1].equals("800001")){
					 Intent intent = new Intent();
				        intent.putExtra("balance", "");
				        intent.putExtra("transTime", "");
				        intent.putExtra("transSerial", "");
				        intent.putExtra("transStatus", "2");
				        intent.putExtra("respDesc", result[2]);
					intent.setClass(this, Scene_Transfer_Result_Failed.class);
					startActivity(intent);
				}else{
					showDialogFail("操作失败", result[2]);
				}
			}
		}else{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
		
	}
	/**
	 * Only the message is shown, as a short toast.
	 */
	private void showDialogFail(String title,String info){
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void cancelNetwork() {
		if(loading!=null) loading.dismiss();
		mt = null;
	}
	@Override
	public void preExecute() {
		
	}
	/**
	 * Touching outside the dialog does not close it. Cancelling it, for example with back, cancels
	 * the running task.
	 */
	private void showLoading(){
		if(loading==null){
			loading = new  Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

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
	
	/**
	 * obj is the map built by XmlParser. Only a TransferTrans.Rsp reply leads to a result screen.
	 * Response code "000000" means the request was processed, and transStatus then decides success
	 * or failure.
	 */
	@Override
	public void parseFinish(Object obj){
		
		if(obj!=null){
			String app = (String) ((HashMap) obj).get("application");
			String respCode= (String) ((HashMap) obj).get("respCode");
		
			if(app!=null&&app.trim().equals("TransferTrans.Rsp")){
				if(respCode!=null&&respCode.trim().equals("000000")){
	
			        String balance =(String) ((HashMap) obj).get("balance");
			        String transTime = (String) ((HashMap) obj).get("transTime");
			        String transStatus = (String) ((HashMap) obj).get("transStatus");
			        String transSerial =  (String) ((HashMap) obj).get("transSerial");
			        String respDesc =  (String) ((HashMap) obj).get("respDesc");
			        
			        Intent intent = new Intent();
			        intent.putExtra("amount", amount_text.getText().toString());
			        intent.putExtra("balance", balance);
			        intent.putExtra("transTime", transTime);
			        intent.putExtra("transStatus", transStatus);
			        intent.putExtra("transSerial", transSerial);
			        intent.putExtra("respDesc", respDesc);
			        intent.putExtra("orderId", orderId);
			        if(title!=null)
			        	intent.putExtra("title", title);
			    
			        // Only transStatus "1" counts as success; a missing or other status opens the
			        // failure screen with the same extras.
			        if(transStatus!=null&&transStatus.equals("1")){
			        	intent.setClass(this, Scene_Transfer_Result_Succeed.class);
			        }else{
			        	intent.setClass(this, Scene_Transfer_Result_Failed.class);
			        }
			        startActivity(intent);//跳转到结果界面
			        // Card-only transfers store the payer card, bank, name and phone in
			        // "outcardrecord", overwriting the previous record, whatever the transfer
			        // status.
			        if(transtype.equals("01")){
						SharedPreferences settings = getSharedPreferences("outcardrecord", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("cardnumber", transfercard);
						editor.putString("bankname", transferbank);
						editor.putString("name", transfername);
						editor.putString("phone", phone);
						editor.commit();
			        }
				}else{
					String respDesc = (String)((HashMap) obj).get("respDesc");
					Intent intent = new Intent();
			        intent.putExtra("amount", amount_text.getText().toString());
			        intent.putExtra("balance", "");
			        intent.putExtra("transTime", "");
			        intent.putExtra("transSerial", "");
			        intent.putExtra("transStatus", "2");
			        intent.putExtra("respDesc", respDesc);
			        if(title!=null)
			        	intent.putExtra("title", title);
			        intent.setClass(this, Scene_Transfer_Result_Failed.class);
			        startActivity(intent);//跳转到失败界面
			        if(transtype.equals("01")){
						SharedPreferences settings = getSharedPreferences("outcardrecord", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("cardnumber", transfercard);
						editor.putString("bankname", transferbank);
						editor.putString("name", transfername);
						editor.putString("phone", phone);
						editor.commit();
			        }
				}
				
			}
			// The shared parse results are cleared after any non-null parse, including replies
			// that are not TransferTrans.Rsp, so later screens start empty.
			GlobalInfo.xmlParserData.clear();
			
		}
	}
}
