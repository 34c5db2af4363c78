/*
 * Validates a card payee and works out which bank the card belongs to before opening step 2. The
 * payee-list button and the next button both send requests through startNetwork. Every reply comes
 * back through getResponseResult to the XML parser and then to parseFinish, which branches on the
 * reply's application name. A list reply opens Scene_Transfer_CardIn under request code 1, and its
 * pick fills pickedNumber, bankName and bankCode; a card-bin reply sets the bank and opens step 2.
 * nextAction stores accountName, accountNumber and amount so that gotoStep2 can still use them
 * when the bin reply arrives later.
 */
package com.quadevik.scene.transfer.tocard;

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
import com.quadevik.scene.transfer.Scene_Transfer_CardIn;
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

/**
 * Transfer to a bank card, step 1: payee name, card number (typed, or picked from the saved payees)
 * and amount. The card's bank comes from the picked payee or from a card-bin lookup; then step 2
 * opens with the amount in cents.
 */
public class Scene_Transfer_Card_Step1 extends Activity implements ITask,IParser
{
	private ImageButton back_bt,cardlist_bt;
	private Button next_bt;
	private EditText receivename_edit,receivecard_edit,amount_edit;
	private CheckBox pay_cb;
	
	//选中收款人的卡号及其银行
	private String pickedNumber,bankName,bankCode;
	/**
	 * Written by nextAction and read by gotoStep2, possibly after a network round trip.
	 */
	private String accountName,accountNumber,amount;
	
