/*
 * Stand-in for the chat share SDK's WXAPIFactory (com.tencent.mm.sdk.openapi), no registry serves it.
 * There is no chat app here: sendReq accepts a valid message and answers the way the chat app does, by
 * starting the calling app's entry activity <package>.wxapi.WXEntryActivity with the result, which the
 * activity reads through handleIntent. The result is ERR_OK unless a test chose another by setNextErrCode.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	private static final String EXTRA_ERRCODE = "wxapi_resp_errcode";
	private static final String EXTRA_TRANSACTION = "wxapi_resp_transaction";

	private static int nextErrCode = BaseResp.ErrCode.ERR_OK;

	private WXAPIFactory() {
	}

	/**
	 * This stub ignores appId and checkSignature. The library keeps appId and, when checkSignature
	 * is set, checks the signature of the installed chat app.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new ChatApi(context);
	}

	/** Chooses what the user does in the chat app for the next request (a BaseResp.ErrCode value). */
	public static void setNextErrCode(int errCode) {
		nextErrCode = errCode;
	}

	private static class ChatApi implements IWXAPI {

		private final Context context;
		private String appId;

		ChatApi(Context context) {
			this.context = context;
		}

		public boolean registerApp(String appId) {
			this.appId = appId;
			return appId != null && appId.length() > 0;
		}

		public boolean sendReq(BaseReq req) {
			if (appId == null || req == null || !req.checkArgs()) {
				return false;
			}
			String pkg = context.getPackageName();
			Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
			intent.putExtra(EXTRA_ERRCODE, nextErrCode);
			intent.putExtra(EXTRA_TRANSACTION, req.transaction);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			nextErrCode = BaseResp.ErrCode.ERR_OK;
			context.startActivity(intent);
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResp(resp);
			return true;
		}
	}
}
