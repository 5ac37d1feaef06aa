package com.lordalin.trucolite.utils;

import android.graphics.Bitmap;

public class ImageUtil {

	/** Side of the user's avatar, in dp. */
	private static final int AVATAR_SIZE = 64;

	/**
	 * Scales a picture to the avatar's square size.
	 */
	public static Bitmap scaleBmp(Bitmap bitmap) {
		// The avatar side is kept in dp, but the bitmap is scaled in pixels.
		int size = TrucoUtils.dipToPixel(AVATAR_SIZE);
		return Bitmap.createScaledBitmap(bitmap, size, size, true);
	}
}
