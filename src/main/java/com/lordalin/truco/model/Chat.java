/*
 * Builds and runs an in-match chat panel on a scene2d Stage. The panel has a background column, a
 * row of preference toggles, a bottom strip with the text input, send button and emoticon buttons,
 * and a stack of message bubbles. The constructor chooses every size and offset from three
 * conditions: landscape, 2vs2 mode and mIpadConditions. sendMessage and the public add*Bubble
 * methods build styled TextButtons that all end in addBubble, which places each new bubble at
 * mInitBubbleY, lifts the older ones and trims the list. shrinkChat/enlargeChat and their 2vs2
 * twins slide the bottom strip and body for the on-screen keyboard, keeping mShrinked and
 * mInitBubbleY in step. Preferences under "PREFS_TRUCO" are read and written by the constructor,
 * the click listeners, updateChatStatus and updateMic.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.enums.Emoticon;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ListenersUtil;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Owns one Group added to the stage, plus the bubble lists; every layout value is computed once in
 * the constructor and later only changed by the shrink/enlarge animations.
 */
public class Chat {

	private Match mMatch;
	private Group mGroup;
	private TextField mTextField;
    /**
     * Bubbles shown outside 2vs2, oldest at index 0; moveBubblesUp removes index 0 once the list
     * grows past mMaxBubbles.
     */
    private ArrayList<TextButton> mBubbles;
    /**
     * 2vs2 counterpart of mBubbles: each entry is a Group holding a bubble and an optional speaker
     * label, trimmed the same way by moveBubblesUp22.
     */
    private ArrayList<Group> mBubbles22;
    private boolean mIsLandscape;
    /**
     * Cap shared by both bubble lists: 8 in landscape, 15 in portrait.
     */
    private int mMaxBubbles;
    private Label.LabelStyle mLblStyle;

	/**
	 * Horizontal scale of the panel images; ends up 1, 1.1, 0.5 or 0.8 depending on orientation
	 * and mode, and getWidth and bubble x positions depend on it.
	 */
	private float mScaleX;
	/**
	 * Vertical scale of the bottom images and bubbles: 1 in portrait 1vs1, otherwise 0.75.
	 */
	private float mScaleY;
	private Image mBkgBottomImage;
	private Image mBkgBodyImage;
	private TextButton.TextButtonStyle mStyleBubbleUser;
	private TextButton.TextButtonStyle mStyleRealBubbleUser;
	private TextButton.TextButtonStyle mStyleBubbleOpponent;
	private TextButton.TextButtonStyle mStyleRealBubbleOpponent;
	/**
	 * Stage height, except in portrait 2vs2 where it and mWidth are swapped; the shrink/enlarge
	 * midpoints and hide() use these values.
	 */
	private float mHeight;
	private float mWidth;
	private TextField.TextFieldStyle mStyle;
	/**
	 * Horizontal scale of the input image, also used to size the hint label and place the send
	 * button: 1.0, 1.1, 0.4 (2vs2) or 0.7 (mIpadConditions).
	 */
	private float mInputScale;
	private Image mEmoticonBackground;
	private Group mBottomChatGroup;
	/**
	 * Resting y of mBottomChatGroup, captured before any shrink; every enlarge animates the group
	 * back to this value.
	 */
	private float mBaseY;
	private TextButton mButton;
	/**
	 * Time of the last sendMessage call; it starts at 0, so the first message's diff is the full
	 * epoch time and passes every rate check.
	 */
	private long mLastMessageTime;
	private Label mHintLabel;
	private Stage mStage;
	private NotificationsBar mNotificationBar;
	/**
	 * Y at which the next bubble is created; recomputed by each shrink/enlarge so new bubbles
	 * appear above the bottom strip wherever it currently sits.
	 */
	private float mInitBubbleY;
	/**
	 * True while the bottom strip is raised for the keyboard; the shrink methods toggle on it, and
	 * bubble builders add a 60px lift when it is set in portrait.
	 */
	private boolean mShrinked;
	/**
	 * The four public callbacks are invoked from click listeners without a null check, so the
	 * owner must assign each before its button can be clicked.
	 */
	public Callback<Object> callback;
	public Callback<Object> callbackKeyboard;
	public Callback<Object> notifCallback;
	public Callback<Object> menuCallback;
	private boolean mIsShowing;
	/**
	 * True only when the aspect ratio is not kept, the screen is landscape and the mode is not
	 * 2vs2; it never holds together with 2vs2, so their branches below never both apply.
	 */
	private boolean mIpadConditions;
	/**
	 * One-shot speaker for the next 2vs2 bubble: addBubble22 labels the bubble with this user's
	 * first name and then resets it to null.
	 */
	public User chater;

