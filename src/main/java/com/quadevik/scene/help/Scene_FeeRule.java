/*
 * Shows the service fee rules for three kinds of transfer on one screen. The rules arrive as up to
 * three pipe-delimited strings in the "tok", "toz" and "tog" intent extras. onCreate binds the
 * views first and then passes the extras to setFeeValue, which turns each string into a sentence
 * on its matching TextView. The "tog" string also carries a second rate that fills tos_text.
 */
package com.quadevik.scene.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadevik.R;

/**
 * 费率及交易限额说明
 *
 */
public class Scene_FeeRule extends Activity{

	private ImageButton back_bt;
	private TextView tok_text, tog_text, tos_text, toz_text;
	
	
	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == back_bt) {
				Scene_FeeRule.this.finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_feerule);
		
		initView();
		
		// getExtras is null when the caller attached no extras, and in that case every text view
		// keeps its layout default.
		Bundle bd = getIntent().getExtras();
		if(bd != null) {
			String tok = bd.getString("tok");
			String toz = bd.getString("toz");
			String tog = bd.getString("tog");
			setFeeValue(tok, toz, tog);
		}
	}
	
	private void initView() {
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		
		tok_text = (TextView) findViewById(R.id.tok_text);
		tog_text = (TextView) findViewById(R.id.tog_text);
		tos_text = (TextView) findViewById(R.id.tos_text);
		toz_text = (TextView) findViewById(R.id.toz_text);
	}
	
	/**
	 * A null argument leaves its TextView unchanged. Each non-null string needs at least five
	 * pipe-separated fields: index 2 is the percentage rate, and indexes 3 and 4 are the minimum
	 * and maximum fee as whole numbers. "tog" needs ten fields, with indexes 7 to 9 holding the
	 * same triple for tos_text.
	 */
	private void setFeeValue(String tok, String toz, String tog) {
		
		String temp[];
		
		long minfee;
		long maxfee;
		String minfeestr;
		String maxfeestr;
		
		// 费用以分为单位，格式化为“元.分”
		if(tok != null) {
			// split takes a regex, so the pipe is escaped to match it literally.
			temp = tok.split("\\|");
			if(temp != null && temp.length > 0) {
				minfee = Long.valueOf(temp[3]);
				maxfee = Long.valueOf(temp[4]);
				// For example, minfee 150 gives "50" and then "1.50". minfee 5 gives "05" and then
				// "0.05", because %02d pads the remainder to two digits.
				minfeestr = String.format("%02d", minfee%100);
				minfeestr = minfee/100 + "." + minfeestr;
				maxfeestr = String.format("%02d", maxfee%100);
				maxfeestr = maxfee/100 + "." + maxfeestr;
				
				if(temp[2] != null) {
					// A rate that parses to zero, such as "0" or "0.00", shows the no-fee text.
					// Otherwise the rate string is shown exactly as received.
					if(Float.valueOf(temp[2]) == 0) {
						tok_text.setText("免服务费。");
					} else {
						tok_text.setText("按交易金额的" + temp[2] + "%收取，每笔交易最少收取" + minfeestr + "元服务费，服务费" + maxfeestr + "元封顶。");
					}
				}
				
			}
			
		}
		
		
		if(toz != null) {
			temp = toz.split("\\|");
			if(temp != null && temp.length > 0) {
				minfee = Long.valueOf(temp[3]);
				maxfee = Long.valueOf(temp[4]);
				minfeestr = String.format("%02d", minfee%100);
				minfeestr = minfee/100 + "." + minfeestr;
				maxfeestr = String.format("%02d", maxfee%100);
				maxfeestr = maxfee/100 + "." + maxfeestr;
				
				if(temp[2] != null) {
					if(Float.valueOf(temp[2]) == 0) {
						toz_text.setText("免服务费。");
					} else {
						toz_text.setText("按交易金额的" + temp[2] + "%收取，每笔交易最少收取" + minfeestr + "元服务费，服务费" + maxfeestr + "元封顶。");
					}
				}
			}
		}
		
		
		if(tog != null) {
			temp = tog.split("\\|");
			if(temp != null && temp.length > 0) {
				minfee = Long.valueOf(temp[3]);
				maxfee = Long.valueOf(temp[4]);
				minfeestr = String.format("%02d", minfee%100);
				minfeestr = minfee/100 + "." + minfeestr;
				maxfeestr = String.format("%02d", maxfee%100);
				maxfeestr = maxfee/100 + "." + maxfeestr;
				
				if(temp[2] != null) {
					if(Float.valueOf(temp[2]) == 0) {
						tog_text.setText("免服务费。");
					} else {
						tog_text.setText("按交易金额的" + temp[2] + "%收取，每笔交易最少收取" + minfeestr + "元服务费，服务费" + maxfeestr + "元封顶。");
					}
				}
				// Fields 7, 8 and 9 hold a second rate, minimum and cap, formatted the same way
				// but written to tos_text.
				long phoneminfee = Long.valueOf(temp[8]);
				long phonemaxfee = Long.valueOf(temp[9]);
				String phoneminfeestr = String.format("%02d", phoneminfee%100);
				String phonecientminfeestr = phoneminfee/100 + "." + phoneminfeestr;
				String phonemaxfeestr = String.format("%02d", phonemaxfee%100);
				String phonecientmaxfeestr = phonemaxfee/100 + "." + phonemaxfeestr;
				if(temp[7] != null) {
					if(Float.valueOf(temp[7]) == 0) {
						tos_text.setText("免服务费。");
					} else {
						tos_text.setText("按交易金额的" + temp[7] + "%收取，每笔交易最少收取" + phonecientminfeestr + "元服务费，服务费" + phonecientmaxfeestr + "元封顶。");
					}
				}
			}
		}
		
		
		
	}
}
