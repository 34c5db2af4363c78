/*
 * Shows the banks named in GlobalInfo.mainbanklist and returns the tapped bank's name and code.
 * initView builds the adapter up front, pairing each name with its code from GlobalInfo.bankData,
 * and onCreate only sets the optional title. Tapping a row finishes with result code 0.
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
import com.quadevik.others.BankAdapter;
import com.quadevik.utils.GlobalInfo;

public class Scene_Transfer_DepositBankList extends Activity {
	// 顶部按钮 
	private ImageButton back_bt;
	//标题栏
	private TextView title_text;
	private ListView list;
	private BankAdapter adapter;
	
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
		
	}
	
	private void initView(){
		//顶部按钮
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		//标题栏
		title_text=(TextView)findViewById(R.id.title_text);
		list = (ListView) findViewById(R.id.list);
		// codearray is index-aligned with mainbanklist. A name that has no entry in bankData
		// leaves null in its slot, which is passed to the adapter unchanged.
		String[] codearray=new String[GlobalInfo.mainbanklist.length];
		for(int i=0;i<GlobalInfo.mainbanklist.length;i++){
			String bankCode=GlobalInfo.bankData.get(GlobalInfo.mainbanklist[i]);
			codearray[i]=bankCode;
		}
		adapter = new BankAdapter(this, GlobalInfo.mainbanklist,codearray);
		list.setAdapter(adapter);
		list.setOnItemClickListener(mClickListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	AdapterView.OnItemClickListener mClickListener=new AdapterView.OnItemClickListener(){
		//列表被点击
		@Override
		public void onItemClick(AdapterView<?> arg0, //The AdapterView where the click happened 
				View arg1, 				   			 //The view within the AdapterView that was clicked
				int position, 						 //The position of the view in the adapter
				long arg3) {						 //The row id of the item that was clicked
			Intent intent = new Intent();
			//获取列表选中的银行信息，返回上层页面
			intent.putExtra("bankName", GlobalInfo.mainbanklist[position]);
			// The code is looked up again instead of being read from codearray. A missing code is
			// sent as "", so the caller always receives a bankCode extra.
			String bankCode=GlobalInfo.bankData.get(GlobalInfo.mainbanklist[position]);
			if(bankCode==null)bankCode="";
			intent.putExtra("bankCode", bankCode);
			//设置返回结果及是否正常
			//resultCode是结果标识，这里设置0为正常结束
			setResult(0, intent);
			//直接关闭当前页面
			finish();
		}
	};
	
}
