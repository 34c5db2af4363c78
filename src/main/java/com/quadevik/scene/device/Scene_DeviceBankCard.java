/*
 * Lists the bank cards bound to a device, taken from the shared GlobalInfo.bankList; each card is
 * a DeviceBankCard row that reports delete presses back through deletePressed. A delete sends a
 * RemoveCardBind request and the buy button sends a GetDeviceInfoList request. Both use the same
 * task, loading dialog and response path, and parseFinish tells them apart by the "application"
 * field. deletePressed stores the pressed row and its list position, and parseFinish uses them
 * once the server confirms the removal.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.others.DeviceBankCard;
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

public class Scene_DeviceBankCard extends Activity implements ITask, IParser,DeviceBankCard.Delegate
{
	
	private ImageButton back_bt;										//返回
	private Button buy_bt;											//购买
	private MyTask mt;
	private Dialog_Loading loading;
	private LinearLayout content_layout;
	/**
	 * deviceKsn and deviceNo come from intent extras; only deviceNo goes into the unbind request.
	 */
	private String deviceKsn;
	private String deviceNo;
	private TextView count_text,sn_text;
	/**
	 * Row awaiting unbind confirmation, set by deletePressed and hidden in parseFinish.
	 */
	private DeviceBankCard tempcard;
	/**
	 * Position in GlobalInfo.bankList of the card awaiting unbind; parseFinish removes that entry.
	 */
	private int deleteindex;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_devicebankcard);
		
		initView();
		
		Bundle bd = getIntent().getExtras();
		if(bd != null)
		{
			deviceNo = bd.getString("deviceNo");
			deviceKsn= bd.getString("deviceKsn");
			sn_text.setText(deviceKsn);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	//初始化
	private void initView()
	{
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		buy_bt = (Button)findViewById(R.id.buy_bt);
		buy_bt.setOnClickListener(clickListenter);
		content_layout = (LinearLayout) findViewById(R.id.content_layout);
		sn_text = (TextView) findViewById(R.id.sn_text);
		count_text = (TextView) findViewById(R.id.count_text);
		
		
		// Rows are built once, during setup; onResume does not rebuild them.
		reloadListContent();
	}
	
	private void reloadListContent()
	{
		
		if(GlobalInfo.bankList != null && GlobalInfo.bankList.size()>0)
		{
			// The count shows every list entry, null ones included, while rows are made only for
			// non-null entries.
			int itemcount = GlobalInfo.bankList.size();
			count_text.setText(""+itemcount);
			for(int i=0;i<itemcount;i++)
			{
				HashMap<String, Object> bank = GlobalInfo.bankList.get(i);
				if(bank != null)
				{
					DeviceBankCard item = new DeviceBankCard(this,null);
					item.delegate = this;
					// Each row keeps its list position; parseFinish moves the later rows down
					// by one after a removal.
					item.index = i;
					String bankNo = (String)bank.get("bankNo");
					// Formatting is for display only; the unformatted number stays in bankList and
					// is what the unbind request sends.
					bankNo = Utils.formatCardNumber(bankNo);
					item.cardnum_text.setText(bankNo);
					content_layout.addView(item);
				}
			}
		}
	}
	
	private void startNetworkRemoveCardBind(int index)
	{
		if(GlobalInfo.bankList != null && GlobalInfo.bankList.size()>0)
		{
			// index is a bankList position, kept in step with removals by parseFinish.
			HashMap<String, Object> obj = GlobalInfo.bankList.get(index);
			if(obj != null)
			{
				Object bankNo = obj.get("bankNo");
				if(bankNo != null)
				{
					String temp = new String(NetBodyContent.RemoveCardBindRequestInfo);
					temp = temp.replaceFirst("cardNumReplace", (String)bankNo);
					temp = temp.replaceFirst("cardSerialNumberReplace", deviceNo);
					
					showLoading();
				    mt = new MyTask(GlobalInfo.baseUrl,Utils.getEncodeInfo(GlobalInfo.getxmlheader()+ temp),this);
				    mt.execute();
				}
			}
		}
	}
	
	private void startNetworkGetDeviceInfoList()
	{
		// This template is sent as is, with no placeholders filled.
		String temp = new String(NetBodyContent.GetDeviceInfoListRequestInfo);
		

		showLoading();
	    mt = new MyTask(GlobalInfo.baseUrl,Utils.getEncodeInfo(GlobalInfo.getxmlheader()+ temp),this);
	    mt.execute();
	}

	//点击事件
	View.OnClickListener clickListenter = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			if(view == back_bt)
			{
				finish();
			}
			else if(view == buy_bt)
			{
				//购买
				startNetworkGetDeviceInfoList();
			}
		}
	};
	
	//---------------------------网络回调----------------------------

	@Override
	public void getResponseResult( String responseStr )
	{
		if(loading != null)loading.dismiss();
		if(responseStr != null)
		{
			String[] result = responseStr.split("\\|");
			if(result != null && result[0].equals("1"))
			{
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
			}else if(result != null && result[0].equals("0"))
			{
				result[2] = Utils.getdecodeInfo(result[2]);
				showDialogFail("操作失败",result[2]);
			}
		}else
		{
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void showDialogFail(String title,String info)
	{
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelNetwork()
	{
		if(loading != null)loading.dismiss();
		mt = null;
	}

	@Override
	public void preExecute()
	{
		
	}
	
	private void showLoading()
	{
		if(loading == null)
		{
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			    @Override
			    public void onCancel( DialogInterface arg0 )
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

	@SuppressWarnings("unchecked")
	@Override
	public void parseFinish(Object obj)
	{
		if(obj != null)
		{
			String application = (String) ((HashMap<String,Object>)obj).get("application");
			String respCode = (String) ((HashMap<String,Object>)obj).get("respCode");
			// Only "000000" counts as success; any other code toasts respDesc for either request.
			if(respCode != null && respCode.trim().equals("000000"))
			{
				if(application != null && application.trim().equals("RemoveCardBind.Rsp"))
				{
					Toast.makeText(this, "银行卡解绑成功！", Toast.LENGTH_LONG).show();
					// The row is hidden but stays in content_layout, so the loop walks hidden rows
					// too. Example: with cards at 0, 1 and 2, deleting 1 leaves two list entries,
					// and the row holding 2 drops to 1 so a later delete removes the right entry.
					tempcard.setVisibility(View.GONE);
					GlobalInfo.bankList.remove(deleteindex);
					for (int i = 0; i < content_layout.getChildCount(); i++)
						if (((DeviceBankCard) content_layout.getChildAt(i)).index > deleteindex)
							((DeviceBankCard) content_layout.getChildAt(i)).index--;
					count_text.setText(""+GlobalInfo.bankList.size());
				}
				else if(application != null && application.trim().equals("GetDeviceInfoList.Rsp"))
				{
					// Cleared first so that a reply without a list leaves it null and shows the
					// "no devices available" toast instead of opening the buy screen.
					GlobalInfo.deviceInfoList = null;
					ArrayList<HashMap<String,Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String,Object>)obj).get("list");
					if(list != null)
					{
						GlobalInfo.deviceInfoList = list;
						Intent intent = new Intent();
						intent.setClass(this, Scene_BuyEntry.class);
						startActivity(intent);
					}else
					{
						Toast.makeText(this, "暂无可购买设备信息", Toast.LENGTH_LONG).show();
					}
				}
			}else
			{
				String respDesc = (String) ((HashMap<String,Object>)obj).get("respDesc");
				Toast.makeText(this, respDesc, Toast.LENGTH_LONG).show();
			}
			
			// The shared parser data is cleared after every parsed reply, success or failure.
			GlobalInfo.xmlParserData.clear();
		}
	}


	@Override
	public void deletePressed(int _index, Object _item)
	{
		// The row is only recorded here; it is hidden and removed from the list once the server
		// confirms the unbind.
		deleteindex = _index;
		tempcard = (DeviceBankCard) _item;
		startNetworkRemoveCardBind(_index);
	}

}
