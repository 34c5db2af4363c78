/*
 * Dialog that plays the anim_plugin animation on its device image while it is visible. onCreate
 * loads the animation, onStart posts its start to the image's message queue, and onStop cancels
 * it. As a result the animation starts again each time the dialog is shown again.
 */
package com.quadevik.others;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quadevik.R;

public class Dialog_PosPluginAnimation extends Dialog {

	Context context;
	private Animation anim;
	private ImageView img;
	
	public Dialog_PosPluginAnimation( Context context) {
		super(context, R.style.my_dialog );
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_pospluginani);
		
		img = (ImageView)findViewById(R.id.device_img);
		anim = AnimationUtils.loadAnimation(context, R.anim.anim_plugin);
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		anim.cancel();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// If the layout has no device_img view, no animation is started.
		if(img == null){
            return;
        }
        img.post(new Runnable() {
            @Override
            public void run() {

            	img.startAnimation(anim);
            }
        });		
	}
}
