/*
 * Dialog that shows a status message and closes itself when button bt1 is pressed. setInfo stores
 * the text and pushes it to the view only after onCreate has looked the view up.
 */
package com.quadevik.others;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadevik.R;

/**
 * 读卡器状态提示(操作超时、数据读取失败等)，用户点"确定"关闭
 * setInfo 可在第一次 show() 之前调用，文字在界面建立后显示。
 */
public class Dialog_PosStatus extends Dialog {

	private String info = "";
	private TextView info_text;

	public Dialog_PosStatus(Context context) {
		super(context, R.style.my_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_posstatus);
		info_text = (TextView) findViewById(R.id.info_text);
		info_text.setText(info);
		// Pressing bt1 dismisses the dialog directly, so the caller does not have to handle the
		// button.
		findViewById(R.id.bt1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setInfo(String info) {
		this.info = info;
		// Before the first show() there is no view yet, so the text waits in info until onCreate
		// sets it.
		if (info_text != null)
			info_text.setText(info);
	}
}
