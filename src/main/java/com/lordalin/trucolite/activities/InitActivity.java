/*
 * Shows the splash layout full-screen, passes the stored play counter to NotificationService, and
 * fills static display sizes and bitmap resources in the utility, view and menu classes through
 * initData. It then opens and immediately closes the player database adapter and schedules
 * MenuActivity to start 3000 ms later. When this activity stops, onStop cancels that pending start
 * and finishes the splash.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.model.menu.MenuEngine;
import com.lordalin.trucolite.utils.CardFactory;
import com.lordalin.trucolite.utils.NotificationService;
import com.lordalin.trucolite.utils.TrucoUtils;
import com.lordalin.trucolite.views.TrucoView;

/*
 * This is the first activity, it will display an loading screen while running the needed initializations 
 * 
 * */
public class InitActivity extends Activity {
	/**
	 * Delay in milliseconds between creating the splash and launching the menu.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	private SharedPreferences settings;
	/**
	 * The Handler is built with the activity, on the main thread, so the delayed Runnable runs on
	 * the UI thread and onStop can cancel it.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.init);

		settings = getSharedPreferences("TrucoPrefs", 0);
		// The counter defaults to 0 on first run; MenuActivity increments it on each menu
		// creation.
		int counter = settings.getInt("counterPlayed", 0);
		// Check if the notification will be set
		NotificationService.runNotificationService(counter, this);

		// Runs synchronously before the delayed start, so the static fields are filled before the
		// menu is launched.
		initData();

		PlayerDbAdapter playerDbAdapter = new PlayerDbAdapter(this);
		playerDbAdapter.open().close();

		handler.postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(InitActivity.this,
						MenuActivity.class);
				InitActivity.this.startActivity(mainIntent);
			}
		}, SPLASH_DISPLAY_LENGHT);
	}

	// Init all data required by the application
	private void initData() {
		TrucoUtils.density = getResources().getDisplayMetrics().density;
		Display display = getWindowManager().getDefaultDisplay();
		// First we set the dimentions
		TrucoUtils.width = display.getWidth();
		// Raw pixel sizes of the default display; the density above is stored separately.
		TrucoUtils.height = display.getHeight();

		// Then we set all the resources
		CardFactory.initCardBitmpas(getResources());
		TrucoUtils.updateConfInit(this, getResources());
		TrucoView.initImages(getResources());
		MenuEngine.initMaps(getResources());
		TrucoUtils.initTalkResources(getResources());
	}

	@Override
	protected void onStop() {
		// Passing null removes every pending callback, so leaving within the 3 s keeps the menu
		// from opening later.
		handler.removeCallbacksAndMessages(null);
		// Finishing here takes the splash off the back stack, so Back from the menu does not
		// return to it.
		finish();
		super.onStop();
	}
}
