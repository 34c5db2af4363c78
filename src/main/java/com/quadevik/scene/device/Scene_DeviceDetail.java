/*
 * Shows the device detail layout; its only behavior is the back button, which finishes the
 * activity.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.quadevik.R;

public class Scene_DeviceDetail extends Activity
{
	
	private ImageButton back_bt;										//返回
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_devicedetail);
		
		initView();
	}
	
	
	//初始化
	private void initView()
	{
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
	}

	//点击事件
	View.OnClickListener clickListenter = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			// The click listener compares views by identity with the button found in initView.
			if(view == back_bt)
			{
				finish();
			}
		}
	};

}
