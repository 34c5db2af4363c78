/*
 * Runs the second step of a credit card repayment. It shows the order passed in the launch extras,
 * reads a card through a card reader controller, has the reader process the entered PIN, and sends
 * the repayment request. Tapping pos_bt reads the reader KSN. onGetKsnCompleted then sends a
 * device-user check, and a positive reply in parseFinish starts the swipe. decodeCompleted stores
 * the track data in public fields and shows the masked card number on pos_bt. Tapping confirm_bt
 * sends the PIN block in a batch APDU; onBatchApduResponseReceived puts the reply data in cardPwd
 * and calls startNetworkPay, whose reply opens a success or failure screen. Both network replies
 * pass through getResponseResult and XmlParser into parseFinish, which tells them apart by the
 * application field; the two requests share the task field mt and one loading dialog.
 */
package com.quadevik.scene.transfer.creditcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.cswiper.CSwiperController;
import com.quadevik.R;
import com.quadevik.others.Dialog_PosInfo;
import com.quadevik.others.Dialog_PosPluginAnimation;
import com.quadevik.others.Dialog_PosStatus;
import com.quadevik.others.Dialog_PosSwipeCardAnimation;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.transfer.Scene_Transfer_Result_Failed;
import com.quadevik.scene.transfer.Scene_Transfer_Result_Succeed;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.encrypt.Pin;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the callback target for MyTask through ITask (preExecute, getResponseResult,
 * cancelNetwork) and for XmlParser through IParser (parseFinish), so the device check and the
 * repayment reply both arrive through the same methods.
 */
public class Scene_Transfer_CreditCard_Step2 extends Activity implements ITask, IParser {

	/**
	 * Action of the call-state service that onStart starts and endCallStateService stops;
	 * setPackage limits the intent to this app's own package.
	 */
	private static final String INTENT_ACTION_CALL_STATE =  "com.bbpos.cswiper.ui.CALL_STATE";
	
	private Button confirm_bt, paypwd_bt,pos_bt;
	private ImageButton back_bt;
	private TextView bankname_text, accountnumber_text, amount_text, fee_text, timecost_text;
	private ImageView banklogo_img;
	/**
	 * Order details copied from the launch extras in onCreate. amount and fee are whole minor
	 * units held as strings, so "12345" is shown as 123.45. cardPwd holds the reader's APDU reply
	 * data and is reset to null before each confirm.
	 */
	private String restoreTime, fee, amount, accountNumber, orderId, bankName, bankCode, sendTime,
		cardPwd;
	
	/**
	 * Digit-only form of sendTime, or of the current time, reused as data in the APDU batch and as
	 * the prefix of the swipe random number.
	 */
	private String submitTime; 
	private Dialog_Loading loading;
	private Dialog_PosStatus dialog_status;
	private Dialog_PosInfo dialog_info;
	private Dialog_PosSwipeCardAnimation dialog_swipeani;
	private Dialog_PosPluginAnimation dialog_pluginani;
	
	/**
	 * The one network task in flight: each request replaces it, cancelNetwork clears it, and
	 * cancelling the loading dialog cancels it.
	 */
	private MyTask mt;
	
	/**
	 * Replaced in every onStart and released in onDestroy, by the back or home key, and by
	 * back_bt; each reader call first checks whether it is idle.
	 */
	private CSwiperController cswiperController;
	
