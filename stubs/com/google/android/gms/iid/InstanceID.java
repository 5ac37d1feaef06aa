// Stand-in for Google Play services' instance ID (com.google.android.gms:play-services-iid), which
// is not served here: there is no push server to hand out a token, so asking for one fails.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {

	private static InstanceID instance;

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) {
			instance = new InstanceID();
		}
		return instance;
	}

	/**
	 * Throws on every call, unlike the real one, which returns a token when the push service
	 * answers.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
