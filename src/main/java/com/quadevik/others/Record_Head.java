/*
 * Header view that inflates R.layout.recordhead, attaches its item_layout at full width and
 * exposes head_text for the owner to fill. Its click listener calls Delegate.headClick, comparing
 * against the public button field, which is not assigned in this class.
 */
package com.quadevik.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;

public class Record_Head extends RelativeLayout{
	
	public Button button;
	public TextView head_text;
	
	public Delegate delegate;

	public Record_Head(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		setView(_context);
	}
	
	private void setView(Context _context)
	{
		View contentView = LayoutInflater.from(_context).inflate(R.layout.recordhead, null);
		
		LinearLayout item_layout = (LinearLayout)contentView.findViewById(R.id.item_layout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(item_layout, layoutParams);
		
		head_text = (TextView) contentView.findViewById(R.id.head_text);
	}
	
	OnClickListener clickListenter = new OnClickListener(){

		public void onClick(View v) {
			// Identity comparison: clicks from any view other than the one stored in button are
			// ignored, as is every click while delegate is null.
			if(v == button && delegate != null)
				delegate.headClick();
		}
		
	};
	
	public interface Delegate {
		public void headClick();
	}

}
