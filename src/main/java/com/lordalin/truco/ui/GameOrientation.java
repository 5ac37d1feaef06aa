/*
 * Receives an orientation value, PORTRAIT (1) or LANDSCAPE (2).
 */
package com.lordalin.truco.ui;

public interface GameOrientation {

	public static final int PORTRAIT = 1;
	public static final int LANDSCAPE = 2;

	public void setOrientation(int orientation);

}
