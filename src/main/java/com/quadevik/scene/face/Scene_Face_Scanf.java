/*
 * Camera frames are decoded in a loop. Each one-shot preview callback tries one frame, and on a
 * miss the next frame is requested 300 ms later. A picture picked from the gallery goes through
 * the same decoder. Once a code with the "facepay" prefix is read, found stops the loop and the
 * payee's account is looked up. A successful PaymentAccountInfoSearch reply opens
 * Scene_Face_Out_Step2 and closes this screen. A failed reply, a cancel, or a wrong code clears
 * found and restarts the loop.
 */
package com.quadevik.scene.face;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quadevik.R;
import com.quadevik.utils.GlobalInfo;
import com.quadevik.utils.NetBodyContent;
import com.quadevik.utils.Utils;
import com.quadevik.utils.dialog.Dialog_Loading;
import com.quadevik.utils.network.ITask;
import com.quadevik.utils.network.MyTask;
import com.quadevik.utils.xml.IParser;
import com.quadevik.utils.xml.XmlParser;

import java.util.HashMap;

/**
 * Reads the payee's code from Scene_Face_In, from the camera preview or from a picked picture,
 * then fetches the payee's account and opens step 2 as step 1 does after a tap.
 */
public class Scene_Face_Scanf extends Activity implements SurfaceHolder.Callback, ITask, IParser {
	
	private ImageButton back_bt;
	private Button photo_bt;
	private SurfaceView preview_view;
	
	/**
	 * The camera is null when the device has none, when opening it failed, or after the surface is
	 * destroyed. nextFrame checks this before asking for a frame.
	 */
	private Camera camera;
	//已读到收款码，不再取预览帧
	private boolean found;
	
	/**
	 * The payee taken from the code is kept here until parseFinish passes it on to step 2.
	 */
	private String accountUserId, accountUserName, userImg;
	
