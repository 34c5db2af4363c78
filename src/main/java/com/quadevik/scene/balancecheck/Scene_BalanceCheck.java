/*
 * Drives a card-balance lookup through an audio-jack card reader that is controlled by
 * CSwiperController and reports back through StateChangedListener. On start, the reader's KSN is
 * read and checked with the server. If the server returns bindFlag "3", the reader starts waiting
 * for a swipe, and the decoded card data fills the public track fields. Pressing confirm runs a
 * chain of reader APDU exchanges (PAN, then PIN block, then MAC), where each batch reply starts
 * the next step. The last step sends the encrypted balance request, and a successful parse opens
 * Scene_CheckResult. Network replies arrive through ITask.getResponseResult and then
 * IParser.parseFinish, and the loading dialog is shared by the reader steps and the network calls.
 */
package com.quadevik.scene.balancecheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.cswiper.CSwiperController;
import com.bbpos.cswiper.CSwiperController.CSwiperControllerState;
import com.bbpos.cswiper.CSwiperController.CSwiperStateChangedListener;
import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.quadevik.R;
import com.quadevik.others.Dialog_PosInfo;
import com.quadevik.others.Dialog_PosPluginAnimation;
import com.quadevik.others.Dialog_PosStatus;
import com.quadevik.others.Dialog_PosSwipeCardAnimation;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as both the network callback target (ITask) for MyTask and the XML result target (IParser)
 * for XmlParser, so both server requests end up in parseFinish, which tells them apart by the
 * application field.
 */
public class Scene_BalanceCheck extends Activity implements ITask,IParser{

	private ImageButton pos_bt; //POS按钮
	private ImageButton back_bt; //返回按钮
	private Button confirm_bt; //余额查询按钮
	private Button paypwd_bt; //密码
	private TextView paycard_text;  //刷卡文字说明
	private ImageView icon_img;   //刷卡提示信息
	
	/**
	 * Never reassigned in this class, so decodeCompleted always sets totalmoney to 0 from this
	 * value.
	 */
	private String amount="0"; //金额
	
	private CSwiperController cswiperController;
	private IncomingCallServiceReceiver incomingCallServiceReceiver;
	private static final String INTENT_ACTION_CALL_STATE =
        "com.bbpos.cswiper.ui.CALL_STATE";
	
	/**
	 * Holds the request in flight so the loading dialog's cancel listener can cancel it; each new
	 * request replaces it.
	 */
	private MyTask mt; // 网络请求
	/**
	 * Set once in onCreate as 14 digits (yyyyMMddHHmmss), then reused as the reader's
	 * random-number seed, as the second element of every APDU batch entry, inside the MAC input
	 * and in the balance request.
	 */
	private String submitTime; // 操作提交时间
	private Dialog_Loading loading;
	// 卡二磁道数据
	public String encTracks;
	public String track2Length;
	public String track3Length;
	public String randomNumber;
	public String encTrack2;
	public String encTrack3;
	// 卡号
	public String maskedPAN;
	// 有效期
	public String expiryDate;
	// 持卡人姓名
	public String cardHolderName;
	// CSN序列号
	public String ksn;
	// 密码密文
	private String cardPwd;
	// 卡原始信息密文
	private String cardNumber;
	// 商户号密文
	public String merchantId_encode;
	// 主机号密文
	public String terminalId_encode;
	// 金额密文
	public String amount_encode;
	// 交易货币密文
	public String currency_encode;
	// 订单号密文
	public String orderId_encode;
	// 卡主账号密文
	public String accountNumber2;
	// 格式id
	public String formatID;
	private String terminalId;
	private ArrayList<String> bodyarray;
	/**
	 * Step counter for onApduResponseReceived: 0 sends bodyarray element 0, 1 sends element 1, and
	 * 2 reads the MAC from the reply.
	 */
	private int tag;
	private Dialog_PosInfo dialog_info;
	private Dialog_PosStatus dialog_status;
	private Dialog_PosSwipeCardAnimation dialog_swipeani;
	private Dialog_PosPluginAnimation dialog_pluginani;
	
	/**
	 * Chooses how a batch reply under key 1 is read: -1 means the PAN step, and 0 to 5 name the
	 * other values, as the branches in onBatchApduResponseReceived show.
	 */
	private int apduactionid=-1;
	
