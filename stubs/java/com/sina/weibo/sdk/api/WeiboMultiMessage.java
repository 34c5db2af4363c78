/*
 * Stand-in for the micro-blog share SDK's WeiboMultiMessage (com.sina.weibo.sdk.api): text, image and
 * web page of one share.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public ImageObject imageObject;
	public WebpageObject mediaObject;
}
