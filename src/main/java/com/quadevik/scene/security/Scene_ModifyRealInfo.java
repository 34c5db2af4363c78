/*
 * Validates the form on confirm, builds the intent for the photo screen, then sends a UserUpdate
 * request. The reply goes from getResponseResult through XmlParser into parseFinish, which saves
 * the confirmed real name in GlobalInfo and opens the stored intent. nextScene is the state shared
 * between the click handler and parseFinish, so it must be set before startNetworkUpdate runs.
 * Each failure ends in a toast and leaves the form open for another try.
 */
package com.quadevik.scene.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;
import java.util.regex.Matcher;

/**
 * Collects a real name and an ID card number, checks them, saves them with UserUpdate and hands both
 * to Scene_UploadPhoto as "name" and "card" extras.
 */
public class Scene_ModifyRealInfo extends Activity implements ITask, IParser
{
	private ImageButton back_bt;
	private Button confirm_bt;
	private EditText name_edit,card_edit;
	
	/**
	 * Built by the click handler and started only by parseFinish after a successful UserUpdate
	 * reply.
	 */
	private Intent nextScene;
	private MyTask mt;
	private Dialog_Loading loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_modifyrealinfo);
		initView();
	}
	
	private void initView()
	{
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		name_edit = (EditText)findViewById(R.id.name_edit);
		card_edit = (EditText)findViewById(R.id.card_edit);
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
				String name = name_edit.getText().toString();
				// A name of only spaces, such as "  ", counts as empty here and gets the
				// enter-name toast, not the no-spaces toast.
				if(name != null && !name.trim().equals(""))
				{
					
					// Any inner space rejects the name, so "A B" stops here while "AB" goes on to
					// the length check.
					if(name.contains(" "))
					{
						Toast.makeText(Scene_ModifyRealInfo.this, "真实姓名不能有空格！", Toast.LENGTH_SHORT).show();
					}
					else if(name.length() < 2)
					{
						Toast.makeText(Scene_ModifyRealInfo.this, "姓名不能少于2位", Toast.LENGTH_SHORT).show();
					}
					else
					{
						String card = card_edit.getText().toString();
						if(card != null && !card.trim().equals(""))
						{
							// Only a true result from Utils.checkIdentityNumber lets the request
							// go out; otherwise nextScene keeps its previous value.
							boolean isSuccessed = Utils.checkIdentityNumber(card,false);
							if(!isSuccessed)
							{
								Toast.makeText(Scene_ModifyRealInfo.this, "身份证格式填写不正确。", Toast.LENGTH_SHORT).show();
							}
							else
							{
								Intent intent = new Intent();
								intent.putExtra("name", name);
								intent.putExtra("card", card);
								intent.setClass(Scene_ModifyRealInfo.this, Scene_UploadPhoto.class);
								// The name and card are saved with UserUpdate first; its reply opens
								// the photo screen and finishes this form, so Back returns to the
								// security screen.
								nextScene = intent;
								startNetworkUpdate(name, card);
							}
						}
						else
						{
							Toast.makeText(Scene_ModifyRealInfo.this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
					Toast.makeText(Scene_ModifyRealInfo.this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private void startNetworkUpdate(String name, String card)
	{
		// replaceFirst fills only the first match of each placeholder, and quoteReplacement keeps
		// any '$' or '\' in the user name, card and real name from being read as group references.
		String temp = new String(NetBodyContent.userUpdateRealInfoRequestInfo);
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("userNameReplace", Matcher.quoteReplacement(GlobalInfo.userName));
		temp = temp.replaceFirst("identityNumberReplace", Matcher.quoteReplacement(card));
		temp = temp.replaceFirst("realNameReplace", Matcher.quoteReplacement(name));
		if(loading == null)
			loading = new Dialog_Loading(this);
		loading.show();
		// MyTask receives this activity as its ITask, so the reply arrives in getResponseResult.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	public void getResponseResult(String responseStr)
	{
		if(loading != null)
			loading.dismiss();
		if(responseStr == null)
		{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
			return;
		}
		// Replies are split on '|': "1|payload" is decoded and handed to XmlParser, which calls
		// parseFinish; "0|x|message" shows the decoded third field; any other status is dropped
		// without feedback.
		String[] result = responseStr.split("\\|");
		if(result[0].equals("1"))
			new XmlParser(Utils.getdecodeInfo(result[1]), this);
		else if(result[0].equals("0") && result.length > 2)
			Toast.makeText(this, Utils.getdecodeInfo(result[2]), Toast.LENGTH_SHORT).show();
	}
	
	public void cancelNetwork()
	{
		if(loading != null)
			loading.dismiss();
		mt = null;
	}
	
	public void preExecute()
	{
	}
	
	/**
	 * Only respCode "000000" on a UserUpdate.Rsp moves on; any other code shows respDesc and keeps
	 * the form open.
	 */
	public void parseFinish(Object obj)
	{
		if(obj != null)
		{
			HashMap<?,?> map = (HashMap<?,?>)obj;
			String respCode = (String)map.get("respCode");
			if(respCode != null && respCode.trim().equals("000000"))
			{
				if("UserUpdate.Rsp".equals(map.get("application")))
				{
					if(map.get("realName") != null)
						GlobalInfo.realName = (String)map.get("realName");
					startActivity(nextScene);
					finish();
				}
			}
			else
			{
				Toast.makeText(this, (String)map.get("respDesc"), Toast.LENGTH_LONG).show();
			}
			// Cleared after every non-null result, so the next parse starts from an empty shared
			// map.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
