/*
 * Builds and rebuilds a vertically scrolling grid of friends-tournament cards on the given stage,
 * placed below the actor named createButton. The constructor sizes the outer ScrollPane once. Each
 * update call clears the inner table and adds one card per tournament: a nested horizontal strip
 * of player avatars plus stat labels for position, pending matches, connected players and time
 * left. Taps on a card or its avatar strip go to callback and taps on its close button go to
 * callbackDelete, both with that tournament. Facebook avatars are fetched on a background thread,
 * applied on the render thread and kept in the shared LocalCache.imagesCache, which the
 * constructor replaces.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This class handles custom friends tournies grid in Friends view.
 */
public class GridFriendsTournyList {
    /**
     * Receives the tapped FriendsTourny from both the card button and its avatar strip. It must be
     * assigned before any card is tapped, because the listeners call it without a null check.
     */
    public Callback<Object> callback;
    /**
     * Receives the FriendsTourny whose close button was tapped. Like callback, it must be set
     * before any tap.
     */
    public Callback<Object> callbackDelete;
    public Callback<Object> callbackUser;
    /**
     * Read once in the constructor. It decides whether update lays cards out two per row at 0.8
     * scale or one per row at full size.
     */
    private boolean mIsLandscape;
    private float mInitPaneY;
    /**
     * Height of the outer pane, computed from the createButton position in the constructor.
     */
    private float mFinalPaneY;
    /**
     * Yellow and white are used for active tournaments and the two grays for ended ones. In
     * update, styleA gets the first of each pair (headings) and styleB the second (values).
     */
    private Label.LabelStyle mStyleYellow, mStyleWhite, mStyleGrayStatic, mStyleGrayDyn;
    /**
     * Refreshed on every update; its emailId selects the ranking, pending matches and abandoned
     * state shown on each card.
     */
    private Profile mProfile;
    private Stage mStage;
    /**
     * Holds the spacer and every card; the pane below scrolls it vertically.
     */
    private Table mTable;
    private ScrollPane mPanel;

    public GridFriendsTournyList(Stage pStage) {
        // create a fresh memory cache.
        LocalCache.imagesCache = new ObjectMap<>();

        mStage = pStage;
        BitmapFont bitmapYanone = AssetsHandler.getInstance().findBitmapFont("yanone");
        mIsLandscape = Tools.isLandscape();

        mStyleYellow = new Label.LabelStyle(bitmapYanone, new Color(244f / 255f, 204f / 255f, 0, 1f));
        mStyleWhite = new Label.LabelStyle(bitmapYanone, Color.WHITE);
        mStyleGrayStatic = new Label.LabelStyle(bitmapYanone, new Color(.4f, .4f, .4f, 1));
        mStyleGrayDyn = new Label.LabelStyle(bitmapYanone, new Color(.6f, .6f, .6f, 1));

        // Requires an actor named createButton to be on the stage already; otherwise findActor
        // returns null and the next statement throws.
        Actor refActor = mStage.getRoot().findActor("createButton");

        mInitPaneY = 0;
        // With createButton at y=900 and the margin converting to 20 pixels, the pane height is
        // 900 - 0 - 20 = 880, so the list fills the stage from the bottom to just under that
        // button.
        mFinalPaneY = refActor.getY() - mInitPaneY - Tools.getScreenPixels(20);

        mTable = new Table();
        mTable.align(Align.center | Align.top);
        mPanel = new ScrollPane(mTable, Tools.getScrollPane());
        mStage.addActor(mPanel);

        // Allows vertical scrolling only, since cards never exceed the stage width.
        mPanel.setScrollingDisabled(true, false);
        mPanel.setFadeScrollBars(true);
        mPanel.setBounds(0, mInitPaneY, mStage.getWidth(), mFinalPaneY);
    }

