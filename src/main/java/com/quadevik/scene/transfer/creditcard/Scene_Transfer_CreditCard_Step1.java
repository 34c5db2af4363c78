/*
 * Validates the card number, its confirmation, the amount and the agreement box, and shows a toast
 * for the first check that fails. It then sends a pre-order with the user id and card number,
 * showing a cancellable loading dialog. A successful CreditCardPreOrder reply opens
 * Scene_Transfer_CreditCard_Step2. The Intent carries the server's order fields plus the card
 * number and the amount in cents, both kept from nextAction.
 */
package com.quadevik.scene.transfer.creditcard;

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

/**
 * Credit-card repayment, step 1: card number (typed twice), amount and the repayment agreement.
 * The server's pre-order gives the order id, time, fee, arrival time and the card's bank, which
 * step 2 needs for the swipe.
 */
public class Scene_Transfer_CreditCard_Step1 extends Activity implements ITask,IParser
{
	private ImageButton back_bt;
	private Button next_bt,agreement_bt;
	private CheckBox agreement_cb;
	private EditText receivecard_edit,receivecardconfirm_edit,amount_edit;
	
	/**
	 * Set in nextAction and read in parseFinish, so the reply is matched to the values that were
	 * sent.
	 */
	private String accountNumber,amount;
	
	private MyTask mt;
	private Dialog_Loading loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_creditcard_step1);
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		next_bt=(Button)findViewById(R.id.next_bt);
		next_bt.setOnClickListener(clickListenter);
		agreement_bt=(Button)findViewById(R.id.agreement_bt);
		agreement_bt.setOnClickListener(clickListenter);
		agreement_cb=(CheckBox)findViewById(R.id.agreement_cb);
		receivecard_edit=(EditText)findViewById(R.id.receivecard_edit);
		receivecardconfirm_edit=(EditText)findViewById(R.id.receivecardconfirm_edit);
		amount_edit=(EditText)findViewById(R.id.amount_edit);
	}
	
	View.OnClickListener clickListenter=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) 
		{
			if(view==back_bt)
			{
				finish();
			}
			else if(view==agreement_bt)
			{
				Intent intent=new Intent();
				intent.setClass(Scene_Transfer_CreditCard_Step1.this, Scene_RePayment.class);
				startActivity(intent);
			}
			else if(view==next_bt)
			{
				nextAction();
			}
		}
	};
	
	private void nextAction()
	{
		// Spaces are removed so a number typed in groups, such as "6225 8812 3456 7890", is
		// checked and sent as 16 plain digits.
		accountNumber=receivecard_edit.getText().toString().replaceAll(" ", "");
		String confirm=receivecardconfirm_edit.getText().toString().replaceAll(" ", "");
		// Converted with the same toCents rule as card transfers. Null marks an amount that was
		// rejected.
		amount=Scene_Transfer_Card_Step1.toCents(amount_edit.getText().toString());
		if(accountNumber.equals(""))
			Toast.makeText(this, "请输入信用卡卡号", Toast.LENGTH_SHORT).show();
		else if(accountNumber.length()<14||!accountNumber.matches("\\d+"))
			Toast.makeText(this, "信用卡卡号输入不正确！", Toast.LENGTH_SHORT).show();
		else if(!accountNumber.equals(confirm))
			Toast.makeText(this, "两次输入的卡号不一致", Toast.LENGTH_SHORT).show();
		else if(amount==null)
			Toast.makeText(this, "请输入正确的还款金额", Toast.LENGTH_SHORT).show();
		else if(!agreement_cb.isChecked())
			Toast.makeText(this, "只有同意信用卡还款协议，才能进行还款。", Toast.LENGTH_SHORT).show();
		else
		{
			//信用卡还款预下单
			String temp=new String(NetBodyContent.CreditCardPreOrderRequestInfo);
			// Only the user id and the card number fill the template. The amount reaches step 2
			// through the Intent.
			temp=temp.replaceFirst("userIdReplace", GlobalInfo.userId);
			temp=temp.replaceFirst("creditCardReplace", accountNumber);
			showLoading();
			// MyTask reports back through getResponseResult, which closes the loading dialog
			// first.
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
			String result[] = responseStr.split("\\|");
			// A "1" reply carries encoded XML for XmlParser. A "0" reply carries its message in
			// the third part.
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
		// One dialog is created and reused for every request.
		if (loading == null) 
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface arg0) 
				{
					// Cancelling the dialog cancels the running request, so no reply is handled
					// afterwards.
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
			// "000000" is the success code. Otherwise the server's respDesc is shown.
			if (respCode!= null&&respCode.trim().equals("000000"))
			{
				if(application.trim().equals("CreditCardPreOrder.Rsp"))
				{
					Intent intent=new Intent();
					// Order fields are passed on exactly as the server returned them. A field the
					// reply lacks goes as null.
					intent.putExtra("fee", (String)map.get("fee"));
					intent.putExtra("restoreTime", (String)map.get("restoreTime"));
					intent.putExtra("orderId", (String)map.get("orderId"));
					intent.putExtra("sendTime", (String)map.get("sendTime"));
					intent.putExtra("bankName", (String)map.get("bankName"));
					intent.putExtra("bankCode", (String)map.get("bankCode"));
					intent.putExtra("accountNumber", accountNumber);
					intent.putExtra("amount", amount);
					intent.setClass(this, Scene_Transfer_CreditCard_Step2.class);
					// This screen stays open, so going back from step 2 returns here with the
					// inputs kept.
					startActivity(intent);
				}
			}
			else
				Toast.makeText(this, (String)map.get("respDesc"), Toast.LENGTH_LONG).show();
			// The shared parse store is cleared only after the reply's values have been read.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	@Override
	public void cancelNetwork() 
	{
		if (loading != null) 
			loading.dismiss();
		// Called when MyTask is cancelled. It closes the dialog and drops the task.
		mt = null;
	}
}
