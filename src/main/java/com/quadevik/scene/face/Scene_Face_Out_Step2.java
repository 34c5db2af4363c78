/*
 * Reads the payee's details from the extras sent by Scene_Face_Scanf or step 1. When a receiving
 * card number is present, it shows the card and the bank icon. On "next", the amount is converted
 * to cents and forwarded with the payee fields and the fee choice to Scene_Face_Out_Step3. Any
 * extra missing from the incoming Bundle is forwarded as null.
 */
package com.quadevik.scene.face;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.quadevik.scene.transfer.tocard.Scene_Transfer_Card_Step1;
import com.quadevik.utils.Utils;

/**
 * Second step of paying out: shows the payee found in step 1 (or scanned) with the receiving card,
 * takes the amount and opens step 3 with it in cents and account type "5" (face-to-face).
 */
public class Scene_Face_Out_Step2 extends Activity {
	
	private ImageButton back_bt;
	private Button next_bt;
	private TextView account_text,accountnumber_text;
	private ImageView bankicon_img;
	private LinearLayout receiveinfo_layout,tips_layout;
	private EditText amount_edit;
	private CheckBox pay_cb;
	
	/**
	 * Falls back to an empty Bundle when no extras arrive, so every getString below returns null
	 * instead of failing.
	 */
	private Bundle bd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_face_out_step2);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListener);
		next_bt = (Button) findViewById(R.id.next_bt);
		next_bt.setOnClickListener(clickListener);
		account_text = (TextView) findViewById(R.id.account_text);
		accountnumber_text = (TextView) findViewById(R.id.accountnumber_text);
		bankicon_img = (ImageView) findViewById(R.id.bankicon_img);
		receiveinfo_layout = (LinearLayout) findViewById(R.id.receiveinfo_layout);
		tips_layout = (LinearLayout) findViewById(R.id.tips_layout);
		amount_edit = (EditText) findViewById(R.id.amount_edit);
		pay_cb = (CheckBox) findViewById(R.id.pay_cb);
		
		bd = this.getIntent().getExtras();
		if (bd == null)
			bd = new Bundle();
		account_text.setText(bd.getString("accountUserName"));
		String accountNumber = bd.getString("accountNumber");
		// Without a receiving card the tips block is shown instead of the card.
		if (accountNumber != null && !accountNumber.equals("")) {
			// The card number is shown masked by Utils.formatCardNumberWithStarSpace, after the
			// bank name.
			accountnumber_text.setText(bd.getString("bankName") + " " + Utils.formatCardNumberWithStarSpace(accountNumber));
			String bankCode = bd.getString("bankCode");
			if (bankCode != null) {
				// Three icon tables are tried in order, and 0 means "not found" in each. The icon
				// is set only for a positive resource id, so an unknown bank keeps the layout's
				// default.
				int resid = Utils.bankIconListCheck(bankCode);
				if (resid == 0)
					resid = Utils.getPublicBankIcon(bankCode);
				if (resid == 0)
					resid = Utils.getOutoBankIcon(bankCode);
				if (resid > 0)
					bankicon_img.setBackgroundResource(resid);
			}
			receiveinfo_layout.setVisibility(View.VISIBLE);
			tips_layout.setVisibility(View.GONE);
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == next_bt) {
				// toCents returns null for input it rejects, and that stops the flow here with a
				// toast.
				String amount = Scene_Transfer_Card_Step1.toCents(amount_edit.getText().toString());
				if (amount == null) {
					Toast.makeText(Scene_Face_Out_Step2.this, "请输入正确的付款金额", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("accountType", "5");
				// Payee fields are copied unchanged from the incoming Bundle for step 3 to use.
				intent.putExtra("accountName", bd.getString("accountName"));
				intent.putExtra("accountUserId", bd.getString("accountUserId"));
				intent.putExtra("accountUserName", bd.getString("accountUserName"));
				intent.putExtra("accountId", bd.getString("accountId"));
				intent.putExtra("accountNumber", bd.getString("accountNumber"));
				intent.putExtra("amount", amount);
				//"0": 手续费由付款人承担
				intent.putExtra("feeFlag", pay_cb.isChecked() ? "0" : "1");
				intent.putExtra("bankCode", bd.getString("bankCode"));
				intent.setClass(Scene_Face_Out_Step2.this, Scene_Face_Out_Step3.class);
				startActivity(intent);
			}
		}
	};
}
