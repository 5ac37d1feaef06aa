/*
 * Runs the chat screen for one friends tournament. The constructor lays out a chat panel with
 * emoticon buttons, a text field and a send button, a scrolling list of message bubbles, and a
 * strip of participant avatars (a top row in portrait, a right-hand column in landscape). Outgoing
 * messages become JSON and are pushed on a short-lived thread through JedisService to a list keyed
 * by the tournament key. show and resume start a polling thread that fetches chat messages and
 * participants about every 500 ms and hands them to the render thread for updateChatView and
 * updateParticipants. A second thread drains facebookQueue, which avatar groups fill once they
 * have stayed in view. Both loops share mRunThread and check that their own thread field still
 * points to them, so hide, pause or a newer pair of threads stops them.
 */
package com.lordalin.truco.screens.tournyfriends;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.Emoticon;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * 
 * Multi-player Friends Tourny Detail Chat Screen
 *
 */

public class MultiplayerTournyFriendsDetailChatScreen extends BaseScreen implements InputProcessor {

	/**
	 * Root of the chat panel, sized from the chat background image; shrinkChat and enlargeChat
	 * move it up and down.
	 */
	private Group GROUP_MAIN;
	/**
	 * Holds the message scroll pane; addChatBubble looks up the pane and the message list inside
	 * it by name.
	 */
	private Group GROUP_MAIN_CONTAINER_CHAT;

	/**
	 * Reversed and bottom-aligned, so the bubble that addChatBubble inserts at index 0 (the
	 * newest) is laid out at the bottom.
	 */
	private VerticalGroup mContainerTable;

	private ScrollPane mScrollPane;

	/**
	 * The bubble nine-patch for messages sent by this player.
	 */
	private NinePatch mNinePatchUser;
	/**
	 * The bubble nine-patch for messages sent by other players.
	 */
	private NinePatch mNinePatchOpp;
	
	/**
	 * True while the panel is raised for the on-screen keyboard; shrinkChat sets it and
	 * enlargeChat clears it.
	 */
	protected boolean mShrinked;
	
	private FriendsTourny mTourny;
	private SingleTouchStage mStage;
	private Profile mProfile;
	
	/**
	 * Player keys that containsChatMessage also treats as already shown.
	 */
	private Array<String> mAvoidBubbles;

	private LoadingModal mLoadingModal;

	/**
	 * Bottom y of the panel: 10 scaled pixels, or the ad height when ads are shown; enlargeChat
	 * returns the panel here.
	 */
	private float mInitY;

	private BitmapFont mBmpFont;
	private LabelStyle mLblStyle;

	private Group GROUP_TOP;
	private TextField mTextField;
	protected Actor mHintLabel;
	private GenericModal mGenericModal;
	private NotificationsBar mNotificationsBar;
	private boolean firstTime;
	/**
	 * Time of the last send attempt, rejected ones included, used by the rate limit in
	 * sendGlobalMessage.
	 */
	private long mLastMessageTime;
	/**
	 * Loop flag for the chat thread and the image thread; runMainThread sets it and hide/pause
	 * clear it.
	 */
	private boolean mRunThread;
	/**
	 * Volatile so a running loop sees when runMainThread has replaced it with a newer thread, and
	 * exits.
	 */
	private volatile Thread mChatThread;
	private volatile Thread mFacebookImagesThread;
	/**
	 * Concurrent because avatar groups add to it from the render thread while the image thread
	 * polls it.
	 */
	private Queue<FacebookData> facebookQueue;
	private boolean mIsLandscape;
	private boolean mWithAds;
	private LabelStyle mLblStyleWhie;
	/**
	 * Rebuilt by updateParticipants only when the set of participant emails changes.
	 */
	private Table mParticipantsTable;
	private ScrollPane mScrollPaneParticipants;
	/**
	 * Set on the first chat update so the loading modal is closed only once.
	 */
	private boolean addedToList;
	private String mLastParticipants;

	/**
	 * Default constructor
	 * @param mTourny
	 */

