/*
 * Stand-in for the micro-blog share SDK's SendMultiMessageToWeiboRequest (com.sina.weibo.sdk.api).
 */
package com.sina.weibo.sdk.api;

public class SendMultiMessageToWeiboRequest {

	public String transaction;
	public WeiboMultiMessage multiMessage;
}
