/*
 * Draws a looping Spine animation named "loading" as a scene2d Group. The constructor reads the
 * skeleton JSON named by action against a loading atlas that the asset manager must already hold.
 * Each draw advances the animation by the frame delta, places the root bone at the actor's
 * position less its origin, renders the skeleton, and then draws any child actors.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class LoadingActor extends Group {

	private Skeleton mSpineSkeleton;
	private SkeletonRenderer mSkeletonRenderer;
	private AnimationState mAnimationState;

	public LoadingActor(String action) {

		// AssetManager.get only returns assets that are already loaded, so this atlas must be
		// queued and finished before the actor is made.
		TextureAtlas atlasSpine = AssetsHandler.getInstance().assetManager.get("gfx/" + Tools.getDefFolder() + "loading.txt");
		SkeletonJson skeletonJson = new SkeletonJson(atlasSpine);

		String jsonPath = "gfx/" + Tools.getDefFolder() + "spine/" + action + ".json";
		// The scale must be set before readSkeletonData, because the JSON reader applies it while
		// reading bone and attachment data.
		skeletonJson.setScale(Tools.getScreenPixels(1.2f));

		mSkeletonRenderer = new SkeletonRenderer();
		SkeletonData ske = skeletonJson.readSkeletonData(Gdx.files.internal(jsonPath));
		mSpineSkeleton = new Skeleton(ske);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();

		AnimationStateData stateData = new AnimationStateData(ske);
		mAnimationState = new AnimationState(stateData);
		// Track 0 loops the "loading" animation with no end.
		mAnimationState.setAnimation(0, "loading", true);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {

		// Time advances only while the actor is drawn, so the animation pauses while the actor is
		// not drawn.
		mAnimationState.update(Gdx.graphics.getDeltaTime());
		float originx = this.getX() - this.getOriginX();
		float originy = this.getY() - this.getOriginY();
		Bone root = mSpineSkeleton.getRootBone();
		root.setX(originx);
		root.setY(originy);
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();
		mSkeletonRenderer.draw(batch, mSpineSkeleton);

		// Children are drawn after the skeleton, so they appear on top of it.
		super.draw(batch, parentAlpha);
	}
}
