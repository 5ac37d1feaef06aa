// Stand-in for Google Play services' GCM receiver (com.google.android.gms:play-services-gcm), which
// is not served here: the system hands each push message to onReceive, as the real one does.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

	/**
	 * Drops the message, unlike the real receiver, which hands it to the app's listener service.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
