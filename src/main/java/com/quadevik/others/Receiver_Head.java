/*
 * Header view that inflates R.layout.receiverhead, places its item_layout across the full width of
 * this RelativeLayout and exposes count_text for the owner to set; it holds no state or click
 * handling of its own.
 */
package com.quadevik.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;

public class Receiver_Head extends RelativeLayout{
	
	public TextView count_text;

	public Receiver_Head(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		setView(_context);
	}
	
	private void setView(Context _context)
	{
		View contentView = LayoutInflater.from(_context).inflate(R.layout.receiverhead, null);
		
		// Only item_layout is attached to this view, so count_text shows only if it sits inside
		// item_layout.
		LinearLayout item_layout = (LinearLayout)contentView.findViewById(R.id.item_layout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(item_layout, layoutParams);
		
		count_text = (TextView)contentView.findViewById(R.id.count_text);
	}

}
