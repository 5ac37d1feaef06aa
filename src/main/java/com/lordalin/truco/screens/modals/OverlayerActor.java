package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * Filled, usually translucent rectangle behind modals. It keeps the Actor bounds, so it can take
 * clicks (a tap outside the dialog) and block the actors under it.
 */
public class OverlayerActor extends Actor {

	private ShapeRenderer mShapeRenderer;
	private final Color mDrawColor = new Color();

	public OverlayerActor(float x, float y, float width, float height, Color color) {
		setPosition(x, y);
		setWidth(width);
		setHeight(height);
		setColor(color);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Created on the first draw, so modals can be built without a GL context.
		if (mShapeRenderer == null)
			mShapeRenderer = new ShapeRenderer();

		// The batch and the ShapeRenderer cannot draw at the same time. The batch is begun again
		// afterwards for the actors drawn after this one.
		batch.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		mShapeRenderer.setTransformMatrix(batch.getTransformMatrix());
		mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		// The colour is copied before applying parentAlpha, so the actor's own colour is not faded
		// a little more on every frame.
		mDrawColor.set(getColor());
		// A fading parent fades the overlay with it, e.g. alpha 0.6 under parentAlpha 0.5 is drawn
		// at 0.3.
		mDrawColor.a *= parentAlpha;
		mShapeRenderer.setColor(mDrawColor);
		// The batch matrices carry the parent groups' transform, as they do for an Image.
		mShapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		mShapeRenderer.end();
		// Blending is switched off again, so whatever is drawn next starts from the usual GL
		// state.
		Gdx.gl.glDisable(GL20.GL_BLEND);
		batch.begin();
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// Released when taken off the stage; draw creates it again if the actor is shown later.
		if (stage == null && mShapeRenderer != null) {
			mShapeRenderer.dispose();
			mShapeRenderer = null;
		}
	}
}
