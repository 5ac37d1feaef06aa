/*
 * Shows the about screen, whose version label is filled with the localized word for version, a
 * space, and the version name read through the package manager.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lordalin.trucolite.utils.TrucoUtils;

/**
 * The application's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView version = (TextView) findViewById(R.id.AboutVersion);
		version.setText(getString(R.string.version) + " "
				+ TrucoUtils.getVersionName(getPackageManager()));
	}
}
