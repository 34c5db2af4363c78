/*
 * Collects a payee account name and bank card number, either blank for a new account or prefilled
 * from intent extras for editing ("03"). It checks both fields and sends a "manage payment
 * account" request through MyTask. Bank name and code travel through the static GlobalInfo fields,
 * which onCreate clears and, in edit mode, refills from the extras. MyTask calls back
 * getResponseResult, which decodes the reply and gives the XML to XmlParser. XmlParser then calls
 * parseFinish, which checks respCode, stores the reply in GlobalInfo.defaultAccount and closes the
 * screen.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.regex.Matcher;

/** 添加银行卡 */
public class Scene_AddCardInfo extends Activity implements ITask, IParser {

	/** 返回 */
	private ImageButton back_bt;
	
	/** 提交按钮 */
	private Button confirm_bt;
	
	/** 收款人账户名 */
	private EditText receivename_edit;
	
	/** 收款人账号 */
	private EditText receiveaccount_edit;
	
	/** 网络连接线程 */
	private MyTask mt;
	
	/** loadingDialog */
	private Dialog_Loading loading;
	
	/** 操作标记 01:添加账户、03:修改收款账户 */
	private String operateType; 
	
	/** 从Intent获取到的bankname */
	private String bankname;
	
	/** 从Intent获取到的bankcode */
	private String bankcode;
	
	/** 从Intent获取到的accountId */
	private String accountId="";
	
	/** 从Intent获取到的accountName */
	private String accountName;
	
