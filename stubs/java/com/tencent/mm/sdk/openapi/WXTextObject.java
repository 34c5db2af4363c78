/*
 * Stand-in for the chat share SDK's WXTextObject (com.tencent.mm.sdk.openapi): shared text.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;

	public boolean checkArgs() {
		return text != null && text.length() > 0 && text.length() <= 10 * 1024;
	}
}
