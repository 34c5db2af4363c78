/*
 * Shows the accounts held in GlobalInfo.accountInfoList as a card list and hands the tapped one
 * back to the caller. initView creates four empty parallel lists and binds them to a CardAdapter.
 * onCreate then sets the optional title, and reloadListContent fills those lists, so initView must
 * run first or the lists would still be null. A row tap reads the same global list at the tapped
 * position, copies its fields into the result intent and finishes with result code 0.
 */
package com.quadevik.scene.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.others.CardAdapter;
import com.quadevik.utils.GlobalInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class Scene_Transfer_CardIn extends Activity {
	// 顶部按钮 
	private ImageButton back_bt;
	//标题栏
	private TextView title_text;
	//列表
	private ListView list;
	// 适配器
	private CardAdapter adapter;
	//缓冲数组列表
	private ArrayList<String> banknameArray;
	/**
	 * Parallel lists: index i of each holds one field of the same account, and reloadListContent
	 * adds to all four together so they stay the same length.
	 */
	private ArrayList<String> cardnumArray;
	private ArrayList<String> realnameArray;
	private ArrayList<String> bankidArray;

	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(arg0==back_bt){
				finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.scene_transfer_card);
		//初始化视图组件
		initView();
		//接收上层页面的参数
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			String title=bd.getString("title");
			if(title!=null){
				title_text.setText(title);
			}
		}
		//更新列表内容
		reloadListContent();
	}

	private void initView(){
		//顶部按钮
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		//标题栏
		title_text=(TextView)findViewById(R.id.title_text);
		//数组列表
		banknameArray = new ArrayList<String>();
		cardnumArray = new ArrayList<String>();
		realnameArray = new ArrayList<String>();
		bankidArray = new ArrayList<String>();
		//初始化适配器
		list = (ListView) findViewById(R.id.list);
		//绑定数据
		adapter = new CardAdapter(this, banknameArray,cardnumArray,realnameArray,bankidArray);
		list.setAdapter(adapter);
		//绑定点击事件
		list.setOnItemClickListener(mClickListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * A null global list returns at once. An empty one skips both the loop and the refresh. In
	 * both cases the screen shows no rows.
	 */
	private void reloadListContent(){
		//列表内容展示
		if(GlobalInfo.accountInfoList==null){
			return;
		}
		if(GlobalInfo.accountInfoList.size()>0){
			for(int i=0;i<GlobalInfo.accountInfoList.size();i++){
				//缓存的数据格式为字符串到对象的键值对数组
				HashMap<String, Object> obj=GlobalInfo.accountInfoList.get(i);
				// Null entries are skipped, and a missing field becomes "" so each row gets a
				// value in every list. The casts expect String values, and any other type throws
				// ClassCastException.
				if(obj!=null){
					Object accountNumber = obj.get("accountNumber");
					Object accountName = obj.get("accountName");
					Object bankName = obj.get("bankName");
					Object bankCode = obj.get("bankCode");
					if(accountNumber==null)accountNumber="";
					if(accountName==null)accountName="";
					if(bankName==null)bankName="";
					if(bankCode==null)bankCode="";
					//填充缓冲数组的值
					cardnumArray.add((String) accountNumber);
					realnameArray.add((String) accountName);
					banknameArray.add((String) bankName);
					bankidArray.add((String) bankCode);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	AdapterView.OnItemClickListener mClickListener=new AdapterView.OnItemClickListener(){
		//列表被点击
		@Override
		public void onItemClick(AdapterView<?> arg0, //The AdapterView where the click happened 
				View arg1, 				   			 //The view within the AdapterView that was clicked
				int position, 						 //The position of the view in the adapter
				long arg3) {						 //The row id of the item that was clicked
			// Only non-null fields become extras, so the caller must treat each key as optional;
			// accountId and accountType are returned even though the list does not show them.
			// Result code 0 has the same value as Activity.RESULT_CANCELED, which a back press
			// also yields. The back press returns no intent, though, and that is what sets it
			// apart from a pick.
			Intent intent = new Intent();
			//获取列表选中的银行卡信息，存到对象数组中，显示到下个页面
			HashMap<String, Object> obj=GlobalInfo.accountInfoList.get(position);
			//缓存的数据格式为字符串到对象的键值对数组
			if(obj!=null){
				Object accountNumber = obj.get("accountNumber");
				Object accountName = obj.get("accountName");
				Object bankName = obj.get("bankName");
				Object accountId = obj.get("accountId");
				Object accountType = obj.get("accountType");
				Object bankCode = obj.get("bankCode");
				//装载数据到意图中
				if(accountNumber!=null)intent.putExtra("accountNumber", (String) accountNumber);
				if(accountName!=null)intent.putExtra("accountName", (String) accountName);
				if(bankName!=null)intent.putExtra("bankName", (String) bankName);
				if(accountId!=null)intent.putExtra("accountId", (String) accountId);
				if(accountType!=null)intent.putExtra("accountType", (String) accountType);
				if(bankCode!=null)intent.putExtra("bankCode", (String) bankCode);
			}
			//设置返回结果及是否正常
			//resultCode是结果标识，这里设置0为正常结束
			setResult(0, intent);
			//直接关闭当前页面
			finish();
		}
	};
	

}
