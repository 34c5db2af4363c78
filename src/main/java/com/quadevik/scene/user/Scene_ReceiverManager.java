/*
 * Lists the cached accounts in GlobalInfo.accountInfoList as Receiver rows and opens a detail
 * screen with one account's transactions on a tap. Each request fills a NetBodyContent template
 * with replaceFirst, prefixes the XML header, encodes it and sends it through MyTask.
 * getResponseResult splits the reply, decodes it and passes the XML to XmlParser, which calls back
 * parseFinish. parseFinish dispatches on the "application" field: an account-list reply replaces
 * the cache and rebuilds the rows, while a transaction reply stores GlobalInfo.transListByCardNum
 * and starts the intent that buttonPressed saved in nextScene. One loading dialog is shared, and
 * cancelling it cancels whichever task mt holds.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.others.Receiver;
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

public class Scene_ReceiverManager extends Activity implements ITask,IParser, Receiver.Delegate{
	
	private ImageButton back_bt;
	private LinearLayout content_layout;
	private TextView tips_text;
	
	private Dialog_Loading loading;
	private MyTask mt;
	/**
	 * The first onResume follows onCreate, which already drew the cached list, so only later
	 * resumes (for example, returning from the detail screen) refetch the accounts.
	 */
	private boolean isFirst = true;
	/**
	 * Built by buttonPressed and started by parseFinish only after the transaction list arrives
	 * successfully.
	 */
	private Intent nextScene;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_receivermanager);
		
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Trace: onCreate, then onResume sets isFirst to false with no request; the next onResume
		// calls startNetworkGetAccountList.
		if(!isFirst){
			startNetworkGetAccountList();
		}else{
			isFirst = false;
		}
	}
	
	private void initView(){
		content_layout = (LinearLayout) findViewById(R.id.content_layout);
		
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		tips_text = (TextView) findViewById(R.id.tips_text);
		
		reloadList();
	}

	private void reloadList(){
		// Rows are rebuilt from scratch on each call. The tips text is shown by default and hidden
		// only when the cache has at least one account.
		content_layout.removeAllViews();
		tips_text.setVisibility(View.VISIBLE);
		
		if(GlobalInfo.accountInfoList != null && GlobalInfo.accountInfoList.size() > 0){
			tips_text.setVisibility(View.GONE);
			int count = GlobalInfo.accountInfoList.size();
			for(int i = 0;i < count;i ++){
				// The row keeps its position in index. buttonPressed treats its _index argument as
				// a position in accountInfoList.
				Receiver item = new Receiver(this,null);
				item.index = i;
				
				HashMap<String,Object> obj = GlobalInfo.accountInfoList.get(i);
				// A null map still adds a blank row, so row positions stay aligned with list
				// positions.
				if(obj != null){
					String accountNumber = (String)obj.get("accountNumber");
					String accountName = (String)obj.get("accountName");
					// Only the displayed copy is formatted; the map keeps the raw number that
					// buttonPressed sends to the server.
					accountNumber = Utils.formatCardNumberWithStarSpace(accountNumber);  
					String bankName = (String)obj.get("bankName");
					String bankCode = (String)obj.get("bankCode");
					
					item.bankname_text.setText(bankName);
					item.cardnum_text.setText(accountNumber);
					item.realname_text.setText(accountName);
					item.setBankIcon(bankCode);
				}
				
				item.delegate = this;
				content_layout.addView(item);
			}
		}
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == back_bt){
				finish();
			}
		}
	};

	private void startNetworkGetAccountList() {
		// The template is copied so the shared constant stays unchanged. replaceFirst swaps in the
		// user id and card type "0".
		String temp = new String(NetBodyContent.IntoAccountInfoListSearchRequestInfo);
		temp = temp.replaceFirst("userIdReplace",GlobalInfo.userId);
		temp = temp.replaceFirst("cardTypeReplace", "0");
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	//直接进入交易明细查询
	private void startNetworkTransList(String cardNum){
		String temp = new String(NetBodyContent.TransListByCardNumRequestInfo);
		
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("intoCardNumReplace", cardNum);
		// The outgoing-card placeholder is replaced with an empty value, so only the incoming card
		// number is filled in.
		temp = temp.replaceFirst("outoCardNumReplace", "");
		
		showLoading();
		
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	@Override
	public void preExecute() {
	}

	@Override
	public void getResponseResult(String responseStr) {
		if(loading != null){
			loading.dismiss();
		}
		
		if(responseStr != null){
			// The reply is split on "|". Field 0 "1" means field 1 holds encoded XML, and "0"
			// means field 2 holds an encoded error text. For example, "1|abc" decodes "abc" and
			// parses it. Any other flag is ignored.
			String[] result = responseStr.split("\\|");
			
			if(result != null && result[0].equals("1")){
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1],this);
			}else if(result != null && result[0].equals("0")){
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}else{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only info reaches the user, as a short toast.
	 */
	private void showDialogFail(String title,String info){
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork() {
		if(loading != null){
			loading.dismiss();
		}
		// Clearing mt stops the loading dialog's cancel listener from cancelling a task that is no
		// longer tracked.
		mt = null;
	}

	
	private void showLoading(){
		// The dialog is created once and reused. Its listener reads mt at cancel time, so it
		// cancels whichever request was started last.
		if(loading == null){
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mt != null){
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}
	
	@Override
	public void parseFinish(Object obj) {
		if(obj != null){
			String application = (String) ((HashMap<?,?>)obj).get("application");
			String respCode = (String) ((HashMap<?,?>)obj).get("respCode");
			
			// "000000" is the success code. Any other code shows the server's respDesc as a long
			// toast.
			if(respCode != null && respCode.trim().equals("000000")){
				if(application != null && application.trim().equals("IntoAccountInfoListSearch.Rsp")){
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String,Object>>)((HashMap<?,?>)obj).get("list");
					// The server list replaces the global cache before the rows are redrawn from
					// it.
					GlobalInfo.accountInfoList = list;
					reloadList();
				}else if(application != null && application.trim().equals("TransListByCardNum.Rsp")){
					//交易记录
					
					if(GlobalInfo.transListByCardNum != null){
						// The previous transaction list is emptied before being replaced.
						GlobalInfo.transListByCardNum.clear();
						GlobalInfo.transListByCardNum = null;
					}
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String,Object>>)((HashMap<?,?>)obj).get("list");
					GlobalInfo.transListByCardNum = list;
					
					// startNetworkTransList runs before buttonPressed assigns nextScene, so this
					// relies on the reply arriving after buttonPressed returns; otherwise
					// nextScene is null or points at the previous tap.
					if(nextScene != null){
						startActivity(nextScene);
					}
				}
			}else{
				String respDesc = (String) ((HashMap<?,?>)obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			// The shared parser data is cleared after every parsed reply, successful or not, so
			// the next parse starts empty.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	//列表点击事件
	@Override
	public void buttonPressed(int _index, Object _item) {
		if(GlobalInfo.accountInfoList != null && GlobalInfo.accountInfoList.size() > 0){
			HashMap<String,Object> obj = GlobalInfo.accountInfoList.get(_index);
			if(obj != null){
				String accountNumber = (String)obj.get("accountNumber");
				startNetworkTransList(accountNumber);
				
				// The request uses the raw number, then the number is formatted for display. The
				// raw value still travels as "accountNumberOriginal".
				accountNumber = Utils.formatCardNumberWithStarSpace(accountNumber);  
				String accountName = (String)obj.get("accountName");
				String bankName = (String)obj.get("bankName");
				String bankCode = (String)obj.get("bankCode");
				String accountType = (String)obj.get("accountType");
				String accountId = (String)obj.get("accountId");
				
				// Missing fields become empty strings, so every extra is non-null and the
				// equalsIgnoreCase call on accountType below cannot hit null.
				if(accountNumber == null)
					accountNumber = "";
				if(accountName == null)
					accountName = "";
				if(bankName == null)
					bankName = "";
				if(bankCode == null)
					bankCode = "";
				if(accountType == null)
					accountType = "";
				if(accountId == null)
					accountId = "";
				
				Intent intent = new Intent();
				intent.putExtra("accountNumberOriginal", (String)obj.get("accountNumber"));
				intent.putExtra("accountNumber", accountNumber);
				intent.putExtra("accountName", accountName);
				intent.putExtra("bankName", bankName);
				intent.putExtra("bankCode", bankCode);
				intent.putExtra("accountType", accountType);
				intent.putExtra("accountId", accountId);
				// Account type "9" selects the repayment-records title; any other value, including
				// an empty one, selects the transfer-records title.
				if(accountType.equalsIgnoreCase("9")){//还款账户
					intent.putExtra("title", "还款记录");
				}else{
					intent.putExtra("title", "转账记录");
				}
				
				intent.setClass(this,Scene_ReceiverDetail.class);
				nextScene = intent;
			}
		}
	}
}
