/*
 * Takes a photo through Scene_Camera and shows it turned a quarter turn. On confirm it sends the
 * photo Base64-encoded in a UserCertify request, together with the name and card that arrived as
 * intent extras. The reply goes from getResponseResult through XmlParser to parseFinish, which
 * writes the new level to GlobalInfo.userLevel and finishes, so Scene_Security redraws on resume.
 * bitMap is shared between the camera result and the confirm button, and isfirst lets onStart tell
 * the first start from a return.
 */
package com.quadevik.scene.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.encrypt.Base64Class;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;
import java.util.regex.Matcher;

public class Scene_UploadPhoto extends Activity implements ITask,IParser
{
	private Dialog_Loading loading;
	private MyTask mt;
	
	private ImageButton back_bt,getphoto_bt;
	private Button confirm1_bt,confirm2_bt;
	private LinearLayout content1_layout,content2_layout;
	private ImageView photo_img;

	private Bitmap bitMap;
	
	/**
	 * True until the first onStart; every later onStart, such as the one after Scene_Camera
	 * closes, switches to content2_layout.
	 */
	private boolean isfirst = true;
	
	private String name,card;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_uploadphoto);
		initView();
		
		Bundle bd = getIntent().getExtras();
		if(bd != null)
		{
			name = bd.getString("name");
			card = bd.getString("card");
		}
	}
	
	private void initView()
	{
		getphoto_bt = (ImageButton)findViewById(R.id.getphoto_bt);
		getphoto_bt.setOnClickListener(clickListenter);
		
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		confirm1_bt = (Button)findViewById(R.id.confirm1_bt);
		confirm1_bt.setOnClickListener(clickListenter);
		
		confirm2_bt = (Button)findViewById(R.id.confirm2_bt);
		confirm2_bt.setOnClickListener(clickListenter);
		
		photo_img = (ImageView)findViewById(R.id.photo_img);
		
		content1_layout = (LinearLayout)findViewById(R.id.content1_layout);
		content2_layout = (LinearLayout)findViewById(R.id.content2_layout);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The switch happens on any later start, even when the camera gave back no photo.
		if(isfirst)
			isfirst = false;
		else
		{
			content1_layout.setVisibility(View.GONE);
			content2_layout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request 1003 with a non-null data intent is handled; the extras "bitmap" and
		// "isfacecarema" carry the capture.
		if(data == null)
			return;
		
		switch (requestCode)
		{
			case 1003:
				Bundle bundle = data.getExtras();
				if(bundle != null)
				{
					boolean isfacecarema = bundle.getBoolean("isfacecarema");
					// The previous photo's pixels are freed before the new capture replaces it, so
					// retakes do not pile up bitmaps.
					if(bitMap != null)
					{
						bitMap.recycle();
					}
					bitMap = (Bitmap)bundle.get("bitmap");
					if(bitMap != null)
					{
						Matrix matrix = new Matrix();
						// The turn is 90 degrees unless isfacecarema is true, then -90. Either way
						// a 640x480 capture becomes 480x640, and filter true smooths the
						// resampling.
						if(!isfacecarema)
							matrix.setRotate(90);
						else
							matrix.setRotate(-90);
						bitMap = Bitmap.createBitmap(bitMap, 0, 0,bitMap.getWidth(),
								bitMap.getHeight(), matrix, true);
						photo_img.setImageBitmap(bitMap);
					}
				}
				break;
			default:
				break;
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
			else if(v == confirm1_bt)
			{
				// A photo is required. If conversion or encoding fails or returns null, nothing
				// but a stack trace results, and no request or dialog appears.
				if(bitMap != null)
				{
					try
					{
						byte[] filedata = Utils.Bitmap2Bytes(bitMap, 1);
						if(filedata != null)
						{
							String encodeingresult = Base64Class.encodeToString(filedata, Base64.DEFAULT);
							if(encodeingresult != null)
							{
								startNetworkCertify(encodeingresult);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					Toast.makeText(Scene_UploadPhoto.this, "请先拍照", Toast.LENGTH_SHORT).show();
				}
			}
			else if(v == confirm2_bt)
			{
				Intent intent = new Intent();
				intent.setClass(Scene_UploadPhoto.this, Scene_Camera.class);
				// Both this button and getphoto_bt open Scene_Camera under request 1003, the only
				// code onActivityResult handles.
				startActivityForResult(intent,1003);
			}
			else if(v == getphoto_bt)
			{
				Intent intent = new Intent();
				intent.setClass(Scene_UploadPhoto.this, Scene_Camera.class);
				startActivityForResult(intent,1003);
			}
		}
	};
	
	private void startNetworkCertify(String picdata)
	{
		String temp = new String(NetBodyContent.UserCertifyRequestInfo);
		// The typed name sits in a CDATA section: a "]]>" in it is split across two sections, and
		// quoteReplacement keeps '$' and '\' literal for replaceFirst. The card number has passed
		// the identity-number check; a null name or card throws.
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("realNameReplace", Matcher.quoteReplacement(name.replace("]]>", "]]]]><![CDATA[>")));
		temp = temp.replaceFirst("idCardNumReplace", card);
		temp = temp.replaceFirst("faceCodeReplace", picdata);
		
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader()+temp), this);
		mt.execute();
	}
	
	public void getResponseResult(String responseStr)
	{
		if(loading != null)
			loading.dismiss();
		
		if(responseStr != null)
		{
			// Same reply format as the UserUpdate screen: "1" is decoded and parsed, "0" shows the
			// decoded third field, and any other status does nothing.
			String[] result = responseStr.split("\\|");
			if(result != null && result[0].equals("1"))
			{
				//解密
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1],this);
			}
			else if(result != null && result[0].equals("0"))//fail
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
	
	/**
	 * title is not shown; only info reaches the toast.
	 */
	private void showDialogFail(String title,String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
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
	
	private void showLoading()
	{
		// Built once and reused. Outside touches cannot close it, and cancelling it, for example
		// with Back, cancels the running task with interruption allowed and clears mt.
		if(loading == null)
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
					if(mt != null)
					{
						mt.cancel(true);
						mt = null;
					}
				}
			});
		}
		loading.show();
	}

	public void parseFinish(Object obj)
	{
		if(obj != null)
		{
			String application = (String)((HashMap<?,?>)obj).get("application");
			String respCode = (String)((HashMap<?,?>)obj).get("respCode");
			
			// On success only a UserCertify.Rsp with a certifyResult acts. "0" keeps the screen
			// open for a retake. "1" sets level "4" and "2" sets level "3", each before finishing.
			// Any non-null certifyResult, "0" included, sets the user-center refresh flag.
			if(respCode != null && respCode.trim().equals("000000"))//成功
			{
				if(application != null && application.trim().equals("UserCertify.Rsp"))
				{
					String certifyResult = (String)((HashMap<?,?>)obj).get("certifyResult");
					if(certifyResult != null)
					{
						if(certifyResult.equals("0"))
						{
							Toast.makeText(this, "实人认证失败!", Toast.LENGTH_LONG).show();
						}
						else if(certifyResult.equals("1"))
						{
							GlobalInfo.userLevel = "4";
							Toast.makeText(this, "实人认证成功!", Toast.LENGTH_SHORT).show();
							finish();
						}
						else if(certifyResult.equals("2"))//进待验证方法
						{
							GlobalInfo.userLevel = "3";
							Toast.makeText(this, "提交成功，我们将尽快完成验证工作！", Toast.LENGTH_SHORT).show();
							finish();
						}
						GlobalInfo.needReflashHeadIconInUserCenter = true;
					}
				}
			}
			else//失败
			{
				String respDesc = (String)((HashMap<?,?>)obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			
			// Cleared after every non-null result, success or not, so the shared parse data never
			// carries over.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
