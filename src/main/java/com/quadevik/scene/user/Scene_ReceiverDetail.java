/*
 * Shows one receiving account and its transactions. onCreate draws the rows from
 * GlobalInfo.transListByCardNum as it stands, without a request of its own. Each time the user
 * returns to the screen, onRestart asks the server again by the unmasked account number, and
 * parseFinish stores the new list in the same global and redraws. Each row keeps its index in that
 * list, and buttonPressed uses it to open Scene_RecordDetail with the row's transId.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.others.Receiver_Body;
import com.quadevik.others.Receiver_Head;
import com.quadevik.scene.record.Scene_RecordDetail;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One payee (or the receiving card of a record) with the transactions to that card from
 * GlobalInfo.transListByCardNum. A row's button opens the record detail; coming back reloads the
 * list, since a record may have been deleted there.
 */
public class Scene_ReceiverDetail extends Activity implements ITask, IParser, Receiver_Body.Delegate {
	
	private ImageButton back_bt;
	private TextView title_text, bankname_text, name_text, accountnumber_text, tips_text;
	private ImageView banklogo_img;
	private LinearLayout content_layout;
	
	//未加星号的卡号，用于重新查询交易列表
	private String accountNumberOriginal;
	/**
	 * Set only by onRestart; there is no loading dialog that could cancel it.
	 */
	private MyTask mt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_receiverdetail);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title_text = (TextView) findViewById(R.id.title_text);
		bankname_text = (TextView) findViewById(R.id.bankname_text);
		name_text = (TextView) findViewById(R.id.name_text);
		accountnumber_text = (TextView) findViewById(R.id.accountnumber_text);
		tips_text = (TextView) findViewById(R.id.tips_text);
		banklogo_img = (ImageView) findViewById(R.id.banklogo_img);
		content_layout = (LinearLayout) findViewById(R.id.content_layout);
		
		// Without extras, the header stays as laid out and onRestart never refreshes, because
		// accountNumberOriginal stays null.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			String title = bd.getString("title");
			if (title != null)
				title_text.setText(title);
			accountNumberOriginal = bd.getString("accountNumberOriginal");
			// The displayed number comes from its own extra and can differ from the number sent to
			// the server.
			accountnumber_text.setText(bd.getString("accountNumber"));
			name_text.setText(bd.getString("accountName"));
			bankname_text.setText(bd.getString("bankName"));
			String bankCode = bd.getString("bankCode");
			// Three icon tables are tried in turn and the first non-zero resource wins. If all
			// return 0, or no code is given, the layout's default logo stays.
			if (bankCode != null && !bankCode.isEmpty()) {
				int resid = Utils.bankIconListCheck(bankCode);
				if (resid == 0)
					resid = Utils.getPublicBankIcon(bankCode);
				if (resid == 0)
					resid = Utils.getOutoBankIcon(bankCode);
				if (resid > 0)
					banklogo_img.setBackgroundResource(resid);
			}
		}
		// The first draw uses the list already in memory.
		reloadList();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs when the user comes back, for example from a record detail, and not on
		// first launch; without the original number nothing is requested.
		if (accountNumberOriginal == null)
			return;
		String temp = new String(NetBodyContent.TransListByCardNumRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("intoCardNumReplace", accountNumberOriginal);
		// The outoCardNumReplace placeholder is filled with an empty string, so only the receiving
		// number is supplied.
		temp = temp.replaceFirst("outoCardNumReplace", "");
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}
	
	private void reloadList() {
		// Old rows are removed first, so a redraw after a refresh does not add a second copy.
		content_layout.removeAllViews();
		ArrayList<HashMap<String, Object>> list = GlobalInfo.transListByCardNum;
		// An empty or missing list shows only the tips text, without the count header.
		if (list == null || list.size() == 0) {
			tips_text.setVisibility(View.VISIBLE);
			return;
		}
		tips_text.setVisibility(View.GONE);
		Receiver_Head head = new Receiver_Head(this, null);
		head.count_text.setText("共" + list.size() + "笔交易");
		content_layout.addView(head);
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> item = list.get(i);
			Receiver_Body body = new Receiver_Body(this, null);
			// The index lets buttonPressed find the row again. It stays valid because every
			// replacement of the global list here is followed by a redraw.
			body.index = i;
			body.delegate = this;
			body.time_text.setText((String) item.get("transTime"));
			String amount = (String) item.get("amount");
			if (amount != null) {
				// Amounts are whole cents: "12345" shows as 123.45 and "5" as 0.05, with the
				// remainder padded to two digits.
				long amounttemp = Long.valueOf(amount);
				body.amount_text.setText(amounttemp / 100 + "." + String.format("%02d", amounttemp % 100));
			}
			body.type_text.setText(tradeTypeInfo((String) item.get("tradeType")));
			body.result_text.setText(statusInfo((String) item.get("transStatus")));
			// The time line starts at the first row and ends at the last.
			if (i == 0)
				body.topline_text.setVisibility(View.INVISIBLE);
			if (i == list.size() - 1)
				body.bottomline_text.setVisibility(View.INVISIBLE);
			content_layout.addView(body);
		}
	}
	
	private static String tradeTypeInfo(String tradeType) {
		// Unknown or null codes fall through to the last label, so any type not listed here shows
		// as a phone-number transfer.
		if ("-1".equals(tradeType))
			return "购买设备";
		else if ("1".equals(tradeType))
			return "转账到银行卡";
		else if ("2".equals(tradeType))
			return "转账到存折";
		else if ("3".equals(tradeType))
			return "转账到对公账户";
		else if ("5".equals(tradeType))
			return "见面付";
		else if ("9".equals(tradeType))
			return "信用卡还款";
		return "手机号转账";
	}
	
	private static String statusInfo(String transStatus) {
		// Any status not listed, null included, shows as still processing.
		if ("1".equals(transStatus))
			return "成功";
		else if ("2".equals(transStatus))
			return "失败";
		else if ("4".equals(transStatus))
			return "已退款";
		else if ("5".equals(transStatus))
			return "退款中";
		else if ("6".equals(transStatus))
			return "退款失败";
		return "处理中";
	}
	
	@Override
	public void buttonPressed(int index, Object obj) {
		// index is the row position set in reloadList.
		HashMap<String, Object> item = GlobalInfo.transListByCardNum.get(index);
		Intent intent = new Intent();
		intent.putExtra("transId", (String) item.get("transId"));
		intent.setClass(this, Scene_RecordDetail.class);
		startActivity(intent);
	}
	
	@Override
	public void getResponseResult(String responseStr) {
		// No dialog is shown for the refresh, so there is nothing to dismiss; a failed refresh
		// leaves the old rows on screen.
		if (responseStr != null) {
			String[] result = responseStr.split("\\|");
			if (result[0].equals("1")) {
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			} else if (result[0].equals("0")) {
				result[2] = Utils.getdecodeInfo(result[2]);
				Toast.makeText(this, result[2], Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void cancelNetwork() {
		// Drops the task reference; this screen has no dialog.
		mt = null;
	}
	
	@Override
	public void preExecute() {
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void parseFinish(Object obj) {
		if (obj != null) {
			HashMap<String, Object> map = (HashMap<String, Object>) obj;
			String application = (String) map.get("application");
			String respCode = (String) map.get("respCode");
			if (respCode != null && respCode.trim().equals("000000")) {
				// Only the TransListByCardNum reply changes the list; other replies are ignored.
				if (application != null && application.trim().equals("TransListByCardNum.Rsp")) {
					// The global list is replaced before the redraw, which keeps row indexes and
					// buttonPressed lookups in step.
					GlobalInfo.transListByCardNum = (ArrayList<HashMap<String, Object>>) map.get("list");
					reloadList();
				}
			} else
				Toast.makeText(this, (String) map.get("respDesc"), Toast.LENGTH_LONG).show();
			// Cleared after every reply, as on the transfer screens.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
