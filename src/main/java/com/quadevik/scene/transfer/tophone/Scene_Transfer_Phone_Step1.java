/*
 * Checks the mobile number, name and amount, then asks the server for the payee's receiving
 * account before moving on. nextAction shows the loading dialog and sends the request. The reply
 * passes through getResponseResult and the XML parser to parseFinish, which opens
 * Scene_Transfer_Phone_Step2. phone, accountName and amount are kept in fields between the two
 * steps because the reply arrives after nextAction has returned.
 */
package com.quadevik.scene.transfer.tophone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.transfer.tocard.Scene_Transfer_Card_Step1;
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
 * Transfer to a phone number, step 1: payee mobile, name and amount. The payee's default receiving
 * card is looked up by the mobile number; step 2 shows it, or the tips when there is none.
 */
public class Scene_Transfer_Phone_Step1 extends Activity implements ITask,IParser
{
	private ImageButton back_bt;
	private Button next_bt;
	private EditText phone_edit,receivename_edit,amount_edit;
	private CheckBox pay_cb;
	
	private String phone,accountName,amount;
	
	private MyTask mt;
	private Dialog_Loading loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_phone_step1);
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		next_bt=(Button)findViewById(R.id.next_bt);
		next_bt.setOnClickListener(clickListenter);
		phone_edit=(EditText)findViewById(R.id.phone_edit);
		receivename_edit=(EditText)findViewById(R.id.receivename_edit);
		amount_edit=(EditText)findViewById(R.id.amount_edit);
		pay_cb=(CheckBox)findViewById(R.id.pay_cb);
	}
	
	View.OnClickListener clickListenter=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) 
		{
			if(view==back_bt)
				finish();
			else if(view==next_bt)
				nextAction();
		}
	};
	
	private void nextAction()
	{
		// Spaces are stripped before Utils.checkPhone sees the number.
		phone=phone_edit.getText().toString().replaceAll(" ", "");
		accountName=receivename_edit.getText().toString().trim();
		// The amount is parsed up front but reported only after the phone and name checks pass; as
		// on the other transfer screens, it is in whole cents.
		amount=Scene_Transfer_Card_Step1.toCents(amount_edit.getText().toString());
		if(!Utils.checkPhone(phone))
			Toast.makeText(this, "请输入正确的收款人手机号", Toast.LENGTH_SHORT).show();
		else if(accountName.length()<2)
			Toast.makeText(this, "请输入收款人姓名！", Toast.LENGTH_SHORT).show();
		else if(amount==null)
			Toast.makeText(this, "请输入正确的转账金额", Toast.LENGTH_SHORT).show();
		else
		{
			//查询收款人的默认收款银行卡
			String temp=new String(NetBodyContent.PaymentAccountInfoSearchRequestInfo);
			temp=temp.replaceFirst("userIdReplace", GlobalInfo.userId);
			temp=temp.replaceFirst("mobileNumberReplace", phone);
			// The name is free text, so quoteReplacement stops a dollar sign or backslash in it
			// from being read as a group reference by replaceFirst. The phone has already passed
			// checkPhone, and the user id is inserted as it is.
			temp=temp.replaceFirst("accountNameReplace", Matcher.quoteReplacement(accountName));
			// Showing the dialog first lets its cancel listener stop the task started next.
			showLoading();
			mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
			mt.execute();
		}
	}
	
	@Override
	public void getResponseResult(String responseStr) 
	{
		if (loading != null) 
			loading.dismiss();
		if (responseStr != null)
		{
			// The reply format matches the card screen: flag "1" with an encoded payload at index
			// 1, flag "0" with an encoded message at index 2, and anything else ignored.
			String result[] = responseStr.split("\\|");
			if (result[0].equals("1")) 
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			} 
			else if (result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				Toast.makeText(this, result[2], Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void preExecute() 
	{
	}
	
	private void showLoading() 
	{
		if (loading == null) 
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface arg0) 
				{
					if (mt != null) 
					{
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
	public void parseFinish(Object obj) 
	{
		if(obj!=null)
		{
			HashMap<String, Object> map=(HashMap<String, Object>)obj;
			String application=(String)map.get("application");
			String respCode=(String)map.get("respCode");
			// Only "000000" counts as success; otherwise the server's respDesc is shown and no
			// screen opens.
			if (respCode!= null&&respCode.trim().equals("000000"))
			{
				// Replies for any other application are ignored.
				if(application.trim().equals("PaymentAccountInfoSearch.Rsp"))
				{
					String accountNumber=(String)map.get("accountNumber");
					// Step 2 shows the tips instead of the card when the number is empty; it must
					// never be null there.
					if(accountNumber==null)
						accountNumber="";
					Intent intent=new Intent();
					// Phone transfers send type "4", where the card, passbook and public screens
					// send "1", "2" and "3".
					intent.putExtra("accountType", "4");
					intent.putExtra("phone", phone);
					intent.putExtra("accountName", accountName);
					intent.putExtra("accountNumber", accountNumber);
					// Passed on as found in the reply, so it may be null.
					intent.putExtra("bankCode", (String)map.get("bankCode"));
					// Unlike openStep2, this intent carries no title or freeTimes but does add the
					// phone number.
					intent.putExtra("amount", amount);
					//"0": 手续费由付款人承担
					intent.putExtra("feeFlag", pay_cb.isChecked()?"0":"1");
					intent.setClass(this, Scene_Transfer_Phone_Step2.class);
					// This screen stays open, so backing out of step 2 returns to the filled form.
					startActivity(intent);
				}
			}
			else
				Toast.makeText(this, (String)map.get("respDesc"), Toast.LENGTH_LONG).show();
			// The shared parse results are cleared after every reply.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	@Override
	public void cancelNetwork() 
	{
		// Dismisses the dialog and forgets the task.
		if (loading != null) 
			loading.dismiss();
		mt = null;
	}
}
