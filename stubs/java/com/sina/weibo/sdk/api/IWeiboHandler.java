/*
 * Stand-in for the micro-blog share SDK's IWeiboHandler (com.sina.weibo.sdk.api): the share result
 * callback Scene_Main and Scene_MessageDetail implement.
 */
package com.sina.weibo.sdk.api;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
