/*
 * Stand-in for the micro-blog sign-in SDK's WeiboException (com.weibo.sdk.android): a failed sign-in request.
 */
package com.weibo.sdk.android;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}
}
