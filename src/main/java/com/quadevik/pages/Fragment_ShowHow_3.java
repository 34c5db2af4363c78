/*
 * Shows one walkthrough step whose only control is a next button. onCreateView inflates the layout
 * and wires that button to a listener that passes the press on to the optional Delegate.
 */
package com.quadevik.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quadevik.R;

public class Fragment_ShowHow_3 extends Fragment{
	
	private Button next_bt;
	
	/**
	 * Set by the host. While it is null, presses on the next button do nothing.
	 */
	public Delegate delegate;
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The listener is matched by reference, so only next_bt reaches the delegate.
			if(v == next_bt){
				if(delegate != null) delegate.nextClick();
			}
		}

	};
	
	@Override   
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_showhow_3, container, false);  
        
        next_bt = (Button) view.findViewById(R.id.next_bt);
        next_bt.setOnClickListener(clickListener);
        
        return view;  
    }
	
	public interface Delegate{
		 void nextClick();
	 }
}
