/*
 * Stand-in for the micro-blog sign-in SDK's sso.SsoHandler (com.weibo.sdk.android.sso): finishes a sign-in
 * made through the micro-blog app. The app forwards its activity results here but never starts such a
 * sign-in (it signs in by Weibo.anthorize), so no result ever belongs to this handler.
 */
package com.weibo.sdk.android.sso;

import android.content.Intent;

public class SsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
