/*
 * Draws the opponent's avatar and the animated hand of three face-down cards. The constructor
 * builds the avatar, plus a pin image for MALVINAS in portrait, inside a private group. show()
 * builds the hand group, slides it upward, adds everything to the table behind the other actors,
 * and must run before init, the hideCard methods, setVisible, setZIndex, getZIndex and toBack,
 * which use the hand group it creates. Hiding the third card calls hide(), which slides the hand
 * down and removes it.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Tools;

public class Opponent {

    private Stage mStage;

    private Group mHandGroup;

    private Group mTableGroup;

    private Group mOpponentGroup;

    private Image mCardOneImage;

    private Image mCardTwoImage;

    private Image mCardThreeImage;

    private Image mHand;

    private Image mPinImage;

    private Image mOpponentImage;

    private RegionEnum mRegion;

    /**
     * The hand's starting y, computed in show(). The rise and the hide target are both offsets
     * from it.
     */
    private float mInitY;

    public Opponent(Stage stage, Group table, RegionEnum region){
        TextureRegion hand_region = AssetsHandler.getInstance().findRegion("opponent_hand");
        mOpponentGroup = new Group();
        mTableGroup = table;
        mRegion = region;

        mStage = stage;
        mOpponentImage = new Image(AssetsHandler.getInstance().findRegion("opponent"));
        // Aligns the avatar with the hand: x is the hand group's 185 plus half the hand's width
        // minus 10, and the avatar's top edge meets the stage top.
        mOpponentImage.setPosition(Tools.getScreenPixels(185) + hand_region.getRegionWidth()/2 - Tools.getScreenPixels(10), mStage.getHeight() - mOpponentImage.getHeight());
        mOpponentImage.setName("opponent_image");
        // The pin stays null outside MALVINAS or in landscape, so every later use checks for null
        // first.
        mPinImage = null;
        if (RegionEnum.MALVINAS.equals(mRegion) && !Tools.isLandscape()) {
            mPinImage = new Image(AssetsHandler.getInstance().findRegion("pin"));
            mPinImage.setName("pin");
            mPinImage.setPosition(mOpponentImage.getX() + mOpponentImage.getWidth()/2,mOpponentImage.getY() + mOpponentImage.getHeight()/2 - Tools.getScreenPixels(20));
        }
        mOpponentGroup.addActor(mOpponentImage);
    }

    /**
     * Needs show() to have run, because the card and hand images are created there. It makes all
     * three cards and the hand visible again.
     */
    public void init() {
        mCardOneImage.setVisible(true);
        mCardTwoImage.setVisible(true);
        mCardThreeImage.setVisible(true);
        mHand.setVisible(true);
    }

    public void show(){

        mHand = new Image(AssetsHandler.getInstance().findRegion("opponent_hand"));
        mHand.setPosition(0, 0);
        // For example, a stage height of 800, a hand height of 200 and 155 converting to 155
        // pixels give 445. The hand then rises to 545, and hide() sends it to 325.
        mInitY = mStage.getHeight() - mHand.getHeight() - Tools.getScreenPixels(155);
        mHandGroup = new Group();
        mHandGroup.setPosition(Tools.getScreenPixels(185), mInitY);

        mCardOneImage = new Image(AssetsHandler.getInstance().findRegion("opponent_card_one"));
        mCardOneImage.setPosition(Tools.getScreenPixels(30), Tools.getScreenPixels(10));

        mCardTwoImage = new Image(AssetsHandler.getInstance().findRegion("opponent_card_two"));
        mCardTwoImage.setPosition(Tools.getScreenPixels(10), Tools.getScreenPixels(20));

        mCardThreeImage = new Image(AssetsHandler.getInstance().findRegion("opponent_card_three"));
        mCardThreeImage.setPosition(-Tools.getScreenPixels(20), Tools.getScreenPixels(20));

        // The third card is added first and the hand last, so the hand is drawn over the cards and
        // card one over the other two.
        mHandGroup.addActor(mCardThreeImage);
        mHandGroup.addActor(mCardTwoImage);
        mHandGroup.addActor(mCardOneImage);
        mHandGroup.addActor(mHand);
        mHandGroup.setName("group_hand_opponent");

        init();

        // Slides the hand 100 screen pixels up over 0.3 seconds.
        mHandGroup.addAction(Actions.moveTo(mHandGroup.getX(), mInitY + Tools.getScreenPixels(100), 0.3f));

        mOpponentGroup.addActor(mHandGroup);

        if (mPinImage!= null) {
            mPinImage.toFront();
        }

        mTableGroup.addActor(mOpponentGroup);

        // Puts the whole opponent group under the table's other actors.
        mOpponentGroup.toBack();

    }

    public void hide(){
        // Slides the hand 120 screen pixels below its start, then removes the hand group from its
        // parent. show() must run again to bring back a new hand.
        mHandGroup.addAction(Actions.sequence(Actions.moveTo(mHandGroup.getX(), mInitY - Tools.getScreenPixels(120), 0.3f), Actions.removeActor()));
    }

    public void hideCardOne() {
        mCardOneImage.setVisible(false);
    }

    public void hideCardTwo() {
        mCardTwoImage.setVisible(false);
    }

    /**
     * Hiding the last card also puts the hand away.
     */
    public void hideCardThree() {
        mCardThreeImage.setVisible(false);
        hide();
    }

    public void setVisible(boolean visible) {
        mHandGroup.setVisible(visible);
        mOpponentImage.setVisible(visible);
    }

    /**
     * Orders the actors as avatar at z, pin at z+1 and hand at z+2. Each z-index counts within
     * that actor's own parent.
     */
    public void setZIndex(int z) {
        mOpponentImage.setZIndex(z);
        if (mPinImage != null) {
            mPinImage.setZIndex(z + 1);
        }
        mHandGroup.setZIndex(z + 2);
    }

    public int getZIndex() {
        return mHandGroup.getZIndex();
    }

    /**
     * Each toBack moves an actor to the back of its own parent. The avatar goes last, so it ends
     * up below the hand group they share a parent with.
     */
    public void toBack() {
        mHandGroup.toBack();
        if (mPinImage != null) {
            mPinImage.toBack();
        }
        mOpponentImage.toBack();
    }

    public void toFront() {
        mOpponentGroup.toFront();
    }

}
