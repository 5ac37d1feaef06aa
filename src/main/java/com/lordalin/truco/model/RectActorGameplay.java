/*
 * Scene2d actor that fills a solid rectangle with its own ShapeRenderer, in its color, at its
 * stage position and at its stored size.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class RectActorGameplay extends Actor {

	/**
	 * The width, height and initial width fields hold the size of this instance.
	 */
	private Color mColor = Color.BLACK;
	private float mWidth;
	private float mHeight;
	private float mInitialWidth;
	private ShapeRenderer shapeRenderer = new ShapeRenderer();

	public RectActorGameplay(float x, float y, float width, float height,
			Color color) {
		setPosition(x, y);
		setWidth(width);
		setHeight(height);
		mColor = color;
	}

	public void setColor(Color color) {
		mColor = color;
	}

	/**
	 * Size is kept in private fields that draw reads.
	 */
	public void setWidth(float width) {
		mWidth = width;
	}

	public void setHeight(float height) {
		mHeight = height;
	}

	@Override
	public float getWidth() {
		return mWidth;
	}

	public float getInitialWidth() {
		return mInitialWidth;
	}

	public static RectActorGameplay getInstance(float width, float height) {
		// A fixed green fill. The sizes are set after construction, and initial width is
		// only recorded by this factory.
		RectActorGameplay actor = new RectActorGameplay(0, 0, width, height, new Color(0.41568628f, 0.76078431f, 0.00000000f, 1.00000000f));
		actor.mInitialWidth = width;
		actor.mWidth = width;
		actor.mHeight = height;
		return actor;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The sprite batch must end before the shape renderer begins and start again afterwards,
		// so the caller's batch is left running as it expects.
		batch.end();
		// Blending lets the color's alpha show as transparency.
		Gdx.gl.glEnable(GL20.GL_BLEND);

		// The stage camera keeps the shape aligned with batch-drawn actors; this needs the actor
		// to be on a stage, since getStage is used without a null check.
		shapeRenderer.setProjectionMatrix(getStage().getCamera().combined);
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(mColor);
		// Converting the local origin to stage coordinates includes parent group offsets, while
		// the width and height are drawn unscaled.
		Vector2 vec = localToStageCoordinates(new Vector2(0, 0));
		shapeRenderer
				.rect(vec.x, vec.y, mWidth, mHeight);
		shapeRenderer.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);
		batch.begin();	
	}
}
