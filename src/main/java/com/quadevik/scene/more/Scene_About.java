/*
 * Shows a screen with a back button and three action buttons that share one click listener. The
 * listener compares the clicked view against the stored button fields. The first button reopens
 * the guide with isfromscene set, so the guide closes on its last page instead of making requests.
 * The second asks for confirmation before placing a phone call, and the third opens a web page in
 * an external viewer.
 */
package com.quadevik.scene.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.quadevik.R;
import com.quadevik.scene.lunch.Scene_ShowHow;

/********************************************************
 * 关于识码付
 ********************************************************/

public class Scene_About extends Activity
{
	
	private ImageButton back_bt;
	private ImageButton button1_bt, button2_bt, button3_bt;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_about);
		initView();
	}
	
	private void initView()
	{
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		button1_bt = (ImageButton) findViewById(R.id.button1_bt);
		button1_bt.setOnClickListener(clickListenter);
		button2_bt = (ImageButton) findViewById(R.id.button2_bt);
		button2_bt.setOnClickListener(clickListenter);
		button3_bt = (ImageButton) findViewById(R.id.button3_bt);
		button3_bt.setOnClickListener(clickListenter);
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Comparing by identity works because each field holds the same view instance that
			// received this listener in initView.
			if (v == back_bt)
			{
				finish();
			}
			else if (v == button1_bt)
			{
				Intent intent = new Intent();
				intent.putExtra("isfromscene", true);
				intent.setClass(Scene_About.this, Scene_ShowHow.class);
				startActivity(intent);
			}
			else if (v == button2_bt)
			{
				confirmDialog();
			}
			else if (v == button3_bt)
			{
				Uri uri = Uri.parse("http://cn.unionpay.com");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		}
	};
	
	private void confirmDialog()
	{
		// ACTION_CALL places the call only after the user confirms. The negative button just
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("是否拨打此电话（95516）？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:95516"));
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
}
