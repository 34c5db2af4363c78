/*
 * Shows the usage notes page from a remote help site in a WebView with a transparent background.
 * Links open in the same WebView. The back key steps back through the page history before closing
 * the activity, and the on-screen back button closes it directly.
 */
package com.quadevik.scene.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.quadevik.R;

/**
 * 使用须知
 *
 */
public class Scene_Instructions extends Activity{

	private ImageButton back_bt;
	private WebView page_web;
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == back_bt) {
				Scene_Instructions.this.finish();
			} 
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_instructions);
		
		initView();
	}
	
	@SuppressLint({"InlinedApi", "SetJavaScriptEnabled"})
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		
		page_web = (WebView) findViewById(R.id.page_web);
		page_web.setBackgroundColor(Color.TRANSPARENT);/*透明背景*/
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// setLayerType exists only from API 11, so older devices skip this switch to software
			// rendering.
			page_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		page_web.loadUrl("https://helpdesk.example/help/sm.html");
		// JavaScript is enabled for this page and for every page reached from it.
		page_web.getSettings().setJavaScriptEnabled(true);
		page_web.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			};
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});

	}


	/**
	 * 返回键优先在网页内后退，无法后退时交给默认处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && page_web.canGoBack()) {
			page_web.goBack();// 返回前一个页面
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
