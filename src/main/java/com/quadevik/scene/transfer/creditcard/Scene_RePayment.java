/*
 * Shows a screen with a back button and a transparent web view that displays an HTML agreement
 * bundled in the app's assets. onCreate sets the layout before initView looks up the views, and
 * the back button's listener closes the activity.
 */
package com.quadevik.scene.transfer.creditcard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.quadevik.R;

public class Scene_RePayment extends Activity
{
	/**
	 * 返回按钮
	 */
	private ImageButton back_bt;

	private WebView page_web;

	/**
	 * 设置监听
	 */
	View.OnClickListener clickListenter = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Compares by reference, so only the back button closes the screen.
			if (view == back_bt) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scene_repayment);

		initView();
	}

	@SuppressLint("InlinedApi")
	private void initView() {

		back_bt = (ImageButton) findViewById(R.id.back_bt);

		back_bt.setOnClickListener(clickListenter);

		page_web = (WebView) findViewById(R.id.page_web);
		page_web.setBackgroundColor(Color.TRANSPARENT);
		
		// setLayerType exists only from API level 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			page_web.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		page_web.loadUrl("file:///android_asset/RepaymentAgreement.html");

	}
}
