/*
 * Shows the signed-in user's account screen as a fragment. It fills the labels, avatar and level
 * badge from values held in GlobalInfo and sends every button tap to a Delegate that the host
 * supplies. onCreateView inflates the layout and initView binds the widgets and listeners, so the
 * views exist before onStart runs reflashStatus once, on the first start; any later refresh
 * depends on the host calling reflashStatus again. A new avatar arrives through resetHeadIcon,
 * which displays it and passes a Base64 copy to the delegate for upload, while setGearStatus hides
 * the gear mark and returns the source picker to its prompt entry.
 */
package com.quadevik.pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.Utils;
import com.quadevik.utils.encrypt.Base64Class;
import com.tool.lazyloader.cache.ImageLoader;

public class Page_UserCenter extends Fragment  {
	
	private View view;
	private Button status_bt,quit_bt;
	private ImageView headicon_img,consult_img,gear_img;
	private ImageButton button1_bt,button2_bt,button3_bt,button4_bt,button5_bt;
	private TextView phone_text,realname_text,status_text;
	
	private Spinner select_sp;
	
	/**
	 * The host must assign this before any button tap or picker choice, because every click and
	 * selection path calls it without a null check.
	 */
	public Delegate delegate;
	/**
	 * Created on the first reflashStatus that finds an image path, then reused by later refreshes.
	 */
	private ImageLoader loader;
	
	/**
	 * Makes the automatic refresh in onStart run on the first start only, so returning from
	 * another screen does not refresh the page.
	 */
	private boolean isfirst = true;
	
