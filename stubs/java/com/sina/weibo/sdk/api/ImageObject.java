/*
 * Stand-in for the micro-blog share SDK's ImageObject (com.sina.weibo.sdk.api): the image of a share.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	public byte[] imageData;

	public void setImageObject(Bitmap bmp) {
		imageData = WebpageObject.compress(bmp);
	}
}
