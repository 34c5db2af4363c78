/*
 * Help menu whose buttons open the help activities. The fee button instead fetches fee
 * descriptions from the server before opening Scene_FeeRule. startNetworkFee shows a loading
 * dialog and starts a MyTask, and the task's result returns to getResponseResult. That method
 * decodes the result and hands success payloads to XmlParser, with this activity as its IParser,
 * and parseFinish then turns fee entries into intent extras. The task reference mt is shared by
 * the request, the dialog's cancel listener and cancelNetwork, and both of the latter clear it.
 */
package com.quadevik.scene.help;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.transfer.Scene_Transfer_BankList;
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

/**
 * 帮助页面
 *
 */
public class Scene_Help extends Activity implements ITask, IParser{

	private ImageButton back_bt;
	private ImageButton button1_bt, button2_bt, button3_bt, button4_bt,
		button5_bt, button6_bt;
	
	private Dialog_Loading loading;
	private MyTask mt;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// This check stands apart from the else-if chain below, but back_bt never matches
			// those buttons, so each click acts in only one branch.
			if(v == back_bt) {
				Scene_Help.this.finish();
			}
			
			if(v == button1_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Help.this, Scene_Instructions.class);
				startActivity(intent);
			} else if(v == button2_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Help.this, Scene_Payment.class);
				startActivity(intent);
			} else if(v == button3_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Help.this, Scene_Transfer_BankList.class);
				intent.putExtra("onlyforshow", true);
				intent.putExtra("title", "转出卡支持列表");
				startActivity(intent);
			} else if(v == button4_bt) {
				startNetworkFee();
			} else if(v == button5_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Help.this, Scene_PhoneList.class);
				startActivity(intent);
			} else if(v == button6_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Help.this, Scene_SupportInBank.class);
				startActivity(intent);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_help);
		
		initView();
	}
	
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListener);
		
		button1_bt = (ImageButton) findViewById(R.id.button1_bt);
		button1_bt.setOnClickListener(clickListener);
		
		button2_bt = (ImageButton) findViewById(R.id.button2_bt);
		button2_bt.setOnClickListener(clickListener);
		
		button3_bt = (ImageButton) findViewById(R.id.button3_bt);
		button3_bt.setOnClickListener(clickListener);
		
		button4_bt = (ImageButton) findViewById(R.id.button4_bt);
		button4_bt.setOnClickListener(clickListener);
		
		button5_bt = (ImageButton) findViewById(R.id.button5_bt);
		button5_bt.setOnClickListener(clickListener);
		
		button6_bt = (ImageButton) findViewById(R.id.button6_bt);
		button6_bt.setOnClickListener(clickListener);
	}
	
	private void startNetworkFee() {
		String temp = new String(NetBodyContent.GetFeeDescRequestInfo);
		// replaceFirst fills only the first "channelIdReplace" placeholder. It treats the
		// placeholder as a regex and the channel id as a replacement string, in which $ and \ are
		// special.
		temp = temp.replaceFirst("channelIdReplace", GlobalInfo.channelId);
		
		// The dialog is shown before the task starts, so cancelling it can reach the running
		// request through mt.
		showLoading();
		
		// The XML header is prepended before encoding, so the whole message goes through
		// Utils.getEncodeInfo. Results come back through this class's ITask methods.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo((GlobalInfo.getxmlheader() + temp)), this);
		mt.execute();
	}
	
	private void showLoading() {
		// The dialog is built once and reused for later requests. Taps outside it do not dismiss
		// it, and cancelling it cancels the running task and drops the reference.
		if(loading == null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					if(mt != null) {
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		
		loading.show();
	}
	
	
	@Override
	public void getResponseResult(String ret) {
		if(loading != null) {
			loading.dismiss();
		}
		
		if(ret != null) {
			String temp_value[] = ret.split("\\|");
			if(temp_value != null && temp_value[0].equals("1")) {
				temp_value[1] = Utils.getdecodeInfo(temp_value[1]);
				new XmlParser(temp_value[1], Scene_Help.this);
			} else if(temp_value != null && temp_value[0].equals("0")) {
				temp_value[2] = Utils.getdecodeInfo(temp_value[2]);
				showDialogFail("操作失败", temp_value[2]);
			}
		} else {
			Toast.makeText(Scene_Help.this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT)  
			 .show();
		}
	}

	/**
	 * Only info is shown; title is unused.
	 */
	private void showDialogFail(String title, String info){
		Toast.makeText(Scene_Help.this, info, Toast.LENGTH_SHORT)  
		 .show();
	}
	
	@Override
	public void cancelNetwork() {
		if(loading != null) {
			loading.dismiss();
		}
		
		mt = null;
	}
	
	@Override
	public void preExecute() {
		
	}

	@Override
	public void parseFinish(Object object) {
		if(object != null) {
			String application = (String)((HashMap)object).get("application");
			String respCode = (String)((HashMap)object).get("respCode");

			if(respCode != null && respCode.trim().equals("000000")) {
				if(application != null && application.trim().equals("GetFeeDesc.Rsp")) {
					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>)((HashMap)object).get("list");
					
					if(list != null) {
						String accountType;
						String desc;
						Intent intent = new Intent();
						intent.setClass(Scene_Help.this, Scene_FeeRule.class);
						
						// Entries of type K, Z and G become the "tok", "toz" and "tog" extras.
						// Other types, and entries missing either field, are skipped. A repeated
						// type keeps the later description, because putExtra overwrites. If
						// nothing matches, Scene_FeeRule still opens, with no extras.
						for(int i=0; i<list.size(); i++) {
							HashMap<String, String> temp = list.get(i);
							accountType = temp.get("accountType");
							desc = temp.get("feeDesc");
							
							if(accountType != null && desc != null) {
								if(accountType.equals("K")) {
									intent.putExtra("tok", desc);
								} else if(accountType.equals("Z")) {
									intent.putExtra("toz", desc);
								} else if(accountType.equals("G")) {
									intent.putExtra("tog", desc);
								}
							}
						}
						
						startActivity(intent);
					}
				}
			} else {
				String respDesc = (String)((HashMap)object).get("respDesc");
				Toast.makeText(Scene_Help.this, respDesc, Toast.LENGTH_LONG)  
				 .show();
			}
			
			// Clears the shared parser data after every non-null result, whether it succeeded or
			// not, so the data does not carry into the next parse.
			GlobalInfo.xmlParserData.clear();
		}
	}

}
