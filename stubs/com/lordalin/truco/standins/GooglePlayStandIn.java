package com.lordalin.truco.standins;

import com.lordalin.truco.ui.IGooglePlayServices;

/**
 * Stand-in for Google Play sign-in: it is not available.
 */
public class GooglePlayStandIn implements IGooglePlayServices {

	@Override
	public void start() {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
