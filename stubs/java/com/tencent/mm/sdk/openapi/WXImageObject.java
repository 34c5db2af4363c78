/*
 * Stand-in for the chat share SDK's WXImageObject (com.tencent.mm.sdk.openapi): a shared image.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public byte[] imageData;

	public WXImageObject(Bitmap bmp) {
		imageData = WXMediaMessage.compress(bmp);
	}

	public boolean checkArgs() {
		return imageData != null && imageData.length > 0;
	}
}
