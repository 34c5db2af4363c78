/*
 * Stand-in for the card-reader SDK's call-state service, which the reader screens start and stop by the
 * action "com.bbpos.cswiper.ui.CALL_STATE". While it runs it watches the phone's call state and, when a
 * call rings, broadcasts "com.bbpos.cswiper.INCOMING_CALL" within the app, so the screens stop the reader.
 */
package com.bbpos.cswiper.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateService extends Service {

	private final PhoneStateListener callListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				sendBroadcast(new Intent("com.bbpos.cswiper.INCOMING_CALL").setPackage(getPackageName()));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
