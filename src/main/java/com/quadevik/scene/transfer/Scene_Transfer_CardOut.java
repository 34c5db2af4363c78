/*
 * Lists the cards cached in GlobalInfo.outCardList and returns the tapped card's details to the
 * caller. initView creates the empty buffer lists and binds four of them to a CardAdapter.
 * onCreate sets the optional title, then reloadListContent copies each card's fields into the
 * lists and asks the adapter to refresh. A row tap re-reads the global list at that position, puts
 * the map's non-null fields into an intent and finishes with result code 1.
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

public class Scene_Transfer_CardOut extends Activity {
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
	private ArrayList<String> cardnumArray;
	private ArrayList<String> realnameArray;
	private ArrayList<String> bankidArray;
	private ArrayList<String> mobileNumArray;
	private ArrayList<String> idnumArray;
	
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
		mobileNumArray = new ArrayList<String>();
		idnumArray = new ArrayList<String>();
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
	
	private void reloadListContent(){
		//列表展示
		if(GlobalInfo.outCardList==null){
			return;
		}
		// A null list returns early, and an empty one skips the loop and the refresh, leaving no
		// rows.
		if(GlobalInfo.outCardList.size()>0){
			for(int i=0;i<GlobalInfo.outCardList.size();i++){
				//缓存的数据格式为字符串到对象的键值对数组
				HashMap<String, Object> obj=GlobalInfo.outCardList.get(i);
				if(obj!=null){
					Object cardNum = obj.get("cardNum"); // 用户账户
					Object bankName = obj.get("bankName"); // 银行名称
					Object bankCode = obj.get("bankCode"); // 银行简码
					Object mobileNum = obj.get("mobileNum"); // 银行预留手机号
					Object idNum = obj.get("idNum"); // 身份证
					// A missing card number or bank code falls back to "0", not "". For example, a
					// map holding only bankName shows number "0" and code "0", while mobile and id
					// become "".
					if(cardNum==null)cardNum="0";
					if(bankName==null)bankName="";
					if(bankCode==null)bankCode="0";
					if(mobileNum==null)mobileNum="";
					if(idNum==null)idNum="";
					//填充缓冲数组的值
					cardnumArray.add((String) cardNum);
					// No holder name is read from the card map, so each row gets an empty name to
					// keep the adapter's four lists the same length.
					realnameArray.add("");
					banknameArray.add((String) bankName);
					bankidArray.add((String) bankCode);
					mobileNumArray.add((String) mobileNum);
					idnumArray.add((String) idNum);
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
			// The tap position indexes GlobalInfo.outCardList directly, and only fields present in
			// the map are sent back, so the "0" and "" defaults shown in the list are never
			// returned. A card without bankCode returns no bankCode extra. Result code 1 is the
			// value of Activity.RESULT_FIRST_USER, unlike the 0 used by the other pickers here.
			Intent intent = new Intent();
			//获取列表选中的银行卡信息，存到对象数组中，显示到下个页面
			HashMap<String, Object> obj=GlobalInfo.outCardList.get(position);
			//缓存的数据格式为字符串到对象的键值对数组
			if(obj!=null){
				Object cardNum = obj.get("cardNum"); // 用户账户
				Object bankName = obj.get("bankName"); // 银行名称
				Object bankCode = obj.get("bankCode"); // 银行简码
				Object mobileNum = obj.get("mobileNum"); // 银行预留手机号
				Object idNum = obj.get("idNum"); // 身份证
				//装载数据到意图中
				if(cardNum!=null)intent.putExtra("cardNum", (String) cardNum);
				if(bankName!=null)intent.putExtra("bankName", (String) bankName);
				if(bankCode!=null)intent.putExtra("bankCode", (String) bankCode);
				if(mobileNum!=null)intent.putExtra("mobileNum", (String) mobileNum);
				if(idNum!=null)intent.putExtra("idNum", (String) idNum);
			}
			//设置返回结果及是否正常
			//resultCode是结果标识，这里设置1为正常结束
			setResult(1, intent);
			//直接关闭当前页面
			finish();
		}
	};
	

}
