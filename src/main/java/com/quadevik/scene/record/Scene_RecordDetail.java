/*
 * Shows the details of one transaction record and lets the user save a screenshot of it, share
 * that screenshot to WeChat, or delete the record. When the launching intent carries a non-empty
 * tradeTypeInfo extra, onCreate fills the views straight from the extras; otherwise onStart sends
 * one TransDetail request keyed by transId. Replies arrive in getResponseResult, which decodes
 * them and hands the XML to XmlParser; parseFinish then either fills the views through setContent
 * or, for a delete reply, marks the record list for refresh and closes the screen. Both requests
 * share the mt task and the loading dialog.
 */
package com.quadevik.scene.record;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.others.Dialog_MsgInfo;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.HashMap;

/**
 * Acts as its own network callback (ITask), XML parse callback (IParser) and menu dialog delegate,
 * so every asynchronous result lands back on this instance.
 */
public class Scene_RecordDetail extends Activity implements
		ITask, IParser, Dialog_MsgInfo.Delegate{
	
	private IWXAPI wxapi;
	private LinearLayout reason_layout;
	private TextView reason_text;
	private ImageButton back_bt;
	private TextView type_text;	// 类型
	private TextView result_text;	// 结果
	private TextView amount_text;	// 金额
	private TextView fee_text;	// 手续费
	/**
	 * The "in" views describe the receiving account and the "out" views the paying account.
	 */
	private TextView realnamein_text;
	private TextView banknamein_text;
    private TextView cardnumin_text;
	private TextView realnameout_text;
	private TextView banknameout_text;
    private TextView cardnumout_text;
    private ImageView banklogoin_img;
    private ImageView banklogoout_img;
    private TextView title_text;
	private TextView time_text;	// 交易时间
	private TextView transid_text;	// 订单号
	// 按钮
	private Button more_bt;
	
	// 布局
	private LinearLayout content_layout;	// 内容
	private RelativeLayout accountin_layout;
	private LinearLayout transid_layout;
	
	private String transId;		// 交易id
	private String tradeTypeInfo;	// 交易类型
	/**
	 * The fields from here to causeOfFail are filled only by parseFinish from the detail response;
	 * setContent then overwrites amount, fee and both card numbers with their display text.
	 */
	private String amount;	// 金额
	private String tradeType;	// 交易类型
	private String transTime;	// 交易时间
	private String transStatus;	// 交易状态
	/**
	 * Holds the display label that parseFinish derives from the raw transStatus code.
	 */
	private String status;	// 交易状态
	private String fee;	// 手续费
	private String intoName;	// 收款人
	private String outBankName;	// 付款银行
	private String outBankNumber;	// 付款账号
	private String intoBankName;	// 收款银行
	private String intoBankNumber;	// 收款账号
	private String transSerial;	// 银行订单号
    private String causeOfFail;
    private TextView odd_text;
	
	private Dialog_Loading loading;
	/**
	 * The single running request; each new request replaces it, and it is cleared when the request
	 * is cancelled.
	 */
	private MyTask mt;
	private Dialog_MsgInfo msginfo;
	
	/**
	 * Together with needGetDetail this limits the detail request to the first onStart after an
	 * onCreate that found no record in the extras.
	 */
	private boolean isfirst = true;
	private boolean needGetDetail = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because every findViewById there looks up views
		// in it.
		setContentView(R.layout.scene_recorddetail);
		initView();
		
		Bundle bd=this.getIntent().getExtras();
		// Without extras the screen is neither filled nor queued for a request, since
		// needGetDetail stays false.
		if(bd != null) {
			transId = bd.getString("transId");
			String tradeTypeStr = bd.getString("tradeTypeInfo");
			if(tradeTypeStr != null && !tradeTypeStr.isEmpty()) {
				String titleName = bd.getString("titleName");
				if(titleName != null && !titleName.isEmpty()) {
					title_text.setText(titleName);
				}
				String amountstr = bd.getString("amount");
				tradeType = bd.getString("tradeType");
				String transTimeStr = bd.getString("transTime");
				String transStatusStr = bd.getString("transStatus");
				String feeStr = bd.getString("fee");
				String intoNameStr = bd.getString("intoName");
				String outBankNameStr = bd.getString("outBankName");
				String outBankNumberStr = bd.getString("outBankNumber");
				String intoBankNameStr = bd.getString("intoBankName");
				String intoBankNumberStr = bd.getString("intoBankNumber");
				String transSerialStr = bd.getString("transSerial");
				String causeOfFailStr = bd.getString("causeOfFail");
                if(amountstr != null) {
                    // This amount already carries its decimal point, so it is split rather than
                    // converted from cents: "12.5" shows "12" and ".5", and "12" shows "12" and
                    // ".00".
                    String[] moneyarray = amountstr.split("\\.");
                    if(moneyarray != null && moneyarray.length>0) {
                        amount_text.setText(moneyarray[0]);
                        if(moneyarray.length>1) {
                            odd_text.setText("."+moneyarray[1]);
                        } else {
                            odd_text.setText(".00");
                        }
                    }

                }
				/**交易id*/
				 if(transId == null) {
					 transId = "";
				 }

				 if(transTimeStr == null) {
					 transTimeStr = "";
				 }
				 if(transStatusStr == null) {
					 transStatusStr = "";
				 } else if(transStatusStr.equals("成功")){
					transStatusStr = "交易成功";
				}else if(transStatusStr.equals("失败")) {
					transStatusStr = "交易失败";
				}
				 if(feeStr == null || feeStr.isEmpty()) {
					 feeStr = "0";
				 }
				// The fee extra is in cents: "5" shows "0.05" and "150" shows "1.50". A
				// non-numeric value throws NumberFormatException.
				long feetemp = Long.valueOf(feeStr);
				String lastfee = String.format("%02d", feetemp%100);
				fee_text.setText(feetemp/100+"."+lastfee);
				 if(intoNameStr == null) {
					 intoNameStr = "";
				 }
				 if(outBankNameStr == null) {
					 outBankNameStr = "";
				 }
				 if(outBankNumberStr == null) {
					 outBankNumberStr = "";
				 } else {
					 outBankNumberStr = Utils.formatCardNumberWithStarSpace(outBankNumberStr);
				 }
				 if(intoBankNameStr == null) {
					 intoBankNameStr = "";
				 }
				 if(intoBankNumberStr == null) {
					 intoBankNumberStr = "";
				 } else {
					 // A receiving account given as "phone|card" shows the formatted phone with
					 // the masked card in parentheses. Otherwise a value longer than 11 characters
					 // is masked as a card, and an 11-character or shorter value is formatted as a
					 // phone number.
					 String[] array = intoBankNumberStr.split("\\|");
					 if(array != null && array.length == 2) {
						 String str1 = array[0];
						 str1 = Utils.phoneNumber(str1);
						 String str2 = array[1];
						 str2 = Utils.formatCardNumberWithStarSpace(str2);
						 intoBankNumberStr = str1+" ("+str2+")";
					 } else {
						 if(intoBankNumberStr.length() > 11) {
							 intoBankNumberStr = Utils.formatCardNumberWithStarSpace(intoBankNumberStr);
						 } else {
							 intoBankNumberStr = Utils.phoneNumber(intoBankNumberStr);
						 }
					 }
				 }

				 // 设置银行logo
				 String bankcodeout = bd.getString("bankCodeOut");
				// The logo lookup tries three Utils tables in turn. The first non-zero resource id
				// wins, and if all three return 0 the layout's own background is kept.
				if(bankcodeout != null) {
					int resid = Utils.bankIconListCheck(bankcodeout);
					if(resid == 0) {
						resid = Utils.getPublicBankIcon(bankcodeout);
					}
					if(resid == 0) {
						resid = Utils.getOutoBankIcon(bankcodeout);
					}
					if(resid > 0) {
						banklogoout_img.setBackgroundResource(resid);
					}
				}
				 // An empty receiving account hides the whole receiving block, and its logo is not
				 // looked up.
				 if(intoBankNumberStr.isEmpty()) {
					accountin_layout.setVisibility(View.GONE);
				 } else {
					 String bankcodein = bd.getString("bankCodeIn");
					 if(bankcodein != null) {
						 int resid = Utils.bankIconListCheck(bankcodein);
						 if(resid == 0) {
							 resid = Utils.getPublicBankIcon(bankcodein);
						 }
						 if(resid == 0) {
							 resid = Utils.getOutoBankIcon(bankcodein);
						 }
						 if(resid > 0) {
							 banklogoin_img.setBackgroundResource(resid);
						 }
					 }
				}
				if(transSerialStr == null) {
					transSerialStr = "";
				}
				// The failure-reason row is made visible only when a non-empty cause is given.
				if(causeOfFailStr != null && !causeOfFailStr.isEmpty()) {
					reason_layout.setVisibility(View.VISIBLE);
					reason_text.setText(causeOfFailStr);
				}

				 type_text.setText(tradeTypeStr);
				 result_text.setText(transStatusStr);
				 realnamein_text.setText(intoNameStr);
				 if(intoNameStr.isEmpty()) {
					realnamein_text.setVisibility(View.GONE);
				 }
				 banknamein_text.setText(intoBankNameStr);
				 if(intoBankNameStr.isEmpty()) {
					 banknamein_text.setVisibility(View.GONE);
				 }
				 cardnumin_text.setText(intoBankNumberStr);
				 // The paying-side name is always blanked and hidden in this path.
				 realnameout_text.setText("");
				 realnameout_text.setVisibility(View.GONE);
				 banknameout_text.setText(outBankNameStr);
				 if(outBankNameStr.isEmpty()) {
					 banknameout_text.setVisibility(View.GONE);
				 }
				 cardnumout_text.setText(outBankNumberStr);
				 time_text.setText(transTimeStr);
				 transid_text.setText(transSerialStr);
				 if(transSerialStr.isEmpty()) {
				 	transid_layout.setVisibility(View.GONE);
				 }
				 // Content and the more button are revealed only after every view has been filled.
				 content_layout.setVisibility(View.VISIBLE);
				 more_bt.setVisibility(View.VISIBLE);
			} else {
				// With no record in the extras, the detail is fetched in onStart using the transId
				// read above.
				needGetDetail = true;
			}
		}
	}

	/**
	 * Binds every view, attaches the shared click listener to the back and more buttons, and
	 * registers the WeChat API.
	 */
	private void initView() {
		more_bt = (Button)findViewById(R.id.more_bt);
		more_bt.setOnClickListener(clickListenter);
		reason_layout = (LinearLayout)findViewById(R.id.reason_layout);
		reason_text = (TextView)findViewById(R.id.reason_text);
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		type_text = (TextView)findViewById(R.id.type_text);
		result_text = (TextView)findViewById(R.id.result_text);
		amount_text = (TextView)findViewById(R.id.amount_text);
		fee_text = (TextView)findViewById(R.id.fee_text);
		realnamein_text = (TextView)findViewById(R.id.realnamein_text);
		banknamein_text = (TextView)findViewById(R.id.banknamein_text);
		cardnumin_text = (TextView)findViewById(R.id.cardnumin_text);
		realnameout_text = (TextView)findViewById(R.id.realnameout_text);
		banknameout_text = (TextView)findViewById(R.id.banknameout_text);
		cardnumout_text = (TextView)findViewById(R.id.cardnumout_text);
		time_text = (TextView)findViewById(R.id.time_text);
		transid_text = (TextView)findViewById(R.id.transid_text);
		content_layout = (LinearLayout)findViewById(R.id.content_layout);
		accountin_layout = (RelativeLayout)findViewById(R.id.accountin_layout);
		transid_layout = (LinearLayout)findViewById(R.id.transid_layout);
		odd_text = (TextView)findViewById(R.id.odd_text);
		banklogoin_img = (ImageView)findViewById(R.id.banklogoin_img);
		banklogoout_img = (ImageView)findViewById(R.id.banklogoout_img);
		title_text = (TextView)findViewById(R.id.title_text);
		initWeixin();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the screen; both flags are cleared before the request so
		// it is sent only once.
		if(isfirst && needGetDetail) {
			needGetDetail = false;
			isfirst = false;
			startNetworkTransDetail();
		}
	}
	
	/**
	 * Fills the views from the network detail fields. Unlike the extras path, it hides no empty
	 * rows and sets no bank logos, and it formats card numbers with Utils.formatCardNumber. It
	 * relies on parseFinish having set status first.
	 */
	private void setContent() {
		
		content_layout.setVisibility(View.VISIBLE);
		more_bt.setVisibility(View.VISIBLE);

		if(amount == null || amount.isEmpty()) {
		 amount = "0";
		 }
		// In the network detail the amount is in cents. For example "1234" shows as "12.34",
		// "1230" as "12.30", and an empty or missing value as "0.00". A non-numeric value throws
		// NumberFormatException.
		long amountvalue = Long.valueOf(amount);
		amount = amountvalue/100 + "." + String.format("%02d", amountvalue%100);

		if(tradeTypeInfo == null) {
			tradeTypeInfo = "";
		}


		if(transId == null) {
			transId = "";
		}

		if(transTime == null) {
			transTime = "";
		}


		if(fee == null || fee.isEmpty()) {
			fee = "0";
		 }
		long feevalue = Long.valueOf(fee);
		// Same cents conversion as the amount: "205" becomes "2.05".
		fee = feevalue/100 + "." + String.format("%02d", feevalue%100);

		if(intoName == null) {
			intoName = "";
		}
		if(outBankName == null) {
			outBankName = "";
		}
		if(outBankNumber == null) {
			outBankNumber = "";
		} else {
			outBankNumber = Utils.formatCardNumber(outBankNumber);
		}
		if(intoBankName == null) {
			intoBankName = "";
		}
		if(intoBankNumber == null) {
			intoBankNumber = "";
		} else {
			intoBankNumber = Utils.formatCardNumber(intoBankNumber);
		}

		if(transSerial == null) {
			transSerial = "";
		}
		if(causeOfFail != null && !causeOfFail.isEmpty()) {
			reason_layout.setVisibility(View.VISIBLE);
			reason_text.setText(causeOfFail);
		}
		type_text.setText(tradeTypeInfo);
		 result_text.setText(status);
		 amount_text.setText(amount);
		fee_text.setText(fee);
		realnamein_text.setText(intoName);
		banknamein_text.setText(intoBankName);
		cardnumin_text.setText(intoBankNumber);
		realnameout_text.setText("");
		banknameout_text.setText(outBankName);
		cardnumout_text.setText(outBankNumber);
		time_text.setText(transTime);
		transid_text.setText(transSerial);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by object identity.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == back_bt) {
				finish();
			} else if(v == more_bt) {
				showMoreDialog();
			}
		}
	};

	private void showMoreDialog() {
		// The menu dialog is created once, on first use, and reused afterwards.
		if(msginfo == null) {
			msginfo = new Dialog_MsgInfo(this);
			msginfo.delegate = this;
		}
		msginfo.show();
	}

	@Override
	public void dialogPressed(int index) {
		// Index 0 saves a screenshot to the device gallery with an empty title and description,
		// index 1 shares a screenshot to WeChat, and index 2 deletes the record; any other index
		// is ignored. Each branch dismisses the menu before acting.
		if(index == 0) {
			msginfo.dismiss();
			Bitmap bmp = Utils.takeScreenShot(this);
			if(bmp!=null){
				MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "", "");
				Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
			}
		} else if(index == 1) {
			msginfo.dismiss();
			Bitmap bmp = Utils.takeScreenShot(this);
			if(bmp!=null){
				weixinAction(bmp);
			}

		} else if(index == 2) {
			msginfo.dismiss();
			startNetworkDeleteTrans();
		}
	}

	// 查询交易详情
	private void startNetworkTransDetail() {
		// The request template is copied, and its placeholders are then filled with the current
		// user and transaction ids.
		String temp = new String(NetBodyContent.TransDetailRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("transIdReplace", transId);
		
		showLoading();
		// The body is the XML header followed by the filled template, encoded by
		// Utils.getEncodeInfo; the reply comes back through getResponseResult.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}

	// 删除交易
	private void startNetworkDeleteTrans() {
		String temp = new String(NetBodyContent.DeleteTransRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("transIdReplace", transId);
		// tradeType comes either from the intent extras or from the detail response. It is the
		// value the delete request is keyed on together with transId; a record without one sends
		// it empty.
		temp = temp.replaceFirst("tradeTypeReplace", tradeType == null ? "" : tradeType);

		showLoading();
		// The delete reply follows the same path and is told apart from a detail reply in
		// parseFinish by its application name.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still running is cancelled and its loading dialog closed with the screen.
		if(mt != null) {
			mt.cancel(true);
		}
		if(loading != null) {
			loading.dismiss();
		}
	}

	//////////////////////// 数据访问处理 //////////////////////////////////////////////////
	@Override
	public void getResponseResult(String responseStr) {
		// A non-null reply has the form "flag|payload|message". Flag "1" means the payload is
		// encoded XML, which is decoded and parsed, with the result delivered to parseFinish. Flag
		// "0" means the third field holds encoded error text, which is shown. Any other flag is
		// ignored, and a null reply is reported as a network failure.
		if(loading != null) {
			loading.dismiss();
		}
		if(responseStr != null) {
			String[] result = responseStr.split("\\|");
			if(result != null && result[0].equals("1")) {
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			} else if(result != null && result[0].equals("0")){
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		} else {
			Toast.makeText(this, "网络连接失败，请稍后再试...",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialogFail(String title, String info) {
		// Only the info text is shown, as a short toast.
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork() {
		if(loading != null) {
			loading.dismiss();
		}
		// Dropping the reference keeps onDestroy from cancelling a task that has already ended.
		mt = null;
	}

	@Override
	public void preExecute() {
	}


	private void showLoading() {
		if(loading == null) {
			loading = new Dialog_Loading(this);
			// Touching outside does not close the dialog; only a back-press cancel does, and that
			// also cancels the running request.
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					if(mt != null) {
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
		if(obj != null) {
			// The parse result is a HashMap of response fields keyed by name; respCode "000000",
			// after trimming, marks success.
			String application = (String) ((HashMap)obj).get("application");
			String respCode = (String) ((HashMap)obj).get("respCode");
			if(respCode!=null&&respCode.trim().equals("000000")){

				if(application!=null&&application.trim().equals("DeleteTrans.Rsp")) {
					// Sets a global flag so the record list reloads after this record is deleted.
					GlobalInfo.needreflashrecord = true;
					finish();
				} else if(application!=null&&application.trim().equals("TransDetail.Rsp")){
					amount = (String) ((HashMap)obj).get("amount");
					tradeType = (String) ((HashMap)obj).get("tradeType");
					transId = (String) ((HashMap)obj).get("transId");
					transTime = (String) ((HashMap)obj).get("transTime");
					transStatus = (String) ((HashMap)obj).get("transStatus");
					fee = (String) ((HashMap)obj).get("fee");
					intoName = (String) ((HashMap)obj).get("intoName");
					Log.i("==intoName", String.valueOf(intoName));
					outBankName = (String) ((HashMap)obj).get("outBankName");
					outBankNumber = (String) ((HashMap)obj).get("outBankNumber");
					intoBankName = (String) ((HashMap)obj).get("intoBankName");
					intoBankNumber = (String) ((HashMap)obj).get("intoBankNumber");
					transSerial = (String) ((HashMap)obj).get("transSerial");
					causeOfFail = (String) ((HashMap)obj).get("causeOfFail");

					// The numeric trade type is mapped to its label, and any code not listed is
					// shown as a phone-number transfer. A record without a tradeType gets no label.
					if(tradeType == null) {
						tradeTypeInfo = "";
					} else if(tradeType.equals("-1")) {
						tradeTypeInfo = "购买设备";
					} else if(tradeType.equals("1")) {
						tradeTypeInfo = "转账到银行卡";
					} else if(tradeType.equals("2")) {
						tradeTypeInfo = "转账到存折";
					} else if(tradeType.equals("3")) {
						tradeTypeInfo = "转账到对公账户";
					} else if(tradeType.equals("5")) {
						tradeTypeInfo = "见面付";
					} else if(tradeType.equals("9")) {
						tradeTypeInfo = "信用卡还款";
					} else {
						tradeTypeInfo = "手机号转账";
					}

					// The numeric status is mapped to its label, and any code not listed is shown
					// as still processing. A record without a status gets none.
					if(transStatus == null) {
						status = "";
					} else if(transStatus.equals("1")) {
						status = "交易成功";
					} else if(transStatus.equals("2")) {
						status = "交易失败";
					} else if(transStatus.equals("4")) {
						status = "已退款";
					} else if(transStatus.equals("5")) {
						status = "退款中";
					} else if(transStatus.equals("6")) {
						status = "退款失败";
					} else {
						status = "处理中";
					}
					setContent();
				}
			} else {
				String respDesc = (String) ((HashMap)obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// Parsed data kept in GlobalInfo is cleared after each non-null reply, whether it
			// succeeded or failed.
			GlobalInfo.xmlParserData.clear();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent makes later getIntent calls return it; its extras are not read
		// again here.
		this.setIntent(intent);
		initWeixin();
	}

	private void initWeixin() {
		// The WeChat API object is created and registered once per activity instance.
		if(wxapi == null) {
			wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
			wxapi.registerApp("YOUR_WECHAT_APP_ID");
		}
	}

	private void weixinAction(Bitmap bmp) {

		if(wxapi != null){

			// The full screenshot becomes the shared image, and a thumbnail made by Utils from a
			// copy of it fills thumbData.
			WXImageObject wxPic = new WXImageObject(bmp);
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = wxPic;
			//设置图片缩略图
			final Bitmap thumb = Bitmap.createBitmap(bmp);
			msg.thumbData = Utils.bmpToByteArray(Utils.createBitmapThumbnail(thumb), true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the request's transaction id, and
			// WXSceneSession sends the image to a chat session rather than a moments feed.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;

			wxapi.sendReq(req);

		}
	}
}
