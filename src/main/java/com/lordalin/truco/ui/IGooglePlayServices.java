/*
 * Lets shared code start Google Play services and check whether they can be used.
 */
package com.lordalin.truco.ui;

public interface IGooglePlayServices {

	void start();

	boolean isAvailable();

}
