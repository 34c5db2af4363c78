/*
 * Shows the signed-in user's name and, when a picture path is set, the user's head icon, and sends
 * the two confirm buttons to the pay-out and collect-in screens. The name is set once in onCreate
 * after initView binds the widgets. The icon is reloaded on every onStart through one ImageLoader
 * that is created the first time it is needed.
 */
package com.quadevik.scene.face;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.Utils;
import com.tool.lazyloader.cache.ImageLoader;

public class Scene_Face_Main extends Activity{
	//used to loading userImg
	private ImageLoader loader;
	//reference to widget
	private ImageButton back_bt;
	private ImageButton confirm1_bt;
	private ImageButton confirm2_bt;
	private ImageView consult_img;
	private ImageView headicon_img;
	private TextView name_text;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_face_main);
		
		// Must run before setText, because name_text stays null until initView binds it.
		initView();
		
	    name_text.setText(GlobalInfo.userName);
	}
	
    @Override
    protected void onStart() 
    {
    	super.onStart();
	    //init headicon
	    if(GlobalInfo.imgPath != null && GlobalInfo.imgPath.isEmpty() == false) {
	    	this.consult_img.setBackgroundResource(R.drawable.login_user_icon_bg);
	    	this.headicon_img.setVisibility(View.VISIBLE);
	    	// The loader is created once and reused on later onStart calls.
	    	if(loader == null) 
	    		loader = new ImageLoader(Scene_Face_Main.this, "com.quadevik");
	    	//zoom icon
			int[] wh = Utils.computeWH(Scene_Face_Main.this.getResources(), R.drawable.login_user_icon);
			// The larger side of the login icon becomes the display size; for example, wh = {120,
			// 90} gives 120. leng stays 0 when computeWH returns null.
			int leng = 0;
			if(wh != null) {
				if(wh[0] > wh[1])
					leng = wh[0];
				else
					leng = wh[1];
			}
			loader.DisplayImage(GlobalInfo.imgPath, Scene_Face_Main.this.headicon_img, false, leng);
	    } 	    
    }
	
    /**
     * init view
     */
	private void initView()
	{
		this.back_bt = (ImageButton)this.findViewById(R.id.back_bt);
		this.back_bt.setOnClickListener(this.clickListener);
		
		this.confirm1_bt = (ImageButton)this.findViewById(R.id.confirm1_bt);
		this.confirm1_bt.setOnClickListener(clickListener);
		
		this.confirm2_bt = (ImageButton)this.findViewById(R.id.confirm2_bt);
		this.confirm2_bt.setOnClickListener(clickListener);
		
		this.name_text = (TextView)this.findViewById(R.id.name_text);
		this.consult_img = (ImageView)this.findViewById(R.id.consult_img);
	    this.headicon_img = (ImageView)this.findViewById(R.id.headicon_img);
	}
	
	/**
	 * listeners
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Views are matched by identity, so each click fires at most one branch even though
			// the back test is a separate if.
			if(v == Scene_Face_Main.this.back_bt) {
				Scene_Face_Main.this.finish();
			}
			
			if(v == Scene_Face_Main.this.confirm1_bt) { //Pay Out
				Intent intent = new Intent();
				intent.setClass(Scene_Face_Main.this, Scene_Face_Out_Step1.class);
				Scene_Face_Main.this.startActivity(intent);
			}
			else if(v == Scene_Face_Main.this.confirm2_bt) { //Collect In
				Intent intent = new Intent();
				intent.setClass(Scene_Face_Main.this, Scene_Face_In.class);
				Scene_Face_Main.this.startActivity(intent);
			}
		}};
	
}
