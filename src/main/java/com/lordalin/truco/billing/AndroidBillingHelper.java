/*
 * Wraps IabHelper for one non-consumable premium SKU. The constructor creates the helper and, only
 * when Tools.hasPurchased() is false, starts setup and then an asynchronous inventory query. The
 * inventory listener sets mIsPremium and, for a premium user, writes a purchase marker into libGDX
 * preferences. doInApp launches the purchase flow, and mPurchaseFinishedListener reports the
 * outcome to inAppCallback as an InApp value. stop disposes the helper and sets the field to null.
 */
package com.lordalin.truco.billing;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.lordalin.truco.enums.InApp;
import com.lordalin.truco.utils.AnalyticsTracker;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

public class AndroidBillingHelper {

	// Does the user have the premium upgrade?
	private boolean mIsPremium;

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// SKUs for our products: the premium upgrade (non-consumable)
	private String SKU_PREMIUM = "truco_ad_free";

	/**
	 * Activity the purchase flow is launched from in doInApp.
	 */
	private Activity mActivity;

	/**
	 * Must be set before doInApp, since the purchase listener calls it without a null check; setup
	 * failure checks for null first.
	 */
	public Callback<Object> inAppCallback;

	public AndroidBillingHelper(Activity activity) {

		mActivity = activity;

		helper = new IabHelper(activity);

		helper.enableDebugLogging(true);

		// When already purchased, setup is never started, so the inventory listener never runs and
		// mIsPremium stays false.
		if (Tools.hasPurchased()) {
			LogUtil.i("Truco already purchased. Avoid transaction restoring...");
		} else {
			LogUtil.i("Truco is not purchased. Check transaction restoring...");
			helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					LogUtil.d("Setup finished.");

					if (!result.isSuccess()) {
						if(inAppCallback != null) inAppCallback.onCallback(InApp.ERROR);
						return;
					}

					LogUtil.d("Setup successful. Querying inventory.");
					helper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}
	}

	public void doInApp() {

		helper.launchPurchaseFlow(mActivity, SKU_PREMIUM, RC_REQUEST,
				mPurchaseFinishedListener, "");
	}

	public void stop() {
		LogUtil.d("Destroying helper.");
		if (helper != null) {
			helper.dispose();
		}
		helper = null;
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtil.i("Purchase finished: " + result + ", purchase: " + purchase);

			// 7: item already owned
			if (result.getResponse() == 7) {
				inAppCallback.onCallback(InApp.ALREADY_PURCHASED);
				return;
			}

			if (result.isFailure() || !verifyDeveloperPayload(purchase)) {
				inAppCallback.onCallback(InApp.ERROR);
				return;
			}

			LogUtil.d("Purchase successful.");

			// Only the premium SKU sets mIsPremium and reports PURCHASE; a successful purchase of
			// another SKU produces no callback.
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				LogUtil.d("Purchase is premium upgrade. Congratulating user.");
				mIsPremium = true;
				inAppCallback.onCallback(InApp.PURCHASE);
				AnalyticsTracker.sendInAppTransaction(purchase);
			}
		}
	};

	/**
	 * Public and set to null by stop, so no helper calls should follow stop.
	 */
	public IabHelper helper;

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {

			if (inventory != null) {
				inventory.hasPurchase("android.test.purchased");
			}

			LogUtil.i("***********************");
			LogUtil.i("Query inventory finished.");

			// On failure, mIsPremium is left unchanged and no preference is written.
			if (result.isFailure()) {
				LogUtil.e("Failed to query inventory: " + result);
				return;
			}

			LogUtil.i("Query inventory was successful.");

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
			// Premium only when the SKU appears in the inventory and its purchase passes
			// verifyDeveloperPayload.
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));

			LogUtil.i("User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

			LogUtil.i("Initial inventory query finished; enabling main UI.");

			if (mIsPremium) {
				// flush persists the hashed marker under prefs_purchased; a non-premium result
				// never removes a marker already stored.
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				prefs.putString("prefs_purchased", Tools.MD5("1912"));
				prefs.flush();
			}
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// The developer payload is not checked; every purchase is accepted.
		return true;
	}

}
