/*
 * Shows the result of a card balance query using the extras of the starting intent: card number,
 * bank name and a bank icon, then either the formatted balance or, when no balance came back, a
 * failure panel with the response description. The back and confirm buttons both just close the
 * screen.
 */
package com.quadevik.scene.balancecheck;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.Utils;

public class Scene_CheckResult extends Activity {
    
	private ImageButton back_bt;
	private Button confirm_bt;
	private TextView balance_text,bankname_text,cardnum_text,reason_text;
	private ImageView icon_img;
	private LinearLayout amount_layout,failed_layout;

	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        this.setContentView(R.layout.scene_checkresult);

        // The views must be bound before the extras are applied, since each extra writes into one
        // of them; with no extras the layout stays as inflated.
        initView();
        Bundle bd = this.getIntent().getExtras();
        if(bd != null)
        {
        	String cardNum = bd.getString("cardNum");
			if(cardNum != null)
			{
				cardnum_text.setText(cardNum);
			}
			
			String bankName = bd.getString("bankName");
			if(bankName != null)
			{
				bankname_text.setText(bankName);
			}				
			
			String bankCode = bd.getString("bankCode");
			if(bankCode != null)
			{
				// Three icon lookups run in turn, and each is used only when the one before
				// returned 0; if the result is still 0, the layout's own icon stays in place.
				int resid = Utils.bankIconListCheck(bankCode);
				if(resid == 0)
				{
					resid = Utils.getPublicBankIcon(bankCode);
				}
				if(resid == 0)
				{
					resid = Utils.getOutoBankIcon(bankCode);
				}
				if(resid > 0)
				{
					icon_img.setBackgroundResource(resid);
				}
			}
			
			String balance = bd.getString("balance");
			// A null or empty balance counts as a failed query, and the failure panel replaces the
			// amount panel.
			if(balance != null && !balance.equals(""))
			{
				// The balance is in hundredths; e.g. "12345" shows "123.45", "5" shows "0.05" and
				// "-5" shows "-0.05". Text that is not a number throws here.
				long balancevalue =  Long.valueOf(balance);
			    String last = String.format("%02d", Math.abs(balancevalue%100));
			    balance_text.setText((balancevalue < 0 ? "-" : "") + Math.abs(balancevalue/100) + "." + last);

			}
			else
			{
				amount_layout.setVisibility(View.GONE);
				failed_layout.setVisibility(View.VISIBLE);
				// A missing respDesc leaves the reason text empty.
				String respDesc = bd.getString("respDesc");
				reason_text.setText(respDesc);
			}
        }
    }
    
    /**
     * Back and confirm behave the same: both finish the activity without setting a result.
     */
    View.OnClickListener clickListenter = new View.OnClickListener()
	 {
	     public void onClick(View view)
	     {
	    	   if (view == back_bt)
	    	   {
	    		   Scene_CheckResult.this.finish();
	    	   }
	    	   else if (view == confirm_bt)
	    	   {
	    		   Scene_CheckResult.this.finish();
	    	   }
	     }
	 };
    
    private void initView()
    {
    	back_bt = (ImageButton)this.findViewById(R.id.back_bt);
    	back_bt.setOnClickListener(clickListenter);
    	confirm_bt = (Button)this.findViewById(R.id.confirm_bt);
    	confirm_bt.setOnClickListener(clickListenter);
    	balance_text = (TextView)this.findViewById(R.id.balance_text);
    	bankname_text = (TextView)this.findViewById(R.id.bankname_text);
    	cardnum_text = (TextView)this.findViewById(R.id.cardnum_text);
    	icon_img = (ImageView)this.findViewById(R.id.icon_img);
    	reason_text = (TextView)this.findViewById(R.id.reason_text);
    	amount_layout = (LinearLayout)this.findViewById(R.id.amount_layout);
    	failed_layout = (LinearLayout)this.findViewById(R.id.failed_layout);
    }
	

}