	/**
	 * Builds the whole panel; the order matters because later positions are computed from earlier
	 * actors' coordinates, and addTextField and updateChatStatus need mBottomChatGroup, mButton
	 * and the styles to exist first.
	 */
	public Chat(Stage pStage, final Match pMatch, NotificationsBar pNotificationBar) {
		mNotificationBar = pNotificationBar;
		// In 2vs2 the notification bar is asked to shift its coordinates before the panel is laid
		// out.
		if (Tools.is2vs2(pMatch.mode)) {
			mNotificationBar.accomodateCoordinates();
		}
		mStage = pStage;
		mMatch = pMatch;
		Preferences pref = Gdx.app.getPreferences("PREFS_TRUCO");
		mGroup = new Group();
		mGroup.setName("chat_group");
		mBubbles = new ArrayList<>();
		mBubbles22 = new ArrayList<>();
		mIsLandscape = Tools.isLandscape();
		// Example: landscape 1vs1 on a screen where keepAspectRatio() is false gives true; any
		// portrait or 2vs2 case gives false.
		mIpadConditions = !Tools.keepAspectRatio() && mIsLandscape && !Tools.is2vs2(mMatch.mode);
		mMaxBubbles = mIsLandscape ? 8 : 15;
		mLblStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone"), Color.WHITE);
		mScaleX = 1;
		mScaleY = 1;
		float yScale = 1;
		// yScale applies only to the top bar image; the bottom and body images use mScaleY.
		if (mIsLandscape || Tools.is2vs2(pMatch.mode)) {
			mScaleX = 1.1f;
			mScaleY = 0.75f;
			yScale = 0.5f;
		}
		Image bkgTopImage = new Image(AssetsHandler.getInstance().findRegion("bkg_top"));
		mBkgBottomImage = new Image(AssetsHandler.getInstance().findRegion("bkg_bottom"));
		// Overriding act makes a failing action report an error event and drop all actions, so one
		// bad action does not throw again on every frame; the bubble buttons below use the same
		// guard.
		mBkgBodyImage = new Image(AssetsHandler.getInstance().findRegion("bkg_body")) {
			@Override
			public void act(float delta) {
				try {
				super.act(delta);
				} catch (Exception e) {
					ScreenManager.getPlatformUtils().trackEvent(
							TrackerEnum.GAMEPLAY.toString(), 
							"ERRORS", 
					"act() || Actor is: " + getName());
					clearActions();
				}
			}
		};
		// These two overrides never both apply, since mIpadConditions excludes 2vs2; landscape
		// 1vs1 with the flag set goes 1.1 then 0.80.
		if (Tools.is2vs2(mMatch.mode)) {
			mScaleX = 0.50f;
		}
		if (mIpadConditions) {
			mScaleX = 0.80f;
		}
		mBkgBodyImage.setName("mBkgBodyImage");
		bkgTopImage.setScaleX(mScaleX);
		mBkgBottomImage.setScaleX(mScaleX);
		mBkgBodyImage.setScaleX(mScaleX);
		bkgTopImage.setScaleY(yScale);
		mBkgBottomImage.setScaleY(mScaleY);
		mBkgBodyImage.setScaleY(mScaleY);
		// The group width is the scaled top-bar width, and the group x below is derived from it.
		mGroup.setWidth(bkgTopImage.getWidth() * mScaleX);
		ImageButton arrowButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance()
				.findRegion("arrow")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
						"arrow_over")));
		// The back arrow is only used in portrait 1vs1, where the panel slides in from the right.
		if (mIsLandscape || Tools.is2vs2(pMatch.mode)) {
			arrowButton.setVisible(false);
		}
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
		// Border insets are given in screen pixels so the bubble corners keep their size across
		// densities; the opponent patches below mirror the left and right insets (50/40 instead of
		// 40/50).
		NinePatch patchLeft = new NinePatch(AssetsHandler.getInstance().findRegion("bubble_user"), (int) Tools
				.getScreenPixels(40), (int) Tools.getScreenPixels(50), (int) Tools.getScreenPixels(20),
				(int) Tools.getScreenPixels(30));
		NinePatch patchRight = patchLeft;
		NinePatch patchFromLogin = new NinePatch(AssetsHandler.getInstance().findRegion("bubble_opponent"),
				(int) Tools.getScreenPixels(50), (int) Tools.getScreenPixels(40),
				(int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(30));
		NinePatch patchRealFromLogin = new NinePatch(AssetsHandler.getInstance().findRegion(
				"bubble_real_opponent"), (int) Tools.getScreenPixels(50), (int) Tools.getScreenPixels
				(40), (int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(30));
		NinePatch patchRealLeft = new NinePatch(AssetsHandler.getInstance().findRegion("bubble_real_user"),
				(int) Tools.getScreenPixels(40), (int) Tools.getScreenPixels(50),
				(int) Tools.getScreenPixels(20), (int) Tools.getScreenPixels(30));
		// The same drawable serves as up, down and checked, so a bubble looks the same when
		// tapped.
		mStyleBubbleUser = new TextButton.TextButtonStyle(new NinePatchDrawable(patchLeft),
				new NinePatchDrawable(patchLeft), new NinePatchDrawable(patchLeft), font);
		mStyleBubbleUser.fontColor = Color.DARK_GRAY;
		mStyleRealBubbleUser = new TextButton.TextButtonStyle(new NinePatchDrawable(patchRealLeft),
				new NinePatchDrawable(patchRealLeft), new NinePatchDrawable(patchRealLeft), font);
		mStyleRealBubbleUser.fontColor = Color.DARK_GRAY;
		mStyleBubbleOpponent = new TextButton.TextButtonStyle(new NinePatchDrawable(patchFromLogin),
				new NinePatchDrawable(patchFromLogin), new NinePatchDrawable(patchFromLogin), font);
		mStyleBubbleOpponent.fontColor = Color.DARK_GRAY;
		mStyleRealBubbleOpponent = new TextButton.TextButtonStyle(new NinePatchDrawable(patchRealFromLogin),
				new NinePatchDrawable(patchRealFromLogin), new NinePatchDrawable(patchRealFromLogin), font);
		mStyleRealBubbleOpponent.fontColor = Color.DARK_GRAY;
		mBkgBodyImage.setPosition(0, BaseMenu.BASE_Y - Tools.getScreenPixels(20));
		// Converts the screen origin to stage coordinates; x and y take this offset only in
		// portrait 2vs2 and use it to shift the group and the first-bubble y.
		Vector3 coord = new Vector3(0, 0, 0);
		//ask camera to unproject those coordinates
		mStage.getCamera().unproject(coord);
		mHeight = mStage.getHeight();
		mWidth = mStage.getWidth();
		float y = 0;
		float x = 0;
		// Portrait 2vs2 swaps mWidth and mHeight, so every later use of them treats the stage's
		// height as the width.
		if (!mIsLandscape && Tools.is2vs2(pMatch.mode)) {
			y = coord.y;
			x = coord.x;
			mHeight = mStage.getWidth();
			mWidth = mStage.getHeight();
		}
		mBkgBottomImage.setPosition(Tools.getScreenPixels(49), BaseMenu.BASE_Y - Tools.getScreenPixels(33));
		bkgTopImage.setPosition(Tools.getScreenPixels(75), mHeight - bkgTopImage.getHeight() * mScaleY);
		mBkgBottomImage.setTouchable(Touchable.disabled);
		// Landscape, 2vs2 and mIpadConditions share one left shift, then 2vs2 and mIpadConditions
		// shift the bottom and top images further.
		if (mIsLandscape || Tools.is2vs2(mMatch.mode) || mIpadConditions) {
			mBkgBottomImage.setX(mBkgBottomImage.getX() - Tools.getScreenPixels(55));
			bkgTopImage.setPosition(Tools.getScreenPixels(21), mHeight / 2 + Tools.getScreenPixels(196));
			mBkgBodyImage.setX(mBkgBodyImage.getX() - Tools.getScreenPixels(60));
			if (Tools.is2vs2(mMatch.mode) || mIpadConditions) {
				mBkgBottomImage.setPosition(mBkgBottomImage.getX() - Tools.getScreenPixels(29),
						mBkgBottomImage.getY() - Tools.getScreenPixels(8));
				if (mIpadConditions) {
					mBkgBottomImage.setX(mBkgBottomImage.getX() + Tools.getScreenPixels(15));
				}
				bkgTopImage.setX(bkgTopImage.getX() - Tools.getScreenPixels(43));
			}
		}
		BitmapFont helveticaFont = AssetsHandler.getInstance().findBitmapFont("helvetical");
		mStyle = new TextField.TextFieldStyle();
		mStyle.font = helveticaFont;
		mStyle.fontColor = Color.DARK_GRAY;
		mStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
		// Centres the arrow vertically in the space between BaseMenu.BASE_Y and the top of the
		// panel, then adds BASE_Y back as the base.
		arrowButton.setPosition(Tools.getScreenPixels(20), (mHeight - BaseMenu.BASE_Y) / 2 - bkgTopImage.getHeight() / 2 + BaseMenu.BASE_Y);
		arrowButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent arg0, float arg1, float arg2) {
				Tools.playGenericClick();
				// hide() runs first so the slide-out starts before the owner's callback reacts.
				hide();
				callback.onCallback(null);
			}
		});
		// In portrait 1vs1 the group is parked at x = mWidth, just off the right edge; show() and
		// hide() then slide it in and out along x.
		if (mIsLandscape) {
			mGroup.setPosition(mWidth - mGroup.getWidth() + Tools.getScreenPixels(30), Tools.getScreenPixels(130));
		} else if (Tools.is2vs2(mMatch.mode)) {
			mGroup.setPosition(x + mWidth - mGroup.getWidth() + Tools.getScreenPixels(30), 
					Tools.getScreenPixels(130) + y);
		} else {
			mGroup.setPosition(mWidth, 0);
		}
		// Stretches the body so it spans from BaseMenu.BASE_Y to the panel top, replacing the
		// mScaleY set earlier.
		mBkgBodyImage.setScaleY((mHeight - BaseMenu.BASE_Y) / mBkgBodyImage.getHeight());
		mGroup.addActor(mBkgBodyImage);
		mGroup.addActor(bkgTopImage);
		mGroup.addActor(arrowButton);
		// The icon reflects the stored preference at construction; the click listener swaps it
		// afterwards.
		String orejeo = "orejeo_off";
		if (pref.getBoolean("prefs_orejeo", false)) {
			orejeo = "orejeo_on";
		}
		ImageButton orejeoBtn = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(orejeo)), new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(orejeo)));
		// Toggles the stored flag and mirrors it into the static INIT_OREJEO of the screen class
		// that matches the mode; the notification is shown only when switching on, and flush
		// persists the change before the icon is rebuilt.
		orejeoBtn.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				String btnOrejeo = "orejeo_";
				Preferences pref = Gdx.app.getPreferences("PREFS_TRUCO");
				if (pref.getBoolean("prefs_orejeo", false)) {
					pref.putBoolean("prefs_orejeo", false);
					btnOrejeo += "off";
					if (Tools.is2vs2(mMatch.mode)) {
						Gameplay2vs2Screen.INIT_OREJEO = false;
					} else {
						GameplayScreen.INIT_OREJEO = false;
					}
				} else {
					pref.putBoolean("prefs_orejeo", true);
					btnOrejeo += "on";
					if (Tools.is2vs2(mMatch.mode)) {
						Gameplay2vs2Screen.INIT_OREJEO = true;
					} else {
						GameplayScreen.INIT_OREJEO = true;
					}
					// Notify user
					mNotificationBar.show(Tools.getString("orejeo_notification"), 2);
				}
				pref.flush();
				TextureRegionDrawable upRegion = new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion(btnOrejeo));
				TextureRegionDrawable downRegion = new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion(btnOrejeo));
				((ImageButton)event.getListenerActor()).setStyle(
						new ImageButton.ImageButtonStyle(null, null, null, upRegion, downRegion, null));
			}
		});
		// Chat
		boolean empty = pref.getBoolean("prefs_chat", true);
		// The blocked state is read once here and captured by the chat button listener; later
		// changes to this preference are not seen by that listener.
		boolean blocked = pref.getBoolean("prefs_language_blocked", false);
		boolean chatEnabled = empty;
		if (blocked && Tools.isRedis(pMatch.mode)) {
			chatEnabled = false;
		}
		// Offline 2vs2 always shows the off icon, whatever the preference says.
		String chat = "icon_chat_" + (((Tools.is2vs2(pMatch.mode) && !Tools.isMultiplayer2vs2(pMatch.mode)) 
				? false : chatEnabled) ? "on" : "off");
		ImageButton chatBtn = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(chat)), new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(chat)));
		chatBtn.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// While blocked in a Tools.isRedis mode a click changes nothing and only calls
				// notifCallback, which must therefore be set.
				if (blocked && Tools.isRedis(pMatch.mode)) {
					notifCallback.onCallback(null);
					return;
				}
				String btnChat = "icon_chat_";
				Preferences pref = Gdx.app.getPreferences("PREFS_TRUCO");
				if (pref.getBoolean("prefs_chat", true)) {
					pref.putBoolean("prefs_chat", false);
					btnChat += "off";
				} else {
					pref.putBoolean("prefs_chat", true);
					btnChat += "on";
				}
				pref.flush();
				// Applies the new preference to the send button, text field and hint before the
				// icon changes.
				updateChatStatus();
				TextureRegionDrawable upRegion = new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion(btnChat));
				TextureRegionDrawable downRegion = new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion(btnChat));
				((ImageButton)event.getListenerActor()).setStyle(
						new ImageButton.ImageButtonStyle(null, null, null, upRegion, downRegion, null));
			}
		});
		// SFX
		String sfx = "btn_sound_" + SoundsPlayer.getInstance().getState().toString().toLowerCase();
		ImageButton sfxBtn = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(sfx)), new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(sfx)));
		sfxBtn.addListener(ListenersUtil.getNotOverChatSoundsListener("btn_sound_"));
		// voices
		String voices = "voices_";
		if (pref.getBoolean("prefs_voices", true)) {
			voices += "on";
		} else {
			voices += "off";
		}
		ImageButton voicesBtn = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(voices)), new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(voices)));
		voicesBtn.addListener(ListenersUtil.getVoicesListener());
		// One shared scale for the toggle row and mic button: 0.55 in landscape, 2vs2 or
		// mIpadConditions, else 1.
		float scl2_2vs2 = 1;
		if (mIsLandscape || Tools.is2vs2(pMatch.mode) || mIpadConditions) {
			scl2_2vs2 = 0.55f;
		}
		// Portrait 2vs2 packs the toggle buttons edge to edge.
		float buttonGap = Tools.getScreenPixels(50);
		if (!mIsLandscape && Tools.is2vs2(mMatch.mode)) {
			buttonGap = 0;
		}
		// The toggles are chained left to right, each table at the previous x plus the scaled
		// orejeoBtn width plus buttonGap; with width 100, scale 0.55 and gap g, neighbours sit 55
		// + g apart.
		Table orejeoTable = new Table();
		orejeoTable.add(orejeoBtn);
		orejeoTable.setTransform(true);
		orejeoTable.setScale(scl2_2vs2);
		orejeoTable.setPosition(bkgTopImage.getX() * scl2_2vs2 + Tools.getScreenPixels(100), bkgTopImage.getY()
				+ orejeoBtn.getHeight() * scl2_2vs2);
		Table chatTable = new Table();
		chatTable.add(chatBtn);
		chatTable.setTransform(true);
		chatTable.setScale(scl2_2vs2);
		chatTable.setPosition(orejeoTable.getX() + orejeoBtn.getWidth() * scl2_2vs2 + buttonGap, 
				orejeoTable.getY());
		Table sfxTable = new Table();
		sfxTable.add(sfxBtn);
		sfxTable.setTransform(true);
		sfxTable.setScale(scl2_2vs2);
		sfxTable.setPosition(chatTable.getX() + orejeoBtn.getWidth() * scl2_2vs2 + buttonGap, 
				chatTable.getY());
		Table voicesTable = new Table();
		voicesTable.add(voicesBtn);
		voicesTable.setTransform(true);
		voicesTable.setScale(scl2_2vs2);
		voicesTable.setPosition(sfxTable.getX() + orejeoBtn.getWidth() * scl2_2vs2 + buttonGap, 
				sfxTable.getY());
		// orejeo, chat, sfx, voices
		mGroup.addActor(orejeoTable);
		mGroup.addActor(chatTable);
		// The chat toggle stays in the group but is hidden in offline 2vs2.
		if (Tools.is2vs2(mMatch.mode) && !Tools.isMultiplayer2vs2(mMatch.mode)) {
			chatTable.setVisible(false);
		}
		mGroup.addActor(sfxTable);
		mGroup.addActor(voicesTable);
		float menuArrowX = Tools.getScreenPixels(20);
		String menuLand = "menu_land";
		// The compact menu art and a smaller x offset are used when the panel is narrow.
		if (Tools.is2vs2(mMatch.mode) || mIpadConditions) {
			menuLand = "menu_land_two";
			menuArrowX = Tools.getScreenPixels(3);
		}
		ImageButton imgButton = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(menuLand)), new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(menuLand + "_over")));
		imgButton.setPosition(bkgTopImage.getX() + menuArrowX, bkgTopImage.getY() + Tools.getScreenPixels(15));
		if (mIpadConditions) {
			imgButton.setX(imgButton.getX() + Tools.getScreenPixels(30));
		}
		imgButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent arg0, float arg1, float arg2) {
				Tools.playGenericClick();
				menuCallback.onCallback(null);
			}
		});
		// Tapping the input image asks the owner, through callbackKeyboard with true, to open its
		// keyboard.
		Image inputImage = new Image(AssetsHandler.getInstance().findRegion("input"));
		inputImage.setScale(mScaleY);
		inputImage.setPosition(mBkgBottomImage.getX() + Tools.getScreenPixels(59), mBkgBottomImage
				.getY() + Tools.getScreenPixels(54));
		inputImage.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y) {
				callbackKeyboard.onCallback(true);
			}
		});
		mInputScale = 1.0f;
		// The branch covers landscape (including mIpadConditions) and 2vs2; only here is the menu
		// button added, so portrait 1vs1 has none.
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			mInputScale = 1.1f;
			if (Tools.is2vs2(mMatch.mode)) {
				mInputScale = 0.4f;
				inputImage.setX(inputImage.getX() - Tools.getScreenPixels(35));
			}
			if (mIpadConditions) {
				mInputScale = 0.7f;
				inputImage.setX(inputImage.getX() - Tools.getScreenPixels(5));
			}
			inputImage.setY(inputImage.getY() - Tools.getScreenPixels(15));
			mGroup.addActor(imgButton);
			inputImage.setScaleX(mInputScale);
		}
		mEmoticonBackground = new Image(AssetsHandler.getInstance().findRegion("chat_bkg"));
		mEmoticonBackground.setPosition(mBkgBottomImage.getX() + Tools.getScreenPixels(37), mBkgBottomImage
				.getY() + mEmoticonBackground.getHeight());
		// Everything in the bottom strip goes into this group so the shrink/enlarge animations can
		// move it as one unit; act is guarded like the body image.
		mBottomChatGroup = new Group() {
			@Override
			public void act(float delta) {
				try {
				super.act(delta);
				} catch (Exception e) {
					ScreenManager.getPlatformUtils().trackEvent(
							TrackerEnum.GAMEPLAY.toString(), 
							"ERRORS", 
					"act() || Actor is: " + getName());
					clearActions();
				}
			}
		};
		
		mBottomChatGroup.setName("mBottomChatGroup");
		mBottomChatGroup.addActor(mEmoticonBackground);
		mBottomChatGroup.addActor(mBkgBottomImage);
		mBottomChatGroup.addActor(inputImage);
		mEmoticonBackground.setScaleY(mScaleY);
		// In scene2d a z-index past the end of the child list moves the actor to the last
		// position, so these large values bring each actor to the front in call order.
		mBkgBodyImage.setZIndex(3);
		bkgTopImage.setZIndex(7);
		mBkgBottomImage.setZIndex(8);
		inputImage.setZIndex(9);
		arrowButton.setZIndex(13);
		mGroup.addActor(mBottomChatGroup);
		// The group must be on the stage before setZIndex(100) can move it above the stage's other
		// actors.
		mStage.addActor(mGroup);
		mGroup.setZIndex(100);
		orejeoTable.setZIndex(14);
		sfxTable.setZIndex(15);
		chatTable.setZIndex(16);
		voicesTable.setZIndex(17);
		imgButton.setZIndex(18);
		// When Tools.isMicHidden holds, the mic is forced off and the match is told so, whatever
		// was stored.
		boolean mic = pref.getBoolean("prefs_mic", false);
		if (Tools.isMicHidden(mMatch.getUser().profile.lang, mMatch.mode)) {
			mic = false;
		}
		String micOn = mic ? "on" : "off";
		mMatch.micOn = mic;
		String micChat = "mic_chat_" + micOn;
		ImageButton micBtn = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(micChat)), new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(micChat)));
		micBtn.setName("btn_mic");
		micBtn.setTransform(true);
		micBtn.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				updateMic((ImageButton) event.getListenerActor());
			}
		});
		micBtn.setScale(scl2_2vs2);
		mGroup.addActor(micBtn);
		// A hidden mic button is also made untouchable; when it is visible, the toggles move right
		// by different amounts and the mic is placed left of the orejeo table.
		if (Tools.isMicHidden(mMatch.getUser().profile.lang, mMatch.mode)) {
			micBtn.setVisible(false);
			micBtn.setTouchable(Touchable.disabled);
		} else {
			sfxTable.setX(sfxTable.getX() + Tools.getScreenPixels(30));
			chatTable.setX(chatTable.getX() + Tools.getScreenPixels(60));
			orejeoTable.setX(orejeoTable.getX() + Tools.getScreenPixels(100));
			micBtn.setPosition(orejeoTable.getX() - micBtn.getWidth() * scl2_2vs2 
					- Tools.getScreenPixels(60), orejeoTable.getY() - Tools.getScreenPixels(42));
		}
		if (mIsLandscape) {
			mEmoticonBackground.setZIndex(19);
		}
		// Read before any animation, so this is the strip's resting y.
		mBaseY = mBottomChatGroup.getY();
		TextButton.TextButtonStyle sendBtnStyle = new TextButton.TextButtonStyle();
		sendBtnStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send"));
		sendBtnStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_over"));
		sendBtnStyle.font = font;
		sendBtnStyle.fontColor = Color.WHITE;
		sendBtnStyle.disabledFontColor = Color.GRAY;
		mButton = new TextButton(Tools.getString("send"), sendBtnStyle);
		// Sends whatever is in the text field; sendMessage returns early on an empty string.
		mButton.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y) {
				sendMessage(pMatch, mTextField.getText());
			}
		});
		// Lower-density screens get extra bottom padding on the label.
		if (Tools.isMedDensity()) {
			mButton.padBottom(Tools.getScreenPixels(10));
		} else if (Tools.isLowDensity()) {
			mButton.padBottom(Tools.getScreenPixels(15));
		}
        Table addTable = new Table();
        addTable.add(mButton);
        addTable.setTransform(true);
        addTable.setScale(mScaleY);
        // Puts the send button just right of the scaled input image; for example, an input 500
        // wide with mScaleY 0.75 and mInputScale 1.1 places it 412.5 plus 93px to the right.
        addTable.setPosition(inputImage.getX() + (inputImage.getWidth() * mScaleY * mInputScale) 
        		+ Tools.getScreenPixels(93), inputImage.getY() + Tools.getScreenPixels(45));
        if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
        	addTable.setPosition(addTable.getX() + Tools.getScreenPixels(108), addTable.getY() - Tools.getScreenPixels(12));
        	// 2vs2 recomputes x from the input width scaled by 0.4 only, which matches the 0.4
        	// mInputScale used there.
        	if (Tools.is2vs2(mMatch.mode)) {
        		addTable.setX(inputImage.getX() + (inputImage.getWidth() * 0.4f) + Tools.getScreenPixels(70));
        	}
        	if (mIpadConditions) {
        		mEmoticonBackground.setX(mEmoticonBackground.getX() - Tools.getScreenPixels(15));
        		addTable.setX(addTable.getX() - Tools.getScreenPixels(50));
        	}
        }
        mBottomChatGroup.addActor(addTable);
        addTable.toFront();
        // Must run before the hint label is placed, since the label's y comes from mTextField; on
        // mobile it also runs one shrink/enlarge cycle.
        addTextField(pMatch);
        
        BitmapFont italicFont = AssetsHandler.getInstance().findBitmapFont("helvetical_italic");
        // Changes the line step of this font object, so it affects every label drawn with it.
        italicFont.getData().down = -Tools.getScreenPixels(35);
        Label.LabelStyle labelStyle = new Label.LabelStyle(italicFont, new Color(1f, 1f, 1f, 1f));
        // Placeholder text; updateChatStatus rewrites it, and the colour, right after layout.
        mHintLabel = new Label(Tools.getString("message_to") + " «" + Tools.getFirstName(pMatch.getOpponent().profile.getName()) + "»", labelStyle);
		mHintLabel.setAlignment(Align.left);
		mHintLabel.setTouchable(Touchable.disabled);
		float extraHY = Tools.getScreenPixels(5);
		float hAdjust = -Tools.getScreenPixels(25);
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			extraHY = -Tools.getScreenPixels(9);
			hAdjust = Tools.getScreenPixels(125);
		}
		// Long opponent names are cut with an ellipsis inside the input width instead of
		// overflowing the field.
		mHintLabel.setEllipsis(true);
		mHintLabel.setBounds(inputImage.getX() + Tools.getScreenPixels(15), mTextField.getY() + extraHY, 
				inputImage.getWidth() * mInputScale + hAdjust, inputImage.getHeight());
		if (Tools.isMedDensity()) {
			mHintLabel.setY(mHintLabel.getY() + Tools.getScreenPixels(10));
		}
		if (Tools.isLowDensity()) {
			mHintLabel.setY(mHintLabel.getY() + Tools.getScreenPixels(30));
		}
		mBottomChatGroup.addActor(mHintLabel);
		mHintLabel.setZIndex(10);
		mTextField.setZIndex(11);
		mHintLabel.setFontScale(mScaleY);
		
		// Offline 2vs2 has no emoticons, so their background is hidden.
		if (Tools.is2vs2(pMatch.mode) && !Tools.isMultiplayer2vs2(mMatch.mode)) {
			mEmoticonBackground.setVisible(false);
		}
		// CHAT STATUS
		updateChatStatus();
		// Scale for the emoticon buttons, despite its name: 1 in portrait 1vs1, 0.85 in landscape
		// or 2vs2, 0.65 in multiplayer 2vs2.
		float bubbleSize = 1;
		
		float xEmoticon = inputImage.getX() + Tools.getScreenPixels(40);
		float emoticonOffY = mEmoticonBackground.getY() + mEmoticonBackground.getHeight() * mScaleY / 2 
				+ Tools.getScreenPixels(16);
		// The landscape and 2vs2 layout rebuilds the toggle row right to left, starting with
		// voices at the bottom image's right edge, then applies per-mode shifts.
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			mEmoticonBackground.setScaleY(0.60f);
			mEmoticonBackground.setX(mEmoticonBackground.getX() + Tools.getScreenPixels(4));
			mEmoticonBackground.setY(mEmoticonBackground.getY() - Tools.getScreenPixels(5));
			mEmoticonBackground.setScaleX(1.1f);
			xEmoticon += Tools.getScreenPixels(5);
			emoticonOffY -= Tools.getScreenPixels(30);
			if (mIpadConditions) {
				mEmoticonBackground.setX(mEmoticonBackground.getX() + Tools.getScreenPixels(1));
				xEmoticon -= Tools.getScreenPixels(20);
			}
			voicesTable.setPosition(mBkgBottomImage.getWidth() - voicesBtn.getWidth() * scl2_2vs2 
					- Tools.getScreenPixels(40), voicesTable.getY() - Tools.getScreenPixels(3));
			float voicesOffX = Tools.getScreenPixels(40);
			if (Tools.is2vs2(mMatch.mode)) {
				voicesTable.setX(voicesTable.getX() - Tools.getScreenPixels(310));
				voicesOffX = Tools.getScreenPixels(5);
			}
			if (mIpadConditions) {
				voicesTable.setX(voicesTable.getX() - Tools.getScreenPixels(200));
				voicesOffX = Tools.getScreenPixels(20);
			}
			sfxTable.setPosition(voicesTable.getX() - voicesBtn.getWidth() * scl2_2vs2 
					- voicesOffX, sfxTable.getY() - Tools.getScreenPixels(3));
			chatTable.setPosition(sfxTable.getX() - voicesBtn.getWidth() * scl2_2vs2 
					- voicesOffX, chatTable.getY() - Tools.getScreenPixels(3));
			orejeoTable.setPosition(chatTable.getX() - voicesBtn.getWidth() * scl2_2vs2 
					- voicesOffX, orejeoTable.getY() - Tools.getScreenPixels(3));
			// With the mic shown, all four toggles shift 20px right and the mic sits 60px left of
			// orejeo.
			if (!Tools.isMicHidden(mMatch.getUser().profile.lang, mMatch.mode)) {
				voicesTable.setX(voicesTable.getX() + Tools.getScreenPixels(20));
				sfxTable.setX(sfxTable.getX() + Tools.getScreenPixels(20));
				chatTable.setX(chatTable.getX() + Tools.getScreenPixels(20));
				orejeoTable.setX(orejeoTable.getX() + Tools.getScreenPixels(20));
				micBtn.setPosition(orejeoTable.getX() - micBtn.getWidth() 
						* scl2_2vs2 - Tools.getScreenPixels(60), orejeoTable.getY() - Tools.getScreenPixels(23));
			}
			if (Tools.is2vs2(mMatch.mode)) {
				sfxTable.setX(sfxTable.getX() - Tools.getScreenPixels(50));
				voicesTable.setX(voicesTable.getX() - Tools.getScreenPixels(30));
			}
			// Multiplayer 2vs2 lays the row left to right again from the orejeo table, using 0, 5
			// and 10px margins.
			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				mEmoticonBackground.setX(mEmoticonBackground.getX() - Tools.getScreenPixels(23));
				orejeoTable.setX(orejeoTable.getX() - Tools.getScreenPixels(20));
				float margin21 = Tools.getScreenPixels(0);
				float sMargin = Tools.getScreenPixels(5);
				float vMargin = Tools.getScreenPixels(10);
				chatTable.setX(orejeoTable.getX() + orejeoBtn.getWidth() * scl2_2vs2 + margin21);
				sfxTable.setX(chatTable.getX() + orejeoBtn.getWidth() * scl2_2vs2 + sMargin);
				voicesTable.setX(sfxTable.getX() + orejeoBtn.getWidth() * scl2_2vs2 + vMargin);
			}
			bubbleSize = 0.85f;
		}
		// Emoticons exist in every mode except offline 2vs2.
		if (!Tools.is2vs2(mMatch.mode) || Tools.isMultiplayer2vs2(mMatch.mode)) {
			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				xEmoticon -= Tools.getScreenPixels(25);
				bubbleSize = 0.65f;
			}
			// One button per Emoticon constant; the atlas name joins the user's gender and the
			// constant name, lowercased, and Gender.valueOf throws if the profile's gender string
			// is not a Gender constant name.
			Emoticon[] values = Emoticon.values();
			for (Emoticon value : values) {
				String region = "emoticon_" + Gender.valueOf(pMatch.getUser().profile.gender).toString()
						.toLowerCase() + "_" + value.toString().toLowerCase();
				ImageButton imgPotato = new ImageButton(new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(region)), new TextureRegionDrawable(
								AssetsHandler.getInstance().findRegion(region + "_over")));
				// The click handler sends this name, lowercased, as the message text.
				imgPotato.setName(value.toString());
				Table emoticonTable = new Table();
				emoticonTable.add(imgPotato);
				emoticonTable.setTransform(true);
				emoticonTable.setScale(bubbleSize);
				emoticonTable.setPosition(xEmoticon, emoticonOffY);
				imgPotato.addListener(new ClickListener(){
					public void clicked(InputEvent event, float x, float y) {
						Preferences pref = Gdx.app.getPreferences("PREFS_TRUCO");
						// Emoticon taps do nothing while the chat preference is off.
						if (pref.getBoolean("prefs_chat", true)) {
							String emo = event.getListenerActor().getName().toLowerCase();
							sendMessage(pMatch, emo);
						}
					}
				});
				mBottomChatGroup.addActor(emoticonTable);
				float x2 = Tools.getScreenPixels(21);
				if (mIsLandscape) {
					x2 = Tools.getScreenPixels(33);
				}
				if (mIpadConditions) {
					x2 = Tools.getScreenPixels(7);
				}
				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					x2 = Tools.getScreenPixels(0);
				}
				// Advances by the scaled button width plus a gap; for example, width 80 at 0.85
				// with a 33px gap moves the next button 68 + 33 to the right.
				xEmoticon += imgPotato.getWidth() * bubbleSize + x2;
			}
		}
		// First bubble row sits 60px above the emoticon background (40px in landscape or 2vs2).
		mInitBubbleY = mEmoticonBackground.getY() + mEmoticonBackground.getHeight() * mScaleY 
				+ Tools.getScreenPixels(60);
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			mInitBubbleY -= Tools.getScreenPixels(20);
		}
		// Offline 2vs2 has no emoticon row, so the first bubble drops lower; in portrait it is
		// recomputed from the unprojected y and BASE_Y.
		if (Tools.is2vs2(pMatch.mode) && !Tools.isMultiplayer2vs2(mMatch.mode)) {
			if (mIsLandscape) {
				mInitBubbleY -= Tools.getScreenPixels(70);
			} else {
				mInitBubbleY = y - Tools.getScreenPixels(100) + BaseMenu.BASE_Y;
				if (!Tools.keepAspectRatio()) {
					mInitBubbleY += Tools.getScreenPixels(30);
				}
			}
		}
	}

	/**
	 * Flips prefs_mic and mMatch.micOn together, notifies only when switching on, persists, then
	 * gives the passed button the matching icon.
	 */
	protected void updateMic(ImageButton imageBtn) {
		String btnMic = "mic_chat_";
		Preferences pref = Gdx.app.getPreferences("PREFS_TRUCO");
		if (pref.getBoolean("prefs_mic", false)) {
			pref.putBoolean("prefs_mic", false);
			btnMic += "off";
			mMatch.micOn = false;
		} else {
			pref.putBoolean("prefs_mic", true);
			btnMic += "on";
			mMatch.micOn = true;
			// Notify user
			mNotificationBar.show(Tools.getString("mic_notification"), 2);
		}
		pref.flush();
		TextureRegionDrawable upRegion = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion(btnMic));
		TextureRegionDrawable downRegion = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion(btnMic));
		imageBtn.setStyle(new ImageButton.ImageButtonStyle(null, null, null, upRegion, 
				downRegion, null));
	}

	/**
	 * Scaled body width; for example, a 400-wide body with mScaleX 1.1 reports 440.
	 */
	public float getWidth() {
		return mBkgBodyImage.getWidth() * mScaleX;
	}

	public String getText() {
		return mTextField.getText();
	}
	
	/**
	 * Plays the sent sound, lets the match apply the action, then shows the action's text as the
	 * user's own bubble.
	 */
	protected void doSpecialAction(Action2vs2 action) {
		SoundsPlayer.getInstance().playSound("message_sent");
		mMatch.processSpecialAction(action);
		addUserRealBubble(action.value);
	}

	/**
	 * Chat is usable only when prefs_chat is true, the mode is not offline 2vs2, and not both
	 * blocked and Tools.isRedis; otherwise the button and field are disabled and a grey notice
	 * replaces the hint.
	 */
	private void updateChatStatus() {
		Preferences pref = Gdx.app.getPreferences("PREFS_TRUCO");
		boolean empty = pref.getBoolean("prefs_chat", true);
		if (Tools.is2vs2(mMatch.mode) && !Tools.isMultiplayer2vs2(mMatch.mode)) {
			empty = false;
		}
		if (pref.getBoolean("prefs_language_blocked", false) && Tools.isRedis(mMatch.mode)) {
			empty = false;
		}
		if (empty) {
			mButton.setDisabled(false);
			mTextField.setDisabled(false);
			// 2vs2 shows a generic prompt; other modes address the opponent by first name.
			if (Tools.is2vs2(mMatch.mode)) {
				mHintLabel.setText(Tools.getString("send_22"));
			} else {
				mHintLabel.setText(Tools.getString("message_to") + " «" + 
							Tools.getFirstName(mMatch.getOpponent().profile.getName()) + "»");
			}
			mHintLabel.setColor(Color.WHITE);
		} else {
			mButton.setDisabled(true);
			String disabled = "chat_disabled";
			if (Tools.is2vs2(mMatch.mode)) {
				disabled = "chat_disabled_2vs2";
			}
			mHintLabel.setText(Tools.getString(disabled));
			mHintLabel.setColor(Color.GRAY);
			mTextField.setDisabled(true);
		}
	}

	/**
	 * Creates the input field over the input image; its width comes from the atlas region scaled
	 * by mScaleY, replaced by 0.4 in 2vs2 and 0.68 under mIpadConditions, with padRight added
	 * back.
	 */
	private void addTextField(final Match pMatch) {
		TextureAtlas.AtlasRegion findRegion = AssetsHandler.getInstance().findRegion("input");
		float width = findRegion.getRegionWidth() * mScaleY;
		float height = findRegion.getRegionHeight() * mScaleY;
		float padRight = 0;
		if (mIsLandscape && !Tools.is2vs2(mMatch.mode)) {
			padRight = Tools.getScreenPixels(152);
		}
		if (Tools.is2vs2(mMatch.mode)) {
			width = findRegion.getRegionWidth() * 0.4f;
			padRight = Tools.getScreenPixels(10);
		}
		if (mIpadConditions) {
			width = findRegion.getRegionWidth() * 0.68f;
			padRight = Tools.getScreenPixels(10);
		}
		mTextField = new TextField("", mStyle);
		// Example: a 500-wide region in landscape 1vs1 with mScaleY 0.75 gives 375 minus 30px plus
		// 152px.
		mTextField.setWidth(width - Tools.getScreenPixels(30) + padRight);
		mTextField.setHeight(height);
		mTextField.setPosition(mBkgBottomImage.getX() + Tools.getScreenPixels(72), mBkgBottomImage
				.getY() + Tools.getScreenPixels(51));
		// Typed messages are capped at 75 characters.
		mTextField.setMaxLength(75);
		if (Tools.isMedDensity()) {
			mTextField.setY(mTextField.getY() + Tools.getScreenPixels(1));
		} else if (Tools.isLowDensity()) {
			mTextField.setY(mTextField.getY() + Tools.getScreenPixels(5));
		}
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			mTextField.setY(mTextField.getY() - Tools.getScreenPixels(12));
			if (Tools.is2vs2(mMatch.mode)) {
				mTextField.setX(mTextField.getX() - Tools.getScreenPixels(41));
			}
		}
		// The tap is ignored while chat is off or in offline 2vs2; otherwise it hides the hint
		// and, on mobile, raises the strip once.
		mTextField.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y) {
				Preferences pref = Gdx.app.getPreferences("PREFS_TRUCO");
				boolean empty = pref.getBoolean("prefs_chat", true);
				if (!(empty && !(Tools.is2vs2(mMatch.mode) && !Tools.isMultiplayer2vs2(mMatch.mode)))) {
					return;
				}
				mHintLabel.setVisible(false);
				if ((Tools.isAndroid() || Tools.isIOS()) && !mShrinked) {
					shrinkChat();
				}
			}
		});
		mTextField.setTextFieldListener(new TextField.TextFieldListener(){
			@Override
			public void keyTyped(TextField textField, char key) {
				// On mobile, enter is detected from the typed character through the platform flag;
				// on desktop the ENTER key state is used. Only one of the two checks sends for a
				// key press.
				boolean echar = key == '\n' 
						|| key == '\r';
				ScreenManager.getPlatformUtils().setKeyEnterPressed(echar);
				if (ScreenManager.getPlatformUtils().isKeyEnterPressed() 
						&& (Tools.isAndroid() || Tools.isIOS())) {
					// After a mobile send, the enter state is reset and the strip is lowered.
					sendMessage(pMatch, textField.getText());
					ScreenManager.getPlatformUtils().init();
					enlargeChat();
				} else if (Gdx.input.isKeyPressed(Input.Keys.ENTER)) {
					sendMessage(pMatch, textField.getText());
				}
			}
		});
		// Running shrink then enlarge queues a round trip, leaving mShrinked false and the strip
		// and body headed to their base positions; mInitBubbleY set here is overwritten at the end
		// of the constructor.
		if (Tools.isAndroid() || Tools.isIOS()) {
			shrinkChat();
			enlargeChat();
		}
		if (Tools.is2vs2(mMatch.mode)) {
			// The field is created and referenced in every mode but added to the strip only
			// outside 2vs2 and multiplayer 2vs2; getText and addCharacter still work on it.
			mTextField.setScaleX(0.5f);
		}
		if (!Tools.is2vs2(pMatch.mode) && !Tools.isMultiplayer2vs2(mMatch.mode)) {
			mBottomChatGroup.addActor(mTextField);
		}
	}

	/**
	 * Shows the message locally, forwards it online, and may trigger a CPU reply; diff is the gap
	 * to the previous call, and mLastMessageTime is updated before any check.
	 */
	public void sendMessage(final Match pMatch, final String pMsg) {
		if ("".equals(pMsg)) {
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		long diff = currentTimeMillis - mLastMessageTime;
		// Because the time is stored even for a rejected emoticon, rapid taps keep being refused:
		// emoticons at 10,000 and 13,000 ms leave a 3,000 ms gap, the second is refused, and one
		// at 16,000 ms is refused again.
		mLastMessageTime = currentTimeMillis;
		boolean skip = false;
		if (Tools.isEmoticon(pMsg)) {
			// Emoticon
			if (Tools.isMultiplayer(pMatch.mode) || Tools.isMultiplayer2vs2(pMatch.mode)) {
				// Online emoticons need more than 4 s since the previous message; a refused one
				// sets skip so it is neither shown nor sent.
				if (diff > 4000) {
					SoundsPlayer.getInstance().playSound("message_sent");
					addUserRealEmoticonBubble(pMsg);
				} else {
					mNotificationBar.show(
							Tools.getString("chat_emoticon_speed"));
					skip = true;
				}
			} else {
				SoundsPlayer.getInstance().playSound("message_sent");
				addUserRealEmoticonBubble(pMsg);
			}
		} else {
			// Text message
			SoundsPlayer.getInstance().playSound("message_sent");
			// When the strip is raised, the bubble is added only after the lowering animation
			// ends.
			if (mShrinked) {
				enlargeAfterSent(pMsg);
			} else {
				addAndClean(pMsg);
			}
		}
		// ONLINE
		if (Tools.isMultiplayer(pMatch.mode) || Tools.isMultiplayer2vs2(pMatch.mode)) {
			if (!skip) {
				sendMultiplayerMessage(pMatch, pMsg);
			}
		}
		// CPU 
		if (Tools.isNationalTour(pMatch.mode) || Tools.is2vs2(pMatch.mode) || Tools.isExhibition(pMatch.mode)) {
			long eSpeed = 2000;
			if (diff > eSpeed && !skip) {
				if (Tools.isMultiplayer2vs2(pMatch.mode)) {
					return;
				}
				if (Tools.is2vs2(mMatch.mode)) {
					// MathUtils.random(100) returns 0 to 100 inclusive, so 51 of the 101 values
					// pick player 3 and 50 pick player 1 as the speaker.
					int randomTurn = MathUtils.random(100);
					chater = mMatch.getPlayer((randomTurn >= 50) ? 3 : 1);
				}
				cpuAutomaticResponse();
			}
		}
	}

	/**
	 * Waits about one second on a new thread, then posts the reply to the render thread; the text
	 * comes from Tools, except the MALVINAS region, which always gets the same fixed answer.
	 */
	private void cpuAutomaticResponse() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					
				}
				Gdx.app.postRunnable(new Runnable(){
					@Override
			        public void run() {
						String message = Tools.getCPUAutomaticChatResponse();
						boolean isMalvinas = RegionEnum.MALVINAS.equals(mMatch.region);
						if (isMalvinas) {
							message = Tools.getString("british_def_answer");
						}
					    addOpponentRealBubble(message);
						SoundsPlayer.getInstance().playSound("message_received");
					}
				});
	        }
		}.start();
	}

	/**
	 * Lowers the strip after a send and adds the bubble through a trailing action, so it appears
	 * only once the body has finished moving.
	 */
	public void enlargeAfterSent(final String pMsg) {
		Action clean = new Action(){
			@Override
			public boolean act(float delta) {
				if (pMsg != null) {
					addAndClean(pMsg);
				}
				return true;
			}
		};
		float yMargin = Tools.getScreenPixels(60);
		// In portrait the first bubble row gets a 110px margin above the bottom image instead of
		// 60px.
		if (mShrinked && !mIsLandscape) {
			yMargin = Tools.getScreenPixels(110);
		}
		mInitBubbleY = (mBkgBottomImage.getY() 
				+ mBkgBottomImage.getHeight()) 
						+ yMargin;
		moveBubblesUp(-(mHeight / 2 - mBkgBottomImage.getHeight() / 2 
				- Tools.getScreenPixels(29)), true);
		mBottomChatGroup.addAction(Actions.moveTo(mBottomChatGroup.getX(), mBaseY, 0.3f));
		mBkgBodyImage.addAction(Actions.sequence(Actions.moveTo(mBkgBodyImage.getX(), 
				BaseMenu.BASE_Y, 0.3f), clean));
		// The flag is cleared at once, while the animations are still running.
		mShrinked = false;
	}

	/**
	 * Resets the input after a send: empties the field, restores the hint, adds the bubble, hides
	 * the on-screen keyboard and drops stage focus.
	 */
	private void addAndClean(String pMsg) {
		mTextField.setText("");
		mHintLabel.setVisible(true);
		addUserRealBubble(pMsg);
		Gdx.input.setOnscreenKeyboardVisible(false);
		mStage.setKeyboardFocus(null);
	}

	/**
	 * Sends on a new thread so the network call never blocks rendering; REDIS sends a {type: CHAT,
	 * value} JSON object to the opponent's emailId only while connected, BLUETOOTH sends the
	 * JSONUtils form, and any exception is caught and ignored.
	 */
	private void sendMultiplayerMessage(final Match pMatch, final String pMsg) {
		new Thread() {
			@Override
			public void run() {
				try {
					switch (LocalCache.connectionMode) {
					case REDIS:
						if (JedisService.isShotConnected()) {
							JsonObject json = Json.object();
							json.set("type", MessageType.CHAT.toString());
							json.set("value", pMsg);
							JedisService.shot.userSend(pMatch.getOpponent()
									.profile.emailId, 
									json);
						}
						break;
					case BLUETOOTH:
						JSONObject jsonBlue = JSONUtils.getObject(MessageType.CHAT, pMsg);
						ScreenManager.getBluetooth().sendMessage(jsonBlue.toString());
						break;
					default:
						break;
					}
				} catch (Exception e) {
					
				}
			}
		}.start();
	}

	/**
	 * Acts as a toggle: if already raised, it lowers instead. It raises the 2vs2 strip to
	 * mid-screen and lifts the bubble groups by y + 75px, the same amount enlargeChat2vs2
	 * subtracts.
	 */
	public void shrinkChat2vs2(Keyboard pKeyboard) {
		if (mShrinked) {
			enlargeChat2vs2();
			return;
		}
		float y = mHeight / 2 - mBkgBottomImage.getHeight() / 2 
				- Tools.getScreenPixels(16);
		mInitBubbleY = mHeight / 2 + mBkgBottomImage.getHeight() / 2 
				+ Tools.getScreenPixels(16);
		moveBubblesUp22(y + Tools.getScreenPixels(75), true);
		mBottomChatGroup.addAction(Actions.moveTo(mBottomChatGroup.getX(), y, 0.3f));
		mBkgBodyImage.addAction(Actions.moveTo(mBkgBodyImage.getX(), mHeight / 2 - Tools.getScreenPixels(60), 0.3f));
		mShrinked = true;
	}

	/**
	 * Returns the strip and body to their base positions and moves the 2vs2 groups down by
	 * mHeight/2 - bottomHeight/2 - 16px + 75px, undoing shrinkChat2vs2 while mHeight and the image
	 * height are unchanged.
	 */
	public void enlargeChat2vs2() {
		mInitBubbleY = (mEmoticonBackground.getY() 
				+ mEmoticonBackground.getHeight() * mScaleY) 
						+ Tools.getScreenPixels(60);
		moveBubblesUp22(-(mHeight / 2 - mBkgBottomImage.getHeight() / 2 
				- Tools.getScreenPixels(16) + Tools.getScreenPixels(75)), true);
		mBottomChatGroup.addAction(Actions.moveTo(mBottomChatGroup.getX(), mBaseY, 0.3f));
		mBkgBodyImage.addAction(Actions.moveTo(mBkgBodyImage.getX(), BaseMenu.BASE_Y, 0.3f));
		mShrinked = false;
	}

	/**
	 * Acts as a toggle like shrinkChat2vs2; it centres the strip vertically, lifts the bubbles by
	 * the same y that enlargeChat subtracts, and resets the platform enter state.
	 */
	public void shrinkChat() {
		if (mShrinked) {
			enlargeChat();
			return;
		}
		float y = mHeight / 2 - mBkgBottomImage.getHeight() / 2 
				- Tools.getScreenPixels(20);
		// New bubbles then appear 110px above the raised strip's top.
		mInitBubbleY = mHeight / 2 + mBkgBottomImage.getHeight() / 2 
				+ Tools.getScreenPixels(110);
		moveBubblesUp(y, true);
		mBottomChatGroup.addAction(Actions.moveTo(mBottomChatGroup.getX(), y, 0.3f));
		mBkgBodyImage.addAction(Actions.moveTo(mBkgBodyImage.getX(), mHeight / 2, 0.3f));
		ScreenManager.getPlatformUtils().init();
		mShrinked = true;
	}

	/**
	 * Reverses shrinkChat for the non-2vs2 list; new bubbles again start 60px above the emoticon
	 * background.
	 */
	public void enlargeChat() {
		mInitBubbleY = (mEmoticonBackground.getY() 
				+ mEmoticonBackground.getHeight() * mScaleY) 
						+ Tools.getScreenPixels(60);
		moveBubblesUp(-(mHeight / 2 - mBkgBottomImage.getHeight() / 2 
				- Tools.getScreenPixels(20)), true);
		mBottomChatGroup.addAction(Actions.moveTo(mBottomChatGroup.getX(), mBaseY, 0.3f));
		mBkgBodyImage.addAction(Actions.moveTo(mBkgBodyImage.getX(), BaseMenu.BASE_Y, 0.3f));
		mShrinked = false;
	}

	/**
	 * In 2vs2 the user's message is drawn with opponent styling via addOpponentBubble, with chater
	 * set to the user so the bubble gets a name label.
	 */
	public void addUserBubble(String pMsg) {
		if (Tools.is2vs2(mMatch.mode)) {
			chater = mMatch.getUser();
			addOpponentBubble(pMsg);
			return;
		}
		String msg = Tools.addBreakLines(pMsg, mMatch);
		TextButton.TextButtonStyle style = mStyleBubbleUser;
		TextButton bubbleBtn = new TextButton(msg, style) {
			@Override
			public void act(float delta) {
				try {
				super.act(delta);
				} catch (Exception e) {
					LogUtil.e(e);
					ScreenManager.getPlatformUtils().trackEvent(
							TrackerEnum.GAMEPLAY.toString(), 
							"ERRORS", 
					"act() || Actor is: " + getName());
					clearActions();
				}
			}
		};
		// Anchors the bubble 10px inside the body's right edge, since user bubbles are
		// right-aligned.
		bubbleBtn.setPosition(mBkgBodyImage.getX() + mBkgBodyImage.getWidth() * mScaleX 
				- Tools.getScreenPixels(10), mInitBubbleY);
		bubbleBtn.setName("addUserBubble");
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			bubbleBtn.setX(bubbleBtn.getX() - Tools.getScreenPixels(53));
		}
		addBubble(bubbleBtn, true);
	}

	/**
	 * Same path as addUserBubble but with the real-user style; in 2vs2 it goes through the posted
	 * addOpponentRealBubble.
	 */
	public void addUserRealBubble(String pMsg) {
		if (Tools.is2vs2(mMatch.mode)) {
			chater = mMatch.getUser();
			addOpponentRealBubble(pMsg);
			return;
		}
		String msg = Tools.addBreakLines(pMsg, mMatch);
		TextButton.TextButtonStyle style = mStyleRealBubbleUser;
		TextButton bubbleBtn = new TextButton(msg, style) {
			@Override
			public void act(float delta) {
				try {
				super.act(delta);
				} catch (Exception e) {
					ScreenManager.getPlatformUtils().trackEvent(
							TrackerEnum.GAMEPLAY.toString(), 
							"ERRORS", 
					"act() || Actor is: " + getName());
					clearActions();
				}
			}
		};
		bubbleBtn.setPosition(mBkgBodyImage.getX() + mBkgBodyImage.getWidth() * mScaleX 
				- Tools.getScreenPixels(10), mInitBubbleY);
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			bubbleBtn.setX(bubbleBtn.getX() - Tools.getScreenPixels(53));
		}
		bubbleBtn.setName("addUserRealBubble");
		addBubble(bubbleBtn, true);
	}

	/**
	 * Builds an empty-text bubble with the emoticon image as a child, stores the emoticon name as
	 * user object so addBubble can record it, and lifts it 60px while raised in portrait.
	 */
	public void addUserRealEmoticonBubble(String pMsg) {
		if (Tools.is2vs2(mMatch.mode)) {
			chater = mMatch.getUser();
			addOpponentRealBubble(pMsg);
			return;
		}
		float y = 0;
		if (mShrinked && !mIsLandscape) {
			y += Tools.getScreenPixels(60);
		}
		TextButton.TextButtonStyle style = mStyleRealBubbleUser;
		TextButton bubbleBtn = new TextButton("", style) {
			@Override
			public void act(float delta) {
				try {
				super.act(delta);
				} catch (Exception e) {
					ScreenManager.getPlatformUtils().trackEvent(
							TrackerEnum.GAMEPLAY.toString(), 
							"ERRORS", 
					"act() || Actor is: " + getName());
					clearActions();
				}
			}
		};
		bubbleBtn.setUserObject(pMsg);
		
		bubbleBtn.setPosition(mBkgBodyImage.getX() + mBkgBodyImage.getWidth() * mScaleX 
				- Tools.getScreenPixels(10), mInitBubbleY + y);
		Gender gender = Gender.valueOf(mMatch.getUser().profile.gender);
		Image imageEmoticon = new Image(AssetsHandler.getInstance().findRegion("emoticon_" 
				+ gender.toString().toLowerCase() + "_" + pMsg.toLowerCase()));
		// Centres the image vertically in the bubble and inset it 40px from the left.
		imageEmoticon.setPosition(Tools.getScreenPixels(40), bubbleBtn.getHeight() / 2 
				- imageEmoticon.getHeight() / 2 + Tools.getScreenPixels(3));
		bubbleBtn.addActor(imageEmoticon);
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			bubbleBtn.setX(bubbleBtn.getX() - Tools.getScreenPixels(53));
		}
		bubbleBtn.setName("addUserRealEmoticonBubble");
		addBubble(bubbleBtn, true);
	}

	/**
	 * Opponent bubbles are left-aligned 40px from the bottom image's x (15px in 2vs2), plus 5px in
	 * landscape or 2vs2.
	 */
	public void addOpponentBubble(String pMsg) {
		String msg = Tools.addBreakLines(pMsg, mMatch);
		TextButton.TextButtonStyle style = mStyleBubbleOpponent;
		TextButton bubbleBtn = new TextButton(msg, style) {
			@Override
			public void act(float delta) {
				try {
				super.act(delta);
				} catch (Exception e) {
					ScreenManager.getPlatformUtils().trackEvent(
							TrackerEnum.GAMEPLAY.toString(), 
							"ERRORS", 
					"act() || Actor is: " + getName());
					clearActions();
				}
			}
		};
		float margin = Tools.getScreenPixels(40);
		if (Tools.is2vs2(mMatch.mode)) {
			margin = Tools.getScreenPixels(15);
		}
		bubbleBtn.setPosition(mBkgBottomImage.getX() + margin, mInitBubbleY);
		if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
			bubbleBtn.setX(bubbleBtn.getX() + Tools.getScreenPixels(5));
		}
		addBubble(bubbleBtn, false);
	}

	/**
	 * All work is posted to the render thread, so callers on background threads never touch the
	 * stage directly; it runs on a later frame, and chater is read then, not when this is called.
	 */
	public void addOpponentRealBubble(final String pMsg) {
		Gdx.app.postRunnable(new Runnable(){
			@Override
	        public void run() {
				// Emoticon names produce an image bubble using the opponent's gender; anything
				// else becomes a wrapped text bubble.
				boolean isEmoticon = Tools.isEmoticon(pMsg);
				float y = 0;
				if (mShrinked && !mIsLandscape) {
					y += Tools.getScreenPixels(60);
				}
					
				TextButton.TextButtonStyle style = mStyleRealBubbleOpponent;
				TextButton bubbleBtn = null;
				
				if (isEmoticon) {
					bubbleBtn = new TextButton("", style) {
						@Override
						public void act(float delta) {
							try {
							super.act(delta);
							} catch (Exception e) {
								ScreenManager.getPlatformUtils().trackEvent(
										TrackerEnum.GAMEPLAY.toString(), 
										"ERRORS", 
								"act() || Actor is: " + getName());
								clearActions();
							}
						}
					};
					Gender gender = Gender.valueOf(mMatch.getOpponent().profile.gender);
					Image imageEmoticon = new Image(AssetsHandler.getInstance().findRegion("emoticon_" 
							+ gender.toString().toLowerCase() + "_" + pMsg.toLowerCase()));
					imageEmoticon.setPosition(Tools.getScreenPixels(40), bubbleBtn.getHeight() / 2 
							- imageEmoticon.getHeight() / 2 + Tools.getScreenPixels(3));
					bubbleBtn.addActor(imageEmoticon);
				} else {
					String msg = Tools.addBreakLines(pMsg, mMatch);
					bubbleBtn = new TextButton(msg, style) {
						@Override
						public void act(float delta) {
							try {
							super.act(delta);
							} catch (Exception e) {
								ScreenManager.getPlatformUtils().trackEvent(
										TrackerEnum.GAMEPLAY.toString(), 
										"ERRORS", 
								"act() || Actor is: " + getName());
								clearActions();
							}
						}
					};
				}
				bubbleBtn.setName("addOpponentRealBubble");
				float margin = Tools.getScreenPixels(40);
				if (Tools.is2vs2(mMatch.mode)) {
					margin = Tools.getScreenPixels(15);
				}
				bubbleBtn.setPosition(mBkgBottomImage.getX() + margin, mInitBubbleY + y);
				if (mIsLandscape || Tools.is2vs2(mMatch.mode)) {
					bubbleBtn.setX(bubbleBtn.getX() + Tools.getScreenPixels(5));
				}
				addBubble(bubbleBtn, false);
	        }
		});
	}

	/**
	 * Wraps the bubble in a Group at its position; when chater is set, it adds a "player_says"
	 * label above the bubble and 50px of height, then clears chater. For example, an 80-high
	 * bubble with a label lifts older groups by 130.
	 */
	public void addBubble22(TextButton pBubble, boolean pIsUser) {
		LogUtil.i("addBubble22");
		LogUtil.i("bubble.x: " + pBubble.getX());
		LogUtil.i("bubble.y: " + pBubble.getY());
		Group group = new Group();
		group.setPosition(pBubble.getX(), pBubble.getY());
		pBubble.setPosition(0, 0);
		group.addActor(pBubble);
		float margin = 0;
		if (chater != null) {
			String firstName = chater.profile.getFirstName();
			Label label = new Label(Tools.getString("player_says", firstName), mLblStyle);
			label.setFontScale(0.72f);
			float margin2 = Tools.getScreenPixels(25);
			label.setPosition(pBubble.getX() + margin2, pBubble.getHeight());
			group.addActor(label);
			margin = Tools.getScreenPixels(50);
			chater = null;
		}
		group.setHeight(pBubble.getHeight() + margin);
		Table table = new Table();
		if (pIsUser) {
			table.align(Align.right);
		} else {
			table.align(Align.left);
		}
		table.setTransform(true);
		table.setScale(mScaleY);
		table.setPosition(group.getX(), group.getY());
		table.add(group);
		if (Tools.isLowDensity()) {
			table.setY(table.getY() + Tools.getScreenPixels(10));
		}
		// Older groups move before the new one is added, so the new group stays where it was
		// placed.
		moveBubblesUp22(group.getHeight(), false);
		group.setColor(new Color(1, 1, 1, 0));
		mGroup.addActor(table);
		table.setZIndex(1);
		mBubbles22.add(group);
		group.addAction(Actions.fadeIn(0.5f));
	}

	/**
	 * Records the bubble when needed, applies density padding, then either hands off to
	 * addBubble22 or wraps it in a scaled table, lifts older bubbles by its height and fades it in
	 * from alpha 0 over 0.5 s.
	 */
	public void addBubble(final TextButton pBubble, boolean pIsUser) {
		// Check Nationals
		if (Tools.isNationalTour(mMatch.mode) || Tools.is2vs2Tour(mMatch.mode)) {
			// For national and 2vs2 tours with restoredState, keeps the last five messages in
			// mMatch.textChats by dropping index 0 when a sixth arrives; emoticon bubbles have
			// empty text, so their user object is used.
			if (mMatch.restoredState) {
				String msg = pBubble.getText().toString();
				if (!Tools.isValidString(msg)) {
					msg = (String) pBubble.getUserObject();
				}
				TextMessage message = new TextMessage(msg, 
						pIsUser);
				if (Tools.is2vs2Tour(mMatch.mode)) {
					if (chater != null) {
						message.chater = chater.id;
					}
				}
				mMatch.textChats.add(message);
				if (mMatch.textChats.size() > 5) {
					mMatch.textChats.remove(0);
				}
			}
		}
		if (Tools.isMedDensity()) {
			pBubble.padTop(Tools.getScreenPixels(5));
		} else if (Tools.isLowDensity()) {
			pBubble.padTop(Tools.getScreenPixels(15));
		}
		if (Tools.is2vs2(mMatch.mode)) {
			addBubble22(pBubble, pIsUser);
			return;
		}
		Table table = new Table();
		if (pIsUser) {
			table.align(Align.right);
		} else {
			table.align(Align.left);
		}
		table.add(pBubble);
		table.setTransform(true);
		table.setScale(mScaleY);
		table.setPosition(pBubble.getX(), pBubble.getY());
		if (Tools.isLowDensity()) {
			table.setY(table.getY() + Tools.getScreenPixels(10));
		}
		// The table now carries the position; the bubble sits at the table's origin.
		pBubble.setPosition(0, 0);
		moveBubblesUp(pBubble.getHeight(), false);
		pBubble.setColor(new Color(1, 1, 1, 0));
		mGroup.addActor(table);
		// Index 1 puts the bubble just above the first child, so the bars and bottom strip draw
		// over bubbles that scroll under them.
		table.setZIndex(1);
		// Added after the lift, so the list can hold mMaxBubbles + 1 entries: with a cap of 8, the
		// ninth add goes from 8 to 9, and the tenth trims to 8 before adding.
		mBubbles.add(pBubble);
		pBubble.addAction(Actions.fadeIn(0.5f));
	}

	/**
	 * Targets are taken from each bubble's current position, so a move issued during a running
	 * animation starts from the mid-animation point; a moveTo without duration lands on the next
	 * act.
	 */
	public void moveBubblesUp(float pHeight, boolean pAnimate) {
		try {
			for (TextButton bubble : mBubbles) {
				if (pAnimate) {
					bubble.addAction(Actions.moveTo(bubble.getX(), bubble.getY() 
							+ pHeight, 0.3f));
				} else {
					bubble.addAction(Actions.moveTo(bubble.getX(), bubble.getY() 
							+ pHeight));
				}
			}
			// Only one bubble is removed per call, the oldest.
			if (mBubbles.size() > mMaxBubbles) {
				TextButton bubble = mBubbles.get(0);
				LogUtil.i("Removing bubble now...");
				bubble.remove();
				mBubbles.remove(0);
			}
		} catch (Exception e) {
			try {
				for (TextButton bubble : mBubbles) {
					bubble.remove();
				}
			} catch (Exception ee) {
				
			}
		}
	}

	/**
	 * Same lifting and trimming as moveBubblesUp, applied to the 2vs2 groups.
	 */
	private void moveBubblesUp22(float pHeight, boolean pAnimate) {
		try {
			for (Group bubble : mBubbles22) {
				if (pAnimate) {
					bubble.addAction(Actions.moveTo(bubble.getX(), bubble.getY() 
							+ pHeight, 0.3f));
				} else {
					bubble.addAction(Actions.moveTo(bubble.getX(), bubble.getY() 
							+ pHeight));
				}
			}
			if (mBubbles22.size() > mMaxBubbles) {
				mBubbles22.get(0).remove();
				mBubbles22.remove(0);
			}
		} catch (Exception e) {
			try {
				for (Group bubble : mBubbles22) {
					bubble.remove();
				}
			} catch (Exception ee) {
				
			}
		}
	}

	/**
	 * Slides the panel to x = 49px and y = 0 in 0.2 s; isShowing reports true at once, not when
	 * the slide ends.
	 */
	public void show() {
		mIsShowing = true;
		MoveToAction showAction = Actions.moveTo(Tools.getScreenPixels(49), 0f, 0.2f);
		mGroup.addAction(showAction);
	}

	/**
	 * Slides the panel back to x = mWidth, lowers the strip if raised, and clears keyboard focus
	 * and the on-screen keyboard.
	 */
	public void hide() {
		mIsShowing = false;
		MoveToAction hideAction = Actions.moveTo(mWidth, 0f, 0.2f);
		mGroup.addAction(hideAction);
		if (mShrinked) {
			enlargeChat();
		}
		mStage.setKeyboardFocus(null);
		Gdx.input.setOnscreenKeyboardVisible(false);
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void setZIndex(int pIndex) {
		mGroup.setZIndex(pIndex);
	}

	public boolean isShrinked() {
		return mShrinked;
	}

	/**
	 * 100 is past the end of the stage's child list, so this puts the panel on top of the stage's
	 * other actors.
	 */
	public void updateZIndex() {
		setZIndex(100);
		
	}
	/**
	 * Finds the mic button by its "btn_mic" name and toggles it exactly as a tap would.
	 */
	public void activateVoiceCommands() {
		updateMic((ImageButton)mGroup.findActor("btn_mic"));
	}

	/**
	 * Inserts the given text at the field's cursor position and replaces the whole field text with
	 * the result.
	 */
	public void addCharacter(String pCharacter) {
		LogUtil.i("Position: " + mTextField.getCursorPosition());
		StringBuffer buffer = new StringBuffer(mTextField.getText());
		buffer.insert(mTextField.getCursorPosition(), pCharacter);
		mTextField.setText(buffer.toString());
	}
	
}
