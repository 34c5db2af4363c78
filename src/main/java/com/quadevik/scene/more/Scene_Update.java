/*
 * Shows the installed version and offers an update when the server reported a different one. On
 * creation, the current version is always shown. If GlobalInfo.newVersion is set and differs from
 * clientVersion, the display version is shown and the tip text is hidden; otherwise the
 * newest-version row and the confirm button are hidden. Confirm opens GlobalInfo.updateUrl with
 * ACTION_VIEW, so the system picks the app that handles the link.
 */
package com.quadevik.scene.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;

public class Scene_Update extends Activity {
	private ImageButton back_bt;
	private Button confirm_bt;
	private TextView currentver_text;
	private TextView lastver_text;
	private TextView tips_text;
	private LinearLayout last_layout;
	View.OnClickListener clickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			}else if (v == confirm_bt) {
				// A null or blank update URL makes the confirm button do nothing, instead of
				// parsing an empty Uri.
				if(GlobalInfo.updateUrl != null && !GlobalInfo.updateUrl.trim().equals("")){
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(GlobalInfo.updateUrl);
					intent.setData(content_url);
					startActivity(intent);
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_update);
		initView();
		currentver_text.setText(GlobalInfo.currentVersion);
		// A null newVersion takes the else branch, so the screen then looks up to date.
		if(GlobalInfo.newVersion != null && !GlobalInfo.newVersion.equals(GlobalInfo.clientVersion)){
			lastver_text.setText(GlobalInfo.showVersion);
			tips_text.setVisibility(View.GONE);
		}else{
			last_layout.setVisibility(View.GONE);
			confirm_bt.setVisibility(View.GONE);
		}
	}
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		confirm_bt = (Button) findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		currentver_text = (TextView) findViewById(R.id.currentver_text);
		lastver_text = (TextView) findViewById(R.id.lastver_text);
		tips_text = (TextView) findViewById(R.id.tips_text);
		last_layout = (LinearLayout) findViewById(R.id.last_layout);
	}
}
