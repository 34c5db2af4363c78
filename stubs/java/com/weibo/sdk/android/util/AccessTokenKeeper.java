/*
 * Stand-in for the micro-blog sign-in SDK's util.AccessTokenKeeper (com.weibo.sdk.android.util): keeps the
 * token and its expiry time in the app's preferences.
 */
package com.weibo.sdk.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {

	private static final String PREFS = "weibo_access_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("token", token.getToken())
				.putLong("expiresTime", token.getExpiresTime())
				.commit();
	}

	/** Never null: without a kept token the answer is an empty, invalid one. */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long left = (sp.getLong("expiresTime", 0) - System.currentTimeMillis()) / 1000;
		return new Oauth2AccessToken(sp.getString("token", ""), String.valueOf(Math.max(left, 0)));
	}
}