	/**
	 * Holds the request in flight and is null once it ends or is cancelled; the loading dialog's
	 * cancel listener uses it to stop the task.
	 */
	private MyTask mt;
	private Dialog_Loading loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_card_step1);
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		cardlist_bt=(ImageButton)findViewById(R.id.cardlist_bt);
		cardlist_bt.setOnClickListener(clickListenter);
		next_bt=(Button)findViewById(R.id.next_bt);
		next_bt.setOnClickListener(clickListenter);
		receivename_edit=(EditText)findViewById(R.id.receivename_edit);
		receivecard_edit=(EditText)findViewById(R.id.receivecard_edit);
		amount_edit=(EditText)findViewById(R.id.amount_edit);
		pay_cb=(CheckBox)findViewById(R.id.pay_cb);
	}
	
	View.OnClickListener clickListenter=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) 
		{
			if(view==back_bt)
			{
				finish();
			}
			else if(view==cardlist_bt)
			{
				//查询常用收款人
				String temp=new String(NetBodyContent.IntoAccountInfoListSearchRequestInfo);
				temp=temp.replaceFirst("userIdReplace", GlobalInfo.userId);
				// The template is copied and each placeholder is replaced once before the body is
				// sent.
				temp=temp.replaceFirst("cardTypeReplace", "0");
				startNetwork(temp);
			}
			else if(view==next_bt)
			{
				nextAction();
			}
		}
	};
	
	private void nextAction()
	{
		accountName=receivename_edit.getText().toString().trim();
		// Inner spaces are dropped from the number, while the name check below rejects inner
		// spaces instead.
		accountNumber=receivecard_edit.getText().toString().replaceAll(" ", "");
		// Only the first failing check is shown. For example, "张 三" passes the empty check but
		// stops at the space check, and a 15-digit number stops at the length check.
		if(accountName.equals(""))
			Toast.makeText(this, "请输入收款人账户名！", Toast.LENGTH_SHORT).show();
		else if(accountName.contains(" "))
			Toast.makeText(this, "收款人账户名不能有空格！", Toast.LENGTH_SHORT).show();
		else if(accountName.length()<2)
			Toast.makeText(this, "账户名输入不正确！", Toast.LENGTH_SHORT).show();
		else if(accountNumber.equals(""))
			Toast.makeText(this, "请输入收款人账号！", Toast.LENGTH_SHORT).show();
		else if(accountNumber.length()<16||!accountNumber.matches("\\d+"))
			Toast.makeText(this, "收款人账号输入不正确！", Toast.LENGTH_SHORT).show();
		else
		{
			// The amount is parsed only after the name and number pass, so a bad amount is
			// reported last.
			amount=toCents(amount_edit.getText().toString());
			// If the number still equals the one picked from the payee list or resolved by an
			// earlier bin lookup, and a bank is known, step 2 opens at once. Any edit to the
			// number makes the bin lookup run again and overwrite bankName and bankCode.
			if(amount==null)
				Toast.makeText(this, "请输入正确的转账金额", Toast.LENGTH_SHORT).show();
			else if(accountNumber.equals(pickedNumber)&&bankName!=null&&!bankName.equals(""))
				gotoStep2();
			else
			{
				//卡bin查询收款银行
				String temp=new String(NetBodyContent.CardBinDesRequestInfo);
				// After the checks above the number holds only digits, so replaceFirst inserts it
				// literally.
				temp=temp.replaceFirst("cardNumReplace", accountNumber);
				startNetwork(temp);
			}
		}
	}
	
	/**
	 * Yuan as typed ("123.45") to whole cents ("12345"); null when empty, not positive or with more
	 * than two decimals.
	 */
	public static String toCents(String yuan)
	{
		// BigDecimal accepts plain and exponent forms, while "" or "abc" throw
		// NumberFormatException and give null. A null argument is not caught; the callers pass the
		// text of an EditText.
		try
		{
			BigDecimal cents=new BigDecimal(yuan.trim()).movePointRight(2);
			// Worked cases: "123.45" becomes 12345 and passes. "1.005" becomes 100.5, whose scale
			// after stripping zeros is 1, so it gives null. "0" fails the sign test. A cents value
			// with more than 12 significant digits is rejected.
			if(cents.signum()<=0||cents.stripTrailingZeros().scale()>0||cents.precision()>12)
				return null;
			// The scale check makes toBigInteger exact, and BigInteger.toString gives plain
			// digits, so "1e3" comes out as "100000" rather than in exponent form.
			return cents.toBigInteger().toString();
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
	
	private void gotoStep2()
	{
		// Account type "1" marks a card; the passbook and public screens send their own type
		// through the same method.
		openStep2(this, "转账到银行卡", bankName, bankCode, accountName, accountNumber, "1", amount, pay_cb.isChecked());
	}
	
	/** Opens Scene_Transfer_Card_Step2 with the extras it reads; the bankbook and public-account screens go on the same way. */
	public static void openStep2(Activity from, String title, String bankName, String bankCode, String accountName,
			String accountNumber, String accountType, String amount, boolean payerPaysFee)
	{
		Intent intent=new Intent();
		intent.putExtra("title", title);
		intent.putExtra("bankName", bankName);
		intent.putExtra("bankCode", bankCode);
		intent.putExtra("accountName", accountName);
		intent.putExtra("accountNumber", accountNumber);
		intent.putExtra("accountType", accountType);
		intent.putExtra("amount", amount);
		//"0": 手续费由付款人承担
		intent.putExtra("feeFlag", payerPaysFee?"0":"1");
		// Copied from the logged-in user's global state at the moment step 2 opens.
		intent.putExtra("freeTimes", GlobalInfo.freeTimes);
		intent.setClass(from, Scene_Transfer_Card_Step2.class);
		// The calling screen is not finished, so backing out of step 2 returns to it with its
		// fields still filled.
		from.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Scene_Transfer_CardIn answers with result code 0, the same as a cancel, so only the data
		// tells a pick apart.
		if(requestCode==1&&data!=null&&data.getStringExtra("accountNumber")!=null)
		{
			// Remembered so nextAction can tell whether the user left the picked number unchanged
			// and skip the bin lookup.
			pickedNumber=data.getStringExtra("accountNumber");
			bankName=data.getStringExtra("bankName");
			bankCode=data.getStringExtra("bankCode");
			receivecard_edit.setText(pickedNumber);
			// The name field is overwritten only when the pick carries a name.
			String name=data.getStringExtra("accountName");
			if(name!=null)
				receivename_edit.setText(name);
		}
	}
	
	private void startNetwork(String temp)
	{
		// The dialog is shown before the task starts, so cancelling the dialog can stop this task.
		showLoading();
		// The body is the shared XML header followed by the filled template, encoded as one string
		// and sent to GlobalInfo.baseUrl.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	@Override
	public void getResponseResult(String responseStr) 
	{
		// The dialog is dismissed first, so it closes on success, on an error reply and on network
		// failure alike.
		if (loading != null) 
			loading.dismiss();
		if (responseStr != null)
		{
			// The reply is split on '|'. Flag "1" carries an encoded XML payload at index 1, and
			// flag "0" carries an encoded message at index 2; any other flag is dropped without a
			// message.
			String result[] = responseStr.split("\\|");
			if (result[0].equals("1")) 
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				// This activity is passed as the IParser, and its parseFinish receives the parsed
				// map.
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
		// Built once per activity and reused, so the cancel listener is attached only once.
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
						// Cancelling with interruption and dropping the reference lets the next
						// request start a fresh task.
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
			// "000000" is the only code treated as success; any other code, or none, shows the
			// server's respDesc.
			if (respCode!= null&&respCode.trim().equals("000000"))
			{
				if(application.trim().equals("IntoAccountInfoListSearch.Rsp"))
				{
					// The list reaches the picker through global state, not through the intent.
					GlobalInfo.accountInfoList=(ArrayList<HashMap<String, Object>>)map.get("list");
					Intent intent=new Intent();
					intent.putExtra("title", "选择收款人");
					intent.setClass(this, Scene_Transfer_CardIn.class);
					startActivityForResult(intent, 1);
				}
				else if(application.trim().equals("CardBinDes.Rsp"))
				{
					bankName=(String)map.get("bankName");
					bankCode=(String)map.get("bankCode");
					// An empty bank from the lookup keeps the user on this screen to correct the
					// number.
					if(bankName==null||bankName.equals(""))
						Toast.makeText(this, "无法识别收款卡所属银行，请确认卡号", Toast.LENGTH_LONG).show();
					else
					{
						// Marks the number as resolved, so pressing next again with the same
						// number skips the lookup.
						pickedNumber=accountNumber;
						gotoStep2();
					}
				}
			}
			else
				Toast.makeText(this, (String)map.get("respDesc"), Toast.LENGTH_LONG).show();
			// The shared parse results are cleared after every reply, successful or not, so the
			// next parse starts empty.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	@Override
	public void cancelNetwork() 
	{
		if (loading != null) 
			loading.dismiss();
		// Dismisses the dialog and forgets the task, so a later request starts fresh.
		mt = null;
	}
}
