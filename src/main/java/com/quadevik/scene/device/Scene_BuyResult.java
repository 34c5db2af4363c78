/*
 * Shows the outcome of a device order from the transStatus and respDesc extras. When transStatus
 * is "2", the title switches to a failure message with an error icon above it. The back button,
 * the confirm button and the system back key all open Scene_Main rather than returning to the
 * previous screen.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.scene.lunch.Scene_Main;

/**
 * 购买设备的下单结果
 */
public class Scene_BuyResult extends Activity {

	private TextView info_text; //显示信息
	private Button confirm_bt; //确认按钮
	private ImageButton back_bt; //返回按钮
	private TextView title_text; //标题

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_buyresult);
		
		initView();
		
		Bundle bd = getIntent().getExtras();
		if(bd != null){
			String transStatus = bd.getString("transStatus");
			String respDesc = bd.getString("respDesc");
			// respDesc is shown only when transStatus is present.
			if(transStatus!=null)
			{
				// 状态2表示购买失败
				if(transStatus.equals("2"))
				{
					Drawable drawable= getResources().getDrawable(R.drawable.zz_icon_error);
					// setCompoundDrawables draws with the drawable's own bounds, so they are set
					// to its minimum size first.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					title_text.setCompoundDrawables(null, drawable, null, null);
					title_text.setText("购买失败");
				}
				info_text.setText(respDesc);
			}
			
		}
	}
	
	private void initView(){
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		info_text = (TextView)findViewById(R.id.info_text);
		title_text = (TextView)findViewById(R.id.title_text);
	}

	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_BuyResult.this, Scene_Main.class);
				startActivity(intent);
			} else if(v == confirm_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_BuyResult.this, Scene_Main.class);
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Does not call super, so the back key opens Scene_Main instead of finishing this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(Scene_BuyResult.this, Scene_Main.class);
		startActivity(intent);
	}
}
