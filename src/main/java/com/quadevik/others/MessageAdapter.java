/*
 * Supplies message list rows with a title and a time from parallel lists, and marks unread
 * messages with a new-message icon. getView reuses rows through a ViewHolder tag and reads each
 * list modulo its own size. For each row it sets or clears the icon on the right side of the
 * title.
 */
package com.quadevik.others;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadevik.R;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

	private ArrayList<String> msgTitleArray;
	private ArrayList<String> msgTimeArray;
	private ArrayList<String> isReadArray;
	private Context mContext;

	public MessageAdapter( Context context, ArrayList<String> title ,ArrayList<String> time ,ArrayList<String> isRead) {
		mContext = context;
		msgTitleArray = title;
		msgTimeArray = time;
		isReadArray = isRead;
	}
	
	
	@Override
	public int getCount() {
		// The row count follows the title list, and the time and read-flag lists wrap by modulo if
		// they are shorter. For example, 4 titles and 3 times give row 3 the time at index 0.
		return msgTitleArray.size();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_message, null);
			viewHolder = new ViewHolder();
			viewHolder.title_text = (TextView)convertView.findViewById(R.id.title_text);
			viewHolder.time_text = (TextView)convertView.findViewById(R.id.time_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
        String title = msgTitleArray.get(position % msgTitleArray.size());
        String time = msgTimeArray.get(position % msgTimeArray.size());
       
        viewHolder.title_text.setText( title );
        viewHolder.time_text.setText( time );
        
    	String isRead = isReadArray .get( position % isReadArray.size() );
    
    	// Only the exact string "0" counts as unread; null or any other value shows no icon.
    	if(isRead != null && isRead.equals("0") ){
        	Drawable drawable= mContext.getResources().getDrawable(R.drawable.news_icon_new);  
        	// setCompoundDrawables uses the drawable's bounds as they stand, so they are set to
        	// its minimum size first; otherwise the icon would have zero size.
        	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  
        	viewHolder.title_text.setCompoundDrawables(null, null, drawable, null);
        	viewHolder.title_text.setCompoundDrawablePadding(5);
        }else{
        	// a recycled row may still carry the unread marker
        	viewHolder.title_text.setCompoundDrawables(null, null, null, null);
        }
    	
        return convertView;
	}
	
	static class ViewHolder {
		TextView title_text;
		TextView time_text;
	}
}
