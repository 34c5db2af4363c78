/*
 * Builds the settings-style "more" screen. initView shows the current version, decides whether an
 * update is available, and binds nine image buttons to one listener that forwards each press to
 * the host Delegate. The update button alone has a branch: it calls the delegate only when
 * needUpdate was set, and otherwise shows a short toast saying the app is up to date.
 */
package com.quadevik.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;

public class Page_More extends Fragment{
	
	private View view;

	private ImageButton button1_bt,button2_bt,button3_bt,button4_bt,button5_bt,button6_bt,button7_bt,button8_bt,button9_bt;
	
	private TextView version_text,update_text;
	
	/**
	 * Set once in initView and read by the click listener. It stays false unless initView finds a
	 * different new version.
	 */
	private boolean needUpdate;
	
	/**
	 * Must be set before any button is pressed, because the listener calls it directly.
	 */
	public Delegate delegate;

	/**
	 * Flips on the first onStart but starts no other work.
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
	     view = inflater.inflate(R.layout.page_more, container, false);  
	     
	     initView(view);
		  
	     return view;  
	 }  
	    
	 @Override   
	 public void onDestroy() {   
		 super.onDestroy();  
	 }  

	 @Override 
	 public void onStart() 
	 {  
		 super.onStart();
		 if(isfirst)
		 {
			 isfirst=false;
				  
		 }
	 }
	 
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each branch matches its button by reference, and a view that matches none of them is
			// ignored.
			if(v == button1_bt){
				delegate.more_buy_callback();		 
			}
			else if(v == button2_bt){
				delegate.more_explain_callback();		 
			}
			else if(v == button3_bt){
				if(needUpdate){
					delegate.more_update_callback();		 
				}
				else{
					Toast.makeText(getActivity(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
				}
			}
			else if(v == button4_bt){
				delegate.more_about_callback();		 
			}
			else if(v == button5_bt){
				delegate.more_feedback_callback();		 
			}
			else if(v == button6_bt){
				delegate.more_share_callback();		 
			}
			else if(v == button7_bt){
				delegate.more_help_callback();		 
			}
			else if(v == button8_bt){
				delegate.more_editchannel_callback();		 
			}
			else if(v == button9_bt){
				delegate.more_recommend_callback();		 
			}
		}

	};

	private void initView(View view) 
	{
		 version_text = (TextView) view.findViewById(R.id.version_text);
		 // The label uses currentVersion, while the update check below compares clientVersion.
		 version_text.setText("当前版本:"+GlobalInfo.currentVersion);
		 
		 update_text = (TextView) view.findViewById(R.id.update_text);
		 // An update counts as available when newVersion is non-null and differs from
		 // clientVersion as a plain string; for example, "2.1" against "2.0" sets needUpdate.
		 // Otherwise the indicator drawables on update_text are removed.
		 if(GlobalInfo.newVersion != null && !GlobalInfo.newVersion.equals(GlobalInfo.clientVersion))
		 {
			 needUpdate = true;
		 }
		 else
		 {
			 update_text.setCompoundDrawables(null, null, null, null);
		 }
		 
		 button1_bt = (ImageButton) view.findViewById(R.id.button1_bt);
		 button1_bt.setOnClickListener(clickListener);
		 button2_bt = (ImageButton) view.findViewById(R.id.button2_bt);
		 button2_bt.setOnClickListener(clickListener);
		 button3_bt = (ImageButton) view.findViewById(R.id.button3_bt);
		 button3_bt.setOnClickListener(clickListener);
		 button4_bt = (ImageButton) view.findViewById(R.id.button4_bt);
		 button4_bt.setOnClickListener(clickListener);
		 button5_bt = (ImageButton) view.findViewById(R.id.button5_bt);
		 button5_bt.setOnClickListener(clickListener);
		 button6_bt = (ImageButton) view.findViewById(R.id.button6_bt);
		 button6_bt.setOnClickListener(clickListener);
		 button7_bt = (ImageButton) view.findViewById(R.id.button7_bt);
		 button7_bt.setOnClickListener(clickListener);
		 button8_bt = (ImageButton) view.findViewById(R.id.button8_bt);
		 button8_bt.setOnClickListener(clickListener);
		 button9_bt = (ImageButton) view.findViewById(R.id.button9_bt);
		 button9_bt.setOnClickListener(clickListener);
	}
	
	/**
	 * One callback per button. more_update_callback is invoked only while needUpdate is true.
	 */
	public interface Delegate{
		 
		 void more_buy_callback();
		 
		 void more_explain_callback();
		 
		 void more_update_callback();
		 
		 void more_about_callback();
		 
		 void more_feedback_callback();
		 
		 void more_share_callback();
		 
		 void more_help_callback();
		 
		 void more_editchannel_callback();
		 
		 void more_recommend_callback();
		 
	 }
}