	/** 从Intent获取到的accountNumber */
	private String accountNumber;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_addcardinfo);

		initView();
		
		// Clearing the shared bank fields first means they hold a value only if edit mode finds
		// non-empty extras below; the request sends whatever they hold.
		GlobalInfo.bankname="";
		GlobalInfo.bankcode="";
		
		// 初始化数据
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			operateType = bd.getString("operateType");
			// If operateType is present but is not "03", the fields stay empty and that value is
			// still sent and later compared in parseFinish.
			if(operateType != null){
				if (operateType.equals("03")) {
					accountId = bd.getString("accountId");
					// accountId falls back to "" so xmlValue always has a string for
					// accountIdReplace.
					if(accountId == null){
						accountId="";
					}
					//获取银行卡的卡号
					accountNumber = bd.getString("accountNumber");
					receiveaccount_edit
							.setText(accountNumber);

					
					//获取银行卡的持卡人的姓名
					accountName = bd.getString("accountName");
					receivename_edit.setText(accountName);

					bankname = bd.getString("bankName");
					bankcode = bd.getString("bankCode");
					
					if(bankname!=null && !bankname.equals("")){
						GlobalInfo.bankname = bankname;
					}
					if(bankcode!=null && !bankcode.equals("")){
						GlobalInfo.bankcode = bankcode;
					}
				}
			}else{
				// These locals shadow the fields of the same names, so in this branch only the
				// text boxes are filled and the fields stay unset.
				operateType = "01";// 未指定操作类型时按新增处理
				String accountNumber = bd.getString("accountNumber");
				if(accountNumber != null){
					receiveaccount_edit.setText(accountNumber);
				}
					
				String accountName  = bd.getString("accountName");
				if(accountName != null){
					receivename_edit.setText(accountName);
				}				
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		receivename_edit = (EditText) findViewById(R.id.receivename_edit);
		receiveaccount_edit = (EditText) findViewById(R.id.receiveaccount_edit);
		
		/*
		 * 改变银行卡样式：每四位数字插入一个空格
		 * receiveaccount_edit.getSelectionEnd()获取改变前光标位置
		 * onLength > beforeLength 光标后移
		 * onLength < beforeLength 光标前移
		 * */
		receiveaccount_edit.addTextChangedListener(new TextWatcher() {

			/** 改变前文本长度 */
			private int beforeLength = 0;
			
			/** 上次格式化后文本长度 */
			private int onLengthOld = -1;
			
			/** 当次改变后文本长度 */
			private int onLength = 0;
			
			/** 上次格式化是否已完成 */
			private boolean over = true;
			
			/**改变文本的标志位 */
			private boolean tag = false;
			
			/**改变后文本 */
			private String tempstr = "";

			// Reformats the card number only when onTextChanged has set tag. It strips spaces,
			// regroups the digits and rewrites the text, then moves the cursor so it stays next to
			// the digit just typed or deleted.
			@Override
			public void afterTextChanged(Editable s) {
				if (tag) {

					// 判断是删除还是添加
					boolean bigSmall = (onLength > beforeLength) ? true : false;

					// tag is cleared before setText below because setText runs this watcher again;
					// with tag false and over still false, those nested calls neither re-arm nor
					// reformat.
					tag = false;

					// 去除空格后的数字部分
					String temp = "";
					String temp1 = "";
					// Removes existing spaces, e.g. "1234 5678 9" becomes "123456789".
					for (int i = 0; i < tempstr.length(); i++) {
						if (tempstr.toCharArray()[i] != ' ') {
							temp1 += tempstr.toCharArray()[i];
						}
					}

					// 在数字中添加空格
					boolean bool = false;
					// A space follows digits at index 3, 7, 11 and 15 unless that digit is last:
					// "123456789" gives "1234 5678 9", and 19 digits give "1234 5678 9012 3456
					// 789".
					for (int i = 0; i < temp1.length(); i++) {
						temp += temp1.toCharArray()[i];
						if (i == 3 || i == 7 || i == 11 || i == 15) {
							if (i != temp1.length() - 1) {
								temp += " ";
							}
						}
					}

					// 光标位置
					int num = receiveaccount_edit.getSelectionEnd();

					// 每隔四个数字添加一个空格更新文本框内容
					if (s.length() == 5 || s.length() == 10 || s.length() == 15
							|| s.length() == 20)
						bool = true;
					// The nested watcher calls overwrite beforeLength with the unformatted length
					// and onLength with the formatted length, which is why bigSmall was captured
					// before this call.
					receiveaccount_edit.setText(temp);

					// 设置光标位置
					if (num == s.length()) {
						// With the cursor at the end, typing the fifth digit gives "12345", num 5
						// and bool true; the text becomes "1234 5" and the cursor moves to 6, past
						// the new space. A deletion moves it back one.
						if (onLength > beforeLength) {
							receiveaccount_edit.setSelection(num
									+ (bool ? 1 : 0));
						} else if (onLength < beforeLength) {
							receiveaccount_edit
									.setSelection((num - 1) >= 0 ? (num - 1)
											: 0);
						} else if (onLength == beforeLength) {
							receiveaccount_edit.setSelection(num
									+ (bool ? 1 : 0));
						}
					} else if (num == 5 || num == 10 || num == 15 || num == 20) {
						// When the cursor sits at a grouping boundary in mid-text, it jumps over
						// the space: forward when digits were added and back when deleted.
						if (bigSmall == true)
							receiveaccount_edit.setSelection(num + 1);
						else
							receiveaccount_edit.setSelection(num - 1);
					} else {
						if (onLength > beforeLength) {
							receiveaccount_edit.setSelection(num
									+ (bool ? 1 : 0));
						} else if (onLength < beforeLength) {
							receiveaccount_edit
									.setSelection((num - 1) >= 0 ? (num - 1)
											: 0);
						} else if (onLength == beforeLength) {
							receiveaccount_edit.setSelection(num);
						}
					}
					// over lets the next edit arm a reformat, and onLengthOld records the
					// formatted length so an edit that leaves that length unchanged is not
					// reformatted.
					over = true;
					onLengthOld = temp.length();
				}else {
					return;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeLength = s.length();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				tempstr = s.toString();
				onLength = s.length();
				// Arms a reformat only when the length differs from the last formatted length,
				// exceeds 3 characters, and no reformat is pending or running; e.g. "123" is left
				// alone.
				if (onLength != onLengthOld && onLength > 3 && tag == false && over == true) {
					onLengthOld = onLength;
					tag = true;
					over = false;
				}
			}
		});
	}
	
	/** 点击监听 */
	View.OnClickListener clickListenter = new View.OnClickListener() {

		public void onClick(View v) {
			if (v == back_bt) {
				Scene_AddCardInfo.this.finish();
			} else if (v == confirm_bt) {

				// 检验收款人账户名
				String tempName = receivename_edit.getText().toString();
				// The name must be non-empty, contain no spaces and have at least 2 characters.
				if (tempName != null && !tempName.isEmpty()) {
					if (tempName.contains(" ")) {
						Toast.makeText(Scene_AddCardInfo.this, "收款人账户名不能有空格！",
								Toast.LENGTH_SHORT).show();
						return;
					}
					if (tempName.length() < 2) {
						Toast.makeText(Scene_AddCardInfo.this, "账户名输入不正确！",
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					Toast.makeText(Scene_AddCardInfo.this, "请输入收款人账户名！",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// 检验收款人账户
				String tempAccount = receiveaccount_edit.getText().toString();
				if (tempAccount != null && !tempAccount.isEmpty()) {
					// Spaces from the formatting are removed before counting digits, so "1234 5678
					// 9012 345" has 15 digits and is rejected.
					tempAccount = tempAccount.replaceAll(" ", "");
					if (tempAccount.length() < 16) {
						Toast.makeText(Scene_AddCardInfo.this, "收款人账号输入不正确！",
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					Toast.makeText(Scene_AddCardInfo.this, "请输入收款人账号！",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// 请求接口
				startNetworkManagePaymentAccountInfo();
				
			} 
		}
	};
	
	/** 执行“管理收款账户信息”的网络操作 */
	private void startNetworkManagePaymentAccountInfo() {		
		
		//获取账户名
		String tempName = receivename_edit.getText().toString();
		
		// Each placeholder token is replaced once; replaceFirst treats its second argument as a
		// replacement pattern, so user-entered values go through xmlValue first.
		String sendinfo = new String(NetBodyContent.ManagePaymentAccountInfoRequestInfo);
		
		// 用户id
		sendinfo = sendinfo.replaceFirst("userIdReplace", GlobalInfo.userId);
		//账户类型
        sendinfo = sendinfo.replaceFirst("accountTypeReplace", "1");
        //账号
        String tempAccount = receiveaccount_edit.getText().toString();
		tempAccount = tempAccount.replaceAll(" ", "");
		sendinfo = sendinfo.replaceFirst("accountNumberReplace", xmlValue(tempAccount));
		//账户名
		sendinfo = sendinfo.replaceFirst("accountNameReplace", xmlValue(tempName));
        //银行名称
		sendinfo = sendinfo.replaceFirst("bankNameReplace",xmlValue(GlobalInfo.bankname));
        //银行编号
		sendinfo = sendinfo.replaceFirst("bankCodeReplace",xmlValue(GlobalInfo.bankcode));
        //账号id
		sendinfo = sendinfo.replaceFirst("accountIdReplace",xmlValue(accountId)); 
        //操作类型  01：新增 ；03修改
		sendinfo = sendinfo.replaceFirst("operateTypeReplace", operateType);

		showLoading();

		// The body is the XML header plus the filled template, encoded by Utils.getEncodeInfo;
		// MyTask reports back through getResponseResult or cancelNetwork.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + sendinfo), this);
		mt.execute();

	}

	/** 转义XML字符并作为替换文本使用 */
	private static String xmlValue(String value) {
		// htmlEncode escapes characters such as & and < so the value fits in XML ("A&B" becomes
		// "A&amp;B"), then quoteReplacement escapes \ and $ so replaceFirst inserts the text
		// literally.
		return Matcher.quoteReplacement(TextUtils.htmlEncode(value));
	}
	
	/**
	 * 网络请求回调，获取的结果
	 */
	public void getResponseResult(String result) {
		
		// The loading dialog closes for every result, including a failed connection (null).
		if(loading != null){
			loading.dismiss();
		}
		
		if (result != null) {
			// A reply starting "1" carries encoded XML in field 1; one starting "0" carries an
			// encoded message in field 2. Any other leading value shows nothing.
			String[] strs = result.split("\\|");
			if (strs != null) {
				if (strs[0].equals("1")) {
					strs[1] = Utils.getdecodeInfo(strs[1]);
					new XmlParser(strs[1], this);
					return;
				} else if (strs[0].equals("0")) {
					strs[2] = Utils.getdecodeInfo(strs[2]);
					showDialogFail("操作失败", strs[2]);
				}
			}
		} else {
			Toast.makeText(Scene_AddCardInfo.this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT)
					.show();

		}
	}

	/**
	 * 显示网络提示信息
	 */
	private void showDialogFail(String title, String info) {
		Toast.makeText(Scene_AddCardInfo.this, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 取消网络连接跟dialog在一起，统一调用这个接口
	 */
	public void cancelNetwork() {
		// Only drops the task reference; the task itself is cancelled by the loading dialog's
		// cancel listener.
		if(loading != null){
			loading.dismiss();
		}
		mt = null;
	}

	/**
	 * 连接网络前初始化
	 */
	public void preExecute() {
	}
	
	/**
	 * 显示等待loading
	 */
	private void showLoading() {

		// The dialog is built once and reused; tapping outside does not close it, but cancelling
		// it (e.g. with the back key) cancels the running task.
		if (loading == null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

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
	 * xml解析完成后回调
	 */
	@SuppressWarnings("unchecked")
	public void parseFinish(Object obj) {

		if (obj != null) {
				
			String application=(String) ((HashMap<String, Object>) obj).get("application");
			String respCode = (String) ((HashMap<String, Object>) obj).get("respCode");
			// Only a trimmed respCode of "000000" counts as success; any other code shows
			// respDesc.
			if(respCode != null && respCode.trim().equals("000000")){
				// 管理收款账户
				if (application != null
						&& application.trim().equals("ManagePaymentAccountInfo.Rsp")) {

					// HashMap.clone makes a shallow copy, so later changes to the parsed map
					// itself do not alter the stored account.
					GlobalInfo.defaultAccount = (HashMap<String, Object>) (((HashMap<String, Object>) obj).clone());

					if(operateType.equals("01")){
						Toast.makeText(Scene_AddCardInfo.this, "恭喜您添加成功", Toast.LENGTH_SHORT).show();
						// In add mode the screen stored in mycardtemp, if any, is finished and a new
						// Scene_MyCard is started before this screen closes.
						if (GlobalInfo.mycardtemp != null)
							GlobalInfo.mycardtemp.finish();
						Intent intent = new Intent();
						intent.setClass(this, Scene_MyCard.class);
						startActivity(intent);
						
					}else if(operateType.equals("03")){
						Toast.makeText(Scene_AddCardInfo.this, "恭喜您修改成功", Toast.LENGTH_SHORT).show();
					}
					// The screen closes after any successful reply with this application name,
					// whatever the operateType.
					finish();
				}
			}else{
				String respDesc=(String) ((HashMap<String, Object>) obj).get("respDesc");
				Toast.makeText(Scene_AddCardInfo.this, respDesc, Toast.LENGTH_LONG).show();
			}
			// The shared parser data is cleared after both success and failure replies, but only
			// when obj is not null.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
