/*
 * Shows the details of a completed transaction taken from the starting intent's extras. onCreate
 * fills the amount, serial, time and title texts from whichever extras are present, and it picks a
 * result headline from the title. The detail button opens Scene_RecordDetail for the stored
 * orderId. Back, confirm and the system back key all start Scene_Main without finishing this
 * screen.
 */
package com.quadevik.scene.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.scene.record.Scene_RecordDetail;

/**
 * Shows a successful result. The detail button passes the "orderId" extra on as "transId".
 */
public class Scene_Transfer_Result_Succeed extends Activity {
	// 顶部按钮 回到首页 
	private ImageButton back_bt;
	//标题栏
	private TextView title_text;
	private TextView time_text, code_text, amount_text, result_text;
	// 底部提示按钮
	private Button confirm_bt, detail_bt;
	/**
	 * Set in onCreate from the orderId extra and read only when detail_bt is tapped. It stays null
	 * if the extra is missing, and that null is then forwarded as transId.
	 */
	private String orderId;

	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v==back_bt){
				Intent intent = new Intent();
				//设置要转向的页面
				intent.setClass(Scene_Transfer_Result_Succeed.this, Scene_Main.class);
				//执行页面转向
				startActivity(intent);
			}else if(v==confirm_bt){
				Intent intent = new Intent();
				//设置要转向的页面
				intent.setClass(Scene_Transfer_Result_Succeed.this, Scene_Main.class);
				//执行页面转向
				startActivity(intent);
			}else if(v==detail_bt){
				Intent intent = new Intent();
				//设置要转向的页面
				intent.setClass(Scene_Transfer_Result_Succeed.this, Scene_RecordDetail.class);
				// The record screen expects the key "transId", so the order id is passed on under
				// that name.
				intent.putExtra("transId", orderId);
				//执行页面转向
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.scene_transfer_result_succeed);
		//初始化视图组件
		initView();
		//接收上层页面的参数
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			orderId=bd.getString("orderId");
			String transTime=bd.getString("transTime");
			String transSerial=bd.getString("transSerial");
			String amount=bd.getString("amount");
			// Each text is replaced only when its extra exists; otherwise the layout's own text
			// stays.
			if(amount!=null){
				amount_text.setText(amount);
			}
			if(transSerial!=null){
				code_text.setText(transSerial);
			}
			if(transTime!=null){
				time_text.setText(transTime);
			}
			String title=bd.getString("title");
			if(title!=null){
				title_text.setText(title);
				// The purchase title must match exactly, while the repayment title ignores case.
				// Any other title leaves result_text as laid out.
				if(title.equals("购买设备")){
					result_text.setText("购买成功");
				}else if(title.equalsIgnoreCase("信用卡还款")){
					result_text.setText("还款成功");
				}
			}
		}
	}
	
	private void initView(){
		//标题栏
		title_text=(TextView)findViewById(R.id.title_text);
		//按钮
		confirm_bt=(Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		code_text=(TextView)findViewById(R.id.code_text);
		time_text=(TextView)findViewById(R.id.time_text);
		amount_text=(TextView)findViewById(R.id.amount_text);
		result_text=(TextView)findViewById(R.id.result_text);
		//详情按钮
		detail_bt=(Button)findViewById(R.id.detail_bt);
		detail_bt.setOnClickListener(clickListenter);
	}
	
	/**
	 * super is skipped, so the back key never closes this screen; it starts Scene_Main instead.
	 */
	@Override
	public void onBackPressed(){
		//定义一个意图，转向主页面
		Intent intent = new Intent();
		//设置要转向的页面
		intent.setClass(this, Scene_Main.class);
		//执行页面转向
		startActivity(intent);
	}
	
}
