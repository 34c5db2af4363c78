/*
 * Runs a transfer paid from a card read by a plug-in card reader driven through CSwiperController.
 * On start, the reader's KSN is read and checked with the server. A CheckDeviceUser reply with
 * bindFlag 3 starts a swipe, and the decoded card fills the card button and sets totalmoney, which
 * may include a fee when no deviceinfo extra is given. Confirm then runs a chain of reader APDU
 * exchanges, routed by apduactionid and the batch key numbers, that produce encoded ids, amount,
 * account numbers, PIN and MAC. These go into an OrderPay request, or, after a CardBindMobile
 * check, to Scene_Transfer_Confirm.
 */
package com.quadevik.scene.transfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.cswiper.CSwiperController;
import com.bbpos.cswiper.CSwiperController.CSwiperControllerState;
import com.bbpos.cswiper.CSwiperController.DecodeResult;
import com.quadevik.R;
import com.quadevik.others.Dialog_PosInfo;
import com.quadevik.others.Dialog_PosPluginAnimation;
import com.quadevik.others.Dialog_PosStatus;
import com.quadevik.others.Dialog_PosSwipeCardAnimation;
import com.quadevik.scene.device.Scene_BuyResult;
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
import java.util.Map;
import java.util.regex.Matcher;

/**
 * 刷卡器转账
 */
