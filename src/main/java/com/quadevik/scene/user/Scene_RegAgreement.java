/*
 * Shows the bundled agreement.html asset in a WebView with a transparent background; the back
 * button closes the screen.
 */
package com.quadevik.scene.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.quadevik.R;

public class Scene_RegAgreement extends Activity {
	
	private ImageButton back_bt;
	private WebView page_web;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_regagreement);
		
		initView();
	}
	
	@SuppressLint("InlinedApi")
	private void initView(){
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		page_web = (WebView) findViewById(R.id.page_web);
		page_web.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		// setLayerType exists only from API 11, so the version check keeps older releases from
		// calling it. From API 11 on, the page is drawn with a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			page_web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		page_web.loadUrl("file:///android_asset/agreement.html");
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == back_bt){
				finish();
			}
		}
	};
}
