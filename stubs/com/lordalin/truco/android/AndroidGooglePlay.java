package com.lordalin.truco.android;

import com.lordalin.truco.ui.IGooglePlayServices;

/**
 * Stand-in for Google Play sign-in on Android (Google Play services are not served here): it is
 * not available.
 */
public class AndroidGooglePlay implements IGooglePlayServices {

	@Override
	public void start() {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
