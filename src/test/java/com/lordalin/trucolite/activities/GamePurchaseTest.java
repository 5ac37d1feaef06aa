/*
 * Checks the ad-free purchase against the bound billing service. Each test builds MainActivity,
 * sets Gdx.app, creates the game, and starts billing before it reads Tools' purchase and ad flags.
 * An item that isn't owned makes the purchase request answer InApp.ERROR, and the ads stay on. An
 * item owned beforehand is restored when billing starts: the ads go, and a purchase request
 * answers ALREADY_PURCHASED.
 */
package com.lordalin.trucolite.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.badlogic.gdx.Gdx;
import com.lordalin.truco.TrucoGame;
import com.lordalin.truco.enums.InApp;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The ad-free purchase, against the store's stand-in (nothing is paid unless a test says so). */
@RunWith(RobolectricTestRunner.class)
public class GamePurchaseTest {

	private MainActivity activity;
	private TrucoGame game;
	/**
	 * Collects, in order, every answer the in-app callback receives.
	 */
	private final List<Object> answers = new ArrayList<Object>();

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(MainActivity.class).get();
		// what initializeForView does in MainActivity.onCreate, before the billing starts
		Gdx.app = activity;
		game = activity.createGame();
	}

	@After
	public void stop() {
		// The billing service keeps its owned items in one static instance, so without this the
		// item would stay owned in the next test.
		InAppBillingService.setPurchased("truco_ad_free", false);
		Gdx.app = null;
	}

	/** The store's answer: the owned items come from the helper's "inventory" thread, then its listener runs on the main one. */
	private void startBillingAndWait() throws InterruptedException {
		activity.startBilling();
		// Waits for the thread named "inventory" for at most 10 seconds; if it has already ended,
		// nothing is joined, and idling still runs the listener.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("inventory".equals(thread.getName())) {
				thread.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void buy() throws Exception {
		game.platformUtils.setInAppCallback(new Callback<Object>() {
			@Override
			public void onCallback(Object val) {
				answers.add(val);
			}
		});
		game.platformUtils.requestPurchase();
		// Delivers the purchase answer that was posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void purchaseAnswersUnpaidAndTheGameKeepsItsAds() throws Exception {
		// Ads are shown before billing has reported anything.
		assertTrue(Tools.showAds());
		startBillingAndWait();

		buy();

		assertEquals(1, answers.size());
		// The billing service answers response 1 for an item that isn't owned, and that reaches
		// the callback as ERROR.
		assertEquals(InApp.ERROR, answers.get(0));
		assertFalse(Tools.hasPurchased());
		assertTrue(Tools.showAds());
	}

	@Test
	public void purchaseMadeEarlierIsRestoredAndTheAdsGo() throws Exception {
		// Must be set before startBilling so that getPurchases lists the item among the owned
		// ones.
		InAppBillingService.setPurchased("truco_ad_free", true);
		startBillingAndWait();

		assertTrue(Tools.hasPurchased());
		assertFalse(Tools.showAds());
		buy();
		// getBuyIntent answers response 7 for an owned item.
		assertEquals(InApp.ALREADY_PURCHASED, answers.get(0));
	}
}
