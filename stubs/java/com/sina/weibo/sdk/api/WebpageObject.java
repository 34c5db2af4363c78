/*
 * Stand-in for the micro-blog share SDK's WebpageObject (com.sina.weibo.sdk.api): a shared web page.
 */
package com.sina.weibo.sdk.api;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class WebpageObject {

	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public String defaultText;
	public byte[] thumbData;

	public void setThumbImage(Bitmap bmp) {
		thumbData = compress(bmp);
	}

	static byte[] compress(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}
}
