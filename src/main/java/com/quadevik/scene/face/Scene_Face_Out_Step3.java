/*
 * Confirmation step before a transfer: shows the payee, the amount held in cents and an estimated
 * fee worked out from the shared fee rules in GlobalInfo, then sends a pre-order request when a
 * confirm button is pressed. Each confirm button first requires the agreement box to be checked
 * and the amount to be within the limit for the user's level, and sets transtype to "01" or "02".
 * The request is a template with placeholders filled in and sent through MyTask, which calls back
 * getResponseResult. That method decodes the reply and hands it to XmlParser, whose parseFinish
 * callback rebuilds GlobalInfo.feeRule from the returned fee description and opens the next
 * transfer screen chosen by transtype.
 */
package com.quadevik.scene.face;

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
 * Receives network callbacks through ITask (getResponseResult, preExecute, cancelNetwork) and the
 * parsed reply through IParser (parseFinish).
 */
public class Scene_Face_Out_Step3 extends Activity implements ITask, IParser {
	
	private EditText ps_edit;
	private ImageButton confirm1_bt;
	private ImageButton confirm2_bt;
	private Button agreement_bt;
	private ImageButton back_bt;
	private TextView account_text;
	private TextView name_text;
	private TextView name2_text;
	private TextView accountnumber_text;
	private TextView amount_text;
	private LinearLayout receiveinfo_layout;
	private LinearLayout tips_layout;
	private LinearLayout name_layout;
	private ImageButton tips_bt;
	private LinearLayout ps_layout;
	private CheckBox agreement_cb;
	private String accountType;
	private String bankName;
	private String accountName;
	private String accountUserId;
	private String accountId;
	private String accountNumber;
	private String amount;
	private String accountUserName;
	private String bankCode;
	private String transtype;
	private ImageView banklogo_img;
	private TextView fee_text;

	/**
	 * Not used on this screen beyond being copied from the incoming extras to the next screen's
	 * intent.
	 */
	private String feeFlag;
	private ImageView free_img;
	
	/**
	 * Created on first use and reused for every request afterwards.
	 */
	private Dialog_Loading loading;
	/**
	 * The request in flight, kept so that cancelling the loading dialog can stop it; set to null
	 * once it is cancelled.
	 */
	private MyTask mt;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// When the activity is recreated while the shared login flag is false, the main scene is
		// started; this activity itself is not finished here.
		if (!GlobalInfo.isLogined) {
			Intent intent = new Intent();
			intent.setClass(Scene_Face_Out_Step3.this, Scene_Main.class);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_face_out_step3);
		initView();
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			accountType = bd.getString("accountType");
			accountName = bd.getString("accountName");
			accountUserId = bd.getString("accountUserId");
			accountUserName = bd.getString("accountUserName");
			accountId = bd.getString("accountId");
			
			account_text.setText(accountUserName);
			// The second name row is shown only for a non-empty name; otherwise the whole row is
			// hidden.
			if (accountName != null && !accountName.isEmpty())
				name2_text.setText(accountName);
			else
				name_layout.setVisibility(View.GONE);
			
			accountNumber = bd.getString("accountNumber");
			// With a payee card number present, the receiving-card block replaces the tip block
			// that explains how to set a default receiving card.
			if (accountNumber != null && !accountNumber.equals("")) {
				accountnumber_text.setText(Utils.formatCardNumber(accountNumber));
				name_text.setText(accountName);
				receiveinfo_layout.setVisibility(View.VISIBLE);
				tips_layout.setVisibility(View.GONE);
			}
			amount = bd.getString("amount");
			
			//转账费率
			feeFlag = bd.getString("feeFlag");
			bankCode = bd.getString("bankCode");
			if (bankCode != null) {
				// Three icon lookups are tried in turn, and the first non-zero resource id wins; 0
				// means no icon was found, so the logo is left unchanged.
				int resid = Utils.bankIconListCheck(bankCode);
		        if (resid == 0)
		        {
		        	resid = Utils.getPublicBankIcon(bankCode);
		        }
		        if (resid == 0)
		        {
		        	resid = Utils.getOutoBankIcon(bankCode);
		        }
		        if (resid > 0)
		        	banklogo_img.setBackgroundResource(resid);
			} else {
				// An empty string rather than null, so the bankCodeIn extra sent later always
				// holds a string.
				bankCode = "";
			}

