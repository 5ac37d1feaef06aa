/*
 * Builds a vertically scrolling list of game-table cards inside a ScrollPane, which the
 * constructor adds to the stage beneath the bottom bar. Each update call clears the table and
 * rebuilds one card per TableGame that passes the private/public preference filter. A card shows
 * the table's rules text, a lock when the table has a password, and one avatar slot per seat. A
 * click on an empty seat sends callbackUser a Wrapper holding the seat index, and a click on an
 * occupied seat sends the seated Profile. The constructor also replaces the shared LocalCache
 * image cache that avatar loads write into.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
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
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.truco.model.Level;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.Rank;
import com.lordalin.truco.model.TableGame;
import com.lordalin.truco.model.Wrapper;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.RankUtils;
import com.lordalin.truco.utils.Tools;

public class GridTableList {

    private Table mTable;

    public Callback<Object> callbackTable;
    /**
     * Receives a Wrapper: for an empty seat its profile is null and posClicked holds the seat
     * index, and for an occupied seat it carries that Profile; it must be set before any seat is
     * clicked.
     */
    public Callback<Object> callbackUser;

    private Label.LabelStyle mLblStyleName, mLblStyleVs, mLblStyleBold;

    /**
     * Read once at construction, so later update calls keep this orientation for the column count
     * and the 0.8 card scale.
     */
    private final boolean mIsLandscape;
    /**
     * The local player's profile; its emailId is compared with each seated player so the player's
     * own avatar does not react to clicks.
     */
    private final Profile mProfile;

    public GridTableList(Stage pStage) {
        // A new empty map replaces any images cached by earlier screens, so avatar pictures are
        // fetched again.
        LocalCache.imagesCache = new ObjectMap<>();

        final BitmapFont bf = AssetsHandler.getInstance().findBitmapFont("yanone");
        BitmapFont bf1 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        BitmapFont bf2 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");

        mLblStyleName = new Label.LabelStyle(bf, Color.WHITE);
        mLblStyleVs = new Label.LabelStyle(bf1, Color.WHITE);
        mLblStyleBold = new Label.LabelStyle(bf2, Color.WHITE);

        mIsLandscape = Tools.isLandscape();

        // The bottom bar sets the pane's top edge; if no actor of that name exists, the full stage
        // height is used.
        Image img = (Image) pStage.getRoot().findActor("bottom_bar");
        mProfile = Profile.getProfile();

        float yAnchorTop = pStage.getHeight();
        float yAnchorBottom = 0;
        float yBottomBar = 235;

        if (img != null) {
            yAnchorTop = img.getY();
            yAnchorBottom = 0;
        }

        // If the bottom bar sits at y=1000 and getScreenPixels(235) gives 235, the pane is 1000 -
        // 0 - 235 = 765 tall; landscape takes off another scaled 20.
        float finalPaneY = yAnchorTop - yAnchorBottom - Tools.getScreenPixels(yBottomBar);
        if (mIsLandscape) {
            finalPaneY -= Tools.getScreenPixels(20);
        }

        mTable = new Table();
        mTable.align(Align.center | Align.top);
        // The pane starts at y=0, so it fills the area from the screen bottom up to finalPaneY.
        ScrollPane spTable = new ScrollPane(mTable, Tools.getScrollPane());

        pStage.addActor(spTable);

        // Only vertical scrolling is allowed; cards wider than the pane are not scrolled sideways.
        spTable.setScrollingDisabled(true, false);
        spTable.setFadeScrollBars(true);
        spTable.setBounds(0, 0, pStage.getWidth(), finalPaneY);
    }

    public void update(Array<TableGame> pTables) {
        // reset drops all cells and the table defaults, including alignment, so alignment has to
        // be set again after it.
        mTable.reset();
        mTable.align(Align.center | Align.top);

        // onlyPrivate hides tables without a password and onlyPublic hides tables with one, so
        // when both are true every table is skipped.
        boolean onlyPrivate = Tools.getPreferenceBool("prefs_only_private_tables", false);
        boolean onlyPublic = Tools.getPreferenceBool("prefs_only_public_tables", false);

        // j counts only cards that were actually added, because filtered games hit continue before
        // j++; it drives the column breaks below.
        int j=1;

        for (final TableGame game : pTables) {

            final Image img = new Image(AssetsHandler.getInstance().findRegion("tf_main_box_simple"));

            if ((!Tools.isValidString(game.password) && onlyPrivate) || (Tools.isValidString(game.password) && onlyPublic)) {
                continue;
            }

            Group frame = new Group();

            // The card takes the size of its background box, so the table cell gets that size too.
            frame.setBounds(0, 0, img.getWidth(), img.getHeight());
            frame.addActor(img);

            // For toThirty true, withFlor false and signals true, the text reads table_name, then
            // " - " and "to 30, ", then "without flor and with " and the lower-cased signals word,
            // each piece from the localized strings.
            String points = (game.toThirty ? 30 : 15) + "";
            String pointsPlusLabel = Tools.getString("to") + " " + points;

            String withOrWithout = game.withFlor ? Tools.getString("with") : Tools.getString("without");
            String flor = withOrWithout + " flor";

            String withSingnals = game.signals ? Tools.getString("and") + " " + Tools.getString("with") + " " :
                    Tools.getString("and") + " " + Tools.getString("without") + " ";
            String signals = withSingnals + Tools.getString("signals").toLowerCase();

            String tableName = Tools.getString("table_name", game.id);
            String name = tableName + " - " + pointsPlusLabel + ", " + flor + " " + signals;

            Label lblTableName = new Label(name, mLblStyleName);
            lblTableName.setTouchable(Touchable.disabled);
            lblTableName.setWrap(true);
            lblTableName.setAlignment(Align.topLeft);
            // The text is shifted 20 right and 8 down and wraps inside the card width, starting at
            // the top left.
            lblTableName.setBounds(Tools.getScreenPixels(20), Tools.getScreenPixels(-8), frame.getWidth(), frame.getHeight());
            frame.addActor(lblTableName);

            if(Tools.isValidString(game.password)) {
                Image imgLock = new Image(AssetsHandler.getInstance().findRegion("lock_2vs2"));
                // The lock sits in the card's top-right corner, inset 20 from the right and 14
                // from the top.
                imgLock.setPosition(img.getWidth() - imgLock.getWidth() - Tools.getScreenPixels(20), img.getHeight() - imgLock.getHeight() - Tools.getScreenPixels(14));
                frame.addActor(imgLock);
            }

            //region Avatares
            float currentX = Tools.getScreenPixels(10);
            // currentY is the same for every seat; only currentX moves, so seats form one row.
            float currentY = Tools.getScreenPixels(55);
            float biPadding = 20;
            float lblScale = 0.6f;
            float mainGroupScale = 0.78f;
            float vsPaddingRight = 5;
            float vsPaddingLeft = 55;

            Actor avatar;
            ImageButton button;
            Label lblName;

            // One slot is drawn per seat; seats whose index is at or beyond the number of players
            // are shown as empty.
            for (int i=0; i<game.totalPlayers; i++) {
                Level actorLevel = null;
                Group group = new Group();
                final Profile profile = (i < game.players.size()) ? game.players.get(i) : null;
                String blueStrokeAvatar = "blue_stroke";
                String pinkStrokeAvatar = "pink_stroke";
                String strokeOver = "stroke_over";

                // The ring button is blue by default; it is transformed and scaled by 1.23, and
                // that scaled width is used for spacing below.
                button = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(blueStrokeAvatar)), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(strokeOver)));
                button.setTransform(true);
                button.setPosition(currentX, currentY);
                button.setScale(1.23f);

                // For an empty seat the ring ignores touches and the question-mark avatar takes
                // the click instead.
                if(profile == null) {
                    avatar = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_question")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_question_over")));
                    lblName = new Label(Tools.getString("register"), mLblStyleName);
                    button.setTouchable(Touchable.disabled);

                    // The seat index is copied into a final local so the click listener can
                    // capture it.
                    final int pos = i;

                    avatar.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            Wrapper wrapper = new Wrapper(null, game);
                            wrapper.posClicked = pos;

                            callbackUser.onCallback(wrapper);
                        }
                    });
                } else {
                    lblName = new Label(profile.getFirstName(), mLblStyleBold);
                    avatar = new Image(Tools.getAvatarRegion(profile));

                    if(profile.isFemale()) {
                        TextureRegionDrawable pnkSt = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(pinkStrokeAvatar));
                        TextureRegionDrawable ofrSt = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(strokeOver));
                        // Female players get a pink ring; the stroke_over drawable becomes the
                        // pressed image in the new style.
                        button.setStyle(new ImageButton.ImageButtonStyle(null, null, null, pnkSt, ofrSt, null));
                    }

                    // The avatar ignores touches so clicks on an occupied seat reach the ring
                    // button.
                    avatar.setTouchable(Touchable.disabled);

                    button.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            Wrapper wrapper = new Wrapper(profile, game);
                            callbackUser.onCallback(wrapper);
                        }
                    });

                    // The player's own seat stays visible but cannot be clicked.
                    if(mProfile.emailId.equals(profile.emailId)) {
                        button.setTouchable(Touchable.disabled);
                    }

                    // The picture is loaded on a separate thread. The cast to Image holds because
                    // this branch always creates an Image avatar.
                    if (profile.hasFacebook()) {
                        final Actor avatarActor = avatar;
                        new Thread() {
                            @Override
                            public void run() {
                                Tools.loadFixedSizeFacebookImage(profile.facebookId, (Image) avatarActor, LocalCache.imagesCache);
                            }
                        }.start();
                    }

                    // The rank comes from total points, and the Level badge is built with this
                    // seat's group.
                    Rank rank = RankUtils.getRankByPoints(profile.getTotalPoints());

                    actorLevel = new Level(group, rank);

                    actorLevel.setScale(lblScale);
                    // The badge's right edge lines up with the scaled ring's right edge, and it
                    // drops below the ring by a third of its own scaled height.
                    actorLevel.setPosition(button.getX() + button.getWidth() * button.getScaleX() - actorLevel.getWidth() * lblScale,
                            button.getY() - actorLevel.getHeight()/3 * lblScale);
                }

                // The avatar is nudged 3 right so it sits inside the ring.
                avatar.setPosition(button.getX() + Tools.getScreenPixels(3), button.getY());

                // The avatar is added first so the ring draws over it.
                group.addActor(avatar);
                group.addActor(button);

                if(actorLevel != null) {
                    // The badge is raised above the avatar and the ring added before it.
                    actorLevel.toFront();
                }

                lblName.setTouchable(Touchable.disabled);
                lblName.setWrap(true);
                lblName.setAlignment(Align.bottom);
                // The name sits 65 below the ring and is as wide as the scaled ring; its height is
                // also scaled by scaleX.
                lblName.setBounds(button.getX(), button.getY() - Tools.getScreenPixels(65), button.getWidth() * button.getScaleX(), button.getHeight() * button.getScaleX());
                group.addActor(lblName);

                // With a ring width of 100, the next seat starts 123 + 20 further right, if
                // getScreenPixels(20) gives 20.
                currentX += button.getWidth() * button.getScaleX() + Tools.getScreenPixels(biPadding);

                // A "vs" goes after seat 0 with 2 players, after seats 0 and 1 with 3, and only
                // after seat 1 with 4, which splits the seats two against two; the i check keeps
                // it off the last seat.
                if((game.totalPlayers == 2 || game.totalPlayers == 3 || (game.totalPlayers == 4 && i == 1)) && i<game.totalPlayers - 1) {
                    Label vs = new Label(Tools.getString("vs"), mLblStyleVs);
                    vs.setTouchable(Touchable.disabled);
                    vs.setFontScale(1.5f);
                    vs.setPosition(Tools.getScreenPixels(vsPaddingRight) + currentX, button.getY() + button.getHeight() * button.getScaleX()/2 - vs.getHeight()/2);

                    group.addActor(vs);

                    currentX += vs.getWidth() + Tools.getScreenPixels(vsPaddingLeft);
                }

                // Every seat group gets the same origin and the 0.78 scale; seats are spread apart
                // by their inner x, which comes from currentX.
                group.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(30));
                group.setScale(mainGroupScale);

                frame.addActor(group);
            }
            //endregion

            int cols = 2;

            // In landscape the card shrinks to 0.8 and its bounds are resized to match, so the
            // cell size follows the scaled size.
            if(mIsLandscape) {
                frame.setScale(0.8f);
                frame.setBounds(0, 0, img.getWidth()*frame.getScaleX(), img.getHeight()*frame.getScaleY());
            }

            if (!mIsLandscape) {
                cols = 1;
            }

            // Portrait uses one column, so every card ends a row; in landscape odd j opens a row
            // with right padding and even j closes it.
            if(j % cols == 0) {
                mTable.add(frame).padBottom(Tools.getScreenPixels(80));
                mTable.row();
            } else {
                Cell cell = mTable.add(frame);

                // pTables.size also counts games that were filtered out, so the gap can appear
                // even when only one card is shown.
                if(pTables.size > 1 && mIsLandscape) {

                    if(Tools.isIPad()) {
                        cell.padRight(Tools.getScreenPixels(20));
                    } else {
                        cell.padRight(Tools.getScreenPixels(80));
                    }
                }

                cell.padBottom(Tools.getScreenPixels(80));
            }

            // The table is packed after each card so its size follows the cards added so far.
            mTable.pack();
            j++;
        }

    }

    public void release() {

    }
}
