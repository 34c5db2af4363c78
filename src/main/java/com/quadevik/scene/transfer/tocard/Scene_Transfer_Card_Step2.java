/*
 * An Android screen that confirms a transfer to a bank card. onCreate fills in the payee and
 * amount from the launching Intent and shows a fee worked out from the shared GlobalInfo.feeRule.
 * Each of the two confirm buttons checks the agreement box and a per-level limit, sets transtype,
 * and posts a pre-order request through MyTask. The reply comes back through getResponseResult and
 * then XmlParser into parseFinish. parseFinish rebuilds GlobalInfo.feeRule from the server's fee
 * description and opens one of two follow-up screens chosen by transtype.
 */
package com.quadevik.scene.transfer.tocard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.help.Scene_Payment;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * MyTask calls back into this activity through getResponseResult, preExecute and cancelNetwork,
 * and XmlParser calls back through parseFinish.
 */
public class Scene_Transfer_Card_Step2 extends Activity implements ITask,IParser
{
	private ImageButton back_bt,confirm1_bt,confirm2_bt,phonelist_bt;
	private TextView title_text;
	private Button agreement_bt;
	private CheckBox agreement_cb;
	
	private TextView bankname_text,name_text,accountnumber_text,amount_text,fee_text;
	private EditText phone_edit,ps_edit;
	private ImageView banklogo_img;
	private ImageView free_img;
	private LinearLayout ps_layout;
	
	/**
	 * Payee details are copied from the Intent extras in onCreate. They feed the fee calculation,
	 * the request template and the extras passed to the next screen.
	 */
	private String bankName,bankCode,accountName,accountNumber,accountType;
	/**
	 * amount is a whole-number string in hundredths of the currency unit. transtype is "01" or
	 * "02", set by whichever confirm button was pressed.
	 */
	private String amount,feeFlag,transtype;
	