	private IncomingCallServiceReceiver incomingCallServiceReceiver;
	private StateChangedListener stateChangedListener;
	
	
    /**
     * Written by decodeCompleted after a swipe. ksn, encTrack2, randomNumber and maskedPAN later
     * fill the repayment request, and a non-empty maskedPAN tells onDevicePlugged that a card has
     * already been read.
     */
    public String formatID;
    public String ksn;
    public String encTracks;
    public String encTrack2;
    public String encTrack3;
    public String track2Length;
    public String track3Length;
    public String randomNumber;
    public String maskedPAN;
    public String expiryDate;
    public String cardHolderName;
	
	
    /**
     * When the activity is rebuilt from saved state while GlobalInfo reports no login, the main
     * scene is started on top; this activity itself is not finished here.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (!GlobalInfo.isLogined) {
			Intent intent = new Intent();
			intent.setClass(this, Scene_Main.class);
			startActivity(intent);
		}
	}

	/**
	 * Each time the window gains focus, a reader that is not idle is stopped. This returns it to
	 * the idle state that getKsn, exchangeAPDUWithPin and enableSwipeWithRandomNumber all require
	 * before they act.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if ((cswiperController != null) && (cswiperController.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE)) {
				cswiperController.stopCSwiper();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// startCallStateService registers the incoming-call receiver only while its field is null,
		// so repeated onStart calls do not register it twice.
		startCallStateService();
		stateChangedListener = new StateChangedListener();
		// A new controller is created on every onStart, and the one of an earlier onStart is
		// released. Its state callbacks go to StateChangedListener.
		if (cswiperController != null) {
			cswiperController.deleteCSwiper();
		}
		cswiperController = CSwiperController.createInstance(getApplicationContext(), stateChangedListener);
		// With device change detection on, the listener receives onDevicePlugged and
		// onDeviceUnplugged, which drive the plug-in animation and the automatic KSN read.
		cswiperController.setDetectDeviceChange(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_creditcard_step2);
		initView();
		GlobalInfo.keyboardcontext = this;
		
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			fee = bd.getString("fee");
			// The fee is a count of minor units. "1205" splits into 12 and "05" and is shown as
			// 12.05, and "7" is shown as 0.07. Text that is not a number makes Long.valueOf throw
			// NumberFormatException.
			if (fee != null){
				long feetemp = Long.valueOf(fee);
				String lasttemp = String.format("%02d", feetemp%100);
				fee_text.setText(String.valueOf(feetemp/100) + "." + lasttemp);
			}
			restoreTime = bd.getString("restoreTime");
			if (restoreTime != null) {
				// Only T0, T1 and T2, in any letter case, set the arrival-time text; any other
				// code leaves the text the layout gives it.
				if (restoreTime.equalsIgnoreCase("T0")) {
					timecost_text.setText("实时到账");
				} else if (restoreTime.equalsIgnoreCase("T1")) {
					timecost_text.setText("次日到账");
				} else if (restoreTime.equalsIgnoreCase("T2")) {
					timecost_text.setText("两日后到账");
				}
			}
			orderId = bd.getString("orderId");
            bankName = bd.getString("bankName");
            if (bankName != null) {
                bankname_text.setText(bankName);
            }
            sendTime = bd.getString("sendTime");
            submitTime = sendTime;
            bankCode = bd.getString("bankCode");
            if (bankCode != null) {
                // The icon is looked up in three tables in turn, moving on while the result is 0;
                // the logo background is set only for a positive resource id.
                int resid = Utils.bankIconListCheck(bankCode);
                if (resid == 0) {
                    resid = Utils.getPublicBankIcon(bankCode);
                }
                if (resid == 0) {
                    resid = Utils.getOutoBankIcon(bankCode);
                }
                if (resid > 0) {
                    banklogo_img.setBackgroundResource(resid);
                }

            }
            else {
                // A missing bank code is stored as the empty string.
                bankCode = "";
            }
            accountNumber = bd.getString("accountNumber");
            if (accountNumber != null) {
                accountnumber_text.setText(Utils.formatCardNumberWithStarSpace(accountNumber));
            }

            amount = bd.getString("amount");
            if (amount != null) {
            	// Uses the same minor-unit formatting as the fee: "50000" is shown as 500.00.
            	long amouttemp = Long.valueOf(amount);
            	String lasttemp = String.format("%02d", amouttemp%100);
                amount_text.setText(String.valueOf(amouttemp/100) + "." + lasttemp);
            }
		}
		// submitTime must be a plain digit string, because it feeds both the APDU batch and the
		// swipe random number. If sendTime is missing, the current time is used with the pattern
		// yyyyMMddHHmmss. Otherwise the separators are stripped, so "yyyy-MM-dd HH:mm:ss" becomes
		// 14 digits.
		if (submitTime == null || submitTime.equals("")) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date currentTime = new Date();
			String dateString = formatter.format(currentTime);
			submitTime = dateString;
		} else {
			submitTime = submitTime.replaceAll(":", "");
			submitTime = submitTime.replaceAll("-", "");
			submitTime = submitTime.replaceAll(" ", "");
		}
	}
	
	/**
	 * Binds the views and routes all four buttons to clickListenter. It must run after
	 * setContentView and before onCreate writes into the text views.
	 */
	private void initView() {
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		paypwd_bt = (Button) findViewById(R.id.paypwd_bt);
		pos_bt = (Button) findViewById(R.id.pos_bt);
		confirm_bt.setOnClickListener(clickListenter);
		paypwd_bt.setOnClickListener(clickListenter);
		pos_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		banklogo_img = (ImageView) findViewById(R.id.banklogo_img);
		fee_text = (TextView) findViewById(R.id.fee_text);
		timecost_text = (TextView) findViewById(R.id.timecost_text);
		bankname_text = (TextView) findViewById(R.id.bankname_text);
		accountnumber_text = (TextView) findViewById(R.id.accountnumber_text);
		amount_text = (TextView) findViewById(R.id.amount_text);
	}
	
