/*
 * Plays a Spine skeleton as a scene2d actor, rendering it through its own PolygonSpriteBatch
 * between an end and a begin of the stage batch. The constructor parses the skeleton JSON with
 * attachments from the given atlases, registers crossfade mixes and starts one animation on track
 * 0. Each act advances the animation and refreshes the bounding polygons and a hit rectangle; each
 * draw copies the actor's stage position, rotation, scale and flips onto the skeleton before
 * posing and rendering it. Most helpers act on track 0 only.
 */
package com.lordalin.truco.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;
import com.lordalin.truco.model.AnimationMix;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.MultiAtlasAttachmentLoader;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationState.AnimationStateAdapter;
import com.esotericsoftware.spine.AnimationState.AnimationStateListener;
import com.esotericsoftware.spine.AnimationState.TrackEntry;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonMeshRenderer;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;

import java.util.HashMap;

public class SpineActor extends Actor {

	/**
	 * Static, so one map is shared by every instance and clearCache empties it for all of them.
	 */
	private static HashMap<String, SkeletonData> mCache = new HashMap<String, SkeletonData>();
	
	protected Skeleton mSpineSkeleton;
	protected AnimationState mAnimationState;
	
	private SkeletonMeshRenderer mSkeletonRenderer;
	private PolygonSpriteBatch mPolygonBatch;
	private ShapeRenderer shapeRenderer;
	
	/**
	 * Hit rectangle centred horizontally on the actor's x, rebuilt by act from size times scale.
	 */
	private Rectangle mRectBounds;
	private SkeletonBounds mSkeletonBounds;

	private boolean mFlipY;
	private boolean mFlipX;
	
	/**
	 * While true, act returns at once: animation, bounds and actor actions all freeze, but draw
	 * keeps rendering the last pose.
	 */
	private boolean mPause;
	
	private boolean mEnableMask = false;
	
	public SpineActor(String pSkeleton, String pAnimationName, TextureAtlas... pTextureAtlases) {
		this(pSkeleton, pAnimationName, 1.0f, false, new Array<AnimationMix>(), pTextureAtlases);
	}
	
	public SpineActor(String pSkeleton, String pAnimationName, float pScale, boolean pLoop, TextureAtlas... pTextureAtlases) {
		this(pSkeleton, pAnimationName, pScale, pLoop, new Array<AnimationMix>(),  pTextureAtlases);
	}

	public SpineActor(String pSkeleton, String pAnimationName, float pScale, boolean pLoop, Array<AnimationMix> pMixes, TextureAtlas... pTextureAtlases) {
		super();
		mRectBounds = new Rectangle();
		mSkeletonBounds = new SkeletonBounds();
		mPolygonBatch = new PolygonSpriteBatch();
		shapeRenderer = new ShapeRenderer();
		
		// setScale has to precede readSkeletonData, since Spine applies the scale to bone and
		// attachment values while parsing.
		SkeletonJson json = new SkeletonJson(new MultiAtlasAttachmentLoader(pTextureAtlases));
		json.setScale(pScale);
		
		SkeletonData skeletonData = json.readSkeletonData(Gdx.files.internal(pSkeleton));

		mSkeletonRenderer = new SkeletonMeshRenderer();
		mSpineSkeleton = new Skeleton(skeletonData);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();
		
		AnimationStateData animationStateData = new AnimationStateData(skeletonData);
		// Each AnimationMix sets the crossfade time from one named animation to another; unlisted
		// pairs use the state data's default mix.
		for (AnimationMix mixDuration : pMixes) {
			animationStateData.setMix(mixDuration.from, mixDuration.to, mixDuration.duration);
		}
		
		mAnimationState = new AnimationState(animationStateData);
		mAnimationState.setAnimation(0, pAnimationName, pLoop);
		mAnimationState.setTimeScale(1f);

	}
	
	@Override
	public void act(float delta) {
		if (mPause){
			return;
		}
		// Bounds update before the animation advances, so they hold the world vertices from the
		// pose applied in the last draw.
		updateRectBounds();
		mSkeletonBounds.update(mSpineSkeleton, true);
		// Uses the global frame delta, not the act argument; setTimeScale is what changes playback
		// speed.
		mAnimationState.update(Gdx.graphics.getDeltaTime());
		super.act(delta);
	}

