package com.tool.lazyloader.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * 网络图片加载：后台线程下载并存入 FileCache，再在主线程显示
 */
public class ImageLoader {

	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** 每个ImageView只显示最后一次请求的图片 */
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context, String packagename) {
		fileCache = new FileCache(context, packagename);
	}

	/**
	 * 显示图片。size>0 时按 size 缩小解码；refresh 为 true 时不用已缓存的文件，重新下载。
	 */
	public void DisplayImage(final String url, final ImageView view, final boolean refresh, final int size) {
		if (url == null || url.length() == 0 || view == null)
			return;
		views.put(view, url);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = load(url, refresh, size);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bmp != null && url.equals(views.get(view)))
							view.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap load(String url, boolean refresh, int size) {
		File file = fileCache.getFile(url);
		try {
			if (refresh || !file.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1)
					out.write(b, 0, n);
				out.close();
				in.close();
				conn.disconnect();
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opts);
			int sample = 1;
			if (size > 0) {
				while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= size)
					sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return BitmapFactory.decodeFile(file.getPath(), opts);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
	}
}
