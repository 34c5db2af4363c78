/*
 * Reports the result of a device assignment passed in the intent extras and decides where the user
 * goes next. A respCode of exactly "000000" counts as success and shows the success text; any
 * other code shows the failure text, and respDesc is shown in both cases. On success, either
 * button clears GlobalInfo.deviceList and opens Scene_DeviceManager_Step1 before closing; on
 * failure, either button only closes.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;

public class Scene_AssignmentResult extends Activity {
    
	private ImageButton back_bt;
	private Button confirm_bt;
	private TextView info_text,success_text,fail_text;

	/**
	 * Stays false when there are no extras or no respCode, so in those cases both buttons just
	 * close the screen.
	 */
	private boolean isSuccessed;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        this.setContentView(R.layout.scene_assignmentresult);
        
        initView();
        Bundle bd = this.getIntent().getExtras();
        if(bd != null)
        {
        	String respCode = bd.getString("respCode");
			String respDesc = bd.getString("respDesc");
			// Without a respCode, neither result text is shown and info_text keeps its layout
			// text.
			if(respCode != null)
			{
				if(respCode.equals("000000"))
				{
					isSuccessed = true;
					success_text.setVisibility(View.VISIBLE);
				}
				else
				{
					fail_text.setVisibility(View.VISIBLE);
				}
				info_text.setText(respDesc);
			}
        }
    }
    
    View.OnClickListener clickListenter = new View.OnClickListener()
	 {
	     public void onClick(View view)
	     {
	    	   if (view == back_bt)
	    	   {
	    		   if(isSuccessed)
	    		   {
	    			   // deviceList is set to null before the step-one screen starts, and finish
	    			   // runs after startActivity, so this result screen leaves the back stack.
	    			   Intent intent = new Intent();
	    			   GlobalInfo.deviceList = null;
		 			   intent.setClass(Scene_AssignmentResult.this, Scene_DeviceManager_Step1.class);
			 		   startActivity(intent);
	    			   
	    			   Scene_AssignmentResult.this.finish();
	    		   }
	    		   else
	    		   {
	    			   Scene_AssignmentResult.this.finish();
	    		   } 
	    	   }
	    	   else if (view == confirm_bt)
	    	   {
	    		   // Handled the same way as the back button.
	    		   if(isSuccessed)
		    	   {	    			   			    			   
	    			   Intent intent = new Intent();
	    			   GlobalInfo.deviceList = null;
		 			   intent.setClass(Scene_AssignmentResult.this, Scene_DeviceManager_Step1.class);
			 		   startActivity(intent);		 			   	    			   	    			   
	    			   
	    			   Scene_AssignmentResult.this.finish();
		    	   }
	    		   else
	    		   {
	    			   Scene_AssignmentResult.this.finish();
	    		   } 
	    	   }
	     }
	 };
    
    private void initView()
    {
    	back_bt = (ImageButton)this.findViewById(R.id.back_bt);
    	confirm_bt = (Button)this.findViewById(R.id.confirm_bt);
    	confirm_bt.setOnClickListener(clickListenter);
    	back_bt.setOnClickListener(clickListenter);
    	info_text = (TextView)this.findViewById(R.id.info_text);
    	success_text = (TextView)this.findViewById(R.id.success_text);
    	fail_text = (TextView)this.findViewById(R.id.fail_text);
    }
}