	public MultiplayerTournyFriendsDetailChatScreen(FriendsTourny mTourny) {

		// Variables
		this.mTourny = mTourny;
		// Also stored in the inherited stage field.
		mStage = new SingleTouchStage(Tools.getViewport());
		stage = mStage;

		
		Tools.addMenuBackground(mStage);

		mProfile = Profile.getProfile();
		facebookQueue = new ConcurrentLinkedQueue<FacebookData>();
		mIsLandscape = Tools.isLandscape();
		mAvoidBubbles = new Array<String>();
		mWithAds = Tools.showAds();

		// Load ads if needed
		if (mWithAds) {
			// Ads are refreshed here on every platform except iOS.
			if (!Tools.isIOS()) {
				ScreenManager.getHandler().updateAds();
			}
		}

		// Assets
		Image IMAGE_ROOM_1 = new Image(AssetsHandler.getInstance().findRegion("chat_global_bkg"));

		/**
		 *  Create a reusable label style
		 */
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

		// Dark grey (81/255, about 0.32 per channel) used for bubble text.
		mLblStyle = new LabelStyle(mBmpFont, new Color(81f / 255f, 81f / 255f,
				81f / 255f, 1));

		mLblStyleWhie = new LabelStyle(mBmpFont, Color.WHITE);

		// Keeps the panel off the bottom edge; with ads it is lifted by the ad height so the
		// banner does not cover it.
		mInitY = Tools.getScreenPixels(10);

		if (mWithAds) {
			mInitY = Tools.getAdsHeight();
		}

		// Container
		GROUP_MAIN = new Group();
		// The panel takes the size of its background image.
		GROUP_MAIN.setSize(IMAGE_ROOM_1.getWidth(), IMAGE_ROOM_1.getHeight());
		// Centred horizontally in portrait; landscape pins it near the left edge to leave room for
		// the participants column on the right.
		GROUP_MAIN.setPosition(mStage.getWidth() / 2f - GROUP_MAIN.getWidth()
				/ 2f, mInitY);

		if (mIsLandscape) {
			GROUP_MAIN.setPosition(Tools.getScreenPixels(5), mInitY);
		}

		// Added first so the emoticons, text field and chat added afterwards draw over it;
		// addEmoticons and addTextField also read GROUP_MAIN's position, so they must run after it
		// is placed.
		GROUP_MAIN.addActor(IMAGE_ROOM_1);

		/**
		 * Add all emoticons
		 */

		addEmoticons();

		/**
		 * Add the text field
		 */

		addTextField();

		/**
		 * User and Opp ninepatches
		 */

		mNinePatchUser = new NinePatch(AssetsHandler.getInstance().findRegion(
				"g_bubble_user"), (int) Tools.getScreenPixels(70),
				(int) Tools.getScreenPixels(70),
				(int) Tools.getScreenPixels(50),
				(int) Tools.getScreenPixels(32));

		// Both bubble patches use the same insets (70 scaled px left and right, 50 top, 32
		// bottom), so their corners keep their shape as bubbles stretch.
		mNinePatchOpp = new NinePatch(AssetsHandler.getInstance().findRegion(
				"g_bubble_opp"), (int) Tools.getScreenPixels(70),
				(int) Tools.getScreenPixels(70),
				(int) Tools.getScreenPixels(50),
				(int) Tools.getScreenPixels(32));

		/**
		 * Chat container
		 */

		GROUP_MAIN_CONTAINER_CHAT = new Group();
		// addChatBubble finds "table_chat" and "scroll_pane" inside this group by name; renaming
		// either breaks bubble insertion.
		GROUP_MAIN_CONTAINER_CHAT.setName("group_main");

		mContainerTable = new VerticalGroup();
		mContainerTable.setName("table_chat");
		mContainerTable.setWidth(GROUP_MAIN.getWidth());
		mContainerTable.padTop(Tools.getScreenPixels(25));
		// Bottom alignment together with reverse() keeps short histories sitting on the input area
		// instead of the top.
		mContainerTable.align(Align.bottom);
		mContainerTable.reverse();

		mScrollPane = new ScrollPane(mContainerTable, Tools.getScrollPane());
		// Vertical scrolling only; bubbles wrap to the panel width.
		mScrollPane.setScrollingDisabled(true, false);
		mScrollPane.setFadeScrollBars(true);
		mScrollPane.setName("scroll_pane");

		// Landscape pane starts 250 scaled px above the panel bottom and stretches to 364 px below
		// the stage top.
		if (mIsLandscape) {
			mScrollPane.setBounds(
					GROUP_MAIN.getX() + Tools.getScreenPixels(20),
					GROUP_MAIN.getY() + Tools.getScreenPixels(250),
					GROUP_MAIN.getWidth() - Tools.getScreenPixels(20),
					mStage.getHeight() - Tools.getScreenPixels(280) - Tools.getScreenPixels(84));
		} else {
			// Portrait pane uses a lower top limit (506 px below the stage top) to clear the 150
			// px participants strip.
			mScrollPane.setBounds(GROUP_MAIN.getX() - Tools.getScreenPixels(10),
					GROUP_MAIN.getY() + Tools.getScreenPixels(251), GROUP_MAIN.getWidth()
					- Tools.getScreenPixels(12), mStage.getHeight() - Tools.getScreenPixels(422) - Tools.getScreenPixels(84));
		}

		// With ads the pane moves down by the ad height minus an offset (10 px portrait, 20 px
		// landscape) and shrinks by the ad height minus 10; for a 100 px banner in portrait, y
		// drops by 90 and the height by 90.
		if (mWithAds) {

			float offset = Tools.getScreenPixels(10);

			if (mIsLandscape) {
				offset = Tools.getScreenPixels(20);
			}

			mScrollPane.setY(mScrollPane.getY() - Tools.getAdsHeight()
					+ offset);
			mScrollPane.setHeight(mScrollPane.getHeight()
					- Tools.getAdsHeight()
					+ Tools.getScreenPixels(10));
		}

		GROUP_MAIN_CONTAINER_CHAT.addActor(mScrollPane);		

		/**
		 * Create top/landscape groups
		 */

		if (mIsLandscape) {
			// The landscape column is placed from GROUP_MAIN's right edge, so the panel must be
			// positioned before this call.
			addTopLandscapeGroup();
		} else {
			addTopGroup();
		}

		/**
		 * Add groups to stage
		 */

		GROUP_MAIN.addActor(GROUP_MAIN_CONTAINER_CHAT);

		// GROUP_TOP is added after the panel so the participants strip draws over it.
		mStage.addActor(GROUP_MAIN);
		mStage.addActor(GROUP_TOP);
		
		/**
		 * Add loading modal
		 */
		
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		
		/**
		 * Generic modal
		 */
		
		mGenericModal = new GenericModal(mStage);
		
		/**
		 * Notifications bar
		 */
		
		mNotificationsBar = new NotificationsBar(mStage);

		// Close button

		ImageButton BUTTON_BACK = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
						"back")), new TextureRegionDrawable(
								AssetsHandler.getInstance().findRegion("back_over")));

		// Default spot; it is moved near the top below, once its height is known.
		BUTTON_BACK.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(20));

		BUTTON_BACK.setName("back_button");
		// Plays the menu click, then pops this screen.
		BUTTON_BACK.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();				
				closeScreen();
			}
		});
		mStage.addActor(BUTTON_BACK);

		// Hidden on Android, then placed at the top

		if (Tools.isAndroid()) {			
			// On Android the button stays hidden; the hardware back key handled in keyUp closes
			// the screen instead.
			BUTTON_BACK.setVisible(false);
		}

		// Puts the button 40 scaled px below the stage top.
		BUTTON_BACK.setY(mStage.getHeight() - BUTTON_BACK.getHeight()
				- Tools.getScreenPixels(40));

		// In landscape it moves to the top-right corner.
		if (mIsLandscape) {
			BUTTON_BACK.setPosition(mStage.getWidth() - BUTTON_BACK.getWidth() - Tools.getScreenPixels(20),
					mStage.getHeight() - BUTTON_BACK.getHeight() - Tools.getScreenPixels(20));
		}

	}
	
	/**
	 * Adds top group actors for portrait mode
	 */
	
	private void addTopGroup() {

		// A 150-scaled-pixel strip across the top of the stage.
		GROUP_TOP = new Group();
		GROUP_TOP.setSize(mStage.getWidth(), Tools.getScreenPixels(150));
		GROUP_TOP.setPosition(0, mStage.getHeight() - GROUP_TOP.getHeight());

		RectActor rect = new RectActor(0, 0, GROUP_TOP.getWidth(),
				GROUP_TOP.getHeight(), new Color(0, 0, 0, 1));
		rect.setName("rect");

		mParticipantsTable = new Table();
		// Avatars line up from the right, 40 px in from the edge.
		mParticipantsTable.align(Align.top | Align.right);
		mParticipantsTable.padRight(Tools.getScreenPixels(40));
		mParticipantsTable.setWidth(mStage.getWidth());
		
		mScrollPaneParticipants = new ScrollPane(mParticipantsTable, Tools.getScrollPane());
		// Horizontal scrolling only, for a single row of avatars.
		mScrollPaneParticipants.setScrollingDisabled(false, true);
		mScrollPaneParticipants.setFadeScrollBars(true);
		
		// Off Android the first 120 scaled px are left free, where the visible back button sits.
		if (Tools.isAndroid()) {
			mScrollPaneParticipants.setBounds(0, 0,
					GROUP_TOP.getWidth(),
					GROUP_TOP.getHeight());
		} else {
			mScrollPaneParticipants.setBounds(Tools.getScreenPixels(120), 0,
					GROUP_TOP.getWidth() - Tools.getScreenPixels(120),
					GROUP_TOP.getHeight());
		}
		
		GROUP_TOP.addActor(rect);
		GROUP_TOP.addActor(mScrollPaneParticipants);
		
	}
	
	/**
	 * Adds top group actors for landscape mode
	 */
	
	private void addTopLandscapeGroup() {

		GROUP_TOP = new Group();
		// A column 150 scaled px wide, the full stage height, with y = 0.
		GROUP_TOP.setSize(Tools.getScreenPixels(150), mStage.getHeight());
		// Placed 110 scaled px to the right of the chat panel.
		GROUP_TOP.setPosition(GROUP_MAIN.getX() + GROUP_MAIN.getWidth() + Tools.getScreenPixels(110), mStage.getHeight() - GROUP_TOP.getHeight());

		RectActor rect = new RectActor(0, 0, GROUP_TOP.getWidth(),
				GROUP_TOP.getHeight(), new Color(0, 0, 0, .6f));
		rect.setName("rect");

		mParticipantsTable = new Table();
		mParticipantsTable.align(Align.top);
		mParticipantsTable.setWidth(Tools.getScreenPixels(150));
		mParticipantsTable.setHeight(mStage.getHeight());
		
		mScrollPaneParticipants = new ScrollPane(mParticipantsTable, Tools.getScrollPane());
		// Vertical scrolling only; updateParticipants adds one row per avatar in landscape.
		mScrollPaneParticipants.setScrollingDisabled(true, false);
		mScrollPaneParticipants.setFadeScrollBars(true);

		// With ads, the list starts at mInitY (the ad height) so it stays above the banner.
		if (mWithAds) {
			mScrollPaneParticipants.setBounds(0, mInitY,
					GROUP_TOP.getWidth(),
					GROUP_TOP.getHeight() - mInitY);
		} else {
			mScrollPaneParticipants.setBounds(0, 0,
					GROUP_TOP.getWidth(),
					GROUP_TOP.getHeight());
		}

		GROUP_TOP.addActor(rect);
		GROUP_TOP.addActor(mScrollPaneParticipants);
		
	}
	
	/**
	 * Adds all the emoticons to the room
	 */
	
	private void addEmoticons() {

		// The row starts 4 px left of and 140 px above the panel origin.
		float initX = GROUP_MAIN.getX() - Tools.getScreenPixels(4);
		float initY = GROUP_MAIN.getY()
				+ Tools.getScreenPixels(140);
		
		
		// The ad height already added through mInitY is taken back out here (plus 10 px in
		// portrait), so the row keeps about the same height with or without ads.
		if (mWithAds) {
			
			float offset = Tools.getScreenPixels(10);
			
			if (mIsLandscape) {
				offset = 0;
			}
			
			initY = initY - Tools.getAdsHeight() + offset;
		}
		
		// Landscape nudges the row 25 px right and 15 px up.
		if (mIsLandscape) {
			initX += Tools.getScreenPixels(25);
			initY += Tools.getScreenPixels(15);
		} 

		// One button per Emoticon constant, laid out left to right.
		for (Emoticon emo : Emoticon.values()) {
			
			// The region name comes from the player's gender and the emoticon, e.g.
			// "emoticon_female_" plus the lower-cased constant; Gender.valueOf throws if the
			// profile's gender is not a constant name.
			String emoName = "emoticon_" + Gender.valueOf(mProfile.gender).toString().toLowerCase() + "_" + emo.toString().toLowerCase();

			ImageButton btn = new ImageButton(
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(
							emoName)), new TextureRegionDrawable(
									AssetsHandler.getInstance().findRegion(emoName + "_over")));

			// The button name is the constant's name; the click handler lower-cases it and sends
			// it as the message text, and getEmoticonBubbleGroup later rebuilds the region name
			// from that text.
			btn.setName(emo.toString());
			
			Group group = new Group();
			group.addActor(btn);
			
			group.setPosition(initX, initY);
			// The group is scaled, but the step below uses the unscaled button width.
			group.setScale(1.1f);
			
			btn.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					
					String action = event.getListenerActor().getName().toLowerCase();					
					
					sendGlobalMessage(action);					
				}
			});

			// Each next button starts the button width plus 30 scaled px further right.
			initX += btn.getWidth() + Tools.getScreenPixels(30);
			GROUP_MAIN.addActor(group);
		}
	}
	
	/**
	 * Adds the text field into the scene
	 */

	private void addTextField() {

		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("helvetical");
		TextFieldStyle style = new TextFieldStyle();
		style.font = font;
		style.fontColor = Color.DARK_GRAY;
		style.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

		BitmapFont fontLabel = AssetsHandler.getInstance().findBitmapFont("helvetical_italic");
		// Changes the line spacing of the font data returned for the hint label.
		fontLabel.getData().down = -Tools.getScreenPixels(35);
		LabelStyle labelStyle = new LabelStyle(fontLabel, new Color(1, 1, 1, 1));

		mTextField = new TextField("", style);		
		mTextField.setWidth(Tools.getScreenPixels(510));
		mTextField.setHeight(Tools.getScreenPixels(72));
		mTextField.setPosition(Tools.getScreenPixels(35), Tools.getScreenPixels(37));
		// Caps typed text at 1000 characters.
		mTextField.setMaxLength(1000);

		mTextField.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A tap hides the hint; on Android and iOS it also raises the panel once, until
				// enlargeChat runs.
				mHintLabel.setVisible(false);

				if (Tools.isAndroid() || Tools.isIOS()) {
					if (!mShrinked) {
						shrinkChat();
					}					
				}
			}
		});

		mTextField.setTextFieldListener(new TextFieldListener() {

			@Override
			public void keyTyped(TextField textField, char key) {

				// The Enter/CR state is recorded in the platform utils, then read back for the
				// mobile branch.
				boolean enter = key == '\n' || key == '\r';				
				ScreenManager.getPlatformUtils().setKeyEnterPressed(enter);				

				// On mobile, Enter sends the message, lowers the panel and resets the platform
				// utils; a successful send clears the field, so focus is dropped and the hint
				// shown again. A rate-limited send keeps the text and the keyboard.
				if (ScreenManager.getPlatformUtils().isKeyEnterPressed() && (Tools.isAndroid() || Tools.isIOS())) {

					sendGlobalMessage(textField.getText());
					enlargeChat();

					ScreenManager.getPlatformUtils().init();

					if ("".equals(textField.getText().trim())) {
						mStage.setKeyboardFocus(null);
						mHintLabel.setVisible(true);
					}

				}

				// A physical Enter key sends without moving the panel; if both branches fire, the
				// second send falls inside the 1000 ms limit and is rejected.
				if (Gdx.input.isKeyPressed(Keys.ENTER)) {					
					sendGlobalMessage(textField.getText());										
				}
			}
		});

		mHintLabel = new Label(Tools.getString("send_message_global"), labelStyle);
		// Not touchable, so taps on the hint reach the text field underneath.
		mHintLabel.setTouchable(Touchable.disabled);
		// The hint sits 10 px right of and 5 px above the field's origin.
		mHintLabel.setPosition(mTextField.getX() + Tools.getScreenPixels(10), mTextField.getY() + Tools.getScreenPixels(5));

		// Send button

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");

		TextButtonStyle btnStyle = new TextButtonStyle();
		btnStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send"));
		btnStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_over"));
		btnStyle.font = bmpFont;
		btnStyle.fontColor = Color.WHITE;
		btnStyle.disabledFontColor = Color.GRAY;

		TextButton btnSend = new TextButton(LanguagesManager.getInstance().getString("send"), btnStyle);
		btnSend.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Sends whatever is in the field; sendGlobalMessage ignores blank text.
				sendGlobalMessage(mTextField.getText());
			}
		});

		Group colorButtons = new Group();
		// The send button is placed 10 px right of the field and 10 px lower, at 90% scale.
		colorButtons.setPosition(mTextField.getX() + mTextField.getWidth() + Tools.getScreenPixels(10), mTextField.getY() - Tools.getScreenPixels(10));
		colorButtons.setScale(.9f);
		colorButtons.addActor(btnSend);

		// Order matters: the hint is added after the field so it draws on top of it.
		GROUP_MAIN.addActor(mTextField);
		GROUP_MAIN.addActor(mHintLabel);
		GROUP_MAIN.addActor(colorButtons);

	}	
	
	/**
	 * Sends a global message
	 * @param msg
	 */

	protected void sendGlobalMessage(String msg) {

		try {

			LogUtil.i("sendMessage(): " + msg);

			// Blank or whitespace-only input returns before the timestamp is touched, so it does
			// not count toward the rate limit.
			String trimmed = msg.trim();

			if ("".equals(trimmed)) {
				return;
			}

			// On the first send mLastMessageTime is 0, so the elapsed time is huge and the send
			// passes.
			long currentTime = System.currentTimeMillis();
			long elapsedTime = currentTime - mLastMessageTime;						
			boolean isEmoticon = Tools.isEmoticon(trimmed);

			// Updated before the limit checks, so each rejected attempt restarts the wait. For
			// example, an emoticon at 0 ms is sent, one at 3000 ms is rejected, and another at
			// 6000 ms is rejected too, because only 3000 ms have passed since the last attempt.
			mLastMessageTime = currentTime;

			// Emoticons need more than 4000 ms since the previous attempt of either kind; text
			// needs more than 1000 ms.
			if (isEmoticon && elapsedTime <= 4000) {
				mNotificationsBar.toFront();
				mNotificationsBar.show(Tools.getString("chat_emoticon_speed"));
				return;

			} else if (!isEmoticon && elapsedTime <= 1000) {

				mNotificationsBar.toFront();
				mNotificationsBar.show(Tools.getString("chat_message_speed"));
				return;
			}

			// Only text sends clear the field; an emoticon leaves any typed text in place.
			if (!isEmoticon) {
				mTextField.setText("");
			}	

			// The untrimmed message is sent, together with this player's profile as "data".
			final JSONObject json = JSONUtils.getObject(MessageType.CHAT, msg);

			json.put("data", mProfile.getJson());
			// The send time as a string becomes the message's "player" key, the id that
			// containsChatMessage and addChatBubble use to skip duplicate bubbles.
			json.put("player", "" + System.currentTimeMillis());

			// The push runs on its own thread; exceptions thrown there are not caught by this
			// method's try block.
			new Thread()
			{
				@Override
				public void run()
				{		        				
					// Messages go to the list named "chat_ft_" plus the tournament key.
					JedisService.rpush("chat_ft_" + mTourny.getKey(), json.toString());
				}
			}.start();

			// No bubble is added here; bubbles are only created in updateChatView from polled
			// messages. This just scrolls to the bottom.
			mScrollPane.validate();
			mScrollPane.setScrollPercentY(1);

		} catch (Exception e) {
			// Any failure while building the message shows a generic error bar and logs it.
			mNotificationsBar.toFront();
			mNotificationsBar.show(Tools.getString("generic_error"));

			LogUtil.e(e);
		}
	}

	/**
	 * Moves the chat back to its initial position
	 */

	private void enlargeChat() {

		mShrinked = false;

		// Slides the panel back to mInitY over 0.3 s, keeping its x.
		GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), mInitY, .3f));
	}

	/**
	 * Moves the chat up to make room for the keyboard
	 */

	protected void shrinkChat() {   

		// Raises the panel's bottom to half the stage height over 0.3 s, making room for the soft
		// keyboard.
		GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(),
				mStage.getHeight() / 2f, .3f));

		ScreenManager.getPlatformUtils().init();

		mShrinked = true;
	}
	
	/**
	 * Called when the close button is clicked
	 */

	protected void closeScreen() {
		// Leaves this screen by popping it from the ScreenManager stack.
		ScreenManager.getInstance().popScreen();
	}
	
	/**
	 * Call this method when the screen loads/resumes to
	 * start polling chat messages and participants
	 */

	private void runMainThread() {

		// Set before the threads start so both loops enter.
		mRunThread = true;	

		// Each call starts a fresh image thread too; an older one exits because
		// mFacebookImagesThread no longer points to it.
		processFacebookImages();

		mChatThread = new Thread() {

			public void run() {

				// Exits when the flag is cleared or another call has replaced this thread.
				while (mRunThread && mChatThread == this) {
					
					// Any exception is swallowed, and if it happens before the sleep the loop
					// retries at once, without the 500 ms pause.
					try {

						// Fetches the tournament's chat for this player's email.
						final ArrayList<String> messages = JedisService.checkFriendsTournyChat(
								mTourny.getKey(), mProfile.emailId);

						// UI changes are posted to the render thread because scene2d actors are
						// not thread-safe; each runnable captures the list from its own fetch.
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								updateChatView(messages);		
							}
							
						});
						
						// Reads the same key that addToParticipantsList and
						// removeFromParticipantsList write.
						final ArrayList<User> participants = JedisService.getUsersList("chat_ft_participants_" + mTourny.getKey(), false);						
						
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								updateParticipants(participants);		
							}
							
						});				
						
						// One cycle is about 500 ms plus the time the two fetches take.
						Thread.sleep(500);				

						// Restarts the Truco service if it has stopped.
						if (!ScreenManager.getTrucoService().isRunning()) {
							LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
							ScreenManager.getTrucoService().start();
						}

					} catch (Exception e) {
					}
				}
			}

		};
		mChatThread.start();


	}
	
	/**
	 * Rebuilds the avatar list on the render thread when the polled participants change.
	 */
	private void updateParticipants(ArrayList<User> list) {
		
		StringBuilder ids = new StringBuilder();
		for (User u : list) {
			ids.append(u.profile.emailId).append(',');
		}
		// The same emails in the same order skip the rebuild; a new order rebuilds it.
		if (ids.toString().equals(mLastParticipants)) {
			return;
		}
		mLastParticipants = ids.toString();
		
		// Removes every previous avatar before adding the new list.
		mParticipantsTable.clear();
		
		for (final User user : list) {
			
			
			// Loads pictures lazily: while its centre (half its width, and the parent's y plus its
			// own y plus half its height) is in the camera frustum and the user has Facebook, a
			// counter goes up on each act. At 50 the group queues itself once for the image
			// thread.
			Group group = new Group() {
				
				private boolean updated;
				private int counter;
				private boolean cached;

				@Override
				public void act(float delta) {				
					super.act(delta);

					try {

						FacebookData fb = (FacebookData) getUserObject();

						float x = getWidth() / 2f;
						float y = getParent().getY() + getY()
								+ getHeight() / 2f;

						if (getStage().getCamera().frustum.pointInFrustum(x, y,
								0)
								&& fb != null
								&& !updated
								&& fb.user.profile.hasFacebook()) {
							counter++;

							if (counter >= 50) {
								facebookQueue.add(fb);
								updated = true;
							}		
						}

						// If the picture is already in the cache, it is applied once without
						// queueing.
						if (LocalCache.imagesCache.containsKey(fb.user.profile.facebookId) && !cached) {
							Tools.loadFacebookImage(fb.user.profile.facebookId, fb.image, LocalCache.imagesCache);
							cached = true;
						}

					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			
			};
			
			// The frame colour follows the participant's gender.
			String frame = user.profile.isFemale() ? "box_female_frame" : "box_male_frame";

			ImageButton btn = new ImageButton(
					new TextureRegionDrawable(
							AssetsHandler.getInstance().findRegion(
									frame)),
									new TextureRegionDrawable(
											AssetsHandler.getInstance().findRegion(
													"box_frame_over")));
			
			group.setPosition(Tools.getScreenPixels(10), GROUP_TOP.getHeight() / 2f - btn.getHeight() / 2f);
			group.setSize(btn.getWidth(), btn.getHeight());
						
			// A 77×77 avatar centred on the frame with a 1.5 px nudge, at 97% scale.
			Image image = new Image(Tools.getAvatarRegion(user.profile));
			image.setSize(Tools.getScreenPixels(77), Tools.getScreenPixels(77));
			image.setScale(.97f);
			image.setPosition(btn.getX()
					+ btn.getWidth() / 2f - image.getWidth() / 2f + Tools.getScreenPixels(1.5f),
					btn.getY() + btn.getHeight() / 2f
							- image.getHeight() / 2f + Tools.getScreenPixels(1.5f));
			
			// Pairs the user with the avatar image so the image thread can replace its picture.
			group.setUserObject(new FacebookData(user, image));
			
			// The first name, at 70% scale, sits below the frame and is cut with an ellipsis when
			// too long; it ignores touches.
			Label lbl = new Label(user.profile.getFirstName(), mLblStyleWhie);
			lbl.setAlignment(Align.bottom);
			lbl.setFontScale(.7f);
			lbl.setBounds(-Tools.getScreenPixels(15), -Tools.getScreenPixels(30), group.getWidth() + Tools.getScreenPixels(30), group.getHeight());
			lbl.setEllipsis(true);
			lbl.setTouchable(Touchable.disabled);
			
			ClickListener listener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					
					// Clicking your own avatar does nothing; others open showUserModal.
					if (user.profile.emailId.equals(mProfile.emailId)) {
						return;
					}
					
					LogUtil.i("User clicked: " + user);					
					showUserModal(user);				
				}
			};
			
			// The same listener goes on both the image and the group.
			image.addListener(listener);
			group.addListener(listener);

			group.addActor(image);
			group.addActor(btn);			
			group.addActor(lbl);

			// Each avatar is spaced 35 px on the left and 20 px at the bottom.
			Cell cell = mParticipantsTable.add(group);
			cell.expandY().center();
			cell.padLeft(Tools.getScreenPixels(35));
			cell.padBottom(Tools.getScreenPixels(20));											
			
			// Landscape starts a new row after each avatar, making a vertical column; portrait
			// keeps one row.
			if (mIsLandscape) {
				cell.padRight(Tools.getScreenPixels(35));
				cell.padBottom(Tools.getScreenPixels(50));
				mParticipantsTable.row();
			}			
		}		
		
	}
	
	/**
	 * Add myself to the participants list
	 */
	
	private void addToParticipantsList() {
		new Thread() {

			public void run() {

				LogUtil.i("Adding myself to participants list");
				// Registers this player's email with the current time as score, on a background
				// thread.
				JedisService.zadd("chat_ft_participants_" + mTourny.getKey(), System.currentTimeMillis(), mProfile.emailId);

			}

		}.start();
	}
	
	/**
	 * Remove myself from the participants list
	 */
	
	private void removeFromParticipantsList() {
		new Thread() {

			public void run() {

				LogUtil.i("Removing myself to participants list");
				// Removes this player's email from the same participants key.
				JedisService.zrem("chat_ft_participants_" + mTourny.getKey(), mProfile.emailId);

			}

		}.start();
	}
	
	/**
	 * Updates the chat view
	 * @param messages
	 */
	
	private void updateChatView(ArrayList<String> messages) {  

		try {

			for (String msg : messages) {
				
				// One message that fails to parse jumps to the catch, skipping the rest of this
				// batch and leaving the loading modal open until a later pass succeeds.
				JSONObject json = new JSONObject(msg);
				
				// Only messages whose "player" key has no bubble yet are added.
				if (!containsChatMessage(json)) {					
					addChatBubble(json, GROUP_MAIN_CONTAINER_CHAT);
					
					if (!firstTime) {
						
					}
				}											
			}

			// Cleared after every pass, whether or not any bubble was added.
			firstTime = false;		
			
			// The loading modal closes after the first pass that succeeds.
			if (!addedToList) {
				mLoadingModal.close();
				addedToList = true;
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * Adds the chat bubble converting a json object
	 * @param mJsonObject
	 * @param group
	 * @return added
	 */

	private boolean addChatBubble(JSONObject mJsonObject, Group group) {

		try {			
			
			// "data" holds the sender's profile.
			Profile mProfileOpp = Profile.toProfile(mJsonObject.getString("data"));
			Profile mProfileFrom = null;

			// "from" is optional; when present it names another profile tied to the message.
			if (mJsonObject.has("from")) {
				mProfileFrom = Profile.toProfile(mJsonObject.getString("from"));
			}

			// Messages with "from" are shown only if this player is "from" or "data". For example,
			// to player A a message with from B and data C is skipped; messages without "from" are
			// always shown.
			if (mProfileFrom != null && !mProfileFrom.emailId.equals(mProfile.emailId) && !mProfileOpp.emailId.equals(mProfile.emailId)) {				
				return false;
			}

			Group chatBubble = null;		
			NinePatch ninePatch = mNinePatchOpp;
			String frameRes = "g_bubble_opp_frame";		
			boolean userBubble = false;

			// Your own bubble style is used when you are the sender or "from".
			if (mProfileOpp.emailId.equals(mProfile.emailId) || (mProfileFrom != null && mProfileFrom.emailId.equals(mProfile.emailId))) {
				ninePatch = mNinePatchUser;
				frameRes = "g_bubble_user_frame";
				userBubble = true;
			}

			String message = mJsonObject.getString("value");	

			// Builds «Name» says: "message" using the localized verb.
			String strName = "«" + mProfileOpp.getFirstName() + "»";
			String txt = strName + " " + Tools.getString("says") + ": \"" + message + "\"";

			String msgBubble = strName + " " + Tools.getString("says") + ": ";

			// Emoticon messages show the prefix text plus the emoticon image for the sender's
			// gender.
			if (Tools.isEmoticon(message)) {
				chatBubble = getEmoticonBubbleGroup(msgBubble, message, ninePatch, mProfileOpp.gender, userBubble);
			} else {
				chatBubble = getBubbleGroup(txt, ninePatch, Color.WHITE, userBubble);					
			}

			Image frame = new Image(AssetsHandler.getInstance().findRegion(frameRes));
			// The avatar frame sits 14 px from the left and 5 px below the bubble top; other
			// players' frames shift 30 px further right.
			frame.setPosition(Tools.getScreenPixels(14), chatBubble.getHeight() - frame.getHeight() - Tools.getScreenPixels(5));

			if (!userBubble) {
				frame.setX(frame.getX() + Tools.getScreenPixels(30));
			}

			Image img = new Image(Tools.getAvatarRegion(mProfileOpp));
			img.setSize(Tools.getScreenPixels(72), Tools.getScreenPixels(74));
			// The avatar is centred inside the frame.
			img.setPosition(frame.getX() + frame.getWidth() / 2f - img.getWidth() / 2f, frame.getY()  + frame.getHeight() / 2f - img.getHeight() / 2f);

			// The same lazy picture loading as the participant avatars.
			Group g = new Group() {
				
				private boolean updated;
				private int counter;
				private boolean cached;

				@Override
				public void act(float delta) {				
					super.act(delta);

					try {

						FacebookData fb = (FacebookData) getUserObject();

						float x = getWidth() / 2f;
						float y = getParent().getY() + getY()
								+ getHeight() / 2f;

						if (getStage().getCamera().frustum.pointInFrustum(x, y,
								0)
								&& fb != null
								&& !updated
								&& fb.user.profile.hasFacebook()) {
							counter++;

							if (counter >= 50) {
								facebookQueue.add(fb);
								updated = true;
							}		
						}

						if (LocalCache.imagesCache.containsKey(fb.user.profile.facebookId) && !cached) {
							Tools.loadFacebookImage(fb.user.profile.facebookId, fb.image, LocalCache.imagesCache);
							cached = true;
						}

					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			
			};			
			
			// Wraps the sender profile as a User for the image loader and the click handler.
			final User user = new User();
			user.profile = mProfileOpp;			
			
			g.setUserObject(new FacebookData(user, img));			
			g.setSize(chatBubble.getWidth(), chatBubble.getHeight());

			g.addActor(chatBubble);
			g.addActor(img);
			g.addActor(frame);

			g.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					
					if (user.profile.emailId.equals(mProfile.emailId)) {
						return;
					}
					
					LogUtil.i("User clicked: " + user);					
					showUserModal(user);				
				}
			});

			// If either name lookup fails, the null access is caught and the method returns false.
			VerticalGroup table = (VerticalGroup) group.findActor("table_chat");
			ScrollPane scrollPane = (ScrollPane) group.findActor("scroll_pane");

			// Each bubble starts transparent and fades in over 0.5 s.
			g.setColor(new Color(1, 1, 1, 0));
			g.addAction(Actions.fadeIn(.5f));
			
			Container<Group> container = new Container<Group>();			
			
			// The container takes the message's "player" key as its name; containsChatMessage
			// finds it by that name on later polls.
			if (mJsonObject.has("player")) {
				container.setName(mJsonObject.getString("player"));
			}
			
			container.padBottom(Tools.getScreenPixels(25));
			container.padRight(Tools.getScreenPixels(33));
			container.setActor(g);
			
			// Index 0 plus the reversed layout puts the newest bubble at the bottom.
			table.addActorAt(0, container);

			//If scroll is downed, keep it down
			
			float scroll = Float.valueOf(scrollPane.getScrollPercentY());

			// The pane stays pinned to the bottom only if it was already there, or if there is
			// nothing to scroll (NaN percent or zero max); a player reading older messages is not
			// moved.
			if (scroll == 1 || Float.isNaN(scroll) || scrollPane.getMaxY() == 0) {
				scrollPane.validate();
				scrollPane.setScrollPercentY(1);
			}			
			
			return true;

		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		return false;
	}
	
	/**
	 * Generates a bubble group
	 * @param text
	 * @param ninePatch
	 * @param strColor
	 * @return Bubble group
	 */

	private Group getBubbleGroup(final String text, final NinePatch ninePatch, final Color strColor, boolean userBubble) {

		// Side margin is 100 px for your own bubbles and 140 px for others, making the text width
		// the panel width minus two margins.
		float space = Tools.getScreenPixels(100);
		
		if (!userBubble) {
			space += Tools.getScreenPixels(40);
		}
		
		float padding = Tools.getScreenPixels(20);
		float maxWidth = GROUP_MAIN.getWidth() - space * 2f;

		Image ninePatchImage = new Image(new NinePatchDrawable(ninePatch));

		GlyphLayout glyph = new GlyphLayout();

		Color color = Color.WHITE;

		// Measures the wrapped text height at that width.
		glyph.setText(mBmpFont, text, color, maxWidth, Align.center, true);

		Label txt = new Label(text, mLblStyle);
		// Text starts at the top-left and each line is left-aligned.
		txt.setAlignment(Align.topLeft, Align.left);
		txt.setWrap(true);
		// Named so getEmoticonBubbleGroup can find the label.
		txt.setName("content_label");

		// The bubble spans the panel width minus 50 px, and its height is the text height plus 20
		// px above and below.
		ninePatchImage.setSize(GROUP_MAIN.getWidth() - Tools.getScreenPixels(50), glyph.height + padding * 2f);  	   		  

		TextureRegion frameRegion = AssetsHandler.getInstance().findRegion("g_bubble_user_frame");

		// Short messages are grown to the frame height plus 10 px so the avatar frame fits; e.g.
		// 30 px of text gives 70, which becomes 110 if the frame is 100.
		if (ninePatchImage.getHeight() < frameRegion.getRegionHeight()) {
			ninePatchImage.setHeight(frameRegion.getRegionHeight() + Tools.getScreenPixels(10));
		}

		txt.setSize(maxWidth, ninePatchImage.getHeight());			
		// The label starts one margin in from the bubble's left edge and 10 px below its bottom.
		txt.setPosition(ninePatchImage.getX() + space, -padding / 2f);

		Group group = new Group();
		group.setSize(ninePatchImage.getWidth(), ninePatchImage.getHeight());

		group.addActor(ninePatchImage);
		group.addActor(txt);

		return group;
	}

	/**
	 * Generates an emoticon bubble
	 * @param msgBubble
	 * @param emoticon
	 * @param ninePatch
	 */

	private Group getEmoticonBubbleGroup(final String msgBubble,
			final String emoticon, final NinePatch ninePatch, final String gender, boolean userBubble) {

		// The measuring margin is 90 px for your own bubbles and 130 px for others.
		final float space = Tools.getScreenPixels(90);
		
		float pad = space;
		
		if (!userBubble) {
			pad += Tools.getScreenPixels(40);
		}
		
		// The region name is built the same way addEmoticons builds it, from the sender's gender
		// and the message text.
		String emoName = "emoticon_" + gender.toLowerCase() + "_" + emoticon.toLowerCase();
		Image img = new Image(AssetsHandler.getInstance().findRegion(emoName));
		img.setScale(.8f);

		// A plain bubble holding only the «Name» says: prefix.
		Group emoticonBubble = getBubbleGroup(msgBubble, ninePatch, Color.WHITE, userBubble);
		float maxWidth = GROUP_MAIN.getWidth() - pad * 2f;

		// A fresh, unsized image of the same patch; its default height, not the bubble's, sets the
		// emoticon's y below.
		Image ninePatchImage = new Image(new NinePatchDrawable(ninePatch));

		GlyphLayout glyph = new GlyphLayout();
		Color color = Color.WHITE;

		// Measures the prefix width so the emoticon can follow it.
		glyph.setText(mBmpFont, msgBubble, color, maxWidth, Align.center, true);

		Label txt = (Label) emoticonBubble.findActor("content_label");		

		// The emoticon sits 10 px after the end of the prefix text.
		img.setPosition(txt.getX() + glyph.width + Tools.getScreenPixels(10), ninePatchImage.getHeight() / 2f - ninePatchImage.getHeight() * img.getScaleY() / 2f);

		emoticonBubble.addActor(img);

		return emoticonBubble;
	}

	/**
	 * True when a bubble container named by the message's "player" key already exists anywhere
	 * under the chat list, or the key is in mAvoidBubbles; a message without "player" throws
	 * inside, counts as not shown, and gets a new unnamed bubble on every poll.
	 */
	protected boolean containsChatMessage(JSONObject json) {

		boolean value = false;
		
		try {
			
			String key = json.getString("player");
			
			value = mContainerTable.findActor(key) != null || mAvoidBubbles.contains(key, false) ? true : false;
			
		} catch (Exception ignore) {						
			value = false;
		}		

		return value;
	}	
	
	/**
	 * Loads queued facebook images while the screen threads run
	 */
	
	private void processFacebookImages() {

		// Loads queued Facebook pictures away from the render thread.
		mFacebookImagesThread = new Thread() {

			public void run() {
				
				LogUtil.i("Processing fb images..");

				// Stops like the chat loop: when the flag is cleared or a newer thread replaces
				// this one.
				while (mRunThread && mFacebookImagesThread == this) {
									
					try {
						
						// At most one picture per 100 ms, so roughly ten per second.
						FacebookData fb = facebookQueue.poll();
																	
						if (fb != null) {
							Tools.loadFacebookImage(fb.user.profile.facebookId, fb.image, LocalCache.imagesCache);
						}			
						
						Thread.sleep(100);
						
					} catch (Exception e) {
					}
				}
				
				LogUtil.i("Fb thread stopped.");
			}

		};
		mFacebookImagesThread.start();
	}
	
	/**
	 * Back is handled in order: close the generic modal, else hide a visible friend-request modal,
	 * else leave the screen; each case consumes the key.
	 */
	@Override
	public boolean keyUp(int keycode) {
		
		LogUtil.i("keyUp: " + keycode);
		
		if (keycode == Keys.BACK) {
			
			if (mGenericModal.isShowing()) {
				LogUtil.i("mGenericModal: " + mGenericModal.isShowing());
				mGenericModal.close();
				return true;
			}
			
			// Looks up the modal anywhere in the stage by name.
			Actor requestModal = mStage.getRoot().findActor("friend_request_modal");
			
			if (requestModal != null && requestModal.isVisible()) {
				requestModal.setVisible(false);
				return true;
			}
			
			closeScreen();
			return true;
		}
		
		return false;
	}

	@Override
	public void processNewScreen() {}
	
	@Override
	public void render(float delta) {
		// Clears, then acts and draws the stage before the inherited render runs.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		super.render(delta);

		// A back press flagged by the platform is consumed here by resetting the flag and dropping
		// keyboard focus, which closes the soft keyboard.
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			LogUtil.i("Back is pressed!");
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
		}

		// Runs on every frame after drawing.
		checkNotificactions(delta);		
	}
	
	@Override
	public void show() {

		// The stage comes first, so widgets get input before this screen's keyUp.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		ScreenManager.getHandler().showAds(mWithAds);

		// Each show starts new polling threads and registers this player as a participant.
		runMainThread();
		addToParticipantsList();
		
		// Pop back to the tourny list when flagged
		if (LocalCache.POP_DETAIL_TOURNY_FRIENDS) {
			// When the pop flag is set, the list is marked for reload and this screen pops at
			// once; the flag is not cleared here.
			LocalCache.RELOAD_TOURNY_FRIENDS = true;
			ScreenManager.getInstance().popScreen();
		}
		
		super.show();
	}
	
	@Override
	public void hide() {
		// Unregisters, reapplies the ad setting and stops both loops; each exits at its next loop
		// check.
		removeFromParticipantsList();
		ScreenManager.getHandler().showAds(mWithAds);
		mRunThread = false;
	}

	@Override
	public void pause() {
		// Stops the loops, unregisters and hides ads while the app is paused.
		mRunThread = false;	
		removeFromParticipantsList();
		ScreenManager.getHandler().showAds(false);
		super.pause();
		
		if (Tools.isDesktop()) {
			return;
		}
	}

	@Override
	public void resume() {
		super.resume();
		// Re-registers, then starts a new pair of threads that supersede any still running.
		addToParticipantsList();
		runMainThread();
		ScreenManager.getHandler().showAds(mWithAds);
	}

	@Override
	public void dispose() {
		// Releases the stage and its actors.
		mStage.dispose();
	}
	
	@Override
	public void showFriendRequest(Profile mProfile) {
		// Delegates to Tools, showing the modal on this stage without a loading modal.
		Tools.showFriendRequestModal(this, mStage, null, mProfile);
	}
	
	@Override
	public void showTournyFriendRequest(Profile mProfile) {
		// Passes mLoadingModal so Tools can show it during the request.
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, mProfile);
	}
	
	@Override
	public void cancelFriendRequest(Profile mProfile) {
		// Delegates the cancel to Tools on this stage.
		Tools.cancelFriendRequest(mStage, mProfile);
	}

	@Override
	public void resize(int width, int height) {}
	
	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Does nothing in this class; protected so it can be overridden.
	 */
	protected void showUserModal(User user) {}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return false;
	}
	
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}
	
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}	


}
