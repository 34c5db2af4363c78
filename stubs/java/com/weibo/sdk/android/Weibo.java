/*
 * Stand-in for the micro-blog sign-in SDK's Weibo (com.weibo.sdk.android), no registry serves it.
 * There is no sign-in page here: anthorize (spelled as the app calls it) signs the user in at once and
 * reports onComplete on the main looper with a Bundle of access_token, uid and expires_in (seconds).
 */
package com.weibo.sdk.android;

import java.util.UUID;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {

	private static final long EXPIRES_IN = 7 * 24 * 3600L;
	private static Weibo instance;

	private final String appKey;

	private Weibo(String appKey) {
		this.appKey = appKey;
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
		if (instance == null || !instance.appKey.equals(appKey)) {
			instance = new Weibo(appKey);
		}
		return instance;
	}

	public void anthorize(Context context, final WeiboAuthListener listener) {
		String token = UUID.randomUUID().toString().replace("-", "");
		final Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("uid", String.valueOf(Math.abs((long) (appKey + token).hashCode())));
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
