/*
 * Shows an enlarged square profile picture over an opaque black backdrop. show first applies any
 * cached drawable for the id so something appears at once, then downloads a larger image on a
 * background thread and swaps it in on the render thread. Tapping the backdrop or the picture
 * calls close, which also closes the loading overlay. The square side follows the stage width, or
 * the height in landscape, where the group is also scaled to 0.8.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.net.URL;

public class FbImageModal {

    public Callback<Object> callback;
    private Stage mStage;
    private Group mModalGroup;

    private boolean mIsShowing;
    private Image mAvatarImage;
    private Group mModal;

    private LoadingModal mLoadingScene;
    /**
     * Side length in pixels of the square picture; it is also sent as the requested width in the
     * download request.
     */
    private int SIZE;

    public FbImageModal(Stage pStage) {
        mStage = pStage;

        mModalGroup = new Group();
        float scale = 1;

        OverlayerActor overlay = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 1));
        ClickListener listener = new ClickListener() {
            public void clicked (InputEvent event, float x, float y) {
               close();
            }
        };
        overlay.addListener(listener);
        // For example, a 720x1280 portrait stage gives 720, and in landscape the stage height is
        // used instead.
        SIZE = (int)mStage.getWidth();
        if (Tools.isLandscape()) {
            scale = 0.8f;
            SIZE = (int)mStage.getHeight();
        }
        LogUtil.i("SIZE:" + SIZE);

        float modalX = mStage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2;
        // The group's origin sits at the stage center and the picture is offset by half its size,
        // so the picture is centered there and the landscape scale shrinks it around the screen
        // center.
        mModal = new Group();

        mModal.setPosition(modalX, modalY);
        mModal.setWidth(mStage.getWidth());
        mModal.setHeight(mStage.getWidth());

        mAvatarImage = new Image();
        mAvatarImage.setWidth(SIZE);
        mAvatarImage.setHeight(SIZE);
        mAvatarImage.setPosition(-mAvatarImage.getWidth()/2, -mAvatarImage.getHeight()/2);
        mAvatarImage.addListener(listener);

        mModal.addActor(mAvatarImage);

        mLoadingScene = new LoadingModal(mStage, LoadingModal.Type.MATCHES);

        mModal.setScale(scale);
        mModalGroup.addActor(overlay);
        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("generic_modal");

        mStage.addActor(mModalGroup);
        mModalGroup.setZIndex(300);
    }

    public void show(String fbId) {
        mIsShowing = true;
        mModalGroup.setVisible(true);

        // If nothing is cached, the image keeps whatever drawable it already had until the
        // download completes.
        TextureRegionDrawable drawable = LocalCache.imagesCache.get(fbId);

        if (drawable != null) {
            mAvatarImage.setDrawable(drawable);
        }

        loadBigAvatarFromFacebook(fbId);
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
        mLoadingScene.close();
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setZIndex(int index) {
        mModalGroup.setZIndex(index);
    }

    public void loadBigAvatarFromFacebook(final String pFacebookId) {
        LogUtil.i("loadBigAvatarFromFacebook: " + pFacebookId);

        // The network fetch runs off the render thread. Texture work is posted back with
        // postRunnable, because libGDX textures must be created on the GL thread.
        new Thread() {
            @Override
            public void run() {
                // SIZE is concatenated before formatting, so only the id fills the %s slot; for
                // example, id 123 with SIZE 720 requests a width of 720 for that id.
                String facebookUrl = String.format("https://graph.facebook.com/%s/picture?width=" + SIZE, pFacebookId);

                try {
                    final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(facebookUrl));

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            if (pixmap != null) {
                                // The image is cropped to its current size, and the pixmap is
                                // disposed straight afterwards, so the cropped region must not
                                // keep depending on it.
                                TextureRegion croppedTextureRegion = ImageUtils.getCroppedTextureRegion(pixmap, (int)mAvatarImage.getWidth(), (int)mAvatarImage.getHeight());
                                pixmap.dispose();

                                mAvatarImage.setDrawable(new TextureRegionDrawable(croppedTextureRegion));
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * The loading overlay is raised after the modal so it stays drawn above it.
     */
    public void toFront() {
        mModalGroup.toFront();
        mLoadingScene.toFront();
    }
}
