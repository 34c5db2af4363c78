/*
 * Shows one device's ksn and the number of bank cards in GlobalInfo.bankList, which Step1 fills
 * before starting this screen. The count is recomputed on every resume, so it reflects changes
 * made while a child screen was open. The first button passes the device number and ksn to the
 * bank card screen, and the second passes only the number to the assignment screen.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;

public class Scene_DeviceManager_Step2 extends Activity {
	private ImageButton back_bt;
	private ImageButton button1_bt;
	private ImageButton button2_bt;

	private TextView count_text;
	private TextView sn_text;

	private String deviceNo;
	private String deviceKsn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_devicemanager_step2);
		initView();

		// Without extras, deviceNo and deviceKsn stay null, so the child screens receive null
		// extras.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			deviceNo = bd.getString("deviceNo");
			deviceKsn = bd.getString("deviceKsn");
			sn_text.setText(deviceKsn);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadBankList();
	}

	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);

		button1_bt = (ImageButton) findViewById(R.id.button1_bt);
		button1_bt.setOnClickListener(clickListenter);

		button2_bt = (ImageButton) findViewById(R.id.button2_bt);
		button2_bt.setOnClickListener(clickListenter);

		sn_text = (TextView) findViewById(R.id.sn_text);
		count_text = (TextView) findViewById(R.id.count_text);
	}

	private void reloadBankList() {
		// A null or empty list shows "0"; a list of three cards shows "3".
		if (GlobalInfo.bankList != null && GlobalInfo.bankList.size() > 0) {// 存在银行卡信息
			count_text.setText(String.valueOf(GlobalInfo.bankList.size()));
		} else {
			count_text.setText("0");
		}
	}

	// 按钮点击事件
	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == button1_bt) {
				Intent intent = new Intent();
				intent.putExtra("deviceNo", deviceNo);
				intent.putExtra("deviceKsn", deviceKsn);
				intent.setClass(Scene_DeviceManager_Step2.this,
						Scene_DeviceBankCard.class);
				startActivity(intent);
			} else if (v == button2_bt) {
				// The assignment screen receives only the device number, not the ksn.
				Intent intent = new Intent();
				intent.putExtra("deviceNo", deviceNo);
				intent.setClass(Scene_DeviceManager_Step2.this,
						Scene_DeviceAssignment.class);
				startActivity(intent);
			}

		}
	};

}
