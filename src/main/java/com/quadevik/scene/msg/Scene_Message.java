/*
 * Lists server messages and opens one message's details when it is tapped. The first onStart
 * requests the list. The reply replaces GlobalInfo.messageList, and reloadContent copies the
 * title, time and read flag of each entry into three parallel lists that back MessageAdapter.
 * Tapping an item marks it read locally, remembers its title and time, and requests its details.
 * Both requests share one loading dialog and the mt field, and parseFinish tells the replies apart
 * by their "application" value. A detail reply starts Scene_MessageDetail with the content and
 * share fields as extras.
 */
package com.quadevik.scene.msg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.others.MessageAdapter;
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

public class Scene_Message extends Activity implements ITask,IParser{
	/**
	 * Makes the list request happen on the first start only. Returning from the detail screen does
	 * not refetch.
	 */
	private boolean isfirst = true;
	private ImageButton back_bt;
	private ListView list;
	private ArrayList<String> titleArray;
	private ArrayList<String> timeArray;
	private ArrayList<String> isReadArray;
	private MessageAdapter adapter;
	/**
	 * Set when a tap flips an item to read, so the next onStart redraws the list once.
	 */
	private boolean needReflesh;
	View.OnClickListener clickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			}
		}
	};
	private Dialog_Loading loading;
	private MyTask mt;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_message);
		initView();
		
	}
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		list = (ListView) findViewById(R.id.list);
		titleArray = new ArrayList<String>();
		timeArray = new ArrayList<String>();
		isReadArray = new ArrayList<String>();
		adapter = new MessageAdapter(this, titleArray, timeArray,isReadArray);
		list.setAdapter(adapter);
		list.setOnItemClickListener(mClickListener);
	}
	@Override
	protected void onStart() {
		super.onStart();
		if(isfirst){
			isfirst = false;
			startNetworkGetMessageList();
		}else if(needReflesh){
			needReflesh = false;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * 提示listview重新指定,需要在startNetworkGetMessageList成功之后调用
	 */
	private void reloadContent(){
		// Appends to the three lists, keeping index i aligned with GlobalInfo.messageList. The
		// item click handler relies on this alignment to look up entries by position.
		for(int i=0; i<GlobalInfo.messageList.size();i++){
			HashMap<String, String> obj = GlobalInfo.messageList.get(i);
			String msgTitle = obj.get("msgTitle");
			// Missing fields become empty strings, so the adapter lists never hold null.
			if(msgTitle == null){
				msgTitle = "";
			}
			String msgTime = obj.get("msgTime");
			if(msgTime == null){
				msgTime = "";
			}
			String isRead = obj.get("isRead");
			if(isRead == null){
				isRead = "";
			}
			titleArray.add(msgTitle);
			timeArray.add(msgTime);
			isReadArray.add(isRead);
			//记录最新一条消息的id，并清除新消息标记
			if(i == 0){
				// The entry at index 0 is taken as the newest. Its id is stored, and the
				// new-message flag is cleared.
				SharedPreferences sp = getSharedPreferences("informationId", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				String informationId = obj.get("informationId");
				editor.putString("informationId", informationId);
				GlobalInfo.hasnewmsg = false;
				// commit writes the preference synchronously before the loop continues.
				editor.commit();
			}
		}
		adapter.notifyDataSetChanged();
	}
	private void startNetworkGetMessageList() {
		String temp = new String(NetBodyContent.InformationListRequestInfo);
		// Without a login, both placeholders are replaced with empty strings rather than left in
		// the request.
		if(GlobalInfo.isLogined){
			temp = temp.replaceFirst("mobileNumberReplace", GlobalInfo.userName);
			temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		}else{
			temp = temp.replaceFirst("mobileNumberReplace", "");
			temp = temp.replaceFirst("userIdReplace", "");
		}
    	showLoading();
	    mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	private void startNetworkMessageDetail(String id){
		String temp = new String(NetBodyContent.InformationDetailRequestInfo);
		temp = temp.replaceFirst("informationIdReplace", id);
		showLoading();
	    mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	public void preExecute() {
	}
	public void getResponseResult(String result) {
		if(loading != null){
			loading.dismiss();
		}
		if(result != null){
			String[] temp = result.split("\\|");
			if(temp!=null&&temp[0].equals("1")){
				//操作成功
				temp[1] = Utils.getdecodeInfo(temp[1]);
				new XmlParser(temp[1], Scene_Message.this);
			}else if(temp!=null&&temp[0].equals("0")){
				//操作失败
				temp[2] = Utils.getdecodeInfo(temp[2]);
				showDialogFail("操作失败",temp[2]);
			}
		}else{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}
	private void showDialogFail(String title, String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	public void cancelNetwork() {
		if (loading != null) {
			loading.dismiss();
		}
		mt = null;
	}
	private void showLoading() {
		if(loading == null){
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	/**
	 * These hold the tapped item's title and time until the detail reply arrives, because
	 * parseFinish builds the detail intent from them.
	 */
	private String title;
	private String time;
	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			String isread = isReadArray.get(position);
			// Only "0" is treated as unread. For example, tapping an item with "0" sets it to "1"
			// and needReflesh to true, so the row redraws when this screen starts again.
			if(isread != null && isread.equals("0")){
				//设置已读状态
				isReadArray.set(position, "1");
				//需要刷新
				needReflesh = true;
			}
			// position indexes GlobalInfo.messageList directly, which matches the adapter only
			// while both were filled by reloadContent.
			HashMap<String, String> obj = GlobalInfo.messageList.get(position);
			String msgId = obj.get("informationId");
			title = obj.get("msgTitle");
			time = obj.get("msgTime");
			startNetworkMessageDetail(msgId);
		}
	};
	@Override
	public void parseFinish(Object result) {
		if(result == null ){
			return;
		}
		HashMap<String, String> ms = (HashMap<String, String>)result;
		String application = ms.get("application");
		String respCode = ms.get("respCode");
		if(respCode != null && respCode.trim().equals("000000")){
			if(application != null && application.trim().equals("InformationDetail.Rsp")){
				String content = ms.get("msgContent");
				
				String isShare = ms.get("isShare");
				String shareURL = ms.get("shareURL");
				String shareDesc = ms.get("shareDesc");
				String imgUrl = ms.get("imgUrl");
				String imgName = ms.get("imgName");
				
				// Absent share fields become empty strings, so these extras are never null.
				// content, title and time are passed as they are.
				if(isShare == null) isShare ="";
				if(shareURL == null) shareURL="";
				if(shareDesc == null) shareDesc="";
				if(imgUrl == null) imgUrl="";
				if(imgName == null) imgName="";
				
				Intent intent = new Intent();
				intent.setClass(Scene_Message.this, Scene_MessageDetail.class);
				intent.putExtra("time", time);
				intent.putExtra("title", title);
				intent.putExtra("content", content);
				intent.putExtra("isShare", isShare);
				intent.putExtra("shareURL", shareURL);
				intent.putExtra("shareDesc", shareDesc);
				intent.putExtra("imgUrl", imgUrl);
				intent.putExtra("imgName", imgName);
				startActivity(intent);
			}else if(application != null && application.trim().equals("InformationList.Rsp")){
				// The old list is cleared first. If the reply has no "list", messageList stays the
				// emptied list and reloadContent adds nothing.
				if(GlobalInfo.messageList != null){
					GlobalInfo.messageList.clear();
				}
				ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) ((HashMap) result).get("list");
				if(list != null){
					GlobalInfo.messageList = list;
				}
				reloadContent();
			}
		}else{
			// A non-success code, from either reply type, shows the server's respDesc.
			String  respDesc = ms.get("respDesc");
			Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
		}
		// Empties the shared parser map after either reply type has been handled.
		GlobalInfo.xmlParserData.clear();
		return;
	}
}
