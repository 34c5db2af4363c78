/*
 * Shows a web page in a WebView, taking its URL from the "weburl" intent extra. JavaScript is on,
 * and links open inside the same view. Downloads are passed as ACTION_VIEW intents to other
 * activities. The back key first steps back through the WebView history, while the on-screen back
 * button closes the screen at once.
 */
package com.quadevik.scene.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.quadevik.R;

/** 活动专区-广告页面 */
public class Scene_AD extends Activity {

	/** 上一页 */
	private ImageButton back_bt;
	
	/** 广告 */
	private WebView page_web;
	
	private String weburl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_ad);

		// initView must run first because it assigns page_web, which loadUrl below uses.
		initView();
		
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			weburl = (String) bd.get("weburl");
		}

		page_web.loadUrl(weburl);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		page_web = (WebView) findViewById(R.id.page_web);
		
		// A transparent background lets the layout background show behind the page.
		page_web.setBackgroundColor(Color.TRANSPARENT); 
		// setLayerType exists only from API 11 (HONEYCOMB), so the check keeps older devices from
		// calling it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			page_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		page_web.getSettings().setJavaScriptEnabled(true);
		page_web.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps clicked links inside this WebView
			// instead of handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			// With an empty body, load errors cause no action on this screen.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {}
		});
		
		page_web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Nothing is saved here; the download URL goes out as an ACTION_VIEW intent, so an
				// app that handles that URL decides what to do with it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only when there is history to go back to; otherwise the default
		// handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && page_web.canGoBack()) {
			page_web.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 点击监听 */
	View.OnClickListener clickListenter = new View.OnClickListener() {

		public void onClick(View v) {

			if (v == back_bt) {

				Scene_AD.this.finish();
			}
		}
	};
}
