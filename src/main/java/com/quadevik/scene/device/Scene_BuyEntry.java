/*
 * Collects a device order: receiver name, address, phone, remark and how many black and white
 * devices to buy. onCreate reads the unit price and device ID from the first entry of
 * GlobalInfo.deviceInfoList. The plus and minus buttons keep each count at zero or above and the
 * two together at five or less. The confirm button checks the fields in order and stops with a
 * toast at the first failure. Otherwise it starts Scene_BuyDevice with everything as string
 * extras.
 */
package com.quadevik.scene.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;
import com.quadevik.scene.lunch.Scene_Main;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.Utils;

import java.util.HashMap;

/**
 * 购买设备信息输入页面
 */
public class Scene_BuyEntry extends Activity {
	
	private Button detail_bt; //设备详情按钮
	private Button confirm_bt; //确认按钮
	private ImageButton back_bt; //返回按钮
	private EditText receivename_edit; //收货人姓名
	private EditText receiveaddress_edit; //收货人地址
	private EditText receivephone_edit; //收货人电话
	private EditText ps_edit; //备注
	private TextView price_text; //单价
	private ImageButton reduce1_bt;
	private ImageButton reduce2_bt;
	private ImageButton add1_bt;
	private ImageButton add2_bt;
	private TextView blackcount_text; //黑色外设数量
	private TextView whitecount_text; //白色外设数量
	
	/**
	 * Both counts start at 0 and change only through the plus and minus buttons.
	 */
	private int blackcount; //黑色外设数量
	private int whitecount; //白色外设数量
	/**
	 * Unit price in cents as a string, sent unchanged to Scene_BuyDevice, which multiplies it by
	 * the counts.
	 */
	private String amount; //单价
	private String deviceId;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// After the activity is recreated, a logged-out user is sent to Scene_Main without
		// finishing this activity.
		if(!GlobalInfo.isLogined){
			Intent intent = new Intent();
			intent.setClass(this, Scene_Main.class);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_buyentry);
		
		initView();
		
