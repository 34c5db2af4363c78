/*
 * Stand-in for the chat share SDK's WXMediaMessage (com.tencent.mm.sdk.openapi): title, description,
 * thumbnail (at most 32 KB) and the shared object.
 */
package com.tencent.mm.sdk.openapi;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;

public class WXMediaMessage {

	/** What a message shares: text, a web page or an image. */
	public interface IMediaObject {
		boolean checkArgs();
	}

	private static final int MAX_THUMB = 32 * 1024;

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public void setThumbImage(Bitmap bmp) {
		thumbData = compress(bmp);
	}

	boolean checkArgs() {
		return mediaObject != null && mediaObject.checkArgs()
				&& (thumbData == null || thumbData.length <= MAX_THUMB);
	}

	static byte[] compress(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return out.toByteArray();
	}
}
