/*
 * Full-screen dialog with three buttons that reports the pressed one as index 0, 1 or 2 through
 * delegate.dialogPressed. The buttons are looked up in onCreate, so the listener can only match
 * them once the dialog has been created.
 */
package com.quadevik.others;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quadevik.R;

public class Dialog_MsgInfo extends Dialog {

	private Button bt1,bt2,bt3;
	Context context;
	public Delegate delegate;
	
	public Dialog_MsgInfo(Context context) {
		super(context, R.style.myfullscreendialog);
		// The context must be an Activity, or this cast throws ClassCastException.
		setOwnerActivity((Activity) context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_msginfo);

		bt1 = (Button) findViewById(R.id.bt1);
		bt2 = (Button) findViewById(R.id.bt2);
		bt3 = (Button) findViewById(R.id.bt3);
		
		bt1.setOnClickListener(clickListenter);
		bt2.setOnClickListener(clickListenter);
		bt3.setOnClickListener(clickListenter);
	}
	
    View.OnClickListener clickListenter = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
        	 if(v == bt1){
        		 // delegate is called without a null check, so it must be set before the dialog is
        		 // shown.
        		 delegate.dialogPressed(0);
        	 }else if(v == bt2){
        		 delegate.dialogPressed(1);
        	 }else if(v == bt3){
        		 delegate.dialogPressed(2);
        	 }
        }
    };
    
    public interface Delegate {
    	void dialogPressed(int index);
	}

}
