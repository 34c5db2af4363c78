/*
 * Shows a device purchase for confirmation, sends a pre-order request and routes the accepted
 * order to a payment screen. onCreate reads the receiver details, the unit price and the black and
 * white counts from the intent extras. It then turns amount into the order total in cents and
 * keeps deviceNum as the number of devices. A pay button calls startNetworkPreOrder, which records
 * payType, fills the request template and runs a MyTask with this activity as its ITask callback.
 * getResponseResult decodes a successful reply and hands it to XmlParser with this activity as
 * IParser, and parseFinish picks the payment screen from payType and payflag.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.transfer.Scene_Transfer_WithPos;
import com.quadevik.scene.transfer.Scene_Transfer_WithoutCard;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * 购买设备的设备信息确认页面
 */
public class Scene_BuyDevice extends Activity  implements ITask, IParser{

	private TextView name_text; //收货人姓名
	private TextView address_text; //收货人地址
	private TextView phone_text; //收货人手机号
	private TextView ps_text; //备注
	private TextView count_text; //购买设备数(黑色+白色)
	private ImageButton confirm1_bt; //无卡支付
	private ImageButton confirm2_bt; //pos机
	private ImageButton confirm3_bt; //信用卡支付
	private ImageButton back_bt; //返回按钮
	private TextView amount_text; //总价
	
	/**
	 * Holds the unit price in cents from the intent until onCreate replaces it with the order
	 * total in cents, which parseFinish passes on.
	 */
	private String amount; //总的价格
	private int deviceNum; //黑色设备数量+白色设备数量
    private MyTask mt;
    private Dialog_Loading loading;
    private String deviceId; //设备ID
    private String payType; //支付方式1：无卡或信用卡支付 2：pos支付
    /**
     * Tells apart the two buttons that both send pay type "1": 0 means payment without a card and
     * 1 means credit card. The POS button leaves it unchanged.
     */
    private int payflag;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// After the activity is recreated, a logged-out user is sent to Scene_Main, but this
		// activity is not finished here.
		if(!GlobalInfo.isLogined){
			Intent intent = new Intent();
			intent.setClass(this, Scene_Main.class);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_buydevice);
		
		initView();
		
