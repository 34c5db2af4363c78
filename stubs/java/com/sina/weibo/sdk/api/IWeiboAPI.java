/*
 * Stand-in for the micro-blog share SDK's IWeiboAPI (com.sina.weibo.sdk.api); members as Scene_Main and
 * Scene_MessageDetail call them (see WeiboSDK for how the share is answered).
 */
package com.sina.weibo.sdk.api;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboAPI {

	boolean registerApp();

	/** Hands a share result carried by intent to handler; false when intent carries none. */
	boolean responseListener(Intent intent, IWeiboHandler.Response handler);

	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest req);
}
