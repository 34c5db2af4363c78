/*
 * Stand-in for the micro-blog share SDK's WeiboSDK (com.sina.weibo.sdk), no registry serves it.
 * There is no micro-blog app here: sendRequest accepts a share that holds text, an image or a web page
 * and answers the way that app does, by starting the calling activity again (single top) with the result;
 * the activity's responseListener(intent, handler) then hands it to onResponse (errCode 0 = shared,
 * 2 = failed because the message was empty).
 */
package com.sina.weibo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WeiboSDK {

	private static final String EXTRA_ERRCODE = "weibo_resp_errcode";
	private static final String EXTRA_TRANSACTION = "weibo_resp_transaction";

	private WeiboSDK() {
	}

	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new ShareApi(appKey);
	}

	private static class ShareApi implements IWeiboAPI {

		private final String appKey;
		private boolean registered;

		ShareApi(String appKey) {
			this.appKey = appKey;
		}

		public boolean registerApp() {
			registered = appKey != null && appKey.length() > 0;
			return registered;
		}

		public boolean responseListener(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
				return false;
			}
			BaseResponse resp = new BaseResponse();
			resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResponse.ERR_FAIL);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			// 结果只交付一次
			intent.removeExtra(EXTRA_ERRCODE);
			handler.onResponse(resp);
			return true;
		}

		public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest req) {
			if (!registered || req == null) {
				return false;
			}
			WeiboMultiMessage m = req.multiMessage;
			boolean hasContent = m != null && (m.textObject != null && m.textObject.text != null && m.textObject.text.length() > 0
					|| m.imageObject != null && m.imageObject.imageData != null
					|| m.mediaObject != null && m.mediaObject.actionUrl != null);
			Intent back = new Intent(activity, activity.getClass());
			back.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			back.putExtra(EXTRA_ERRCODE, hasContent ? BaseResponse.ERR_OK : BaseResponse.ERR_FAIL);
			back.putExtra(EXTRA_TRANSACTION, req.transaction);
			activity.startActivity(back);
			return true;
		}
	}
}