		Bundle bd = getIntent().getExtras();
		if(bd != null){
			deviceId = bd.getString("deviceId"); 
			amount = bd.getString("amount"); 
			String name = bd.getString("name");
			String address = bd.getString("address");
			String phone = bd.getString("phone");
			String ps = bd.getString("ps");
			String blackcount = bd.getString("blackcount");
			String whitecount = bd.getString("whitecount");
			if(name!=null)
			{
				name_text.setText(name);
			}
			if(address!=null)
			{
				address_text.setText(address);
			}
			if(phone!=null)
			{
				phone_text.setText(phone);
			}
			if(ps!=null)
			{
				ps_text.setText(ps);
			}
			
			// Each colour adds unit price times its count to the total. Scene_BuyEntry always
			// sends both counts, so both branches run. With unit price "19900", black "2" and
			// white "1", the total is 39800 + 19900 = 59700, deviceNum is 3 and the text reads "黑色
			// (2) 个,白色 (1) 个".
			StringBuffer sb = new StringBuffer();
			long amounttemp = 0;
			if(blackcount!=null)
			{
				sb.append("黑色 (");
				sb.append(blackcount);
				sb.append(") 个");
				long temp = Long.valueOf(amount);
				temp *= Integer.valueOf(blackcount);
				amounttemp += temp;
				deviceNum += Integer.valueOf(blackcount);
			}
			if(whitecount!=null)
			{
				if(blackcount!=null)
					sb.append(",");
				sb.append("白色 (");
				sb.append(whitecount);
				sb.append(") 个");
				long temp = Long.valueOf(amount);
				temp *= Integer.valueOf(whitecount);
				amounttemp += temp;
				deviceNum += Integer.valueOf(whitecount);
			}
			// From here on, amount holds the total rather than the unit price.
			amount = "" + amounttemp;

			count_text.setText(sb.toString());
			// Splits the cents into whole units and a two-digit fraction, so 59700 shows as
			// "597.00" and 59705 as "597.05".
			String last = String.format("%02d", amounttemp%100);
			amount_text.setText("" + amounttemp/100 + "." + last);
			
		}
	}
	
	private void initView(){
		confirm1_bt = (ImageButton)findViewById(R.id.confirm1_bt);
		confirm2_bt = (ImageButton)findViewById(R.id.confirm2_bt);
		confirm3_bt = (ImageButton)findViewById(R.id.confirm3_bt);
		confirm1_bt.setOnClickListener(clickListenter);
		confirm2_bt.setOnClickListener(clickListenter);
		confirm3_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		name_text = (TextView)findViewById(R.id.name_text);
		address_text = (TextView)findViewById(R.id.address_text);
		phone_text = (TextView)findViewById(R.id.phone_text);
		ps_text = (TextView)findViewById(R.id.ps_text);
		count_text = (TextView)findViewById(R.id.count_text);
		amount_text = (TextView)findViewById(R.id.amount_text);
	}

	/**
	 * confirm1 and confirm3 both request pay type "1" and differ only in payflag, which
	 * parseFinish reads once the reply arrives. confirm2 requests "2" for POS.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if(v == confirm1_bt) {
				startNetworkPreOrder("1");
				payflag = 0;
			} else if(v == confirm2_bt) {
				startNetworkPreOrder("2");
			} else if(v == confirm3_bt) {
				startNetworkPreOrder("1");
				payflag = 1;
			}
		}
	};
	
    private void startNetworkPreOrder(String type){
        payType = type;
        
        // Copies the request template and replaces each placeholder once. A logged-out user gets
        // an empty user ID.
        String temp = new String(NetBodyContent.PreOrderRequestInfo);
    	if(GlobalInfo.isLogined)
    		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
    	else
    		temp = temp.replaceFirst("userIdReplace", "");
    	temp = temp.replaceFirst("deviceIdReplace", deviceId);
    	// quoteReplacement keeps any $ or \ typed in the name, address or remark literal, because
    	// replaceFirst would otherwise read them as group references.
    	temp = temp.replaceFirst("contactNameReplace", Matcher.quoteReplacement(name_text.getText().toString().trim()));
    	temp = temp.replaceFirst("contactAddressReplace", Matcher.quoteReplacement(address_text.getText().toString().trim()));
    	temp = temp.replaceFirst("contactMobilePhoneReplace", phone_text.getText().toString().trim())
    			.replaceFirst("payTypeReplace", type);
    	temp = temp.replaceFirst("remarkReplace", Matcher.quoteReplacement(ps_text.getText().toString()));
    	temp = temp.replaceFirst("numReplace", ""+deviceNum);
    	
    	// The XML header is prepended, and Utils.getEncodeInfo encodes the whole body before the
    	// task sends it to GlobalInfo.baseUrl.
    	showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, 
				Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), 
				Scene_BuyDevice.this);
		mt.execute();
    }

	@Override
	public void getResponseResult(String responseStr) {
		if(loading!=null)
			loading.dismiss();
		if(responseStr!=null){
			// The reply is split on "|" with a status first. Status "1" carries an encoded XML
			// body in the second field, and "0" carries an encoded error message in the third. Any
			// other status is ignored.
			String[] result = responseStr.split("\\|");
			if(result!=null && result[0].equals("1")){
				
				result[1] = Utils.getdecodeInfo(result[1]);
				
				// Passes this activity as the IParser that takes the parsed map in parseFinish.
				new XmlParser(result[1], this);
			}
			else if(result!=null && result[0].equals("0")){
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}
		else{
			// A null response is treated as a failed connection.
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showDialogFail(String title, String info){
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * ITask callback: closes the loading dialog and drops the task reference.
	 */
	@Override
	public void cancelNetwork() {
		if(loading!=null)
			loading.dismiss();
		mt = null;
	}

	@Override
	public void preExecute() {
	}
	
	/**
	 * Creates the loading dialog once and reuses it. Touches outside do not close it, but
	 * cancelling it, for example with the back key, cancels the running task.
	 */
	private void showLoading(){
		if (loading == null) {
			loading = new Dialog_Loading(Scene_BuyDevice.this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dia) {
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
	 * Reads the parsed reply as a HashMap. A payment screen opens only when respCode is "000000"
	 * and application is "PreOrder.Rsp". That screen gets the order ID, submit time, merchant,
	 * terminal, currency, the total in cents and the device text.
	 */
	@Override
	public void parseFinish(Object obj) {
		if (obj != null) {
			String application = (String)(((HashMap)obj).get("application"));
			String respCode = (String)(((HashMap)obj).get("respCode"));
			if(respCode!=null && respCode.trim().equals("000000")) {
				if (application != null && application.trim().equals("PreOrder.Rsp")) {
					String orderId = (String)(((HashMap)obj).get("orderId"));
					String submitTime = (String)(((HashMap)obj).get("submitTime"));
					String merchantId = (String)(((HashMap)obj).get("merchantId"));
					String terminalId = (String)(((HashMap)obj).get("terminalId"));
					String currency = (String)(((HashMap)obj).get("currency"));
					
					Intent intent = new Intent();
					intent.putExtra("orderId", orderId);
					intent.putExtra("submitTime", submitTime);
					intent.putExtra("merchantId", merchantId);
					intent.putExtra("terminalId", terminalId);
					intent.putExtra("currency", currency);
					intent.putExtra("amount", amount);
					intent.putExtra("title", "购买设备");
					intent.putExtra("deviceinfo", count_text.getText().toString());
					// Pay type "1" goes to Scene_Transfer_WithoutCard when payflag is 0 and to
					// Scene_BuyWithCreditCard otherwise. Type "2" goes to Scene_Transfer_WithPos.
					if(payType!=null && payType.equals("1"))
					{
						if (payflag == 0) {
							// 无卡支付
							intent.setClass(Scene_BuyDevice.this, Scene_Transfer_WithoutCard.class);
						} else {
							// 信用卡支付
							intent.setClass(Scene_BuyDevice.this, Scene_BuyWithCreditCard.class);
						}
						
						startActivity(intent);
					}
					else if(payType!=null && payType.equals("2"))
					{
						//启动pos支付
						intent.putExtra("amount", amount);
						intent.setClass(Scene_BuyDevice.this, Scene_Transfer_WithPos.class);
						
						startActivity(intent);
					}
				}
			}
			else{
				// Any other response code shows the server's respDesc as a long toast.
				String respDesc = (String)(((HashMap)obj).get("respDesc"));
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			
			// Clears the shared parser data after every non-null result, whether it succeeded or
			// not.
			GlobalInfo.xmlParserData.clear();
		}
	}

}
