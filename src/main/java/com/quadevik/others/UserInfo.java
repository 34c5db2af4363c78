/*
 * Compound view showing one user's avatar and name, inflated from R.layout.userinfo. The owner
 * fills userId, userName and userImg plus the public views, then calls setIcon to load the avatar
 * from userImg through a lazily created ImageLoader. Pressing the avatar button passes index and
 * this view to the Delegate, if one is set.
 */
package com.quadevik.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.Utils;
import com.tool.lazyloader.cache.ImageLoader;

public class UserInfo extends RelativeLayout {

	private Button headicon_bt;
	public TextView name_text;
	public ImageView headicon_img;
	
	public ImageView consult_img;
	
	public int index;
	
	public Delegate delegate;
	
	public String userId; //用户ID
	public String userName; //用户名称
	public String userImg; //用户头像
	
	private ImageLoader loader;

	public UserInfo(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		setView(_context);
	}
	
	private void setView(Context _context)
	{
		View contentView = LayoutInflater.from(_context).inflate(R.layout.userinfo, null);
		
		LinearLayout item_layout = (LinearLayout)contentView.findViewById(R.id.item_layout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(item_layout, layoutParams);
		
		headicon_bt = (Button)contentView.findViewById(R.id.headicon_bt);
		headicon_bt.setOnClickListener(clickListenter);
		
		name_text = (TextView)contentView.findViewById(R.id.name_text);
		headicon_img = (ImageView)contentView.findViewById(R.id.headicon_img);
		consult_img = (ImageView)contentView.findViewById(R.id.consult_img);
	
	}
	
	/**
	 * Does nothing when userImg is null or empty, leaving the views as they are; otherwise it
	 * shows headicon_img and sets the default background on consult_img before starting the load.
	 */
	public void setIcon()
	{
		//read Icon
		if(userImg != null && !userImg.isEmpty())
		{
			//设置网络图
			consult_img.setBackgroundResource(R.drawable.user_icon1_default_bg);
			headicon_img.setVisibility(View.VISIBLE);
			// Created on the first call that has an image and reused by later calls.
			if(loader == null)
				loader = new ImageLoader(getContext(), "com.quadevik");	
			// leng is the larger side of the default icon's computed size, for example 96 for 96
			// by 80, or 0 when computeWH returns null; it is passed to DisplayImage along with
			// false.
			int[] wh = Utils.computeWH(this.getContext().getResources(), R.drawable.user_icon1_default);
			int leng = 0;
			if(wh != null){
				if(wh[0] > wh[1])
					leng = wh[0];
				else
					leng = wh[1];
			}
			loader.DisplayImage(userImg, headicon_img, false, leng);
		}
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			if(delegate != null)
				delegate.userPressed(index, UserInfo.this);
		}
	};
	
	public interface Delegate {
		
		public void userPressed(int index, Object obj);
	}

}
