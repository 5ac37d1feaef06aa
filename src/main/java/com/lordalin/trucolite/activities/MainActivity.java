package com.lordalin.trucolite.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognizerIntent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lordalin.truco.TrucoGame;
import com.lordalin.truco.standins.AdsStandIn;
import com.lordalin.truco.standins.FacebookStandIn;
import com.lordalin.truco.standins.GooglePlayStandIn;
import com.lordalin.truco.billing.AndroidBillingHelper;
import com.lordalin.truco.bluetooth.BluetoothAndroidImpl;
import com.lordalin.truco.model.Content;
import com.lordalin.truco.model.Data;
import com.lordalin.truco.services.TrucoAndroidMessageService;
import com.lordalin.truco.utils.AndroidPlatformUtils;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LinearLayoutGradient;
import com.lordalin.truco.utils.LocalCache;

import java.util.ArrayList;

/**
 * The libGDX game's start on Android: it hosts TrucoGame and hands it the Android parts. A tapped
 * match notification (extras match_id, opp_id, match_key, accept) reaches the game through
 * LocalCache.NOTIF_QUEUE.
 */
public class MainActivity extends AndroidApplication {

	/** The id under which the push receiver shows its notification. */
	private static final int NOTIFICATION_ID = 1001;

	/** BluetoothService's events, on the main thread, for the game's Bluetooth part. */
	public final Handler bluetoothHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The handler exists from field initialization, before createGame sets mBluetooth, so
			// an event that arrives earlier is dropped.
			if (mBluetooth != null) {
				mBluetooth.handleMessage(msg);
			}
		}
	};

	private AndroidPlatformUtils mPlatformUtils;
	private BluetoothAndroidImpl mBluetooth;
	private TrucoAndroidMessageService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useAccelerometer = false;
		config.useCompass = false;
		LinearLayoutGradient layout = new LinearLayoutGradient(this);
		// createGame runs here, inside initializeForView, and it sets mPlatformUtils. startBilling
		// below needs that field, so it must come after.
		layout.addView(initializeForView(createGame(), config));
		setContentView(layout);

		// the billing helper reads the game's preferences, which exist once libGDX is initialized
		startBilling();
		// This covers only the launching intent; notifications tapped while the activity is alive
		// arrive through onNewIntent.
		readNotification(getIntent());
	}

	/** The game with its Android parts, as onCreate hands it to libGDX. */
	TrucoGame createGame() {
		mPlatformUtils = new AndroidPlatformUtils(this);
		mBluetooth = new BluetoothAndroidImpl(this);
		mService = new TrucoAndroidMessageService();

		TrucoGame game = new TrucoGame(new AdsStandIn());
		game.platformUtils = mPlatformUtils;
		game.bluetoothInterface = mBluetooth;
		game.service = mService;
		game.facebookInterface = new FacebookStandIn();
		game.googlePlayInterface = new GooglePlayStandIn();
		return game;
	}

	/** Restores a purchase made earlier (the store is asked unless the game is bought already). */
	void startBilling() {
		mPlatformUtils.inAppHelper = new AndroidBillingHelper(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, a later getIntent would still return the launching intent.
		setIntent(intent);
		readNotification(intent);
	}

	/** A tapped match notification, or its accept action, hands the match to the game. */
	void readNotification(Intent intent) {
		// With no intent, no extras or no match_id, nothing is queued.
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || extras.getString("match_id") == null) {
			return;
		}
		// the accept action leaves the notification up, and dismissing it later would reject
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

		Content content = new Content();
		content.data = new Data();
		content.data.matchId = extras.getString("match_id");
		content.data.oppEmailId = extras.getString("opp_id");
		content.data.key = extras.getString("match_key");
		// Only the exact string "true" accepts; a missing or other value means false.
		content.accept = "true".equals(extras.getString("accept"));
		// No duplicate check is made, so tapping the same match twice queues it twice.
		LocalCache.NOTIF_QUEUE.add(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQ_CODE_SPEECH_INPUT is a case label, so it must be a constant different from 1, 2 and
		// 3, or this does not compile.
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
			// device list (secure, insecure) and Bluetooth switched on
			mBluetooth.processCallback(requestCode, resultCode, data);
			break;
		case AndroidPlatformUtils.REQ_CODE_SPEECH_INPUT:
			speechResult(resultCode, data);
			break;
		// Every other code goes to the billing helper. If the helper was never created, the result
		// is dropped.
		default:
			if (mPlatformUtils != null && mPlatformUtils.inAppHelper != null
					&& mPlatformUtils.inAppHelper.helper != null) {
				mPlatformUtils.inAppHelper.helper.handleActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	/** To the speech callback, on the game's thread: the text heard, "0" when cancelled, null when not understood. */
	private void speechResult(int resultCode, Intent data) {
		// The static callback is read once, so the runnable calls the callback that was set when
		// the result arrived.
		final Callback<Object> callback = AndroidPlatformUtils.callback;
		if (callback == null) {
			return;
		}
		String text = null;
		// "0" for a cancel keeps it apart from null, which means any other result code or an empty
		// result list.
		if (resultCode == RESULT_CANCELED) {
			text = "0";
		} else if (resultCode == RESULT_OK && data != null) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && !results.isEmpty()) {
				text = results.get(0);
			}
		}
		final String heard = text;
		// The callback runs on libGDX's thread, not on the UI thread that delivers activity
		// results.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				callback.onCallback(heard);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Each part is null-checked because onDestroy can run without createGame having set it.
		if (mBluetooth != null) {
			mBluetooth.close();
			mBluetooth.disconnectReceiver();
		}
		if (mPlatformUtils != null && mPlatformUtils.inAppHelper != null) {
			mPlatformUtils.inAppHelper.stop();
		}
		if (mService != null) {
			mService.stop();
		}
		// libGDX's own teardown runs after the Bluetooth, billing and message parts are stopped.
		super.onDestroy();
	}
}
