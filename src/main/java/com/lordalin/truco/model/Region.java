/*
 * Builds one clickable map region inside a scene2d Group, choosing between an unlocked and a
 * locked look from the profile's total local points. When regionEnum.isEnabled(points) holds, the
 * region image is shown with a hover image, a sign plate and a "# rank" label, and a click sends
 * the enum to callback. Otherwise the image is hidden and a lock icon, a "points left" button and
 * the region name are drawn instead. The region's hit pixmap is cached in AssetsHandler under the
 * enum name, so it is only built from the atlas the first time.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.ui.PixHitImageButton;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.PixmapTextureAtlas;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.Tools;

public class Region {

	/**
	 * Image button that also takes the region pixmap; the plate helpers and the public getters all
	 * read its position and size.
	 */
	private PixHitImageButton mImage;
	private Group mGroup;
	/**
	 * Read inside the click listener at click time, so it must be assigned before any click
	 * reaches an unlocked region.
	 */
	public Callback<Object> callback;

	public Region(Group group, final RegionEnum regionEnum, PixmapTextureAtlas atlas, float x, float y) {
		mGroup = group;
		int points = Profile.getProfile().getTotalLocalPoints();
		// True means the region is still locked, and the constructor takes the else branch below.
		boolean lessPoints = !regionEnum.isEnabled(points);
		final String imgName = regionEnum.toString().toLowerCase();
		final String signName = regionEnum.toString().toLowerCase() + "_sign";
		TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion(imgName);
		// A locked region reuses the normal image as its "over" image, so hovering changes
		// nothing.
		String imgOver = lessPoints ? imgName : imgName + "_over";
		Pixmap pixmap = (Pixmap) AssetsHandler.getInstance().getImage(regionEnum.toString());
		// Cache miss: build the pixmap from the atlas once and store it, so later regions of the
		// same enum reuse it.
		if (pixmap == null) {
			pixmap = atlas.createPixmap(imgName);
			AssetsHandler.getInstance().putImage(regionEnum.toString(), pixmap);
		}

		mImage = new PixHitImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(imgName)),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(imgOver)),
				pixmap);

		// offsetX/offsetY are the whitespace trimmed off by the atlas packer, so adding them puts
		// the trimmed image where it sits in the full, untrimmed picture.
		mImage.setPosition(x + region.offsetX, y + region.offsetY);
		mGroup.addActor(mImage);
		// Must run before the plate helpers, which measure from mImage's position and size.
		mImage.setVisible(!lessPoints);

		BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
		// Underscores become spaces for the name label, for example BUENOS_AIRES gives "BUENOS
		// AIRES".
		String name = regionEnum.toString().replace("_", " ");
		if(!lessPoints) {
			ClickListener clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					callback.onCallback(regionEnum);
				}
			};

			Image plate = new Image(AssetsHandler.getInstance().findRegion(signName));
			// Plate and rank label ignore touches so clicks fall through to the region button
			// under them.
			plate.setTouchable(Touchable.disabled);
			setPlatePosition(plate, regionEnum);
			Label.LabelStyle style = new Label.LabelStyle(bitmapFont, new Color(0.98431372f, 0.69019608f, 0.23137255f, 1));
			int rank = RankingUtils.getRegionRank(regionEnum);
			Label text = new Label("# " + rank, style);
			text.setTouchable(Touchable.disabled);
			text.setFontScale(0.5f);
			// centered
			text.setAlignment(1);
			// The label gets the plate's width and height, shifted 2 screen pixels left and 19
			// down, and its text is centred in that box.
			text.setBounds(plate.getX() - Tools.getScreenPixels(2),
					plate.getY() - Tools.getScreenPixels(19), plate.getWidth(),
					plate.getHeight());
			text.setWrap(true);

			mImage.addListener(clickListener);
			mGroup.addActor(plate);
			mGroup.addActor(text);
			
		} else {
			Image plate = new Image(AssetsHandler.getInstance().findRegion("lock"));
			setLockPlatePosition(plate, regionEnum);
			mGroup.addActor(plate);

			BitmapFont bitmapFontLock = AssetsHandler.getInstance().findBitmapFont("yanone");
			NinePatch ninePatchDraw = new NinePatch(AssetsHandler.getInstance().findRegion("locked_bkg"),
					(int) Tools.getScreenPixels(2), (int) Tools.getScreenPixels(2), (int) Tools.getScreenPixels(2), (int) Tools.getScreenPixels(2));
			TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle(new NinePatchDrawable(ninePatchDraw), new NinePatchDrawable(ninePatchDraw), new NinePatchDrawable(ninePatchDraw), bitmapFontLock);
			textButtonStyle.fontColor = Color.WHITE;

			// Points still needed, for example a limit of 500 with 320 points gives "in 180 pts"
			// (words come from the "in" and "pts" strings).
			int pointsLeft = regionEnum.limit - points;
			TextButton textLocker = new TextButton(Tools.getString("in") + " " + pointsLeft + " " + Tools.getString("pts"), textButtonStyle);

			textLocker.getLabel().setFontScale(0.72f);
			// Centres the button under the lock icon, with a 5 screen pixel gap below it.
			textLocker.setPosition(plate.getX() - textLocker.getWidth() / 2 + plate.getWidth() / 2, plate.getY() - textLocker.getHeight() - Tools.getScreenPixels(5));
			mGroup.addActor(textLocker);

			
			Label.LabelStyle style = new Label.LabelStyle(bitmapFont, new Color(0.30196078f, 0.30196078f, 0.30196078f, 1));
			Label text = new Label(name, style);
			text.setTouchable(Touchable.disabled);
			text.setFontScale(0.6f);

			// Starts the name just above the lock icon; setNamePosition then nudges it for some
			// regions.
			text.setPosition(plate.getX(), plate.getY() + plate.getHeight());
			setNamePosition(text, regionEnum);
			text.setWrap(true);
			mGroup.addActor(text);
		}
	}

	/**
	 * Moves the locked-region name left and sometimes down for three regions; the rest keep the
	 * spot set just before the call.
	 */
	private void setNamePosition(Label text, RegionEnum regionEnum) {
		switch (regionEnum) {
		case MESOPOTAMIA:
			text.setPosition(text.getX() - Tools.getScreenPixels(35), text.getY() - Tools.getScreenPixels(5));
			break;

		case PATAGONIA:
			text.setPosition(text.getX() - Tools.getScreenPixels(20), text.getY());
			break;

		case MALVINAS:
			text.setPosition(text.getX() - Tools.getScreenPixels(20), text.getY() - Tools.getScreenPixels(5));
			break;

		default:
			break;

		}
	}

	/**
	 * Starts the lock icon at the centre of the region image, then applies a per-region offset in
	 * screen pixels; regions without a case stay at the centre.
	 */
	private void setLockPlatePosition(Image plate, RegionEnum regionEnum) {
		plate.setPosition(mImage.getX() + mImage.getWidth() / 2, mImage.getY() + mImage.getHeight() / 2);

		switch (regionEnum) {
		case MESOPOTAMIA:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(90), plate.getY() - Tools.getScreenPixels(70));
			break;

		case PATAGONIA:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(60), plate.getY() + Tools.getScreenPixels(70));
			break;

		case NORTE:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(60), plate.getY() + Tools.getScreenPixels(25));
			break;

		case CUYO:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(25), plate.getY() - Tools.getScreenPixels(50));
			break;

		case MALVINAS:
			// Subtracting the plate's own width first puts its right edge left of the centre, then
			// 120 more screen pixels to the left.
			plate.setPosition(plate.getX() - plate.getWidth() - Tools.getScreenPixels(120), plate.getY());
			break;

		default:
			break;

		}
	}

	/**
	 * Same scheme as setLockPlatePosition, from the image centre, but with its own offsets for the
	 * larger sign plate of an unlocked region.
	 */
	private void setPlatePosition(Image plate, RegionEnum regionEnum) {
		plate.setPosition(mImage.getX() + mImage.getWidth() / 2, mImage.getY() + mImage.getHeight() / 2);

		switch (regionEnum) {
		case BUENOS_AIRES:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(80), plate.getY() - Tools.getScreenPixels(10));
			break;

		case MESOPOTAMIA:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(120), plate.getY() - Tools.getScreenPixels(100));
			break;

		case PATAGONIA:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(90), plate.getY() + Tools.getScreenPixels(90));
			break;

		case NORTE:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(80), plate.getY() + Tools.getScreenPixels(10));
			break;

		case CUYO:
			plate.setPosition(plate.getX() - Tools.getScreenPixels(55), plate.getY() - Tools.getScreenPixels(80));
			break;

		case MALVINAS:
			plate.setPosition(plate.getX() - plate.getWidth() - Tools.getScreenPixels(55), plate.getY() + Tools.getScreenPixels(10));
			break;

		default:
			break;

		}
	}

	/**
	 * These getters report the button's bounds, which already include the atlas trim offset added
	 * in the constructor.
	 */
	public float getHeight() {
		return mImage.getHeight();
	}
	
	public float getWidth() {
		return mImage.getWidth();
	}
	
	public float getY() {
		return mImage.getY();
	}
	
	public float getX() {
		return mImage.getX();
	}
	
	public void dispose() {
		mImage.dispose();
	}
}
