/*
 * Custom row view for a bound device card that has a delete button. The constructor inflates
 * list_devicecard and adds its item_layout at full width. Pressing delete opens a confirmation
 * dialog, and only its positive button reports back through delegate.deletePressed with this
 * view's index and the view itself. The owner sets index and delegate and fills cardnum_text.
 */
package com.quadevik.others;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadevik.R;

public class DeviceBankCard extends RelativeLayout {

	public Delegate delegate;
	/**
	 * Set by the owner and passed back unchanged in deletePressed, so the owner can tell which
	 * card was chosen.
	 */
	public int index;
	public TextView cardnum_text;
	private Context context;
	private ImageButton button;
	
	public DeviceBankCard(Context _context,AttributeSet attrs) {
		super(_context,attrs);
    	this.setView(_context);
	}
	
	private void setView(Context _context){
		context = _context;
		View view = LayoutInflater.from(_context).inflate(R.layout.list_devicecard, null);
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.item_layout);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		this.addView(layout,lp);
		
		button = (ImageButton)view.findViewById(R.id.delete_bt);
		button.setOnClickListener(clickListenter);
		cardnum_text = (TextView)view.findViewById(R.id.cardnum_text);
	}
	
    OnClickListener clickListenter = new OnClickListener() {
        @Override
        public void onClick(View v) {
         	
        	confirmDialog();
        }
    };
    
	private void confirmDialog(){
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle("提示");
		ab.setMessage("是否解绑此卡？");
		ab.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Without a delegate, confirming just closes the dialog and nothing is
						// reported.
						if ( delegate != null) {
							delegate.deletePressed(index,DeviceBankCard.this);
						}
					}
				});
		// Cancel only closes the dialog; the card stays.
		ab.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		ab.show();
	}
	
	public interface Delegate {

		void deletePressed(int index, Object bankCard );
	}
}
