/*
 * Shows a full-screen guide of three fragments in a ViewPager and highlights the indicator icon
 * that matches the current page. The third page calls nextClick through its delegate. When the
 * activity was started with the isfromscene extra set, nextClick just closes it; otherwise it
 * starts a chain of two requests: a marketing-activities request, then an init request shown
 * behind a loading dialog. Each response is split on '|', decoded and passed to XmlParser, which
 * calls back parseFinish with a map. The init response either raises an update dialog or opens
 * Scene_Main and finishes this activity.
 */
package com.quadevik.scene.lunch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.pages.Fragment_ShowHow_1;
import com.quadevik.pages.Fragment_ShowHow_2;
import com.quadevik.pages.Fragment_ShowHow_3;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Delegate_Dialog;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/********************************************************
 * 操作说明及版本更新
 ********************************************************/

public class Scene_ShowHow extends FragmentActivity implements Fragment_ShowHow_3.Delegate, ITask, IParser, Delegate_Dialog
{
	/**
	 * Holds the three pages in display order. The adapter keeps this same list, so its indexes 0–2
	 * line up with the icon indexes used by ChangePageListener.
	 */
	List<Fragment> fragmentList = new ArrayList<Fragment>();
	private ImageView icon1, icon2, icon3;
	private ViewPager viewPager;

