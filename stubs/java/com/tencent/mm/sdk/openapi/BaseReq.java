/*
 * Stand-in for the chat share SDK's BaseReq (com.tencent.mm.sdk.openapi): a request to the chat app.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;

	/** Whether the request holds what the chat app needs. */
	public abstract boolean checkArgs();
}
