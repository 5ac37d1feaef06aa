package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;

/**
 * Wraps a card Image in its own Group, which the constructor adds to the given root. Position,
 * scale, rotation, listeners, actions, color and the attached Card all act on that group, not on
 * the image. The group overrides act: an exception from an action is logged, reported through the
 * platform tracker with the actor name, and the group's actions are cleared.
 */
public class ImageCard {

    public Image mCardImage;
    private Group mGroup = new Group() {
        @Override
        public void act(float delta) {
            try {
                super.act(delta);
            } catch (Exception e) {
                LogUtil.i("Exploto con el actor: " + getName());
                ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "act() || Actor is: " + getName());
                // Dropping the actions stops the failing one from running again on the next frame.
                clearActions();
            }
        }
    };

    public ImageCard(Group root, TextureRegion textureRegion) {
        mCardImage = new Image(textureRegion);
        mGroup.addActor(mCardImage);
        // Sizes the group to the image, so getWidth and getHeight and hit testing follow the card.
        mGroup.setWidth(mCardImage.getWidth());
        mGroup.setHeight(mCardImage.getHeight());

        root.addActor(mGroup);
    }

    public void setName(String name) {
        mGroup.setName(name);
    }

    public void setPosition(float x, float y) {
        mGroup.setPosition(x, y);
    }

    public void setZIndex(int i) {
        mGroup.setZIndex(i);
    }

    public void setRotation(float rotation) {
        mGroup.setRotation(rotation);
    }

    public void setScale(float scale) {
        mGroup.setScale(scale);
    }

    public void addListener(EventListener eventListener) {
        mGroup.addListener(eventListener);
    }

    public void setDrawable(Drawable drawable) {
        // Swaps only the image's drawable; the group keeps the size set in the constructor.
        mCardImage.setDrawable(drawable);
    }

    public void remove() {
        mGroup.remove();
    }

    public Group getGroup() {
        return mGroup;
    }

    public void clearActions() {
        mGroup.clearActions();
    }

    public void addAction(Action action) {
        mGroup.addAction(action);
    }

    public float getX() {
        return mGroup.getX();
    }

    public float getY() {
        return mGroup.getY();
    }

    public String getName() {
        return mGroup.getName();
    }

    public float getHeight() {
        return mGroup.getHeight();
    }

    public float getWidth() {
        return mGroup.getWidth();
    }

    public int getZIndex() {
        return mGroup.getZIndex();
    }

    public void toFront() {
        mGroup.toFront();
    }

    public void toBack() {
        mGroup.toBack();
    }

    /**
     * Group.draw passes the group's alpha on to the card image as parent alpha.
     */
    public void setColor(Color color) {
        mGroup.setColor(color);
    }

    public void setVisible(boolean b) {
        mGroup.setVisible(b);
    }

    /**
     * The Card is stored as the group's user object. getObject casts it back and returns null if
     * none was set.
     */
    public void setObject(Card card) {
        mGroup.setUserObject(card);
    }

    public Card getObject() {
        return (Card) mGroup.getUserObject();
    }
}
