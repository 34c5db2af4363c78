/*
 * Stand-in for the micro-blog sign-in SDK's WeiboDialogError (com.weibo.sdk.android): a failed sign-in page.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {

	public WeiboDialogError(String message) {
		super(message);
	}
}
