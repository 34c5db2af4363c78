/*
 * Collects a payee name, account number, bank and amount, then hands the transfer to
 * Scene_Transfer_Card_Step1.openStep2. Back, bank and next clicks all go through one listener that
 * tells the buttons apart by identity. The bank is chosen in Scene_Transfer_DepositBankList under
 * request code 2, and the result is kept in bankName and bankCode until nextAction reads it. The
 * amount goes through Scene_Transfer_Card_Step1.toCents, so step 2 only ever receives whole cents.
 */
package com.quadevik.scene.transfer.tobankbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.transfer.Scene_Transfer_DepositBankList;
import com.quadevik.scene.transfer.tocard.Scene_Transfer_Card_Step1;

/**
 * Transfer to a passbook, step 1: payee name, passbook number, the payee's bank (picked from the
 * main bank list) and amount. There is no passbook step 2: Scene_Transfer_Card_Step2 goes on with
 * account type "2". Scene_Transfer_Public_Step1 reuses this screen with its own type and title.
 */
public class Scene_Transfer_BankBook_Step1 extends Activity
{
	/**
	 * These are protected and set in field initializers so a subclass constructor can replace
	 * them. onCreate runs after construction, so setContentView and nextAction see the subclass
	 * values.
	 */
	protected int layoutId=R.layout.scene_transfer_bankbook_step1;
	protected String accountType="2";
	protected String title="转账到存折";
	
	private ImageButton back_bt;
	private Button next_bt,bankshow_button;
	private EditText receivename_edit,receivecard_edit,amount_edit;
	private CheckBox pay_cb;
	
	/**
	 * Both stay null until a bank is picked, and nextAction will not continue while bankName is
	 * null or empty.
	 */
	private String bankName,bankCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		bankshow_button=(Button)findViewById(R.id.bankshow_button);
		bankshow_button.setOnClickListener(clickListenter);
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
			else if(view==bankshow_button)
			{
				Intent intent=new Intent();
				intent.putExtra("title", "选择收款银行");
				intent.setClass(Scene_Transfer_BankBook_Step1.this, Scene_Transfer_DepositBankList.class);
				// Request code 2 is the only one onActivityResult accepts.
				startActivityForResult(intent, 2);
			}
			else if(view==next_bt)
			{
				nextAction();
			}
		}
	};
	
	private void nextAction()
	{
		String accountName=receivename_edit.getText().toString().trim();
		// Spaces are removed, not just trimmed, so a number typed in groups such as "6222 0211"
		// passes the digit check as "62220211".
		String accountNumber=receivecard_edit.getText().toString().replaceAll(" ", "");
		String amount=Scene_Transfer_Card_Step1.toCents(amount_edit.getText().toString());
		// The checks run in a fixed order and only the first failure is shown: a name of at least
		// 2 characters, then an account of at least 6 digits, then a picked bank, then a positive
		// amount with at most two decimals.
		if(accountName.length()<2)
			Toast.makeText(this, "请输入正确的收款人户名！", Toast.LENGTH_SHORT).show();
		else if(accountNumber.length()<6||!accountNumber.matches("\\d+"))
			Toast.makeText(this, "收款人账号输入不正确！", Toast.LENGTH_SHORT).show();
		else if(bankName==null||bankName.equals(""))
			Toast.makeText(this, "请选择收款银行", Toast.LENGTH_SHORT).show();
		else if(amount==null)
			Toast.makeText(this, "请输入正确的转账金额", Toast.LENGTH_SHORT).show();
		else
			Scene_Transfer_Card_Step1.openStep2(this, title, bankName, bankCode, accountName, accountNumber, accountType, amount, pay_cb.isChecked());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Scene_Transfer_DepositBankList answers with result code 0, the same as a cancel, so only
		// the data tells a pick apart.
		if(requestCode==2&&data!=null&&data.getStringExtra("bankName")!=null)
		{
			// Only bankName is checked above, so bankCode may still be null here and is passed on
			// as it is.
			bankName=data.getStringExtra("bankName");
			bankCode=data.getStringExtra("bankCode");
			bankshow_button.setText(bankName);
		}
	}
}