	/**
	 * Fills the bounding polygons into the depth buffer only, with colour writes off, then
	 * restores colour writes and leaves depth testing on with LEQUAL for the skeleton drawn next;
	 * draw turns depth testing off afterwards.
	 */
	private void drawMask(Batch batch) {
		
		Gdx.gl.glDepthFunc(GL20.GL_LESS);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

		Gdx.gl.glDepthMask(true);
		Gdx.gl.glColorMask(false, false, false, false);
		
		shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		shapeRenderer.begin(ShapeType.Filled);
		shapeRenderer.setColor(1, 0, 0, 0.5f);

		for (FloatArray polygon : mSkeletonBounds.getPolygons()) {

			final ShortArray trianglesArray = new EarClippingTriangulator().computeTriangles(polygon);

			Vector2 p1 = new Vector2();
			Vector2 p2 = new Vector2();
			Vector2 p3 = new Vector2();

			// Each triple of indices is one triangle; index t reads x at 2t and y at 2t+1 of the
			// flat vertex list, so index 3 reads floats 6 and 7.
			for (int i = 0; i < trianglesArray.size; i += 3) {
				final short t1 = trianglesArray.get(i);
				final short t2 = trianglesArray.get(i + 1);
				final short t3 = trianglesArray.get(i + 2);
				p1.set(polygon.get(t1 * 2), polygon.get(t1 * 2 + 1));
				p2.set(polygon.get(t2 * 2), polygon.get(t2 * 2 + 1));
				p3.set(polygon.get(t3 * 2), polygon.get(t3 * 2 + 1));

				shapeRenderer.triangle(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
			}
		}

		shapeRenderer.end();
		
		Gdx.gl.glColorMask(true, true, true, true);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		
	}
	
	@Override
	public void draw(Batch pBatch, float pParentAlpha) {
		
		// The stage batch is ended so its queued sprites flush before the skeleton draws through
		// the separate polygon batch, and reopened at the end so later actors still draw in order.
		pBatch.end();
		if (mEnableMask){
			drawMask(pBatch);
		}
		
		mPolygonBatch.setProjectionMatrix(pBatch.getProjectionMatrix());
		mPolygonBatch.begin();
		
		// Placing the skeleton at the actor origin in stage coordinates carries parent group
		// offsets; rotation and scale are copied onto the root bone instead of a batch transform.
		Vector2 pos = localToStageCoordinates(new Vector2(0, 0));
		Bone rootBone = mSpineSkeleton.getRootBone();
		rootBone.setRotation(getRotation());
		rootBone.setScaleX(getScaleX());
		rootBone.setScaleY(getScaleY());
		
		mSpineSkeleton.setX(pos.x);
		mSpineSkeleton.setY(pos.y);
		mSpineSkeleton.setFlipX(mFlipX);
		mSpineSkeleton.setFlipY(mFlipY);
		
		// Bones are posed by apply, then updateWorldTransform computes the world vertices the
		// renderer draws and the next act reads into the bounds.
		mAnimationState.apply(mSpineSkeleton);
		
		// Hay que calcular todo cuando se ponen estas cosas

		mSpineSkeleton.updateWorldTransform();
		mSkeletonRenderer.draw(mPolygonBatch, mSpineSkeleton);
		
		mPolygonBatch.end();
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		
		pBatch.begin();
	}
	
	@Override
	public Actor hit(float x, float y, boolean touchable) {
		
		if (touchable && this.getTouchable() != Touchable.enabled) {
			return null;
		}
		
		// SkeletonBounds holds stage positions, so the point is converted first; the cheap AABB
		// test gates the per-polygon test.
		Vector2 pos = localToStageCoordinates(new Vector2(x, y));
		if (mSkeletonBounds.aabbContainsPoint(pos.x, pos.y)){
			BoundingBoxAttachment attachment = mSkeletonBounds.containsPoint(pos.x, pos.y);
			if (attachment != null){
				return this;
			}
		}
		
		// Fallback rectangle in local coordinates, shifted by half the width since it is centred
		// on x: width 100 accepts x from -50 to just under 50, and y from 0 to just under the
		// height. With zero size it never matches.
		if ((x + mRectBounds.width/2)>=0 && (x + mRectBounds.width/2)<mRectBounds.width 
			&& y>=0 && y<mRectBounds.height){
			return this;
		}
		return null;
	}
	
	private void updateRectBounds(){
		// Rotation is ignored; e.g. size 100 by 40 at scale 2 gives a 200 by 80 box spanning x
		// minus 100 to x plus 100, from y upward.
		float w = getWidth() * getScaleX();
		float h = getHeight() * getScaleY();
		mRectBounds.x = getX() - w/2;
		mRectBounds.y = getY();
		mRectBounds.width = w;
		mRectBounds.height = h;
	}
	
	public void setPause(boolean pPause){
		mPause = pPause;
	}
	
	public void setFlipX(boolean pFlip){
		mFlipX = pFlip;
	}
	
	public void setFlipY(boolean pFlip){
		mFlipY = pFlip;
	}
	
	public boolean isPause(){
		return mPause;
	}
	
	public boolean isFlipX(){
		return mFlipX;
	}
	
	public boolean isFlipY(){
		return mFlipY;
	}
	
	public void setTimeScale(float pTimeScale){
		mAnimationState.setTimeScale(pTimeScale);
	}
	
	public void setTime(float pTime){

		// Seeks track 0 only; with no current entry it just logs.
		TrackEntry current = mAnimationState.getCurrent(0);
		if (current != null) {
			current.setTrackTime(pTime);
		} else {
			LogUtil.i("TrackEntry is null");
		}
	}
	
	public float getTime(){

		TrackEntry current = mAnimationState.getCurrent(0); 
		if (current != null){
			return current.getTrackTime();
		}
		
		return 0f;
	}
	
	/**
	 * Colour lives on the skeleton, so alpha and colour actions, which modify getColor, tint the
	 * skeleton.
	 */
	public void setColor(Color pColor){
		mSpineSkeleton.getColor().set(pColor);
	}
	
	public Color getColor(){
		return mSpineSkeleton.getColor();
	}
	
	/**
	 * Precondition: track 0 must hold an entry, since getCurrent(0) is used without a null check.
	 */
	public void reset(){
		mAnimationState.getCurrent(0).setTrackTime(0f);
	}
	
	public void setEnableMask(boolean pConfig){
		mEnableMask = pConfig;
	}
	
	public void setSkin(String pSkinName) {
		if (mSpineSkeleton.getData().findSkin(pSkinName) != null){
			mSpineSkeleton.setSkin(pSkinName);
		}
	}

	public void setAnimation(int pTrackIndex, String pAnimationName, boolean pLoop) {
		mAnimationState.setAnimation(pTrackIndex, pAnimationName, pLoop);
		// Resetting to the setup pose drops bone and slot values the previous animation left
		// behind, which the new one may not key.
		mSpineSkeleton.setToSetupPose();
	}
	
	public void setAnimation(String pAnimationName, boolean pLoop) {
		setAnimation(0, pAnimationName, pLoop);
	}

	public void setAnimation(String pAnimationName, boolean pLoop, final Callback<String> pEventCallback) {
		
		// Passes each event's name, or the text complete when the entry finishes a loop or its
		// run, to the callback; start and end do nothing.
		AnimationStateListener mCallback = new AnimationStateAdapter() {

			@Override
			public void event(TrackEntry trackIndex, Event event) {
				if (pEventCallback != null){
					String callbackText = event.getData().getName();
					pEventCallback.onCallback(callbackText);
				}
			}

			@Override
			public void complete(TrackEntry trackIndex) {
				if (pEventCallback != null){
					pEventCallback.onCallback("complete");
				}
			}

			@Override
			public void start(TrackEntry trackIndex) {
			}

			@Override
			public void end(TrackEntry trackIndex) {
			}
			
		};
		
		setAnimation(pAnimationName, pLoop, mCallback);
	}

	public void setAnimation(String pAnimationName, boolean pLoop, AnimationStateListener pCallback) {
		setAnimation(0, pAnimationName, pLoop);
		// The listener sits on this track 0 entry only, so it stops firing once another animation
		// replaces the entry.
		mAnimationState.getCurrent(0).setListener(pCallback);
	}
	
	public void addAnimation(String pAnimationName, boolean pLoop, float delay) {
		mAnimationState.addAnimation(0, pAnimationName, pLoop, delay);
	}

	public void clearTrack(int pTrack){
		mAnimationState.clearTrack(pTrack);
	}
	
	public String getAnimationName(){
		TrackEntry currAnim = mAnimationState.getCurrent(0); 
		if (currAnim != null){ 
			return currAnim.getAnimation().getName();
		}
		
		return "";
	}
	
	public void addListener(AnimationStateListener pCallback){
		// State-wide listener: it stays across all tracks and every later animation, unlike the
		// per-entry one from setAnimation.
		mAnimationState.addListener(pCallback);
	}
	
	public void addListener(final Callback<String> pEventCallback){
		mAnimationState.addListener(new AnimationStateAdapter() {
			
			@Override
			public void start(TrackEntry trackIndex) {
			}
			
			@Override
			public void event(TrackEntry trackIndex, Event event) {
				if (pEventCallback != null){
					String callbackText = event.getData().getName();
					pEventCallback.onCallback(callbackText);
				}
				
			}
			
			@Override
			public void end(TrackEntry trackIndex) {
			}
			
			@Override
			public void complete(TrackEntry trackIndex) {
				if (pEventCallback != null){
					pEventCallback.onCallback("complete");
				}
				
			}
			
		});
	}
	
	public Rectangle getBounds() {
		return mRectBounds;
	}
	
	public SkeletonBounds getSkeletonBounds(){
		return mSkeletonBounds;
	}
	
	public Bone findBone(String pName){
		return mSpineSkeleton.findBone(pName);
	}
	
	public Slot findSlot(String pName){
		return mSpineSkeleton.findSlot(pName);
	}

	
	public void setAttachment(String pSlotName, String pAttachmentName) {
		mSpineSkeleton.setAttachment(pSlotName, pAttachmentName);
	}

	public void paintAllSlots(Color pColor) {
		for (Slot slot : mSpineSkeleton.getSlots()){
			slot.getColor().set(pColor);
		}
		
	}
	
	/**
	 * Frees only the batch and shape renderer created here; skeleton data and atlases are not
	 * freed by this call.
	 */
	public void dispose() {
		mPolygonBatch.dispose();
		shapeRenderer.dispose();
	}

	public static void clearCache() {
		mCache.clear();
	}

}