			// The free badge appears whenever the shared free-times value is present and is
			// anything other than "0".
			if (GlobalInfo.freeTimes != null && !GlobalInfo.freeTimes.equalsIgnoreCase("0")) {
				free_img.setVisibility(View.VISIBLE);
			}
		}
		// The amount arrives as whole cents. For example, "12345" gives 123 and "45", shown as
		// 123.45, and "5" gives 0 and "05", shown as 0.05.
		long amouttemp = Long.valueOf(amount);
		String lasttemp = String.format("%02d",amouttemp % 100);
		amount_text.setText((amouttemp / 100) + "." + lasttemp);
		initFee();
	}

	private void initView() {
		agreement_bt = (Button) findViewById(R.id.agreement_bt);
		agreement_bt.setOnClickListener(clickListenter);
		agreement_cb = (CheckBox) findViewById(R.id.agreement_cb);
		ps_layout = (LinearLayout)findViewById(R.id.ps_layout);


		//设置是否显示转账说明
		if (GlobalInfo.tranMsg_switch != null  && GlobalInfo.tranMsg_switch.equals("1")) {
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
		account_text = (TextView) findViewById(R.id.account_text);
		name2_text = (TextView) findViewById(R.id.name2_text);
		amount_text = (TextView) findViewById(R.id.amount_text);
		banklogo_img = (ImageView) findViewById(R.id.banklogo_img);
		name_layout = (LinearLayout) findViewById(R.id.name_layout);
		fee_text = (TextView) findViewById(R.id.fee_text);

		free_img = (ImageView)findViewById(R.id.free_img);
	}

	
	/**
	 * Estimates the fee in cents for display. Account types "4" and "5" use B_rule and every other
	 * type uses A_rule. In a four-element rule, element 1 is a percentage, element 2 the minimum
	 * and element 3 the maximum; element 0 is not read here.
	 */
	private void initFee() {
		long amouttemp = Long.valueOf(amount);
		if (GlobalInfo.feeRule != null && GlobalInfo.feeRule.size() >= 3) {
			ArrayList<String> rule;
			if (accountType.equals("4") || accountType.equals("5"))
				rule = GlobalInfo.feeRule.get("B_rule");
			else 
				rule= GlobalInfo.feeRule.get("A_rule");
			if (rule != null && rule.size() == 4) {
				// Worked example: an amount of 100000 with rate "0.1" gives 0.001. Then 100000 ×
				// 0.001 + 0.5 = 100.5, which truncates to 100. With a minimum of "200" the fee is
				// clamped to 200 and shown as 2.00.
				double rate = Double.valueOf(rule.get(1)) / 100;
				long minfee = Long.valueOf(rule.get(2));
				long maxfee = Long.valueOf(rule.get(3));
				// Adding 0.5 before the int cast rounds half up for positive fees.
				int fee = (int) ((amouttemp * rate) + 0.5);
				if (fee < minfee)
					fee = (int) minfee;
				else if (fee > maxfee)
					fee = (int) maxfee;
				
				ArrayList<String> rule1 = GlobalInfo.feeRule.get("C_rule");
				// The fee is written to the screen only when C_rule exists and its first element
				// is non-empty; otherwise fee_text keeps its layout value.
				if (rule1 != null && rule1.size() != 0) {
					//这个里面不存在IN和OUT
					String numberstr = rule1.get(0);
					if (numberstr != null && !numberstr.equals("")) {
						String last = String.format("%02d",fee % 100);
						
						fee_text.setText((fee / 100) + "." + last);
					}
				}
			}
		}
		
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// The two confirm branches differ only in the limit they check (getLimitedAmount 0 or
			// 1) and the transtype they set.
			if (view == back_bt) {
				finish();
			} else if (view == confirm1_bt) {
				if (!agreement_cb.isChecked()) {
					Toast.makeText(Scene_Face_Out_Step3.this, "只有同意转账服务协议，才能进行转账。", Toast.LENGTH_SHORT).show();
				} else {
					//在这里需要判断当前输入的金额与当前用户的所有转账额度内相比
					long currentmoney = Long.valueOf(amount);
					String amountrule = getLimitedAmount(0);//首先确认是那个转账
					// No matching limit is treated as a limit of 0, so any positive amount opens
					// the over-limit dialog.
					if (amountrule == null)
						amountrule = "0";
					long transferLimited = Long.valueOf(amountrule);
					if (currentmoney > transferLimited) {
						//判定超过额度
						AlertDialog.Builder builder = new AlertDialog.Builder(Scene_Face_Out_Step3.this);
						builder.setTitle("提示");
						builder.setMessage("您输入的转账金额超过了您的转账额度，请修改转账金额。");
						builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// Confirming closes this screen so the amount can be changed on
								// the previous step; cancelling only closes the dialog.
								Scene_Face_Out_Step3.this.finish();
							}
						});
						builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
						builder.show();
					} else {
						// transtype must be set before the request, because parseFinish reads it
						// to choose Scene_Transfer_WithoutCard for "01".
						transtype = "01";
						startNetworkPreOrder(amount);
					}
				
				}
				
			} else if (view == confirm2_bt) {
				if (!agreement_cb.isChecked()) {
					Toast.makeText(Scene_Face_Out_Step3.this, "只有同意转账服务协议，才能进行转账。", Toast.LENGTH_SHORT).show();
				} else {
					long currentmoney = Long.valueOf(amount);
					String amountrule = getLimitedAmount(1);//首先确认是那个转账
					if (amountrule == null)
						amountrule = "0";
					long transferLimited = Long.valueOf(amountrule);
					if (currentmoney > transferLimited) {
						//判定超过额度
						AlertDialog.Builder builder = new AlertDialog.Builder(Scene_Face_Out_Step3.this);
						builder.setTitle("提示");
						builder.setMessage("您输入的转账金额超过了您的转账额度，请修改转账金额。");
						builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								Scene_Face_Out_Step3.this.finish();
							}
						});
						builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
						builder.show();
					} else {
						// "02" leads parseFinish to open Scene_Transfer_WithPos with scenetag 1.
						transtype = "02";
						startNetworkPreOrder(amount);
					}
				}
				
			} else if (view == tips_bt) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Scene_Face_Out_Step3.this);
				builder.setTitle("提示");
				builder.setMessage("用户可以在主页上点击“个人中心”，选择“我的收款银行卡”，填写相关银行卡信息完成默认收款银行卡的设置。");
				builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				});
				builder.show();
				
			} else if (view == agreement_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Face_Out_Step3.this, Scene_Payment.class);
				startActivity(intent);
			}
		}
	};

	private void startNetworkPreOrder(String amount) {
		// Works on a fresh copy of the template. Each replaceFirst fills only the first remaining
		// occurrence, so a placeholder replaced twice fills a second occurrence if the template
		// has one.
		String temp = new String(NetBodyContent.TransferPreOrderRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
    	temp = temp.replaceFirst("userLevelReplace", GlobalInfo.userLevel);
    	temp = temp.replaceFirst("transTypeReplace", transtype);
    	temp = temp.replaceFirst("accountTypeReplace", xmlText(accountType));
    	temp = temp.replaceFirst("accountTypeReplace", xmlText(accountType));
    	// The account number slot gets the text shown in account_text, which is accountUserName;
    	// the payee card number goes into defaultCardNumReplace further down.
    	temp = temp.replaceFirst("accountNumberReplace", xmlText(account_text.getText().toString()));
		// "]]>" inside the name is split across two CDATA sections so it cannot end the section
		// early. For example, "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>.
		temp = temp.replaceFirst("accountNameReplace", Matcher.quoteReplacement("<![CDATA[" + String.valueOf(accountName).replace("]]>", "]]]]><![CDATA[>") + "]]>"))
				.replaceFirst("bankNameReplace", "")
				.replaceFirst("bankCodeReplace", "")
				.replaceFirst("amountReplace", amount)
				.replaceFirst("accountMobileReplace", "");

		// the remark is user input: keep it inside the CDATA section and literal for replaceFirst
		temp = temp.replaceFirst("remarkReplace", Matcher.quoteReplacement("<![CDATA[" + ps_edit.getText().toString().replace("]]>", "]]]]><![CDATA[>") + "]]>"));
		
		temp = temp.replaceFirst("defaultCardNumReplace", xmlText(accountNumber));
		temp = temp.replaceFirst("userLevelReplace", GlobalInfo.userLevel);
		temp = temp.replaceFirst("accountIdReplace", xmlText(accountId));
		temp = temp.replaceFirst("accountUserIdReplace", xmlText(accountUserId));
		
		// The loading dialog is shown before the task starts, so pressing back during the request
		// cancels it through the cancel listener.
		showLoading();
		// The XML header is prepended to the filled body, and the whole text is encoded before
		// being posted to the base URL.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo
				.getxmlheader()
				+ temp), this);
		mt.execute();
	}

	/**
	 * Escapes text for an element body, then makes it literal for replaceFirst. A missing value,
	 * such as the card number of a payee who has set none, is sent empty.
	 */
	private static String xmlText(String value) {
		if (value == null)
			return "";
		// "&" is replaced first; otherwise the "&" in the "&lt;" and "&gt;" just produced would be
		// escaped again into "&amp;lt;".
		String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// quoteReplacement stops "$" and "\" in the value from being read as group references by
		// replaceFirst.
		return Matcher.quoteReplacement(escaped);
	}

	@Override
	public void getResponseResult(String responseStr) {
		// The loading dialog is dismissed before the reply is inspected, whatever the outcome.
		if (loading != null)
			loading.dismiss();
		if (responseStr != null) {
			// The reply is "|"-separated. A "1" in field 0 means field 1 holds encoded XML, which
			// is decoded and parsed, and XmlParser reports back through parseFinish. A "0" means
			// field 2 holds an encoded error message. Any other code is ignored without a message.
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

	private void showDialogFail(String title, String info) {
		// Only a long toast of info is shown; title is not displayed.
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	@Override
	public void preExecute() {
	}

	@Override
	public void cancelNetwork() {
		if (loading != null)
			loading.dismiss();
		// Dropping the reference means a later cancel of the loading dialog has no task to stop.
		mt = null;
	}

	private void showLoading() {
		if (loading == null) {
			loading = new Dialog_Loading(this);
			// Touching outside does not dismiss the dialog; only a cancel such as the back key
			// does, and that stops the running task.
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
	
	// 解析完成后的回调，obj是个map,里面是解析完成的数据
		@Override
		public void parseFinish(Object obj) {
			// 收到应答后的数据显示
			if (obj != null) {
				String result_type = (String) ((HashMap<?, ?>) obj).get("application");
				String respCode = (String)((HashMap<?, ?>) obj).get("respCode");
				// Only respCode "000000" counts as success, and only a TransferPreOrder.Rsp reply
				// is acted on. Any other code shows respDesc instead.
				if (respCode != null && respCode.trim().equals("000000")) {
					if (result_type.trim().equals("TransferPreOrder.Rsp")) {
						String feeDesc = (String)((HashMap<?, ?>) obj).get("feeDesc");
						if (feeDesc != null) {
							// Layout of feeDesc as read below: fields 1–4 form A_rule and fields
							// 6–9 form B_rule, while fields 0 and 5 are skipped. Every field from
							// 10 on goes into list3.
							String[] rule = feeDesc.split("\\|");
							if (rule != null && rule.length > 0) {
								// The shared map is replaced whole, so no rule from an earlier
								// response survives into this one.
								GlobalInfo.feeRule = new HashMap<String, ArrayList<String>>();
								ArrayList<String> list = new ArrayList<String>();
								list.add(rule[1]);
								list.add(rule[2]);
								list.add(rule[3]);
								list.add(rule[4]);
								GlobalInfo.feeRule.put("A_rule", list);
								
								ArrayList<String> list2 = new ArrayList<String>();
								list2.add(rule[6]);
								list2.add(rule[7]);
								list2.add(rule[8]);
								list2.add(rule[9]);
								GlobalInfo.feeRule.put("B_rule", list2);
								
								ArrayList<String> list3 = new ArrayList<String>();
								for (int i = 10; i < rule.length; i++) {
									list3.add(rule[i]);
								}
								// list3 is padded with "0" to at least three entries. A lone "c0"
								// becomes [c0, 0, 0], which gives C_rule [c0, 0, 0] and no middle
								// entries.
								if (list3.size() < 3) {
									int count = 3 - list3.size();
									for (int i = 0; i < count; i++) {
										list3.add("0");
									}
								}
								ArrayList<String> outarray = new ArrayList<String>();
								ArrayList<String> inarray = new ArrayList<String>();
								ArrayList<String> normalarray = new ArrayList<String>();
								ArrayList<String> c_array = new ArrayList<String>();
								if (list3 != null && list3.size() >= 3) {
									// C_rule takes the first and the last two entries of list3,
									// and each entry between them is sorted by its first
									// character. For example, [c0, O622, I955, 123, m, n] gives
									// C=[c0, m, n], O=[622], I=[955] and N=[123].
									c_array.add(list3.get(0));
									c_array.add(list3.get(list3.size() - 2));
									c_array.add(list3.get(list3.size() - 1));
									
									for (int i = 1; i < (list3.size() - 2); i++) {
										String cardnum = list3.get(i);
										String firstchar = String.valueOf(cardnum.charAt(0));
										if (firstchar.equals("O"))
											outarray.add(cardnum.substring(1));
										else if (firstchar.equals("I"))
											inarray.add(cardnum.substring(1));
										else
											normalarray.add(cardnum);
									}
								}

								GlobalInfo.feeRule.put("C_rule",c_array);
								GlobalInfo.feeRule.put("O_rule",outarray);
								GlobalInfo.feeRule.put("I_rule",inarray);
								GlobalInfo.feeRule.put("N_rule",normalarray);
							}
						}
						
						// A parse that succeeds stores six keys. A null or smaller map means
						// feeDesc was missing, so the next step is blocked instead of going ahead
						// without fee data.
						if (GlobalInfo.feeRule == null || GlobalInfo.feeRule.size() < 4) {
							Toast.makeText(Scene_Face_Out_Step3.this, "由于费率数据获取不完整，将影响您的后续操作，请重启本应用。", Toast.LENGTH_LONG).show();
							GlobalInfo.xmlParserData.clear();
							return;
						}
						
						// The local amount hides the field, so the amount forwarded is the one
						// echoed in the reply, not the one entered.
						String orderId = (String)((HashMap<?, ?>) obj).get("orderId");
						String submitTime = (String)((HashMap<?, ?>) obj).get("submitTime");
						String merchantId = (String)((HashMap<?, ?>) obj).get("merchantId");
						String terminalId = (String)((HashMap<?, ?>) obj).get("terminalId");
						String currency = (String)((HashMap<?, ?>) obj).get("currency");
						String amount = (String)((HashMap<?, ?>) obj).get("amount");
						String accountNumber_temp = (String)((HashMap<?, ?>) obj).get("accountNumber");
						
						Intent intent = new Intent();
						intent.putExtra("transtype", transtype);
						intent.putExtra("bankName", bankName);
						intent.putExtra("accountName", accountName);
						// The card number from the reply is preferred; the one received in the
						// extras is used only when the reply has none.
						if (accountNumber_temp != null && !accountNumber_temp.equals("")) {
							intent.putExtra("accountNumber", accountNumber_temp);
						} else {
							intent.putExtra("accountNumber", accountNumber);
						}
						intent.putExtra("amount", amount);
						intent.putExtra("orderId", orderId );
						intent.putExtra("submitTime", submitTime );
						intent.putExtra("merchantId", merchantId );
						intent.putExtra("terminalId", terminalId );
						intent.putExtra("currency", currency );
						intent.putExtra("accountType", accountType);
						intent.putExtra("feeFlag", feeFlag);
						intent.putExtra("title", "见面付");
						intent.putExtra("bankCodeIn", bankCode);
						intent.putExtra("oppositePhone", accountUserName);
				
						if (transtype.equals("01")) {
							intent.setClass(Scene_Face_Out_Step3.this, Scene_Transfer_WithoutCard.class);
							startActivity(intent);
						} else if (transtype.equals("02")) {
							intent.putExtra("scenetag", 1);
							intent.setClass(Scene_Face_Out_Step3.this, Scene_Transfer_WithPos.class);
							startActivity(intent);
						}
					}
					
				} else {
					String respDesc = (String)((HashMap<?, ?>) obj).get("respDesc");
					Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
				}
				// The shared parser data is cleared after every non-null reply, on both the
				// success and the error paths, and also on the early return above.
				GlobalInfo.xmlParserData.clear();
			}
		}
		
		/**
		 * Returns a limit as a string in the same cents units as amount: uponLine2 for type 0 and
		 * uponLine otherwise. Level "0" is looked up as level "1", and the first levelList entry
		 * whose userLevel1 matches is used.
		 */
		private String getLimitedAmount(int type) {
			if (GlobalInfo.levelList == null)
				return null;
			String leveltemp = GlobalInfo.userLevel;
			if (leveltemp != null && leveltemp.equals("0"))
				leveltemp = "1";
			for (int i = 0; i < GlobalInfo.levelList.size(); i++) {
				HashMap<String, Object> obj = GlobalInfo.levelList.get(i);
				if (obj != null) {
					Object level = obj.get("userLevel1");
					if (level != null && ((String)level).equals(leveltemp)) {
						if (type == 0) {
							Object uponLine2 = obj.get("uponLine2");
							return (String)uponLine2;
						}
						else {
							Object uponLine = obj.get("uponLine");
							return (String)uponLine;
						}
					}
				}
			}
			
			// Also reached when levelList holds no entry for the user's level; callers then treat
			// the limit as 0.
			return null;
		}
}
