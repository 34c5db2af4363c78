/*
 * Shows a fixed help page in a WebView with a transparent background and JavaScript enabled. Links
 * open inside the same view. The back key steps back through the page history before it leaves the
 * activity.
 */
package com.quadevik.scene.more;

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

public class Scene_VersionExplain extends Activity {
	private ImageButton back_bt;
	private WebView page_web;
	View.OnClickListener clickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_versionexplain);
		initView();
	}
	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		page_web = (WebView) findViewById(R.id.page_web);
		//网页背景透明
		page_web.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11, so older devices skip it. Newer ones render the
		// view in software.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			page_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		//规定网页的URL
		page_web.loadUrl("http://helpdesk.example/help/sm2.html");
		//使网页可以使用JS脚本
		page_web.getSettings().setJavaScriptEnabled(true);
		//设置不用系统默认浏览器，而是用WebView浏览
		page_web.setWebViewClient(new WebViewClient(){
			// Loading the URL in the same view and returning true keeps link navigation inside
			// this activity rather than opening a browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//使用自己的WebView组件来响应url触发的动作
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
			}
			
		});
	}
	/**
	 * Back first walks the WebView history. Only when there is no earlier page does it fall
	 * through to the default handling, which closes the activity.
	 */
	@Override  //网页可后退时，返回键回到上一页面
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode == KeyEvent.KEYCODE_BACK)&&page_web.canGoBack()){
			page_web.goBack(); //goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
