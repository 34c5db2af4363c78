/*
 * Supplies list rows that show a bank name and its icon, taken from two parallel arrays of names
 * and bank ids. getView reuses recycled rows through a ViewHolder stored in the view tag. It then
 * looks up the icon by bank id and falls back to a default logo.
 */
package com.quadevik.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.Utils;

public class BankAdapter extends BaseAdapter {

	private String[] banknameArray;
	private String[] bankidArray;
	private Context mContext;

	public BankAdapter( Context context, String[] bankname ,String[] bankid ) {
		mContext = context;
		banknameArray = bankname;
		bankidArray = bankid;
	}
	
	
	@Override
	public int getCount() {
		// The row count comes from the name array alone, so the id array is not checked against it
		// here.
		return banknameArray.length;
	}

	@Override
	public Object getItem( int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_bank, null);
			viewHolder = new ViewHolder();
			viewHolder.bankname = (TextView)convertView.findViewById(R.id.bankname_text);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
   
        String bankname = banknameArray[position % banknameArray.length];
        // The id array is indexed modulo its own length, so a shorter array wraps around. For
        // example, 3 names and 2 ids give row 2 the id at index 0.
        String bankid = bankidArray[position % bankidArray.length];
        
        // Three lookups are tried in turn, and each result of 0 passes on to the next. Only a
        // positive id is used; anything else shows the default logo.
        int id = Utils.bankIconListCheck(bankid);
    	if(id == 0){
    		id = Utils.getPublicBankIcon(bankid);
    	}
    	if(id == 0){
    		id = Utils.getOutoBankIcon(bankid);
    	}
    	if(id > 0){
    		viewHolder.icon.setBackgroundResource(id);	
    	}else{
    		viewHolder.icon.setBackgroundResource(R.drawable.bank_logo_mr);
    	}
    	
    	viewHolder.bankname.setText( bankname );
        
        return convertView;
	}
	
	static class ViewHolder {
		TextView bankname;
		ImageView icon;
	}
}
