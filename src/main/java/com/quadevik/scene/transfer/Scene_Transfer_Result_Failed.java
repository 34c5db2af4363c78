/*
 * Shows a failed or pending transaction from the extras transStatus, respDesc and title. Status
 * "2" counts as a failure and any other status as still in progress, and a "信用卡还款" title then
 * overrides the headline. Back, confirm and the system back key all open Scene_Main, and the
 * unbind button opens Scene_DeviceManager_Step1; none of them finishes this screen.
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
import com.quadevik.scene.device.Scene_DeviceManager_Step1;
import com.quadevik.scene.lunch.Scene_Main;

public class Scene_Transfer_Result_Failed extends Activity {
	// 顶部按钮 
	private ImageButton back_bt;
	//标题栏
	private TextView title_text, error_text, failed_text;
	// 底部提示按钮和解绑设备按钮
	private Button confirm_bt, unbind_bt;

	View.OnClickListener clickListenter=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v==back_bt){
				Intent intent = new Intent();
				//设置要转向的页面
				intent.setClass(Scene_Transfer_Result_Failed.this, Scene_Main.class);
				//执行页面转向
				startActivity(intent);
			}else if(v==confirm_bt){
				Intent intent = new Intent();
				//设置要转向的页面
				intent.setClass(Scene_Transfer_Result_Failed.this, Scene_Main.class);
				//执行页面转向
				startActivity(intent);
			}else if(v==unbind_bt){
				Intent intent = new Intent();
				//设置要转向的页面
				intent.setClass(Scene_Transfer_Result_Failed.this, Scene_DeviceManager_Step1.class);
				//执行页面转向
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.scene_transfer_result_failed);
		//初始化视图组件
		initView();
		//接收上层页面的参数
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			String transStatus=bd.getString("transStatus");
			String respDesc=bd.getString("respDesc");
			String title=bd.getString("title");
			// The status texts are set only when both extras are present. Only a respDesc equal to
			// "超出绑卡限制", ignoring case, makes unbind_bt visible. For example, status "2" with title
			// "购买设备" shows "购买失败", while status "1" shows "处理中", each with respDesc below.
			if(transStatus!=null&&respDesc!=null){
				if(respDesc.equalsIgnoreCase("超出绑卡限制")){
					unbind_bt.setVisibility(View.VISIBLE);
				}
				if(transStatus.equals("2")){
					if("购买设备".equals(title)){
						error_text.setText("购买失败");
					}else{
						error_text.setText("转账失败");
					}
					failed_text.setText(respDesc);
				}else{
					error_text.setText("处理中");
					failed_text.setText(respDesc);
				}
			}
			// This runs after the status branch. For a repayment title it therefore replaces the
			// headline with "还款失败", even when the status was pending or missing.
			if(title!=null){
				title_text.setText(title);
				if(title.equalsIgnoreCase("信用卡还款")){
					error_text.setText("还款失败");
					failed_text.setText(respDesc);
				}
			}
		}
	}
	
	private void initView(){
		//顶部按钮
		confirm_bt=(Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		back_bt=(ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		//标题栏
		title_text=(TextView)findViewById(R.id.title_text);
		error_text=(TextView)findViewById(R.id.error_text);
		failed_text=(TextView)findViewById(R.id.failed_text);
		unbind_bt=(Button)findViewById(R.id.unbind_bt);
		unbind_bt.setOnClickListener(clickListenter);
	}
	
	/**
	 * super is not called, so the back key does not close this screen; it only starts Scene_Main.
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
