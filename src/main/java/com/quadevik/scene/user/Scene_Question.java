/*
 * Shows every non-null entry of GlobalInfo.questionlist as a row and returns the tapped question
 * to the calling activity. The tapped text goes back as the extra "question" with result code 0,
 * and the activity then closes itself; the back button closes it without setting a result.
 */
package com.quadevik.scene.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Scene_Question extends Activity {
	
	private ImageButton back_bt;
	private ListView list;
	
	/**
	 * Backing list shared with the adapter. reloadContent appends to it, and the adapter redraws
	 * only after notifyDataSetChanged.
	 */
	private ArrayList<Map<String, String>> listData;
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_question);
		
		initView();
	}
	
	private void initView(){
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		list = (ListView) findViewById(R.id.list);
		listData = new ArrayList<>();
		
		adapter = new SimpleAdapter(this, listData,
				R.layout.list_question, new String[] { "question" },
				new int[] { R.id.question_text});
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(mClickListener);
		
		reloadContent();
	}
	
	private void reloadContent(){
		// Null slots are skipped, so row positions can differ from questionlist indexes. For
		// example, with entries A, null, C, row 1 is C.
		for (int i = 0; i < GlobalInfo.questionlist.length; i++) {
			String temp = GlobalInfo.questionlist[i];
			if (temp != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("question", temp);
				listData.add(map);
			}
		}
		// listData is never null here, so this only avoids notifying when no question was added.
		if (listData != null && listData.size() > 0) {
			adapter.notifyDataSetChanged();
		}
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == back_bt){
				finish();
			}
		}
	};
	
	AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	
        	Intent intent = new Intent();
        	// position indexes listData, the same list the adapter draws, so the returned text is
        	// the one on the tapped row even when null slots were skipped.
        	intent.putExtra("question", listData.get(position).get("question"));
        	Scene_Question.this.setResult(0, intent);
        	Scene_Question.this.finish();
        }
    };
}
