package com.lordalin.truco.utils;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Image helpers for downloaded pictures (avatars).
 */
public class ImageUtils {

	/**
	 * Crops the centre of src to the proportions of width x height, scales it to that size and
	 * wraps it in a new texture. src is left as it is (callers dispose it). Returns null when there
	 * is no picture or no size.
	 */
	public static TextureRegion getCroppedTextureRegion(Pixmap src, int width, int height) {
		// A zero size would make an empty crop or a division by zero below.
		if (src == null || width <= 0 || height <= 0 || src.getWidth() <= 0 || src.getHeight() <= 0)
			return null;
		try {
			int srcW = src.getWidth();
			int srcH = src.getHeight();
			int cropW = srcW;
			int cropH = srcH;
			// This compares the aspect ratios without dividing; the long products keep large sizes
			// from overflowing int. A 400x300 source for 150x150 is wider, so cropW = 300 and
			// cropX = 50.
			if ((long) srcW * height > (long) srcH * width)
				cropW = Math.max(1, Math.round((float) srcH * width / height));
			else
				cropH = Math.max(1, Math.round((float) srcW * height / width));
			int cropX = (srcW - cropW) / 2;
			int cropY = (srcH - cropH) / 2;

			Pixmap dst = new Pixmap(width, height, Pixmap.Format.RGBA8888);
			dst.setFilter(Pixmap.Filter.BiLinear);
			// Without blending, the source alpha is copied as it is and not mixed onto the empty
			// target.
			dst.setBlending(Pixmap.Blending.None);
			dst.drawPixmap(src, cropX, cropY, cropW, cropH, 0, 0, width, height);
			Texture texture = new Texture(dst);
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			// The texture already holds the pixels, so the scaled pixmap can go. src stays with
			// the caller.
			dst.dispose();
			return new TextureRegion(texture);
		} catch (Exception e) {
			LogUtil.e("Cropping an image failed: " + e.getMessage());
			return null;
		}
	}
}
