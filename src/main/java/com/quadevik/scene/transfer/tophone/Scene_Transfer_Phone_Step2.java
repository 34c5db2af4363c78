/*
 * Second step of a transfer to a phone number. It shows the receiver's phone, name, card, bank
 * logo and amount taken from the launching Intent, and it shows a fee computed from the shared
 * GlobalInfo.feeRule. Each confirm button checks the agreement box and a per-level limit. It then
 * fills an XML request template and sends it through MyTask while a loading dialog is up. The
 * reply comes back through getResponseResult, which hands it to XmlParser. parseFinish then
 * rebuilds the fee rules and opens the cardless or POS transfer screen. Which screen opens depends
 * on transtype, which the pressed button stored before the request went out.
 */
package com.quadevik.scene.transfer.tophone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
 * Gets network callbacks as an ITask and parsed XML as an IParser, so the same instance drives
 * both halves of the request cycle.
 */
public class Scene_Transfer_Phone_Step2 extends Activity implements ITask, IParser {
	private ImageButton back_bt;
	private Button agreement_bt;
	private CheckBox agreement_cb;
	private EditText ps_edit;
	private ImageButton confirm1_bt;
	private ImageButton confirm2_bt;

	private ImageButton tips_bt;
	private LinearLayout receiveinfo_layout;
	private LinearLayout tips_layout;
	private TextView accountnumber_text;
	private TextView name_text;
	private TextView phone_text;
	private TextView fee_text;

	/**
	 * Holds "01" or "02", set by the pressed confirm button, and read again in parseFinish to pick
	 * the next screen.
	 */
	private String transtype;
	private String bankCode;
	private String feeFlag;

	private String bankName;
	private LinearLayout name_layout;
	private LinearLayout ps_layout;
	private TextView name2_text;
	private TextView amount_text;

	private ImageView banklogo_img;

	private String accountType;
	private String accountNumber;
	private String accountName;
	private String phone;
	private String amount;

	/**
	 * Holds the running request task; the loading dialog's cancel listener and cancelNetwork clear
	 * it.
	 */
	private MyTask mt;
	private Dialog_Loading loading;

