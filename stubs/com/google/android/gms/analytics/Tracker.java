// Stand-in for Google Analytics' tracker (com.google.android.gms:play-services-analytics), which is
// not served here (and its service is gone): hits are sent nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker(String trackingId) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
	}
}
