/*
 * Stand-in for the push SDK's PushManager (com.baidu.android.pushservice), no registry serves it.
 * There is no push server here: startWork only records that the app asked for push with its API key.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

	/**
	 * Only logs and ignores apiKey, unlike the SDK, which starts its push service and registers
	 * the app.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i("PushManager", "push requested by " + context.getPackageName() + " (login type " + loginType + ")");
	}
}