	private CSwiperStateChangedListener stateChangedListener;
	private String mac;
	private long totalmoney;
	/**
	 * Whenever the window gets focus back, any reader operation that is not idle is stopped, so
	 * the reader is left idle after a dialog or another screen had the focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (cswiperController != null) {
				CSwiperControllerState cState = cswiperController
						.getCSwiperState();
				if (cState != CSwiperControllerState.STATE_IDLE) {
					cswiperController.stopCSwiper();
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_balancecheck);
		initView();
		// Makes this activity the shared context used by the password keyboard; onDestroy clears
		// it only if it still points here.
		GlobalInfo.keyboardcontext = Scene_BalanceCheck.this;
		// submitTime is always null when onCreate runs, so the formatted current time is used.
		if (submitTime == null || submitTime.equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			submitTime = sdf.format(new Date());
		} else {
			submitTime=submitTime.replaceAll(":", "");
			submitTime=submitTime.replaceAll("-", "");
			submitTime=submitTime.replaceAll(" ", "");
		}
		// The call-state service and receiver must be in place before the reader starts, so an
		// incoming call can stop a running swipe.
		startCallStateService();
		stateChangedListener = new StateChangedListener();
		cswiperController = CSwiperController.createInstance(
				this.getApplicationContext(), stateChangedListener);
		// With device-change detection on, plugging and unplugging reach onDevicePlugged and
		// onDeviceUnplugged.
		cswiperController.setDetectDeviceChange(true);
		// With a reader present, the KSN check starts at once; otherwise the plug-in animation is
		// shown until onDevicePlugged calls getKsn.
		if (cswiperController.isDevicePresent() == true) {
			getKsn();
		} else {
			showDialogPluginTipsAnimation();
		}
	}
	
	

	private void initView() {
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		paypwd_bt = (Button) findViewById(R.id.paypwd_bt);
		pos_bt = (ImageButton) findViewById(R.id.pos_bt);
		confirm_bt.setOnClickListener(clickListenter);
		paypwd_bt.setOnClickListener(clickListenter);
		pos_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		paycard_text = (TextView) findViewById(R.id.paycard_text);
		icon_img = (ImageView) findViewById(R.id.icon_img);

	}

	/**
	 * Releases the reader and the call-state service; endCallStateService unregisters only while
	 * the receiver is non-null, so an earlier call from onKeyDown is not repeated.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cswiperController != null) {
			cswiperController.deleteCSwiper();
			endCallStateService();
		}
		if (GlobalInfo.keyboardcontext == this)
			GlobalInfo.keyboardcontext = null;
	}

	/**
	 * Back or Home releases the reader and the service before finish, then still passes the key to
	 * the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			cswiperController.deleteCSwiper();
			endCallStateService();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * The four pos dialogs (plugin, swipe, info, status) are kept mutually exclusive: each show
	 * method dismisses the other three, then creates its own dialog once and reuses it. The
	 * loading dialog is separate and is not touched here.
	 */
	private void showDialogStatus(final String info) {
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

	private void showDialogInfo(final String info) {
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
	 * Fills the balance request template by replacing each placeholder once. Every value must be
	 * non-null, since String.replaceFirst throws NullPointerException on a null replacement, and a
	 * '$' or '\' in a value would be read as a regex replacement token. It therefore runs only
	 * after cardNumber, cardPwd and mac have been read in the batch chain.
	 */
	private void balanceAction() {
		String temp = new String(
				NetBodyContent.BalanceSearchWithPosRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("cardNumberReplace", maskedPAN);
		temp = temp.replaceFirst("cardPwdReplace", cardPwd);
		temp = temp.replaceFirst("accountNumber1Replace", cardNumber);
		temp = temp.replaceFirst("track2DataReplace", encTrack2);
		temp = temp.replaceFirst("cardSerialNumberReplace", ksn);
		temp = temp.replaceFirst("macReplace", mac);
		temp = temp.replaceFirst("submitTimeReplace", submitTime);
		temp = temp.replaceFirst("dynamicKeyDataReplace", randomNumber);
		// Loading is shown before sending; getResponseResult or cancelNetwork dismisses it.
		showLoading();
		// The XML header is added before encoding, so the whole message, header included, is
		// passed through Utils.getEncodeInfo.
		temp = GlobalInfo.getxmlheader() + temp;
		temp = Utils.getEncodeInfo(temp);
		mt = new MyTask(GlobalInfo.baseUrl, temp, this);
		mt.execute();
	}
	
	/**
	 * Does not show loading itself; getKsn has already shown it, and getResponseResult dismisses
	 * it when the reply arrives.
	 */
	private void startNetworkCheckDeviceUser(String ksn) {
		String temp = new String(NetBodyContent.CheckDeviceUserRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("deviceKSNReplace", ksn);
		temp = GlobalInfo.getxmlheader() + temp;
		temp = Utils.getEncodeInfo(temp);
		mt = new MyTask(GlobalInfo.baseUrl, temp, this);
		mt.execute();
	}

	/**
	 * Reads the reply as fields separated by '|'. The pipe is escaped because split takes a regex.
	 * For "1|payload" the payload is decoded and parsed, with XmlParser calling parseFinish. For
	 * "0|x|message" the third field is decoded and shown. A null result means the connection
	 * failed.
	 */
	@Override
	public void getResponseResult(String result) {
		if (loading != null) {
			loading.dismiss();
		}
		if (result != null) {
			String infos[] = result.split("\\|");
			if (infos != null && infos[0].equals("1")) {
				infos[1] = Utils.getdecodeInfo(infos[1]);
				new XmlParser(infos[1],this);
			} else if (infos != null && infos[0].equals("0")) {// 错误
				infos[2] = Utils.getdecodeInfo(infos[2]);
				showDialogFail("操作失败", infos[2]);
			}
		} else {
			Toast.makeText(Scene_BalanceCheck.this, "网络连接失败，请稍后再试...",
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Only the reason reaches the user, as a short toast.
	 */
	private void showDialogFail(String title, final String reason){
		Toast.makeText(Scene_BalanceCheck.this, reason, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Drops the task reference so the cancel listener does not try to cancel a finished task.
	 */
	@Override
	public void cancelNetwork() {
		if (loading != null)
			loading.dismiss();
		mt = null;
	}

	@Override
	public void preExecute() {
	}

	private void showLoading() {
		if (loading == null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			// The listener is attached only when the dialog is first created; cancelling the
			// dialog cancels the current request with interruption and clears mt.
			loading.setOnCancelListener(new OnCancelListener() {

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

	/**
	 * The object is a String map from the parser, and respCode "000000" means success. A balance
	 * success passes the reply fields and the displayed masked card number to Scene_CheckResult
	 * and closes this screen. A device check succeeds only with bindFlag "3", which starts the
	 * swipe; every other outcome shows respDesc. The shared GlobalInfo.xmlParserData map is
	 * cleared after any non-null result has been read.
	 */
	@Override
	public void parseFinish(Object object) {
		if(object!=null){
			String application = ((HashMap<String, String>) object).get("application");
			String respCode = ((HashMap<String, String>) object).get("respCode");
			if(application!=null&&application.trim().equals("BalanceSearch.Rsp")){
				if(respCode!=null&&respCode.trim().equals("000000"))
				{
					String balance = ((HashMap<String, String>) object).get("balance");
					String transTime = ((HashMap<String, String>) object).get("transTime");
					String transSerial = ((HashMap<String, String>) object).get("transSerial");
					String respDesc = ((HashMap<String, String>) object).get("respDesc");
					String bankName = ((HashMap<String, String>) object).get("bankName");
					String bankCode = ((HashMap<String, String>) object).get("bankCode");
					Intent intent = new Intent();
					intent.putExtra("balance", balance);
					intent.putExtra("transTime", transTime);
					intent.putExtra("transSerial", transSerial);
					intent.putExtra("respDesc", respDesc);
					intent.putExtra("bankName", bankName);
					intent.putExtra("bankCode", bankCode);
					// The displayed text is the star-masked PAN set in decodeCompleted, not the
					// raw PAN.
					intent.putExtra("cardNum", paycard_text.getText().toString());
					intent.setClass(Scene_BalanceCheck.this, Scene_CheckResult.class);
					startActivity(intent);
					finish();
				}else{
					String respDesc = ((HashMap<String, String>) object).get("respDesc");
					Toast.makeText(Scene_BalanceCheck.this, respDesc, Toast.LENGTH_LONG).show();
				}
			}else if(application!=null&&application.trim().equals("CheckDeviceUser.Rsp")){
				if(respCode!=null&&respCode.trim().equals("000000"))
				{
					String bindFlag = ((HashMap<String, String>) object).get("bindFlag");
					if(bindFlag!=null&&bindFlag.equals("3")){
						enableSwipeWithRandomNumber();
					}else{
						String respDesc = ((HashMap<String, String>) object).get("respDesc");
						Toast.makeText(Scene_BalanceCheck.this, respDesc, Toast.LENGTH_LONG).show();
					}
				}else{
					String respDesc = ((HashMap<String, String>) object).get("respDesc");
					Toast.makeText(Scene_BalanceCheck.this, respDesc, Toast.LENGTH_LONG).show();
				}
			}
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	/**
	 * Asks the reader for its KSN only when it is idle; the answer arrives in onGetKsnCompleted.
	 * Loading is shown first, so a busy reader or a swallowed IllegalStateException leaves no
	 * request running.
	 */
	private void getKsn() {
		try {
			CSwiperController.CSwiperControllerState cState = cswiperController
					.getCSwiperState();
			if (cState == CSwiperControllerState.STATE_IDLE) {
				showLoading();
				cswiperController.getCSwiperKsn();
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Builds the MAC input as one hex string: a fixed 16-hex-char prefix, the time, PAN, track 2
	 * and KSN values separated by "20" pairs, then "80" and zero pairs. It sends that string under
	 * batch key 3, and onBatchApduResponseReceived reads the MAC from the reply.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithMac() {
		try {
			CSwiperController.CSwiperControllerState cState = cswiperController
					.getCSwiperState();
			if (cState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				HashMap<Integer, String[]> apdus = new HashMap<Integer, String[]>();
				String timestr = Utils.getAsc(submitTime);
				String panstr = Utils.getAsc(cardNumber);
				String track2str = Utils.getAsc(encTrack2);
				String ksn2str = Utils.getAsc(ksn);
				StringBuffer sb = new StringBuffer("");
				sb.append("0000000000000000");
				sb.append(timestr);
				sb.append("20");
				sb.append(panstr);
				sb.append("20");
				sb.append(track2str);
				sb.append("20");
				sb.append(ksn2str);
				sb.append("80");
				// Length is counted in bytes, two hex chars each. Example: 52 hex chars give 26
				// bytes, last = 2, and six "00" pairs bring the data to 32 bytes.
				int length = sb.toString().length() / 2;
				int last = length % 8;
				// When the length is already a multiple of 8, last is 0 and the loop still appends
				// eight "00" pairs, for example 24 bytes become 32.
				for (int i = 0; i < 8 - last; i++) {
					sb.append("00");
				}
				// The padded byte count goes into the command as hex, left-padded to two digits,
				// for example 32 becomes "20".
				String lengthHex = Integer.toHexString(sb.toString().length() / 2);
				if(lengthHex.length()<2){
					lengthHex="0"+lengthHex;
				}
				StringBuffer sb2=new StringBuffer("80FA0500");
				sb2.append(lengthHex);
				sb2.append(sb.toString());
				Log.i("MAC para", sb2.toString());
				// Key 3 is what routes the reply to the MAC branch of the batch handler.
				apdus.put(3, new String[] { "15", submitTime, sb2.toString() });
				cswiperController.batchExchangeAPDU(apdus);
			}
		} catch (IllegalStateException e) {
		}
	}
	
	/**
	 * Second step of the chain: the typed password is turned into a PIN block, sent as hex under
	 * key 2, and the encrypted reply becomes cardPwd.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithPin(String pin) {
		try {
			// An exception from PIN block building or the device call ends the chain through error(),
			// which closes the loading dialog and tells the user.
			byte[] pindata = Pin.pin2PinBlock(pin);
			String pinstr = Utils.bytesToHexString(pindata);
			CSwiperController.CSwiperControllerState cState = cswiperController
					.getCSwiperState();
			if (cState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				HashMap<Integer, String[]> apdus = new HashMap<Integer, String[]>();
				apdus.put(2, new String[] { "14", submitTime, "80FA000008" + pinstr });
				cswiperController.batchExchangeAPDU(apdus);
			}
		} catch (Exception e) {
			error(e.toString());
		}
	}
	
	/**
	 * First step of the chain, started from confirm: pads the PAN's converted form with "00"
	 * pairs, prefixes the byte count, and sends it under key 1. With apduactionid at -1, the reply
	 * is stored as cardNumber and starts the PIN step.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithPan(String panstr) {
		try {
			// The padding is worked out from the raw PAN length. Example: a 19-digit PAN gives 19
			// % 8 = 3, so five "00" pairs are added; a length divisible by 8 adds none.
			int addcount=panstr.length()%8;
			
			String subbitstr=Utils.getAsc(panstr);
			if(addcount!=0){
				for (int i = 0; i < 8-addcount; i++) {
					subbitstr+="00";
				}
			}
			// Byte count in uppercase hex, at least two digits; for example a 48-hex-char string
			// gives "18".
			String panlength = Integer.toHexString(subbitstr.length()/2).toUpperCase();
			if(panlength.length()<2){
				panlength="0"+panlength;
			}
			
			CSwiperController.CSwiperControllerState cState = cswiperController.getCSwiperState();
			if (cState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				HashMap<Integer, String[]> apdus = new HashMap<Integer, String[]>();
				apdus.put(1, new String[] { "13", submitTime, "80FA0000"+panlength+subbitstr });
				cswiperController.batchExchangeAPDU(apdus);
			}
		} catch (IllegalStateException e) {
			error(e.toString());
		}
	}
	
	/**
	 * Sends a fixed command under key 1; the reply is read in the apduactionid 2 branch.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithCurrency() {
		try {
			CSwiperController.CSwiperControllerState cState = cswiperController
					.getCSwiperState();
			if (cState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				//交易货币
				String codestr="80FA0000083135360000000000";
				HashMap<Integer, String[]> apdus = new HashMap<Integer, String[]>();
				apdus.put(1, new String[] { "13", submitTime, codestr });
				cswiperController.batchExchangeAPDU(apdus);
			}
		} catch (IllegalStateException e) {
			
		}
	}
	
	/**
	 * Sends terminalId, converted, under key 1, with its character count as the hex length; the
	 * reply is read in the apduactionid 1 branch.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithTerminal() {
		try {
			String parastr = Utils.getAsc(terminalId);
			String paralength = Integer.toHexString(terminalId.length()).toUpperCase();
			if (paralength.length() < 2) {
				paralength = "0" + paralength; 
			}
			CSwiperController.CSwiperControllerState cState = cswiperController
					.getCSwiperState();
			if (cState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				//主机号
				String codestr="80FA0000"+paralength+parastr;
				HashMap<Integer, String[]> apdus = new HashMap<Integer, String[]>();
				apdus.put(1, new String[] { "13", submitTime, codestr });
				cswiperController.batchExchangeAPDU(apdus);
			}
		} catch (IllegalStateException e) {
			
		}
	}

	/**
	 * Runs after the server accepts the reader. The 14-digit submitTime plus "80" makes the
	 * 16-character random number given to the swipe; the decode later returns it as randomNumber.
	 * A reader that is not idle is only stopped, so the swipe must be started again, for example
	 * through pos_bt.
	 */
	private void enableSwipeWithRandomNumber() {
		try {
			showDialogInfo("设备验证中...");
			CSwiperController.CSwiperControllerState cState = cswiperController
					.getCSwiperState();
			if (cState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				String rand=submitTime+"80";
				cswiperController.startCSwiperWithRandomNumber(rand);
			} else {
				cswiperController.stopCSwiper();
			}
		} catch (IllegalStateException e) {
			Toast.makeText(this, "IllegalStateException: " + e.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The hex length is fixed at "10" (16 bytes), whatever the length of money; the caller pads
	 * money to 12 digits before the call.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithAmount(String money) {
		try {
			String amountstr = Utils.getAsc(money);
			amountstr+="00000000";
			String amountlength = Integer.toHexString(16);
			
			CSwiperController.CSwiperControllerState cState = cswiperController.getCSwiperState();
			if (cState == CSwiperController.CSwiperControllerState.STATE_IDLE) {
				HashMap<Integer, String[]> apdus = new HashMap<Integer, String[]>();
				apdus.put(1, new String[] { "13", submitTime, "80FA0000"+amountlength+amountstr });
				cswiperController.batchExchangeAPDU(apdus);
			}
		} catch (IllegalStateException e) {

		}
	}
	
	private void cardSwipeDetected() {
	}
	/**
	 * Copies the decoded swipe into the public fields. Once paycard_text is visible with the
	 * masked PAN, the confirm button treats the card as swiped. totalmoney is taken from amount
	 * here, so it is set only after a swipe.
	 */
	private void decodeCompleted(HashMap<String, String> decodeData) {
		formatID = decodeData.get("formatID");
		ksn = decodeData.get("ksn");
		ksn = ksn.toUpperCase();
		encTracks = decodeData.get("encTracks");
		encTrack2 = decodeData.get("encTrack2");
		// One "F" is appended to the encrypted track 2 each time a decode completes; that value is
		// then used both in the MAC input and in the request.
		encTrack2+="F";
		encTrack3 = decodeData.get("encTrack3");
		track2Length = decodeData.get("track2Length");
		track3Length = decodeData.get("track3Length");
		randomNumber = decodeData.get("randomNumber");
		maskedPAN = decodeData.get("maskedPAN");
		expiryDate = decodeData.get("expiryDate");
		cardHolderName = decodeData.get("cardHolderName");
		paycard_text.setText(Utils.formatCardNumberWithStarSpace(maskedPAN));
		paycard_text.setVisibility(View.VISIBLE);
		icon_img.setVisibility(View.GONE);//刷卡时隐藏刷卡提示
		pos_bt.setBackgroundResource(R.drawable.search_card_bg);
		totalmoney=Long.valueOf(amount);
	}
	private void decodeError(int stringID) {
	}

	/**
	 * Used for failures in the APDU chain: it stops a busy reader, dismisses loading and shows a
	 * fixed message asking for the reader to be plugged in again.
	 */
	private void error(String errorState) {
		CSwiperControllerState cState = cswiperController.getCSwiperState();
		if (cState != CSwiperControllerState.STATE_IDLE) {
			cswiperController.stopCSwiper();
		}
		if (loading != null) {
			loading.dismiss();
		}
		Toast.makeText(Scene_BalanceCheck.this, "转账助手交互异常，请重新插入",
				Toast.LENGTH_SHORT).show();
	}
	
	private void startCallStateService() {
		// The intent is limited to this app's package, so only its own call-state service is
		// started; stopService uses the same intent.
		startService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));
		// The receiver is registered once and kept until endCallStateService, which unregisters it
		// and nulls it so that it can be registered again later.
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
	 * Receives every reader event and routes it to the dialog helpers or to the next step of the
	 * KSN check or the APDU chain.
	 */
	private class StateChangedListener implements CSwiperStateChangedListener {

        @Override
        public void onCardSwipeDetected() {
            cardSwipeDetected();
            showDialogInfo("数据解析中...");
        }

        /**
         * The info dialog is closed only after the fields are filled, so confirm cannot see a
         * half-filled card.
         */
        @Override
        public void onDecodeCompleted(HashMap<String, String> decodeData) {
            decodeCompleted(decodeData);
			if (dialog_info != null) {
				dialog_info.dismiss();
			}
        }

        /**
         * Every decode failure maps to a string resource, but decodeError does nothing with it, so
         * a failed swipe leaves the current dialog on screen.
         */
        @Override
        public void onDecodeError(DecodeResult decodeResult) {
            if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
                // 刷卡失败
            	decodeError(R.string.BadSwipe);
            }
            else if (decodeResult == DecodeResult.DECODE_CRC_ERROR) {
                // CRC错误
            	decodeError(R.string.CRCError);
            }
            else if (decodeResult == DecodeResult.DECODE_COMM_ERROR) {
                // 通讯错误
            	decodeError(R.string.CommunicationError);
            }
            else {
                // 未知错误
            	decodeError(R.string.UnknownDecodeError);
            }
        }

        /**
         * Codes -1 to -10, except -7, become a name and go through error(); -7 also closes the
         * status and info dialogs, does the same cleanup itself and returns; unknown codes use
         * their number.
         */
        @Override
        public void onError(int errorCodeInt, String errorMessage) {
            String errorCode = "";
            if (errorCodeInt == -1) {
                errorCode = "ERROR";
            }
            else if (errorCodeInt == -2) {
                errorCode = "ERROR_FAIL_TO_START";
            }
            else if (errorCodeInt == -3) {
                errorCode = "ERROR_FAIL_TO_GET_KSN";
            }
            else if (errorCodeInt == -4) {
                errorCode = "ERROR_FAIL_TO_GET_FIRMWARE_VERSION";
            }
            else if (errorCodeInt == -5) {
                errorCode = "ERROR_FAIL_TO_GET_BATTERY_VOLTAGE";
            }
            else if (errorCodeInt == -6) {
                errorCode = "ERROR_INVALID_INPUT_DATA";
            }
            else if (errorCodeInt == -7) {
				if (dialog_status != null) {
					dialog_status.dismiss();
				}
				if (dialog_info != null) {
					dialog_info.dismiss();
				}
				CSwiperControllerState cState = cswiperController.getCSwiperState();
				if (cState != CSwiperControllerState.STATE_IDLE) {
					cswiperController.stopCSwiper();
				}
				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(Scene_BalanceCheck.this, "转账助手交互异常，请重新插入",
						Toast.LENGTH_SHORT).show();
				return;
            }
            else if (errorCodeInt == -8) {
                errorCode = "ERROR_FAIL_TO_START_PIN_ENTRY";
            }
            else if (errorCodeInt == -9) {
                errorCode = "ERROR_FAIL_TO_SET_MASTER_KEY";
            }
            else if (errorCodeInt == -10) {
                errorCode = "ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE";
            }
            else {
                errorCode = errorCodeInt + "";
			}
			error(errorCode + " " + errorMessage);
        }

        /**
         * Only the first 13 characters are sent to the server, for example a 20-character KSN is
         * cut to 13; a null or shorter KSN sends nothing.
         */
        @Override
        public void onGetKsnCompleted(String ksn) {
        	if (ksn != null && ksn.length() >= 13) {
	        	startNetworkCheckDeviceUser(ksn.substring(0, 13));
        	}
        }

        @Override
        public void onWaitingForDevice() {
        }

        /**
         * With no card decoded yet, plugging in restarts the KSN check; once a card has been read,
         * only the status dialog is closed, and the swipe data is kept for confirm.
         */
        @Override
        public void onDevicePlugged() {
            if (maskedPAN == null || maskedPAN.equals("")) {
                getKsn();
            }
			else {
				if (dialog_status != null) {
					dialog_status.dismiss();
				}
			}
        }

        @Override
        public void onDeviceUnplugged() {
			showDialogPluginTipsAnimation();
        }

        @Override
        public void onInterrupted() {
        }

        @Override
        public void onNoDeviceDetected() {
			showDialogPluginTipsAnimation();
        }

        /**
         * A timeout leaves loading as it is and shows a status message.
         */
        @Override
        public void onTimeout() {
			showDialogStatus("操作超时");
        }

        @Override
        public void onWaitingForCardSwipe() {
			showDialogSwipeAnimation();
        }

        /**
         * Single APDU replies end in a 4-hex-char status word, and "9000" is success; the data
         * before it is the payload. Any other status dismisses loading and shows a read failure.
         */
        @Override
        public void onApduResponseReceived(String data) {
			if (data != null) {
				String re = data.substring(data.length() - 4);
				if (re != null && re.equals("9000")) {
					// Each success moves tag one step: 0 sends bodyarray element 0 with its byte
					// count, 1 sends element 1, and 2 keeps the reply payload as mac.
					if (tag == 0) {
						tag = 1;
						String bodylength = Integer
								.toHexString((bodyarray.get(0)).length() / 2)
								.toUpperCase();
						if (bodylength.length() < 2) {
							bodylength = "0" + bodylength;
						}
						cswiperController
						.exchangeAPDU("80FA0700"+bodylength
								+ bodyarray.get(0));
					} else if (tag == 1) {
						tag = 2;
						String bodylength = Integer
								.toHexString((bodyarray.get(1)).length() / 2)
								.toUpperCase();
						if (bodylength.length() < 2) {
							bodylength = "0" + bodylength;
						}
						cswiperController
								.exchangeAPDU("80FA0100"+bodylength
										+ bodyarray.get(1));
					} else if (tag == 2) {
						// 读取MAC
						mac = data.substring(0, data.length() - 4).toUpperCase();
					}
				} else {
					if (loading != null) {
						loading.dismiss();
					}
					showDialogStatus("数据读取失败");
				}
			}
		}

        /**
         * Batch replies are keyed by the number used when the command was queued: 1 for
         * single-value steps, chosen by apduactionid, 2 for the PIN block and 3 for the MAC. As
         * with single replies, "9000" at the end means success.
         */
        @Override
        public void onBatchApduResponseReceived(
                HashMap<Integer, String> responseApdus) {
            Iterator<Map.Entry<Integer, String>> t=responseApdus.entrySet().iterator();
            while (t.hasNext()) {
                Map.Entry<Integer, String> entry=t.next();
                int no=entry.getKey();

                if (no == 1) {
                    String data = entry.getValue();
        			if (data != null) {
        				String re = data.substring(data.length() - 4);
        				if (re != null && re.equals("9000")) {
							// The PAN reply starts the next step, so the order PAN, then PIN, then
							// MAC, then network is set by these callbacks, not by the click
							// handler.
							if (apduactionid == -1) { // 交易解析
								cardNumber = data.substring(0, data.length() - 4);
								cardNumber = cardNumber.toUpperCase();
								// The password is read from the button's text, which the password
								// keyboard filled.
								exchangeAPDUWithPin(paypwd_bt.getText().toString().trim());
							} else if (apduactionid == 0) { // 商户号
								merchantId_encode = data.substring(0, data.length() - 4).toUpperCase();
								apduactionid = 1;
								exchangeAPDUWithTerminal();
							} else if(apduactionid == 1){ // 主机号
								terminalId_encode = data.substring(0, data.length() - 4).toUpperCase();
								apduactionid = 2;
								exchangeAPDUWithCurrency();
							} else if(apduactionid == 2) { // 货币
								currency_encode = data.substring(0, data.length() - 4).toUpperCase();
							} else if(apduactionid == 3) { // 订单号
								// Stores the order-number cipher text, then asks for the amount.
								orderId_encode = data.substring(0, data.length() - 4).toUpperCase();
								apduactionid = 4;
								// Left-pads the amount to 12 digits, for example 1500 becomes
								// "000000001500"; a value of 12 or more digits is left as it is.
								String money = "" + totalmoney;
								int length = money.length();
								length = 12 - length;
								if(length > 0) {
									for(int i = 0; i < length; i++) {
										money = "0" + money;
									}
								}
								exchangeAPDUWithAmount(money);
							} else if(apduactionid == 4) { // 总金额
								amount_encode = data.substring(0, data.length() - 4).toUpperCase();
							} else if(apduactionid == 5) { // 账号
								accountNumber2 = data.substring(0, data.length() - 4).toUpperCase();
								apduactionid = -1;
								// 交易解析
								exchangeAPDUWithPan(maskedPAN);
							}
        				} else {
        					if (loading != null) {
        						loading.dismiss();
        					}
        					showDialogStatus("数据读取失败");
						}
        			}
                }
                else if (no == 2) {
        			// 读取PIN
        			String data = entry.getValue();
        			// A PIN-block reply with status "9000" saves cardPwd and asks for the MAC; a
        			// failure stops the chain with a read-failure message.
        			if (data != null) {
        				String re = data.substring(data.length() - 4);
        				if (re != null && re.equals("9000")) {
        					cardPwd = data.substring(0, data.length() - 4).toUpperCase();
        					// 读取MAC
        					exchangeAPDUWithMac();
        				} else {
        					if (loading != null) {
        						loading.dismiss();
        					}
        					showDialogStatus("数据读取失败");
        				}
        			}
                }
                else if(no == 3) {
                    String data = entry.getValue();
        			// When MAC reading fails, a null reply included, the method returns so no
        			// balance request goes out.
        			String re = data == null ? null : data.substring(data.length() - 4);
        			if (re != null && re.equals("9000")) {
        				mac = data.substring(0, data.length() - 4).toUpperCase();
        			} else {
        				if (loading != null) {
        					loading.dismiss();
        				}
        				showDialogStatus("数据读取失败");
        				return;
        			}
        			// Reached only with a valid MAC, so the balance request always carries the MAC
        			// read in this round.
        			balanceAction();
                }
            }
        }
	}

    /**
     * On an incoming-call broadcast, any reader operation that is not idle is stopped; an
     * IllegalStateException from the reader is ignored.
     */
    private class IncomingCallServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bbpos.cswiper.INCOMING_CALL")) {
				try {
					CSwiperControllerState cState = cswiperController
							.getCSwiperState();
					if (cState != CSwiperControllerState.STATE_IDLE) {
						cswiperController.stopCSwiper();
					}
				} catch (IllegalStateException e) {
				}

			}
		}
	}
	
	// 余额查询
	View.OnClickListener clickListenter = new View.OnClickListener() {
		// Back closes the screen. Confirm checks that a reader is present, a card has been swiped
		// and the password is non-empty with at least 6 characters, then starts the APDU chain.
		// pos_bt restarts the KSN check. The password button opens the custom keyboard.
		@Override
		public void onClick(View arg0) {
			if (arg0 == back_bt) {
				finish();
			} else if (arg0 == confirm_bt) {
				if (cswiperController.isDevicePresent()) {
					String paycard = paycard_text.getText().toString();
					// INVISIBLE means no card has been swiped yet.
					if (paycard_text.getVisibility() == View.INVISIBLE || paycard == null || paycard.isEmpty()) {
						Toast.makeText(Scene_BalanceCheck.this, "请刷卡", Toast.LENGTH_SHORT).show();
					} else {
						String result = paypwd_bt.getText().toString();
						if (result == null || result.trim().equals("")) {
							Toast.makeText(Scene_BalanceCheck.this, "银行卡密码不能为空", Toast.LENGTH_SHORT).show();
							return ;
						}
						else if (result.length() < 6) {
							Toast.makeText(Scene_BalanceCheck.this, "银行卡密码输入不正确", Toast.LENGTH_SHORT).show();
							return ;
						}
						// Clearing the earlier results and resetting apduactionid to -1 makes the
						// first batch reply read as the PAN, so values from an earlier attempt are
						// not sent again.
						showLoading();
						cardNumber=null;
						cardPwd=null;
						mac=null;
						apduactionid=-1;
						exchangeAPDUWithPan(maskedPAN);
					}
				} else {
					showDialogPluginTipsAnimation();
				}
			} else if (arg0 == pos_bt) {
				if (cswiperController.isDevicePresent()) {
					getKsn();
				} else {
					showDialogPluginTipsAnimation();
				}
			} else if (arg0 == paypwd_bt) {
				// The system keyboard is hidden first, and the 6-digit password is then entered on
				// the custom keyboard dialog from Utils.PswKeyBoard.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(paypwd_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_BalanceCheck.this, arg0.findViewById(R.id.paypwd_bt), R.id.paypwd_bt, 6,
						false, null, null, "6位密码", R.style.upomp_bypay_MyDialog,
						R.layout.keyboard_dialog);
			}
		}
	};

}