	private MyTask mt;
	private Dialog_Loading loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.scene_face_scanf);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListener);
		photo_bt = (Button) findViewById(R.id.photo_bt);
		photo_bt.setOnClickListener(clickListener);
		preview_view = (SurfaceView) findViewById(R.id.preview_view);
		// The camera is opened only in surfaceCreated, once the preview surface exists.
		preview_view.getHolder().addCallback(this);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == photo_bt) {
				//从相册选择收款码图片
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(intent, 1);
			}
		}
	};
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// With no camera, only the gallery button can supply a code.
		if (Camera.getNumberOfCameras() == 0)
			return;
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Starts the frame loop after the preview is running.
			nextFrame();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开摄像头，请从相册选择收款码", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before release, so no frame is delivered to a released
			// camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	private void nextFrame() {
		// A one-shot callback delivers a single frame. The loop goes on only because a miss calls
		// this again, and a set found ends it.
		if (camera != null && !found)
			camera.setOneShotPreviewCallback(previewCallback);
	}
	
	/**
	 * Each preview frame (NV21, its luminance plane first) is tried once; a miss asks for the next
	 * frame a little later.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			String text = null;
			try {
				Camera.Size size = cam.getParameters().getPreviewSize();
				// The whole frame is used as the crop region. In NV21 the first width * height
				// bytes are the luminance plane that PlanarYUVLuminanceSource reads. Any exception
				// leaves text null and counts as a miss.
				text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
			} catch (Exception e) {
			}
			if (text != null)
				codeRead(text);
			else
				preview_view.postDelayed(new Runnable() {
					@Override
					public void run() {
						nextFrame();
					}
				}, 300);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1 || resultCode != RESULT_OK || data == null)
			return;
		// A picker may hand the picture back itself ("data") or as a content address.
		Bitmap bitmap = data.getParcelableExtra("data");
		try {
			if (bitmap == null && data.getData() != null)
				bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
		} catch (Exception e) {
		}
		String text = null;
		if (bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			// RGBLuminanceSource turns the ARGB pixels into luminance for the same decoder the
			// camera uses.
			text = decode(new RGBLuminanceSource(w, h, pixels));
		}
		if (text != null)
			codeRead(text);
		else
			Toast.makeText(this, "未识别到收款码", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Text of the QR code in the picture, or null when there is none.
	 */
	private static String decode(LuminanceSource source) {
		try {
			HashMap<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
			// TRY_HARDER makes the reader search more thoroughly at the cost of speed, which helps
			// with photos taken at an angle.
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Takes the payee from the code written by Scene_Face_In and asks for the payee's account.
	 */
	private void codeRead(String text) {
		// The limit of 4 keeps any ':' inside the name in the last part. For example,
		// "facepay:u1:a.png:Li:Wei" gives ["facepay", "u1", "a.png", "Li:Wei"]. A code needs the
		// prefix and a non-empty user id to pass.
		String[] part = text.split(":", 4);
		if (part.length != 4 || !part[0].equals(Scene_Face_In.CODE_PREFIX) || part[1].equals("")) {
			Toast.makeText(this, "无法识别的收款码", Toast.LENGTH_SHORT).show();
			nextFrame();
			return;
		}
		// found is set before the request, so no more frames are taken while the lookup runs.
		found = true;
		accountUserId = part[1];
		accountUserName = part[3];
		// The icon address is built the same way as in step 1's list of nearby users.
		userImg = part[2].equals("") ? "" : GlobalInfo.iconUrl + accountUserId + "&imgName=" + part[2];
		
		String temp = new String(NetBodyContent.PaymentAccountInfoSearchRequestInfo);
		temp = temp.replaceFirst("userIdReplace", accountUserId);
		// The mobile number and account name are left empty, so the search goes only by user id.
		temp = temp.replaceFirst("mobileNumberReplace", "");
		temp = temp.replaceFirst("accountNameReplace", "");
		showLoading();
		mt = new MyTask(GlobalInfo.baseUrl, Utils.getEncodeInfo(GlobalInfo.getxmlheader() + temp), this);
		mt.execute();
	}
	
	private void showLoading() {
		if (loading == null) {
			loading = new Dialog_Loading(this);
			loading.setCanceledOnTouchOutside(false);
			// Cancelling the loading dialog cancels the request and resumes scanning, because
			// found is cleared before nextFrame.
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mt != null) {
						mt.cancel(true);
						mt = null;
					}
					found = false;
					nextFrame();
				}
			});
		}
		loading.show();
	}
	
	@Override
	public void getResponseResult(String responseStr) {
		// The loading dialog is closed for every reply, success or not.
		if (loading != null)
			loading.dismiss();
		if (responseStr != null) {
			String[] result = responseStr.split("\\|");
			if (result[0].equals("1")) {
				result[1] = Utils.getdecodeInfo(result[1]);
				new XmlParser(result[1], this);
				// Returns with found still set. parseFinish then either opens step 2 or resumes
				// scanning.
				return;
			} else if (result[0].equals("0")) {
				result[2] = Utils.getdecodeInfo(result[2]);
				Toast.makeText(this, result[2], Toast.LENGTH_SHORT).show();
			}
		} else
			Toast.makeText(this, "网络连接失败，请稍后再试...", Toast.LENGTH_SHORT).show();
		// An error reply or a network failure resumes scanning.
		found = false;
		nextFrame();
	}
	
	@Override
	public void cancelNetwork() {
		// Called when MyTask is cancelled. It drops the task and closes the loading dialog.
		mt = null;
		if (loading != null)
			loading.dismiss();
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
			if (respCode != null && respCode.trim().equals("000000")) {
				if (application != null && application.trim().equals("PaymentAccountInfoSearch.Rsp")) {
					Intent intent = new Intent();
					intent.putExtra("accountUserId", accountUserId);
					intent.putExtra("accountUserName", accountUserName);
					// Missing reply fields become "". An empty accountNumber makes step 2 show its
					// tips block instead of the card.
					intent.putExtra("bankCode", emptyIfNull(map.get("bankCode")));
					intent.putExtra("bankName", emptyIfNull(map.get("bankName")));
					intent.putExtra("accountNumber", emptyIfNull(map.get("accountNumber")));
					intent.putExtra("accountName", emptyIfNull(map.get("accountName")));
					intent.putExtra("accountId", emptyIfNull(map.get("accountId")));
					intent.putExtra("userImg", userImg);
					intent.setClass(this, Scene_Face_Out_Step2.class);
					startActivity(intent);
					// Closing the scanner means going back from step 2 does not return to a
					// stopped preview.
					finish();
				}
			} else {
				Toast.makeText(this, (String) map.get("respDesc"), Toast.LENGTH_LONG).show();
				found = false;
				nextFrame();
			}
			// Cleared after the map's values have been copied into the Intent or the toast.
			GlobalInfo.xmlParserData.clear();
		}
	}
	
	private static String emptyIfNull(Object value) {
		// Turns a missing map value into "" for the Intent extras.
		return value == null ? "" : (String) value;
	}
}
