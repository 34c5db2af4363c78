/*
 * Displays an HTML list bundled in the app assets in a WebView with a transparent background, and
 * the back button finishes the activity.
 */
package com.quadevik.scene.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.quadevik.R;

public class Scene_PhoneList extends Activity{

	private ImageButton back_bt;
	private WebView page_web;
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == back_bt) {
				Scene_PhoneList.this.finish();
			} 
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_phonelist);
		
		initView();
	}
	
	@SuppressLint("InlinedApi")
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		page_web = (WebView) findViewById(R.id.page_web);
		page_web.setBackgroundColor(Color.TRANSPARENT);/*透明背景*/
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Switches to software rendering only on API 11 and later, where setLayerType is
			// available.
			page_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// The asset URL reads from the app package itself, so this page needs no network
		// connection to appear.
		page_web.loadUrl("file:///android_asset/phoneType.html");
	}
}