	/**
	 * Dispatches on view identity, so every button registered in initView must be compared here or
	 * its clicks do nothing.
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {

		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == confirm1_bt) {
				if (!agreement_cb.isChecked()) {
					Toast.makeText(Scene_Transfer_Phone_Step2.this, "只有同意转账服务协议，才能进行转账。",
							Toast.LENGTH_SHORT).show();
				} else {
					// Compares the amount and the limit as raw integers without unit conversion. A
					// missing limit becomes "0", so any positive amount shows the over-limit
					// dialog; for example, with amount 100 and no limit, 100 > 0.
					long currentmoney = Long.valueOf(amount);
					String amountrule = getLimitedAmount(0);
					if (amountrule == null) {
						amountrule = "0";
					}
					long transferLimited = Long.valueOf(amountrule);
					if (currentmoney > transferLimited) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Scene_Transfer_Phone_Step2.this);
						builder.setTitle("提示");
						builder.setMessage("您输入的转账金额超过了您的转账额度，请修改转账金额。");
						// The confirm button finishes this screen so the user can go back and
						// change the amount; the cancel button only closes the dialog and stays
						// here.
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					} else {

						// Stored before the request because parseFinish reads the field, not a
						// parameter, when the reply arrives.
						transtype = "01";
						startNetworkPreOrder(amount);

					}
				}
			} else if (v == confirm2_bt) {
				if (!agreement_cb.isChecked()) {
					Toast.makeText(Scene_Transfer_Phone_Step2.this, "只有同意转账服务协议，才能进行转账。",
							Toast.LENGTH_SHORT).show();
				} else {
					long currentmoney = Long.valueOf(amount);
					// Index 1 makes getLimitedAmount read uponLine, whereas the first button's
					// index 0 reads uponLine2.
					String amountrule = getLimitedAmount(1);
					if (amountrule == null) {
						amountrule = "0";
					}
					long transferLimited = Long.valueOf(amountrule);
					if (currentmoney > transferLimited) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Scene_Transfer_Phone_Step2.this);
						builder.setTitle("提示");
						builder.setMessage("您输入的转账金额超过了您的转账额度，请修改转账金额。");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					} else {

						// "02" later sends the user to the POS screen with scenetag 1.
						transtype = "02";
						startNetworkPreOrder(amount);
					}
				}
			} else if (v == tips_bt) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Scene_Transfer_Phone_Step2.this);
				builder.setTitle("提示");
				builder.setMessage("用户可以在主页上点击“个人中心”，选择“我的收款银行卡”，填写相关银行卡信息完成默认收款银行卡的设置。");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			} else if (v == agreement_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Transfer_Phone_Step2.this,
						Scene_Payment.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * When the activity is restored while the user is not logged in, it starts the main scene;
	 * this activity is not finished here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (!GlobalInfo.isLogined) {
			Intent intent = new Intent();
			intent.setClass(this, Scene_Main.class);
			startActivity(intent);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_transfer_phone_step2);

		initView();

		// Every value the screen uses comes from these extras; amount must be a numeric string of
		// hundredths for the parsing below and in initFee.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			accountType = bd.getString("accountType");
			accountName = bd.getString("accountName");
			phone = bd.getString("phone");
			phone_text.setText(phone);
			name2_text.setText(accountName);
			accountNumber = bd.getString("accountNumber");
			// The card row is shown only when a card number was passed. Otherwise the layout's own
			// visibility for the receive-info and tips rows is left as is.
			if (accountNumber != null && !accountNumber.equals("")) {
				accountnumber_text.setText(Utils
						.formatCardNumberWithStarSpace(accountNumber));

				if (accountName == null || accountName.isEmpty()) {
					name_layout.setVisibility(View.GONE);
				} else {
					name_text.setText(accountName);
				}

				receiveinfo_layout.setVisibility(View.VISIBLE);
				tips_layout.setVisibility(View.GONE);
			}

			amount = bd.getString("amount");
			feeFlag = bd.getString("feeFlag");

			bankCode = bd.getString("bankCode");
			// Tries three icon lookups in order and uses the first non-zero resource id, with 0
			// meaning no match. A null code becomes "" so the next screen gets an empty
			// bankCodeIn.
			if (bankCode != null) {
				int resid = 0;
				resid = Utils.bankIconListCheck(bankCode);
				if (resid == 0) {
					resid = Utils.getPublicBankIcon(bankCode);
				}

				if (resid == 0) {
					resid = Utils.getOutoBankIcon(bankCode);
				}
				if (resid > 0) {
					banklogo_img.setBackgroundResource(resid);
				}
			} else {
				bankCode = "";
			}
		}

		// Formats hundredths as a decimal with two places: 12345 gives "123.45", and 5 gives
		// "0.05".
		long amouttemp = Long.valueOf(amount);
		String lasttemp = String.format("%02d", amouttemp % 100);
		amount_text.setText((amouttemp / 100) + "." + lasttemp);

		initFee();
	}

	private void initView() {
		agreement_bt = (Button) findViewById(R.id.agreement_bt);
		agreement_bt.setOnClickListener(clickListenter);
		agreement_cb = (CheckBox) findViewById(R.id.agreement_cb);

		ps_layout = (LinearLayout) findViewById(R.id.ps_layout);
		// The remark input row is made visible only when the remark switch is exactly "1".
		if (GlobalInfo.tranMsg_switch != null
				&& GlobalInfo.tranMsg_switch.equals("1")) {
			ps_layout.setVisibility(View.VISIBLE);
		}
		ps_edit = (EditText) findViewById(R.id.ps_edit);

		confirm1_bt = (ImageButton) findViewById(R.id.confirm1_bt);
		confirm2_bt = (ImageButton) findViewById(R.id.confirm2_bt);
		confirm1_bt.setOnClickListener(clickListenter);
		confirm2_bt.setOnClickListener(clickListenter);

		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);

		tips_bt = (ImageButton) findViewById(R.id.tips_bt);
		tips_bt.setOnClickListener(clickListenter);

		receiveinfo_layout = (LinearLayout) findViewById(R.id.receiveinfo_layout);
		tips_layout = (LinearLayout) findViewById(R.id.tips_layout);

		accountnumber_text = (TextView) findViewById(R.id.accountnumber_text);
		name_text = (TextView) findViewById(R.id.name_text);
		phone_text = (TextView) findViewById(R.id.phone_text);
		name2_text = (TextView) findViewById(R.id.name2_text);
		amount_text = (TextView) findViewById(R.id.amount_text);

		banklogo_img = (ImageView) findViewById(R.id.banklogo_img);

		name_layout = (LinearLayout) findViewById(R.id.name_layout);

		fee_text = (TextView) findViewById(R.id.fee_text);
	}

	private void initFee() {// 计算转账手续费

		long amouttemp = Long.valueOf(amount);
		// Fee rule lists hold four entries: index 1 is a percentage rate, index 2 the minimum and
		// index 3 the maximum. Index 0 is not read here. Account types "4" and "5" use B_rule and
		// all others use A_rule.
		if (GlobalInfo.feeRule != null && GlobalInfo.feeRule.size() >= 3) {
			ArrayList<String> rule = null;
			if (accountType.equals("4") || accountType.equals("5")) {
				rule = GlobalInfo.feeRule.get("B_rule");
			} else {
				rule = GlobalInfo.feeRule.get("A_rule");
			}
			if (rule != null && rule.size() == 4) {
				double rate = Double.valueOf(rule.get(1)) / 100;
				long minfee = Long.valueOf(rule.get(2));
				long maxfee = Long.valueOf(rule.get(3));
				// Adds 0.5 and truncates to round half up: amount 12345 at rate "0.5" gives 61.725
				// + 0.5, which truncates to 62. That fee is then clamped to the range from minfee
				// to maxfee.
				int fee = (int) ((amouttemp) * rate + 0.5d);// 四舍五入
				if (fee < minfee) {
					fee = (int) minfee;
				} else if (fee > maxfee) {
					fee = (int) maxfee;
				}

				// The fee is written only when C_rule's first entry is non-empty, and it uses the
				// same hundredths formatting, so a fee of 62 shows as "0.62".
				ArrayList<String> rule1 = GlobalInfo.feeRule.get("C_rule");
				if (rule1 != null && rule1.size() != 0) {
					String numberstr = rule1.get(0);
					if (numberstr != null && !numberstr.equals("")) {
						String last = String.format("%02d", fee % 100);
						fee_text.setText((fee / 100) + "." + last);
					}
				}

			}

		}

	}

	/**
	 * 发送网络请求，下单返回
	 */
	private void startNetworkPreOrder(String amount) {
		// Each replaceFirst fills one placeholder occurrence. userLevelReplace is filled twice, at
		// this step and near the end, to cover two occurrences in the template. User text goes
		// through Matcher.quoteReplacement because '$' and '\' are special in replacement strings.
		String temp = new String(NetBodyContent.TransferPreOrderRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("userLevelReplace", GlobalInfo.userLevel);

		temp = temp.replaceFirst("transTypeReplace", transtype);
		temp = temp.replaceFirst("accountTypeReplace", accountType);

		// The receiver's phone number stands in as the account number in this request.
		temp = temp.replaceFirst("accountNumberReplace", phone);// 收款人的手机号码为账号
		temp = temp.replaceFirst("accountNameReplace",
				Matcher.quoteReplacement(toCData(accountName)));
		temp = temp.replaceFirst("bankNameReplace", "");
		temp = temp.replaceFirst("bankCodeReplace", ""); // 手机转账不用传
		temp = temp.replaceFirst("amountReplace", amount);
		temp = temp.replaceFirst("accountMobileReplace",
				phone_text.getText().toString());

		temp = temp.replaceFirst("remarkReplace",
				Matcher.quoteReplacement(toCData(ps_edit.getText().toString())));
		temp = temp.replaceFirst("defaultCardNumReplace", accountNumber == null ? "" : accountNumber);

		temp = temp.replaceFirst("userLevelReplace", GlobalInfo.userLevel)
				.replaceFirst("accountUserIdReplace", "")
				.replaceFirst("accountIdReplace", "");
		showLoading();
		// The loading dialog is shown before the task exists, so a cancel can only act on mt once
		// it is set. The XML header is prepended and the whole body is encoded before posting to
		// baseUrl.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader() + temp), this);
		mt.execute();

	}

	/**
	 * Wraps text in CDATA so markup characters in names or remarks keep the XML well formed. An
	 * embedded "]]>" is split across two sections: "a]]>b" becomes
	 * "<![CDATA[a]]]]><![CDATA[>b]]>". A null text becomes "null" through String.valueOf.
	 */
	private static String toCData(String text) {
		return "<![CDATA["
				+ String.valueOf(text).replace("]]>", "]]]]><![CDATA[>")
				+ "]]>";
	}

	/**
	 * Expects "flag|payload|message". Flag "1" means result[1] is decoded and parsed, and the
	 * parser calls back into parseFinish. Flag "0" means result[2] is decoded and shown. Any other
	 * flag does nothing, and a null response means the connection failed.
	 */
	@Override
	public void getResponseResult(String responseStr) {
		// 获取到网络返回信息
		if (loading != null) {
			loading.dismiss();
		}
		if (responseStr != null) {
			String[] result = responseStr.split("\\|");
			if (result != null && result[0].equals("1")) {
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			} else if (result != null && result[0].equals("0")) {
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		} else {
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows only info, as a long toast.
	 */
	private void showDialogFail(String title, String info) {
		Toast.makeText(Scene_Transfer_Phone_Step2.this, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Closes the loading dialog and drops the task reference so no later cancel acts on it.
	 */
	@Override
	public void cancelNetwork() {
		if (loading != null) {
			loading.dismiss();
		}
		mt = null;
	}

	@Override
	public void preExecute() {

	}

	/**
	 * Creates the loading dialog once and reuses it. It cannot be dismissed by touching outside.
	 * Cancelling it, for example with the back key, cancels the task and clears mt.
	 */
	@SuppressWarnings("deprecation")
	private void showLoading() {
		if (loading == null) {
			loading = new Dialog_Loading(Scene_Transfer_Phone_Step2.this);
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

	/**
	 * obj is a map of response fields; only respCode "000000" with application
	 * "TransferPreOrder.Rsp" continues the transfer.
	 */
	@Override
	public void parseFinish(Object obj) {
		if (obj != null) {
			String application = (String) ((HashMap) obj).get("application");
			String respCode = (String) ((HashMap) obj).get("respCode");
			if (respCode != null && respCode.trim().equals("000000")) {
				if (application.trim().equals("TransferPreOrder.Rsp")) {
					// 获取费率数据
					String feeDesc = (String) ((HashMap) obj).get("feeDesc");

					if (feeDesc != null) {
						// Splits feeDesc on "|". Entries 1–4 form A_rule, entries 6–9 form B_rule,
						// and entries from 10 on form a tail list that is padded with "0" to at
						// least three items. Entries 0 and 5 are not read.
						String[] rule = feeDesc.split("\\|");
						if (rule != null && rule.length > 0) {

							// Replaces the shared map outright, so initFee on any later screen
							// sees only these rules.
							GlobalInfo.feeRule = new HashMap<String, ArrayList<String>>();

							ArrayList<String> list = new ArrayList<String>();
							list.add(rule[1]);
							list.add(rule[2]);
							list.add(rule[3]);
							list.add(rule[4]);

							GlobalInfo.feeRule.put("A_rule", list);

							list = new ArrayList<String>();
							list.add(rule[6]);
							list.add(rule[7]);
							list.add(rule[8]);
							list.add(rule[9]);

							GlobalInfo.feeRule.put("B_rule", list);

							list = new ArrayList<String>();
							for (int i = 10; i < rule.length; i++) {
								list.add(rule[i]);
							}
							// 不足3项时补"0"
							if (list.size() < 3) {
								int count = 3 - list.size();
								for (int i = 0; i < count; i++) {
									list.add("0");
								}
							}

							ArrayList<String> outarray = new ArrayList<String>();
							ArrayList<String> inarray = new ArrayList<String>();
							ArrayList<String> normalarray = new ArrayList<String>();
							ArrayList<String> c_array = new ArrayList<String>();

							// C_rule takes the tail's first item and its last two items. The
							// middle items are sorted by first letter: "O" and "I" items lose that
							// letter. For example, tail ["5","O12","I34","56","7","8"] gives
							// C_rule [5,7,8], O_rule [12], I_rule [34] and N_rule [56].
							if (list != null && list.size() >= 3) {
								c_array.add(list.get(0));
								c_array.add(list.get(list.size() - 2));
								c_array.add(list.get(list.size() - 1));

								for (int i = 1; i < list.size() - 2; i++) {// 首项和末两项已放入c_array，其余按首字母分类
									String cardnum = list.get(i);

									String firstchar = String.valueOf(
											cardnum.charAt(0));

									if (firstchar.equals("O")) {
										outarray.add(cardnum.substring(1));
									} else if (firstchar.equals("I")) {
										inarray.add(cardnum.substring(1));
									} else {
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

					// 检测费率规则
					if (GlobalInfo.feeRule != null
							&& GlobalInfo.feeRule.size() >= 4) {

					} else {
						Toast.makeText(this,
								"由于费率数据获取不完整，将影响您的后续操作，请重启本应用。", Toast.LENGTH_LONG)
								.show();
						return;
					}

					String orderId = (String) ((HashMap) obj).get("orderId");
					String submitTime = (String) ((HashMap) obj)
							.get("submitTime");
					String merchantId = (String) ((HashMap) obj)
							.get("merchantId");
					String terminalId = (String) ((HashMap) obj)
							.get("terminalId");
					String currency = (String) ((HashMap) obj).get("currency");

					// This local shadows the field, so the next screen gets the amount the server
					// returned.
					String amount = (String) ((HashMap) obj).get("amount");
					String accountNumber_temp = (String) ((HashMap) obj)
							.get("accountNumber");

					Intent intent = new Intent();
					intent.putExtra("transtype", transtype);
					intent.putExtra("bankName", bankName);
					intent.putExtra("accountName", accountName);
					// Uses the receiver card number from the reply when present, and otherwise the
					// one passed into this screen.
					if (accountNumber_temp == null
							|| accountNumber_temp.equals("")) {
						intent.putExtra("accountNumber", accountNumber);
					} else {
						intent.putExtra("accountNumber", accountNumber_temp);
					}
					intent.putExtra("amount", amount);
					intent.putExtra("orderId", orderId);
					intent.putExtra("submitTime", submitTime);
					intent.putExtra("merchantId", merchantId);
					intent.putExtra("terminalId", terminalId);
					intent.putExtra("currency", currency);
					intent.putExtra("accountType", accountType);
					intent.putExtra("oppositePhone", phone);
					intent.putExtra("feeFlag", feeFlag);
					intent.putExtra("title", "转账到手机");
					intent.putExtra("bankCodeIn", bankCode);

					// Any transtype other than "01" or "02" opens no screen.
					if (transtype.equals("01")) {
						intent.setClass(Scene_Transfer_Phone_Step2.this,
								Scene_Transfer_WithoutCard.class);
						startActivity(intent);
					} else if (transtype.equals("02")) {
						intent.putExtra("scenetag", 1);

						intent.setClass(Scene_Transfer_Phone_Step2.this,
								Scene_Transfer_WithPos.class);
						startActivity(intent);
					}
				}
			} else {
				String respDesc = (String) ((HashMap) obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// Clears the shared parser data after each handled reply, whether it succeeded or
			// failed.
			GlobalInfo.xmlParserData.clear();
		}

	}

	/**
	 * 获取转账金额限额规则
	 * 
	 * @param type
	 *            0取uponLine2，其他取uponLine
	 */
	private String getLimitedAmount(int type) {
		String amount = null;
		if (GlobalInfo.levelList == null) {
			return amount;
		}

		// Level "0" looks up the limits of level "1".
		String leveltemp = GlobalInfo.userLevel;
		if (leveltemp != null && leveltemp.equals("0")) {
			leveltemp = "1";// 0级用户按1级处理
		}
		for (int i = 0; i < GlobalInfo.levelList.size(); i++) {
			HashMap<String, Object> obj = GlobalInfo.levelList.get(i);
			if (obj != null) {
				Object level1 = obj.get("userLevel1");
				if (level1 != null && ((String) level1).equals(leveltemp)) {// 等级
					// Type argument 0 (first confirm button) reads uponLine2; any other value
					// reads uponLine. The first matching level entry wins. The result is null when
					// there is no list, no match or no value.
					if (type == 0) {
						Object uponLine2 = obj.get("uponLine2");
						if (uponLine2 != null) {
							amount = (String) uponLine2;
						}
						return amount;
					} else {

						Object uponLine = obj.get("uponLine");
						if (uponLine != null) {
							amount = (String) uponLine;
						}
						return amount;
					}

				}

			}

		}
		return amount;

	}

}
