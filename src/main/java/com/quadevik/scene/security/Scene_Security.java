/*
 * Shows the user's verification level and the limits that level allows, reading both from
 * GlobalInfo. userLevel decides which layouts and status text are visible, and the matching
 * levelList row supplies four amounts. setUserLevel runs in every onResume, so a level written by
 * Scene_UploadPhoto is shown when the user comes back here. The confirm button starts that flow by
 * opening Scene_ModifyRealInfo.
 */
package com.quadevik.scene.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.others.RingView;
import com.quadevik.utils.GlobalInfo;

import java.util.HashMap;

public class Scene_Security extends Activity
{
	private ImageButton back_bt;
	private Button confirm_bt;
	private LinearLayout level1_layout,level2_layout,operate_layout;
	private TextView status_text,cardmoney_text,daycardlimit_text,posmoney_text,dayposlimit_text;
	private TextView cardmoney2_text,daycardlimit2_text,posmoney2_text,dayposlimit2_text;
	private RingView ring_view;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_security);
		initView();
	}
	
	private void initView()
	{
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		
		level1_layout = (LinearLayout)findViewById(R.id.level1_layout);
		level2_layout = (LinearLayout)findViewById(R.id.level2_layout);
		operate_layout = (LinearLayout)findViewById(R.id.operate_layout);
		
		status_text = (TextView)findViewById(R.id.status_text);
		cardmoney_text = (TextView)findViewById(R.id.cardmoney_text);
		daycardlimit_text = (TextView)findViewById(R.id.daycardlimit_text);
		posmoney_text = (TextView)findViewById(R.id.posmoney_text);
		dayposlimit_text = (TextView)findViewById(R.id.dayposlimit_text);
		
		cardmoney2_text = (TextView)findViewById(R.id.cardmoney2_text);
		daycardlimit2_text = (TextView)findViewById(R.id.daycardlimit2_text);
		posmoney2_text = (TextView)findViewById(R.id.posmoney2_text);
		dayposlimit2_text = (TextView)findViewById(R.id.dayposlimit2_text);
		
		ring_view = (RingView)findViewById(R.id.ring_view);
		// A non-empty userLevel must be numeric text, because Integer.valueOf throws on anything
		// else.
		if(GlobalInfo.userLevel != null && !GlobalInfo.userLevel.isEmpty())
		{
			int level = Integer.valueOf(GlobalInfo.userLevel);
			// Levels below 4 show a ring count of 34, level 4 and above show 100; a level that
			// becomes 4 later raises it in setUserLevel.
			if(level < 4)
				ring_view.numCount = 34;
			else
				ring_view.numCount = 100;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		setUserLevel();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Levels "0" to "3" keep level1_layout and hide level2_layout. They differ only in whether
	 * operate_layout shows (levels "1" and "2") and in the status text (text_130 for "3"). Level
	 * "4" switches to level2_layout. Any other value, null included, leaves visibility as
	 * inflated.
	 */
	private void setUserLevel()
	{
		if(GlobalInfo.userLevel != null && GlobalInfo.userLevel.equals("0"))
		{
			level1_layout.setVisibility(View.VISIBLE);
			level2_layout.setVisibility(View.GONE);
			operate_layout.setVisibility(View.GONE);
			status_text.setText(R.string.text_116);
		}
		else if(GlobalInfo.userLevel != null && GlobalInfo.userLevel.equals("1"))
		{
			level1_layout.setVisibility(View.VISIBLE);
			level2_layout.setVisibility(View.GONE);
			operate_layout.setVisibility(View.VISIBLE);
			status_text.setText(R.string.text_116);
		}
		else if(GlobalInfo.userLevel != null && GlobalInfo.userLevel.equals("2"))
		{
			level1_layout.setVisibility(View.VISIBLE);
			level2_layout.setVisibility(View.GONE);
			operate_layout.setVisibility(View.VISIBLE);
			status_text.setText(R.string.text_116);
		}
		else if(GlobalInfo.userLevel != null && GlobalInfo.userLevel.equals("3"))
		{
			level1_layout.setVisibility(View.VISIBLE);
			level2_layout.setVisibility(View.GONE);
			operate_layout.setVisibility(View.GONE);
			status_text.setText(R.string.text_130);
		}
		else if(GlobalInfo.userLevel != null && GlobalInfo.userLevel.equals("4"))
		{
			level1_layout.setVisibility(View.GONE);
			level2_layout.setVisibility(View.VISIBLE);
			operate_layout.setVisibility(View.GONE);
			status_text.setText(R.string.text_117);
			ring_view.numCount = 100;
		}
		
		if(GlobalInfo.levelList != null)
		{
			String leveltemp = GlobalInfo.userLevel;
			// Level "0" has no row of its own here and uses the limits of level "1".
			if(leveltemp != null && leveltemp.equals("0"))
				leveltemp = "1";
			
			// The first row whose userLevel1 equals the level wins and the method returns. If no
			// row matches, the amount texts keep what they had.
			for(int i=0 ; i<GlobalInfo.levelList.size() ; i++)
			{
				HashMap<String, Object> obj = GlobalInfo.levelList.get(i);
				if(obj != null)
				{
					Object level = obj.get("userLevel1");
					if(level != null && ((String)level).equals(leveltemp))
					{
						Object uponLine2 = obj.get("uponLine2");//刷卡额度
						Object totalAmt2 = obj.get("totalAmt2");//日刷卡额度
						Object uponLine = obj.get("uponLine");//sc操作额度
						Object totalAmt = obj.get("totalAmt");//sc操作日额度
						
						if(uponLine2 != null)
						{
							String str;
							// Each amount is divided by 100 with integer division and shown in
							// units of 万 only when above 10000. "5000000" gives 50000, shown as
							// "5万"; "1599900" gives 15999, truncated to "1万"; "1000000" gives
							// exactly 10000, which stays "10000".
							long temp = (Long.valueOf((String)uponLine2)/100);
							str = "" + temp;
							if(temp > 10000)
								str = (temp/10000) + "万";
							
							// The plain view and its "2" twin get the same text, so the value is
							// right whichever of them is on screen.
							cardmoney_text.setText(str);
							cardmoney2_text.setText(str);
						}
						if(totalAmt2 != null)
						{
							String str;
							long temp = (Long.valueOf((String)totalAmt2)/100);
							str = "" + temp;
							if(temp > 10000)
								str = (temp/10000) + "万";
							
							daycardlimit_text.setText(str);
							daycardlimit2_text.setText(str);
						}
						if(uponLine != null)
						{
							String str;
							long temp = (Long.valueOf((String)uponLine)/100);
							str = "" + temp;
							if(temp > 10000)
								str = (temp/10000) + "万";
							
							posmoney_text.setText(str);
							posmoney2_text.setText(str);
						}
						if(totalAmt != null)
						{
							String str;
							long temp = (Long.valueOf((String)totalAmt)/100);
							str = "" + temp;
							if(temp > 10000)
								str = (temp/10000) + "万";
							
							dayposlimit_text.setText(str);
							dayposlimit2_text.setText(str);
						}
						return;
					}
				}
			}
		}
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(v == back_bt)
			{
				finish();
			}
			else if(v == confirm_bt)
			{
				// Opened with startActivity, so this screen stays underneath, and its onResume
				// redraws the level when the flow ends.
				Intent intent = new Intent();
				intent.setClass(Scene_Security.this, Scene_ModifyRealInfo.class);
				startActivity(intent);
			}
		}
	};
}
