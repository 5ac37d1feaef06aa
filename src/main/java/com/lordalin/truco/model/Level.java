/*
 * Builds a badge Group for a Rank: a medal image picked through RankUtils.getMedal, a suit image
 * named from rank.cardSuit, and a white label showing rank.cardRank.value. It adds the badge to
 * the given parent group. Every other method passes position, scale, size and removal straight to
 * that group.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.RankUtils;
import com.lordalin.truco.utils.Tools;

public class Level {

	private Group mGroup;

	public Level(Group stage, Rank rank) {

		String id = RankUtils.getMedal(rank);

		Image medalImg = new Image(AssetsHandler.getInstance().findRegion("medal_" + id));

		mGroup = new Group();
		// The group takes the medal image's size, so the other pieces are placed relative to the
		// medal.
		mGroup.setWidth(medalImg.getWidth());
		mGroup.setHeight(medalImg.getHeight());

		Image levelImg = new Image(AssetsHandler.getInstance().findRegion("level_" + rank.cardSuit.toString().toLowerCase()));
		BitmapFont bmf = AssetsHandler.getInstance().findBitmapFont("level_font");
		Label.LabelStyle ls = new Label.LabelStyle(bmf, Color.WHITE);
		Label label = new Label(String.valueOf(rank.cardRank.value), ls);

		// Centers the suit image horizontally near the bottom edge.
		levelImg.setPosition(mGroup.getWidth() / 2 - levelImg.getWidth() / 2, Tools.getScreenPixels(10));
		// Puts the label at the top-right corner, then nudges it on the lines below by screen
		// density.
		label.setPosition(mGroup.getWidth() - label.getWidth() - Tools.getScreenPixels(10), mGroup.getHeight() - label.getHeight() + Tools.getScreenPixels(3));

		if (Tools.isLowDensity()) {
			label.setX(label.getX() - Tools.getScreenPixels(6));
			label.setY(label.getY() + Tools.getScreenPixels(6));
		} else {
			label.setY(label.getY() - Tools.getScreenPixels(13));
		}

		// Add order is draw order: medal first, then label, then the suit image on top.
		mGroup.addActor(medalImg);
		mGroup.addActor(label);
		mGroup.addActor(levelImg);

		// Attaches to whichever Group was passed in; despite its name, the parameter need not be
		// the stage.
		stage.addActor(mGroup);
	}

	public void setPosition(float x, float y) {
		mGroup.setPosition(x, y);
	}

	public float getX() {
		return mGroup.getX();
	}

	public float getY() {
		return mGroup.getY();
	}

	public void setY(float y) {
		mGroup.setY(y);
	}

	public void setX(float x) {
		mGroup.setX(x);
	}

	/**
	 * Scales around the group's origin, which is never changed here, so it stays at libGDX's
	 * default of the bottom-left corner.
	 */
	public void setScale(float scale) {
		mGroup.setScale(scale);
	}

	public float getHeight() {
		return mGroup.getHeight();
	}

	public float getWidth() {
		return mGroup.getWidth();
	}

	public void remove() {
		mGroup.remove();
	}

	public void toFront() {
		mGroup.toFront();
	}
}