    /**
     * Callbacks the host implements; the page itself does no navigation and no network work.
     */
    public interface Delegate
    {
    	public void usercenter_security_callback();
    	public void usercenter_mycard_callback();
    	public void usercenter_receiver_callback();
    	public void usercenter_editpwd_callback();
    	public void usercenter_devicemanager_callback();
    	public void usercenter_quit_callback();
    	/**
    	 * type is the picker position, 1 or 2, in the order of the picker entries that follow the
    	 * prompt.
    	 */
    	public void usercenter_changeicon_callback(int type);
    	public void uploadHeadIcon(String base64Data);
    }
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
    }  

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.page_usercenter, container, false);
		initView(view);
        return view;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	if(isfirst)
    	{
    		isfirst = false;
    		reflashStatus();
    	}
    }
    
    /**
     * One listener serves all six buttons and tells them apart by identity against the fields set
     * in initView; a tap on any other view is ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
	 {
	     public void onClick(View view)
	     {
	    	   if (view == button1_bt)
	    	   {
	    		   delegate.usercenter_security_callback();
	    	   }
	    	   else if (view == button2_bt)
	    	   {
	    		   delegate.usercenter_mycard_callback();
	    	   }
	    	   else if (view == button3_bt)
	    	   {
	    		   delegate.usercenter_receiver_callback();
	    	   }
	    	   else if (view == button4_bt)
	    	   {
	    		   delegate.usercenter_editpwd_callback();
	    	   }
	    	   else if (view == button5_bt)
	    	   {
	    		   delegate.usercenter_devicemanager_callback();
	    	   }
	    	   else if (view == quit_bt)
	    	   {
	    		   delegate.usercenter_quit_callback();
	    	   }
	     }
	 };
    
    /**
     * Binds the widgets from the inflated layout and sets the first texts; it must run before
     * reflashStatus, which uses these fields.
     */
    private void initView(View view)
    {
    	status_bt = (Button)view.findViewById(R.id.status_bt);
    	headicon_img = (ImageView)view.findViewById(R.id.headicon_img);
    	consult_img = (ImageView)view.findViewById(R.id.consult_img);
    	button1_bt = (ImageButton)view.findViewById(R.id.button1_bt);
    	button1_bt.setOnClickListener(clickListener);
    	button2_bt = (ImageButton)view.findViewById(R.id.button2_bt);
    	button2_bt.setOnClickListener(clickListener);
    	button3_bt = (ImageButton)view.findViewById(R.id.button3_bt);
    	button3_bt.setOnClickListener(clickListener);
    	button4_bt = (ImageButton)view.findViewById(R.id.button4_bt);
    	button4_bt.setOnClickListener(clickListener);
    	button5_bt = (ImageButton)view.findViewById(R.id.button5_bt);
    	button5_bt.setOnClickListener(clickListener);
    	quit_bt = (Button)view.findViewById(R.id.quit_bt);
    	quit_bt.setOnClickListener(clickListener);
    	gear_img = (ImageView)view.findViewById(R.id.gear_img);
    	// The gear mark stays visible only while GlobalInfo.isfirstIcon is true.
    	if (!GlobalInfo.isfirstIcon)
    	{
    		gear_img.setVisibility(View.GONE);
    	}

    	phone_text = (TextView)view.findViewById(R.id.phone_text);
    	realname_text = (TextView)view.findViewById(R.id.realname_text);
    	status_text = (TextView)view.findViewById(R.id.status_text);
    	// Level "3" takes priority over levelName. When neither applies, the button keeps its
    	// layout text, whereas reflashStatus falls back to a default label.
    	if(GlobalInfo.userLevel != null && GlobalInfo.userLevel.equals("3"))   //认证中
    	{
    		status_bt.setText("认证中");
    	}
    	else if(GlobalInfo.levelName != null && !GlobalInfo.levelName.isEmpty())
    	{
    		status_bt.setText(GlobalInfo.levelName);
    	}
    	phone_text.setText(GlobalInfo.userName);
    	
    	// The real name is shown only at level "4". realName and userLevel must be non-null here,
    	// because isEmpty is called on them directly.
    	if(!GlobalInfo.realName.isEmpty() && !GlobalInfo.userLevel.isEmpty() && GlobalInfo.userLevel.equals("4"))
    	{			
    		realname_text.setText(GlobalInfo.realName);
    	}
    	else
    	{
    		realname_text.setVisibility(View.GONE);
    	}

    	
    	//image
    	select_sp = (Spinner)view.findViewById(R.id.select_sp);
    	//建立数据源
    	String[] mItems = {"请选择图片来源","照相机","相册"};   	
    	//建立Adapter并且绑定数据源
        ArrayAdapter<String> adptSpnr = new ArrayAdapter<String>(getActivity(), R.drawable.spinner_blank, mItems);  
    	//绑定 Adapter到控件 
        adptSpnr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        select_sp.setAdapter(adptSpnr);  
        select_sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
		  
            @Override  
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  

            	// Position 0 is the prompt entry and is skipped, so the initial selection and the
            	// reset to 0 in setGearStatus trigger no callback.
            	if(position != 0)
        		{
            		delegate.usercenter_changeicon_callback(position);
        		}
            }  
            @Override  
            public void onNothingSelected(AdapterView<?> parent) {  
      
            }
		});
    }
    
    /**
     * Rewrites the badge, texts and avatar from GlobalInfo and switches each view's visibility in
     * both directions, so it can be called again whenever the account data changes.
     */
    public void reflashStatus()
    {
    	//status
    	if(GlobalInfo.userLevel != null && GlobalInfo.userLevel.equals("3"))   //认证中
    	{
    		status_bt.setText("认证中");
    		status_text.setVisibility(View.VISIBLE);
    	}
    	else if(GlobalInfo.levelName != null && !GlobalInfo.levelName.isEmpty())
    	{
    		status_bt.setText(GlobalInfo.levelName);
    		status_text.setVisibility(View.GONE);
    	}
    	else
    	{
    		status_bt.setText("普通会员");
    		status_text.setVisibility(View.GONE);
    	}
	   	 //realname
    	phone_text.setText(GlobalInfo.userName);
	   	if(!GlobalInfo.realName.isEmpty() && !GlobalInfo.userLevel.isEmpty() && GlobalInfo.userLevel.equals("4"))
		{
	   		realname_text.setText(GlobalInfo.realName);
	   		realname_text.setVisibility(View.VISIBLE);
		}    
    	else
    	{
    		realname_text.setVisibility(View.GONE);
    	}
	   	   
	   	   //image
	   	 if(GlobalInfo.imgPath != null && !GlobalInfo.imgPath.isEmpty())
	   	 {
	   		 consult_img.setBackgroundResource(R.drawable.user_icon1_default_bg);
	   		 headicon_img.setVisibility(View.VISIBLE);
	   		 if(loader == null)
	        	  loader = new ImageLoader(getActivity(),"com.quadevik");
				// leng is the longer side of the default icon as measured by Utils.computeWH, or 0
				// if that returns null; for example, 120 by 96 gives 120.
				int []wh = Utils.computeWH(getActivity().getResources(),R.drawable.user_icon1_default);
				int leng = 0;
				if(wh != null)
				{
					if(wh[0] > wh[1])
					{
						leng = wh[0];
					}
					else 
					{
						leng = wh[1];
					}
				}
	   		 loader.DisplayImage(GlobalInfo.imgPath,headicon_img,false,leng);
	   	 }
	   	 else 
		 {   
			// Without an image path, the default icon becomes the frame background and the avatar
			// view is hidden but keeps its space.
			consult_img.setBackgroundResource(R.drawable.user_icon1_default); 
			headicon_img.setVisibility(View.INVISIBLE);
		 }
    }
    
	/**
	 * Crops the picked bitmap, rounds its corners with radius 180 and shows it, then
	 * Base64-encodes the rounded bitmap and passes it to the delegate; a null bitmap does nothing.
	 */
	public void resetHeadIcon(Bitmap bitmap)
	 {
		   if(bitmap != null)
		   {
			   Bitmap bitmap1 = Utils.toRoundCorner(Utils.ImageCrop(bitmap), 180.0F);
			   headicon_img.setImageBitmap(bitmap1);
			   consult_img.setBackgroundResource(R.drawable.main_user_icon_bg);
			   headicon_img.setVisibility(View.VISIBLE);	
			   
	        	// A failure while encoding is only printed: the new avatar stays on screen and no
	        	// upload is requested.
	        	try {
					byte[] filedata = Utils.Bitmap2Bytes(bitmap1,0);
					if(filedata != null)
					{
						String encodeingresult = Base64Class.encodeToString(filedata, Base64.DEFAULT);
						if(encodeingresult != null)
						{
							//提交头像图片
							delegate.uploadHeadIcon(encodeingresult);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		   }
	 }
    
    /**
     * Resetting the picker to its prompt lets the user pick the same source again, since the
     * selection listener fires only when the position changes.
     */
    public void setGearStatus()
    {
    	gear_img.setVisibility(View.GONE);
    	select_sp.setSelection(0);
    }
}