	/**
	 * Stays false unless the launching intent carries isfromscene set to true. It decides whether
	 * nextClick closes the activity or starts the network chain.
	 */
	private boolean isfromscene;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 设置全屏显示
		setContentView(R.layout.scene_showhow);
		initView();
		// The extras are read after initView. If the intent has no extras, the flag keeps its
		// default of false.
		Bundle bd = getIntent().getExtras();
		if (bd != null)
		{
			isfromscene = bd.getBoolean("isfromscene");
		}
	}

	private void initView()
	{
		icon1 = (ImageView) findViewById(R.id.icon1_img);
		// Marks the first icon up front, because the page-change listener is attached after the
		// adapter and only reacts to later page selections.
		icon1.setImageResource(R.drawable.start_icon2);
		icon2 = (ImageView) findViewById(R.id.icon2_img);
		icon3 = (ImageView) findViewById(R.id.icon3_img);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		fragmentList.add(new Fragment_ShowHow_1());
		fragmentList.add(new Fragment_ShowHow_2());
		Fragment_ShowHow_3 page3 = new Fragment_ShowHow_3();
		// Giving page 3 this activity as its delegate is how its next action reaches nextClick.
		page3.delegate = this;
		fragmentList.add(page3);
		viewPager.setAdapter(new myPagerAdapter(getSupportFragmentManager(), fragmentList));
		viewPager.setOnPageChangeListener(new ChangePageListener());
	}

	@Override
	public void nextClick()
	{
		// Scene_About opens this guide with isfromscene set to true, so on that path the last page
		// simply returns to the caller.
		if (isfromscene)
		{
			finish();
		}
		else
		{
			startNetworkMarketingActivities();
		}
	}

	class ChangePageListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrolled(int index, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}

		@Override
		public void onPageSelected(int index)
		{
			// Resets all three icons first and then highlights only the selected one. For example,
			// selecting index 1 leaves icon1 and icon3 plain and highlights icon2. An index
			// outside 0–2 leaves all three plain.
			icon1.setImageResource(R.drawable.start_icon1);
			icon2.setImageResource(R.drawable.start_icon1);
			icon3.setImageResource(R.drawable.start_icon1);
			switch (index)
			{
			case 0:
				icon1.setImageResource(R.drawable.start_icon2);
				break;
			case 1:
				icon2.setImageResource(R.drawable.start_icon2);
				break;
			case 2:
				icon3.setImageResource(R.drawable.start_icon2);
				break;
			}
		}
	}

	class myPagerAdapter extends FragmentPagerAdapter
	{
		private List<Fragment> fragmentList;

		public myPagerAdapter(FragmentManager fm, List<Fragment> fragmentList)
		{
			super(fm);
			this.fragmentList = fragmentList;
		}

		@Override
		public Fragment getItem(int index)
		{
			// Returns null for a null or empty list. getCount reports 0 in that state, so the
			// pager has no pages to request.
			if (fragmentList == null || fragmentList.size() == 0)
			{
				return null;
			}
			return fragmentList.get(index);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// The pages carry no titles.
			return "";
		}

		@Override
		public int getCount()
		{
			return fragmentList == null ? 0 : fragmentList.size();
		}
	}

	// 网络请求
	private MyTask mt;
	private Dialog_Loading loading;

	private void startNetworkMarketingActivities()
	{
		// No loading dialog is shown for this first request, so loading may still be null when the
		// response arrives. This is why getResponseResult checks it for null.
		String temp = new String(NetBodyContent.MarketingActivitiesRequestInfo);
		// The body is the global XML header followed by the template, encoded by
		// Utils.getEncodeInfo. MyTask posts it to GlobalInfo.baseUrl and reports back through this
		// object's ITask methods.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}

	private void startNetwork()
	{
		// Shows the loading dialog before the init request. The dialog's cancel listener cancels
		// whatever task mt holds at that moment.
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + NetBodyContent.initRequestInfo), this);
		mt.execute();
	}

	@Override
	public void getResponseResult(String responseStr)
	{
		if (loading != null)
		{
			loading.dismiss();
		}
		if (responseStr != null)
		{
			// Field 0 is the status. On "1", field 1 holds the encoded XML; on "0", field 2 holds
			// the encoded error text. For example, "1|abc" decodes "abc" and parses it. Any other
			// status is ignored without a message.
			String[] result = responseStr.split("\\|");
			if (result != null && result[0].equals("1"))
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				// XmlParser reports its result through parseFinish on this activity.
				new XmlParser(result[1], this);
			}
			else if (result != null && result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败", result[2]);
			}
		}
		else
		{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
	}

	private void showDialogFail(String title, String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork()
	{
		if (loading != null)
		{
			loading.dismiss();
		}
		// Drops the task reference so that a later cancel of the dialog does not act on a task
		// that has already finished.
		mt = null;
	}

	@Override
	public void preExecute()
	{
		
	}

	private void showLoading()
	{
		// The dialog is built once and reused for later requests. Touches outside it do not
		// dismiss it.
		if (loading == null)
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mt != null)
					{
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}

	/**
	 * mustUpdate is set only when isUpdate is "2", and it hides the dialog's cancel button.
	 * updateInfo is the message shown in that dialog.
	 */
	private boolean mustUpdate;
	private String updateInfo;

	@Override
	public void parseFinish(Object obj)
	{
		if (obj != null)
		{
			String application = (String) ((HashMap<?, ?>) obj).get("application");
			String respCode = (String) ((HashMap<?, ?>) obj).get("respCode");
			// Only respCode "000000" takes the success branch; any other code shows respDesc
			// instead.
			if (respCode != null && respCode.trim().equals("000000"))
			{
				if (application != null && application.trim().equals("MarketingActivities.Rsp"))
				{
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) ((HashMap<?, ?>) obj).get("list"); 
					// Stores the marketing list globally and then starts the init request. The
					// init request therefore runs only after a successful marketing response.
					GlobalInfo.addlist = list;
					startNetwork();
				}
				else if (application != null && application.trim().equals("AtmInit.Rsp"))
				{
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) ((HashMap<?, ?>) obj).get("list");
					// A non-empty list sets the global new-message flag; a null or empty list
					// leaves the flag unchanged.
					if (list != null && list.size() > 0)
					{
						GlobalInfo.hasnewmsg = true;
					}
					String clientVersionControl = (String) ((HashMap<?, ?>) obj).get("clientVersionControl");
					// clientVersionControl is a JSON string. Each known key is copied only if it
					// is present.
					if (clientVersionControl != null && !clientVersionControl.trim().equals(""))
					{
						try
						{
							JSONObject json = new JSONObject(clientVersionControl);
							if (json != null)
							{
								if (json.has("clientVersion"))
								{
									GlobalInfo.newVersion = json.getString("clientVersion");
								}
								if (json.has("url"))
								{
									GlobalInfo.updateUrl = json.getString("url");
								}
								String isUpdate = "";
								if (json.has("isUpdate"))
								{
									isUpdate = json.getString("isUpdate");
								}
								if (json.has("updateInfo"))
								{
									updateInfo = json.getString("updateInfo");
								}
								if (json.has("showVersion"))
								{
									GlobalInfo.showVersion = json.getString("showVersion");
								}
								// An isUpdate of "1" or "2" shows the update dialog and returns
								// early, leaving navigation to the dialog's buttons. Because the
								// return skips the clear at the end of the method, this branch
								// clears xmlParserData itself. Any other value, a missing field,
								// or a JSON parse failure falls through and opens Scene_Main.
								if (isUpdate != null && !isUpdate.isEmpty() && (isUpdate.trim().equals("1") || isUpdate.trim().equals("2")))
								{
									if (isUpdate.trim().equals("2"))
									{// 必须更新
										mustUpdate = true;
									}
									makeDialog();
									GlobalInfo.xmlParserData.clear();
									return;
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					Intent intent = new Intent();
					intent.setClass(this, Scene_Main.class);
					startActivity(intent);
					finish();
				}
			}
			else
			{
				// On failure the response description is shown. Only a UserLogin.Rsp failure moves
				// on to Scene_Main; any other failure leaves the user on this screen.
				String respDesc = (String) ((HashMap<?, ?>) obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
				if (application != null && application.trim().equals("UserLogin.Rsp"))
				{
					Intent intent = new Intent();
					intent.setClass(this, Scene_Main.class);
					startActivity(intent);
					finish();
				}
			}
			// Clears the shared parser data after each handled response.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	private void makeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(updateInfo);
		builder.setTitle("版本更新");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// When updateUrl is missing or blank, pressing update only dismisses the dialog
				// and the activity stays open.
				if (GlobalInfo.updateUrl != null && !GlobalInfo.updateUrl.trim().equals(""))
				{
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(GlobalInfo.updateUrl);
					intent.setData(content_url);
					startActivity(intent);
					finish();
				}
			}
		});
		// A mandatory update gets no cancel button, so the update button is the only way forward.
		if (!mustUpdate)
		{
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (!mustUpdate)
					{
						Intent intent = new Intent();
						intent.setClass(Scene_ShowHow.this, Scene_Main.class);
						startActivity(intent);
						finish();
					}
				}
			});
		}
		builder.create().show();
	}
	
	@Override
	public void dialogButtonPressed()
	{
		// The Delegate_Dialog callback closes the activity.
		finish();
	}
}
