/*
 * Starts TrucoAndroidMessageService whenever any broadcast reaches this receiver, ignoring the
 * received intent's action and extras.
 */
package com.lordalin.truco.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, TrucoAndroidMessageService.class));
	}
}