		if(GlobalInfo.deviceInfoList!=null)
		{
			HashMap<String, Object> obj = GlobalInfo.deviceInfoList.get(0);
			if(obj != null)
			{
				Object price = obj.get("price");
				if(price!=null)
				{
					this.amount = (String)price;
					// The price is in cents, so "19900" is shown as "199.00".
					long amount = Long.valueOf((String)price);
					String last = String.format("%02d", amount%100);
					price_text.setText("" + amount/100 + "." + last);
				}
				Object deviceid = obj.get("deviceId");
				if(deviceid!=null)
				{
					deviceId = (String)deviceid;
				}
			}
		}
	}
	
	private void initView(){
		detail_bt = (Button)findViewById(R.id.detail_bt);
		detail_bt.setOnClickListener(clickListenter);
		confirm_bt = (Button)findViewById(R.id.confirm_bt);
		confirm_bt.setOnClickListener(clickListenter);
		back_bt = (ImageButton)findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListenter);
		receivename_edit = (EditText)findViewById(R.id.receivename_edit);
		receiveaddress_edit = (EditText)findViewById(R.id.receiveaddress_edit);
		receivephone_edit = (EditText)findViewById(R.id.receivephone_edit);
		ps_edit = (EditText)findViewById(R.id.ps_edit);
		price_text = (TextView)findViewById(R.id.price_text);
		reduce1_bt = (ImageButton)findViewById(R.id.reduce1_bt);
		reduce2_bt = (ImageButton)findViewById(R.id.reduce2_bt);
		add1_bt = (ImageButton)findViewById(R.id.add1_bt);
		add2_bt = (ImageButton)findViewById(R.id.add2_bt);
		reduce1_bt.setOnClickListener(clickListenter);
		reduce2_bt.setOnClickListener(clickListenter);
		add1_bt.setOnClickListener(clickListenter);
		add2_bt.setOnClickListener(clickListenter);
		blackcount_text = (TextView)findViewById(R.id.blackcount_text);
		whitecount_text = (TextView)findViewById(R.id.whitecount_text);
	}

	View.OnClickListener clickListenter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if(v == confirm_bt) {
				
				String name = receivename_edit.getText().toString();
				// The name must not be blank and may contain no space anywhere, including at
				// either end. It needs at least 2 characters, so a two-character Chinese name
				// passes.
				if(name==null || name.trim().equals("")){
					Toast.makeText(Scene_BuyEntry.this, "请输入收货人姓名！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(name.contains(" ")){
					Toast.makeText(Scene_BuyEntry.this, "收货人姓名不能有空格！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(name.length()<2){
					Toast.makeText(Scene_BuyEntry.this, "收货人姓名不能少于2个字！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String address = receiveaddress_edit.getText().toString();
				// The address follows the same rules, with a minimum of 5 characters.
				if(address==null || address.trim().equals("")){
					Toast.makeText(Scene_BuyEntry.this, "请输入收货人地址！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(address.contains(" ")){
					Toast.makeText(Scene_BuyEntry.this, "收货人地址不能有空格！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(address.length()<5){
					Toast.makeText(Scene_BuyEntry.this, "收货人地址不能少于5位！", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String phone = receivephone_edit.getText().toString();
				if(phone==null || phone.trim().equals("")){
					Toast.makeText(Scene_BuyEntry.this, "请输入收货人手机号码！", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(!Utils.checkPhone(phone)){
					Toast.makeText(Scene_BuyEntry.this, "手机号格式不正确，长度为11位。", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// At least one device of either colour is required.
				if(blackcount == 0 && whitecount == 0)
				{
					Toast.makeText(Scene_BuyEntry.this, "设备购买数量不能为0", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The counts go as strings such as "0" and "3", so Scene_BuyDevice always receives
				// both colours. The name, address and phone are sent as typed, without trimming.
				Intent intent = new Intent();
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("amount", amount);
				intent.putExtra("name", receivename_edit.getText().toString());
				intent.putExtra("address", receiveaddress_edit.getText().toString());
				intent.putExtra("phone", receivephone_edit.getText().toString());
				intent.putExtra("ps", ps_edit.getText().toString());
				intent.putExtra("whitecount", ""+whitecount);
				intent.putExtra("blackcount", ""+blackcount);
				intent.setClass(Scene_BuyEntry.this, Scene_BuyDevice.class);
				startActivity(intent);
			} else if(v == detail_bt) {
				Intent intent = new Intent();
				intent.setClass(Scene_BuyEntry.this, Scene_DeviceDetail.class);
				startActivity(intent);
			} else if(v == reduce1_bt) {
				// reduce1 and add1 change the black count, and reduce2 and add2 change the white
				// count. A minus press at 0 does nothing.
				if(blackcount > 0)
				{
					blackcount--;
					blackcount_text.setText(""+blackcount);
				}
			} else if(v == reduce2_bt) {
				if(whitecount > 0)
				{
					whitecount--;
					whitecount_text.setText(""+whitecount);
				}
			} else if(v == add1_bt) {
				// Each plus button checks the combined count first. With 3 black and 2 white,
				// neither colour can grow until one is reduced.
				if(blackcount+whitecount >= 5)
				{
					Toast.makeText(Scene_BuyEntry.this, "一次购买设备最多5台", Toast.LENGTH_SHORT).show();
				}
				else
				{
					blackcount++;
					blackcount_text.setText(""+blackcount);
				}
			} else if(v == add2_bt) {
				if(blackcount+whitecount >= 5)
				{
					Toast.makeText(Scene_BuyEntry.this, "一次购买设备最多5台", Toast.LENGTH_SHORT).show();
				}
				else
				{
					whitecount++;
					whitecount_text.setText(""+whitecount);
				}
			}
		}
	};
}
