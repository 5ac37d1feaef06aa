// Stand-in for Google Analytics' hit builders (com.google.android.gms:play-services-analytics),
// which are not served here: a hit is the map of its parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {

		private final Map<String, String> mHit = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			mHit.put("&t", "event");
			mHit.put("&ec", category);
			mHit.put("&ea", action);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mHit);
		}
	}
}
