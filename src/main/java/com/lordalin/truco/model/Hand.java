/*
 * Draws the player's hand as two images, one behind and one in front of the cards group. show
 * picks images by the user's gender and starts them just below the bottom edge. It then shifts
 * them for gender, orientation, aspect and game mode, adds them to the group, and slides them up
 * in 0.3s. The stop is a mode-dependent card row height minus an offset. hide slides both down and
 * removes them. updateIndexes, hide, toFront and getZIndex rely on show having created the images.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Tools;

public class Hand {

    private Stage mStage;
    private Match mMatch;
    private float mScale;

    private Image mMainBackground;

    private Image mHandBack;
    private Image mHandFront;
    private Group mCardsGroup;

    public Hand(Stage stage, Group cardsGroup, float scale, Match match) {
        this.mStage = stage;
        this.mMatch = match;
        this.mScale = scale;

        this.mCardsGroup = cardsGroup;

        // Looked up by actor name. Its width is used to centre the hand horizontally.
        mMainBackground = (Image) stage.getRoot().findActor("background_image");
    }

    public void updateIndexes() {
        // The images only exist after show, so this guard makes the call a no-op before then.
        if (mHandBack == null) return;

        mHandBack.setZIndex(14);
        mHandFront.setZIndex(18);

        log();
    }

    public void show(boolean opponentMessage) {
        User user = mMatch.getUser();

        // Region names come from the lowercased gender string, e.g. "hand_back_" plus that value.
        mHandBack = new Image(AssetsHandler.getInstance().findRegion("hand_back_" + user.profile.gender.toLowerCase()));
        mHandFront = new Image(AssetsHandler.getInstance().findRegion("hand_front_" + user.profile.gender.toLowerCase()));

        // Both images ignore touches, so input reaches the cards underneath.
        mHandBack.setTouchable(Touchable.disabled);
        mHandFront.setTouchable(Touchable.disabled);

        mHandBack.setScale(mScale);
        mHandFront.setScale(mScale);

        // Centres using the scaled width. A y of minus the scaled height places the image just off
        // the bottom edge.
        mHandBack.setPosition((mMainBackground.getWidth() / 2) - ((mHandBack.getWidth() * mScale) / 2), -mHandBack.getHeight() * mScale);
        mHandFront.setPosition(mHandBack.getX(), -mHandBack.getHeight() * mScale);

        //adjust
        if (Gender.FEMALE.toString().equals(user.profile.gender)) {
            mHandBack.setX(mHandBack.getX() - Tools.getScreenPixels(50));
            mHandFront.setX(mHandFront.getX() + Tools.getScreenPixels(30));
        }

        // In landscape outside 2vs2 this 70 px shift adds to the 50 px below when aspect ratio is
        // not kept, for 120 px in all.
        if (Tools.isLandscape() && !Tools.is2vs2(mMatch.mode)) {
            mHandFront.setX(mHandFront.getX() - Tools.getScreenPixels(70));
            mHandBack.setX(mHandBack.getX() - Tools.getScreenPixels(70));
        }

        if (Tools.isLandscape() && !Tools.keepAspectRatio() && !Tools.is2vs2(mMatch.mode)) {
            mHandFront.setX(mHandFront.getX() - Tools.getScreenPixels(50));
            mHandBack.setX(mHandBack.getX() - Tools.getScreenPixels(50));
        }

        // Unprojects the screen origin into world coordinates. The result is used only in portrait
        // 2vs2, with 50 px more upward.
        Vector3 offsets = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(offsets);

        float offsetX = 0, offsetY = 0;
        if (!Tools.isLandscape() && Tools.is2vs2(mMatch.mode)) {
            offsetX = offsets.x;
            offsetY = offsets.y + Tools.getScreenPixels(50);
        }

        mHandFront.setPosition(mHandFront.getX() + offsetX, mHandFront.getY() + offsetY);
        mHandBack.setPosition(mHandBack.getX() + offsetX, mHandBack.getY() + offsetY);

        mHandBack.setName("hand_back");
        mHandFront.setName("hand_front");

        mCardsGroup.addActor(mHandBack);
        mCardsGroup.addActor(mHandFront);

        updateIndexes();

        // The offset is 110 px by default, 60 px in landscape (70 with an opponent message), and
        // 240 px for landscape help mode whatever the message.
        float delta = Tools.getScreenPixels(110);
        if (Tools.isLandscape()) {
            delta = Tools.getScreenPixels(60);
            if (opponentMessage) {
                delta += Tools.getScreenPixels(10);
            }
        }
        if (Tools.isLandscape() && mMatch.helpMode) {
            delta = Tools.getScreenPixels(240);
        }

        float yPosGo = GameplayScreen.INITIAL_Y_CARD_TWO;
        if (Tools.is2vs2(mMatch.mode)) {
            yPosGo = Gameplay2vs2Screen.INITIAL_Y_CARD_TWO;
        }

        mHandBack.addAction(Actions.moveTo(mHandBack.getX(), yPosGo - delta, .3f));
        mHandFront.addAction(Actions.moveTo(mHandFront.getX(), yPosGo - delta, .3f));

        // Runs after updateIndexes, so the back image goes to index 0 and the front becomes the
        // last child, replacing the fixed indices.
        mHandBack.toBack();
        mHandFront.toFront();
    }

    public void hide() {
        // Slides to minus the unscaled height before removing. Each image must already exist from
        // show.
        mHandBack.addAction(Actions.sequence(Actions.moveTo(mHandBack.getX(), -mHandBack.getHeight(), 0.3f), Actions.removeActor()));
        mHandFront.addAction(Actions.sequence(Actions.moveTo(mHandFront.getX(), -mHandFront.getHeight(), 0.3f), Actions.removeActor()));
    }

    public void toFront() {
        mHandFront.toFront();
    }

    public int getZIndex() {
        return mHandBack.getZIndex();
    }

    public void log() {
    }
}
