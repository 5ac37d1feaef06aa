package com.lordalin.truco.desktop;

import com.lordalin.truco.ui.IGooglePlayServices;

/**
 * Stand-in for Google Play sign-in on the desktop: it is not available.
 */
public class DesktopGooglePlay implements IGooglePlayServices {

	@Override
	public void start() {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
