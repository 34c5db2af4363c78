package com.quadevik.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.quadevik.R;

/**
 * 网络请求时的"加载中..."对话框
 */
public class Dialog_Loading extends Dialog {

	public Dialog_Loading(Context context) {
		super(context, R.style.loading_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
	}
}
