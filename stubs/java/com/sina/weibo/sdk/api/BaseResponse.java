/*
 * Stand-in for the micro-blog share SDK's BaseResponse (com.sina.weibo.sdk.api): a share result.
 */
package com.sina.weibo.sdk.api;

public class BaseResponse {

	public static final int ERR_OK = 0;
	public static final int ERR_FAIL = 2;

	public int errCode;
	public String transaction;
}
