/*
 * Computes dialog button touch areas from the dialog's top-left corner, converting dp offsets to
 * pixels. All buttons sit on one row 140 dp down, and three left offsets give three slots. Each
 * hasClicked check tests a touch point against its slot.
 */
package com.lordalin.trucolite.utils;

import android.graphics.Rect;

/**
 * Button areas of the game dialogs, in pixels, from the top-left corner of the dialog image.
 * Every dialog is 260 by 200 dp with its buttons, 90 by 45 dp, under the text lines.
 */
public class DialogUtils {

	/**
	 * The OK game and OK buttons share the centred slot.
	 */
	public static Rect getOKGameRect(int dialogLeft, int dialogTop) {
		return getButtonRect(dialogLeft, dialogTop, 85);
	}

	public static Rect getOKRect(int dialogLeft, int dialogTop) {
		return getButtonRect(dialogLeft, dialogTop, 85);
	}

	public static Rect getPlayMatchRect(int dialogLeft, int dialogTop) {
		return getButtonRect(dialogLeft, dialogTop, 30);
	}

	public static Rect getMenuMatchRect(int dialogLeft, int dialogTop) {
		return getButtonRect(dialogLeft, dialogTop, 140);
	}

	public static boolean hasClickedOKGame(int dialogLeft, int dialogTop, int x, int y) {
		return getOKGameRect(dialogLeft, dialogTop).contains(x, y);
	}

	public static boolean hasClickedOKEnvido(int dialogLeft, int dialogTop, int x, int y) {
		return getOKRect(dialogLeft, dialogTop).contains(x, y);
	}

	public static boolean hasClickedOKWorldTourEndMatch(int dialogLeft, int dialogTop, int x, int y) {
		return getOKRect(dialogLeft, dialogTop).contains(x, y);
	}

	public static boolean hasClickedPlayMatch(int dialogLeft, int dialogTop, int x, int y) {
		return getPlayMatchRect(dialogLeft, dialogTop).contains(x, y);
	}

	public static boolean hasClickedMenuMatch(int dialogLeft, int dialogTop, int x, int y) {
		return getMenuMatchRect(dialogLeft, dialogTop).contains(x, y);
	}

	/**
	 * Yes shares the play slot, and No shares the menu slot.
	 */
	public static boolean hasClickedYesWithdraw(int dialogLeft, int dialogTop, int x, int y) {
		return getPlayMatchRect(dialogLeft, dialogTop).contains(x, y);
	}

	public static boolean hasClickedNoWithdraw(int dialogLeft, int dialogTop, int x, int y) {
		return getMenuMatchRect(dialogLeft, dialogTop).contains(x, y);
	}

	/**
	 * Left offset 30 gives 30 to 120 dp across, 85 gives 85 to 175 dp (centred in the 260 dp
	 * width), and 140 gives 140 to 230 dp; each slot spans 140 to 185 dp down.
	 */
	private static Rect getButtonRect(int dialogLeft, int dialogTop, int left) {
		int x = dialogLeft + TrucoUtils.dipToPixel(left);
		int y = dialogTop + TrucoUtils.dipToPixel(140);
		// Rect.contains includes the left and top edges but not the right and bottom, so a touch
		// exactly 90 dp right of x misses.
		return new Rect(x, y, x + TrucoUtils.dipToPixel(90), y + TrucoUtils.dipToPixel(45));
	}
}
