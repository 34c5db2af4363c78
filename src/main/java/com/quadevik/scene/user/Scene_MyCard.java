/*
 * Shows the user's bound bank card and lets the user edit or delete it. onCreate fills the fields
 * from the launching intent's extras, and onResume overwrites them from GlobalInfo.defaultAccount
 * when that is set, which is also the only source of accountId. Edit opens Scene_AddCardInfo with
 * operate type "03" and the current fields. Delete asks for confirmation, then sends a
 * ManagePaymentAccountInfo request with operate type "02"; a success reply clears defaultAccount
 * and replaces this screen with the no-card screen.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;

public class Scene_MyCard extends Activity implements ITask, IParser {

	private ImageButton back_bt;

	private ImageButton edit_bt;

	private TextView bankname_text;//银行名
	private TextView realname_text;//用户名
	private TextView cardnum_text;//银行卡号

	private ImageButton delete_bt;

	private MyTask mt;
	private Dialog_Loading loading;

	private String accountType;
	private String accountNumber;
	private String accountName;
	private String bankName;
	private String bankCode;

	/**
	 * Set only in onResume from defaultAccount, since the extras do not carry it; sent in both the
	 * edit intent and the delete request.
	 */
	private String accountId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_mycard);
		initView();


		// Expected extras: accountNumber, accountName, bankName, accountType and bankCode.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			String acctNumber = bd.getString("accountNumber");
			String acctName = bd.getString("accountName");
			String acctBankName = bd.getString("bankName");
			accountType = bd.getString("accountType");
			accountNumber = acctNumber;
			accountName = acctName;
			bankName = acctBankName;

			bankname_text.setText(acctBankName);
			realname_text.setText(acctName);
			// Only the displayed text is formatted; accountNumber keeps the raw value for the edit
			// intent.
			acctNumber = Utils.formatCardNumber(acctNumber);
			cardnum_text.setText(acctNumber);
			
			bankCode = bd.getString("bankCode");
			// Three Utils lookups are tried in order, each returning 0 for no match, with
			// bank_logo_mr as the fallback. setBounds is needed because setCompoundDrawables draws
			// with the drawable's own bounds. A null bankCode becomes "" so the edit intent never
			// carries null.
			if (bankCode != null) {
				int resid = Utils.bankIconListCheck(bankCode);
				if (resid == 0)
					resid = Utils.getPublicBankIcon(bankCode);
				if (resid == 0)
					resid = Utils.getOutoBankIcon(bankCode);
				if (resid == 0)
					resid = R.drawable.bank_logo_mr;
				Drawable dr = getResources().getDrawable(resid);
				dr.setBounds(0, 0, dr.getMinimumWidth(),
						dr.getMinimumHeight());
				bankname_text.setCompoundDrawables(dr, null, null, null);
			} else
				bankCode = "";
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate and after returning from the edit screen, so
		// defaultAccount wins over the extras; here the number is shown in the starred format.
		if (GlobalInfo.defaultAccount != null) {
			accountType = (String) GlobalInfo.defaultAccount.get("accountType");
			accountNumber = (String) GlobalInfo.defaultAccount.get("accountNumber");
			accountName = (String) GlobalInfo.defaultAccount.get("accountName");
			bankName = (String) GlobalInfo.defaultAccount.get("bankName");
			accountId = (String) GlobalInfo.defaultAccount.get("accountId");
			bankname_text.setText(bankName);
			realname_text.setText(accountName);
			cardnum_text.setText(Utils
					.formatCardNumberWithStarSpace(accountNumber));

			bankCode = (String) GlobalInfo.defaultAccount.get("bankCode");
			if (bankCode != null) {
				int resid = Utils.bankIconListCheck(bankCode);
				if (resid == 0)
					resid = Utils.getPublicBankIcon(bankCode);
				if (resid == 0)
					resid = Utils.getOutoBankIcon(bankCode);
				if (resid == 0)
					resid = R.drawable.bank_logo_mr;
				Drawable dr = getResources().getDrawable(resid);
				dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
				bankname_text.setCompoundDrawables(dr, null, null, null);
			} else
				bankCode = "";

		}
	}

	private void initView() {
		edit_bt = (ImageButton) findViewById(R.id.edit_bt);

		delete_bt = (ImageButton) findViewById(R.id.delete_bt);

		edit_bt.setOnClickListener(clickListenter);
		delete_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);

		bankname_text = (TextView) findViewById(R.id.bankname_text);
		realname_text = (TextView) findViewById(R.id.realname_text);
		cardnum_text = (TextView) findViewById(R.id.cardnum_text);
	}

	View.OnClickListener clickListenter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == edit_bt) {
				Intent intent = new Intent();
				// Operate types across these screens: "01" add, "02" delete, "03" edit.
				intent.putExtra("operateType", "03");
				intent.putExtra("accountType", accountType);
				intent.putExtra("accountNumber", accountNumber);
				intent.putExtra("accountName", accountName);
				// For accountType "1" the bank name is sent empty; other types pass the current
				// bankName.
				if (accountType.equals("1")) {
					intent.putExtra("bankName", "");
				} else
					intent.putExtra("bankName", bankName);
				intent.putExtra("bankCode", bankCode);
				intent.putExtra("accountId", accountId);

				intent.setClass(Scene_MyCard.this, Scene_AddCardInfo.class);
				startActivity(intent);
			} else if (v == delete_bt) {
				confirmDialog();
			}

		}
	};

	private void confirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否删除？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The delete request is sent only after the user confirms.
						startNetworkManagePaymentAccountInfo();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	// 删除账户信息
	private void startNetworkManagePaymentAccountInfo() {
		String strtemp = new String(NetBodyContent.ManagePaymentAccountInfoRequestInfo);
		// Delete blanks every account field and fills only userId, accountId and operate type
		// "02".
		strtemp = strtemp.replaceFirst("userIdReplace", GlobalInfo.userId)
				.replaceFirst("accountTypeReplace", "")
				.replaceFirst("accountNumberReplace", "")
				.replaceFirst("accountNameReplace", "")
				.replaceFirst("bankNameReplace", "")
				.replaceFirst("bankCodeReplace", "");
		strtemp = strtemp.replaceFirst("accountIdReplace", accountId)
				.replaceFirst("operateTypeReplace", "02");

		showLoading();

		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader()
				+ strtemp), this);
		mt.execute();

	}

	@Override
	public void getResponseResult(String response) {
		if (loading != null) {
			loading.dismiss();
		}
		if (response != null) {
			// Same reply layout as the login screen: "1|body" is parsed and "0|x|message" shows
			// the third field.
			String[] responses = response.split("\\|");
			if (responses != null && responses[0].equals("1")) {
				responses[1] = Utils.getdecodeInfo(responses[1]);
				new XmlParser(responses[1], this);
			} else if (responses != null && responses[0].equals("0")) {
				responses[2] = Utils.getdecodeInfo(responses[2]);
				showDialogFail("操作失败", responses[2]);
			}
		} else {
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialogFail(String title, String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork() {
		if (loading != null) {
			loading.dismiss();
		}
		// The loading dialog is dismissed and the task reference dropped so its cancel listener
		// has nothing to cancel.
		mt = null;
	}

	@Override
	public void preExecute() {

	}

	private void showLoading() {
		if (loading == null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

	@SuppressWarnings("unchecked")
	@Override
	public void parseFinish(Object object) {
		if (object != null) {
			String application = (String) ((HashMap<String, Object>) object)
					.get("application");
			String respCode = (String) ((HashMap<String, Object>) object)
					.get("respCode");
			// Success needs respCode "000000" and application "ManagePaymentAccountInfo.Rsp"; any
			// other non-success code shows respDesc.
			if (respCode != null && respCode.trim().equals("000000")) {// 获取信息成功码为000000
				if (application != null
						&& application.trim().equals(
								"ManagePaymentAccountInfo.Rsp")) {


					// The card is gone, so the shared default is cleared. Finishing after the
					// launch keeps back from returning to the deleted card.
					GlobalInfo.defaultAccount = null;
					Intent intent = new Intent();

					
					intent.setClass(this, Scene_MyCardStatusWithoutCard.class);
					
					startActivity(intent);
					finish();
				}

			} else {

				String respDesc = (String) ((HashMap<String, Object>) object)
						.get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();

			}

			// Shared parser data is cleared after each parsed reply.
			GlobalInfo.xmlParserData.clear();

		}
	}

}
