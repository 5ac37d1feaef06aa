// Stand-in for the app store's in-app billing service (version 3 of the store app's billing
// service, which IabHelper binds to on a device). There is no store here, so nothing is ever paid:
// the owned list is empty and a purchase answers "not paid" (response 1, no payment taken). Only a
// test's own call to setPurchased makes an item owned.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private static final InAppBillingService sService = new InAppBillingService();

	private final Set<String> mOwned = new HashSet<String>();

	/** The store's service, as bound by the app. */
	public static InAppBillingService bind(Context context) {
		return sService;
	}

	/** For tests only: the item counts as paid (or, with false, no more). */
	public static void setPurchased(String sku, boolean purchased) {
		synchronized (sService) {
			if (purchased) {
				sService.mOwned.add(sku);
			} else {
				sService.mOwned.remove(sku);
			}
		}
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		try {
			for (String sku : mOwned) {
				JSONObject purchase = new JSONObject();
				purchase.put("packageName", packageName);
				purchase.put("productId", sku);
				purchase.put("purchaseState", 0);
				purchase.put("developerPayload", "");
				purchase.put("purchaseToken", "token." + sku);
				items.add(sku);
				data.add(purchase.toString());
				// Signatures are empty here, unlike the store, which signs each purchase's data.
				signatures.add("");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The continuation token is ignored and none is returned here, unlike the store, which
		// pages long owned lists with INAPP_CONTINUATION_TOKEN.
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	/** RESPONSE_CODE: 7 for an owned item; otherwise 1, no payment taken (and no BUY_INTENT). */
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", mOwned.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
		return bundle;
	}
}
