// Stand-in for Google Play sign-in: it is not available.
package com.lordalin.truco.standins;

import com.lordalin.truco.ui.IGooglePlayServices;

public class GooglePlayStandIn implements IGooglePlayServices {

	@Override
	public void start() {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
