/*
 * Supplies list rows for saved bank cards, showing the bank name, holder name, card number and
 * bank icon from four parallel lists. getView reuses recycled rows through a ViewHolder tag. It
 * passes the card number through Utils.formatCardNumberWithStarSpace before display and picks the
 * icon by bank id, with a default fallback.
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

import java.util.ArrayList;

public class CardAdapter extends BaseAdapter {

	private ArrayList<String> banknameArray;
	private ArrayList<String> realnameArray;
	private ArrayList<String> cardnumArray;
	private ArrayList<String> bankidArray;
	private Context mContext;

	/**
	 * The parameter order is bank name, card number, real name, bank id, which differs from the
	 * field order. The lists are stored as given, not copied.
	 */
	public CardAdapter( Context context, ArrayList<String> bankname ,ArrayList<String> cardnum ,ArrayList<String> realname ,ArrayList<String> bankid ) {
		mContext = context;
		banknameArray = bankname;
		cardnumArray = cardnum;
		realnameArray = realname;
		bankidArray = bankid;
	}
	
	
	@Override
	public int getCount() {
		// The row count follows the bank name list only. The other lists are read modulo their own
		// sizes, so a shorter list wraps; for example, a bank id list of size 2 gives row 3 the id
		// at index 1.
		return banknameArray.size();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_card, null);
			viewHolder = new ViewHolder();
			viewHolder.bankname = (TextView)convertView.findViewById(R.id.bankname_text);
			viewHolder.realname = (TextView)convertView.findViewById(R.id.realname_text);
			viewHolder.cardnum = (TextView)convertView.findViewById(R.id.cardnum_text);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
   
        String bankname = banknameArray.get(position % banknameArray.size());
        String realname = realnameArray.get( position % realnameArray.size());
        String cardnum = cardnumArray.get( position % cardnumArray.size());
        cardnum = Utils.formatCardNumberWithStarSpace(cardnum);
        String bankid = bankidArray.get( position % bankidArray.size());
        
    	// Each lookup that returns 0 hands over to the next. If all three give 0, the default logo
    	// is shown; any non-zero id is used as the resource.
    	int id = Utils.bankIconListCheck(bankid);
    	if(id == 0){
    		id = Utils.getPublicBankIcon(bankid);
    	}
    	if(id == 0){
    		id = Utils.getOutoBankIcon(bankid);
    	}
    	if(id == 0){
    		viewHolder.icon.setBackgroundResource(R.drawable.bank_logo_mr);	
    	}else{
    		viewHolder.icon.setBackgroundResource(id);
    	}
    	
    	viewHolder.bankname.setText( bankname );
        viewHolder.realname.setText( realname );
        viewHolder.cardnum.setText( cardnum );
        
        return convertView;
	}
	
	static class ViewHolder {
		TextView bankname;
		TextView realname;
		TextView cardnum;
		ImageView icon;
	}
}
