/*
 * Dialog that shows one line of text set through setInfo. The text is kept in a field, so a call
 * made before the layout exists still shows once onCreate copies it into the view.
 */
package com.quadevik.others;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.quadevik.R;

/**
 * 读卡器处理中的提示(设备验证中...、数据解析中...)，由代码关闭
 * setInfo 可在第一次 show() 之前调用，文字在界面建立后显示。
 */
public class Dialog_PosInfo extends Dialog {

	private String info = "";
	private TextView info_text;

	public Dialog_PosInfo(Context context) {
		super(context, R.style.my_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_posinfo);
		info_text = (TextView) findViewById(R.id.info_text);
		info_text.setText(info);
	}

	public void setInfo(String info) {
		this.info = info;
		// info_text stays null until onCreate has run. Until then only the field changes, and
		// onCreate applies it.
		if (info_text != null)
			info_text.setText(info);
	}
}
