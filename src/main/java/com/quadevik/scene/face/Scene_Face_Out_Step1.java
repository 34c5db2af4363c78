/*
 * Finds nearby payees by location and starts a payment to the one the user picks. onCreate
 * subscribes to network and GPS location updates; the first fix stores the coordinates, marks
 * location as available and unsubscribes. Holding search_bt (long click) starts three staggered
 * looping animations and sends the UserLbs request once coordinates exist. Each response schedules
 * another request while the button is held, and releasing it clears isplaying, which ends the
 * animations and the repeats after their current cycle. Each UserLbs result adds one UserInfo card
 * per new userId; tapping a card requests that payee's account details, and the reply opens
 * Scene_Face_Out_Step2. Both requests share mt and report back through getResponseResult and then
 * parseFinish.
 */
package com.quadevik.scene.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.others.UserInfo;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;

public class Scene_Face_Out_Step1 extends Activity implements LocationListener, ITask, IParser, UserInfo.Delegate {
	//used to  judge the first time
	private boolean isfirst = true;
	//network task
	private MyTask mt;
	//animation
	private Animation anim1, anim2, anim3;
    /**
     * True only while search_bt is held after a long click with location available; the animation
     * restarts and the 5 s repeat both check it.
     */
    private boolean isplaying;
	//for network loading layout
	private Dialog_Loading loading;
	//whether location information is available
	private boolean hasLocation;
	/**
	 * Geographic information
	 */
	private double latitude;
	/**
	 * Both coordinates stay 0 until the first fix arrives.
	 */
	private double longitude;
    //Local information management
	private LocationManager locationManager;
	
	//reference to widget
	private LinearLayout content_layout;
	private ImageButton back_bt;
	private ImageView search1_img;
	private ImageView search2_img;
	private ImageView search3_img;
	private ImageButton search_bt;
	private Button scanf_bt;
	
	//接收者资料
	private String accountUserId; //用户Id
	/**
	 * accountUserId, accountUserName and userImg are filled by userPressed and forwarded as extras
	 * when the account-info reply arrives.
	 */
	private String accountUserName;
	private String userImg; //用户图像	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_face_out_step1);
		
		initView();
		
