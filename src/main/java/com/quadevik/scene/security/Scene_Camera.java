/*
 * Shows a camera preview on a SurfaceView, captures one JPEG, shrinks it, and returns it to the
 * caller. The camera lives only while the surface exists: surfaceCreated stores the holder and
 * opens the camera, and surfaceDestroyed clears the holder and releases the camera. Switching
 * cameras cycles cameraId and reopens through the same openCamera, which always releases the
 * previous camera first.
 */
package com.quadevik.scene.security;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevik.R;

/**
 * Takes one photo with the rear or front camera and hands it back with RESULT_OK as the extras
 * "bitmap" (unrotated; callers turn it) and "isfacecarema" (true for the front camera). Leaving
 * without a photo returns no data.
 */
public class Scene_Camera extends Activity implements SurfaceHolder.Callback {
	
	/**
	 * Longest side of the returned picture, which keeps it small enough for an Intent extra.
	 */
	private static final int MAX_SIDE = 640;
	
	private ImageButton back_bt;
	private Button photo_bt, change_bt;
	private TextView title_text;
	private SurfaceView surface_view;
	/**
	 * Null while no surface exists. openCamera returns early then, and the camera opens when
	 * surfaceCreated arrives.
	 */
	private SurfaceHolder holder;
	
	private Camera camera;
	/**
	 * Stays 0 when no rear camera is found, so the first camera the system lists is used.
	 */
	private int cameraId;
	/**
	 * Recomputed on every open, so it always matches the camera that took the picture.
	 */
	private boolean isfacecarema;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene_camera);
		back_bt = (ImageButton) findViewById(R.id.back_bt);
		back_bt.setOnClickListener(clickListener);
		photo_bt = (Button) findViewById(R.id.photo_bt);
		photo_bt.setOnClickListener(clickListener);
		change_bt = (Button) findViewById(R.id.change_bt);
		change_bt.setOnClickListener(clickListener);
		title_text = (TextView) findViewById(R.id.title_text);
		// "sceneflag" is set only when the photo becomes the head icon.
		if (getIntent().getBooleanExtra("sceneflag", false))
			title_text.setText("拍摄头像");
		surface_view = (SurfaceView) findViewById(R.id.surface_view);
		surface_view.getHolder().addCallback(this);
		
		// The rear camera is used first when there is one.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back_bt) {
				finish();
			} else if (v == change_bt) {
				if (Camera.getNumberOfCameras() < 2) {
					Toast.makeText(Scene_Camera.this, "没有可切换的摄像头", Toast.LENGTH_SHORT).show();
				} else {
					// Cycles through every camera. With two cameras, the id goes 0, 1, 0 and so
					// on.
					cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
					openCamera();
				}
			} else if (v == photo_bt) {
				if (camera == null) {
					Toast.makeText(Scene_Camera.this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
				} else {
					// Disabled so a second takePicture cannot start while one is in progress. It
					// is re-enabled only when decoding fails, since success closes the screen.
					photo_bt.setEnabled(false);
					camera.takePicture(null, null, pictureCallback);
				}
			}
		}
	};
	
	private void openCamera() {
		// Releasing first means at most one camera is open, which is needed when switching.
		releaseCamera();
		if (holder == null || Camera.getNumberOfCameras() == 0)
			return;
		try {
			camera = Camera.open(cameraId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// The front-facing flag is sent back with the picture so callers can turn it the right
			// way.
			isfacecarema = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			// Releasing here leaves camera null, so pressing the photo button shows the "cannot
			// open" toast instead of failing.
			releaseCamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			Bitmap bitmap = decode(data);
			if (bitmap == null) {
				Toast.makeText(Scene_Camera.this, "拍照失败，请重试", Toast.LENGTH_SHORT).show();
				photo_bt.setEnabled(true);
				if (camera != null)
					camera.startPreview();
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("bitmap", bitmap);
			intent.putExtra("isfacecarema", isfacecarema);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	/**
	 * The JPEG shrunk to at most MAX_SIDE pixels on its longer side; null when it cannot be read.
	 */
	private static Bitmap decode(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// The first pass reads only the size, without allocating pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		if (side <= 0)
			return null;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// The sample size doubles while the next halving still leaves at least MAX_SIDE. For a
		// 3264-pixel side: 3264/2 = 1632 and 3264/4 = 816 both pass, but 3264/8 = 408 does not, so
		// the size is 4 and about 816 by 612 is decoded.
		while (side / (opts.inSampleSize * 2) >= MAX_SIDE)
			opts.inSampleSize *= 2;
		// RGB_565 uses 2 bytes per pixel instead of 4, which keeps the decoded bitmap and the
		// Intent extra smaller.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bitmap == null)
			return null;
		// This scaling finishes the job. In the example above, 640/816 is about 0.78, which brings
		// 816 by 612 to about 640 by 480. A picture already within MAX_SIDE is left as it is.
		float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1)
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
		return bitmap;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder h) {
		// The holder is kept so openCamera can attach the preview later, for example when
		// switching cameras.
		holder = h;
		openCamera();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// Clearing the holder stops a later openCamera from using a surface that is gone.
		holder = null;
		releaseCamera();
	}
}
