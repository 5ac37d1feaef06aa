/*
 * Draws a card region as a quad shortened by a quarter of the region height and reshaped in x
 * according to mHand, editing the sprite's vertex array before passing its 20 floats to the batch.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class CardSprite extends Sprite {

	static final int VERTEX_SIZE = 2 + 3;
	static final int SPRITE_SIZE = 4 * VERTEX_SIZE;

	private int mHand;

	public CardSprite(TextureRegion region, int hand) {
		super(region);
		mHand = hand;
	}

	@Override
	public void draw(Batch batch) {

		// w/10 --> 0.1 : 10%, h/4 --> 4.000000 : 25%
		float[] vs = getVertices();
		float height = getRegionHeight();
		float width = getRegionWidth();

		// Increase height.
		float top_y = height * 0.25f / 2;
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 1] += top_y; // y1
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 1] += top_y; // y4
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 1] -= top_y; // y2
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 1] -= top_y; // y3

		// Increase width.
		float half_width = width * 0.1f / 2;
		// Hand 1 moves the bottom corners left by 4 and 2 units and the top corners right by 4 and
		// 2, and hand 3 is its mirror. Hand 2 widens the bottom and narrows the top by one unit
		// per side, and any other value changes only the height.
		if (mHand == 1) {
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width * 4; // x1
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] -= half_width * 2; // x4
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width * 4; // x2
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] += half_width * 2; // x3
		} else if (mHand == 2) {
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width; // x1
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width; // x4
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width; // x2
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width; // x3
		} else if (mHand == 3) {
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] += half_width * 2; // x1
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width * 4; // x4
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] -= half_width * 2; // x2
			vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width * 4; // x3
		}

		batch.draw(getTexture(), vs, 0, 20);
	}
}
