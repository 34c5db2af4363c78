package com.quadevik.scene.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.quadevik.R;

/**
 * Recommendation screen opened from the More page: a plain page whose back button closes it.
 */
public class Scene_Recommend extends Activity {
	private ImageButton back_bt;
	/**
	 * back_bt is the only view given this listener, so it only ever closes the screen.
	 */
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
		setContentView(R.layout.scene_recommend);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		// No other view on this screen reacts to clicks.
		back_bt.setOnClickListener(clickListenter);
	}
}
