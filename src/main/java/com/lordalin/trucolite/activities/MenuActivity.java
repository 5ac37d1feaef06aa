/*
 * Hosts the menu view and adds one banner ad, from the provider named in preferences. Music plays
 * only when the withSounds preference is on and the ringer is in normal mode. Each creation
 * increments a launch counter in shared preferences and shows a rating prompt on every third
 * launch; on the other launches, any pending notification data is passed to NotificationService.
 * onResume clears continueMusic and starts or releases music, and onPause pauses it unless
 * continueMusic is true.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;
import com.lordalin.trucolite.utils.MusicManager;
import com.lordalin.trucolite.utils.NotificationService;
import com.lordalin.trucolite.views.MenuView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class MenuActivity extends Activity {
	/**
	 * True only when the withSounds preference and normal ringer mode agree; evaluateMusic reads
	 * it on every resume.
	 */
	public boolean soundOn;
	/**
	 * When true, onPause leaves the music playing; onResume resets it to false.
	 */
	public boolean continueMusic;
	private AudioManager manager;
	private MenuView menuView;
	private SharedPreferences settings;
	private boolean withSounds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu);
		menuView = (MenuView) findViewById(R.id.MenuView);
		menuView.setActivity(this);

		settings = getSharedPreferences("TrucoPrefs", 0);
		manager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		withSounds = settings.getBoolean("withSounds", true);

		// Otherwise soundOn keeps its default of false.
		if (withSounds && manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			soundOn = true;
		}
		continueMusic = false;
		setupAds();
		checkRateMessage();
	}

	private void setupAds() {
		// Create the adView
		RelativeLayout.LayoutParams supportLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		supportLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Display display = getWindowManager().getDefaultDisplay();
		// Displays under 480 pixels tall place the ad at the top, taller ones at the bottom.
		if (display.getHeight() < 480) {
			supportLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			supportLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		// Any stored value other than "mobclix", and a missing one, gives the default AdView.
		String adProvider = settings.getString("adProvider", "admob");
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.MenuLayout);

		// Finally add the ad
		if ("mobclix".equals(adProvider)) {
			MobclixAdView mobclixAd = new MobclixMMABannerXLAdView(this);
			mobclixAd.setLayoutParams(supportLayoutParams);
			relativeLayout.addView(mobclixAd);
		} else {
			AdView adView = new AdView(this);
			adView.setLayoutParams(supportLayoutParams);
			relativeLayout.addView(adView);
		}
	}

	// Function that will determine if the rate message will be shown
	private void checkRateMessage() {
		int counter = settings.getInt("counterPlayed", 0);
		// Example: the first launch stores 1, and the third stores 3, where 3 % 3 == 0 triggers
		// the prompt.
		counter++;
		// The user will be asked every 3 times
		settings.edit().putInt("counterPlayed", counter).commit();
		boolean showRateMessage = settings.getBoolean("showRateMessage", true);
		// The rating prompt and the notification handling never both run on the same launch.
		if ((counter % 3) == 0 && showRateMessage) {
			showRateMessage();
		} else if (NotificationService.notificationData != null) {
			// Process the received broadcast message
			NotificationService.proccessNotificationMessage(NotificationService.notificationData, this);
		}
	}

	// Function that will ask the user for a rate action
	private void showRateMessage() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// Add a dialog title
		dialogBuilder.setTitle(R.string.rate_title);
		// Add a dialog message
		dialogBuilder.setMessage(R.string.rate_message);
		// The question that will be displayed to rate the application in the market
		dialogBuilder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The market scheme opens this package's store listing.
				Uri uri = Uri
						.parse("market://details?id=com.lordalin.trucolite.activities");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				settings.edit().putBoolean("showRateMessage", false)
								.commit();
			}
		});
		dialogBuilder.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both Yes and No turn the prompt off for good; the neutral button has no
				// listener, so it only dismisses the dialog and the prompt returns three launches
				// later.
				settings.edit().putBoolean("showRateMessage", false)
								.commit();
			}
		});
		dialogBuilder.setNeutralButton(R.string.rate_later, null);
		dialogBuilder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This means that the sound on the menu will be set on/off
		if (10 == resultCode) {
			// Result code 10 signals the sound preference may have changed; unlike onCreate, both
			// branches assign soundOn so it can also turn off, and initMenu rebuilds the menu with
			// the new value.
			withSounds = settings.getBoolean("withSounds", true);
			if (withSounds && manager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				soundOn = true;
			} else {
				soundOn = false;
			}
			menuView.initMenu();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!continueMusic) {
			// Music keeps playing only when continueMusic was set before the pause.
			MusicManager.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		continueMusic = false;
		evaluateMusic();
	}

	private void evaluateMusic() {
		// Exceptions from MusicManager are swallowed, so a music failure does not stop the menu
		// from resuming.
		try {
			if (soundOn) {
				MusicManager.start(this, 0);
			} else {
				// With sound off the player is released rather than paused.
				MusicManager.release();
			}
		} catch (Exception e) {
		}
	}
}
