/*
 * Full-screen share dialog with four buttons that reports the pressed one as index 0 to 3 through
 * delegate.shareDialogPressed. It sets no owner Activity, so its constructor performs no cast on
 * the context.
 */
package com.quadevik.others;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quadevik.R;

public class Dialog_Share extends Dialog {

	private Button bt1,bt2,bt3,bt4;
	
	Context context;
	public Delegate delegate;
	
	public Dialog_Share(Context context) {
		super(context, R.style.myfullscreendialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The buttons exist only after setContentView, so the listener matches none of them before
		// onCreate runs.
		setContentView(R.layout.dialog_share);

		bt1 = (Button) findViewById(R.id.bt1);
		bt2 = (Button) findViewById(R.id.bt2);
		bt3 = (Button) findViewById(R.id.bt3);
		bt4 = (Button) findViewById(R.id.bt4);
		
		bt1.setOnClickListener(clickListenter);
		bt2.setOnClickListener(clickListenter);
		bt3.setOnClickListener(clickListenter);
		bt4.setOnClickListener(clickListenter);
	}
	
	 View.OnClickListener clickListenter = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
        	 if(v == bt1){
        		 // There is no null check here, so delegate must be set before the user can press
        		 // a button.
        		 delegate.shareDialogPressed(0);
        	 }else if(v == bt2){
        		 delegate.shareDialogPressed(1);
        	 }else if(v == bt3){
        		 delegate.shareDialogPressed(2);
        	 }else if(v == bt4){
        		 delegate.shareDialogPressed(3);
        	 }
        }
    };
    
    public interface Delegate {
    	void shareDialogPressed(int index);
	}
}
