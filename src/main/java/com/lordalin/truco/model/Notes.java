/*
 * Builds the score sheet shown on the table as a scene2d Group, and then shows the current points
 * on it. The constructor places the sheet by using the background's width, the stage size, the
 * game mode and the screen orientation. It adds the sheet image, labels, a pen, a line and one
 * hidden mark per possible point for each side, then scales the whole group. updatePoints later
 * hides every mark and shows the one mark per side that matches that side's points. The remaining
 * methods pass position, size and z-order through to the group.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class Notes {

    private Stage mStage;

    private Match mMatch;

    private Group mGroupTable;

    private Group mGroup;

    private float scale;

    /**
     * Keys are "opp-N" and "user-N" for N from 1 to the match's totalPoints. The constructor fills
     * them once, and updatePoints and init read them.
     */
    private Map<String,Image> mImages;

    public Notes(Stage stage, Group table, Match match){
        mStage = stage;
        mMatch = match;
        mGroupTable = table;
        mImages = new HashMap<String, Image>();

        // The stage must already hold an actor named "background_image", because its width is used
        // to centre the sheet horizontally.
        Image background = (Image) mStage.getRoot().findActor("background_image");


        Image notes = new Image(AssetsHandler.getInstance().findRegion("notes"));
        Image notesLine = new Image(AssetsHandler.getInstance().findRegion("notes_line"));

        mGroup = new Group();

        // In portrait 2vs2, the stage width takes the place of the height as the vertical
        // reference for placing the sheet.
        float yStage = mStage.getHeight();
        if (!Tools.isLandscape() && Tools.is2vs2(mMatch.mode)) {
            yStage = mStage.getWidth();
        }

        if (Tools.is2vs2(mMatch.mode)) {
            scale = Gameplay2vs2Screen.BASE_SCALE;
        } else {
            scale = GameplayScreen.BASE_SCALE;
        }

        // X centres the scaled sheet on the scaled background, (background*scale - notes*scale) /
        // 2. Y places the sheet's top 115 screen pixels below the reference height.
        mGroup.setPosition((background.getWidth() * scale - notes.getWidth() * scale) / 2, yStage - notes.getHeight() * scale - Tools.getScreenPixels(115));

        if (Tools.isLandscape() || Tools.is2vs2(mMatch.mode)) {
            mGroup.setPosition(mGroup.getX() + Tools.getScreenPixels(10), mGroup.getY() + Tools.getScreenPixels(90));
        }

        if (Tools.is2vs2(mMatch.mode)) {
            mGroup.setY(mGroup.getY() + Tools.getScreenPixels(35));
            mGroup.setX(mGroup.getX() + Tools.getScreenPixels(50));
            if (!Tools.isLandscape()) {
                // Unprojecting the screen origin (0,0) gives the world position of the screen's
                // top-left corner. Adding it shifts the group along with the camera.
                Vector3 v = new Vector3(0, 0, 0);
                mStage.getCamera().unproject(v);
                float cx = v.x;
                float cy = v.y;
                mGroup.setX(mGroup.getX() + cx);
                mGroup.setY(mGroup.getY() + cy);
            }
        }

        // The group's own size is set in scaled units. Its children are placed in unscaled sheet
        // coordinates, and setScale below maps them to the screen.
        mGroup.setHeight(notes.getHeight() * scale);
        mGroup.setWidth(notes.getWidth() * scale);

        notesLine.setPosition(mGroup.getWidth() / 2 - Tools.getScreenPixels(20), mGroup.getHeight() / 2 - notesLine.getHeight() / 2 + Tools.getScreenPixels(3));



        Image toNotes;
        // A 15-point match uses the "to_fifthteen" label. Any other total uses "to_thirty".
        if (mMatch.totalPoints == 15) {
            toNotes = new Image(AssetsHandler.getInstance().findRegion("to_fifthteen"));
        } else {
            toNotes = new Image(AssetsHandler.getInstance().findRegion("to_thirty"));
        }
        toNotes.setPosition(notes.getWidth() - Tools.getScreenPixels(93), notes.getHeight() / 2 - toNotes.getWidth() / 2 + Tools.getScreenPixels(5));

        Image pen = new Image(AssetsHandler.getInstance().findRegion("pen"));
        pen.setPosition(toNotes.getX() + Tools.getScreenPixels(10), notes.getY());
        // The rotation is in degrees. In landscape or 2vs2 it is replaced by a fixed 10 just
        // below.
        pen.setRotation(Tools.getScreenPixels(20));

        if (Tools.isLandscape() || Tools.is2vs2(mMatch.mode)) {
            pen.setX(pen.getX() - Tools.getScreenPixels(10));
            pen.setRotation(10);
            notesLine.setPosition(notesLine.getX() + Tools.getScreenPixels(25), notesLine.getY() + Tools.getScreenPixels(10));
        }

        if (Tools.is2vs2(mMatch.mode)) {
            if (Tools.isLandscape()) {
            }
        }



        // The order of addActor sets the draw order. The sheet is drawn first, so the labels, pen,
        // marks and line are drawn on top of it, and the line is added last of all.
        mGroup.addActor(notes);
        mGroup.addActor(toNotes);
        mGroup.addActor(pen);

        Image point = null;
        // Creates totalPoints images for each side, all stacked at the same spot and hidden. For
        // example, totalPoints 30 gives 60 images, and updatePoints shows at most one per side.
        for (int i = 1; i <= mMatch.totalPoints; i++) {
            point = new Image(AssetsHandler.getInstance().findRegion("opp-" + i));
            point.setPosition(Tools.getScreenPixels(87), notes.getHeight() / 2 + Tools.getScreenPixels(15));
            point.setVisible(false);
            mImages.put("opp-" + i, point);
            mGroup.addActor(point);
        }

        for (int i = 1; i <= mMatch.totalPoints; i++) {
            point = new Image(AssetsHandler.getInstance().findRegion("user-" + i));
            point.setPosition(Tools.getScreenPixels(85), notes.getHeight() / 2 - Tools.getScreenPixels(30));
            point.setVisible(false);
            mImages.put("user-" + i, point);
            mGroup.addActor(point);
        }

        Image pronoun;
        // Compares the opponent's profile gender string with MALE's string. Any other value,
        // including null, picks "her".
        if (Gender.MALE.toString().equals(mMatch.getOpponent().profile.gender)) {
            pronoun = new Image(AssetsHandler.getInstance().findRegion("him"));
            pronoun.setPosition(Tools.getScreenPixels(43), Tools.getScreenPixels(85));
        } else {
            pronoun = new Image(AssetsHandler.getInstance().findRegion("her"));
            pronoun.setPosition(Tools.getScreenPixels(32), Tools.getScreenPixels(85));
        }

        // In 2vs2 this replaces the pronoun chosen above and hides the pen.
        if (Tools.is2vs2(mMatch.mode)) {
            pronoun = new Image(AssetsHandler.getInstance().findRegion("them"));
            pronoun.setPosition(Tools.getScreenPixels(32), Tools.getScreenPixels(85));
            pen.setVisible(false);
        }

        Image subject;

        if (Tools.is2vs2(mMatch.mode)) {
            subject = new Image(AssetsHandler.getInstance().findRegion("we"));
            subject.setPosition(Tools.getScreenPixels(30), Tools.getScreenPixels(40));
        } else {
            subject = new Image(AssetsHandler.getInstance().findRegion("me"));
            subject.setPosition(Tools.getScreenPixels(35), Tools.getScreenPixels(40));
        }

        mGroup.addActor(pronoun);
        mGroup.addActor(subject);
        mGroup.addActor(notesLine);

        mGroup.setScale(scale);
        mGroup.setName("notes");

        // The line image is hidden in 15-point matches.
        if (match.totalPoints == 15) {
            notesLine.setVisible(false);
        }

        mGroupTable.addActor(mGroup);
        // The z-index is set after adding, because it orders the group among its parent's
        // children.
        mGroup.setZIndex(6);

    }

    /**
     * Hides every mark, then shows "opp-N" and "user-N" for each side's current points. When a
     * side has zero points, none of its marks are shown. Each side's points must lie from 0 to
     * totalPoints, since only those keys exist.
     */
    public void updatePoints(Match match) {
        init();
        if (match.getOpponent().points > 0) {
            mImages.get("opp-" + match.getOpponent().points).setVisible(true);
        }
        if (match.getUser().points > 0) {
            mImages.get("user-" + match.getUser().points).setVisible(true);
        }
    }

    /**
     * Hides all point marks, for both sides.
     */
    public void init() {
        for (Map.Entry<String, Image> entry : mImages.entrySet()) {
            entry.getValue().setVisible(false);
        }
    }

    public float getY() {
        return mGroup.getY();
    }

    /**
     * The group's width and height are stored already multiplied by the scale, so they give the
     * on-screen size directly.
     */
    public float getHeight() {
        return mGroup.getHeight();
    }

    public float getWidth() {
        return mGroup.getWidth();
    }

    /**
     * Multiplies the already-scaled width by the single-player BASE_SCALE, whatever the match
     * mode.
     */
    public float getRegularWidth() {
        return mGroup.getWidth() * GameplayScreen.BASE_SCALE;
    }

    public float getX() {
        return mGroup.getX();
    }

    public void setZIndex(int z) {
        mGroup.setZIndex(z);
    }

    public int getZIndex() {
        return mGroup.getZIndex();
    }

    public void toFront() {
        mGroup.toFront();
    }

}
