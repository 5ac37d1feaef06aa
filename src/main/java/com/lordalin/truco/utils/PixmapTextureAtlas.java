package com.lordalin.truco.utils;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.TextureAtlasData;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * A texture atlas kept as pixmaps in memory, so single regions can be copied out as pixmaps
 * (for example for pixel-exact hit tests).
 */
public class PixmapTextureAtlas implements Disposable {

	private final TextureAtlasData mData;
	private final ObjectMap<TextureAtlasData.Page, Pixmap> mPages = new ObjectMap<TextureAtlasData.Page, Pixmap>();

	/**
	 * packFile is the atlas description; image is its page picture (other pages, if any, are read
	 * from the folder of packFile).
	 */
	public PixmapTextureAtlas(FileHandle image, FileHandle packFile) {
		mData = new TextureAtlasData(packFile, packFile.parent(), false);
		for (TextureAtlasData.Page page : mData.getPages()) {
			// Pages are matched by file name. The page named like image comes from the handle
			// given; the others resolve beside packFile.
			FileHandle file = page.textureFile.name().equals(image.name()) ? image : page.textureFile;
			mPages.put(page, new Pixmap(file));
		}
	}

	/**
	 * A new RGBA8888 pixmap holding the packed pixels of the named region, or null when the atlas
	 * has no such region. The caller owns (and disposes) it.
	 */
	public Pixmap createPixmap(String regionName) {
		for (TextureAtlasData.Region region : mData.getRegions()) {
			if (!region.name.equals(regionName))
				continue;
			Pixmap page = mPages.get(region.page);
			// A rotated region is stored turned in the page, with width and height swapped. The
			// copy keeps the stored orientation and is not turned back.
			int w = region.rotate ? region.height : region.width;
			int h = region.rotate ? region.width : region.height;
			Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
			// Copies the pixels, alpha included, without mixing them onto the new transparent
			// pixmap.
			pixmap.setBlending(Pixmap.Blending.None);
			pixmap.drawPixmap(page, 0, 0, region.left, region.top, w, h);
			return pixmap;
		}
		return null;
	}

	@Override
	public void dispose() {
		// After this, createPixmap would draw from disposed pages.
		for (Pixmap pixmap : mPages.values())
			pixmap.dispose();
		mPages.clear();
	}
}
