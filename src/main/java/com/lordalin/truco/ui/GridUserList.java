/*
 * Shows a scrolling grid of user cards, one per User. Each card combines an avatar, a stroke
 * coloured by gender, a rank badge, an efficiency percentage and the user's game settings (15 or
 * 30 points, with or without flor). The constructor sizes the ScrollPane from the stage's
 * add_button and adds it to the stage. update rebuilds every card and sends a click on any card to
 * callback with that User. Pictures for users with a linked Facebook account are fetched on a
 * background thread, cropped on the render thread and stored in LocalCache.imagesCache under the
 * facebookId, so later updates reuse them.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.model.Level;
import com.lordalin.truco.model.Rank;
import com.lordalin.truco.model.User;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.net.URL;
import java.util.ArrayList;

public class GridUserList {

    private Stage mStage;
    private ScrollPane mPanel;
    private Table mTable;

    /**
     * Receives the clicked User object; it must be set before any card is clicked.
     */
    public Callback<Object> callback;

    /**
     * Pane height, derived in the constructor from the add button's position.
     */
    private float mFinalPaneY;
    private float mInitPaneY;

    private Label.LabelStyle mLblStyleName, mLblStyleOrange, mLblStyleEf;

    /**
     * Read once at construction; update uses it to choose between 3 and 5 columns.
     */
    private boolean mIsLandscape;

    public GridUserList(Stage pStage) {
        mStage = pStage;
        mIsLandscape = Tools.isLandscape();

        final BitmapFont bf = AssetsHandler.getInstance().findBitmapFont("yanone");
        BitmapFont bf2 = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");

        mLblStyleName = new Label.LabelStyle(bf, Color.WHITE);
        mLblStyleOrange = new Label.LabelStyle(bf, new Color(240f/255f, 169f/255f, 60f/255f, 1f));
        mLblStyleEf = new Label.LabelStyle(bf2, Color.WHITE);

        // An add_button actor must already be on the stage, because its y sets the pane's height.
        TextButton btnAdd = (TextButton) mStage.getRoot().findActor("add_button");

        //Altura disponible para el panel
        Tools.showAds();
        // With the add button at y=900, a pane bottom of 0 and getScreenPixels(10) giving 10, the
        // pane is 890 tall.
        mFinalPaneY = btnAdd.getY() - mInitPaneY - Tools.getScreenPixels(10);

        mTable = new Table();
        mTable.align(Align.center | Align.top);

        // On low-density screens the pane uses the default ScrollPane look rather than the shared
        // scroll style.
        if(Tools.isLowDensity()) {
            mPanel = new ScrollPane(mTable);
        } else {
            mPanel = new ScrollPane(mTable, Tools.getScrollPane());
        }

        mStage.addActor(mPanel);

        mPanel.setScrollingDisabled(true, false);
        mPanel.setFadeScrollBars(true);
        // The pane is inset 20 on each side, so its width is the stage width minus 40.
        mPanel.setBounds(Tools.getScreenPixels(20), mInitPaneY, mStage.getWidth() - Tools.getScreenPixels(40), mFinalPaneY);
        // Z index 50 keeps the pane below the modals, which update raises to 100.
        mPanel.setZIndex(50);
    }

    public void update(ArrayList<User> users) {
        mTable.reset();
        mTable.align(Align.center | Align.top);

        // These running coordinates only seed each card's bounds; the table's cells decide where
        // the cards finally sit.
        float currentY = mPanel.getY();
        float currentX = 0;
        float paddingRight = Tools.getScreenPixels(30);

        int j=1;

        for (final User user: users) {
            ImageButton ibUser = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("user_background")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("user_background_over")));
            TextureRegionDrawable imgTrd;
            // The stroke is pink only when the profile's gender string equals Gender.FEMALE's
            // name; any other value, including null, gives blue.
            String sex = Gender.FEMALE.toString().equals(user.profile.gender) ? "pink_stroke" : "blue_stroke";

            TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion(sex);
            Image imgAvatarBg = new Image(region);
            // The stroke is centred on the card, shifted 3 left, and inset 18 from the card's top.
            imgAvatarBg.setPosition(ibUser.getWidth()/2 - imgAvatarBg.getWidth()/2 - 3, ibUser.getHeight() - imgAvatarBg.getHeight() - Tools.getScreenPixels(18));

            TextureRegion avatarRegion = Tools.getAvatarRegion(user.profile);
            Image imgAvatar = new Image(avatarRegion);
            imgAvatar.setName("avatar");

            // The avatar is drawn 3 right of the stroke and scaled to 0.8.
            imgAvatar.setPosition(imgAvatarBg.getX() + Tools.getScreenPixels(3), imgAvatarBg.getY());
            imgAvatar.setScale(.8f);

            imgTrd = new TextureRegionDrawable(avatarRegion);
            // The User keeps the default avatar drawable until a loaded picture replaces it.
            user.avatarTextureRegion = imgTrd;

            if (user.profile.hasFacebook()) {
                loadFacebookImage(user, imgAvatar);
            }

            Image imgOrangeBg = new Image(AssetsHandler.getInstance().findRegion("orange_bar"));
            // The orange bar starts 5 left of the card and overlaps the bottom of the stroke by
            // 10.
            imgOrangeBg.setPosition(-Tools.getScreenPixels(5), imgAvatarBg.getY() - imgOrangeBg.getHeight() + Tools.getScreenPixels(10));

            Rank rank = RankUtils.getRankByPoints(user.profile.getTotalPoints());

            Group group = new Group();

            Level img = new Level(group, rank);
            float scaleLvlImage = 0.89f;
            // The badge group is placed at the card's right edge, just below the orange bar.
            group.setPosition(ibUser.getWidth() - img.getWidth()*scaleLvlImage/2 - Tools.getScreenPixels(10), imgOrangeBg.getY() - Tools.getScreenPixels(10));
            group.setScale(scaleLvlImage);

            Label lblName = new Label(user.profile.getFirstName(), mLblStyleName);
            // The 0.8640001 scale is shared by the name, "to", points, slash and flor labels, and
            // it is also used to estimate their scaled widths when placing them side by side.
            lblName.setFontScale(0.8640001f);
            lblName.setAlignment(Align.bottom, Align.center);
            lblName.setBounds(0, Tools.getScreenPixels(10), imgAvatar.getWidth(), imgAvatar.getHeight());
            // Names longer than the label width are cut short with an ellipsis.
            lblName.setEllipsis(true);

            if(Tools.isLowDensity()) {
                lblName.setY(lblName.getY() - Tools.getScreenPixels(6));
            }

            // The efficiency text is centred on the orange bar and shifted 7 right and 5 up.
            Label lblPoints = new Label(user.profile.getMultiplayerEficciency() + "%", mLblStyleEf);
            lblPoints.setPosition(imgOrangeBg.getX() + imgOrangeBg.getWidth()/2 - lblPoints.getWidth()/2 + Tools.getScreenPixels(7), imgOrangeBg.getY() + imgOrangeBg.getHeight()/2 - lblPoints.getHeight()/2 + Tools.getScreenPixels(5));

            Label lblTo = new Label(LanguagesManager.getInstance().getString("to"), mLblStyleName);
            // The settings row sits 35 above the name label.
            lblTo.setPosition(imgAvatarBg.getX() + 2, lblName.getY() + Tools.getScreenPixels(35));

            lblTo.setFontScale(0.8640001f);
            lblTo.setWidth(Tools.getScreenPixels(15));

            if(Tools.isLowDensity()) {
                lblPoints.setY(lblPoints.getY() + Tools.getScreenPixels(8));
                lblTo.setY(lblTo.getY() + Tools.getScreenPixels(6));
            }

            int points = user.profile.toThirty ? 30 : 15;

            Label lblPointsTo = new Label(String.valueOf(points), mLblStyleOrange);
            // Each label starts at the previous label's x plus its width times 0.864 plus a gap;
            // for example, a "to" width of 15 puts the points at lblTo.x + 12.96 + 8, if
            // getScreenPixels is 1:1.
            lblPointsTo.setPosition(lblTo.getX() + lblTo.getWidth()*0.8640001f + Tools.getScreenPixels(8), lblTo.getY());
            lblPointsTo.setFontScale(0.8640001f);
            lblPointsTo.setWidth(Tools.getScreenPixels(30));

            Label lblSlash = new Label("/", mLblStyleName);
            lblSlash.setFontScale(0.8640001f);
            lblSlash.setPosition(lblPointsTo.getX() + lblPointsTo.getWidth()*0.8640001f + Tools.getScreenPixels(6), lblTo.getY());
            lblSlash.setWidth(Tools.getScreenPixels(20));

            String withOrWithout = user.profile.flor ? LanguagesManager.getInstance().getString("with") : LanguagesManager.getInstance().getString("without");
            String flor = withOrWithout + " flor";

            Label lblFlor = new Label(flor, mLblStyleOrange);
            lblFlor.setFontScale(0.8640001f);
            lblFlor.setPosition(lblSlash.getX() + lblSlash.getWidth()*0.8640001f - Tools.getScreenPixels(2), lblTo.getY());
            lblFlor.setWidth(Tools.getScreenPixels(100));

            // Every decoration ignores touches so hits fall through to the card container's
            // listener.
            imgAvatar.setTouchable(Touchable.disabled);
            imgAvatarBg.setTouchable(Touchable.disabled);
            imgOrangeBg.setTouchable(Touchable.disabled);
            group.setTouchable(Touchable.disabled);
            lblName.setTouchable(Touchable.disabled);
            lblPoints.setTouchable(Touchable.disabled);
            lblTo.setTouchable(Touchable.disabled);
            lblPointsTo.setTouchable(Touchable.disabled);
            lblSlash.setTouchable(Touchable.disabled);
            lblFlor.setTouchable(Touchable.disabled);

            // The order of adding sets the drawing order: the button background first, then the
            // avatar, with the stroke, bar, badge and labels drawn on top of it.
            Group userContainer = new Group();
            userContainer.addActor(ibUser);
            userContainer.addActor(imgAvatar);
            userContainer.addActor(imgAvatarBg);
            userContainer.addActor(imgOrangeBg);
            userContainer.addActor(group);
            userContainer.addActor(lblName);
            userContainer.addActor(lblPoints);
            userContainer.addActor(lblTo);
            userContainer.addActor(lblPointsTo);
            userContainer.addActor(lblSlash);
            userContainer.addActor(lblFlor);

            // The extra 30 of width leaves room between neighbouring cards.
            userContainer.setBounds(currentX, currentY, ibUser.getWidth() + Tools.getScreenPixels(30), ibUser.getHeight());

            userContainer.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    callback.onCallback(user);
                }
            });

            // Portrait rows hold 3 cards and landscape rows hold 5.
            int cols = 3;

            if(mIsLandscape) {
                cols = 5;
            }

            // In portrait the cards at j = 3, 6, 9 close their rows, and the running x resets
            // while y drops by one card height.
            if (j % cols == 0) {
                mTable.add(userContainer).padBottom(Tools.getScreenPixels(15));
                mTable.row();

                currentX = 0;
                currentY -= userContainer.getHeight();
            } else {
                Cell cell = mTable.add(userContainer);
                cell.padRight(paddingRight);
                cell.padBottom(Tools.getScreenPixels(15));

                currentX += userContainer.getWidth();
            }

            j++;
        }

        // The modals are raised in the order listed; if a lookup fails, the catch ends the raising
        // at that point.
        try {
            ((Group) mStage.getRoot().findActor("loading_modal")).setZIndex(100);
            ((Group) mStage.getRoot().findActor("generic_modal")).setZIndex(100);
            ((Group) mStage.getRoot().findActor("waiting_modal")).setZIndex(100);
            ((Group) mStage.getRoot().findActor("denounce_modal")).setZIndex(100);
        } catch (Exception ex) {
            // modals may be missing from the stage
        }
    }

    /**
     * Skips the load when the avatar has more than 98 denounces or no cache exists. On a cache hit
     * it uses the cached picture at once; otherwise it downloads the picture in the background and
     * applies it later.
     */
    private void loadFacebookImage(final User user, final Image pImage) {
        try {
            if (user.profile.denouncesAvatar > 98) {
                LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + user.profile.facebookId);
                return;
            }

            if (LocalCache.imagesCache == null) return;

            TextureRegionDrawable trdImage = LocalCache.imagesCache.get(user.profile.facebookId);

            if (trdImage == null) {
                // The network fetch runs off the render thread so the UI does not block while it
                // waits.
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            String url = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);

                            if (Tools.isIOS() || Tools.isDesktop()) {
                                url = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);
                            }

                            final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(url));

                            // The texture region is built inside postRunnable so it is created on
                            // the render thread.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // The picture is cropped to the avatar image's unscaled size.
                                    TextureRegion textureRegion = ImageUtils.getCroppedTextureRegion(pixmap, (int) pImage.getWidth(), (int) pImage.getHeight());

                                    if (textureRegion == null) {
                                        return;
                                    }

                                    TextureRegionDrawable image = new TextureRegionDrawable(textureRegion);

                                    pixmap.dispose();

                                    user.avatarTextureRegion = image;
                                    pImage.setDrawable(image);

                                    // Later updates for the same facebookId take the cache-hit
                                    // path instead of downloading again.
                                    LocalCache.imagesCache.put(user.profile.facebookId, image);
                                }
                            });
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }.start();
            } else {
                // Each card gets its own drawable wrapping the cached one.
                TextureRegionDrawable cachedImage = new TextureRegionDrawable(trdImage);
                user.avatarTextureRegion = cachedImage;
                pImage.setDrawable(cachedImage);
            }
        } catch (Exception ex) {
        }
    }

    public void release() {
    }

}