    /**
     * Updates the list of torunies.
     */
    public void update(ArrayList<FriendsTourny> pTournies) {
        // reset removes every earlier card and also restores the table's default settings,
        // including alignment, so the alignment has to be applied again.
        mTable.reset();
        mTable.align(Align.center | Align.top);

        float paddingVertical = Tools.getScreenPixels(40);

        // A zero-size spacer whose bottom padding leaves a gap above the first card. With an empty
        // list, this spacer is all the table holds.
        Group emptyGroup = new Group();
        mTable.add(emptyGroup).padBottom(paddingVertical);
        mTable.row();

        // User profile
        mProfile = Profile.getProfile();

        // Counts cards built without error, starting at 1; its parity drives the two-per-row
        // pairing in landscape.
        int num = 1;

        for (final FriendsTourny tourny : pTournies) {
            // An exception while building one card is logged, and the loop moves on to the next
            // tournament. num only advances when the whole card was built.
            try {
                tourny.setUserPointsData();

                // Sorting a copy keeps the ranking order separate from tourny.users, which later
                // sets the avatar strip order after tourny.order().
                ArrayList<User> rankingSorted = new ArrayList<>();
                rankingSorted.addAll(tourny.users);

                // Sort users for the ranking
                Collections.sort(rankingSorted, User.getComparator(User.SortParameter.FRIENDS_TOURNY));

                String texNormal = "tf_main_box";
                Label.LabelStyle styleA = mStyleYellow;
                Label.LabelStyle styleB = mStyleWhite;

                // A tournament that has ended globally or only for this player gets the gray box
                // texture and both gray styles.
                if (tourny.hasEnded || tourny.hasEndedForYou) {
                    texNormal = "tf_main_box_ended";
                    styleA = mStyleGrayStatic;
                    styleB = mStyleGrayDyn;
                }

                ImageButton topButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(texNormal)),
                        new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_main_box_over")));

                topButton.setTransform(true);

                // Tapping the card body sends this row's tournament, captured as a final loop
                // variable, to callback.
                topButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        callback.onCallback(tourny);
                    }
                });

                // The group takes the button texture's size. Every later x and y offset is
                // relative to its bottom-left corner.
                Group rowGroup = new Group();
                rowGroup.setBounds(0, 0, topButton.getWidth(), topButton.getHeight());
                rowGroup.addActor(topButton);

                String dotString = "tf_dot";
                if (tourny.hasEnded || tourny.hasEndedForYou) {
                    dotString = "tf_dot_gray";
                }

                Image dotImage = new Image(AssetsHandler.getInstance().findRegion(dotString));
                dotImage.setPosition(Tools.getScreenPixels(20),
                        rowGroup.getHeight() - dotImage.getHeight() - Tools.getScreenPixels(25));

                // Only active tournaments tint the dot green; the gray dot of an ended one keeps
                // its own colour.
                if (!tourny.hasEnded && !tourny.hasEndedForYou) {
                    dotImage.setColor(Color.GREEN);
                }

                rowGroup.addActor(dotImage);

                // Tourney label.
                Label tournyNameLabel = new Label(tourny.name, styleB);
                tournyNameLabel.setTouchable(Touchable.disabled);
                tournyNameLabel.setWrap(true);
                tournyNameLabel.setAlignment(Align.topLeft);
                // The label box spans the whole card, so its top-left alignment and 50-pixel x
                // offset place the name just right of the dot.
                tournyNameLabel.setBounds(Tools.getScreenPixels(50), Tools.getScreenPixels(-5), rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(tournyNameLabel);

                // Players label.
                Label playersLabel = new Label(Tools.getString("cant_players", tourny.users.size()), styleA);
                playersLabel.setTouchable(Touchable.disabled);
                playersLabel.setWrap(true);
                playersLabel.setAlignment(Align.right | Align.top);
                playersLabel.setBounds(-Tools.getScreenPixels(20), Tools.getScreenPixels(-5), rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(playersLabel);

                // On low-density screens, both top labels move up 20 scaled pixels.
                if (Tools.isLowDensity()) {
                    playersLabel.setY(playersLabel.getY() + Tools.getScreenPixels(20));
                    tournyNameLabel.setY(tournyNameLabel.getY() + Tools.getScreenPixels(20));
                }

                ImageButton deleteButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two")),
                        new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over")));

                deleteButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float pX, float pY) {
                        callbackDelete.onCallback(tourny);
                    }
                });

                deleteButton.setTransform(true);
                deleteButton.setScale(0.5f);
                // With transform on, the 0.5 scale applies around the default bottom-left origin,
                // so the button covers w/2. Placing it at W - w/2 + 20 makes it overhang the
                // card's right edge by 20 pixels, and the y value does the same at the top. For
                // example, W=600 and w=80 give x=580, spanning 580 to 620.
                deleteButton.setPosition(rowGroup.getWidth() - deleteButton.getWidth() * 0.5f + Tools.getScreenPixels(20), rowGroup.getHeight() - deleteButton.getHeight() * .5f + Tools.getScreenPixels(20));
                rowGroup.addActor(deleteButton);

                Table tableUsers = new Table();
                tableUsers.align(Align.left);
                tableUsers.setWidth(rowGroup.getWidth());
                tableUsers.setHeight(rowGroup.getHeight());

                ScrollPane pane = new ScrollPane(tableUsers, Tools.getScrollPane());
                // The avatar strip scrolls horizontally only, and its scroll bar stays visible.
                pane.setScrollingDisabled(false, true);
                pane.setFadeScrollBars(false);
                pane.setBounds(Tools.getScreenPixels(10), Tools.getScreenPixels(110),
                        rowGroup.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(120));

                // The strip lies over the card button and takes touches in its area, so it
                // forwards taps to the same callback.
                pane.addListener(new ClickListener() {
                    public void clicked(InputEvent pEvent, float pX, float pY) {
                        callback.onCallback(tourny);
                    }
                });

                /** Pick each user to show him into the horizontal scroll panel */
                BitmapFont systemFont = AssetsHandler.getInstance().findBitmapFont("yanone");
                Label.LabelStyle userStyle = new Label.LabelStyle(systemFont, Color.WHITE);

                // Runs before the loop, so avatars appear in whatever order order() leaves in
                // tourny.users.
                tourny.order();

                for (final User user : tourny.users) {
                    // This writes to the User objects held by the tournament itself, not to
                    // copies.
                    user.id = -10;// Invalid id
                    Image frameimage = new Image(AssetsHandler.getInstance().findRegion("tf_avatar_frame_offline"));
                    frameimage.setName("image_frame");
                    Image image = new Image(Tools.getAvatarRegion(user.profile));
                    image.setSize(Tools.getScreenPixels(86), Tools.getScreenPixels(86));
                    image.setTouchable(Touchable.disabled);
                    // The frame sits at 0,0, so this centers the 86-pixel avatar inside it. With a
                    // 120-pixel frame, x = 60 - 43 = 17.
                    image.setPosition(frameimage.getX() + frameimage.getWidth() / 2f - image.getWidth() / 2f, frameimage.getY()
                            + frameimage.getHeight() / 2f - image.getHeight() / 2f);

                    // Every decorative child ignores touch, so taps reach the strip pane and from
                    // there callback.
                    frameimage.setTouchable(Touchable.disabled);

                    if (user.profile.hasFacebook()) {
                        loadFacebookImage(user, image);
                    }

                    Image nameTexture = new Image(AssetsHandler.getInstance().findRegion("tf_bottom_frame"));
                    nameTexture.setTouchable(Touchable.disabled);
                    nameTexture.setScale(.8f);
                    // Centers the bar using its scaled width. With a 120 frame and a 100 bar
                    // scaled to 80, x = 60 - 40 = 20.
                    nameTexture.setPosition(frameimage.getWidth() / 2f - (nameTexture.getWidth() * .8f) / 2f, 0);

                    Label userLabel = new Label(user.profile.getFirstName(), userStyle);
                    userLabel.setFontScale(.6f);
                    userLabel.setEllipsis(true);
                    userLabel.setAlignment(Align.center);
                    // Fits the name inside the scaled bar with 5 pixels each side, so an 80-wide
                    // bar leaves 70 for text, and longer names end in an ellipsis.
                    userLabel.setBounds(nameTexture.getX() + Tools.getScreenPixels(5), nameTexture.getY()
                            + Tools.getScreenPixels(1), nameTexture.getWidth() * .8f - Tools.getScreenPixels(10),
                            nameTexture.getHeight() * .8f);

                    Image adminImage = new Image(AssetsHandler.getInstance().findRegion("tf_admin"));
                    adminImage.setPosition(Tools.getScreenPixels(6), frameimage.getHeight() - adminImage.getHeight());

                    // Children draw in insertion order, so the avatar sits under the frame border
                    // and the name bar and badge sit on top.
                    Group container = new Group();
                    container.setSize(frameimage.getWidth(), frameimage.getHeight());
                    container.addActor(image);
                    container.addActor(frameimage);
                    container.addActor(nameTexture);
                    container.addActor(userLabel);

                    // The admin badge is added only for users the tournament reports as admin.
                    if (tourny.isAdmin(user.profile.emailId)) {
                        container.addActor(adminImage);
                    }

                    // The name combines tournament key and email, so findActor can return this
                    // avatar Group.
                    container.setName("row_" + tourny.getKey() + "_user_" + user.profile.emailId);

                    // Each avatar cell fills the strip height, centered, with fixed left and
                    // bottom spacing.
                    Cell cell = tableUsers.add(container);
                    cell.expandY().center();
                    cell.padLeft(Tools.getScreenPixels(35));
                    cell.padBottom(Tools.getScreenPixels(20));
                }

                rowGroup.addActor(pane);


                Label positionLabel = new Label(Tools.getString("position"), styleA);
                positionLabel.setFontScale(.8f);
                positionLabel.setTouchable(Touchable.disabled);
                positionLabel.setWrap(true);
                positionLabel.setAlignment(Align.center | Align.bottom);
                // The box is as wide as the card, and center alignment puts the text's middle at
                // its midpoint: x = 78 - W/2 centers the heading 78 pixels from the card's left
                // edge. The other headings use the same scheme: pending at W/2 - 133, connected at
                // W/2 + 20 and remaining at W/2 + 230.
                positionLabel.setBounds(Tools.getScreenPixels(78) - rowGroup.getWidth() / 2, Tools.getScreenPixels(70), rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(positionLabel);


                // Shows the current profile's rank from getUserRanking over rankingSorted,
                // prefixed with "#".
                Label winnerLabel = new Label("#" + tourny.getUserRanking(mProfile.emailId, rankingSorted), styleB);
                winnerLabel.setFontScale(1.3f);
                winnerLabel.setTouchable(Touchable.disabled);
                winnerLabel.setWrap(true);
                winnerLabel.setAlignment(Align.center | Align.bottom);
                // Each value label sits 50 pixels below its heading at 1.3 font scale.
                winnerLabel.setBounds(Tools.getScreenPixels(75) - rowGroup.getWidth() / 2, positionLabel.getY() - Tools.getScreenPixels(50), rowGroup.getWidth(),
                        rowGroup.getHeight());

                rowGroup.addActor(winnerLabel);


                Label pendingLabel = new Label(Tools.getString("pending"), styleA);
                pendingLabel.setFontScale(.8f);
                pendingLabel.setTouchable(Touchable.disabled);
                pendingLabel.setWrap(true);
                pendingLabel.setAlignment(Align.center | Align.bottom);
                pendingLabel.setBounds(-Tools.getScreenPixels(133), Tools.getScreenPixels(70), rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(pendingLabel);

                // Pending matches for the current profile only.
                int matches = tourny.getPendingMatches(mProfile.emailId);

                Label pendingMatches = new Label(matches + "", styleB);
                pendingMatches.setFontScale(1.3f);
                pendingMatches.setTouchable(Touchable.disabled);
                pendingMatches.setWrap(true);
                pendingMatches.setAlignment(Align.center | Align.bottom);
                pendingMatches.setBounds(pendingLabel.getX(), pendingLabel.getY() - Tools.getScreenPixels(50),
                        rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(pendingMatches);


                Label connectedLabel = new Label(Tools.getString("connected"), styleA);
                connectedLabel.setFontScale(.8f);
                connectedLabel.setTouchable(Touchable.disabled);
                connectedLabel.setWrap(true);
                connectedLabel.setAlignment(Align.center | Align.bottom);
                connectedLabel.setBounds(Tools.getScreenPixels(20), Tools.getScreenPixels(70), rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(connectedLabel);

                Label connectedValue = new Label("-", styleB);
                // Starts as a dash; the name row_online_<key> makes this label findable by a name
                // lookup on the table.
                connectedValue.setName("row_online_" + tourny.getKey());
                connectedValue.setFontScale(1.3f);
                connectedValue.setTouchable(Touchable.disabled);
                connectedValue.setWrap(true);
                connectedValue.setAlignment(Align.center | Align.bottom);
                connectedValue.setBounds(connectedLabel.getX(), connectedLabel.getY() - Tools.getScreenPixels(50), rowGroup.getWidth(),
                        rowGroup.getHeight());

                rowGroup.addActor(connectedValue);


                Label remainingLabel = new Label(Tools.getString("finalize"), styleA);
                remainingLabel.setFontScale(.8f);
                remainingLabel.setTouchable(Touchable.disabled);
                remainingLabel.setWrap(true);
                remainingLabel.setAlignment(Align.center | Align.bottom);
                remainingLabel.setBounds(Tools.getScreenPixels(230), Tools.getScreenPixels(70), rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(remainingLabel);

                Label remainingDuration = new Label("-", styleB);
                // Also a dash placeholder, findable through the row_timer_<key> name.
                remainingDuration.setName("row_timer_" + tourny.getKey());
                remainingDuration.setFontScale(1.3f);
                remainingDuration.setTouchable(Touchable.disabled);
                remainingDuration.setWrap(true);
                remainingDuration.setAlignment(Align.center | Align.bottom);
                remainingDuration.setBounds(remainingLabel.getX() - Tools.getScreenPixels(5), remainingLabel.getY() - Tools.getScreenPixels(50),
                        rowGroup.getWidth(), rowGroup.getHeight());

                rowGroup.addActor(remainingDuration);

                // For ended tournaments, the online and pending values stay dashes, and the last
                // column shows the finalized heading with the end date.
                if (tourny.hasEnded || tourny.hasEndedForYou) {
                    connectedValue.setText("-");
                    pendingMatches.setText("-");
                    remainingLabel.setText(Tools.getString("finalized"));
                    remainingDuration.setText(Tools.getStringDate(tourny.endDate));

                    // When only this player left, the heading is hidden. The value is raised 17
                    // pixels into the freed space and drawn smaller, showing the abandoned text
                    // instead of the date.
                    if (tourny.hasEndedForYou) {
                        remainingLabel.setVisible(false);
                        remainingDuration.setText(Tools.getString("you_abandoned"));
                        remainingDuration.setY(remainingDuration.getY() + Tools.getScreenPixels(17));
                        remainingDuration.setFontScale(1.1f);
                    }
                }

                Cell rowCell = mTable.add(rowGroup);

                if (mIsLandscape) {
                    rowGroup.setScale(.8f);
                    // A plain Group has no preferred size, so the table sizes its cell from width
                    // and height. Shrinking the bounds to 0.8 makes the cell reserve the scaled
                    // footprint, while the scale draws the unscaled children smaller.
                    rowGroup.setBounds(0, 0, topButton.getWidth() * .8f, topButton.getHeight() * .8f);

                    rowCell.padBottom(paddingVertical);

                    // num=1 gives the card right padding and keeps the row open; num=2 ends the
                    // row, so the next card starts a new line. An odd count leaves a single card
                    // on the last row.
                    boolean newRow = (num % 2 == 0);

                    if (newRow) {
                        mTable.row();
                    } else {
                        rowCell.padRight(Tools.getScreenPixels(50));
                    }
                } else {
                    // Portrait puts one card per row.
                    rowCell.padBottom(paddingVertical);
                    mTable.row();
                }

                num++;
            } catch (Exception e) {
                LogUtil.i("Tornament error: " + tourny);
                LogUtil.i(e);
            }
        }
    }

    /**
     * Private method to load user image from Facebook
     */
    private void loadFacebookImage(final User pUser, final Image pImage) {
        try {
            // When the profile has more than 98 denounces, no fetch happens and the default avatar
            // stays.
            if (pUser.profile.denouncesAvatar > 98) {
                LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + pUser.profile.facebookId);
                return;
            }

            // Without a cache there is nowhere to look up or store, so the avatar is left as is.
            if (null == LocalCache.imagesCache) {
                return;
            }

            // find the avatar in the local cache
            TextureRegionDrawable fbItemTexture = LocalCache.imagesCache.get(pUser.profile.facebookId);

            if (fbItemTexture == null) {
                // On a cache miss, the network fetch runs on a new thread so the render loop is
                // not blocked.
                new Thread() {
                    public void run() {
                        try {
                            String fbImageUrl = String.format("https://graph.facebook.com/%s/picture?type=large",
                                    pUser.profile.facebookId);

                            if (Tools.isIOS() || Tools.isDesktop()) {
                                fbImageUrl = String.format("https://graph.facebook.com/%s/picture?type=large", pUser.profile.facebookId);
                            }

                            // Blocks only this background thread. Any exception here is logged,
                            // and the avatar keeps its default region.
                            final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(fbImageUrl));

                            // Textures must be created on the render thread, so cropping and the
                            // drawable swap are posted to it.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // Crops to the avatar image's current size, the 86-pixel
                                    // square set in update.
                                    int finalSize = (int) pImage.getWidth();
                                    TextureRegion fbItemRegion = ImageUtils.getCroppedTextureRegion(pixmap, finalSize,
                                            (int) pImage.getHeight());

                                    // If cropping gives no region, the image and cache are left
                                    // unchanged.
                                    if (null == fbItemRegion) {
                                        return;
                                    }

                                    TextureRegionDrawable fbImageDrawable = new TextureRegionDrawable(
                                            fbItemRegion);

                                    pixmap.dispose();

                                    // Keeps the drawable on the user, applies it to the image and
                                    // caches it by facebookId, so later builds for this id take
                                    // the cache path.
                                    pUser.avatarTextureRegion = fbImageDrawable;

                                    pImage.setDrawable(fbImageDrawable);

                                    // add image to local cache
                                    LocalCache.imagesCache.put(pUser.profile.facebookId, fbImageDrawable);
                                }
                            });
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }.start();
            } else {
                // On a cache hit, the avatar is set at once by wrapping the cached drawable in a
                // new one.
                pImage.setDrawable(new TextureRegionDrawable(fbItemTexture));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Searches the whole card table tree by actor name and casts the match to Group. Avatar
     * containers named row_<key>_user_<email> are Groups.
     */
    public Group findActor(String pKey) {
        return (Group) mTable.findActor(pKey);
    }

    public void release() {
    }
}
