/*
 * Shows a QR code whose text carries the user's id, icon name and display name, separated by ':',
 * for Scene_Face_Scanf to read. It also asks the network and GPS providers for location updates.
 * The first fix from either provider stops both, and the longitude and latitude are sent with role
 * "1". MyTask returns the reply through getResponseResult, and XmlParser turns a success reply
 * into a map for parseFinish. Closing the screen stops location updates if no fix has arrived yet.
 */
package com.quadevik.scene.face;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;

/**
 * Collecting side of paying face to face: uploads the user's location as a payee (role "1") so
 * payers nearby find the user in step 1, and shows a QR code that Scene_Face_Scanf reads.
 */
public class Scene_Face_In extends Activity implements LocationListener, ITask, IParser {
	
	/**
	 * Content of the code: this prefix, then userId, imgName and userName, separated by ':'.
	 */
	public static final String CODE_PREFIX = "facepay";
	
	private ImageButton back_bt;
	private TextView name_text;
	private ImageView code_img;
	
	/**
	 * Set back to null once updates are removed. That lets onDestroy and any later
	 * onLocationChanged skip a second removeUpdates.
	 */
	private LocationManager locationManager;
	private MyTask mt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_face_in);
		
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		name_text = (TextView) findViewById(R.id.name_text);
		name_text.setText(GlobalInfo.userName);
		code_img = (ImageView) findViewById(R.id.code_img);
		
		// A null field would be concatenated as the word "null", so an empty string is used
		// instead. Scene_Face_Scanf treats an empty icon name as having no icon. For example,
		// userId "u1", no icon and name "Li" give "facepay:u1::Li".
		String imgName = GlobalInfo.imgName == null ? "" : GlobalInfo.imgName;
		String userName = GlobalInfo.userName == null ? "" : GlobalInfo.userName;
		// The QR image is 400 by 400 pixels. If encoding fails, the ImageView is left as the
		// layout has it.
		Bitmap code = encode(CODE_PREFIX + ":" + GlobalInfo.userId + ":" + imgName + ":" + userName, 400);
		if (code != null)
			code_img.setImageBitmap(code);
		
		// The first fix from either provider is uploaded, then updates stop.
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Both providers use a minimum distance of 0, so distance never holds back an update.
		// Network is polled every 1000 ms and GPS every 2000 ms. Whichever delivers first reaches
		// onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0, this);
		Toast.makeText(this, "开始获取位置信息，获取成功后附近的付款人即可找到您", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Location updates are still registered if no fix arrived while the screen was open, so
		// they are removed here.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}
	
	/**
	 * Black-on-white QR code of the text, size x size pixels; null when it cannot be encoded.
	 */
	private static Bitmap encode(String text, int size) {
		try {
			HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// UTF-8 lets names with Chinese characters survive the round trip to the reader. A
			// margin of 1 keeps a narrow white border around the code.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			// Pixels are stored row by row, with index y * w + x. A set module becomes opaque
			// black and any other module opaque white.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (Exception e) {
			// Any encoder failure, such as text the QR writer rejects, ends in null rather than an
			// exception.
			return null;
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Removing updates before the upload means later fixes from either provider do nothing.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		//上传用户位置，"1"为收款方
		String temp = new String(NetBodyContent.UserLbsRequestInfo);
		// Each placeholder in the request template is replaced once. The longitude goes into
		// "langReplace" and the latitude into "latReplace".
		temp = temp.replaceFirst("userIdReplace", GlobalInfo.userId);
		temp = temp.replaceFirst("userRoleReplace", "1");
		temp = temp.replaceFirst("langReplace", location.getLongitude() + "");
		temp = temp.replaceFirst("latReplace", location.getLatitude() + "");
		// The request body is the XML header followed by the filled template, encoded by
		// Utils.getEncodeInfo. MyTask reports back through getResponseResult.
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void getResponseResult(String responseStr) {
		// The reply is split on '|'. "1" is followed by the encoded XML, and "0" has its message
		// in the third part. A null reply means the network call failed.
		if (responseStr != null) {
			String[] result = responseStr.split("\\|");
			if (result[0].equals("1")) {
				result[1] = Utils.getdecodeInfo(result[1]);
				// XmlParser hands its result to parseFinish.
				new XmlParser(result[1], this);
			} else if (result[0].equals("0")) {
				result[2] = Utils.getdecodeInfo(result[2]);
				Toast.makeText(this, result[2], Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void cancelNetwork() {
		// Called by MyTask when it is cancelled. The task reference is dropped.
		mt = null;
	}
	
	@Override
	public void preExecute() {
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void parseFinish(Object data) {
		if (data != null) {
			HashMap<String, Object> map = (HashMap<String, Object>) data;
			String application = (String) map.get("application");
			String respCode = (String) map.get("respCode");
			// "000000" is the success code. Any other code, or a missing one, shows the server's
			// respDesc instead.
			if (respCode != null && respCode.trim().equals("000000")) {
				if (application != null && application.trim().equals("UserLbs.Rsp"))
					Toast.makeText(this, "位置上传成功，附近的付款人可以找到您了", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(this, (String) map.get("respDesc"), Toast.LENGTH_LONG).show();
			// The shared parse store is cleared only after the needed values have been read from
			// the map.
			GlobalInfo.xmlParserData.clear();
		}
	}
}
