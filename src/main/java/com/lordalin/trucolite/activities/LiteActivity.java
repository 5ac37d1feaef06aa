/*
 * Opens the lite start menu full screen and hands the LiteView a reference to this activity.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lordalin.trucolite.views.LiteView;

/**
 * The start menu of the lite version: play, or get the full version.
 */
public class LiteActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.lite);
		LiteView liteView = (LiteView) findViewById(R.id.LiteView);
		liteView.setActivity(this);
	}
}
