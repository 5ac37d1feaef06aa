/*
 * Builds a hidden partner-picking popup: a title, a vertically scrolling list with one bar per
 * computer player from DatabaseService.getAllSortedPlayers(), and a cancel button, centered over a
 * half-transparent full-stage overlay. A click on a bar passes that CPU to clickCallback, and
 * cancel passes null to closeCallback; when the callback concerned is unset the popup just closes
 * itself. The list is filled once in the constructor. show and close toggle the outer group's
 * visibility and the showing flag, and dispose removes the group from the stage.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

public class CPUSelectPlayerModal {
    
    // Stage
    private Stage mStage;
    
    // Assets
    private BitmapFont mBmpFont;
    
    // Shared Label styles
    private LabelStyle mLblStyleWhite;
    
    // State
    private boolean mIsShowing;
    
    // Containers
    private Group mModal;
    /**
     * Holds one player row per table row; mPane scrolls it.
     */
    private Table mTable;
    private ScrollPane mPane;
    private Group mModalGroup;

    // Callbacks
    public Callback<Object> clickCallback;
    /**
     * Both are public and read at click time, so they may be assigned after construction.
     */
    public Callback<Object> closeCallback;
    
    public CPUSelectPlayerModal(Stage stage) {
        
        // Save stage
        mStage = stage;
        
        // extract body
        Image mBackground = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        
        // Extract labels
        mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
        // Shared by every player name label.
        mLblStyleWhite = new LabelStyle(mBmpFont, Color.WHITE);

        // Set scale
        float mUIScale = 1;
        // Landscape screens shrink the whole modal to 0.8.
        if (Tools.isLandscape()) {
            mUIScale = 0.8f;
        }

        // Set coords
        float modalX = mStage.getWidth() / 2 - ((mBackground.getWidth() * mUIScale) / 2);
        // Uses the scaled size because scaling keeps the group's lower-left corner fixed.
        float modalY = mStage.getHeight() / 2 - ((mBackground.getHeight() * mUIScale) / 2);

        // Modal group
        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(mBackground.getWidth());
        mModal.setHeight(mBackground.getHeight());

        // Label Style
        BitmapFont titleFont =  AssetsHandler.getInstance().findBitmapFont("yanone_bold");
        // Sets the line advance of the returned font's data to 95 screen pixels; the change is on
        // that BitmapFont object, so it applies wherever the same object is drawn.
        titleFont.getData().down = -Tools.getScreenPixels(95);
        LabelStyle labelStyle = new LabelStyle(titleFont, Color.LIGHT_GRAY);

        // Title label
        Label lblTitle = new Label(Tools.getString("partner"), labelStyle);
        // The title is pinned to the top-center of a modal-sized box shifted 10 pixels down.
        lblTitle.setAlignment(Align.top, Align.center);
        lblTitle.setBounds(0, -Tools.getScreenPixels(10), mModal.getWidth(), mModal.getHeight());
        lblTitle.setWrap(true);
        lblTitle.setTouchable(Touchable.disabled);

        // Button
        TextButtonStyle btnStyle = new TextButtonStyle();
        
        // Set Background image
        btnStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        btnStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        btnStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        
        // Button
        TextButton btnCacel = new TextButton(Tools.getString("cancel"), btnStyle);
        btnCacel.setPosition(mModal.getWidth()/2 - (btnCacel.getWidth()/2), Tools.getScreenPixels(65));
        btnCacel.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // When a close callback is set, the modal does not close itself; the callback must
                // do it.
                if (closeCallback == null) {
                    close();
                }
                else{
                    closeCallback.onCallback(null);
                }

            }
        });

        // TABLE
        mTable = new Table();

        // Low-density screens use the default pane style.
        if (Tools.isLowDensity()) {
            mPane = new ScrollPane(mTable);
        } else {
            mPane = new ScrollPane(mTable, Tools.getScrollPane());
        }

        // Only vertical scrolling is allowed.
        mPane.setScrollingDisabled(true, false);
        mPane.setFadeScrollBars(true);
        // 25-pixel side margins; the bottom is 210 pixels up and the height is H - 375, so the top
        // edge ends 165 pixels below the modal's top, leaving room for the title.
        mPane.setBounds(Tools.getScreenPixels(25), Tools.getScreenPixels(210), mModal.getWidth() - Tools.getScreenPixels(50), mModal.getHeight() - Tools.getScreenPixels(375));

        // Add players
        addPlayers(DatabaseService.getAllSortedPlayers());
        
        // Modal Group
        mModalGroup = new Group();

        // Overlayer
        OverlayerActor overlayer = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        // The overlay always closes directly, without calling closeCallback.
        overlayer.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        // Add actors
        mModal.addActor(mBackground);
        mModal.addActor(lblTitle);
        mModal.addActor(btnCacel);
        mModal.addActor(mPane);

        mModal.setScale(mUIScale);

        mModalGroup.addActor(overlayer);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("select_players_modal");
        
        // Add modal to the stage
        mStage.addActor(mModalGroup);
    }
    
    /**
     * Adds one clickable bar per CPU, in list order; an empty list leaves the table empty.
     */
    private void addPlayers(ArrayList<CPU> players) {

        // Must run after mPane.setBounds, because it reads the pane's y.
        float y = mPane.getY();
        
        // Declared final so each click listener captures its own player.
        for (final CPU user : players) {
            
            // Create button
            ImageButton button = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar")),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar_over")));

            button.addListener(new ClickListener(){
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Same rule as cancel: with no click callback the modal just closes.
                    if (clickCallback == null) {
                        close();
                    }
                    else{
                        clickCallback.onCallback(user);
                    }

                }
            });
            // Each bar starts 50 pixels from its row's left edge.
            button.setX(Tools.getScreenPixels(50));

            // Default Avatar
            String mAvatarFilepath = user.profile.getAvatar();
            
            Image mAvatarImage = new Image(AssetsHandler.getInstance().findRegion(mAvatarFilepath));
            mAvatarImage.setScale(0.5f);
            mAvatarImage.setName("default");
            // The 0.5 scale halves the drawn height, so centering uses half of it, e.g. a
            // 120-pixel bar and 100-pixel avatar give y = 60 - 25 = 35.
            mAvatarImage.setPosition(button.getX() +  Tools.getScreenPixels(67), (button.getHeight()/2) - ((mAvatarImage.getHeight() * 0.5f)/2));
            
            // Name Label
            Label mNameLabel = new Label(user.profile.getName(), mLblStyleWhite);
            // The name starts 35 pixels after the scaled avatar's right edge and is centered
            // vertically on the bar.
            mNameLabel.setPosition(mAvatarImage.getX() + (mAvatarImage.getWidth() * 0.5f) + Tools.getScreenPixels(35), (button.getHeight()/2) - (mNameLabel.getHeight()/2));

            // Touches over the avatar and the name (which draws above the bar) fall through to the
            // button.
            mAvatarImage.setTouchable(Touchable.disabled);
            mNameLabel.setTouchable(Touchable.disabled);
            
            // Group
            Group group = new Group();
            group.setHeight(button.getHeight());
            group.addActor(mAvatarImage);
            group.addActor(button);
            group.addActor(mNameLabel);
            // A plain Group has no preferred size, so these bounds give the table cell its size.
            group.setBounds(0, y, button.getWidth(), button.getHeight());
            
            // Add to table
            mTable.add(group).padBottom(Tools.getScreenPixels(20));
            mTable.row();
            
            y -= group.getHeight();
        }
    }
    
    /**
     * Unlike CPUInfoModal, no popup sound is played here.
     */
    public void show() {

        // Show
        mModalGroup.setVisible(true);
        mIsShowing = true;

    }
    
    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }
    
    public void dispose() {
        mModalGroup.remove();
    }

    /// Getters and setters
    
    public boolean isShowing() {
        return mIsShowing;
    }
    
    public float getY() {
        return mModal.getY();
    }

    public void setY(float y) {
        mModal.setY(y);
    }

    /**
     * Reapplies the index so the popup draws above actors added to the stage later.
     */
    public void updateZIndex() {
        mModalGroup.setZIndex(200);
    }
}
