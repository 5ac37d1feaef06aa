/*
 * Pauses the stage batch each frame to fill the rectangle at its stage position. The drawn alpha
 * is the colour's own alpha times the actor colour's alpha, so alpha actions on the actor fade it;
 * the size-only constructor picks a fixed translucent green, the five-argument one takes position
 * and colour.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * Filled rectangle drawn with its own ShapeRenderer. It keeps its own size fields instead of the
 * Actor ones.
 */
public class RectActor extends Actor {

	private Color mColor = Color.BLACK;
	private ShapeRenderer shapeRenderer = new ShapeRenderer();
	private float mInitialWidth;
	private float mWidth;
	private float mHeight;
	private float mX;
	private float mY;

	public RectActor(float pWidth, float pHeight) {
		mInitialWidth = pWidth;
		mWidth = pWidth;
		mHeight = pHeight;
		// setWidth and setHeight here are the overrides below, so they fill only mWidth and
		// mHeight; fadeIn then replaces the black default.
		this.setPosition(0, 0);
		this.setWidth(mWidth);
		this.setHeight(mHeight);
		fadeIn();
	}

	private void fadeIn() {
		mColor = new Color((float) 106/(float) 255, (float) 194/(float) 255, 0, 0.8f);
	}
	
	/**
	 * Queues an instant alpha action on the actor colour, which draw multiplies in; the int is
	 * widened to float, so only whole values such as 0 or 1 can be reached.
	 */
	public void setAlpha(int targetAlpha) {
		super.addAction(Actions.alpha(targetAlpha));
	}
	
	public RectActor(float pX, float pY, float pWidth, float pHeight, Color pColor) {
		// setPosition updates the Actor fields, which getX and getY read back.
		this.setPosition(pX, pY);
		this.setWidth(pWidth);
		this.setHeight(pHeight);
		mColor = pColor;
	}

	public float getX() {
		return super.getX();
	}

	public float getY() {
		return super.getY();
	}

	public void setColor(Color pColor) {
		mColor = pColor;
	}

	public void setWidth(float width) {
		mWidth = width;
	}

	public void setHeight(float height) {
		mHeight = height;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {

		// The batch is ended so its queued sprites flush before the shapes and reopened
		// afterwards, keeping draw order with neighbouring actors.
		batch.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		shapeRenderer.setProjectionMatrix(this.getStage().getCamera().combined);
		shapeRenderer.begin(ShapeType.Filled);
		// E.g. colour alpha 0.8 with actor alpha 0.5 draws at 0.4.
		shapeRenderer.setColor(mColor.r, mColor.g, mColor.b, mColor.a * getColor().a);
		
		Vector2 pos = localToStageCoordinates(new Vector2(0, 0));
		shapeRenderer.rect(pos.x, pos.y, mWidth, mHeight);

		shapeRenderer.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		batch.begin();
	}

}