public class Scene_Transfer_WithPos extends Activity implements ITask,
		IParser {

	/**
	 * Network task in flight; each request builder replaces it, and both cancelNetwork and the
	 * loading dialog's cancel listener clear it.
	 */
	private MyTask mt;
	/**
	 * Shared progress dialog, created once by showLoading and dismissed by replies, errors and
	 * failed reader steps.
	 */
	private Dialog_Loading loading;

	private ImageButton back_bt;
	private Button confirm_bt;
	private Button pos_bt;
	private Button paypwd_bt;

	private EditText name_edit;
	private EditText idnumber_edit;

	/**
	 * bankCodeIn, feeFlag and oppositePhone come from the launching intent and are forwarded by
	 * transferAction; bankCodeOut is filled from the CardBindMobile reply. feeFlag "0" also
	 * decides whether the fee is added to totalmoney.
	 */
	private String bankCodeIn;
	private String bankCodeOut;
	private String feeFlag;
	private String oppositePhone;

	/**
	 * Order data from the intent extras. amount defaults to "0" and must be an integer string,
	 * because decodeCompleted parses it with Long.valueOf. submitTime is reduced to digits in
	 * onCreate because it is embedded in APDU commands, the swipe random number and the MAC data.
	 */
	private String transtype;
	private String bankName;
	private String accountName;
	private String accountNumber;
	/**
	 * Encoded payee account number returned by the reader at apduactionid 5; it is only produced
	 * when deviceinfo is null.
	 */
	private String accountNumber2;
	private String amount;
	private String orderId;
	private String submitTime;
	private String merchantId;
	private String terminalId;
	private String currency;
	/**
	 * Selects the flow. Non-null means the merchant-id and order-id steps run, no fee is computed
	 * and OrderPay is sent. Null means the chain starts at the terminal id, the card is validated,
	 * a fee may be added and CardBindMobile is checked.
	 */
	private String deviceinfo;
	/**
	 * Holds the accountType extra; "4" or "5" selects the B_rule fee list, any other value selects
	 * A_rule.
	 */
	private String typeindex;
	/**
	 * Taken from the CardNumValidationElements reply, with "" when absent, and inserted into the
	 * CardBindMobile request.
	 */
	private String verification;

	/**
	 * Amount sent to the reader; it is zero-padded to 12 digits before the amount APDU step.
	 */
	private long totalmoney;
	private String title;

	// device
	private static final String INTENT_ACTION_CALL_STATE = "com.bbpos.cswiper.ui.CALL_STATE";
	/**
	 * Created fresh in each onStart and handed to the new controller; every reader callback
	 * reaches this class through it.
	 */
	private CSwiperController.CSwiperStateChangedListener stateChangedListener;
	private CSwiperController cswiperController;
	private IncomingCallServiceReceiver incomingCallServiceReceiver;

	/**
	 * Swipe results stored by decodeCompleted from the map the reader returns. maskedPAN doubles
	 * as the card-already-read marker in onDevicePlugged.
	 */
	public String formatID;
	public String ksn;
	public String randomNumber;
	public String maskedPAN;
	public String expiryDate;
	public String cardHolderName;

	/**
	 * encTrack2 is stored with an extra trailing "F" and used in the MAC data, OrderPay and the
	 * confirm screen.
	 */
	public String track2Length;
	public String track3Length;
	public String encTracks;
	public String encTrack2;
	public String encTrack3;

	/**
	 * Outputs of the confirm chain: the encoded card number, the PIN result and the MAC. All three
	 * are reset to null at the start of each confirm.
	 */
	private String cardNumber;
	private String cardPwd;
	private String mac;

	/**
	 * Hex payloads returned by the reader for each field, with the four-character status removed
	 * and upper-cased.
	 */
	private String merchantId_encode;
	private String terminalId_encode;
	private String orderId_encode;
	private String amount_encode;
	private String currency_encode;

	/**
	 * Step marker for batch responses with key 1. -1 means the next response is the encoded card
	 * number, then 0 merchant, 1 terminal, 2 currency, 3 order id, 4 amount and 5 payee account.
	 * Each handler sets the next value before sending the next command.
	 */
	private int apduactionid = -1;

	/**
	 * Used only when the MAC data is longer than 480 hex characters: bodyarray holds its two
	 * chunks and tag counts the single-APDU replies from 0 to 2.
	 */
	private ArrayList<String> bodyarray;
	private int tag;

	/**
	 * Whenever the window gains focus, a reader operation that is not idle is stopped; before
	 * onStart has created the controller, nothing happens.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (cswiperController != null) {
				if (cswiperController.getCSwiperState() != CSwiperControllerState.STATE_IDLE) {
					cswiperController.stopCSwiper();
				}
			}
		}
	}

	/**
	 * Runs on every start, so any controller from an earlier start is deleted before a new one is
	 * created with a fresh listener. The call-state service starts first so an incoming call can
	 * stop the reader. With the reader plugged in, the KSN read begins the device check; otherwise
	 * the plug-in animation is shown and onDevicePlugged resumes later.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startCallStateService();

		stateChangedListener = new StateChangedListener();
		if (cswiperController != null)
			cswiperController.deleteCSwiper();
		cswiperController = CSwiperController.createInstance(
				getApplicationContext(), stateChangedListener);
		cswiperController.setDetectDeviceChange(true); // enable auto detection

		if (cswiperController.isDevicePresent())
			getKsn();
		else
			showDialogPluginTipsAnimation();
	}

	/**
	 * 添加点击事件监听器,处理点击事件
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {
		// One listener serves back, confirm, card and password buttons, told apart by view
		// identity.
		public void onClick(View view) {
			// Back releases the reader and the call-state receiver before finishing, the same
			// teardown as onKeyDown.
			if (view == back_bt) {
				cswiperController.deleteCSwiper();
				endCallStateService();
				finish();
			} else if (view == confirm_bt) {
				// Confirm needs a plugged reader, a swiped card (the card button only gets text
				// once decodeCompleted shows the formatted PAN) and a password of at least 6
				// characters.
				if (cswiperController.isDevicePresent() == false) {
					showDialogPluginTipsAnimation();
					return;
				}
				String posinfo = pos_bt.getText().toString();
				if (posinfo == null || posinfo.isEmpty()) {
					Toast.makeText(Scene_Transfer_WithPos.this, "请刷卡", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				String pwd = paypwd_bt.getText().toString();
				if (pwd == null || pwd.trim().equals("")) {
					Toast.makeText(Scene_Transfer_WithPos.this, "银行卡密码不能为空", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (pwd.length() < 6) {
					Toast.makeText(Scene_Transfer_WithPos.this, "银行卡密码输入不正确", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// The name and ID fields stay hidden until a CardNumValidationElements reply asks
				// for them, so each check only applies when its field is visible. A name needs 2
				// or more characters; an ID of 15 characters passes, 16 or 17 fail, and 18 or more
				// pass.
				if (name_edit.getVisibility() == View.VISIBLE) {
					String namestr = name_edit.getText().toString();
					if (namestr == null || namestr.equals("")
							|| namestr.length() < 2) {
						Toast.makeText(Scene_Transfer_WithPos.this, "请正确填写您的真实姓名",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (idnumber_edit.getVisibility() == View.VISIBLE) {
					String idstr = idnumber_edit.getText().toString();
					if (idstr == null || idstr.isEmpty()
							|| (idstr.length() < 18 && idstr.length() != 15)) {
						Toast.makeText(Scene_Transfer_WithPos.this, "请正确填写您的身份证号码", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				// The spinner stays up during the whole reader chain, and the three outputs are
				// cleared so each attempt starts without values from the previous one.
				showLoading();
				cardNumber = null;
				cardPwd = null;
				mac = null;

				// Without deviceinfo the chain starts at the terminal step (apduactionid 1) and
				// never encodes the merchant id; with it, the chain starts at the merchant step
				// (0). Responses arrive in onBatchApduResponseReceived.
				if (deviceinfo == null) {
					apduactionid = 1;
					exchangeAPDUWithTerminal();
				} else {
					apduactionid = 0;
					exchangeAPDUWithMerchant();
				}
			} else if (view == pos_bt) {
				if (cswiperController.isDevicePresent() == false) {
					showDialogPluginTipsAnimation();
					return;
				}
				getKsn();
			} else if (view == paypwd_bt) {
				// The system soft keyboard is hidden first so only the dialog opened by
				// Utils.PswKeyBoard takes input for the password button.
				InputMethodManager imm = (InputMethodManager) Scene_Transfer_WithPos.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						paypwd_bt.getWindowToken(), 0);
				Utils.PswKeyBoard(Scene_Transfer_WithPos.this,
						view.findViewById(R.id.paypwd_bt),
						R.id.paypwd_bt, 6, false, null, null, "交易密码",
						R.style.upomp_bypay_MyDialog, R.layout.keyboard_dialog);
			}
		}
	};

	/**
	 * Binds the views and routes all four buttons to clickListenter. title_text has to be bound
	 * here because onCreate sets the title right after.
	 */
	private void initView() {
		this.title_text = (TextView) findViewById(R.id.title_text);
		this.confirm_bt = ((Button) findViewById(R.id.confirm_bt));
		this.paypwd_bt = ((Button) findViewById(R.id.paypwd_bt));
		this.pos_bt = ((Button) findViewById(R.id.pos_bt));

		this.confirm_bt.setOnClickListener(this.clickListenter);
		this.paypwd_bt.setOnClickListener(this.clickListenter);
		this.pos_bt.setOnClickListener(this.clickListenter);

		this.back_bt = ((ImageButton) findViewById(R.id.back_bt));
		this.back_bt.setOnClickListener(this.clickListenter);

		this.name_edit = ((EditText) findViewById(R.id.name_edit));

		this.idnumber_edit = ((EditText) findViewById(R.id.idnumber_edit));
	}

	// 页面载入
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_withpos);
		initView();

		// Stores this activity in GlobalInfo.keyboardcontext for code outside this class.
		GlobalInfo.keyboardcontext = Scene_Transfer_WithPos.this;

		// Extras are optional; with none, every order field stays null except submitTime, which is
		// generated below.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			this.bankCodeIn = bd.getString("bankCodeIn");
			this.transtype = bd.getString("transtype");
			this.bankName = bd.getString("bankName");
			this.accountName = bd.getString("accountName");
			this.accountNumber = bd.getString("accountNumber");
			this.amount = bd.getString("amount");
			this.orderId = bd.getString("orderId");
			this.submitTime = bd.getString("submitTime");
			this.merchantId = bd.getString("merchantId");
			this.terminalId = bd.getString("terminalId");
			this.currency = bd.getString("currency");
			this.typeindex = bd.getString("accountType");
			this.oppositePhone = bd.getString("oppositePhone");
			this.feeFlag = bd.getString("feeFlag");
			this.title = bd.getString("title");
			if (this.title != null) {
				this.title_text.setText(this.title);
			}
			if (this.amount == null) {
				this.amount = "0";
			}
			this.deviceinfo = bd.getString("deviceinfo");
		}
		// A missing submitTime becomes the current time as yyyyMMddHHmmss. A given value has
		// colons, dashes and spaces removed, so the form yyyy-MM-dd HH:mm:ss ends up as the same
		// 14 digits.
		if (this.submitTime == null || this.submitTime.equals("")) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			this.submitTime = simpleDateFormat.format(new Date());
		} else {
			this.submitTime = this.submitTime.replaceAll(":", "");
			this.submitTime = this.submitTime.replaceAll("-", "");
			this.submitTime = this.submitTime.replaceAll(" ", "");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Releases the reader and the call receiver only if a controller was ever created;
	 * endCallStateService skips the unregister when back or a key press already did it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cswiperController != null) {
			cswiperController.deleteCSwiper();
			endCallStateService();
		}
	}

	/**
	 * Back and home run the same teardown as the back button, and the event is still passed on to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_HOME:
			cswiperController.deleteCSwiper();
			endCallStateService();
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Bound in initView and set from the title extra in onCreate.
	 */
	private TextView title_text;

	private Dialog_PosStatus dialog_status;
	private Dialog_PosInfo dialog_info;
	private Dialog_PosSwipeCardAnimation dialog_swipeani;
	private Dialog_PosPluginAnimation dialog_pluginani;

	/**
	 * The four reader dialogs are shown one at a time. Each show helper dismisses the other three,
	 * creates its own dialog on first use, makes it ignore outside touches and reuses it
	 * afterwards.
	 */
	private void showDialogStatus(String text) {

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
		dialog_status.setInfo(text);
		dialog_status.show();
	}

	/**
	 * Used for the "verifying device" and "parsing data" messages while the reader works.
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
	 * Shown when the reader reports it is waiting for a swipe; it carries no text.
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
	 * Shown when no reader is present, when one is unplugged, and before confirm or card taps
	 * without a reader.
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

	// 网络数据返回
	@Override
	public void getResponseResult(String result) {
		if (loading != null)
			loading.dismiss();
		if (result != null) {
			String[] resultarray = result.split("\\|");
			if (resultarray != null && resultarray[0].equals("1")) {
				resultarray[1] = Utils.getdecodeInfo(resultarray[1]);
				new XmlParser(resultarray[1], this);
			} else if (resultarray != null && resultarray[0].equals("0")) {
				resultarray[2] = Utils.getdecodeInfo(resultarray[2]);
				showDialogFail("操作失败", resultarray[2]);
			}
		} else {
			Toast.makeText(Scene_Transfer_WithPos.this, "网络连接失败，请稍后再试...",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialogFail(String title, String text) {
		Toast.makeText(Scene_Transfer_WithPos.this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Closes the spinner and drops the task reference so a later cancel does not act on it.
	 */
	@Override
	public void cancelNetwork() {
		if (loading != null) {
			this.loading.dismiss();
		}
		mt = null;
	}

	// 网络请求预处理
	@Override
	public void preExecute() {
	}

	// 网络异步加载框
	private void showLoading() {
		// The dialog is built once. Cancelling it calls cancel(true) on the current task and
		// clears mt.
		if (this.loading == null) {
			this.loading = new Dialog_Loading(Scene_Transfer_WithPos.this);
			this.loading.setCanceledOnTouchOutside(false);
			this.loading
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (Scene_Transfer_WithPos.this.mt != null) {
								Scene_Transfer_WithPos.this.mt.cancel(true);
								Scene_Transfer_WithPos.this.mt = null;
							}
						}
					});
		}
		this.loading.show();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parseFinish(Object object) {
		if (object != null) {
			String application = ((HashMap<String, String>) object)
					.get("application");
			String respCode = ((HashMap<String, String>) object)
					.get("respCode");
			if (application != null
					&& application.trim().equals("CheckDeviceUser.Rsp")) {
				// bindFlag "3" is the only value that starts the swipe; any other value shows
				// respDesc and leaves the reader idle.
				if (respCode != null && respCode.trim().equals("000000")) {
					String bindFlag = ((HashMap<String, String>) object)
							.get("bindFlag");
					if (bindFlag != null && bindFlag.equals("3")) {
						enableSwipeWithRandomNumber();
					} else {
						String respDesc = ((HashMap<String, String>) object)
								.get("respDesc");
						Toast.makeText(Scene_Transfer_WithPos.this, respDesc,
								Toast.LENGTH_LONG).show();
					}
				} else {
					String respDesc = ((HashMap<String, String>) object)
							.get("respDesc");
					Toast.makeText(Scene_Transfer_WithPos.this, respDesc,
							Toast.LENGTH_LONG).show();
				}
			} else if (application != null
					&& application.trim().equals("CardBindMobile.Rsp")) {
				if (respCode != null && respCode.trim().equals("000000")) {
					String isTrue = ((HashMap<String, String>) object)
							.get("isTrue");
					// bankCode and bankName are stored before isTrue is checked; transferAction
					// forwards them as bankCodeOut and transferbank.
					bankCodeOut = ((HashMap<String, String>) object)
							.get("bankCode");
					bankNameOut = ((HashMap<String, String>) object)
							.get("bankName");
					// Only isTrue "1" moves on to the confirm screen; otherwise respDesc is shown,
					// or a fixed message when it is empty.
					if (isTrue != null && isTrue.equals("1")) {
						transferAction();
					} else {
						String respDesc = ((HashMap<String, String>) object)
								.get("respDesc");
						if (respDesc != null && !respDesc.equals("")) {
							Toast.makeText(Scene_Transfer_WithPos.this,
									respDesc, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(Scene_Transfer_WithPos.this,
									"银行卡信息验证错误。", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					String respDesc = ((HashMap<String, String>) object)
							.get("respDesc");
					Toast.makeText(Scene_Transfer_WithPos.this, respDesc,
							Toast.LENGTH_LONG).show();
				}
			} else if (application != null
					&& application.trim().equals("OrderPay.Rsp")) {
				// Both outcomes open Scene_BuyResult and finish this screen. Success forwards the
				// server's status, serial and description; failure sends transStatus "2" with
				// respDesc.
				if (respCode != null && respCode.trim().equals("000000")) {
					String transStatus = ((HashMap<String, String>) object)
							.get("transStatus");
					String transSerial = ((HashMap<String, String>) object)
							.get("transSerial");
					String respDesc = ((HashMap<String, String>) object)
							.get("respDesc");
					Intent intent = new Intent();
					intent.putExtra("transStatus", transStatus);
					intent.putExtra("transSerial", transSerial);
					intent.putExtra("respDesc", respDesc);
					intent.setClass(this, Scene_BuyResult.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent();
					String respDesc = ((HashMap<String, String>) object)
							.get("respDesc");
					intent.putExtra("transStatus", "2");
					intent.putExtra("respDesc", respDesc);
					intent.setClass(this, Scene_BuyResult.class);
					startActivity(intent);
					finish();
				}
			} else if (application != null
					&& application
							.trim().equals("CardNumValidationElements.Rsp")) {
				// A "1" in realName or IDCardNum reveals the matching field. onClick then
				// validates that field and networkForCheckCardBind sends its value.
				if (respCode != null && respCode.trim().equals("000000")) {
					verification = ((HashMap<String, String>) object)
							.get("verification");
					if (verification == null) {
						verification = "";
					}
					String real = ((HashMap<String, String>) object)
							.get("realName");
					String IDCardNum = ((HashMap<String, String>) object)
							.get("IDCardNum");
					if (real != null && real.equalsIgnoreCase("1")) {
						this.name_edit.setVisibility(View.VISIBLE);
					}

					if (IDCardNum != null && IDCardNum.equalsIgnoreCase("1")) {

						this.idnumber_edit.setVisibility(View.VISIBLE);
					}
				} else {
					String respDesc = ((HashMap<String, String>) object)
							.get("respDesc");
					Toast.makeText(Scene_Transfer_WithPos.this, respDesc,
							Toast.LENGTH_LONG).show();
				}
			}
			GlobalInfo.xmlParserData.clear();
		}
	}

	/**
	 * Bank name from the CardBindMobile reply, forwarded as transferbank.
	 */
	private String bankNameOut;

	/**
	 * Runs only after CardBindMobile confirms the card with isTrue 1. Hands the order, the card
	 * and every reader output to Scene_Transfer_Confirm: the encoded card number goes as
	 * accountNumber1, the encoded payee account as accountNumber2, and the KSN as
	 * cardSerialNumber. The activity is finished before any active reader operation is stopped.
	 */
	private void transferAction() {
		if (loading != null) {
			loading.dismiss();
		}

		Intent intent = new Intent();
		intent.putExtra("transtype", this.transtype);
		intent.putExtra("bankName", this.bankName);
		intent.putExtra("accountName", this.accountName);
		intent.putExtra("accountNumber", this.accountNumber);
		intent.putExtra("amount", this.amount);
		intent.putExtra("orderId", this.orderId);
		intent.putExtra("submitTime", this.submitTime);
		intent.putExtra("merchantId", this.merchantId);
		intent.putExtra("terminalId", this.terminalId);
		intent.putExtra("currency", this.currency);
		intent.putExtra("transfercard", this.maskedPAN);
		intent.putExtra("transferpwd", this.cardPwd);
		// Read from the name field whether or not that field was shown.
		intent.putExtra("transfername", this.name_edit.getText()
				.toString());
		intent.putExtra("phone", GlobalInfo.mobileNumber);
		intent.putExtra("verify", "");

		intent.putExtra("merchantId_encode", this.merchantId_encode);
		intent.putExtra("terminalId_encode", this.terminalId_encode);
		intent.putExtra("currency_encode", this.currency_encode);
		intent.putExtra("orderId_encode", this.orderId_encode);
		intent.putExtra("amount_encode", this.amount_encode);
		intent.putExtra("accountNumber2", this.accountNumber2);
		intent.putExtra("accountNumber1", this.cardNumber);
		intent.putExtra("track2Data", this.encTrack2);
		intent.putExtra("cardSerialNumber", this.ksn);
		intent.putExtra("randomNumber", this.randomNumber);
		intent.putExtra("mac", this.mac);

		intent.putExtra("accountType",
				String.valueOf(this.typeindex));
		intent.putExtra("transferbank", bankNameOut);
		intent.putExtra("oppositePhone", oppositePhone);
		intent.putExtra("feeFlag", feeFlag);

		if (this.title != null) {
			intent.putExtra("title", this.title);
		}

		intent.putExtra("bankCodeIn", this.bankCodeIn);
		intent.putExtra("bankCodeOut", this.bankCodeOut);
		intent.setClass(Scene_Transfer_WithPos.this,
				Scene_Transfer_Confirm.class);
		startActivity(intent);

		finish();

		if (cswiperController.getCSwiperState() != CSwiperControllerState.STATE_IDLE) {
			cswiperController.stopCSwiper();
		}

	}

	/**
	 * Fills the CheckDeviceUser template with the user id and the 13-character KSN prefix,
	 * prepends the XML header, encodes the body with Utils.getEncodeInfo and posts it to
	 * GlobalInfo.baseUrl. The reply comes back through getResponseResult and parseFinish.
	 * replaceFirst only replaces the first match of each placeholder.
	 */
	private void startNetworkCheckDeviceUser(String data) {
		String xml = new String(NetBodyContent.CheckDeviceUserRequestInfo);
		xml = xml.replaceFirst("userIdReplace", GlobalInfo.userId);
		xml = xml.replaceFirst("deviceKSNReplace", data);
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader() + xml), this);
		mt.execute();
	}

	/**
	 * Sent after the MAC step when deviceinfo is null. Mobile, bank name and bank code go empty,
	 * flag is "2", and tranStatus is "2" with deviceinfo or "1" without it.
	 */
	private void networkForCheckCardBind() {
		String xml = new String(NetBodyContent.CardBindMobileRequestInfo);
		xml = xml.replaceFirst("cardNumReplace", this.maskedPAN);
		xml = xml.replaceFirst("mobileNumReplace", "");
		xml = xml.replaceFirst("bankNameReplace", "");
		xml = xml.replaceFirst("bankCodeReplace", "");
		xml = xml.replaceFirst("flagReplace", "2");
		if (this.deviceinfo != null) {
			xml = xml.replaceFirst("tranStatusReplace", "2");
		} else {
			xml = xml.replaceFirst("tranStatusReplace", "1");
		}
		// user input is escaped for the XML body and the regex replacement
		xml = xml.replaceFirst("realNameReplace", Matcher.quoteReplacement(
				TextUtils.htmlEncode(this.name_edit.getText().toString())));
		xml = xml.replaceFirst("idCardNumReplace", Matcher.quoteReplacement(
				TextUtils.htmlEncode(this.idnumber_edit.getText().toString())));
		// verification is only set when a CardNumValidationElements reply has arrived.
		xml = xml.replaceFirst("verificationReplace", this.verification);
		xml = xml.replaceFirst("orderIdReplace", this.orderId);

		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader() + xml), this);
		mt.execute();
	}

	/**
	 * Sent only from decodeCompleted when deviceinfo is null; its reply decides which identity
	 * fields onClick requires.
	 */
	private void networkForCardNumValidationElements() {
		String xml = new String(
				NetBodyContent.CardNumValidationElementsRequestInfo);
		xml = xml.replaceFirst("userIdReplace", GlobalInfo.userId);
		xml = xml.replaceFirst("cardNumReplace", this.maskedPAN);

		showLoading();

		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader() + xml), this);
		mt.execute();
	}

	/**
	 * Final payment request for the deviceinfo flow. It carries the PIN result, the masked and
	 * encoded card numbers, the encoded merchant, terminal, order, amount and currency values,
	 * track 2, the KSN, the swipe random number and the MAC. The transfername placeholder is
	 * blanked, and deviceinfo goes in as numRemark.
	 */
	private void buyAction() {
		String xml = new String(NetBodyContent.OrderPayWithPosRequestInfo);
		xml = xml.replaceFirst("userIdReplace", GlobalInfo.userId);
		xml = xml.replaceFirst("cardPwdReplace", this.cardPwd);
		xml = xml.replaceFirst("orderIdReplace", this.orderId);
		xml = xml.replaceFirst("cardNumberReplace", this.maskedPAN);
		xml = xml.replaceFirst("transfername", "");
		xml = xml.replaceFirst("merchantIdReplace", this.merchantId_encode);
		xml = xml.replaceFirst("terminalIdReplace", this.terminalId_encode);
		xml = xml.replaceFirst("secretOrderIdReplace", this.orderId_encode);
		xml = xml.replaceFirst("secretAmtReplace", this.amount_encode);
		xml = xml.replaceFirst("currencyReplace", this.currency_encode);
		xml = xml.replaceFirst("accountNumber1Replace", this.cardNumber);
		xml = xml.replaceFirst("track2DataReplace", this.encTrack2);
		xml = xml.replaceFirst("cardSerialNumberReplace", this.ksn);
		xml = xml.replaceFirst("dynamicKeyDataReplace", this.randomNumber);
		xml = xml.replaceFirst("macReplace", this.mac);
		if (this.deviceinfo == null) {
			this.deviceinfo = "";
		}
		xml = xml.replaceFirst("numRemarkReplace", this.deviceinfo);

		showLoading();

		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader() + xml), this);
		mt.execute();
	}

	/************************************************************* device *******************************************************************/

	private void getKsn() {
		// Starts the device check: only from an idle reader, with the spinner shown until the
		// reply. The KSN arrives in onGetKsnCompleted. A reader state error goes to error.
		try {
			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {
				showLoading();
				cswiperController.getCSwiperKsn();
			}
		} catch (IllegalStateException e) {
			error(e.getMessage());
		}
	}

	/**
	 * Builds the MAC input from the earlier reader outputs and sends it, either in one batch
	 * command (key 3) or, when long, as three single commands handled in onApduResponseReceived.
	 * Nothing is sent unless the reader is idle.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithMac() {
		try {
			// The deviceinfo flow includes the merchant id and order id; the other flow leaves
			// them out and ends with the encoded payee account.
			if (this.deviceinfo != null) {
				if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {

					HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();

					String time = Utils.getAsc(this.submitTime);
					String pan = Utils.getAsc(this.cardNumber);
					String track2 = Utils.getAsc(this.encTrack2);
					String csksn = Utils.getAsc(this.ksn);

					String merchantId = Utils.getAsc(this.merchantId_encode);
					String terminalId = Utils.getAsc(this.terminalId_encode);
					String orderId = Utils.getAsc(this.orderId_encode);
					String amount = Utils.getAsc(this.amount_encode);
					String currency = Utils.getAsc(this.currency_encode);

					// Layout: 16 zero hex digits, then each field joined by the byte 20, closed by
					// the byte 80, then zero bytes up to a multiple of 8 bytes.
					StringBuffer tempsb = new StringBuffer("");

					tempsb.append("0000000000000000");
					tempsb.append(time);
					tempsb.append("20");
					tempsb.append(merchantId);
					tempsb.append("20");
					tempsb.append(terminalId);
					tempsb.append("20");
					tempsb.append(orderId);
					tempsb.append("20");
					tempsb.append(amount);
					tempsb.append("20");
					tempsb.append(currency);
					tempsb.append("20");
					tempsb.append(pan);
					tempsb.append("20");
					tempsb.append(track2);
					tempsb.append("20");
					tempsb.append(csksn);
					tempsb.append("80");

					// Padding always adds bytes: 50 bytes gives count 2, so 6 zero bytes are added
					// to reach 56; a length already a multiple of 8 gets 8 more.
					int len = tempsb.toString().length() / 2;
					int count = len % 8;
					for (int i = 0; i < 8 - count; i++) {
						tempsb.append("00");
					}
					// Length byte of the padded data, zero-filled to two hex digits; 56 bytes
					// gives "38".
					String tempstr = Integer.toHexString(tempsb.toString()
							.length() / 2);
					if (tempstr.length() < 2) {
						tempstr = "0" + tempstr;
					}
					// Over 480 hex characters (240 bytes), the data is split into a 480-character
					// chunk and the rest, and an opening command is sent. tag 0 makes
					// onApduResponseReceived send the first chunk when the reply arrives.
					if (tempsb.toString().length() > 480) {
						String macData = tempsb.toString();
						bodyarray = new ArrayList<String>();
						bodyarray.add(macData.substring(0, 480));
						bodyarray.add(macData.substring(480));
						tag = 0;
						cswiperController.exchangeAPDU("801A150108"
								+ this.submitTime + "80");
					} else {
						// A short payload goes as one command: prefix, length byte, data. Batch
						// key 3 routes the reply to the MAC branch.
						StringBuffer sb = new StringBuffer("80FA0500");
						sb.append(tempstr);
						sb.append(tempsb.toString());
						tags.put(3, new String[] { "15", this.submitTime,
								sb.toString() });
						cswiperController.batchExchangeAPDU(tags);
					}
				}
			} else {
				// The same layout and padding, but without merchant and order ids and with the
				// encoded payee account as the last field.
				if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {
					HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();

					String time = Utils.getAsc(this.submitTime);
					String pan = Utils.getAsc(this.cardNumber);
					String releasePan = Utils.getAsc(this.accountNumber2);
					String track2 = Utils.getAsc(this.encTrack2);
					String csksn = Utils.getAsc(this.ksn);

					String terminalId = Utils.getAsc(this.terminalId_encode);
					String amount = Utils.getAsc(this.amount_encode);
					String currency = Utils.getAsc(this.currency_encode);

					StringBuffer tempsb = new StringBuffer("");

					tempsb.append("0000000000000000");
					tempsb.append(time);
					tempsb.append("20");
					tempsb.append(terminalId);
					tempsb.append("20");
					tempsb.append(amount);
					tempsb.append("20");
					tempsb.append(currency);
					tempsb.append("20");
					tempsb.append(pan);
					tempsb.append("20");
					tempsb.append(track2);
					tempsb.append("20");
					tempsb.append(csksn);
					tempsb.append("20");
					tempsb.append(releasePan);
					tempsb.append("80");

					int count = (tempsb.toString().length() / 2) % 8;

					for (int i = 0; i < 8 - count; i++) {
						tempsb.append("00");
					}
					String tempstr = Integer.toHexString(tempsb.toString()
							.length() / 2);
					if (tempstr.length() < 2) {
						tempstr = "0" + tempstr;
					}
					if (tempsb.toString().length() > 480) {
						String macData = tempsb.toString();
						bodyarray = new ArrayList<String>();
						bodyarray.add(macData.substring(0, 480));
						bodyarray.add(macData.substring(480));
						tag = 0;
						cswiperController.exchangeAPDU("801A150108"
								+ this.submitTime + "80");
					} else {
						StringBuffer sb = new StringBuffer("80FA0500");
						sb.append(tempstr);
						sb.append(tempsb.toString());
						tags.put(3, new String[] { "15", this.submitTime,
								sb.toString() });
						cswiperController.batchExchangeAPDU(tags);
					}
				}
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Turns the typed password into a block with Pin.pin2PinBlock and sends its hex under batch
	 * key 2. That reply becomes cardPwd and triggers the MAC step. Any exception goes to error,
	 * including one from the block conversion.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithPin(String pwdstr) {
		try {
			byte[] bOut = Pin.pin2PinBlock(pwdstr);
			String tempstr = Utils.bytesToHexString(bOut);
			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {
				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(2, new String[] { "14", this.submitTime,
						"80FA000008" + tempstr });
				cswiperController.batchExchangeAPDU(tags);
			}

		} catch (Exception e) {
			error(e.getMessage());
		}
	}

	/**
	 * Sends a card or account number under batch key 1. Padding pairs follow the input's character
	 * count: 19 characters give 19 % 8 = 3, so five "00" pairs are added, and a multiple of 8 gets
	 * none. The length byte is half the padded hex length, upper-case, two digits.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithPan(String parastr) {
		try {
			int count = parastr.length() % 8;
			String tempstr = Utils.getAsc(parastr);

			if (count != 0) {

				for (int i = 0; i < 8 - count; i++) {
					tempstr += "00";
				}
			}
			String tempxx = Integer.toHexString(tempstr.length() / 2)
					.toUpperCase();
			if (tempxx.length() < 2) {
				tempxx = "0" + tempxx;
			}
			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {
				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(1, new String[] { "13", this.submitTime,
						"80FA0000" + tempxx + tempstr });
				cswiperController.batchExchangeAPDU(tags);
			}

		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Fixed currency command with no input, sent at apduactionid 2; the reply becomes
	 * currency_encode.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithCurrency() {
		try {
			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {

				String tempstr = "80FA0000083135360000000000";

				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(1, new String[] { "13", this.submitTime, tempstr });
				cswiperController.batchExchangeAPDU(tags);
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * The length byte comes from the terminal id's character count with no padding, so an
	 * 8-character id gives "08". This is the first step when deviceinfo is null.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithTerminal() {
		try {
			String tempstr = Utils.getAsc(this.terminalId);
			String tempvaluestr = Integer.toHexString(this.terminalId.length())
					.toUpperCase();
			if (tempvaluestr.length() < 2) {
				tempvaluestr = "0" + tempvaluestr;
			}

			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {

				String tempstr2 = "80FA0000" + tempvaluestr + tempstr;

				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(1, new String[] { "13", this.submitTime, tempstr2 });
				cswiperController.batchExchangeAPDU(tags);
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Same padding as the card number step: a 20-character order id gives 20 % 8 = 4, so four "00"
	 * pairs are added. Runs only in the deviceinfo flow, at apduactionid 3.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithOrderId() {
		try {
			int count = this.orderId.length() % 8;
			String tempstr = Utils.getAsc(this.orderId);
			if (count != 0) {
				for (int i = 0; i < 8 - count; i++) {
					tempstr += "00";
				}
			}
			String tempvaluestr = Integer.toHexString(tempstr.length() / 2)
					.toUpperCase();
			if (tempvaluestr.length() < 2) {
				tempvaluestr = "0" + tempvaluestr;
			}
			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {
				String tempstr2 = "80FA0000" + tempvaluestr + tempstr;

				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(1, new String[] { "13", this.submitTime, tempstr2 });
				cswiperController.batchExchangeAPDU(tags);
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * First step of the deviceinfo flow. A 15-character merchant id gives 15 % 8 = 7, so one "00"
	 * pair is added before the length byte is computed.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithMerchant() {
		try {
			int count = this.merchantId.length() % 8;
			String tempstr = Utils.getAsc(this.merchantId);
			if (count != 0) {
				for (int i = 0; i < 8 - count; i++) {
					tempstr += "00";
				}
			}
			String tempvaluestr = Integer.toHexString(tempstr.length() / 2)
					.toUpperCase();
			if (tempvaluestr.length() < 2) {
				tempvaluestr = "0" + tempvaluestr;
			}
			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {
				String tempstr2 = "80FA0000" + tempvaluestr + tempstr;

				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(1, new String[] { "13", this.submitTime, tempstr2 });
				cswiperController.batchExchangeAPDU(tags);
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Starts the swipe with submitTime plus "80" as the random number, which the decode later
	 * returns as randomNumber. If the reader is busy it is only stopped and no swipe starts, so
	 * another KSN check (for example from the card button) is needed.
	 */
	private void enableSwipeWithRandomNumber() {
		try {
			showDialogInfo("设备验证中...");

			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {
				String rannum = this.submitTime + "80";
				cswiperController.startCSwiperWithRandomNumber(rannum);
			} else {
				cswiperController.stopCSwiper();
			}

		} catch (IllegalStateException e) {
			Toast.makeText(Scene_Transfer_WithPos.this,
					"IllegalStateException: " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receives totalmoney already zero-padded to 12 characters by the batch handler, and sends it
	 * under batch key 1 at apduactionid 4.
	 */
	@SuppressLint("UseSparseArrays")
	private void exchangeAPDUWithAmount(String parastr) {

		try {
			String tempstr = Utils.getAsc(parastr);

			tempstr += "00000000";

			// 12 ASCII digits plus 4 padding bytes: 16 bytes of data
			String tempvaluestr = Integer.toHexString(16);
			if (cswiperController.getCSwiperState() == CSwiperControllerState.STATE_IDLE) {

				String tempstr2 = "80FA0000" + tempvaluestr + tempstr;

				HashMap<Integer, String[]> tags = new HashMap<Integer, String[]>();
				tags.put(1, new String[] { "13", this.submitTime, tempstr2 });
				cswiperController.batchExchangeAPDU(tags);
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Stops any active reader operation when the call-state service broadcasts an incoming call;
	 * reader state errors are ignored.
	 */
	private class IncomingCallServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.bbpos.cswiper.INCOMING_CALL")) {
				try {
					if (cswiperController.getCSwiperState() != CSwiperControllerState.STATE_IDLE) {
						cswiperController.stopCSwiper();
					}
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	/**
	 * The service intent is limited to this package. The receiver is registered only once, even
	 * though onStart runs on every return to the screen.
	 */
	private void startCallStateService() {
		startService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));
		if (incomingCallServiceReceiver == null) {
			incomingCallServiceReceiver = new IncomingCallServiceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.bbpos.cswiper.INCOMING_CALL");
			registerReceiver(incomingCallServiceReceiver, intentFilter);
		}
	}

	/**
	 * Clearing the receiver reference lets later calls skip unregistering, so back, home and
	 * onDestroy can all call this.
	 */
	private void endCallStateService() {
		stopService(new Intent(INTENT_ACTION_CALL_STATE).setPackage(getPackageName()));
		if (incomingCallServiceReceiver != null) {
			unregisterReceiver(incomingCallServiceReceiver);
			incomingCallServiceReceiver = null;
		}
	}

	private void cardSwipeDetected() {
	}

	/**
	 * Stores the decoded fields, shows the formatted PAN on the card button (which enables
	 * confirm) and sets totalmoney. Missing ksn or encTrack2 entries are not checked before use.
	 */
	@SuppressWarnings("unchecked")
	private void decodeCompleted(HashMap<String, String> decodeData) {
		this.formatID = decodeData.get("formatID");
		this.ksn = decodeData.get("ksn");
		this.ksn = this.ksn.toUpperCase();
		this.encTracks = decodeData.get("encTracks");
		this.encTrack2 = decodeData.get("encTrack2");

		this.encTrack2 = this.encTrack2 + "F";

		this.encTrack3 = decodeData.get("encTrack3");
		this.track2Length = decodeData.get("track2Length");
		this.track3Length = decodeData.get("track3Length");
		this.randomNumber = decodeData.get("randomNumber");
		this.maskedPAN = decodeData.get("maskedPAN");
		this.expiryDate = decodeData.get("expiryDate");
		this.cardHolderName = decodeData.get("cardHolderName");

		String pantemp = Utils.formatCardNumber(this.maskedPAN);
		pos_bt.setText(pantemp);

		// With deviceinfo present the amount is used as it is, with no fee. Otherwise the card is
		// validated, and the fee is added only when at least three fee rules exist.
		if (this.deviceinfo != null) {
			totalmoney = Long.valueOf(amount);
		} else {
			totalmoney = Long.valueOf(amount);
			// The validation request is sent before the fee is worked out, and its reply comes
			// later through parseFinish.
			networkForCardNumValidationElements();
			// A fee is only considered when accountType was given and GlobalInfo.feeRule holds at
			// least three lists; otherwise totalmoney stays equal to amount.
			if (typeindex != null && GlobalInfo.feeRule != null) {
				if (GlobalInfo.feeRule.size() >= 3) {

					ArrayList<String> data_1 = null;
					if (typeindex.equals("4") || typeindex.equals("5")) {
						data_1 = GlobalInfo.feeRule.get("B_rule");
					} else {
						data_1 = GlobalInfo.feeRule.get("A_rule");
					}

					// A fee rule must hold exactly four entries: index 1 is a percent rate, index
					// 2 the minimum and index 3 the maximum fee. Other sizes leave totalmoney at
					// amount.
					double totalamount = Double.valueOf(this.amount);
					if (data_1 != null && data_1.size() == 4) {
						double rate = Double.valueOf(data_1.get(1)) / 100;
						double min = Long.valueOf(data_1.get(2));
						long max = Long.valueOf(data_1.get(3));

						// Rounds half up by adding 0.5 before truncating: amount 12345 with rate
						// field "0.6" gives 12345 × 0.006 = 74.07, so the fee is 74.
						int thefee = (int) (totalamount * rate + 0.5);
						// The minimum is checked first and the maximum only when the minimum is
						// not hit; a fee of 74 with minimum 100 becomes 100.
						if (thefee < min) {
							thefee = (int) min;
						} else {
							if (thefee > max) {
								thefee = (int) max;
							}
						}
						// C_rule holds a key and, when it has exactly three entries, an out rate
						// and an in rate as percents; with any other size both rates stay 0, so
						// finalrate is 0.
						data_1 = GlobalInfo.feeRule.get("C_rule");
						double outrate = 0;
						double inrate = 0;
						double finalrate = 0;
						if (data_1 != null && data_1.size() != 0) {
							String key = data_1.get(0);
							if (data_1.size() == 3) {
								String outratestr = data_1.get(1);
								if (outratestr != null
										&& !(outratestr.equals(""))) {
									outrate = Double.valueOf(outratestr) / 100;
								}
								String inratestr = data_1.get(2);
								if (inratestr != null
										&& !(inratestr.equals(""))) {
									inrate = Double.valueOf(inratestr) / 100;
								}

								// The smaller of the out and in rates is chosen, so 50 in the rule
								// becomes 0.5.
								if (outrate >= inrate) {
									finalrate = inrate;
								} else {
									finalrate = outrate;
								}
							}

							// An empty or null key leaves totalmoney at amount with no fee.
							if (key != null && !(key.equals(""))) {

								ArrayList<String> data_3 = GlobalInfo.feeRule
										.get("O_rule");
								ArrayList<String> data_4 = GlobalInfo.feeRule
										.get("I_rule");
								ArrayList<String> data_5 = GlobalInfo.feeRule
										.get("N_rule");
								// Prefix matching uses the first six characters of the swiped card
								// and of the payee account.
								String outcard = this.maskedPAN;
								String outcardtemp = outcard.substring(0, 6);

								String incard = this.accountNumber;
								// A payee account shorter than six characters stops the
								// calculation here, leaving totalmoney equal to amount.
								if (incard == null || (incard.length() < 6)) {
									Toast.makeText(this, "转入卡账号不正确", Toast.LENGTH_SHORT).show();
									return;
								}
								String incardtemp = incard.substring(0, 6);

								int size = 0;
								if (data_5 != null) {
									size = data_5.size();
								}
								// If either card's first six digits match an N_rule prefix, the
								// discounted total is set and the method returns early.
								if (size > 0) {
									for (int i = 0; i < size; i++) {
										key = data_5.get(i);
										if (outcardtemp.equals(key)
												|| incardtemp.equals(key)) {
											// A match charges only the fee times finalrate,
											// truncated: fee 74 at 0.5 adds 37, so totalmoney is
											// 12382 when feeFlag is "0".
											double newTotal = totalamount
													+ (int) (thefee * finalrate);

											if (this.feeFlag.equals("0")) {
												totalmoney = (long) newTotal;
											} else {
												totalmoney = (long) totalamount;
											}
											return;
										}
									}
								}

								// When the out rate is the smaller one (or the rates are equal or
								// both 0), O_rule prefixes are checked against the payer card
								// first, then I_rule prefixes against the payee account.
								if (finalrate == outrate) {
									size = (data_3 != null) ? data_3.size() : 0;
									if (size > 0) {
										for (int i = 0; i < size; i++) {
											key = data_3.get(i);
											if (outcardtemp.equals(key)) {
												double newTotal = totalamount
														+ (int) (thefee * finalrate);
												if (this.feeFlag.equals("0")) {
													totalmoney = (long) newTotal;
												} else {
													totalmoney = (long) totalamount;
												}
												return;
											}
										}
									}

									size = (data_4 != null) ? data_4.size() : 0;
									if (size > 0) {
										for (int i = 0; i < size; i++) {
											key = data_4.get(i);
											if (incardtemp.equals(key)) {
												double newTotal = totalamount
														+ (int) (thefee * finalrate);
												if (this.feeFlag.equals("0")) {
													totalmoney = (long) newTotal;
												} else {
													totalmoney = (long) totalamount;
												}
												return;
											}
										}
									}
								} else {
									// Reached when the in rate is strictly smaller: I_rule is
									// checked against the payee account first, then O_rule against
									// the payer card.
									if (finalrate == inrate) {
										size = (data_4 != null) ? data_4.size() : 0;
										if (size > 0) {
											for (int i = 0; i < size; i++) {
												key = data_4.get(i);
												if (incardtemp.equals(key)) {
													double newTotal = totalamount
															+ (int) (thefee * finalrate);
													if (this.feeFlag
															.equals("0")) {
														totalmoney = (long) newTotal;
													} else {
														totalmoney = (long) totalamount;
													}
													return;
												}
											}
										}

										size = (data_3 != null) ? data_3.size() : 0;
										if (size > 0) {
											for (int i = 0; i < size; i++) {
												key = data_3.get(i);
												if (outcardtemp.equals(key)) {
													double newTotal = totalamount
															+ (int) (thefee * finalrate);
													if (this.feeFlag
															.equals("0")) {
														totalmoney = (long) newTotal;
													} else {
														totalmoney = (long) totalamount;
													}
													return;
												}
											}
										}
									}
								}

								// When no prefix matches, the full fee is used. feeFlag "0" means
								// the payer's total includes the fee.
								if (this.feeFlag.equals("0")) {
									// With fee 74 and amount 12345, feeFlag "0" makes totalmoney
									// 12419; any other flag keeps it at 12345.
									totalmoney = (long) (totalamount + thefee);
								} else {
									totalmoney = (long) totalamount;
								}

							}
						}
					}
				}
			}
		}
	}

	private void decodeError(int resource) {
	}

	/**
	 * Shared reader failure handler: it stops a busy reader, closes the spinner and shows one
	 * fixed toast whatever str holds.
	 */
	private void error(String str) {
		if (cswiperController.getCSwiperState() != CSwiperControllerState.STATE_IDLE) {
			cswiperController.stopCSwiper();
		}
		if (loading != null)
			loading.dismiss();

		Toast.makeText(Scene_Transfer_WithPos.this, "转账助手交互异常，请重新插入",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reader callbacks that drive the flow: plug events, the KSN reply, swipe progress, and single
	 * or batch APDU replies.
	 */
	private class StateChangedListener implements
			CSwiperController.CSwiperStateChangedListener {
		/**
		 * Shown between detecting the swipe and the decode result, which dismisses it.
		 */
		public void onCardSwipeDetected() {
			cardSwipeDetected();
			showDialogInfo("数据解析中...");
		}

		public void onDecodeCompleted(HashMap<String, String> decodeData) {
			decodeCompleted(decodeData);
			if (dialog_info != null) {
				dialog_info.dismiss();
			}
		}

		public void onDecodeError(DecodeResult decodeError) {
			if (decodeError == DecodeResult.DECODE_SWIPE_FAIL) {
				decodeError(R.string.BadSwipe);
			} else if (decodeError == DecodeResult.DECODE_CRC_ERROR) {
				decodeError(R.string.CRCError);
			} else if (decodeError == DecodeResult.DECODE_COMM_ERROR) {
				decodeError(R.string.CommunicationError);
			} else {
				decodeError(R.string.UnknownDecodeError);
			}
		}

		/**
		 * Turns the reader error code into a name and passes it with the message to error. Code -7
		 * is handled on its own: status and info dialogs close, the reader is stopped, the spinner
		 * is dismissed and the same toast is shown.
		 */
		public void onError(int errorState, String errorMessage) {
			String str = "";
			if (errorState == -1) {
				str = "ERROR";
			} else if (errorState == -2) {
				str = "ERROR_FAIL_TO_START";
			} else if (errorState == -3) {
				str = "ERROR_FAIL_TO_GET_KSN";
			} else if (errorState == -4) {
				str = "ERROR_FAIL_TO_GET_FIRMWARE_VERSION";
			} else if (errorState == -5) {
				str = "ERROR_FAIL_TO_GET_BATTERY_VOLTAGE";
			} else if (errorState == -6) {
				str = "ERROR_INVALID_INPUT_DATA";
			} else if (errorState == -7) {
				if (dialog_status != null) {
					dialog_status.dismiss();
				}
				if (dialog_info != null) {
					dialog_info.dismiss();
				}

				if (cswiperController.getCSwiperState() != CSwiperControllerState.STATE_IDLE) {
					cswiperController.stopCSwiper();
				}

				if (loading != null) {
					loading.dismiss();
				}
				Toast.makeText(Scene_Transfer_WithPos.this, "转账助手交互异常，请重新插入",
						Toast.LENGTH_SHORT).show();
				return;
			} else if (errorState == -8) {
				str = "ERROR_FAIL_TO_START_PIN_ENTRY";
			} else if (errorState == -9) {
				str = "ERROR_FAIL_TO_SET_MASTER_KEY";
			} else if (errorState == -10) {
				str = "ERROR_FAIL_TO_RECEIVE_APDU_RESPONSE";
			} else {
				str = "" + errorState;
			}
			error(str + " " + errorMessage);
		}

		/**
		 * A timeout only shows the status dialog; the reader state is left as it is.
		 */
		public void onTimeout() {
			showDialogStatus("操作超时");
		}

		/**
		 * With no card read yet, plugging in restarts the KSN check; once a card has been read,
		 * only the status dialog is closed.
		 */
		public void onDevicePlugged() {
			if (maskedPAN == null || maskedPAN.equals("")) {
				getKsn();
			} else {
				if (dialog_status != null) {
					dialog_status.dismiss();
				}
			}
		}

		public void onDeviceUnplugged() {
			showDialogPluginTipsAnimation();
		}

		public void onInterrupted() {
		}

		public void onNoDeviceDetected() {
			showDialogPluginTipsAnimation();
		}

		public void onWaitingForCardSwipe() {
			showDialogSwipeAnimation();
		}

		public void onWaitingForDevice() {
		}

		/**
		 * Only the first 13 characters of the KSN are sent for the device check; a shorter KSN is
		 * ignored.
		 */
		public void onGetKsnCompleted(String ksn) {
			if (ksn != null && ksn.length() >= 13) {
				startNetworkCheckDeviceUser(ksn.substring(0, 13));
			}
		}

		/**
		 * Handles the three single commands used for long MAC data, advancing tag after each reply
		 * whose last four hex characters are 9000. With 608 hex characters of data, the chunks are
		 * 480 characters (length "F0") and 128 (length "40").
		 */
		public void onApduResponseReceived(String apdu) {
			if (apdu != null) {
				String temp1 = apdu.substring(apdu.length() - 4);
				if (temp1 != null && temp1.equals("9000")) {
					if (tag == 0) {
						tag = 1;
						String tempstr = Integer.toHexString(bodyarray.get(0)
								.length() / 2).toUpperCase();
						if (tempstr.length() < 2) {
							tempstr = "0" + tempstr;
						}

						cswiperController
								.exchangeAPDU("80FA0700" + tempstr
										+ bodyarray.get(0));
					} else if (tag == 1) {
						tag = 2;
						String tempstr = Integer.toHexString(bodyarray.get(1)
								.length() / 2).toUpperCase();
						if (tempstr.length() < 2) {
							tempstr = "0" + tempstr;
						}

						cswiperController
								.exchangeAPDU("80FA0100" + tempstr
										+ bodyarray.get(1));
					} else if (tag == 2) {
						// The third reply carries the MAC, after which the flow branches exactly
						// as the batch MAC branch does.
						mac = apdu.substring(0, apdu.length() - 4)
								.toUpperCase();
						if (deviceinfo != null) {
							buyAction();
						} else {
							networkForCheckCardBind();
						}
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
		 * Routes batch replies by the key the sender used: 1 for field encoding steps (driven by
		 * apduactionid), 2 for the PIN block and 3 for the MAC. Each payload is the reply without
		 * its last four hex characters, upper-cased, accepted only when those four are 9000.
		 */
		public void onBatchApduResponseReceived(
				HashMap<Integer, String> apduResponse) {
			for (Map.Entry<Integer, String> entry : apduResponse.entrySet()) {
				int key = entry.getKey();
				if (key == 1) {
					String apdu = entry.getValue();
					if (apdu != null) {
						String temp1 = apdu.substring(apdu.length() - 4);
						if (temp1 != null && temp1.equals("9000")) {
							// The card number step comes last in the key 1 chain and hands over to
							// the PIN step.
							if (apduactionid == -1) {
								cardNumber = apdu.substring(0, apdu.length() - 4);
								cardNumber = cardNumber.toUpperCase();
								exchangeAPDUWithPin(paypwd_bt.getText()
										.toString().trim());
							} else if (apduactionid == 0) {
								merchantId_encode = apdu.substring(0, apdu.length() - 4);
								merchantId_encode = merchantId_encode.toUpperCase();

								apduactionid = 1;
								exchangeAPDUWithTerminal();
							} else if (apduactionid == 1) {
								terminalId_encode = apdu.substring(0, apdu.length() - 4);
								terminalId_encode = terminalId_encode.toUpperCase();

								apduactionid = 2;
								exchangeAPDUWithCurrency();
							} else if (apduactionid == 2) {
								if (deviceinfo != null) {
									currency_encode = apdu.substring(0, apdu
											.length() - 4);
									currency_encode = currency_encode
											.toUpperCase();
									apduactionid = 3;
									exchangeAPDUWithOrderId();
								} else {
									currency_encode = apdu.substring(0, apdu
											.length() - 4);
									currency_encode = currency_encode
											.toUpperCase();

									apduactionid = 4;
									// Pads totalmoney with leading zeros to 12 characters, so
									// 12382 becomes 000000012382; a value of 12 or more digits is
									// sent as is.
									String temp = "" + totalmoney;
									int len = temp.length();
									int addlen = 12 - len;
									if (addlen > 0) {
										for (int i = 0; i < addlen; i++) {
											temp = "0" + temp;
										}
									}
									exchangeAPDUWithAmount(temp);
								}
							} else if (apduactionid == 3) {
								orderId_encode = apdu.substring(0, apdu
										.length() - 4);
								orderId_encode = orderId_encode.toUpperCase();

								apduactionid = 4;
								String temp = "" + totalmoney;
								int len = temp.length();
								int addlen = 12 - len;
								if (addlen > 0) {
									for (int i = 0; i < addlen; i++) {
										temp = "0" + temp;
									}
								}
								exchangeAPDUWithAmount(temp);
							} else if (apduactionid == 4) {
								amount_encode = apdu.substring(0, apdu.length() - 4);
								amount_encode = amount_encode.toUpperCase();
								// With deviceinfo, the swiped card is encoded next; otherwise the
								// payee account is encoded first (step 5) and then the swiped
								// card.
								if (deviceinfo != null) {
									apduactionid = -1;
									exchangeAPDUWithPan(maskedPAN);
								} else {
									apduactionid = 5;
									exchangeAPDUWithPan(accountNumber);
								}
							} else if (apduactionid == 5) {
								accountNumber2 = apdu.substring(0, apdu.length() - 4);

								accountNumber2 = accountNumber2.toUpperCase();
								apduactionid = -1;
								exchangeAPDUWithPan(maskedPAN);
							}
						} else {
							if (loading != null) {
								loading.dismiss();
							}
							showDialogStatus("数据读取失败");
						}
					}

				} else if (key == 2) {
					String apdu = entry.getValue();
					if (apdu != null) {
						String temp1 = apdu.substring(apdu.length() - 4);
						if (temp1 != null && temp1.equals("9000")) {
							cardPwd = apdu.substring(0, apdu.length() - 4);
							cardPwd = cardPwd.toUpperCase();
							exchangeAPDUWithMac();
						} else {
							if (loading != null) {
								loading.dismiss();
							}
							showDialogStatus("数据读取失败");
						}
					}
				} else if (key == 3) {
					String apdu = entry.getValue();
					if (apdu != null) {
						String temp1 = apdu.substring(apdu.length() - 4);
						if (temp1 != null && temp1.equals("9000")) {
							mac = apdu.substring(0, apdu.length() - 4);
							mac = mac.toUpperCase();
						} else {
							if (loading != null) {
								loading.dismiss();
							}
							showDialogStatus("数据读取失败");
							return;
						}
					}
					if (deviceinfo != null) {
						buyAction();
					} else {
						networkForCheckCardBind();
					}
				}
			}
		}
	}

}
