/*
 * Stand-in for the chat share SDK's IWXAPI (com.tencent.mm.sdk.openapi), no registry serves it;
 * members as Scene_Main, Scene_MessageDetail, Scene_RecordDetail and the app's WXEntryActivity call them.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Hands the request to the chat app; false when it is not registered or the message is not valid. */
	boolean sendReq(BaseReq req);

	/** Passes the chat app's answer carried by intent to handler; false when intent carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
