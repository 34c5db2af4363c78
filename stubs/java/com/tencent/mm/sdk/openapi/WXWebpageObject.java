/*
 * Stand-in for the chat share SDK's WXWebpageObject (com.tencent.mm.sdk.openapi): a shared web page.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	public boolean checkArgs() {
		return webpageUrl != null && webpageUrl.length() > 0 && webpageUrl.length() <= 10 * 1024;
	}
}
