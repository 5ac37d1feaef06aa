package com.lordalin.truco.utils;

import android.app.Activity;

import com.lordalin.truco.billing.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * 
 * The AnalyticsTracker class is the central point for all analytics tracking.
 * It holds the Google Analytics tracker instances and decides whether or not
 * analytics tracking is enabled.
 * 
 */
public class AnalyticsTracker {

	public static final int VISIT_IDLE_LIMIT = 60 * 60;
	public static final long NO_VALUE = 0;

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 * 
	 */
	public enum TrackerName {
		APP_TRACKER
	}

	private static final String PROPERTY_ID = "UA-00000000-1";

	/**
	 * Lazily created singleton; later calls ignore their argument and keep the first activity. The
	 * null check is unsynchronized, so it assumes calls from one thread.
	 */
	private static AnalyticsTracker singletonTracker;

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private Activity applicationContext;

	private boolean enabled;

	/**
	 * Tracking starts enabled and nothing in this class turns it off; every track method checks
	 * the flag anyway.
	 */
	private AnalyticsTracker(Activity applicationContext) {
		this.applicationContext = applicationContext;
		this.enabled = true;

		// create app-level tracker
		Tracker t = GoogleAnalytics.getInstance(
				this.applicationContext.getApplication()).newTracker(
				PROPERTY_ID);
		t.enableAdvertisingIdCollection(true);
		mTrackers.put(TrackerName.APP_TRACKER, t);
	}

	public static AnalyticsTracker getInstance(Activity ctx) {
		if (singletonTracker == null) {
			singletonTracker = new AnalyticsTracker(ctx);
		}

		return singletonTracker;
	}

	public void end() {

	}

	public void start() {
	}

	public void incrementActivityCount() {
		boolean wasZero = this.enabled;
	}

	public void decrementActivityCount() {
		boolean isZero = this.enabled;
	}

	public static void sendInAppTransaction(Purchase purchase) {
	}

	public void trackPageView(String activityName) {
		if (this.enabled) {
			try {
				LogUtil.i("AnalyticsTracker page view: " + activityName);

				// The map only ever holds APP_TRACKER, set in the constructor, so this lookup does
				// not return null.
				Tracker mTracker = mTrackers.get(TrackerName.APP_TRACKER);
				mTracker.setScreenName(activityName);
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * 
	 * Tracks an event. Only the category and action are sent; the label and
	 * value are ignored.
	 * 
	 * @param category
	 *            the group name for your events
	 * @param action
	 *            the action for the event
	 * @param label
	 *            the label
	 * @param value
	 *            the value for the event
	 */
	public void trackEvent(String category, String action, String label,
			long value) {
		if (this.enabled) {
			try {
				Tracker mTracker = mTrackers.get(TrackerName.APP_TRACKER);
				mTracker.send(new HitBuilders.EventBuilder(category, action)
						.build());
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Same as the four-argument form: the label is accepted but not sent.
	 */
	public void trackEvent(String category, String action, String label) {
		if (this.enabled) {
			try {
				Tracker mTracker = mTrackers.get(TrackerName.APP_TRACKER);
				mTracker.send(new HitBuilders.EventBuilder(category, action)
						.build());
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
