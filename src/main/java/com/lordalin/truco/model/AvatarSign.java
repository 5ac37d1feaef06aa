/*
 * An Image actor that adds itself to the given stage and shows an avatar texture named
 * "<base>_<sign>", with the sign lowercased. doSign shows a sign and then, through a 0.5-second
 * action on the stage, switches back to IDLE. The TextureRegion constructor shows the region it is
 * given, but later sign changes look up regions under the fixed base "avatar_male_one".
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import com.lordalin.truco.enums.Sign;
import com.lordalin.truco.utils.AssetsHandler;

public class AvatarSign extends Image {

    private final Stage mStage;
    public Sign sign = Sign.IDLE;
    private final String mRegionBase;

    public AvatarSign(Stage stage, TextureRegion region) {
        // Scaling.stretch fills the actor's bounds, and align 1 centres the drawable.
        super(new TextureRegionDrawable(region), Scaling.stretch, 1);
        mRegionBase = "avatar_male_one";
        mStage = stage;
        mStage.addActor(this);
    }

    public AvatarSign(final Stage stage, String region) {
        super(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
                region + "_" + Sign.IDLE.toString().toLowerCase())), Scaling.stretch, 1);
        mStage = stage;
        mRegionBase = region;
        mStage.addActor(this);
    }

    public void doSign(final Sign signArg) {
        sign = signArg;
        updateSign();
        DelayAction delay = Actions.delay(0.5f);
        RunnableAction runnable = Actions.run(new Runnable() {
            @Override
            public void run() {
                sign = Sign.IDLE;
                updateSign();
            }
        });
        // Each call schedules its own revert, so a sign made within 0.5 s of an earlier one is
        // reset to IDLE when the earlier delay ends.
        mStage.addAction(Actions.sequence(delay, runnable));
    }

    /**
     * Shows the given sign without changing the sign field, so the next updateSign() or revert
     * goes back to the field's sign.
     */
    public void updateSign(Sign signArg) {
        setDrawable((new TextureRegionDrawable(AssetsHandler.getInstance().
                findRegion(mRegionBase + "_" + signArg.toString().toLowerCase()))));
    }

    public void updateSign() {
        setDrawable((new TextureRegionDrawable(AssetsHandler.getInstance().
                findRegion(mRegionBase + "_" + sign.toString().toLowerCase()))));
    }
}
