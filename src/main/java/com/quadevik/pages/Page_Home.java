/*
 * Builds the home screen from three parts: a grid of buttons whose clicks go to a host Delegate, a
 * user area filled from GlobalInfo, and an auto-scrolling banner pager built from
 * GlobalInfo.addlist. onCreateView inflates the layout, initView binds the widgets, and
 * initPageView builds banners only when the ad list is non-empty. setUserInfo runs on the first
 * onStart, and onResume refreshes the message marker and clears the user area whenever no one is
 * logged in. The banner Runnable and the Handler share viewPager and repost themselves until
 * onDestroyView removes the task.
 */
package com.quadevik.pages;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.Utils;
import com.tool.lazyloader.cache.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class Page_Home extends Fragment{
	private View view;

    private ImageButton creditcard_bt,phone_bt,public_bt,bankbook_bt,balancecheck_bt,lbs_bt,msg_bt;
    
    private Button card_bt,icon_bt;
    
    private ImageView msgtips_img,consult_img,headicon_img;
    
    private TextView username_text;
    
    private ViewPager viewPager;
	
	private ArrayList<View> viewList;
	
	private ArrayList<String> urlList;
	
	private ArrayList<String> weburlList;
	
	private RelativeLayout banner_layout;
	
	private ImageLoader loader;
	
	/**
	 * Must be set before any button or banner is clicked, because the listeners call it directly.
	 */
	public Delegate delegate;
	
	/**
	 * Lives on the fragment instance, so setUserInfo runs only on the first onStart. Later starts
	 * rely on onResume.
	 */
	private boolean isfirst = true;
	
	 @Override   
	 public void onCreate(Bundle savedInstanceState) {   
	  super.onCreate(savedInstanceState);    
	 }  
	  
	 @Override   
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,   
	                          Bundle savedInstanceState) 
	 {   
		 view = inflater.inflate(R.layout.page_home, container, false);
	  
	     initView(view);
	     
	     initPageView(view);
	     
	     return view;  
	 }  
	    
	 @Override   
	 public void onDestroyView() {   
		 // initPageView posts the banner task again when the view is made anew.
		 handler.removeCallbacks(task);
		 super.onDestroyView();  
	 }  
	    
	 @Override   
	 public void onDestroy() {   
		 super.onDestroy();  
	 }  
	    
	 @Override  
	 public void onResume() {  
		 super.onResume();
		 
		 // Reapplied on every resume because GlobalInfo.hasnewmsg and the login state can change
		 // while another screen is shown.
		 msgtips_img.setVisibility(GlobalInfo.hasnewmsg ? View.VISIBLE : View.GONE);
		 if(!GlobalInfo.isLogined) resetUserInfo();
	 }  
	  
	 @Override  
	 public void onStop() {  
		 super.onStop();  
	 }

	 @Override 
	 public void onStart() 
	 {  
		 super.onStart();
		 if(isfirst)
		 {
			 isfirst=false;
				  
			 setUserInfo();
		 }
	 }

	/**
	 * One listener serves all nine buttons and identifies the source by reference. A view that
	 * matches none of them falls through with no action.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == card_bt){
				delegate.home_card_callback();		 
			}
			else if(v == phone_bt){
				delegate.home_phone_callback();	
			}
			else if(v == public_bt){
				delegate.home_public_callback();		
			}
			else if(v == bankbook_bt){
				delegate.home_bankbook_callback();		
			}
			else if(v == balancecheck_bt){
				delegate.home_balancecheck_callback();
			}
			else if(v == lbs_bt){
				delegate.home_lbs_callback();	
			}
			else if(v == icon_bt){
				delegate.home_icon_callback();	
			}
			else if(v == msg_bt){
				delegate.home_msg_callback();
			}
			else if(v == creditcard_bt){
				delegate.home_creditcard_callback();
			}
		}

	};

	/**
	 * Looks up every widget in the inflated layout and attaches the shared listener. The name text
	 * starts as the login prompt and shows GlobalInfo.userName only when that name is non-empty
	 * and isLogined is true.
	 */
	private void initView(View view) 
	{
		 creditcard_bt = (ImageButton) view.findViewById(R.id.creditcard_bt);
		 creditcard_bt.setOnClickListener(clickListener);
		 
		 card_bt = (Button) view.findViewById(R.id.card_bt);
		 card_bt.setOnClickListener(clickListener);
		 
		 phone_bt = (ImageButton) view.findViewById(R.id.phone_bt);
		 phone_bt.setOnClickListener(clickListener);

		 public_bt = (ImageButton) view.findViewById(R.id.public_bt);
		 public_bt.setOnClickListener(clickListener);

		 bankbook_bt = (ImageButton) view.findViewById(R.id.bankbook_bt);
		 bankbook_bt.setOnClickListener(clickListener);

		 balancecheck_bt = (ImageButton) view.findViewById(R.id.balancecheck_bt);
		 balancecheck_bt.setOnClickListener(clickListener);

		 lbs_bt = (ImageButton) view.findViewById(R.id.lbs_bt);
		 lbs_bt.setOnClickListener(clickListener);
		 
		 icon_bt = (Button) view.findViewById(R.id.icon_bt);
		 icon_bt.setOnClickListener(clickListener);

		 msg_bt = (ImageButton) view.findViewById(R.id.msg_bt);
		 msg_bt.setOnClickListener(clickListener);
		 msgtips_img = (ImageView) view.findViewById(R.id.msgtips_img);
		 // The marker is only hidden here. onResume and setUserInfo make it visible when there are
		 // new messages.
		 if(!GlobalInfo.hasnewmsg) msgtips_img.setVisibility(View.GONE);
		 
		 username_text = (TextView) view.findViewById(R.id.username_text);
		 username_text.setText("立即登录");
		 if(GlobalInfo.userName != null && !GlobalInfo.userName.isEmpty()){
			 if(GlobalInfo.isLogined)
				 username_text.setText(GlobalInfo.userName);
			 else
				 username_text.setText("立即登录");
		 }
		 
		 consult_img = (ImageView) view.findViewById(R.id.consult_img);
		 headicon_img = (ImageView) view.findViewById(R.id.headicon_img);
	}
    
	/**
	 * Returns the user area to its logged-out look. It also clears the avatar path and names in
	 * GlobalInfo, so a later setUserInfo shows the default icon instead of reloading the old
	 * picture.
	 */
	public void resetUserInfo()
	{
		if(!GlobalInfo.hasnewmsg) msgtips_img.setVisibility(View.GONE);
		
		username_text.setText("立即登录");
		
		GlobalInfo.imgPath = null;
		GlobalInfo.imgName = null;
		GlobalInfo.imgNameOriginal = null;
		consult_img.setBackgroundResource(R.drawable.main_user_icon);
		headicon_img.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * If isLoginOut is set, this falls back to resetUserInfo. Otherwise it shows the name and,
	 * when imgPath is non-empty, loads the avatar into headicon_img over a backdrop drawable; with
	 * no path it restores the plain icon.
	 */
	public void setUserInfo()
	{
		msgtips_img.setVisibility(GlobalInfo.hasnewmsg ? View.VISIBLE : View.GONE);
		
		if(GlobalInfo.isLoginOut)
		{
			resetUserInfo();
		}
		else
		{
			if(GlobalInfo.userName != null && !GlobalInfo.userName.isEmpty()){
				if(GlobalInfo.isLogined)
					username_text.setText(GlobalInfo.userName);
				else
					username_text.setText("立即登录");
			}
			
			if(GlobalInfo.imgPath != null && !GlobalInfo.imgPath.isEmpty()){
				consult_img.setBackgroundResource(R.drawable.main_user_icon_bg);
				headicon_img.setVisibility(View.VISIBLE);
				
				// Created lazily on the first avatar load and reused by later calls.
				if(loader == null){
					loader = new ImageLoader(getActivity(),"com.quadevik");
				}
				
				// leng is the larger of the two values computeWH returns for the default icon. For
				// example, {120, 96} gives 120. It stays 0 when computeWH returns null, and is
				// passed as DisplayImage's last argument.
				int [] wh = Utils.computeWH(getActivity().getResources(), R.drawable.main_user_icon);
				
				int leng = 0;
				if(wh != null){
					if(wh[0] > wh[1])
						leng = wh[0];
					else
						leng = wh[1];
				}
				
				loader.DisplayImage(GlobalInfo.imgPath, headicon_img,false,leng);
			}
			else
			{
				consult_img.setBackgroundResource(R.drawable.main_user_icon);
				headicon_img.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void initPageView(View view)
	{
		// With no ad entries, no banner views are built and no auto-scroll is posted, so viewPager
		// stays null.
		if(GlobalInfo.addlist == null || GlobalInfo.addlist.size() == 0)
			return;
		
		banner_layout = (RelativeLayout)view.findViewById(R.id.banner_layout);
		
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        
        urlList = new ArrayList<String>();
        
        weburlList = new ArrayList<String>();
        
        // Null map entries are skipped. This keeps urlList and weburlList aligned with each other,
        // though they may be shorter than addlist.
        for(int i=0;i<GlobalInfo.addlist.size();i++)
        {
        	HashMap<String, String> map = GlobalInfo.addlist.get(i);
        	
        	if(map != null){
        		
        		String url = map.get("activityImageURL");
        		String imgName = map.get("imageName");
        		if(imgName != null){
        			// Removes every slash and dot from imageName before appending it as the
        			// imgName parameter. For example, "ads/top.png" becomes "adstoppng" and the
        			// URL gains "&imgName=adstoppng".
        			imgName = imgName.replaceAll("/", "").replaceAll("\\.", "");
        			url += "&imgName=";
        			url += imgName;
        		}
        		String weburl = map.get("activityWebURL");
        		
        		urlList.add(url);
        		weburlList.add(weburl);
        	}
        }
        
        banner_layout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        
        viewList = new ArrayList<View>();
        for(int i=0;i<urlList.size();i++)
        {
            ImageView img = new ImageView(getActivity());
            // The tag holds the page index, so the click handler can look up the matching web URL
            // in weburlList.
            img.setTag(i);
            // Placeholder shown until the loader supplies the downloaded image.
            img.setImageResource(R.drawable.banner);
            img.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,ActionBar.LayoutParams.FILL_PARENT));
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty or null web URL makes the tap do nothing.
					Integer tag = (Integer) v.getTag();
					String url = weburlList.get(tag);
					
					if(url != null && !url.isEmpty())
						delegate.home_weburl_callback(url);
				}
			});
            viewList.add(img);
            
            // A separate loader is created for each banner, distinct from the avatar loader field.
            ImageLoader loader = new ImageLoader(getActivity(),"com.quadevik");
            
            int [] wh = Utils.computeWH(getResources(), R.drawable.banner);
    		
            int leng = 0;
    		if(wh != null){
    			if(wh[0] > wh[1])
    				leng = wh[0];
    			else
    				leng = wh[1];
    		}
    		
            loader.DisplayImage(urlList.get(i), img,false,leng);
        }
        
        // Serves the prebuilt views in viewList. instantiateItem adds the view at a position and
        // returns that view as its key, isViewFromObject matches keys by identity, and destroyItem
        // removes the view again.
        PagerAdapter pagerAdapter = new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
			
			@Override
			public int getCount() {
				return viewList.size();
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(viewList.get(position));
			}
			
			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return "";
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				
				return viewList.get(position);
			}
		};
		
		viewPager.setAdapter(pagerAdapter);
		
		// The first advance comes after 3 seconds, and the task then reposts itself.
		handler.postDelayed(task, 3000);
	}
	
	Handler handler = new Handler();
	// Advances the banner every 3 seconds, wrapping back to the first page.
	private final Runnable task = new Runnable() {
		
		@Override
		public void run() {
			// With three pages, indices 0 and 1 step forward, and index 2 goes back to 0.
			int index = viewPager.getCurrentItem();
			if(index < viewPager.getAdapter().getCount()-1)
			{
				viewPager.setCurrentItem(++index, true);  
				handler.postDelayed(this, 3000);
			}
			else
			{
				viewPager.setCurrentItem(0, true);
				handler.postDelayed(this, 3000);
			}
		}
	};

	 /**
	  * Host callbacks: one for each home-screen button, plus one that receives the non-empty web
	  * URL of a tapped banner.
	  */
	 public interface Delegate{
		 
		 void home_card_callback();
		 
		 void home_phone_callback();
		 
		 void home_public_callback();
		 
		 void home_bankbook_callback();
		 
		 void home_balancecheck_callback();
		 
		 void home_lbs_callback();
		 
		 void home_icon_callback();
		 
		 void home_msg_callback();
		 
		 void home_creditcard_callback();
		 
		 void home_weburl_callback(String url);
	 }
	 
}
