/*
 * Lists the user's devices from the shared GlobalInfo.deviceList and leads either to a device's
 * detail screen or to the purchase screen. The first resume fetches the device list from the
 * server, and later resumes only redraw from the shared list. Tapping a usable device, or having
 * exactly one, sends a bank-info request. Every reply comes back through getResponseResult, is
 * decoded and parsed, and reaches parseFinish, which branches on the reply's application name.
 * Only one request is tracked in mt at a time, and deviceNo and deviceKsn carry the chosen device
 * from the request to the reply.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scene_DeviceManager_Step1 extends Activity implements ITask, IParser {
	private ImageButton back_bt;
	private Button buy_bt;
	private ListView list;
	private SimpleAdapter listAdapter;
	private List<Map<String, String>> listData;
	private LinearLayout tips_layout;

	/**
	 * Makes only the first onResume hit the network; later resumes, such as returning from a child
	 * screen, reuse the shared device list.
	 */
	private boolean isfirst = true;
	/**
	 * Set when reloadListContent skipped the list for a lone device, so parseFinish closes this
	 * screen after opening Step2 and back returns past it.
	 */
	private boolean singleCard;
	private Dialog_Loading loading;
	private MyTask mt;
	/**
	 * Captured when a bank-info request is sent and read in parseFinish to fill Step2's extras,
	 * because the reply carries no device id of its own.
	 */
	private String deviceNo;
	private String deviceKsn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_devicemanager_step1);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isfirst) {
			isfirst = false;
			startNetworkGetUserDeviceInfoList();
		} else
			reloadListContent();
	}

	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);

		buy_bt = (Button) findViewById(R.id.buy_bt);
		buy_bt.setOnClickListener(clickListenter);

		tips_layout = (LinearLayout) findViewById(R.id.tips_layout);

		list = (ListView) findViewById(R.id.list);
		listData = new ArrayList<Map<String, String>>();
		// The "status" value is a resource id written as text, which SimpleAdapter parses to set
		// the jt_img image.
		listAdapter = new SimpleAdapter(this, listData,
				R.layout.list_device, new String[] { "sn", "status" },
				new int[] { R.id.sn_text, R.id.jt_img });
		list.setAdapter(listAdapter);
		list.setDivider(null);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// The position is used as an index into GlobalInfo.deviceList, which relies on
				// listData being built from that list in the same order.
				HashMap<String, Object> obj = GlobalInfo.deviceList
						.get(position);
				if (obj != null) {
					Object _deviceNo = obj.get("deviceNo");
					Object _deviceKsn = obj.get("deviceKsn");
					Object _deviceStatus = obj.get("deviceStatus");
					// ————————————————————————————————判断所选设备号是否可用
					if (_deviceNo != null
							&& (_deviceStatus == null || !_deviceStatus
									.equals("1"))) {
						deviceNo = (String) _deviceNo;
						deviceKsn=(String) _deviceKsn;						
						// 开始拼装xml
						String temp = new String(
								NetBodyContent.GetUserDeviceBankInfoListRequestInfo);
						temp = temp.replaceFirst("userIdReplace",
								GlobalInfo.userId);
						temp = temp.replaceFirst("deviceNoReplace", deviceNo);

						showLoading();
						// The body is the XML header plus the filled template, encoded by
						// Utils.getEncodeInfo; the reply arrives in getResponseResult.
						mt = new MyTask(GlobalInfo.baseUrl, Utils
								.getEncodeInfo(GlobalInfo.getxmlheader() + temp),
								Scene_DeviceManager_Step1.this);
						mt.execute();
					}
				}

			}
		});

	}

	private void reloadListContent() {
		try {
			// ————————————————列表设备只有一台时，直接跳转至详情界面
			if (GlobalInfo.deviceList != null
					&& GlobalInfo.deviceList.size() == 1) {
				HashMap<String, Object> obj = GlobalInfo.deviceList.get(0);
				if (obj != null) {
					Object _deviceNo = obj.get("deviceNo");
					Object _deviceKsn = obj.get("deviceKsn");
					Object _deviceStatus = obj.get("deviceStatus");
					// Unlike the tap handler, a status must be present here, so a lone device with
					// no status falls through to the normal list.
					if (_deviceNo != null && _deviceStatus != null
							&& !_deviceStatus.equals("1")) {
						deviceNo = (String) _deviceNo;
						deviceKsn = (String) _deviceKsn;
						// 开始拼装xml
						String temp = new String(
								NetBodyContent.GetUserDeviceBankInfoListRequestInfo);
						temp = temp.replaceFirst("userIdReplace",
								GlobalInfo.userId);
						temp = temp.replaceFirst("deviceNoReplace", deviceNo);

						showLoading();
						mt = new MyTask(GlobalInfo.baseUrl, Utils
								.getEncodeInfo(GlobalInfo.getxmlheader() + temp),
								Scene_DeviceManager_Step1.this);
						mt.execute();
						// Set after the request starts, and read by parseFinish when the bank-info
						// reply arrives.
						singleCard = true;
						return;
					}
				}
			}
			// Cleared in place because the adapter was built on this same list object, so
			// notifyDataSetChanged sees the new rows.
			if (listData == null)
				listData = new ArrayList<Map<String, String>>();
			else
				listData.clear();
			// ———————————————— 刷新列表显示设备编号
			if (GlobalInfo.deviceList != null && GlobalInfo.deviceList.size()>0) {
				this.list.setVisibility(View.VISIBLE);
				tips_layout.setVisibility(View.GONE);
				// Each row is first built as a two-item list of ksn and icon id, then copied into
				// the "sn" and "status" map the adapter reads.
				ArrayList<ArrayList<String>> arraylist=new ArrayList<ArrayList<String>>();
				int itemcount = GlobalInfo.deviceList.size();
				HashMap<String, Object> obj;
				for (int i = 0; i < itemcount; i++) {
					obj = GlobalInfo.deviceList.get(i);
					if (obj == null)
						continue;
					ArrayList<String> list=new ArrayList<String>();
					Object _deviceKsn = obj.get("deviceKsn");
					Object _deviceStatus = obj.get("deviceStatus");
					if (_deviceKsn != null) {
						list.add((String) _deviceKsn);
					}else{
						// A device with no ksn shows empty text rather than skipping the row,
						// which keeps the rows in step with deviceList.
						list.add("");
					}
					if (_deviceStatus!=null && _deviceStatus.equals("1")){
						// Status "1" gets one icon and every other status gets the other; the
						// adapter reads the text as a resource id.
						list.add("" + R.drawable.sb_zrz);
					}else{
						list.add("" + R.drawable.list_jt);
					}
					arraylist.add(list);
				}
				if(arraylist!=null){
					for(int i=0;i<(arraylist.size());i++){
						Map<String, String> map = new HashMap<String, String>();
						map.put("sn", arraylist.get(i).get(0));
						map.put("status", arraylist.get(i).get(1));
						listData.add(map);
					}
				}
		
			} else {
				// With no devices, listData stays empty, so the notify below clears any old rows
				// while the tips layout shows.
				tips_layout.setVisibility(View.VISIBLE);
			}
			listAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Its reply is named "GetUserDeviceInfoList.Rsp", which parseFinish uses to replace deviceList
	 * and redraw.
	 */
	private void startNetworkGetUserDeviceInfoList() {
		// 开始拼装xml
		String temp = new String(
				NetBodyContent.GetUserDeviceInfoListRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl,
				Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	/**
	 * The buy button sends this request with no user id; its "GetDeviceInfoList.Rsp" reply opens
	 * the buy screen.
	 */
	private void startNetworkGetDeviceInfoList() {
		// 开始拼装xml
		String temp = new String(NetBodyContent.GetDeviceInfoListRequestInfo);
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl,
				Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	// —————————————————按钮点击事件—————————————————————
	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == buy_bt) {
				startNetworkGetDeviceInfoList();
			}
		}
	};

	// ———————————————————网络返回————————————————————————
	@Override
	public void getResponseResult(String result) {
		// The result is split on "|". With "1|<encoded xml>", the second field is decoded and
		// parsed. With "0|a|<encoded text>", the third field is decoded and shown. For example,
		// "0|a|b" shows the decoding of "b". Any other first field is ignored, and null means the
		// connection failed.
		if (loading != null)
			loading.dismiss();
		if (result != null) {
			String[] res = result.split("\\|");
			if (res == null) {
			} else {
				if (res[0].equals("1")) {
					res[1] = Utils.getdecodeInfo(res[1]);
					// The parser is given this activity as its IParser, and its results come back
					// through parseFinish.
					new XmlParser(res[1], this);
				} else if (res != null && res[0].equals("0")) {
					res[2] = Utils.getdecodeInfo(res[2]);
					showDialogFail("操作失败", res[2]);
				}
			}

		} else {
			Toast.makeText(Scene_DeviceManager_Step1.this, "网络连接失败，请稍后再试...",
					Toast.LENGTH_SHORT).show();
		}

	}

	// —————————————————————————提示信息（失败）——————————————————————
	private void showDialogFail(String title, String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork() {
		if (loading != null)
			loading.dismiss();
		mt = null;
	}

	@Override
	public void preExecute() {

	}

	private void showLoading() {
		// One dialog is created and reused. Cancelling it, for example with back, interrupts and
		// forgets the running task.
		if (loading == null) {
			loading = new Dialog_Loading(Scene_DeviceManager_Step1.this);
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

	// ————————————————————xml解析完成事件——————————————————————
	@Override
	public void parseFinish(Object o) {
		// Any respCode other than "000000" (after trimming) shows the server's respDesc and takes
		// no other action.
		if (o == null)
			return;
		String application = (String) ((HashMap<String, Object>) o)
				.get("application");
		String respCode = (String) ((HashMap<String, Object>) o)
				.get("respCode");
		// 解析错误
		if (respCode == null || !respCode.trim().equals("000000")) {
			String respDesc = (String) ((HashMap<String, Object>) o)
					.get("respDesc");
			Toast.makeText(Scene_DeviceManager_Step1.this, respDesc,
					Toast.LENGTH_LONG).show();
		}
		// 解析正确
		else {
			if (application != null
					&& application.trim().equals(
							"GetUserDeviceBankInfoList.Rsp")) { // 将该设备的银行卡信息传递下一个界面
				// Reset first, so a reply without a list leaves bankList null and Step2 shows a
				// count of 0.
				GlobalInfo.bankList = null;
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) o)
						.get("list");
				if (list != null) {
					GlobalInfo.bankList = list;
				}
				
				
				Intent intent = new Intent();
				intent.putExtra("deviceNo", deviceNo);
				intent.putExtra("deviceKsn", deviceKsn);
				intent.setClass(Scene_DeviceManager_Step1.this,
						Scene_DeviceManager_Step2.class);
				startActivity(intent);
				// With a lone device this screen is skipped, so it finishes behind Step2.
				if(singleCard){finish();}
			} else if (application != null
					&& application.trim().equals("GetUserDeviceInfoList.Rsp")) { // 刷新用户设备列表
				// A reply without a list leaves deviceList null, so the redraw shows the tips. A
				// reply with exactly one device makes reloadListContent send a bank-info request
				// instead.
				GlobalInfo.deviceList = null;
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) o)
						.get("list");
				if (list != null) {
					GlobalInfo.deviceList = list;
				}

				reloadListContent();
			} else if (application != null
					&& application.trim().equals("GetDeviceInfoList.Rsp")) { // 将该设备信息传递下一个界面
				// The buy screen opens only when the reply holds a list; otherwise a notice is
				// shown and deviceInfoList stays null.
				GlobalInfo.deviceInfoList = null;
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) o)
						.get("list");
				if (list != null) {
					GlobalInfo.deviceInfoList = list;

					Intent intent = new Intent();
					intent.setClass(Scene_DeviceManager_Step1.this,
							Scene_BuyEntry.class);
					startActivity(intent);
				} else {
					Toast.makeText(Scene_DeviceManager_Step1.this, "暂无可购买设备信息",
							Toast.LENGTH_LONG).show();
				}

			}
		}

		// Runs after both success and error replies, though not when o is null, because that case
		// returns early.
		GlobalInfo.xmlParserData.clear();
	}

}
