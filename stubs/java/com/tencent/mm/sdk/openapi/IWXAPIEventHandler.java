/*
 * Stand-in for the chat share SDK's IWXAPIEventHandler (com.tencent.mm.sdk.openapi), implemented by the
 * app's entry activity com.quadevik.wxapi.WXEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
