/*
 * Empty-state screen shown when the user has no bank card, with a back button and an add button
 * that opens Scene_AddCardInfo with operate type "01".
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;

public class Scene_MyCardStatusWithoutCard extends Activity {

	private ImageButton back_bt;
	private ImageButton add_bt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_mycardstatuswithoutcard);
		initView();
	}

	private void initView() {
		add_bt = (ImageButton) findViewById(R.id.add_bt);
		add_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);

	}

	View.OnClickListener clickListenter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == add_bt) {
				// This activity is stored in a shared global before the add screen is launched.
				GlobalInfo.mycardtemp=Scene_MyCardStatusWithoutCard.this;
				Intent intent = new Intent();
				intent.putExtra("operateType", "01");
				intent.setClass(Scene_MyCardStatusWithoutCard.this,
						Scene_AddCardInfo.class);
				startActivity(intent);
			}

		}
	};
}