	protected void onResume() {
		super.onResume();
		
	}

	protected void onPause() {
		super.onPause();
	}
	
	public void onDestroy() {
		super.onDestroy();
		// The reader is released and the call-state service stopped only when a controller exists.
		if (cswiperController != null) {
			cswiperController.deleteCSwiper();
			endCallStateService();
		}
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back and home keys release the reader, stop the call-state service and finish the
        // activity before the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            cswiperController.deleteCSwiper();
            endCallStateService();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Handles all four buttons. After a swipe, pos_bt's text becomes the formatted masked card
	 * number, and confirm treats non-empty text there as proof that a card was read. paypwd_bt's
	 * text is the PIN that confirm checks.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener(){
		public void onClick(View v) {
			if (v == back_bt) {
				cswiperController.deleteCSwiper();
				endCallStateService();
				finish();
			} else if (v == confirm_bt) {
				// confirm checks, in this order, that the reader is plugged in, that a card was
				// swiped and that the PIN has at least six characters. Any failure shows a toast
				// or the plug-in animation, and nothing is sent.
				if (cswiperController.isDevicePresent()) {
					String number = pos_bt.getText().toString();
					if (number != null && !number.isEmpty()) {
						String password = paypwd_bt.getText().toString();
						if (password == null || password.trim().equals("")) {
							Toast.makeText(Scene_Transfer_CreditCard_Step2.this, "银行卡密码不能为空",
								Toast.LENGTH_SHORT).show();
						} else if(password.length() < 6){
							Toast.makeText(Scene_Transfer_CreditCard_Step2.this, "银行卡密码输入不正确",
									Toast.LENGTH_SHORT).show();
						}else {
							showLoading();
			                // cardPwd is cleared so that only the reply to this APDU exchange can
			                // set it before startNetworkPay.
			                cardPwd = null;
							// The PIN is trimmed here, while the length check above used the
							// untrimmed text.
							exchangeAPDUWithPin(paypwd_bt.getText().toString().trim());
						}
					} else {
						Toast.makeText(Scene_Transfer_CreditCard_Step2.this, "请刷卡", Toast.LENGTH_SHORT).show();
					}
				} else {
					showDialogPluginTipsAnimation();
				}
			} else if (v == pos_bt) {
				if (cswiperController.isDevicePresent()) {
					// Reading the KSN starts the chain that leads, through the device-user check,
					// to the swipe itself.
					getKsn(); //刷卡
				} else {
					showDialogPluginTipsAnimation();
				}
			} else if (v == paypwd_bt) {
                // The system soft keyboard is hidden and a custom keypad dialog is opened for
                // paypwd_bt, with 6 passed as its length argument.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(paypwd_bt.getWindowToken(), 0);
                Utils.PswKeyBoard(Scene_Transfer_CreditCard_Step2.this, v.findViewById(R.id.paypwd_bt),
                        R.id.paypwd_bt,6,false,null,null,"交易密码",
                        R.style.upomp_bypay_MyDialog,R.layout.keyboard_dialog);
            }
		}
	};
	
	/**
	 * The four reader dialogs are kept apart: each show method dismisses the other three, creates
	 * its own dialog on first use and reuses it afterwards. This one shows fixed status texts such
	 * as the timeout message.
	 */
	private void showDialogStatus(String info) {
		if (dialog_pluginani != null) {
			dialog_pluginani.dismiss();
		}
		if (dialog_swipeani != null) {
			dialog_swipeani.dismiss();
		}
		if (dialog_info != null) {
			dialog_info.dismiss();
		}
		if (dialog_status == null) {
			dialog_status = new Dialog_PosStatus(this);
			dialog_status.setCanceledOnTouchOutside(false);
		}
		dialog_status.setInfo(info);
		dialog_status.show();
	}
	
	/**
	 * Shows progress texts during the device check and decoding; onDecodeCompleted dismisses it
	 * when decoding ends.
	 */
	private void showDialogInfo(String info) {
		if (dialog_pluginani != null) {
			dialog_pluginani.dismiss();
		}
		if (dialog_swipeani != null) {
			dialog_swipeani.dismiss();
		}
		if (dialog_status != null) {
			dialog_status.dismiss();
		}
		if (dialog_info == null) {
			dialog_info = new Dialog_PosInfo(this);
			dialog_info.setCanceledOnTouchOutside(false);
		}
		dialog_info.setInfo(info);
		dialog_info.show();
	}
	
	/**
	 * Shown when the reader reports that it is waiting for a card swipe.
	 */
	private void showDialogSwipeAnimation() {
		if (dialog_pluginani != null) {
			dialog_pluginani.dismiss();
		}
		if (dialog_status != null) {
			dialog_status.dismiss();
		}
		if (dialog_info != null) {
			dialog_info.dismiss();
		}
		if (dialog_swipeani == null) {
			dialog_swipeani = new Dialog_PosSwipeCardAnimation(this);
			dialog_swipeani.setCanceledOnTouchOutside(false);
		}
		dialog_swipeani.show();
	}
	
	/**
	 * onDevicePlugged checks whether this animation is showing and, if so, restarts the KSN read
	 * once the reader is inserted.
	 */
	private void showDialogPluginTipsAnimation() {
		if (dialog_status != null) {
			dialog_status.dismiss();
		}
		if (dialog_info != null) {
			dialog_info.dismiss();
		}
		if (dialog_swipeani != null) {
			dialog_swipeani.dismiss();
		}
		if (dialog_pluginani == null) {
			dialog_pluginani = new Dialog_PosPluginAnimation(this);
			dialog_pluginani.setCanceledOnTouchOutside(false);
		}
		dialog_pluginani.show();
	}
	
	/**
	 * Fills the request template by replacing the first match of each placeholder. replaceFirst
	 * reads the placeholder as a regex and the value as a replacement string. The XML header plus
	 * the body is encoded by Utils and sent to baseUrl, and the reply comes back in
	 * getResponseResult.
	 */
	private void startNetworkCheckDeviceUser(String ksn) {
		String temp = new String(NetBodyContent.CheckDeviceUserRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("deviceKSNReplace", ksn);
		
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	/**
	 * Every value must be non-null, because replaceFirst rejects a null replacement: the order
	 * data comes from the extras, the swipe data from decodeCompleted and cardPwd from the batch
	 * APDU reply.
	 */
	private void startNetworkPay() {
		String temp = new String(NetBodyContent.CreditCardRepayMentRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("creditCardReplace", accountNumber);
		temp = temp.replaceFirst("orderIdReplace", orderId);
		temp = temp.replaceFirst("sendTimeReplace", sendTime);
		temp = temp.replaceFirst("cardNumReplace", maskedPAN);
		temp = temp.replaceFirst("orderAmtReplace", amount);
		temp = temp.replaceFirst("dynamicKeyDataReplace", randomNumber);
		temp = temp.replaceFirst("cardSerialNumberReplace", ksn);
		temp = temp.replaceFirst("track2Replace", encTrack2);
		temp = temp.replaceFirst("pinReplace", cardPwd);
		
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp),this);
		mt.execute();
	}
	
	@Override
	public void getResponseResult(String s) {
		if (loading != null) {
			loading.dismiss();
		}
		if(s != null)
		{
			String[] result = s.split("\\|");
			if (result != null && result[0].equals("1")) {
				result[1] = Utils.getdecodeInfo(result[1]);
				// The parsed result comes back through parseFinish on this activity.
				new XmlParser(result[1], this);
			}
			else if (result != null && result[0].equals("0"))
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
	
	/**
	 * The dialog is built once. Cancelling it calls mt.cancel(true) on the running task and clears
	 * mt, so a later cancel does nothing.
	 */
	private void showLoading() {
		if (loading==null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mt != null) {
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
		if (obj != null) {
			String application = (String)((HashMap<String, Object>)obj).get("application");
			String respCode = (String)((HashMap<String, Object>)obj).get("respCode");
			if (application != null && application.trim().equals("CheckDeviceUser.Rsp"))
			{
				if (respCode != null && respCode.trim().equals("000000")) {//如果返回码正确
					String bindFlag = (String)((HashMap<String, Object>)obj).get("bindFlag");
					if (bindFlag != null && bindFlag.equals("3")) {
						enableSwipeWithRandomNumber();
					}else{
						String respDesc = (String)((HashMap<String, Object>)obj).get("respDesc");
						Toast.makeText(Scene_Transfer_CreditCard_Step2.this, respDesc, Toast.LENGTH_LONG).show();
					}
				}else{
					String respDesc = (String)((HashMap<String, Object>)obj).get("respDesc");
					Toast.makeText(Scene_Transfer_CreditCard_Step2.this, respDesc, Toast.LENGTH_LONG).show();
				}
			}
			else if (application != null && application.trim().equals("CreditCardRepayMent.Rsp"))
			{
				if (respCode != null && respCode.trim().equals("000000")) {//如果返回码正确
					String transTime = (String)((HashMap<String, Object>)obj).get("transTime"); // 交易时间
					String respDesc = (String)((HashMap<String, Object>)obj).get("respDesc"); // 交易描述
					String repaySerial = (String)((HashMap<String, Object>)obj).get("repaySerial"); // 交易流水
					String repayStatus = (String)((HashMap<String, Object>)obj).get("repayStatus"); // 交易状态
					// Nulls become empty strings so the result screen's extras and the repayStatus
					// check below never see null.
					if (transTime == null) {
				    	transTime = "";
				    }
				    
				    if (respDesc == null) {
				    	respDesc = "";
				    }
				    
				    if (repaySerial == null) {
				    	repaySerial = "";
				    }
				    
				    if (repayStatus == null) {
				    	repayStatus = "";
				    }
					Intent intent = new Intent();
					intent.putExtra("transStatus", repayStatus);
					intent.putExtra("orderId", orderId);
                    intent.putExtra("transTime", transTime);
                    intent.putExtra("transSerial", repaySerial);
                    intent.putExtra("respDesc", respDesc);
                    intent.putExtra("title", "信用卡还款");
                    // The formatted on-screen amount, such as 500.00, is passed rather than the
                    // minor-unit string.
                    intent.putExtra("amount", amount_text.getText().toString());
                    // Only a repayStatus of "1" opens the success screen; any other value,
                    // including an empty one, opens the failure screen.
                    if (repayStatus.equalsIgnoreCase("1")) {
                        intent.setClass(this, Scene_Transfer_Result_Succeed.class);
                    }
                    else {
                        intent.setClass(this, Scene_Transfer_Result_Failed.class);
                    }
                    startActivity(intent);
                    finish();
				}else{// 转账失败
					String transTime = (String)((HashMap<String, Object>)obj).get("transTime"); // 交易时间
					String respDesc = (String)((HashMap<String, Object>)obj).get("respDesc"); // 交易描述
					String repaySerial = (String)((HashMap<String, Object>)obj).get("repaySerial"); // 交易流水
					Intent intent = new Intent();
					// Server-side failure is always reported with transStatus "2", and these
					// extras may be null.
					intent.putExtra("transStatus", "2");
					intent.putExtra("respDesc", respDesc);
                    intent.putExtra("transTime", transTime);
                    intent.putExtra("transSerial", repaySerial);
                    intent.putExtra("title", "信用卡还款");
					intent.setClass(this, Scene_Transfer_Result_Failed.class);
                    startActivity(intent);
                    finish();
				}
			}
			// GlobalInfo.xmlParserData is cleared after every non-null result, whichever response
			// it was.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	/**
	 * The KSN arrives in onGetKsnCompleted. The loading dialog shown here stays open until a
	 * network reply, a cancel or an error closes it.
	 */
	private void getKsn() {
		try {
			// The KSN is requested only from an idle reader. An IllegalStateException from the
			// controller closes the loading dialog and is reported.
			if (cswiperController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				showLoading();
				cswiperController.getCSwiperKsn();
			}
		} catch (IllegalStateException e) {
			error(e.getMessage());
		}
	}
	
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithPin(String pin) {
		try {
			// The PIN is turned into a PIN block and then into hex before it goes into the
			// command. Any exception here closes the loading dialog and is reported.
			byte[] pindata = Pin.pin2PinBlock(pin);
			String pinstr = Utils.bytesToHexString(pindata);
			
			if (cswiperController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(2, new String[] { "14", submitTime, "80FA000008"+pinstr });
				cswiperController.batchExchangeAPDU(tags);
			}
		} catch (Exception e) {
			error(e.getMessage());
		}
		
	}
	
	/**
	 * The random number is submitTime followed by "80", so a 14-digit submitTime gives a
	 * 16-character value. A busy reader is only stopped, and the check must be started again. The
	 * swipe stages then report through the listener's onWaitingForCardSwipe, onCardSwipeDetected
	 * and onDecodeCompleted.
	 */
	private void enableSwipeWithRandomNumber() {
		try {
			showDialogInfo("设备验证中...");
			if (cswiperController.getCSwiperState() == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				String rand = submitTime+"80";
				cswiperController.startCSwiperWithRandomNumber(rand);
			
			} else {
				cswiperController.stopCSwiper();
			}
		} catch (IllegalStateException ex) {
			Toast.makeText(this, "IllegalStateException: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void cardSwipeDetected() {
	}
	
	/**
	 * Copies the reader's result map into the public fields; the map must contain ksn for
	 * toUpperCase to work. "F" is appended to encTrack2 before it is sent. pos_bt then shows the
	 * formatted masked card number that confirm checks.
	 */
	private void decodeCompleted(HashMap<String, String> decodeData) {
		formatID = decodeData.get("formatID");
	    ksn = decodeData.get("ksn");
	    ksn = ksn.toUpperCase();
	    encTracks = decodeData.get("encTracks");
	    encTrack2 = decodeData.get("encTrack2");
	    encTrack2 += "F";
	    encTrack3 = decodeData.get("encTrack3");
	    track2Length = decodeData.get("track2Length");
	    track3Length = decodeData.get("track3Length");
	    randomNumber = decodeData.get("randomNumber");
	    maskedPAN = decodeData.get("maskedPAN");
	    expiryDate = decodeData.get("expiryDate");
	    cardHolderName = decodeData.get("cardHolderName");
	    
	    String pantemp = Utils.formatCardNumber(maskedPAN);
	    pos_bt.setText(pantemp);
	}
	
	private void decodeError(int res) {
		
	}
	
	/**
	 * Shared recovery path: it stops a busy reader, closes the loading dialog and asks the user to
	 * insert the reader again. The err text passed in is not displayed; the toast text is fixed.
	 */
	private void error(String err) {
		if (cswiperController.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
			cswiperController.stopCSwiper();
		}
		
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(this, "转账助手交互异常，请重新插入", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The service is started on every call, but the receiver is registered only when none is held;
	 * endCallStateService unregisters it and clears the field.
	 */
	private void startCallStateService() {
		
		startService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));
		if (incomingCallServiceReceiver == null) {
			incomingCallServiceReceiver = new IncomingCallServiceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.bbpos.cswiper.INCOMING_CALL");
			registerReceiver(incomingCallServiceReceiver, intentFilter);
		}
	}
	
	private void endCallStateService() {
		stopService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));
		if (incomingCallServiceReceiver != null) {
			unregisterReceiver(incomingCallServiceReceiver);
			incomingCallServiceReceiver = null;
		}
	}
	
	/**
	 * Reader callbacks drive the screen. Device presence switches the plug-in animation on or off,
	 * the swipe stages swap the dialogs, and the KSN and batch APDU results move the payment flow
	 * on to its network requests.
	 */
	private class StateChangedListener implements CSwiperController.CSwiperStateChangedListener {
		
		@Override
		public void onWaitingForDevice() {
		}
		
		@Override
		public void onGetKsnCompleted(String ksn) {
			// Only the first 13 characters of the KSN are sent; a null KSN or one shorter than 13
			// characters is ignored.
			if (ksn != null && ksn.length() >= 13) {
				startNetworkCheckDeviceUser(ksn.substring(0, 13));
			}
		}
		
		@Override
		public void onNoDeviceDetected() {
			showDialogPluginTipsAnimation();
		}
		
		@Override
		public void onInterrupted() {
			
		}
		
		@Override
		public void onTimeout() {
			showDialogStatus("操作超时");
		}
		
		@Override
		public void onDevicePlugged() {
			// Once a card has been read, plugging the reader back in only closes the status
			// dialog. Before that, if the plug-in animation is showing, the KSN read starts as if
			// pos_bt had been tapped.
			if (maskedPAN != null && !maskedPAN.equals("")) {
				if (dialog_status != null)
				{
					dialog_status.dismiss();
				}
			}else {
				if ((dialog_pluginani != null) && (dialog_pluginani.isShowing())) {
					getKsn();
				}
			}
		}
		
		@Override
		public void onDeviceUnplugged() {
			showDialogPluginTipsAnimation();
		}
		
		@Override
		public void onError(int errorCode, String message) {
			// Codes -1 to -10 other than -7 are turned into names, and any other code is shown as
			// its number; all of these go through error(). Code -7 does its own cleanup and
			// returns.
			String msg = "";
			if (errorCode == -1) {
				msg = "ERROR";
			} else if (errorCode == -2) {
				msg = "ERROR_FAIL_TO_START";
			} else if (errorCode == -3) {
				msg = "ERROR_FAIL_TO_GET_KSN";
			} else if (errorCode == -4) {
				msg = "ERROR_FAIL_TO_GET_FIRMWARE_VERSION";
			} else if (errorCode == -5) {
				msg = "ERROR_FAIL_TO_GET_BATTERY_VOLTAGE";
			} else if (errorCode == -6) {
				msg = "ERROR_INVALID_INPUT_DATA";
			} else if (errorCode == -7) {
				// device reset: clean up and ask the user to re-insert the reader
				if (dialog_status != null) {
					dialog_status.dismiss();
				}
				if (dialog_info != null) {
					dialog_info.dismiss();
				}
				if (cswiperController.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
					cswiperController.stopCSwiper();
				}
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(Scene_Transfer_CreditCard_Step2.this, "转账助手交互异常，请重新插入", Toast.LENGTH_SHORT).show();
				return;
			} else if (errorCode == -8) {
				msg = "ERROR_FAIL_TO_START_PIN_ENTRY";
			} else if (errorCode == -9) {
				msg = "ERROR_FAIL_TO_SET_MASTER_KEY";
			} else if (errorCode == -10) {
				msg = "ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE";
			} else {
				msg = "" + errorCode;
			}
			error(msg + ' ' + message);
		}
		
		@Override
		public void onWaitingForCardSwipe() {
			showDialogSwipeAnimation();
		}
		
		@Override
		public void onCardSwipeDetected() {
			cardSwipeDetected();
			showDialogInfo("数据解析中...");
		}
		
		@Override
		public void onDecodeCompleted(
				HashMap<String, String> swipeCardResultTags2Lists) {
			decodeCompleted(swipeCardResultTags2Lists);
			if (dialog_info != null) {
				dialog_info.dismiss();
			}
		}
		
		@Override
		public void onDecodeError(CSwiperController.DecodeResult decodeError) {
			// Each decode result is mapped to a string resource and passed to decodeError; any
			// result not listed uses the unknown-error text.
			if (decodeError == CSwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
				decodeError(R.string.BadSwipe);
			} else if (decodeError == CSwiperController.DecodeResult.DECODE_CRC_ERROR) {
				decodeError(R.string.CRCError);
			} else if (decodeError == CSwiperController.DecodeResult.DECODE_COMM_ERROR) {
				decodeError(R.string.CommunicationError);
			} else {
				decodeError(R.string.UnknownDecodeError);
			}
		}
		
		@Override
		public void onApduResponseReceived(String apduResponse) {
			
		}
		
		@Override
		public void onBatchApduResponseReceived(HashMap<Integer, String> apduResponseBatch) {
			// Only key 2, the entry sent by exchangeAPDUWithPin, is read. When the last four
			// characters equal "9000", the characters before them, upper-cased, become cardPwd and
			// the repayment is sent: "ab129000" gives "AB12". Any other ending closes the loading
			// dialog and shows the status dialog.
			for (Map.Entry<Integer, String> entry : apduResponseBatch.entrySet()) {
				if (entry.getKey() == 2) {
					String resp = entry.getValue();
					String responseCode;
					if (resp != null) {
						responseCode = resp.substring(resp.length() - 4);//解析返回data数据的返回码
						if (responseCode != null && responseCode.equals("9000")) {//交易正常
							cardPwd = resp.substring(0, resp.length() - 4).toUpperCase();
							startNetworkPay();
						}else{//交易失败
							if (loading != null) {
								loading.dismiss();
							}
							showDialogStatus("数据读取失败"); //网络前通知，读卡成功，读取密码失败。
						}
					}
				}
			}
		}
	}
	
	/**
	 * On the incoming-call broadcast, a busy reader is stopped; an IllegalStateException from the
	 * controller is caught and nothing further happens.
	 */
	private class IncomingCallServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bbpos.cswiper.INCOMING_CALL")) {
				try {
					if (cswiperController.getCSwiperState() != CSwiperController.CSwiperControllerState.STATE_IDLE) {
						cswiperController.stopCSwiper();
					}
				} catch (IllegalStateException e) {
					
				}
			}
		}
	}
}
