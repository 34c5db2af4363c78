/*
 * Shows the transaction records in GlobalInfo.transList as an expandable list grouped by month,
 * and opens detail screens from it. reloadList turns each raw record into a string map in bodymap
 * keyed by transId, adds a month header to proGroupArray and a matching list of transIds to
 * childList, and the inner adapter reads those three structures to draw headers and rows. Tapping
 * a row sends that record's fields to Scene_RecordDetail. Tapping a row's bank button stores the
 * record id and hands the destination card number to the delegate, and goNextScene later uses the
 * stored id to open Scene_ReceiverDetail. onCreateView must run before reloadList or
 * reflashListStatus, since both use the adapter and views it creates.
 */
package com.quadevik.pages;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.scene.record.Scene_RecordDetail;
import com.quadevik.scene.user.Scene_ReceiverDetail;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Page_Record extends Fragment
{
	/**
	 * Receives the destination card number when a row's bank button is tapped. It is called
	 * without a null check, so the host sets it before rows can be clicked.
	 */
	public Delegate delegate;
	private boolean isfirst = true;
	private View view;
	private TextView tips_text;
	private ExpandableListView list;
	private BaseExpandableListAdapter adapter;
	/**
	 * Month labels, one per group, index-aligned with childList, whose entries hold the transIds
	 * shown under each month.
	 */
	private ArrayList<String> proGroupArray;
	private ArrayList<ArrayList<String>> childList;
	/**
	 * Display strings per record, keyed by transId; stays null until reloadList first runs with
	 * data.
	 */
	private HashMap<String, HashMap<String, String>> bodymap;
	private HashMap<String, ArrayList<String>> headmap;
	/**
	 * Holds the transId of the record whose bank button was tapped last, used as the bodymap key
	 * in goNextScene.
	 */
	private String currentIntoCardId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{  
		// attachToRoot is false because the fragment returns the view and the container attaches
		// it.
		view = inflater.inflate(R.layout.page_record, container, false);
		initView(view);
        return view;  
    }
	  
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (isfirst)
		{
			isfirst = false;
		}
	}
	
	private void initView(View view)
	{
		tips_text = (TextView)view.findViewById(R.id.tips_text);
		list = (ExpandableListView)view.findViewById(R.id.list);
		proGroupArray = new ArrayList<String>();
		childList = new ArrayList<ArrayList<String>>();
		// The adapter keeps references to these same list objects, so refilling them and calling
		// notifyDataSetChanged is how the list updates; assigning new list objects here later
		// would leave the adapter on the old ones.
		adapter = new MyExpandableListAdapter(proGroupArray, childList);
		list.setAdapter(adapter);
		list.setCacheColorHint(Color.TRANSPARENT);
		// Removes the default expand arrow and dividers; the row layouts draw their own look.
		list.setGroupIndicator(null);
		list.setDivider(null);
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View clickedView, int groupPosition, int childPosition, long childId)
			{
				// Group and child positions index childList to get the transId, which is the
				// bodymap key; if no map is found nothing opens, but the click still counts as
				// handled.
				String id = childList.get(groupPosition).get(childPosition);
				HashMap<String, String> tempmap = bodymap.get(id);
				if (tempmap != null)
				{
					String amount = tempmap.get("amount");
					String tradeTypeInfo = tempmap.get("tradeTypeInfo");
					String tradeType = tempmap.get("tradeType");
					String transId = tempmap.get("transId");
					String transTime = tempmap.get("transTime");
					String transStatus = tempmap.get("transStatus");
					String fee = tempmap.get("fee");
					String intoName = tempmap.get("intoName");
					String outBankName = tempmap.get("outBankName");
					String outBankNumber = tempmap.get("outBankNumber");
					String intoBankName = tempmap.get("intoBankName");
					String intoBankNumber = tempmap.get("intoBankNumber");
					String transSerial = tempmap.get("transSerial");
					String causeOfFail = tempmap.get("causeOfFail");
					String bankCodeOut = tempmap.get("bankCodeOut");
					String bankCodeIn = tempmap.get("bankCodeIn");
					
					// Every field except tradeType falls back to an empty string, so the detail
					// screen gets non-null extras for them; tradeType may still be passed as null.
					if (amount == null)
						amount = "";
					if (tradeTypeInfo == null)
						tradeTypeInfo = "";
					if (transId == null)
						transId = "";
					if (transTime == null)
						transTime = "";
					if (transStatus == null)
						transStatus = "";
					if (fee == null)
						fee = "";
					if (intoName == null)
						intoName = "";
					if (outBankName == null)
						outBankName = "";
					if (outBankNumber == null)
						outBankNumber = "";
					if (intoBankName == null)
						intoBankName = "";
					if (intoBankNumber == null)
						intoBankNumber = "";
					if (transSerial == null)
						transSerial = "";
					if (causeOfFail == null)
						causeOfFail = "";
					if (bankCodeOut == null)
						bankCodeOut = "";
					if (bankCodeIn == null)
						bankCodeIn = "";
					
					Intent intent = new Intent();
					intent.setClass(getActivity(), Scene_RecordDetail.class);
					intent.putExtra("amount", amount);
					intent.putExtra("tradeTypeInfo", tradeTypeInfo);
					intent.putExtra("tradeType", tradeType);
					intent.putExtra("transId", transId);
					intent.putExtra("transTime", transTime);
					intent.putExtra("transStatus", transStatus);
					intent.putExtra("fee", fee);
					intent.putExtra("intoName", intoName);
					intent.putExtra("outBankName", outBankName);
					intent.putExtra("outBankNumber", outBankNumber);
					intent.putExtra("intoBankName", intoBankName);
					intent.putExtra("intoBankNumber", intoBankNumber);
					intent.putExtra("transSerial", transSerial);
					intent.putExtra("causeOfFail", causeOfFail);
					intent.putExtra("bankCodeOut", bankCodeOut);
					intent.putExtra("bankCodeIn", bankCodeIn);
					startActivity(intent);
				}
				return true;
			}
		});
	}
	
	/**
	 * Empties all four structures so the adapter reports zero groups. reloadList appends to
	 * proGroupArray and childList without clearing them, so a rebuild from empty relies on this
	 * running first.
	 */
	public void reflashListStatus()
	{
		if (proGroupArray != null)
			proGroupArray.clear();
		if (childList != null)
			childList.clear();
		if (bodymap != null)
			bodymap.clear();
		if (headmap != null)
			headmap.clear();
		adapter.notifyDataSetChanged();
	}
	
	public void reloadList()
	{
		// A missing or empty list shows the tips text and refreshes the adapter with whatever
		// groups are still held.
		if (GlobalInfo.transList != null && GlobalInfo.transList.size() != 0)
		{
			tips_text.setVisibility(View.GONE);
			if (bodymap == null)
				bodymap = new HashMap<String, HashMap<String, String>>();
			else
				bodymap.clear();
			
			String month = "";
			ArrayList<String> id = null;
			// Grouping assumes records of the same month are adjacent, since each month is
			// compared only with the previous record's. If the same month appears again after
			// another month, it forms a second group with the same label. A record whose transTime
			// is missing or does not split into exactly three parts goes into bodymap but into no
			// group, so it gets no row.
			for (int i=0; i<GlobalInfo.transList.size(); i++)
			{
				HashMap<String, Object> obj = GlobalInfo.transList.get(i);
				if (obj != null)
				{
					// Values are raw Objects and are cast to String when stored. The source keys
					// bankCode and intoBankCode are renamed to bankCodeOut and bankCodeIn for the
					// rest of this class.
					Object amount = obj.get("amount");
					Object tradeType = obj.get("tradeType");
					Object transId = obj.get("transId");
					Object transTime = obj.get("transTime");
					Object transStatus = obj.get("transStatus");
					Object fee = obj.get("fee");
					Object intoName = obj.get("intoName");
					Object outBankName = obj.get("outBankName");
					Object outBankNumber = obj.get("outBankNumber");
					Object intoBankName = obj.get("intoBankName");
					Object intoBankNumber = obj.get("intoBankNumber");
					Object transSerial = obj.get("transSerial");
					Object causeOfFail = obj.get("causeOfFail");
					Object bankCodeOut = obj.get("bankCode");
					Object bankCodeIn = obj.get("intoBankCode");
					
					String tradeTypeInfo;
					// The label shown in the list and the detail screen is chosen from the
					// tradeType code, and any unlisted code falls into the last label. A record
					// without a tradeType gets none.
					if (tradeType == null)
						tradeTypeInfo = null;
					else if (tradeType.equals("-1"))
						tradeTypeInfo = "购买设备";
					else if (tradeType.equals("1"))
						tradeTypeInfo = "转账到银行卡";
					else if (tradeType.equals("2"))
						tradeTypeInfo = "转账到存折";
					else if (tradeType.equals("3"))
						tradeTypeInfo = "转账到对公账户";
					else if (tradeType.equals("5"))
						tradeTypeInfo = "见面付";
					else if (tradeType.equals("9"))
						tradeTypeInfo = "信用卡还款";
					else
						tradeTypeInfo = "手机号转账";
					
					String status;
					// The status text, not the raw code, is what gets stored under "transStatus",
					// so later readers of bodymap see the display label. A record without a status
					// gets none.
					if (transStatus == null)
						status = null;
					else if (transStatus.equals("1"))
						status = "成功";
					else if (transStatus.equals("2"))
						status = "失败";
					else if (transStatus.equals("4"))
						status = "已退款";
					else if (transStatus.equals("5"))
						status = "退款中";
					else if (transStatus.equals("6"))
						status = "退款失败";
					else
						status = "处理中";
					
					String monthtemp;
					if (transTime != null)
					{
						// The middle dash-separated piece is the month key: a value shaped A-B-C
						// gives key B and header B followed by the month suffix.
						String[] array = ((String)transTime).split("-");
						if (array != null && array.length == 3)
						{
							monthtemp = array[1];
							if (!month.equals(monthtemp))
							{
								if (id != null)
									childList.add(id);
								month = monthtemp;
								proGroupArray.add(month+"月");
								id = new ArrayList<String>();
								id.add((String)transId);
								// If the very last record opens a new month, its list is added
								// here, and the check after the loop does not add it again.
								if (i == GlobalInfo.transList.size()-1)
									childList.add(id);
							}
							else
								id.add((String)transId);
						}
					}
					
					if (bodymap == null)
						bodymap = new HashMap<String, HashMap<String,String>>();
					HashMap<String, String> tempmap = new HashMap<String, String>();
					if (amount != null)
					{
						// The amount is parsed as a whole number and split into hundreds, e.g.
						// "12345" gives 123 and "45", so "123.45", and "7" gives "0.07". A
						// non-numeric string makes Long.valueOf throw NumberFormatException.
						long amouttemp = Long.valueOf((String)amount);
						String lasttemp = String.format("%02d", amouttemp%100);
						tempmap.put("amount", amouttemp/100+"."+lasttemp);
					}
					if (tradeType != null)
					{
						tempmap.put("tradeType", (String)tradeType);
						tempmap.put("tradeTypeInfo", tradeTypeInfo);
					}
					if (transId != null)
						tempmap.put("transId", (String)transId);
					if (transTime != null)
						tempmap.put("transTime", (String)transTime);
					if (transStatus != null)
						tempmap.put("transStatus", status);
					if (outBankName != null)
						tempmap.put("outBankName", (String)outBankName);
					if (fee != null)
						tempmap.put("fee", (String)fee);
					if (outBankNumber != null)
						tempmap.put("outBankNumber", (String)outBankNumber);
					if (intoBankName != null)
						tempmap.put("intoBankName", (String)intoBankName);
					if (intoBankNumber != null)
						tempmap.put("intoBankNumber", (String)intoBankNumber);
					if (intoName != null)
						tempmap.put("intoName", (String)intoName);
					if (transSerial != null)
						tempmap.put("transSerial", (String)transSerial);
					if (causeOfFail != null)
						tempmap.put("causeOfFail", (String)causeOfFail);
					if (bankCodeOut != null)
						tempmap.put("bankCodeOut", (String)bankCodeOut);
					if (bankCodeIn != null)
						tempmap.put("bankCodeIn", (String)bankCodeIn);
					// Records are keyed by transId, so two records with the same id share one
					// entry and the later one's data shows in both rows.
					bodymap.put((String)transId, tempmap);
				}
			}
			// Commits the id list of the final month, which has no following month to trigger the
			// add above, unless the last record opened that month and added it already.
			if (id != null && childList.size() < proGroupArray.size())
				childList.add(id);
			adapter.notifyDataSetChanged();
			// Opens the first month group, at the top of the list, once the adapter has seen the
			// new data.
			list.expandGroup(0);
		}
		else
		{
			tips_text.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
	public void goNextScene()
	{
		// Depends on clickListener having set currentIntoCardId first; with no matching record
		// nothing happens.
		HashMap<String, String> tempmap = bodymap.get(currentIntoCardId);
		if (tempmap != null)
		{
			String amount = tempmap.get("amount");
			String tradeTypeInfo = tempmap.get("tradeTypeInfo");
			String tradeType = tempmap.get("tradeType");
			String transId = tempmap.get("transId");
			String transTime = tempmap.get("transTime");
			String transStatus = tempmap.get("transStatus");
			String fee = tempmap.get("fee");
			String intoName = tempmap.get("intoName");
			String outBankName = tempmap.get("outBankName");
			String outBankNumber = tempmap.get("outBankNumber");
			String intoBankName = tempmap.get("intoBankName");
			String intoBankNumber = tempmap.get("intoBankNumber");
			String transSerial = tempmap.get("transSerial");
			String causeOfFail = tempmap.get("causeOfFail");
			String bankCodeOut = tempmap.get("bankCodeOut");
			String bankCodeIn = tempmap.get("bankCodeIn");
			
			if (transId == null)
				transId = "";
			if (intoName == null)
				intoName = "";
			if (intoBankName == null)
				intoBankName = "";
			if (intoBankNumber == null)
				intoBankNumber = "";
			if (bankCodeIn == null)
				bankCodeIn = "";
			// The masked number is for display, while the raw value, which may be null, goes out
			// under accountNumberOriginal.
			intoBankNumber = Utils.formatCardNumberWithStarSpace(intoBankNumber);
			
			Intent intent = new Intent();
			intent.putExtra("accountNumberOriginal", tempmap.get("intoBankNumber"));
			intent.putExtra("accountNumber", intoBankNumber);
			intent.putExtra("accountName", intoName);
			intent.putExtra("bankName", intoBankName);
			intent.putExtra("bankCode", bankCodeIn);
			intent.putExtra("accountType", tradeType);
			intent.putExtra("accountId", transId);
			// A tradeType of "9" picks the repayment title, matching the "9" label in reloadList;
			// a null tradeType takes the else branch because equalsIgnoreCase returns false.
			if ("9".equalsIgnoreCase(tradeType))
				intent.putExtra("title", "还款记录");
			else
				intent.putExtra("title", "转账记录");
			intent.setClass(getActivity(), Scene_ReceiverDetail.class);
			startActivity(intent);
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The tag is the transId set on the button in getChildView.
			currentIntoCardId = (String)view.getTag();
			HashMap<String, String> tempmap = bodymap.get(currentIntoCardId);
			if (tempmap != null)
			{
				String intoBankNumber = tempmap.get("intoBankNumber");
				// currentIntoCardId is updated on every tap, but only records with a destination
				// card number reach the delegate.
				if (intoBankNumber != null)
					delegate.record_getcardlist_callback(intoBankNumber);
			}
		}
	};
	
	/**
	 * Reads the month and id lists shared with the fragment and the bodymap field of the enclosing
	 * fragment; it holds no data of its own.
	 */
	private class MyExpandableListAdapter extends BaseExpandableListAdapter
	{
		private ArrayList<String> groupList;
		private ArrayList<ArrayList<String>> childList;
		
		MyExpandableListAdapter(ArrayList<String> groupList, ArrayList<ArrayList<String>> childList)
		{
			this.groupList = groupList;
			this.childList = childList;
		}
		
		public Object getChild(int groupPosition, int childPosition)
		{
			return childList.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			// Child ids are just positions within a group.
			return childPosition;
		}
		
		public int getChildrenCount(int groupPosition)
		{
			// Needs a childList entry for every group index; reloadList keeps both lists the same
			// length.
			return childList.get(groupPosition).size();
		}
		
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is ignored, so no recycled view
			// carries an older record's text or icon.
			RelativeLayout container = new RelativeLayout(getActivity());
			
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			View view = layoutInflater.inflate(R.layout.recordbody, null);
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.item_layout);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			container.addView(layout, lp);
			
			if (bodymap != null)
			{
				String id = childList.get(groupPosition).get(childPosition);
				HashMap<String, String> tempmap = bodymap.get(id);
				if (tempmap != null)
				{
					String amount = tempmap.get("amount");
					String tradeTypeInfo = tempmap.get("tradeTypeInfo");
					String tradeType = tempmap.get("tradeType");
					String transTime = tempmap.get("transTime");
					String transStatus = tempmap.get("transStatus");
					String intoBankName = tempmap.get("intoBankName");
					String bankCodeIn = tempmap.get("bankCodeIn");
					
					TextView bankname_text = (TextView)view.findViewById(R.id.bankname_text);
					// Rows with tradeType "-1" show the buy label and icon in place of a bank
					// name.
					if (tradeType != null && tradeType.equalsIgnoreCase("-1"))
					{
						bankname_text.setText("购买");
						Drawable drawable = getResources().getDrawable(R.drawable.logo_buy);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						bankname_text.setCompoundDrawables(null, drawable, null, null);
					}
					else
					{
						bankname_text.setText(intoBankName);
						if (bankCodeIn != null && !bankCodeIn.isEmpty())
						{
							// Tries three icon tables in turn, each returning 0 when it has no
							// match, then falls back to the default bank logo. A null or empty
							// bankCodeIn leaves the row without an icon.
							int resid = Utils.bankIconListCheck(bankCodeIn);
							if (resid == 0)
								resid = Utils.getPublicBankIcon(bankCodeIn);
							if (resid == 0)
								resid = Utils.getOutoBankIcon(bankCodeIn);
							if (resid == 0)
								resid = R.drawable.bank_logo_mr;
							Drawable drawable = getResources().getDrawable(resid);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							bankname_text.setCompoundDrawables(null, drawable, null, null);
						}
					}
					
					TextView type_text = (TextView)view.findViewById(R.id.type_text);
					type_text.setText(tradeTypeInfo);
					TextView amount_text = (TextView)view.findViewById(R.id.amount_text);
					amount_text.setText(amount);
					TextView time_text = (TextView)view.findViewById(R.id.time_text);
					time_text.setText(transTime);
					TextView result_text = (TextView)view.findViewById(R.id.result_text);
					result_text.setText(transStatus);
					
					Button bank_bt = (Button)view.findViewById(R.id.bank_bt);
					bank_bt.setTag(id);	//将记录ID作为标识
					bank_bt.setOnClickListener(clickListener);
				}
			}
			
			return container;
		}
		
		public Object getGroup(int groupPosition)
		{
			return groupList.get(groupPosition);
		}
		
		public int getGroupCount()
		{
			return groupList.size();
		}
		
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}
		
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			RelativeLayout container = new RelativeLayout(getActivity());
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.recordhead, null);
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.item_layout);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			container.addView(layout, lp);
			
			TextView head_text = (TextView)view.findViewById(R.id.head_text);
			// Reads proGroupArray directly; it is the same list object passed in as groupList.
			String str = proGroupArray.get(groupPosition);
			head_text.setText(str);
			
			return container;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/**
		 * Ids are just positions, so they are not stable across reloads.
		 */
		public boolean hasStableIds()
		{
			return false;
		}
	}
  
	public interface Delegate
	{
	    /**
	     * Called with the destination card number of the tapped record.
	     */
	    void record_getcardlist_callback(String intoCardNumber);
	}
}
