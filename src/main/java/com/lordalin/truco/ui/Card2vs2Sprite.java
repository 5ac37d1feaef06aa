/*
 * Draws a card region as a reshaped quad. draw edits the sprite's vertex positions in place: it
 * pulls the top and bottom edges toward each other, then shifts the x corners by a pattern chosen
 * from mTurn, and submits the 20 floats straight to the batch. mHand only decides whether any
 * width change happens; hands 1 to 3 share the same per-turn offsets, and any other hand or turn
 * changes only the height.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Card2vs2Sprite extends Sprite {

	/**
	 * Floats per vertex in the array from getVertices: x, y, packed color, u and v; four vertices
	 * make up the 20 floats of one quad.
	 */
	static final int VERTEX_SIZE = 2 + 3;
	static final int SPRITE_SIZE = 4 * VERTEX_SIZE;

	private int mHand;
	private int mTurn;

	public Card2vs2Sprite(TextureRegion region, int hand, int turn) {
		super(region);
		mHand = hand;
		mTurn = turn;
	}

	@Override
	public void draw(Batch batch) {

		// w/10 --> 0.1 : 10%, h/4 --> 4.000000 : 25%
		float[] vs = getVertices();
		// All offsets scale with the region's pixel size, not with the sprite's current size.
		float height = getRegionHeight();
		float width = getRegionWidth();

		// Increase height.
		float top_y = height * 0.25f / 2;
		// SPRITE_SIZE * 0/20 evaluates to 0, so each index is vertex * 5 plus 0 for x or 1 for y;
		// y1 is index 1 and y3 is index 11. For an unrotated sprite, vertices 0 and 3 are the
		// bottom corners and 1 and 2 the top, so these moves shorten the quad by a quarter of the
		// region height.
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 1] += top_y; // y1
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 1] += top_y; // y4
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 1] -= top_y; // y2
		vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 1] -= top_y; // y3

		// Increase width.
		float half_width = width * 0.1f / 2;
		if (mHand == 1) {
			switch (mTurn) {
			// Turns 0 and 2 widen the bottom edge and narrow the top edge by one unit on each
			// side.
			case 0:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width; // x3
				break;
			// Turn 1 slants the quad: the bottom corners move right by 2 and 4 units and the top
			// corners move left by 2 and 4, so with width 100, x1 moves by +10 and x4 by +20.
			case 1:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] += half_width * 2; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width * 4; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] -= half_width * 2; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width * 4; // x3
				break;
			case 2:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width; // x3
				break;
			// Turn 3 is the mirror image of turn 1.
			case 3:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width * 4; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] -= half_width * 2; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width * 4; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] += half_width * 2; // x3
				break;
			}
		} else if (mHand == 2) {
			switch (mTurn) {
			case 0:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width; // x3
				break;
			case 1:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] += half_width * 2; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width * 4; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] -= half_width * 2; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width * 4; // x3
				break;
			case 2:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width; // x3
				break;
			case 3:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width * 4; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] -= half_width * 2; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width * 4; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] += half_width * 2; // x3
				break;
			}
		} else if (mHand == 3) {
			switch (mTurn) {
			case 0:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width; // x3
				break;
			case 1:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] += half_width * 2; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width * 4; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] -= half_width * 2; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width * 4; // x3
				break;
			case 2:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] += half_width; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] -= half_width; // x3
				break;
			case 3:
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 0 + 0] -= half_width * 4; // x1
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 3 + 0] -= half_width * 2; // x4
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 1 + 0] += half_width * 4; // x2
				vs[SPRITE_SIZE * 0/20 + VERTEX_SIZE * 2 + 0] += half_width * 2; // x3
				break;
			}
		}

		// Passes the edited array as a single quad, from offset 0 with a count of 20 floats.
		batch.draw(getTexture(), vs, 0, 20);
	}
}
