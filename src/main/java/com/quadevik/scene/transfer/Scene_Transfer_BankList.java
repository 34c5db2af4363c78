package com.quadevik.scene.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.others.BankAdapter;
import com.quadevik.scene.help.Scene_SupportOutBank;
import com.quadevik.utils.GlobalInfo;

/**
 * Lets the user pick a bank and returns its name and code to the caller; with the "onlyforshow"
 * extra set, the list is display only: rows do nothing and the info text opens Scene_SupportOutBank.
 */
public class Scene_Transfer_BankList extends Activity {
	// 顶部按钮 
	private ImageButton back_bt;
	//标题栏
	private TextView title_text;
	private TextView info_text;
	private ListView list;
	private BankAdapter adapter;
	//接收结果
	private String bankName;
	private String bankCode;
	private boolean buydevice;
	private boolean onlyforshow;
	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(arg0==back_bt){
				finish();
			}else if(arg0==info_text){
				// The display-only list leads on to the page of supported out banks.
				startActivity(new Intent(Scene_Transfer_BankList.this, Scene_SupportOutBank.class));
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
				// The title text alone decides the shorter list: buying a device drops the last
				// five entries of the shared bank table, other callers drop the last four.
				if(title.equalsIgnoreCase("购买设备")){
					buydevice=true;
				}
			}
			onlyforshow=bd.getBoolean("onlyforshow");
			if(onlyforshow){
				info_text.setVisibility(View.VISIBLE);
				info_text.setOnClickListener(clickListenter);
			}
		}
		//绑定数据
		if(buydevice){
			//购买设备
			String[] banklisttemp=new String[GlobalInfo.banklist.length-5];
			String[] codelisttemp=new String[GlobalInfo.codelist.length-5];
			for(int i=0;i<GlobalInfo.banklist.length-5;i++){
				banklisttemp[i]=GlobalInfo.banklist[i];
				codelisttemp[i]=GlobalInfo.codelist[i];
			}
			adapter = new BankAdapter(this, banklisttemp,codelisttemp);
		}else{
			String[] banklisttemp=new String[GlobalInfo.banklist.length-4];
			String[] codelisttemp=new String[GlobalInfo.codelist.length-4];
			for(int i=0;i<GlobalInfo.banklist.length-4;i++){
				banklisttemp[i]=GlobalInfo.banklist[i];
				codelisttemp[i]=GlobalInfo.codelist[i];
			}
			adapter = new BankAdapter(this, banklisttemp,codelisttemp);
		}
		list.setAdapter(adapter);
		//绑定点击事件
		list.setOnItemClickListener(mClickListener);
	}

	private void initView(){
		//顶部按钮
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		//标题栏
		title_text=(TextView)findViewById(R.id.title_text);
		info_text=(TextView)findViewById(R.id.info_text);
		list = (ListView) findViewById(R.id.list);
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
			if(!onlyforshow){
				// The row position indexes the full global tables, not the trimmed copies; this
				// only works because the trimmed lists keep their leading entries in the same
				// order.
				String info=GlobalInfo.banktips[position];
				bankName=GlobalInfo.banklist[position];
				bankCode=GlobalInfo.codelist[position];
				showDialog(info,bankName,bankCode);
			}
		}
	};
	
	/**
	 * Returning happens only when the tip dialog is confirmed; dismissing it leaves the activity
	 * open and nothing is returned.
	 */
	private void showDialog(String info,final String bankName,final String bankCode){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(info);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				backPrevScene();
			}
		});
		builder.show();
	}
	
	/**
	 * Uses the fields set by the last tap, not the dialog's parameters, so the two must stay in
	 * step.
	 */
	private void backPrevScene(){
		Intent intent = new Intent();
		//封装结果，并返回上层页面
		intent.putExtra("bankName", bankName);
		intent.putExtra("bankCode", bankCode);
		//设置返回结果及是否正常
		//resultCode是结果标识，这里设置0为正常结束
		this.setResult(0, intent);
		//直接关闭当前页面
		finish();
	}
	
}