	/**
	 * Holds the request in flight; it is set to null when the loading dialog is cancelled or
	 * cancelNetwork runs.
	 */
	private MyTask mt;
	/**
	 * Created lazily by showLoading and reused for later requests.
	 */
	private Dialog_Loading loading;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// When GlobalInfo.isLogined is false the main scene is started, but this activity is not
		// finished here.
		if (!GlobalInfo.isLogined) 
		{
			Intent intent=new Intent();
			intent.setClass(this, Scene_Main.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_card_step2);
		initView();
		// Everything below depends on amount coming from these extras, because Long.valueOf parses
		// it unconditionally further down.
		Bundle bd=getIntent().getExtras();
		if(bd!=null)
		{
			String title=bd.getString("title");
			if(title!=null&&!title.isEmpty())
			{
				title_text.setText(title);
			}
			bankName=bd.getString("bankName");
			
			if(bankName!=null)
			{
				bankname_text.setText(bankName);
			}
			
			bankCode=bd.getString("bankCode");
			if(bankCode!=null)
			{	
				
				// Three icon tables are tried in order, and 0 means no match. The logo is set only
				// for a positive resource id.
				int resid=Utils.bankIconListCheck(bankCode);
				if(resid==0)
				{
					resid=Utils.getPublicBankIcon(bankCode);
				}
				if(resid==0)
				{
					resid=Utils.getOutoBankIcon(bankCode);
				}
				
				
				
				if(resid>0)
				{
					banklogo_img.setBackgroundResource(resid);
				}
			}
			else
			{
				// A missing code becomes an empty string, so escapeXml and the extra passed on
				// later never receive null.
				bankCode="";
			}
			
			accountName=bd.getString("accountName");
			if(accountName!=null)
			{
				name_text.setText(accountName);
			}
			
			accountNumber=bd.getString("accountNumber");
			if(accountNumber!=null)
			{
				accountnumber_text.setText(Utils.formatCardNumberWithStarSpace(accountNumber));
			}
			
			accountType=bd.getString("accountType");
			amount=bd.getString("amount");//转账金额
			feeFlag=bd.getString("feeFlag");
			
			
			String freeTimes=bd.getString("freeTimes");
			// Any freeTimes other than null or "0" shows the free marker. That marker's visibility
			// then decides whether a fee is computed at all.
			if(freeTimes!=null&&!freeTimes.equalsIgnoreCase("0"))
			{
				free_img.setVisibility(View.VISIBLE);
			}
		}	
		
		
		
		long amouttemp=Long.valueOf(amount);
		
		// The amount is in hundredths. For example, "12345" shows as 123 and "45", giving
		// "123.45", and "5" shows as "0.05" because %02d pads the remainder.
		String lasttemp=String.format("%02d", amouttemp%100);
		amount_text.setText((amouttemp/100)+"."+lasttemp);
		
		// The rule-based fee is computed only while the free marker is still GONE; any other
		// visibility shows a zero fee.
		if(free_img.getVisibility()==View.GONE)
		{
			initFee();
		}
		else
		{
			fee_text.setText("0.00");
		}
	}
	
	
	/**
	 * A single listener serves all five clickable views and tells them apart by comparing object
	 * identity.
	 */
	View.OnClickListener clickListenter=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) 
		{
			if(view==back_bt)
			{
				finish();
			}
			else if(view==confirm1_bt)
			{				
				// Both confirm branches run the same flow. They differ only in the limit
				// getLimitedAmount reads (type 0 reads uponLine2, type 1 reads uponLine) and in
				// the transtype they set.
				if(!agreement_cb.isChecked())
				{
					Toast.makeText(Scene_Transfer_Card_Step2.this, "只有同意转账服务协议，才能进行转账。", Toast.LENGTH_SHORT).show();
				}
				else
				{
					long currentmoney=Long.valueOf(amount);
					String amountrule=getLimitedAmount(0);
					// When no limit is found the limit becomes 0, so any positive amount, such as
					// "100", is rejected with the dialog.
					if(amountrule==null)
					{
						amountrule="0";
					}
					long transferLimited=Long.valueOf(amountrule);
					if(currentmoney>transferLimited)
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(Scene_Transfer_Card_Step2.this);
						builder.setTitle("提示");
						builder.setMessage("您输入的转账金额超过了您的转账额度，请修改转账金额。");
						// The positive button also finishes this screen so the user can go back
						// and change the amount; the negative button only dismisses the dialog.
						builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								finish();								
							}
						});
						builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();								
							}
						});
						builder.show();	
					}
					else
					{						
						// transtype has to be set before the request is built, because both the
						// template and parseFinish read this field.
						transtype="01";
						startNetworkPreOrder(amount);		
					}
									
				}
			}
			else if(view==confirm2_bt)
			{
				if(!agreement_cb.isChecked())
				{
					Toast.makeText(Scene_Transfer_Card_Step2.this, "只有同意转账服务协议，才能进行转账。", Toast.LENGTH_SHORT).show();
				}
				else
				{
					long currentmoney=Long.valueOf(amount);
					String amountrule=getLimitedAmount(1);
					if(amountrule==null)
					{
						amountrule="0";
					}
					long transferLimited=Long.valueOf(amountrule);
					if(currentmoney>transferLimited)
					{
						AlertDialog.Builder builder=new AlertDialog.Builder(Scene_Transfer_Card_Step2.this);
						builder.setTitle("提示");
						builder.setMessage("您输入的转账金额超过了您的转账额度，请修改转账金额。");
						builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								finish();								
							}
						});
						builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();								
							}
						});
						builder.show();	
					}
					else
					{
						transtype="02";
						startNetworkPreOrder(amount);
					}
				}
			}
			else if(view==phonelist_bt)
			{
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				// The picked contact comes back in onActivityResult, which does not check this
				// request code.
				startActivityForResult(intent, 0);
			}
			else if(view==agreement_bt)
			{
				Intent intent=new Intent();
				intent.setClass(Scene_Transfer_Card_Step2.this, Scene_Payment.class);
				startActivity(intent);
			}
		}
	};
	
	private void initView()
	{
		title_text=(TextView)findViewById(R.id.title_text);
		agreement_bt=(Button)findViewById(R.id.agreement_bt);
		agreement_bt.setOnClickListener(clickListenter);
		agreement_cb=(CheckBox)findViewById(R.id.agreement_cb);
		ps_layout=(LinearLayout)findViewById(R.id.ps_layout);
		// The remark area is shown only when tranMsg_switch is "1"; otherwise it keeps its layout
		// visibility.
		if(GlobalInfo.tranMsg_switch!=null&&GlobalInfo.tranMsg_switch.equals("1"))
		{
			ps_layout.setVisibility(View.VISIBLE);
		}		
		confirm1_bt=(ImageButton)findViewById(R.id.confirm1_bt);
		confirm2_bt=(ImageButton)findViewById(R.id.confirm2_bt);
		phonelist_bt=(ImageButton)findViewById(R.id.phonelist_bt);
		confirm1_bt.setOnClickListener(clickListenter);
		confirm2_bt.setOnClickListener(clickListenter);
		phonelist_bt.setOnClickListener(clickListenter);		
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		accountnumber_text=(TextView)findViewById(R.id.accountnumber_text);
		bankname_text=(TextView)findViewById(R.id.bankname_text);
		name_text=(TextView)findViewById(R.id.name_text);
		amount_text=(TextView)findViewById(R.id.amount_text);
		phone_edit=(EditText)findViewById(R.id.phone_edit);
		ps_edit=(EditText)findViewById(R.id.ps_edit);
		banklogo_img=(ImageView)findViewById(R.id.banklogo_img);
		fee_text=(TextView)findViewById(R.id.fee_text);
		free_img=(ImageView)findViewById(R.id.free_img);
		
	
	}
	
	/**
	 * Computes the fee in hundredths and writes it to fee_text. When the rules or the card prefix
	 * are unusable it returns without changing fee_text. The base fee comes from A_rule or B_rule,
	 * and a C_rule discount applies when the payee card's first six digits match a listed prefix.
	 */
	private void initFee()
	{		
		double inrate=0;
		double outrate=0;
		double minrate=0;
		
		
		long amouttemp=Long.valueOf(amount);
		// A map with fewer than three entries counts as not loaded. A rebuild in parseFinish
		// stores six.
		if(GlobalInfo.feeRule==null||GlobalInfo.feeRule.size()<3)
		{
			return;
		}
		ArrayList<String> rule=null;
		// accountType must be non-null here. "4" and "5" select B_rule, and every other type uses
		// A_rule.
		if(!accountType.equals("4")&&!accountType.equals("5"))
		{
			rule=GlobalInfo.feeRule.get("A_rule");
		}
		else
		{
			rule=GlobalInfo.feeRule.get("B_rule");
		}
		if(rule==null||rule.size()!=4)
		{
			return;
		}
		// Elements 1 to 3 are a percentage rate, a minimum and a maximum; element 0 is not read.
		// For example, "0.5", "200" and "5000" with amount 100000 give 500.0 + 0.5 = 500.5,
		// truncated to 500, which is within range and shows as "5.00".
		double rate=Double.valueOf(rule.get(1))/100;
		long minfee=Long.valueOf(rule.get(2));
		long maxfee=Long.valueOf(rule.get(3));
		int fee=(int)((amouttemp*rate)+0.5);
		if(fee<minfee)
		{
			fee=(int)minfee;
		}
		else if(fee>maxfee)
		{
			fee=(int)maxfee;
		}
		
		// An empty first C_rule element skips both the discount and the display, so fee_text keeps
		// its previous text.
		String numberstr="";
		ArrayList<String> rule1=GlobalInfo.feeRule.get("C_rule");
		if(rule1==null||rule1.size()==0)
		{
			return;
		}
		numberstr=rule1.get(0);
		
		
		// Only a three-element C_rule supplies rates; otherwise minrate stays 0. For example, "80"
		// and "60" give outrate 0.8 and inrate 0.6, so minrate is 0.6.
		if(rule1.size()==3)
		{
			String outratestr=rule1.get(1);
			if(outratestr!=null&&!outratestr.equals(""))
			{
				outrate=Double.valueOf(outratestr)/100;
			}
			
			String inratestr=rule1.get(2);
			if(inratestr!=null&&!inratestr.equals(""))
			{
				inrate=Double.valueOf(inratestr)/100;
			}
			
			if(outrate<inrate)
			{
				minrate=outrate;
			}
			else
			{
				minrate=inrate;
			}			
			// C_rule rates are percentages, so a stored "50" ends up as 0.5 here; the discounted
			// fee is fee*minrate truncated toward zero.
		}
		
		if(numberstr!=null&&!numberstr.equals(""))
		{
			ArrayList<String> inarray=GlobalInfo.feeRule.get("I_rule");
			ArrayList<String> normalarray=GlobalInfo.feeRule.get("N_rule");									
			String incardtemp="";
			if(accountNumber!=null&&accountNumber.length()>=6)
			{
				incardtemp=accountNumber.substring(0, 6);
				// When N_rule has entries, only N_rule is searched. I_rule is consulted only when
				// N_rule is empty and the smaller rate equals the incoming rate. For example, a
				// fee of 500 with minrate 0.6 becomes 300, shown as "3.00".
				if(normalarray!=null&&normalarray.size()>0)
				{
					for(int i=0;i<normalarray.size();i++)
					{
						String card=normalarray.get(i);
						if(incardtemp.equals(card))
						{
							fee=(int)(fee*minrate);
							String last=String.format("%02d", fee%100);
							fee_text.setText((fee/100)+"."+last);
							return;
						}
					}
					
				}
				else
				{
					if(minrate==inrate)
					{
						if(inarray!=null&&inarray.size()>0)
						{
							for(int i=0;i<inarray.size();i++)
							{
								String card=inarray.get(i);
								if(incardtemp.equals(card))
								{
									fee=(int)(fee*minrate);
									String last=String.format("%02d", fee%100);
									fee_text.setText((fee/100)+"."+last);
									return;
								}
							}
						}
					}
				}
			
				// No prefix matched, so the undiscounted fee is shown.
				String last=String.format("%02d", fee%100);
				fee_text.setText((fee/100)+"."+last);
			}
			else
			{
				Toast.makeText(Scene_Transfer_Card_Step2.this, "转入卡账号不正确", Toast.LENGTH_SHORT).show();
			}							
			
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Reads the picked contact's _ID, then queries every phone row for that contact. Any
			// exception on the way is caught and ignored, leaving phone_edit unchanged.
			if(resultCode==RESULT_OK)
			{
				ContentResolver resolver = getContentResolver();
				Uri contactData = data.getData();
				Cursor cursor = getContentResolver().query(contactData, null,
						null, null, null);
				cursor.moveToFirst();
				String contactId = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				cursor.close();
				Cursor phone = resolver.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { contactId }, null);
				String phonenum=null;
				while (phone.moveToNext()) 
				{
					String usernumber = phone.getString(phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						
					if (usernumber != null)
					{
						usernumber = usernumber.replaceAll(" ", "");
					}
					
					if (usernumber != null&&usernumber.length()>11)
					{
						// Only the last 11 characters are kept, so a number with a leading country
						// prefix is reduced to its local part before checkPhone runs.
						usernumber=usernumber.substring(usernumber.length()-11);
					}
					
					if(Utils.checkPhone(usernumber))
					{
						phone_edit.setText(usernumber);
						// The cursor is closed before the early return, because the close further
						// down would be skipped.
						phone.close();
						return;
					}	
					if(usernumber!=null)
					{
						phonenum=usernumber;
					}
				}
				phone.close();
				// no valid mobile number found, fall back to the last non-empty one
				if(phonenum!=null)
				{
					phone_edit.setText(phonenum);
				}							
			}
		}
		catch (Exception e) 
		{

		}
	}
	
	/**
	 * Fills the template's placeholder tokens one by one. replaceFirst treats the token as a regex
	 * and its replacement text as special, so names and codes go through escapeXml or cdata and
	 * then Matcher.quoteReplacement to be inserted literally.
	 */
	private void startNetworkPreOrder(String amount)
	{
		String temp=new String(NetBodyContent.TransferPreOrderRequestInfo);
		temp=temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp=temp.replaceFirst("userLevelReplace", GlobalInfo.userLevel);
		temp=temp.replaceFirst("transTypeReplace", transtype);
		
		temp=temp.replaceFirst("accountTypeReplace", Matcher.quoteReplacement(escapeXml(accountType)));
		temp=temp.replaceFirst("accountNumberReplace", Matcher.quoteReplacement(escapeXml(accountNumber)));//卡号
		temp=temp.replaceFirst("accountNameReplace", Matcher.quoteReplacement(cdata(accountName)));//户名
		temp=temp.replaceFirst("bankNameReplace", Matcher.quoteReplacement(escapeXml(bankName)));//银行名称
		temp=temp.replaceFirst("bankCodeReplace", Matcher.quoteReplacement(escapeXml(bankCode)));//银行代码
		// The amount goes in as the raw whole-number string, with no decimal point.
		temp=temp.replaceFirst("amountReplace", amount);//交易金额	不含小数点	
			
		// These three fields are always sent empty from this screen.
		temp=temp.replaceFirst("defaultCardNumReplace", "");
		temp=temp.replaceFirst("accountUserIdReplace", "");//用户编号
		temp=temp.replaceFirst("accountIdReplace", "");//	账号编号
		
		String remark=ps_edit.getText().toString().trim();
			
		String phone=phone_edit.getText().toString().trim();	
		// trim never returns null, so this branch turns on checkPhone alone. The remark is sent
		// only together with a valid phone number; otherwise both are blank.
		if(phone!=null&&Utils.checkPhone(phone))
		{
			temp=temp.replaceFirst("accountMobileReplace", phone);
			temp=temp.replaceFirst("remarkReplace", Matcher.quoteReplacement(cdata(remark)));
		}
		else		
		{
			temp=temp.replaceFirst("accountMobileReplace", "");
			temp=temp.replaceFirst("remarkReplace", "");
		}				
		// This replaces a further userLevelReplace token, if the template has one, since the
		// earlier replaceFirst handled only the first occurrence.
		temp=temp.replaceFirst("userLevelReplace", GlobalInfo.userLevel);
		
		// The dialog stays up until getResponseResult or cancelNetwork dismisses it.
		showLoading();
		// The body is the XML header plus the filled template, encoded by Utils.getEncodeInfo.
		// This activity receives the callbacks.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	/**
	 * Replaces the five XML-special characters with entities, so "A&B" becomes "A&amp;B". value
	 * must be non-null because its length is read first.
	 */
	private static String escapeXml(String value)
	{
		StringBuilder sb=new StringBuilder(value.length());
		for(int i=0;i<value.length();i++)
		{
			char c=value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String cdata(String value)
	{
		// Splits any "]]>" across two CDATA sections so the terminator never appears early. For
		// example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". A null value is wrapped as the
		// text "null".
		return "<![CDATA["+String.valueOf(value).replace("]]>", "]]]]><![CDATA[>")+"]]>";
	}
	
	@Override
	public void getResponseResult(String responseStr) 
	{
		if (loading != null) 
		{
			loading.dismiss();
		}
		
		if (responseStr != null)
		{
			// The reply is "|"-separated. A leading "1" carries encoded XML in field 1, and a
			// leading "0" carries an encoded message in field 2. Any other leading value does
			// nothing beyond dismissing the dialog.
			String result[] = responseStr.split("\\|");
		
			if (result!=null&&result[0].equals("1")) 
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				// The parser is handed this activity as its listener, and the parsed fields arrive
				// in parseFinish.
				new XmlParser(result[1], Scene_Transfer_Card_Step2.this);
			} 
			else if (result!=null&&result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);				
			}
		}
		else
		{
			Toast.makeText(Scene_Transfer_Card_Step2.this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}	
	}
	
	private void showDialogFail(String title, String info) 
	{
		// Only info is shown, as a long toast; the title is not displayed.
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void preExecute() 
	{

	}

	private void showLoading() 
	{
		// The dialog is built once. Touching outside it does not cancel it, but any other cancel
		// interrupts the task and drops the reference.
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
	
	@Override
	public void parseFinish(Object obj) 
	{
		// obj is the parsed field map. respCode "000000" means success, and only a
		// TransferPreOrder.Rsp reply is acted on. Any other code shows respDesc. The shared parser
		// data is cleared after every non-null result.
		if(obj!=null)
		{
			String application=(String)(((HashMap)obj).get("application"));
			String respCode=(String)(((HashMap)obj).get("respCode"));
			if (respCode!= null&& (respCode.trim()).equals("000000"))
			{
				if(application.trim().equals("TransferPreOrder.Rsp"))
				{
					String feeDesc=(String)(((HashMap)obj).get("feeDesc"));
					if(feeDesc!=null)
					{
						// After splitting, indexes 1 to 4 become A_rule, 6 to 9 become B_rule, and
						// index 10 onward is the C section. Indexes 0 and 5 are not stored, so at
						// least ten fields must be present.
						String rule[]=feeDesc.split("\\|");
						
						if(rule!=null&&rule.length>0)
						{
							GlobalInfo.feeRule=new HashMap<String, ArrayList<String>>();
							ArrayList<String> list=new ArrayList<String>();
							list.add(rule[1]);
							list.add(rule[2]);
							list.add(rule[3]);
							list.add(rule[4]);
							GlobalInfo.feeRule.put("A_rule", list);
							
							ArrayList<String> list2=new ArrayList<String>();
							list2.add(rule[6]);
							list2.add(rule[7]);
							list2.add(rule[8]);
							list2.add(rule[9]);
							GlobalInfo.feeRule.put("B_rule", list2);		
							
							ArrayList<String> list3=new ArrayList<String>();
							for(int i=10;i<rule.length;i++)
							{
								list3.add(rule[i]);
							}
							
							// The C section is padded with "0" entries so it always has at least
							// three.
							if(list3.size()<3)
							{//至少需要3项
								int count=3-list3.size();
								for(int i=0;i<count;i++)
								{
									list3.add("0");
								}
							}		
							
							ArrayList<String> outarray=new ArrayList<String>();
							ArrayList<String> inarray=new ArrayList<String>();
							ArrayList<String> normalarray=new ArrayList<String>();							
							ArrayList<String> c_array=new ArrayList<String>();
														
							if(list3!=null&&list3.size()>=3)
							{
								// The first C entry and the last two form C_rule, in the order
								// initFee reads them. The entries in between are card prefixes
								// sorted by their first letter. For example,
								// ["1","I123456","654321","80","60"] gives C_rule ["1","80","60"],
								// I_rule ["123456"] and N_rule ["654321"].
								c_array.add(list3.get(0));
								c_array.add(list3.get(list3.size()-2));
								c_array.add(list3.get(list3.size()-1));
								for(int i=1;i<list3.size()-2;i++)
								{									
									String cardnum=list3.get(i);
									String firstchar=cardnum.charAt(0)+"";
									if(firstchar.equals("O"))
									{
										outarray.add(cardnum.substring(1));
									}
									else if(firstchar.equals("I"))
									{
										inarray.add(cardnum.substring(1));
									}
									else
									{
										normalarray.add(cardnum);
									}
								}							
								
							}							
							GlobalInfo.feeRule.put("C_rule", c_array);	
																					
							GlobalInfo.feeRule.put("O_rule", outarray);
							GlobalInfo.feeRule.put("I_rule", inarray);	
							GlobalInfo.feeRule.put("N_rule", normalarray);							
							
						}
						
					}
					
					// A rebuilt map holds six entries. When feeDesc is absent, the existing map is
					// kept and must already hold at least four for the flow to continue.
					if(GlobalInfo.feeRule==null||GlobalInfo.feeRule.size()<4)
					{
						Toast.makeText(Scene_Transfer_Card_Step2.this, "由于费率数据获取不完整，将影响您的后续操作，请重启本应用。", Toast.LENGTH_LONG).show();
						return;
					}
					
					String orderId=(String)(((HashMap)obj).get("orderId"));
					String submitTime=(String)(((HashMap)obj).get("submitTime"));					
					String merchantId=(String)(((HashMap)obj).get("merchantId"));
					String terminalId=(String)(((HashMap)obj).get("terminalId"));
					String currency=(String)(((HashMap)obj).get("currency"));
					// This local variable shadows the field, so the server's amount is the one
					// passed on.
					String amount=(String) (((HashMap)obj).get("amount"));
					String accountNumber_temp=(String) (((HashMap)obj).get("accountNumber"));
					
					Intent intent=new Intent();
					intent.putExtra("transtype", transtype);
					intent.putExtra("bankName", bankName);
					intent.putExtra("accountName", accountName);
					// The account number returned by the server is preferred when it is non-empty.
					if(accountNumber_temp!=null&&!accountNumber_temp.equals(""))
					{
						intent.putExtra("accountNumber", accountNumber_temp);
					}
					else
					{
						intent.putExtra("accountNumber", accountNumber);
					}								
					
					intent.putExtra("amount", amount);
					intent.putExtra("orderId", orderId);
					intent.putExtra("submitTime", submitTime);
					intent.putExtra("merchantId", merchantId);
					intent.putExtra("terminalId", terminalId);
					intent.putExtra("currency", currency);
					intent.putExtra("accountType", accountType);
					intent.putExtra("feeFlag", feeFlag);
					
					intent.putExtra("title", title_text.getText().toString());
					intent.putExtra("bankCodeIn", bankCode);						
					
					// "01" opens the no-card screen and "02" opens the POS screen with scenetag 1.
					// This activity stays on the back stack in both cases.
					if(transtype.equals("01"))
					{
						intent.setClass(Scene_Transfer_Card_Step2.this, Scene_Transfer_WithoutCard.class);
						startActivity(intent);
					}
					else if(transtype.equals("02"))
					{
						intent.putExtra("scenetag", 1); 
						intent.setClass(Scene_Transfer_Card_Step2.this, Scene_Transfer_WithPos.class);
						startActivity(intent);
					}
				}
			}
			else
			{
				String respDesc=(String)(((HashMap)obj).get("respDesc"));
				Toast.makeText(Scene_Transfer_Card_Step2.this, respDesc, Toast.LENGTH_LONG).show();
			}	
			
			GlobalInfo.xmlParserData.clear();
		}
		
		
	}

	@Override
	public void cancelNetwork() 
	{
		// Called when the task is cancelled. It dismisses the dialog and forgets the task.
		if (loading != null) 
		{
			loading.dismiss();
		}
		mt = null;
	}
	
	
	/**
	 * Returns the limit from the first levelList entry whose userLevel1 equals the current level,
	 * with level "0" treated as "1". Type 0 reads uponLine2 and any other type reads uponLine. It
	 * returns null when there is no list, no matching entry or no such key.
	 */
	private String getLimitedAmount(int type)
	{
		if(GlobalInfo.levelList==null)
		{
			return null;
		}

		String leveltemp=GlobalInfo.userLevel;
		if(leveltemp!=null&&leveltemp.equals("0"))
		{
			leveltemp="1";
		}
		for(int i=0;i<GlobalInfo.levelList.size();i++)
		{
			HashMap<String, Object> obj=GlobalInfo.levelList.get(i);
			if(obj!=null)
			{
				Object level=obj.get("userLevel1");							
				if(level!=null&&((String)level).equals(leveltemp))
				{
					if(type==0)
					{
						Object uponLine2=obj.get("uponLine2");
						if(uponLine2!=null)
						{
							return (String)uponLine2;
						}
						return null;
					}
					else
					{
						Object uponLine=obj.get("uponLine");
						if(uponLine!=null)
						{
							return (String)uponLine;
						}
						return null;
					}
				}
			}
		}
		return null;
	}
}
