/*
 * Custom row view for a payee entry. It inflates list_receiver, adds its item_layout at full
 * width, and exposes the card number, real name, bank name and type text views for the owner to
 * fill. Its button reports this view's index and the view itself through delegate.buttonPressed,
 * and setBankIcon picks the icon by bank code.
 */
package com.quadevik.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.Utils;

public class Receiver extends RelativeLayout {

	public Delegate delegate;
	public int index;
	public TextView cardnum_text,realname_text,bankname_text,type_text;
	private Button button;
	private ImageView icon_img;
	
	public Receiver(Context _context,AttributeSet attrs) {
		super(_context,attrs);
    	this.setView(_context);
	}
	

	private void setView(Context _context){
		View view = LayoutInflater.from(_context).inflate(R.layout.list_receiver, null);
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.item_layout);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		this.addView(layout,lp);
		
		button = (Button)view.findViewById(R.id.item_bt);
		button.setOnClickListener(clickListenter);

		cardnum_text = (TextView)view.findViewById(R.id.cardnum_text);
		realname_text = (TextView)view.findViewById(R.id.realname_text);
		bankname_text = (TextView)view.findViewById(R.id.bankname_text);
		icon_img = (ImageView)view.findViewById(R.id.icon_img);
		type_text = (TextView)view.findViewById(R.id.type_text);
	}
	
    OnClickListener clickListenter = new OnClickListener() {
        @Override
        public void onClick(View v) {
         	
        	// A click with no delegate set is ignored.
        	if ( delegate != null) {
				delegate.buttonPressed(index,Receiver.this);
			}
        }
    };
    
	public interface Delegate {

		void buttonPressed(int index, Object receiver );
	}
	
	/**
	 * A null code, or an id that is not positive after all three lookups, leaves the previous
	 * background in place. Unlike the adapters, this sets no default logo.
	 */
	public void setBankIcon(String bankcode){
		if(bankcode != null){
			int resid  = Utils.bankIconListCheck(bankcode);
			if(resid == 0){
	    		resid  = Utils.getPublicBankIcon(bankcode);
	    	}
	    	if(resid == 0){
	    		resid  = Utils.getOutoBankIcon(bankcode);
	    	}
	    	if(resid > 0){
	    		icon_img.setBackgroundResource(resid);
	    	}
		}
	}
}