		//Get the LBS object
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);	
		// Network updates come every 1000 ms and GPS every 2000 ms, with a minimum distance of 0.
		// Whichever provider delivers a fix first wins, because onLocationChanged unsubscribes
		// from both.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0, Scene_Face_Out_Step1.this);
	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0, Scene_Face_Out_Step1.this);
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
		// The hint toast appears only on the first onStart, not when returning from another
		// screen.
		if(isfirst) {
			isfirst = false;
			Toast.makeText(Scene_Face_Out_Step1.this, "开始获取位置信息，只有正确获取到位置信息才可以寻找收款人" , Toast.LENGTH_SHORT).show();	
		}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
        // Cancels any running search animation when the screen is hidden; isplaying is left as it
        // is.
        anim1.cancel();
        anim2.cancel();
        anim3.cancel();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
	    // The manager may already be null, because onLocationChanged removes updates and clears it
	    // after the first fix.
	    if(locationManager != null) {
	    	locationManager.removeUpdates(Scene_Face_Out_Step1.this);
	    	
	    	locationManager = null;
	    }
    }
    
	/**
	 * init view
	 */
	private void initView()
	{
		this.scanf_bt = (Button)this.findViewById(R.id.scanf_bt);
		this.scanf_bt.setOnClickListener(clickListener);
		
		this.content_layout = (LinearLayout)this.findViewById(R.id.content_layout);
		
		// Three separate instances of the same animation let each image run and restart on its
		// own, and the shared listener tells them apart by identity.
		this.anim1 = AnimationUtils.loadAnimation(this, R.anim.anim_search);
		this.anim2 = AnimationUtils.loadAnimation(this, R.anim.anim_search);
		this.anim3 = AnimationUtils.loadAnimation(this, R.anim.anim_search);
		this.anim1.setAnimationListener(animatListener);
		this.anim2.setAnimationListener(animatListener);
		this.anim3.setAnimationListener(animatListener);
		
		this.back_bt = (ImageButton)this.findViewById(R.id.back_bt);
		this.back_bt.setOnClickListener(clickListener);
		
		this.search1_img = (ImageView)this.findViewById(R.id.search1_img);
		this.search2_img = (ImageView)this.findViewById(R.id.search2_img);
		this.search3_img = (ImageView)this.findViewById(R.id.search3_img);
		
		this.search_bt = (ImageButton)this.findViewById(R.id.search_bt);
		this.search_bt.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Releasing or cancelling the touch ends the search loop. Returning false leaves
				// the event unconsumed, so long-click detection still sees it.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					isplaying = false;
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
					isplaying = false;
				}
				return false;
			}});
		this.search_bt.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				// Without location, a dialog offers to open the location settings instead of
				// searching.
				if(hasLocation == false) {
					new AlertDialog.Builder(Scene_Face_Out_Step1.this)    
					   .setTitle("网络设置提示")    
					   .setMessage("您当前位置信息不可用,可能需要再设置界面中开启定位,是否前往设置?")    
					   .setPositiveButton("设置", new DialogInterface.OnClickListener(){    
					       public void onClick(DialogInterface dialog, int whichButton) {                 
					           Intent intent;    
					           // Above SDK 10 the standard location-source settings action is
					           // used; older versions open an explicit settings component.
					           if(Build.VERSION.SDK_INT>10){    
					              intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);    
					           }    
					           else{    
					              intent = new Intent();    
					              ComponentName component = new ComponentName("com.android.settings","com.android.settings.SettingsSafetyLegalActivity");    
					              intent.setComponent(component);    
					              intent.setAction("android.intent.action.VIEW");    
					           }    
					           startActivity(intent);                         
					       }    
					       }).setNegativeButton("取消",new DialogInterface.OnClickListener(){      
					           public void onClick(DialogInterface dialog, int whichButton){      
					              dialog.dismiss();      
					           }    
					        }).show();   
				}
				else {
					isplaying = true;
					// The three rings start at 0, 300 and 800 ms so they pulse out of step.
					if(search1_img != null) {
						search1_img.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								search1_img.startAnimation(anim1);
							}});
					}
					if(search2_img != null) {
						search2_img.postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								search2_img.startAnimation(anim2);
							}}, 300);
					}
					if(search3_img != null) {
						search3_img.postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								search3_img.startAnimation(anim3);
							}}, 800);
					}
					// A coordinate of exactly 0 is treated as "no fix yet"; the fix, when it
					// comes, starts the lookup while the button is still held.
					if(latitude != 0 && longitude != 0) {
						// Drops any queued repeat so this immediate request does not run alongside
						// it.
						handler.removeCallbacks(lbsRunnable);
						startNetworkLBS();
					}
					else {
						// No fix yet, so updates are requested again with a zero interval.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Scene_Face_Out_Step1.this);
					    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Scene_Face_Out_Step1.this);
					}
				}
				return false;
			}});
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		this.hasLocation = true;
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		
		Toast.makeText(Scene_Face_Out_Step1.this, "成功获取到位置信息，可开始寻找收款人" , Toast.LENGTH_SHORT).show();
		// If the button is already held while waiting for a fix, the lookup starts at once.
		if(isplaying)
			startNetworkLBS();
		// Unsubscribes after the first fix, so later movement is not tracked and the coordinates
		// stay fixed for this activity.
		if(locationManager != null) {
	    	locationManager.removeUpdates(Scene_Face_Out_Step1.this);
	    	locationManager = null;
	    }
	}
	@Override
	public void onProviderDisabled(String provider) 
	{
		// Any single provider being disabled or enabled flips hasLocation, whatever state the
		// other provider is in.
		this.hasLocation = false;
	}
	@Override
	public void onProviderEnabled(String provider) 
	{
		this.hasLocation = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}	
	
	/**
	 * 监听器
	 */
	Animation.AnimationListener animatListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation) 
		{
		}
		@Override
		public void onAnimationRepeat(Animation animation) 
		{
		}
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			// Each finished animation restarts only itself while the button is held; after
			// release, each stops at the end of its cycle.
			if(animation == anim1) {
				if(isplaying) {
					search1_img.startAnimation(anim1);					
				}
			}
			else if(animation == anim2) {
				if(isplaying) {
					search2_img.startAnimation(anim2);					
				}
			}
			else if(animation == anim3) {
				if(isplaying) {
					search3_img.startAnimation(anim3);					
				}
			}
		}};
		
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if(v == Scene_Face_Out_Step1.this.back_bt) {
				Scene_Face_Out_Step1.this.finish();
			}
			else if(v == Scene_Face_Out_Step1.this.scanf_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_Face_Out_Step1.this, Scene_Face_Scanf.class);
				Scene_Face_Out_Step1.this.startActivity(intent);
			}
		}};
		
	/**
	 * 更新
	 */
	private void startNetworkLBS()
	{	
		// Fills a copy of the request template; each replaceFirst substitutes the first matching
		// placeholder. For example, longitude 116.4 puts "116.4" where "langReplace" stood, and
		// the role is always "0".
		String temp = new String(NetBodyContent.UserLbsRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId); 

		temp = temp.replaceFirst("langReplace", longitude + "");

		temp = temp.replaceFirst("latReplace", latitude + "");

		temp = temp.replaceFirst("userRoleReplace", "0");
		// The XML header plus the filled template is encoded by Utils.getEncodeInfo and sent to
		// baseUrl. mt is overwritten with the new task.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}
	
	/**
	 * request to get account detailed info
	 */
	private void startNetworkPaymentAccountInfoSearch(String id) 
	{
		String temp = new String(NetBodyContent.PaymentAccountInfoSearchRequestInfo);
		temp = temp.replaceFirst("userIdReplace", id); 
		// Mobile number and account name are left blank, so the lookup goes by user id alone.
		temp = temp.replaceFirst("mobileNumberReplace", "");
		temp = temp.replaceFirst("accountNameReplace", "");
		
		// Only the account lookup shows the loading dialog; the repeated LBS requests run without
		// it.
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}
	
	private void showLoading()
	{
		// The dialog is built once. Cancelling it cancels the current task and clears mt.
		if(loading == null) {
			loading = new Dialog_Loading(Scene_Face_Out_Step1.this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					if(mt != null) {
						mt.cancel(true);
						mt = null;
					}
				}});
		}
		loading.show();
	}
	
	@Override
	public void getResponseResult(String responseStr) 
	{
		if(loading != null)
			loading.dismiss();
		if(responseStr != null) {
			// The reply is pipe-separated: a first field of "1" carries encoded XML in the second
			// field, "0" carries an encoded message in the third field (for example "0|x|msg"),
			// and any other value is ignored.
			String[] result = responseStr.split("\\|"); 
			if(result != null && result[0].equals("1")) 
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				// The parser reports its result through parseFinish.
				new XmlParser(result[1], Scene_Face_Out_Step1.this);
			}
			else if(result != null && result[0].equals("0")) {
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}
		else
			Toast.makeText(Scene_Face_Out_Step1.this, "网络连接失败，请稍后再试..." , Toast.LENGTH_SHORT).show();
		
		// While the button is still held, the lookup repeats 5 s after each response, successful
		// or not. At most one repeat waits, so pressing again soon does not start a second loop.
		if(isplaying) {      
	        handler.removeCallbacks(lbsRunnable);
	        handler.postDelayed(lbsRunnable, 5000);
		}
	}
	
	private Handler handler = new Handler();
	
	private Runnable lbsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			startNetworkLBS();
		}
	};
	
	private void showDialogFail(String title, String info)
	{
		// Failures appear only as a short toast showing info.
		Toast.makeText(Scene_Face_Out_Step1.this, info , Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork() 
	{
		// Called when the task is cancelled; it forgets the task and hides the loading dialog.
		mt = null;
		if(loading != null)
			loading.dismiss();
	}

	@Override
	public void preExecute() 
	{
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parseFinish(Object data) 
	{
		if(data != null) {
			String application = (String)((HashMap<String, Object>)data).get("application");
			String respCode = (String)((HashMap<String, Object>)data).get("respCode");
			String respDesc = "";
			
			// "000000" marks success, and the application name then selects which reply this is.
			if(respCode != null && respCode.trim().equals("000000")) {
				if(application != null && application.trim().equals("UserLbs.Rsp")) {
					//加载信息
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)((HashMap<String, Object>)data).get("list");
					if(list != null && list.size() > 0) {
						//解析
						for(int i = 0; i < list.size(); i++) {
							HashMap<String, Object> lbUser = list.get(i);
							if(lbUser != null) {
								String userId = (String)lbUser.get("userId");
								// Skips users already shown by comparing userId with each child of
								// content_layout, which relies on every child being a UserInfo.
								if(content_layout.getChildCount() > 0) {
									//移除重复
									boolean isequal = false;
									for(int m = 0; m < content_layout.getChildCount(); m++) {
										UserInfo userView = (UserInfo)content_layout.getChildAt(m);
										if(userView.userId.equals(userId)) {
											isequal = true;
											break;
										}
									}
									if(isequal)
										continue;
								}
								
								UserInfo user = new UserInfo(Scene_Face_Out_Step1.this, null);
								
								user.name_text.setText((String)lbUser.get("userName"));
								user.userId = (String)lbUser.get("userId");
								
								// The icon URL is iconUrl, then userId, then "&imgName=", then the
								// image name from the reply.
								StringBuffer temp = new StringBuffer(GlobalInfo.iconUrl);
								temp.append(user.userId);
								temp.append("&imgName=");
								temp.append((String)lbUser.get("userImg"));
								user.userImg = temp.toString();
								user.userName = (String)lbUser.get("userName");			
								
								LinearLayout.LayoutParams rr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								// Every card gets a right margin of 40, and the first card also
								// gets a left margin of 40 so the row starts with the same gap.
								rr.rightMargin = 40;
								if(content_layout.getChildCount() == 0)
								    rr.leftMargin = 40;
								this.content_layout.addView(user);
								user.setLayoutParams(rr);
								
								// Taps on the card come back through userPressed.
								user.delegate = this;
								user.setIcon();
							}
						}
					}
				}
				else if(application != null && application.trim().equals("PaymentAccountInfoSearch.Rsp")) {
					
					String accountNumber = (String)((HashMap<String, Object>)data).get("accountNumber");
					String bankCode = (String)((HashMap<String, Object>)data).get("bankCode");
					String bankName = (String)((HashMap<String, Object>)data).get("bankName");
					String accountName = (String)((HashMap<String, Object>)data).get("accountName");
					String accountId = (String)((HashMap<String, Object>)data).get("accountId");
					
					// Missing fields become empty strings, so the next screen never receives null
					// for them.
					if(accountNumber == null)
						accountNumber = "";
					if(bankCode == null)
						bankCode = "";
					if(bankName == null)
						bankName = "";
					if(accountName == null)
						accountName = "";
					if(accountId == null)
						accountId = "";
					
					Intent intent = new Intent();
					intent.putExtra("accountUserId", accountUserId);       
					intent.putExtra("accountUserName", accountUserName);     
					intent.putExtra("bankCode", bankCode);
					intent.putExtra("bankName", bankName);
					intent.putExtra("accountNumber", accountNumber);					
					intent.putExtra("accountName", accountName);	
					intent.putExtra("accountId", accountId);
					intent.putExtra("userImg", userImg);
					
					// Step 2 receives the chosen payee plus the account details from this reply.
					intent.setClass(Scene_Face_Out_Step1.this, Scene_Face_Out_Step2.class);
					startActivity(intent);
				}
			}
			else {
				// For any non-success code, the server's description is shown as a long toast.
				respDesc = (String)((HashMap<String, Object>)data).get("respDesc");
				Toast.makeText(Scene_Face_Out_Step1.this, respDesc , Toast.LENGTH_LONG).show();
			}
			
			// The shared parse results in GlobalInfo are cleared after every parsed reply, whether
			// it succeeded or not.
			GlobalInfo.xmlParserData.clear();
		}
	}

	@Override
	public void userPressed(int index, Object item) 
	{
		//查询账号资料
		this.accountUserId = ((UserInfo)item).userId;				
		this.accountUserName = ((UserInfo)item).userName;
		this.userImg = ((UserInfo)item).userImg;
		// A card with no userId sends no request.
		if(this.accountUserId != null) {						
			this.startNetworkPaymentAccountInfoSearch(this.accountUserId);
		}
	}
}
