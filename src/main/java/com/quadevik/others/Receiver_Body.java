/*
 * Builds one list row by inflating R.layout.receiverbody and keeping public handles to its text
 * fields and record button, so the owning code fills them in directly. A click on the record
 * button is passed to the Delegate with the row's index and the row itself. Nothing happens on a
 * click when no delegate is set.
 */
package com.quadevik.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;

public class Receiver_Body extends RelativeLayout{
	
	public ImageButton record_bt;
	
	/**
	 * Set by the owner and passed back unchanged in buttonPressed, so one delegate can serve many
	 * rows.
	 */
	public int index;
	public Delegate delegate;
	
	public TextView topline_text;
	public TextView bottomline_text;
	public TextView time_text;
	public TextView amount_text;
	
	public TextView type_text;
	public TextView action_text;
	
	public TextView result_text;

	public Receiver_Body(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		setView(_context);
	}
	
	private void setView(Context _context)
	{
		// Inflated with no parent, so item_layout is attached below with explicit fill-width,
		// wrap-height params instead of params from the XML parent.
		View contentView = LayoutInflater.from(_context).inflate(R.layout.receiverbody, null);
		
		LinearLayout item_layout = (LinearLayout)contentView.findViewById(R.id.item_layout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(item_layout, layoutParams);
		
		topline_text = (TextView)contentView.findViewById(R.id.topline_text);
		bottomline_text = (TextView)contentView.findViewById(R.id.bottomline_text);
		
		time_text = (TextView)contentView.findViewById(R.id.time_text);
		amount_text = (TextView)contentView.findViewById(R.id.amount_text);	
		
		type_text = (TextView)contentView.findViewById(R.id.type_text);
		action_text = (TextView)contentView.findViewById(R.id.action_text);	
		
		result_text = (TextView)contentView.findViewById(R.id.result_text);
		
		record_bt = (ImageButton)contentView.findViewById(R.id.record_bt);
		record_bt.setOnClickListener(clickListenter);
	}
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		public void onClick(View v) {
			if(delegate != null)
				delegate.buttonPressed(index, Receiver_Body.this);
		}
	};
	
	
	
	public interface Delegate {
		
		public void buttonPressed(int index, Object obj);
	}

}
