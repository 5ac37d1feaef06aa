/*
 * Runs a lobby chat screen with one global room and up to four private rooms shown as tabs, and
 * lets players challenge each other or open private chats from message bubbles and avatars. A
 * background thread polls every 1.5 seconds for the global message list, the participant list, and
 * one queued private message and one queued lobby message, and hands each result to the render
 * thread through Gdx.app.postRunnable so actor changes from polled data happen there. Outgoing
 * text, match requests and GameStatus control messages are pushed through JedisService on
 * short-lived threads, either to the shared "chat_global" list or to a player's "queue_<email>"
 * list. mChannels, mCurrentGroup, mRequestMatchBubble, mCancelled and mPrivateChat carry the state
 * shared by the request, accept and cancel paths. show and resume start the polling and register
 * the player as a participant; hide and pause stop the loops, unregister and close every private
 * channel.
 */
package com.lordalin.truco.screens.multiplayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.enums.Emoticon;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.DenounceModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as an InputProcessor so keyUp can handle the back key; show puts the stage ahead of
 * this object in an InputMultiplexer, so widgets see events first.
 */
public class MultiplayerChatScreen extends BaseScreen implements InputProcessor {
	
	/**
	 * Loop condition for both the chat polling thread and the image thread; cleared by hide, pause
	 * and the language-ban check, and set again by runMainThread.
	 */
	private boolean 			mRunThread;
	/**
	 * Each polling loop also checks that this field still points at itself, so a second
	 * runMainThread call (from resume) retires the older thread even though mRunThread stays true.
	 */
	private volatile Thread 		mChatThread;
	/**
	 * Same identity check as mChatThread, applied to the image-loading loop started from
	 * runMainThread.
	 */
	private volatile Thread 		mFacebookImagesThread;
	private LoadingModal 		mLoadingModal;
	private WaitingModal 		mWaitingModal;
	private User 				mUser;
	private CPU 				mOpponent;
	private ScrollPane 			mScrollPane;
	private VerticalGroup 		mContainerTable;
	private Table 				mParticipantsTable;
	private ScrollPane 			mScrollPaneParticipants;	
	
	private Group 				GROUP_MAIN;
	private Group 				GROUP_TOP;
	private Group 				GROUP_MAIN_CONTAINER_CHAT;
    /**
     * Row of the most recent request bubble addressed to this player, or the bubble being
     * accepted; removed when a request is cancelled, accepted or answered.
     */
    private Group				mRequestMatchBubble;
    /**
     * Container currently shown: either GROUP_MAIN_CONTAINER_CHAT named "group_main" or one of the
     * "group_private_N" groups; several helpers decide the active room by comparing this group's
     * name.
     */
    private Group				mCurrentGroup;
    private NinePatch 			mNinePatchUser;
	private NinePatch 			mNinePatchOpp;
    private NinePatch 			mNinePatchLeft;
    private boolean 			mIsLandscape;
    private TextField 			mTextField;
    private UserInfoModal 		mUserInfoModal;
    private BitmapFont 			mBmpFont;
    private Profile 			mProfile;
    private Label 				mHintLabel;
    private NotificationsBar 	mNotificationsBar;
    /**
     * True while GROUP_MAIN has been moved up to half the stage height by shrinkChat; keyUp and
     * render use it to move the panel back down.
     */
    private boolean 			mShrinked;
    /**
     * Timestamp of the last send attempt, shared by the global and private send paths for the 1 s
     * text and 4 s emoticon limits.
     */
    private long 				mLastMessageTime;
    private boolean 			mIamHost;
    private DenounceModal 		mDenounceModal;
    private GenericModal 		mGenericModal;
    /**
     * Lets updateChatView close the initial loading modal only after the first successful chat
     * refresh.
     */
    private boolean 			addedToList;
    /**
     * Resting Y of GROUP_MAIN: 10 scaled pixels, or the ad banner height when ads are shown;
     * enlargeChat returns the panel here.
     */
    private float 				mInitY;
    /**
     * Exact JSON string of the last outgoing request; deleteRequestMessage removes it from
     * "chat_global" by value, so it must not be rebuilt.
     */
    private String 				mRequestMessage;
    private Label.LabelStyle 	mLblStyleTabs;
    private Label.LabelStyle 	mLblStyleTabsSelected;
    /**
     * Profile last opened in the user info modal; the denounce callback updates it and pause
     * cancels a pending request against it.
     */
    private Profile 			mFutureOpponent;
    private boolean 			mWithAds;
	/**
	 * Scheduled pop after an interstitial ad; closeScreen ignores repeated close requests while it
	 * is pending and pause cancels it.
	 */
	Timer.Task 					exitTimer;
	/**
	 * Set when this player accepts a match; while true, cancelWaitingClicked does not send cancel
	 * messages. processNewScreen clears it.
	 */
	private boolean 			mStartingMatch;
	/**
	 * Whether the pending outgoing request is a private chat rather than a match, which picks
	 * CANCEL_CHAT or CANCEL_GAME when the wait is abandoned.
	 */
	protected boolean 			mPrivateChat;
	/**
	 * The first batch of chat history is not counted as new messages in updateChatView.
	 */
	private boolean 			firstTime = true;
	/**
	 * Set by cancels, time-outs and remote cancel messages; startGameplay, processNewScreen and
	 * doClickAcceptButton stop early while it is true.
	 */
	private boolean				mCancelled;
	/**
	 * "player" ids of request bubbles this player has accepted; containsChatMessage treats them as
	 * already shown so later polls do not redraw them.
	 */
	private Array<String>		mAvoidBubbles = new Array<String>();
    private RegionEnum 			mRegion;
    private Label.LabelStyle mLblStyle;
    private Label.LabelStyle mLblStyleWhie;
    private Stage 				mStage;
    /**
     * Concurrent because avatar rows add to it from act() on the render thread while the image
     * thread polls it.
     */
    private Queue<FacebookData> facebookQueue = new ConcurrentLinkedQueue<FacebookData>();
	/**
	 * Open private chats, keyed by the peer's profile, valued by the "group_private_N" container
	 * in use. Entries are matched by emailId, and the map is re-sorted after each insert.
	 */
	private LinkedHashMap<Profile,Group> mChannels;
    /**
     * Number of private containers; tabs run from 0 to MAX_CHANNELS, where tab 0 is global and tab
     * N+1 belongs to group_private_N.
     */
    private static final int MAX_CHANNELS = 4;
	
	/**
	 * Builds the whole UI in a fixed order: GROUP_MAIN must exist before emoticons, the text field
	 * and private containers are added to it and positioned from it, and mProfile must be loaded
	 * before addEmoticons reads its gender.
	 */
	public MultiplayerChatScreen(RegionEnum region) {
    	mRegion = region;
    	mStage = new Stage(Tools.getViewport());
    	// The same stage is also stored in the inherited stage field.
    	stage = mStage;
    	
		mWithAds = Tools.showAds();
		// Ads are refreshed only when shown and not on iOS; the interstitial is loaded in every
		// case.
		if (mWithAds && !Tools.isIOS()) {
			ScreenManager.getHandler().updateAds();
		}
		
		ScreenManager.getHandler().loadInterstitial();
    	
    	mChannels = new LinkedHashMap<Profile, Group>();
		    				
    	Tools.addMenuBackground(mStage);
    	
    	mIsLandscape = Tools.isLandscape();
    	
    	Image bkg = new Image(AssetsHandler.getInstance().findRegion("chat_global_bkg"));
		
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		// Message text color is RGB 81/255 on every channel, a dark gray; tab labels use white,
		// and gold when selected.
		mLblStyle = new Label.LabelStyle(mBmpFont, new Color(81f/255f, 81f/255f, 81f/255f, 1f));;
		mLblStyleWhie = new Label.LabelStyle(mBmpFont, Color.WHITE);
		mLblStyleTabs = new Label.LabelStyle(mBmpFont, Color.WHITE);
		mLblStyleTabsSelected = new Label.LabelStyle(mBmpFont, new Color(241f/255f, 204f/255f, 79f/255f, 1f));
		
		// Everything in GROUP_MAIN is placed relative to this starting Y, so the ad banner pushes
		// the panel up.
		mInitY = Tools.getScreenPixels(10);
		if (mWithAds) {
			mInitY = Tools.getAdsHeight();
		}
		
		GROUP_MAIN = new Group();
		GROUP_MAIN.setSize(bkg.getWidth(), bkg.getHeight());
		// Centered horizontally in portrait; in landscape the panel sits at the left edge to leave
		// room for the participants strip on the right.
		GROUP_MAIN.setPosition(mStage.getWidth()/2 - GROUP_MAIN.getWidth()/2, mInitY);
		if (mIsLandscape) {
			GROUP_MAIN.setPosition(Tools.getScreenPixels(5), mInitY);
		}
		
		GROUP_MAIN.addActor(bkg);
		// Must come before addEmoticons, which builds region names from mProfile.gender.
		mProfile      = Profile.getProfile();
		
		addEmoticons();
		
		addTextField();
		
		// Stretchable bubble backgrounds with 70 scaled pixels left and right and 50/32 top and
		// bottom kept unstretched; the "left" notice bubble uses 25 for top and bottom.
		mNinePatchUser = new NinePatch(AssetsHandler.getInstance().findRegion("g_bubble_user"), (int)Tools.getScreenPixels(70), (int)Tools.getScreenPixels(70), (int)Tools.getScreenPixels(50), (int)Tools.getScreenPixels(32));
    	mNinePatchOpp  = new NinePatch(AssetsHandler.getInstance().findRegion("g_bubble_opp"), (int)Tools.getScreenPixels(70), (int)Tools.getScreenPixels(70), (int)Tools.getScreenPixels(50), (int)Tools.getScreenPixels(32));
    	mNinePatchLeft = new NinePatch(AssetsHandler.getInstance().findRegion("g_bubble_left"), (int)Tools.getScreenPixels(70), (int)Tools.getScreenPixels(70), (int)Tools.getScreenPixels(25), (int)Tools.getScreenPixels(25));
    	
    	GROUP_MAIN_CONTAINER_CHAT = new Group();
		GROUP_MAIN_CONTAINER_CHAT.setName("group_main");
    	
		// Rows are inserted at index 0 and the group is reversed, so index 0 is drawn at the
		// bottom: newest messages appear last and the highest indexes hold the oldest rows, which
		// removeTableRows relies on.
		mContainerTable = new VerticalGroup();
		mContainerTable.setName("table_chat");
		
		mContainerTable.setWidth(GROUP_MAIN.getWidth());
		mContainerTable.padTop(Tools.getScreenPixels(25));
		mContainerTable.align(Align.bottom);
		mContainerTable.reverse();
		
		// Vertical scrolling only; the same bounds and ad adjustments are repeated for each
		// private container so all rooms overlap exactly.
		mScrollPane = new ScrollPane(mContainerTable, Tools.getScrollPane());
		mScrollPane.setScrollingDisabled(true, false);
		mScrollPane.setFadeScrollBars(true);
		mScrollPane.setName("scroll_pane");
		
		if (mIsLandscape) {
			mScrollPane.setBounds(GROUP_MAIN.getX() + Tools.getScreenPixels(20), GROUP_MAIN.getY() + Tools.getScreenPixels(250), GROUP_MAIN.getWidth() - Tools.getScreenPixels(20), mStage.getHeight() - Tools.getScreenPixels(280) - Tools.getScreenPixels(84));
		} else {
			mScrollPane.setBounds(GROUP_MAIN.getX() - Tools.getScreenPixels(10), GROUP_MAIN.getY() + Tools.getScreenPixels(251), GROUP_MAIN.getWidth() - Tools.getScreenPixels(12), mStage.getHeight() - Tools.getScreenPixels(422) - Tools.getScreenPixels(84));
		}
		
		// With ads the pane is shifted down by the banner height minus a pad (10 scaled pixels, 20
		// in landscape) and shortened to match.
		if (mWithAds) {
			float pad = Tools.getScreenPixels(10);
			if (mIsLandscape) {
				pad = Tools.getScreenPixels(20);
			}
			mScrollPane.setY(mScrollPane.getY() - Tools.getAdsHeight() + pad);
			mScrollPane.setHeight(mScrollPane.getHeight() - Tools.getAdsHeight() + Tools.getScreenPixels(10));
		}

		GROUP_MAIN_CONTAINER_CHAT.addActor(mScrollPane);
		
		if (mIsLandscape) {
			addTopLandscapeGroup();
		} else {
			addTopGroup();
		}
		
		GROUP_MAIN.addActor(GROUP_MAIN_CONTAINER_CHAT);
		
		// GROUP_TOP is added after GROUP_MAIN so the tabs and participants strip draw over the
		// chat panel.
		mStage.addActor(GROUP_MAIN);
		mStage.addActor(GROUP_TOP);
		
		ImageButton btn_back = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back")), 
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("back_over")));
		btn_back.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(20));
		btn_back.setName("back_button");
		btn_back.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent arg0, float arg1, float arg2) {
				Tools.playMenuClick();
				closeScreen();
			}
		});
		mStage.addActor(btn_back);
		// Hidden on Android, where the hardware back key reaches keyUp instead; in portrait the
		// button sits at the top left, in landscape at the top right.
		if (Tools.isAndroid()) {
			btn_back.setVisible(false);
		}
		btn_back.setY(mStage.getHeight() - btn_back.getHeight() - Tools.getScreenPixels(40));
		
		if (mIsLandscape) {
			btn_back.setPosition(mStage.getWidth() - btn_back.getWidth() - Tools.getScreenPixels(20), mStage.getHeight() - btn_back.getHeight() - Tools.getScreenPixels(20));
		}
		
		// Shown until updateChatView completes its first refresh.
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		mLoadingModal.show(Tools.getString("loading"));
		
		mUserInfoModal = new UserInfoModal(mStage);
		mDenounceModal = new DenounceModal(mStage);
		mGenericModal = new GenericModal(mStage);
		mWaitingModal = new WaitingModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		
		// Applies a denounce chosen in DenounceModal to the opponent last opened in the user
		// modal, saves it remotely, remembers locally that this email was denounced, and updates
		// the "denounces" sorted set with the opponent's total as score.
		mDenounceModal.positiveCallback  = new Callback<Object>() {
			
			@Override
			public void onCallback(Object param) {
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				DenounceEnum denounce = (DenounceEnum)param;
				
				// Each DenounceEnum maps to its own counter; any other value only persists and
				// records the denounce without incrementing.
				switch (denounce) {
				case AVATAR:
					mFutureOpponent.denouncesAvatar++;
					break;
				case CHEAT:
					mFutureOpponent.denouncesCheat++;
					break;
				case LANGUAGE:
					mFutureOpponent.denouncesLanguage++;
					break;
				case NAME:
					mFutureOpponent.denouncesName++;
					break;
				default:
					break;
				}
				
				// remote persist
				mFutureOpponent.saveInRedis();
				
				mDenounceModal.close();
				// The preference key is per denounced email; flush writes it immediately.
				prefs.putBoolean("prefs_denounce_key_" + mFutureOpponent.emailId, true);
				prefs.flush();
				
				// send a statistic denounce request
				new Thread() {
					public void run() {
						// Runs off the render thread because JedisService calls go over the
						// network.
						JedisService.zadd("denounces", mFutureOpponent.getTotalDenounces(), mFutureOpponent.emailId);
					};
				}.start();
				
				Tools.addDenouncer(denounce, mFutureOpponent.emailId);
			}
		};
		// Language denounces are not offered from this screen; getting more than 50 of them
		// triggers the ban check in the polling loop.
		mDenounceModal.hideLanguageDenounces();
		
		// Both wait-ending callbacks receive the awaited profile as their parameter and set
		// mCancelled before any later START or CONFIRM message can arrive.
		mWaitingModal.closeCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object param) {
				LogUtil.i("CLOSE WAITING MODAL");
				mCancelled = true;
				cancelWaitingClicked((Profile)param);
			}
		};
		
		// Fires when the waiting modal's countdown ends without an answer.
		mWaitingModal.completeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				LogUtil.i("TIME IS OVER FOR WAITING");
				mCancelled = true;
				timeOver((Profile)param);
			}
		};
		
		// The screen opens on the global room, matching tab 0 being selected in addTabs.
		mCurrentGroup = GROUP_MAIN_CONTAINER_CHAT;
		
		// Needs GROUP_MAIN built and positioned, since the private containers copy its bounds.
		addPrivateChats();
	}
	
	/**
	 * Creates the hidden containers "group_private_0" to "group_private_3", each with its own
	 * "table_chat" and "scroll_pane" so the bubble helpers can find them by name just as in the
	 * global room. The Boolean user object means the peer is still in the chat; CLOSE_CHAT from
	 * the peer sets it to false.
	 */
	private void addPrivateChats() {
		for (int i = 0; i < MAX_CHANNELS; i++) {
			final Group GROUP_CHAT = new Group();
			GROUP_CHAT.setName("group_private_" + i);
			// Starts as active; closePrivateChannel resets it to true so a reused slot is active
			// again.
			GROUP_CHAT.setUserObject(true);
			
			VerticalGroup table_chat = new VerticalGroup();
			table_chat.align(Align.center | Align.bottom);
			table_chat.setWidth(GROUP_MAIN.getWidth());
			table_chat.setName("table_chat");
			table_chat.padTop(Tools.getScreenPixels(25));
			table_chat.align(Align.bottom);
			table_chat.reverse();
			
			ScrollPane scroll_pane = new ScrollPane(table_chat, Tools.getScrollPane());
			scroll_pane.setScrollingDisabled(true, false);
			scroll_pane.setFadeScrollBars(true);
			scroll_pane.setName("scroll_pane");
			
			if (mIsLandscape) {
				scroll_pane.setBounds(GROUP_MAIN.getX() + Tools.getScreenPixels(20), GROUP_MAIN.getY() + Tools.getScreenPixels(250), GROUP_MAIN.getWidth() - Tools.getScreenPixels(20), mStage.getHeight() - Tools.getScreenPixels(280) - Tools.getScreenPixels(84));
			} else {
				scroll_pane.setBounds(GROUP_MAIN.getX() - Tools.getScreenPixels(10), GROUP_MAIN.getY() + Tools.getScreenPixels(251), GROUP_MAIN.getWidth() - Tools.getScreenPixels(12), mStage.getHeight() - Tools.getScreenPixels(422) - Tools.getScreenPixels(84));
			}
			
			if (mWithAds) {
				float pad = Tools.getScreenPixels(10);
				if (mIsLandscape) {
					pad = Tools.getScreenPixels(20);
				}
				scroll_pane.setY(scroll_pane.getY() - Tools.getAdsHeight() + pad);
				scroll_pane.setHeight(scroll_pane.getHeight() - Tools.getAdsHeight() + Tools.getScreenPixels(10));
			}

			GROUP_CHAT.addActor(scroll_pane);
			
			GROUP_CHAT.setVisible(false);
			
			ImageButton btn_close = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_close_two_over")));
			// Closing while the peer is still present asks for confirmation and then tells the
			// peer with CLOSE_CHAT; if the peer already left, the channel closes locally without a
			// message.
			btn_close.addListener(new ClickListener() {
    			@Override
    			public void clicked (InputEvent event, float x, float y) {
    				// The user object is read when clicked, not when built, so it reflects a
    				// CLOSE_CHAT received in the meantime.
    				final boolean active = (Boolean)GROUP_CHAT.getUserObject();
    				final Profile p = getChatPlayer(GROUP_CHAT);
    				
    				if (active) {
    					mGenericModal.positiveCallback = new Callback<Object>() {
							@Override
							public void onCallback(Object param) {
								mGenericModal.close();
								sendMessage(p, GameStatus.CLOSE_CHAT);
	    						closePrivateChannel(GROUP_CHAT, p);
							}
						};
    					mGenericModal.show(
    							Tools.getString("modal_close_private_chat_title"), 
    							Tools.getString("modal_close_private_chat_body", p.getFirstName()), 
    							Tools.getString("ok"), 
    							Tools.getString("cancel"));
    				} else {
    					closePrivateChannel(GROUP_CHAT, p);
    				}
    			}
			});
			btn_close.setName("close_image");
			btn_close.setTransform(true);
			btn_close.setScale(0.8f);
			// Placed above the top edge of the scroll pane, half overlapping its right side.
			btn_close.setPosition(scroll_pane.getWidth() - btn_close.getWidth()/2, scroll_pane.getHeight() + Tools.getScreenPixels(180));		
			GROUP_CHAT.addActor(btn_close);
			
			GROUP_MAIN.addActor(GROUP_CHAT);
		}
	}

	/**
	 * Frees one private slot and returns the view to the global room. Steps: drop the map entry,
	 * mark the slot active again, hide its tab, clear its messages, hide all containers, show
	 * global and select tab 0 with its unread badge cleared. A null group is ignored; a null
	 * profile is not.
	 */
	protected void closePrivateChannel(Group group, Profile profile) {
		if (group == null) {
			return;
		}
		
		LogUtil.i("closePrivateChannel(): " + group.getName());
		LogUtil.i("closePrivateChannel(): " + profile.emailId);
		
		// Must run before later code reuses the slot: getFreeChannel derives free slots only from
		// mChannels.
		removeChannel(profile);
		
		group.setUserObject(true);
		
		disableTabs();
		// Maps "group_private_N" to "group_tab_(N+1)".
		Group GROUP_TAB = getGroupTabFromContainer(group);
		GROUP_TAB.setVisible(false);
		
		VerticalGroup table_chat = (VerticalGroup)group.findActor("table_chat");
		table_chat.clear();
		table_chat.align(Align.center | Align.bottom);
		
		hideContainerGroups();
		
		mCurrentGroup = GROUP_MAIN_CONTAINER_CHAT;
		mCurrentGroup.setVisible(true);
		
		// Switching back to global counts as reading it, so tab 0's unread badge is hidden.
		Group GROUP_FIRST_TAB = (Group)GROUP_TOP.findActor("group_tab_0");
		
		Group GROUP_CIRCLE = (Group)GROUP_FIRST_TAB.findActor("group_circle");
		GROUP_CIRCLE.setVisible(false);
		
		Image image_tab = (Image)GROUP_FIRST_TAB.findActor("image_tab");
		Label label_tab = (Label)GROUP_FIRST_TAB.findActor("label_tab");
		image_tab.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("chat_tab_on")));
		label_tab.setStyle(mLblStyleTabsSelected);
	}

	/**
	 * Rebuilds the map without entries whose emailId matches, keeping the order of the rest.
	 * Because a new map replaces the field, closeAllPrivateChannels can keep iterating the
	 * previous map while this runs.
	 */
	private void removeChannel(Profile profile) {
		LinkedHashMap<Profile, Group> channels = new LinkedHashMap<Profile, Group>();
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	Profile key = item.getKey();
        	if (!key.emailId.equals(profile.emailId)) {
        		channels.put(key, item.getValue());
        	}
        }
        
        mChannels = channels;
	}

	/**
	 * Opens a private room with the given peer in the lowest free slot and switches to it. The
	 * accepting side calls it with send true, which tells the requester with START_CHAT; the
	 * requester calls it with false when that START_CHAT arrives. If all four slots are taken the
	 * peer is told CHAT_FULL. Any exception is swallowed.
	 */
	protected void activateNewChannel(Profile profile, boolean send) {
		try {
			LogUtil.i("activateNewChannel: " + profile.emailId);
			LogUtil.i("mChannels are: " + mChannels);
			
			// The request bubble that led here is no longer needed once the chat opens or is
			// refused.
			removeRequestBubble();
			
			// An existing room with this peer is only announced; no second slot is taken.
			if (getGroupChannel(profile.emailId, mProfile.emailId) != null) {
				mNotificationsBar.show(Tools.getString("chat_already_active", profile.getFirstName()));
				mPrivateChat = false;
				return;
			}
			
			if (mChannels.size() < MAX_CHANNELS) {
				Group GROUP_CHAT = null;
				
				hideContainerGroups();
				
				// Example: slots 0 and 2 in use gives channel 1, so the room goes into
				// group_private_1 and its tab is group_tab_2.
				int channel    = getFreeChannel();
		    	GROUP_CHAT     = (Group)GROUP_MAIN.findActor("group_private_" + channel);
		    	Group GROUP_TAB = (Group)GROUP_TOP.findActor("group_tab_" + (channel + 1));
				
				disableTabs();
				
				Image image_tab = (Image)GROUP_TAB.findActor("image_tab");
				Label label_tab = (Label)GROUP_TAB.findActor("label_tab");
				image_tab.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("chat_tab_on")));
				label_tab.setStyle(mLblStyleTabsSelected);
				label_tab.setText(profile.getFirstName());
				
				GROUP_TAB.setVisible(true);
				GROUP_CHAT.setVisible(true);
				
				mCurrentGroup = GROUP_CHAT;
				
				// Must be stored before sorting and before sendPrivateMessage or
				// getCurrentChatPlayer look the peer up by group name.
				mChannels.put(profile, mCurrentGroup);
				
				VerticalGroup table_chat = (VerticalGroup)mCurrentGroup.findActor("table_chat");
				table_chat.clear();
				table_chat.align(Align.center | Align.bottom);
				
				LogUtil.i("Focusing on chat: " + mCurrentGroup.getName());
				LogUtil.i("mChannels are: " + mChannels);
				// Tools.sortMap reorders the map; getFreeChannel reads its entries in order and
				// expects ascending slot numbers.
				mChannels = Tools.sortMap(mChannels);
				
				LogUtil.i("mChannels are AFTER sorting: " + mChannels);
				
				// A fresh room starts active even if the slot last held a chat the peer had left.
				GROUP_CHAT.setUserObject(true);
				
				// send a start chat to opponent
				if (send) {
					sendMessage(profile, GameStatus.START_CHAT);
				}
			} else {
				// Tells the requester no slot is free; on their side this closes the waiting
				// modal.
				sendMessage(profile, GameStatus.CHAT_FULL);
				mNotificationsBar.show(Tools.getString("tabs_full"));
				LogUtil.i("Private channels are full");
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns the lowest slot number not held in mChannels by walking the held numbers in map
	 * order and stopping at the first mismatch. Example: held [0,1,3] gives 0, 1 match, 3 differs
	 * from 2, so 2. Empty map gives 0; callers only ask when fewer than MAX_CHANNELS are held.
	 */
	private int getFreeChannel() {
		int[] temp = new int[mChannels.size()];
		
		int i = 0;
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	Group key = item.getValue();
        	String name = key.getName();
        	// "group_private_3" split on underscores gives "3".
        	name = name.split("_")[2];
        	
        	temp[i] = Integer.valueOf(name);
        	i++;
        }
        
        // channels are kept sorted, so the first gap is the free one
        int channel = 0;
        for (int item : temp) {
        	if (item != channel) {
        		break;
        	}
        	channel++;
        }
        
        LogUtil.i("getFreeChannel(): " + channel);
	    
		return channel;
	}

	/**
	 * Abandons an outgoing request: unless a match is already starting, tells the target with
	 * CANCEL_CHAT or CANCEL_GAME and withdraws the request; the waiting modal is closed in every
	 * case. The message kind must be chosen before closeWaitingModal, which resets mPrivateChat.
	 */
	protected void cancelWaitingClicked(Profile profile) {
		LogUtil.i("cancelWaitingClicked()");
		if (profile != null && !mStartingMatch) {
			if (mPrivateChat) {
				sendMessage(profile, GameStatus.CANCEL_CHAT);
			} else {
				sendMessage(profile, GameStatus.CANCEL_GAME);
			}
			
			deleteRequestMessage();
		}
		
		mWaitingModal.cancelProgressAction();
		
		mCancelled = true;
		
		closeWaitingModal();
	}

	/**
	 * Same as a manual cancel, but also shows that the opponent did not answer in time; the cancel
	 * kind is chosen before closeWaitingModal resets mPrivateChat.
	 */
	protected void timeOver(Profile profile) {
		if (mPrivateChat) {
			sendMessage(profile, GameStatus.CANCEL_CHAT);
		} else {
			sendMessage(profile, GameStatus.CANCEL_GAME);
		}
		
		closeWaitingModal();
		
		deleteRequestMessage();
		
		mNotificationsBar.toFront();
		mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", profile.getFirstName()), false);
	}

	/**
	 * Challenge path from the user modal: post the request, then show the countdown modal for that
	 * player.
	 */
	protected void showWaitingModal(User user) {
		mCancelled = false;
		sendRequestMatchMessage(user.profile);
		mWaitingModal.show(user.profile);
		mWaitingModal.toFront();
	}

	/**
	 * Posts a match request as a chat message. "data" holds this player's profile, "from" the
	 * target's profile, and "player" a millisecond timestamp that becomes the bubble's unique name
	 * for de-duplication and acceptance. From the global tab it goes to "chat_global"; from a
	 * private tab to the target's own queue. Example: toThirty true and flor false give 30 seconds
	 * and the localized "without flor".
	 */
	private void sendRequestMatchMessage(final Profile profile) {
		try {
			int seconds = mProfile.toThirty ? 30 : 15;
			String flor = mProfile.flor ? Tools.getString("with") + " " + Tools.getString("flor").toLowerCase() : Tools.getString("without") + " " + Tools.getString("flor").toLowerCase(); 
			String value = Tools.getString("modal_chat_request_body", seconds, flor);
			// Read while building the message; the thread re-reads isMainGroupActive later, so
			// switching tabs in between can route the push differently from the message type.
			final JSONObject json = JSONUtils.getObject(!isMainGroupActive() ? MessageType.PRIVATE_CHAT : MessageType.CHAT, value);
			json.put("data", mProfile.getJson());
			json.put("from", profile.getJson());
			json.put("player", "" + System.currentTimeMillis());
			
			// Kept so deleteRequestMessage can remove exactly this list entry later.
			mRequestMessage = json.toString();
			
			mCancelled = false;
			// A match request, so a cancel sends CANCEL_GAME.
			mPrivateChat = false;
			new Thread() {
				public void run() {
					if (isMainGroupActive()) {
						long count = JedisService.rpush("chat_global", json.toString());
						LogUtil.i("Match request sent globally: " + count);
					} else {
						long count = JedisService.rpush("queue_" + profile.emailId, json.toString());
						LogUtil.i("Match request sent privatelly: " + count);
					}
				};
			}.start();
		} catch (Exception e) {
			LogUtil.e(e);
			mNotificationsBar.show(Tools.getString("generic_error"));
		}
	}

	/**
	 * Stops the countdown before closing and resets mPrivateChat, so callers that need the request
	 * kind must read it first.
	 */
	protected void closeWaitingModal() {
		mWaitingModal.cancelProgressAction();
		mWaitingModal.close();
		mPrivateChat = false;
		LogUtil.i("closeWaitingModal()");
	}

	/**
	 * Hides the request bubble, then removes the stored request from "chat_global" on a background
	 * thread. A count of 0 asks LREM to remove every entry equal to the stored string. Nothing is
	 * sent when no request was stored.
	 */
	private void deleteRequestMessage() {
		LogUtil.i("Trying to delete this message: " + mRequestMessage);
		removeRequestBubble();
		if (mRequestMessage != null) {
			new Thread() {
				public void run() {
					JedisService.lrem("chat_global", 0, mRequestMessage);
				};
			}.start();
		}
	}

	/**
	 * Landscape layout: a 150-scaled-pixel-wide translucent strip to the right of the chat panel,
	 * with participants scrolling vertically and tabs placed just left of the strip's top.
	 */
	private void addTopLandscapeGroup() {
		GROUP_TOP = new Group();
    	GROUP_TOP.setSize(Tools.getScreenPixels(150), mStage.getHeight());
    	GROUP_TOP.setPosition(GROUP_MAIN.getX() + GROUP_MAIN.getWidth() + Tools.getScreenPixels(110), mStage.getHeight() - GROUP_TOP.getHeight());
    	
    	RectActor rect = new RectActor(0, 0, GROUP_TOP.getWidth(), GROUP_TOP.getHeight(), new Color(0f, 0f, 0f, 0.6f));
    	rect.setName("rect");
    	
    	mParticipantsTable = new Table();
    	mParticipantsTable.align(Align.top);
    	mParticipantsTable.setWidth(Tools.getScreenPixels(150));
    	mParticipantsTable.setHeight(mStage.getHeight());
    	
		mScrollPaneParticipants = new ScrollPane(mParticipantsTable, Tools.getScrollPane());
		mScrollPaneParticipants.setScrollingDisabled(true, false);
		mScrollPaneParticipants.setFadeScrollBars(true);
		
		// leave room for the ads banner
		if (mWithAds) {
			// With ads the list starts above the banner height so the bottom entries are not
			// covered.
			mScrollPaneParticipants.setBounds(0, mInitY, GROUP_TOP.getWidth(), GROUP_TOP.getHeight() - mInitY);
		} else {
			mScrollPaneParticipants.setBounds(0, 0, GROUP_TOP.getWidth(), GROUP_TOP.getHeight());
		}
    	
    	GROUP_TOP.addActor(rect);
    	GROUP_TOP.addActor(mScrollPaneParticipants);
    	
    	addTabs(null);
	}

	/**
	 * Portrait layout: an opaque 150-scaled-pixel-high bar across the top with participants
	 * scrolling horizontally and tabs placed just below the bar.
	 */
	private void addTopGroup() {
		GROUP_TOP = new Group();
    	GROUP_TOP.setSize(mStage.getWidth(), Tools.getScreenPixels(150));
    	GROUP_TOP.setPosition(0, mStage.getHeight() - GROUP_TOP.getHeight());
    	
    	RectActor rect = new RectActor(0, 0, GROUP_TOP.getWidth(), GROUP_TOP.getHeight(), new Color(0f, 0f, 0f, 1f));
    	rect.setName("rect");
    	
    	mParticipantsTable = new Table();
    	mParticipantsTable.align(Align.center | Align.top);
    	mParticipantsTable.setWidth(mStage.getWidth());
    	
		mScrollPaneParticipants = new ScrollPane(mParticipantsTable, Tools.getScrollPane());
		mScrollPaneParticipants.setScrollingDisabled(false, true);
		mScrollPaneParticipants.setFadeScrollBars(true);
    	
		// Elsewhere the back button sits at the top left, so the list starts 120 scaled pixels in
		// to avoid it.
		if (Tools.isAndroid()) {
			mScrollPaneParticipants.setBounds(0, 0, GROUP_TOP.getWidth(), GROUP_TOP.getHeight());
		} else {
			mScrollPaneParticipants.setBounds(Tools.getScreenPixels(120), 0, GROUP_TOP.getWidth() - Tools.getScreenPixels(120), GROUP_TOP.getHeight());
		}
		
    	GROUP_TOP.addActor(rect);
    	GROUP_TOP.addActor(mScrollPaneParticipants);
    	
    	addTabs(rect);
	}
	
	/**
	 * Builds five tabs, "group_tab_0" for global and one per private slot. Each holds "image_tab",
	 * "label_tab" and a hidden "group_circle" unread badge with "label_circle"; the other methods
	 * find them by these names. Only tab 0 is visible at first; activateNewChannel shows the
	 * others. A null rect means the landscape layout.
	 */
	private void addTabs(final RectActor rect) {
		Group tabs = new Group();
		tabs.setName("mainTabsGroup");
    	Image chat_tab_bkg = new Image(AssetsHandler.getInstance().findRegion("chat_tab_bkg"));
    	tabs.setWidth(chat_tab_bkg.getWidth());
    	tabs.setHeight(chat_tab_bkg.getHeight());
		if (rect == null) {
			tabs.setPosition(-tabs.getWidth() + Tools.getScreenPixels(0), mStage.getHeight() - tabs.getHeight());
		} else {
			tabs.setPosition(rect.getX(), rect.getY() - tabs.getHeight());
		}
		chat_tab_bkg.setTouchable(Touchable.disabled);
		tabs.addActor(chat_tab_bkg);
		GROUP_TOP.addActor(tabs);
		
		TextureAtlas.AtlasRegion chat_tab_on  = AssetsHandler.getInstance().findRegion("chat_tab_on");
		TextureAtlas.AtlasRegion chat_tab_off = AssetsHandler.getInstance().findRegion("chat_tab_off");
		
		float x = Tools.getScreenPixels(20);
		// MAX_CHANNELS + 1 tabs, because tab 0 is the global room.
		for (int i = 0; i < MAX_CHANNELS + 1; i++) {
    		final Group GROUP_TAB = new Group();
    		GROUP_TAB.setName("group_tab_" + i);
    		
    		TextureAtlas.AtlasRegion region = chat_tab_off;
    		if (i == 0) {
    			region = chat_tab_on;
    		}
    		final Image tab = new Image(region);
    		tab.setName("image_tab");
    		
    		// Tabs are scaled to 0.85 later, so their vertical centering and horizontal step use
    		// the scaled size.
    		GROUP_TAB.setPosition(x, tabs.getHeight()/2 - tab.getHeight()/2 * 0.85f);
    		GROUP_TAB.setSize(tab.getWidth(), tab.getHeight());
    		
    		// Next tab starts after this one's scaled width plus a 21-scaled-pixel gap.
    		x += tab.getWidth() * 0.85f + Tools.getScreenPixels(21);
    		
			final Label label_tab = new Label("", mLblStyleTabs);
			if (i == 0) {
				label_tab.setStyle(mLblStyleTabsSelected);
				label_tab.setText(Tools.getString("global"));
			} else {
				GROUP_TAB.setVisible(false);
			}
			label_tab.setName("label_tab");
			label_tab.setAlignment(Align.center);
			label_tab.setEllipsis(true);
			label_tab.setBounds(Tools.getScreenPixels(15), 0, tab.getWidth() - Tools.getScreenPixels(30), tab.getHeight());
			label_tab.setTouchable(Touchable.disabled);
			
			GROUP_TAB.addActor(tab);
			GROUP_TAB.addActor(label_tab);
			
			final Group GROUP_CIRCLE = new Group();
			GROUP_CIRCLE.setName("group_circle");
			final Image circle_tab = new Image(AssetsHandler.getInstance().findRegion("chat_notif_circle"));
			circle_tab.setName("circle_tab");
			GROUP_CIRCLE.setSize(circle_tab.getWidth(), circle_tab.getHeight());
			GROUP_CIRCLE.setPosition(GROUP_TAB.getWidth() - GROUP_CIRCLE.getWidth() + Tools.getScreenPixels(6), GROUP_TAB.getHeight() - GROUP_CIRCLE.getHeight() + Tools.getScreenPixels(6));
			
			final Label label_circle = new Label("", mLblStyleTabs);
			label_circle.setName("label_circle");
			label_circle.setAlignment(Align.center);
			label_circle.setEllipsis(true);
			label_circle.setBounds(0, Tools.getScreenPixels(5), circle_tab.getWidth(), circle_tab.getHeight());
			label_circle.setFontScale(0.7f);			
			circle_tab.setTouchable(Touchable.disabled);
			
			GROUP_CIRCLE.addActor(circle_tab);
			GROUP_CIRCLE.addActor(label_circle);
			GROUP_CIRCLE.setVisible(false);
			
			GROUP_TAB.addActor(GROUP_CIRCLE);

			// Selecting a tab deselects all, highlights this one, hides all rooms and shows the
			// matching one, then clears this tab's unread badge.
			tab.addListener(new ClickListener() {
    			@Override
    			public void clicked(InputEvent event, float x, float y) {
    				// The selected state is read from which style object the label holds, so
    				// clicking the current tab does nothing.
    				if (label_tab.getStyle().equals(mLblStyleTabsSelected)) {
    					// ignore, already clicked
    					return;
    				}
    				
    				Tools.playMenuClick();
    				
    				disableTabs();
    				
    				tab.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("chat_tab_on")));
    				label_tab.setStyle(mLblStyleTabsSelected);
    				
    				hideContainerGroups();

    				LogUtil.i("clicked tab: " + GROUP_TAB);
    				
					if ("group_tab_0".equals(GROUP_TAB.getName())) {
						mCurrentGroup = GROUP_MAIN_CONTAINER_CHAT;
					} else {
						String val = GROUP_TAB.getName();
						// Example: "group_tab_3" gives 3, minus 1, so "group_private_2".
						int channel = Integer.valueOf(val.split("_")[2]) - 1;
						Group GROUP_CHAT = (Group)GROUP_MAIN.findActor("group_private_" + channel);
						mCurrentGroup = GROUP_CHAT;
					}
					
					mCurrentGroup.setVisible(true);
					
					GROUP_CIRCLE.setVisible(false);
					label_circle.setText("");
					
					LogUtil.i("Current group: " + mCurrentGroup);
    			}
    		});
			
			// The 0.85 scale also applies to the badge and label inside the tab.
			GROUP_TAB.setScale(0.85f);
			
			tabs.addActor(GROUP_TAB);
    	}
	}

	/**
	 * Sets all five tabs to the off image and white style; callers then select one.
	 */
	protected void disableTabs() {
		for (int i = 0; i < MAX_CHANNELS + 1; i++) {
    		Group GROUP_TAB = (Group)GROUP_TOP.findActor("group_tab_" + i);
    		Image image_tab = (Image)GROUP_TAB.findActor("image_tab");
    		Label label_tab = (Label)GROUP_TAB.findActor("label_tab");
    		
    		image_tab.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("chat_tab_off")));
			label_tab.setStyle(mLblStyleTabs);
    	}
	}

	/**
	 * Hides every room including global; each caller then makes exactly one of them visible and
	 * sets mCurrentGroup to it.
	 */
	private void hideContainerGroups() {
		for (int i = 0; i < MAX_CHANNELS; i++) {
			Group GROUP_CHAT = (Group)GROUP_MAIN.findActor("group_private_" + i);
			GROUP_CHAT.setVisible(false);
		}
		GROUP_MAIN_CONTAINER_CHAT.setVisible(false);
	}
	
	/**
	 * Builds the message field, its italic hint label and the send button, all placed at the
	 * bottom of GROUP_MAIN.
	 */
	private void addTextField() {
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("helvetical");
		
		// the style
		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		style.font = font;
		style.fontColor = Color.DARK_GRAY;
		style.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
		
		BitmapFont font_italic = AssetsHandler.getInstance().findBitmapFont("helvetical_italic");
		// Sets the italic font's line step to 35 scaled pixels for the hint label, on the shared
		// font object returned by AssetsHandler.
		font_italic.getData().down = -Tools.getScreenPixels(35);
		
		Label.LabelStyle lblStyle = new Label.LabelStyle(font_italic, new Color(1, 1, 1, 1));
		
		mTextField = new TextField("", style);
		mTextField.setWidth(Tools.getScreenPixels(510));
		mTextField.setHeight(Tools.getScreenPixels(72));
		mTextField.setPosition(Tools.getScreenPixels(35), Tools.getScreenPixels(37));
		// Limits input to 1000 characters.
		mTextField.setMaxLength(1000);
		mTextField.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mHintLabel.setVisible(false);
				
				// On Android and iOS, focusing the field moves the panel up to half the stage
				// height; enlargeChat or the back key move it down again.
				if ((Tools.isAndroid() || Tools.isIOS()) && mShrinked == false) {
					shrinkChat();
				}
			}
		});
		
		mTextField.setTextFieldListener(new TextField.TextFieldListener() {
			
			@Override
			public void keyTyped(TextField textField, char key) {
				// The enter state is recorded in the platform utils first, and the send branch
				// reads it back from there.
				boolean enterAnroid = key == '\n' || key == '\r';
				
				ScreenManager.getPlatformUtils().setKeyEnterPressed(enterAnroid);
				
				// On mobile, enter sends the text through the global or private path, restores the
				// panel and resets the platform key state. If the field is empty afterwards, focus
				// is dropped and the hint shown again.
				if (ScreenManager.getPlatformUtils().isKeyEnterPressed() && (Tools.isAndroid() || Tools.isIOS())) {
					sendGlobalMessage(textField.getText());

					enlargeChat();
					
					ScreenManager.getPlatformUtils().init();
					
					if ("".equals(textField.getText().trim())) {
						mStage.setKeyboardFocus(null);
						mHintLabel.setVisible(true);
					}
				}
				
				// Key code 66 held down while typing also sends, on any platform.
				if (Gdx.input.isKeyPressed(66)) {
					sendGlobalMessage(textField.getText());
				}
			}
		});
		
		// The hint sits over the field and ignores touches; clicking the field hides it.
		mHintLabel = new Label(Tools.getString("send_message_global"), lblStyle);
		mHintLabel.setTouchable(Touchable.disabled);
		mHintLabel.setPosition(mTextField.getX() + Tools.getScreenPixels(10), mTextField.getY() + Tools.getScreenPixels(5));
		
		BitmapFont font_send = AssetsHandler.getInstance().findBitmapFont("yanone");
		TextButton.TextButtonStyle button_style = new TextButton.TextButtonStyle();
		button_style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send"));
		button_style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_over"));
		button_style.font = font_send;
		button_style.fontColor = Color.WHITE;
		button_style.disabledFontColor = Color.GRAY;
		
		TextButton btn_send_message = new TextButton(LanguagesManager.getInstance().getString("send"), button_style);
		btn_send_message.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				sendGlobalMessage(mTextField.getText());
			}
		});
		
		Group GROUP = new Group();
		// The send button sits 10 scaled pixels right of the field and is shrunk to 0.9.
		GROUP.setPosition(mTextField.getX() + mTextField.getWidth() + Tools.getScreenPixels(10), mTextField.getY() - Tools.getScreenPixels(10));
		GROUP.setScale(0.9f);
		GROUP.addActor(btn_send_message);
		
		GROUP_MAIN.addActor(mTextField);
		GROUP_MAIN.addActor(mHintLabel);
		GROUP_MAIN.addActor(GROUP);
	}

	/**
	 * Rebuilds the participants list from scratch on each poll, skipping blocked emails. Each
	 * avatar row loads its Facebook image lazily, and clicking another player's avatar opens the
	 * user modal. Landscape puts one participant per row; portrait keeps them all in one row.
	 */
	private void updateParticipants(ArrayList<User> list) {
		mParticipantsTable.clear();
		
		// Read once per rebuild so a new block takes effect on the next poll.
		List<String> exclude = getBlockedEmails();
		
		for (final User user : list) {
			if (exclude != null && exclude.contains(user.profile.emailId)) {
				continue;
			}
			
			// Per-row state for lazy image loading: counter counts act calls while visible,
			// updated marks the row as queued, cached marks that the cached image was applied.
			Group container = new Group() {
				private int counter;
				private boolean updated;
				private boolean cached;

				public void act (float delta) {
					super.act(delta);
					
					try {
						// workaround for facebook images, load a lot of them is weird so give the thread a breath
						FacebookData fbData = (FacebookData)getUserObject();
						float width  = getWidth() / 2;
						float height = getParent().getY() + getY() + getHeight() / 2;
						// Only when the row's center lies inside the camera frustum and the
						// profile has a Facebook account, after 50 such act calls, the row is
						// queued once for the image thread.
						if (getStage().getCamera().frustum.pointInFrustum(width, height, 0) && fbData != null && !updated) {
							if (fbData.user.profile.hasFacebook()) {
								counter++;
								if (counter >= 50) {
									facebookQueue.add(fbData);
									updated = true;
								}
							}
						}
						
						// small optimization, check if the image is cached, if it is create the cropped avatar
		            	if (LocalCache.imagesCache.containsKey(fbData.user.profile.facebookId) && !cached) { // is cached?
		            		// Images already present in LocalCache.imagesCache are applied at
		            		// once, without the image thread.
		            		Tools.loadFacebookImage(fbData.user.profile.facebookId, fbData.image, LocalCache.imagesCache);
		            		cached = true;
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				};
			};
			
			// Frame art depends on the participant's gender.
			String asset = user.profile.isFemale() ? "box_female_frame" : "box_male_frame";
			
			ImageButton btn_avatar_container = new ImageButton(
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(asset)), 
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("box_frame_over")));
			
			container.setPosition(Tools.getScreenPixels(10), GROUP_TOP.getHeight()/2 - btn_avatar_container.getHeight()/2);
			container.setSize(btn_avatar_container.getWidth(), btn_avatar_container.getHeight());
			
			Image image_avatar = new Image(Tools.getAvatarRegion(user.profile));
			image_avatar.setSize(Tools.getScreenPixels(77), Tools.getScreenPixels(77));
			image_avatar.setScale(0.97f);
			image_avatar.setPosition(btn_avatar_container.getX() + btn_avatar_container.getWidth()/2 - image_avatar.getWidth()/2 + Tools.getScreenPixels(1.5f), btn_avatar_container.getY() + btn_avatar_container.getHeight()/2 - image_avatar.getHeight()/2 + Tools.getScreenPixels(1.5f));
			
			// The user object links the row to its profile and avatar image for the loading code
			// in act().
			container.setUserObject(new FacebookData(user, image_avatar));
			
			Label lbl_name = new Label(user.profile.getFirstName(), mLblStyleWhie);
			lbl_name.setAlignment(Align.bottom);
			lbl_name.setFontScale(0.7f);
			lbl_name.setBounds(-Tools.getScreenPixels(15), -Tools.getScreenPixels(30), container.getWidth() + Tools.getScreenPixels(30), container.getHeight());
			lbl_name.setEllipsis(true);
			lbl_name.setTouchable(Touchable.disabled);
			
			ClickListener clickListener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Clicking your own avatar is ignored.
					if (user.profile.emailId.equals(mProfile.emailId)) {
						return;
					}
					
					LogUtil.i("User clicked: " + user);
					
					showUserModal(user);
				}
			};
			
			image_avatar.addListener(clickListener);
			container.addListener(clickListener);
			
			container.addActor(image_avatar);
			container.addActor(btn_avatar_container);
			container.addActor(lbl_name);
			
			Cell cell = mParticipantsTable.add(container);
			cell.expandY().center();
			cell.padLeft(Tools.getScreenPixels(35));
			cell.padBottom(Tools.getScreenPixels(20));
			
			// In landscape each participant gets its own row with extra right and bottom padding.
			if (mIsLandscape) {
				cell.padRight(Tools.getScreenPixels(35));
				cell.padBottom(Tools.getScreenPixels(50));
				mParticipantsTable.row();
			}
		}
	}
	
	/**
	 * Blocked users are stored as one comma-separated preference string; null means no one is
	 * blocked. Example: "a@x,b@y" gives a two-item list.
	 */
	private List<String> getBlockedEmails() {
		String emails = Tools.getPreference("prefs_blocked_users", null);
		return emails != null ? Arrays.asList(emails.split(",")) : null;
	}

	/**
	 * Opens the user info modal for another player and wires its buttons: challenge starts a match
	 * request, the second button opens a private chat when allowed, and the report button asks to
	 * block the player.
	 */
	protected void showUserModal(final User user) {
		LogUtil.i("clicked user: " + user.profile.emailId);
		
		// Remembered so the denounce callback and pause know which player is concerned.
		mFutureOpponent = user.profile;
		
		mUserInfoModal.denounceCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				mUserInfoModal.close();
				mDenounceModal.show(user.profile.getName());
				mDenounceModal.toFront();
			}
		};
		
		mUserInfoModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				// Players below version 6000 on iOS, or below 340 elsewhere, cannot be challenged;
				// a notice is shown and the modal stays open.
				if ((user.profile.isIOS() && user.profile.version < 6000) || (!user.profile.isIOS() && user.profile.version < 340)) {
    				mNotificationsBar.show(Tools.getString("friend_old_version", user.profile.getFirstName()));
    				return;
    			}
				
				mUserInfoModal.close();
				showWaitingModal(user);
			}
		};
		
		// private chat needs a minimum opponent version, a free channel and no open chat with this player
		final int available = user.profile.version == 4000 ? 5000 : 298;
		// Example: an opponent at version 4000 must reach 5000, so private chat is off; at version
		// 300 the threshold is 298, so it is offered if a slot is free and no room with them is
		// open.
		final boolean showPrivate = mChannels.size() < MAX_CHANNELS && user.profile.version >= available && !isChatActiveWithPlayer(user.profile);
		
		// When private chat is not offered this button only closes the modal.
		mUserInfoModal.negativeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				mUserInfoModal.close();
				
				if (showPrivate) {
					sendPrivateChatRequest(user);
				}
			}
		};
		
		String cancel = Tools.getString("cancel");
		// The label reads "private" when a private chat is possible, otherwise "cancel".
		String positive = showPrivate ? Tools.getString("private") : cancel;
		
		mUserInfoModal.showClose();
		mUserInfoModal.show(user, Tools.getString("challenge").toUpperCase(), positive.toUpperCase(), true, false);
		mUserInfoModal.showDenounce();
		// This replaces the denounce callback set at the start of the method, so the report button
		// ends up opening the block modal.
		mUserInfoModal.denounceCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				mUserInfoModal.close();
				showBlockModal(user);
			}
		};
		
		// In landscape the modal is moved 30 scaled pixels above its default Y.
		if (mIsLandscape) {
			mUserInfoModal.setY(mUserInfoModal.modalY + Tools.getScreenPixels(30));
		}
	}

	/**
	 * Confirms and then adds the player's email to the comma-separated block list. Blocking twice
	 * appends the email twice, which the contains() checks still match.
	 */
	private void showBlockModal(final User user) {
		final GenericModal modal = new GenericModal(mStage);
		modal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				modal.close();
				
				// add this email to the blocked list
				String emails = Tools.getPreference("prefs_blocked_users", null);
				// Example: existing "a@x" plus b@y gives "a@x,b@y".
				emails = emails == null ? user.profile.emailId : emails + "," + user.profile.emailId;
				Tools.setPreferenceString("prefs_blocked_users", emails);
			}
		};
		modal.show(Tools.getString("modal_block_user_title"), Tools.getString("modal_block_user_body", user.profile.getFirstName()), Tools.getString("ok"), Tools.getString("cancel"));
	}

	/**
	 * Shows the countdown without posting anything; sendPrivateChatRequest posts the request
	 * itself.
	 */
	protected void showPrivateWaitingModal(User user) {
		mCancelled = false;
		mWaitingModal.show(user.profile);
		mWaitingModal.toFront();
	}

	/**
	 * Posts a private chat request to "chat_global", with the same "data", "from" and "player"
	 * fields as a match request plus "private": true. addChatBubble shows it only to the target,
	 * and doClickAcceptButton uses the "private" key to open a room instead of a match.
	 */
	protected void sendPrivateChatRequest(final User user) {
		showPrivateWaitingModal(user);
		
		try {
			String value = Tools.getString("modal_private_chat_request_body");
			final JSONObject json = JSONUtils.getObject(MessageType.CHAT, value);
			json.put("data", mProfile.getJson());
			json.put("from", user.profile.getJson());
			json.put("player", "" + System.currentTimeMillis());
			json.put("private", true);
			
			mRequestMessage = json.toString();
			
			// A private request, so a cancel or time-out sends CANCEL_CHAT.
			mPrivateChat = true;
			new Thread() {
				public void run() {
					JedisService.rpush("chat_global", json.toString());
				};
			}.start();
		} catch (Exception e) {
			LogUtil.e(e);
			mNotificationsBar.show(Tools.getString("generic_error"));
		}
	}

	/**
	 * Adds one button per Emoticon value in a row above the text field, using art for the player's
	 * gender. Clicking sends the emoticon's name in lower case as the message text, which
	 * Tools.isEmoticon later recognizes. Example: gender MALE and emoticon SMILE would use region
	 * "emoticon_male_smile".
	 */
	private void addEmoticons() {
		float x = GROUP_MAIN.getX() - Tools.getScreenPixels(4);
		float y = GROUP_MAIN.getY() + Tools.getScreenPixels(140);
		
		// With ads the row is lowered by the banner height, then raised by a pad of 10 scaled
		// pixels in portrait and none in landscape.
		if (mWithAds) {
			float pad = Tools.getScreenPixels(10);
			if (mIsLandscape) {
				pad = 0;
			}
			y = y - Tools.getAdsHeight() + pad;
		}
		
		if (mIsLandscape) {
			x += Tools.getScreenPixels(25);
			y += Tools.getScreenPixels(15);
		}
		
		for (Emoticon emoticon : Emoticon.values()) {
			// Gender.valueOf throws if the stored gender string is not a Gender constant.
			String name = "emoticon_" + Gender.valueOf(mProfile.gender).toString().toLowerCase() + "_" + emoticon.toString().toLowerCase();
			ImageButton btn_emoticon = new ImageButton(
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(name)), 
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(name + "_over")));
			btn_emoticon.setName(emoticon.toString());
			
			Group GROUP = new Group();
			GROUP.addActor(btn_emoticon);
			GROUP.setPosition(x, y);
			GROUP.setScale(1.1f);
			btn_emoticon.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// The button's name was set to the emoticon constant, so the message text is
					// that name in lower case.
					String value = event.getListenerActor().getName().toLowerCase();	
					sendGlobalMessage(value);
				}
			});
			
			x += btn_emoticon.getWidth() + Tools.getScreenPixels(30);
			
			GROUP_MAIN.addActor(GROUP);
		}
	}

	/**
	 * Sends a GameStatus control message of type LOBBY to the peer's "queue_<email>" list, with
	 * this player's profile as a nested JSON object under "data". processMessage on the other side
	 * accepts "data" either as an object or as a string. Failures are only logged.
	 */
	private void sendMessage(final Profile profile, final GameStatus gameStatus) {
		new Thread() {
			public void run() {
				try {
					LogUtil.i("SEND ************ " + gameStatus + " ************** SEND");
					
					final JSONObject json2 = JSONUtils.getObject(MessageType.LOBBY, gameStatus.toString());
					json2.put("data", new JSONObject(mProfile.getJson()));
					
					JedisService.rpush("queue_" + profile.emailId, json2.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			};
		}.start();
	}
	
	/**
	 * Sends text in the current private room. It is refused when the peer has left; empty text is
	 * ignored; emoticons are limited to one per 4 s. The bubble is added locally right away, since
	 * private messages are not read back like global ones.
	 */
	protected void sendPrivateMessage(String message) {
		try {
			boolean active = (Boolean)mCurrentGroup.getUserObject();
			
			if (!active) {
				mNotificationsBar.show(Tools.getString("chat_is_closed"));
				return;
			}
			
			LogUtil.i("sendPrivateMessage(): " + message);
			
			String trimmed = message.trim();
			
			if ("".equals(trimmed)) {
				return;
			}
			
			long now = System.currentTimeMillis();
			long diff = now - mLastMessageTime;
			
			boolean isEmoticon = Tools.isEmoticon(trimmed);
			
			// Only emoticons update the shared timestamp here, and even a rejected emoticon does.
			// Example: emoticons at 7000 and 10000 ms differ by 3000, so the second is refused,
			// and the next must wait until 14000.
			if (isEmoticon) {
				mLastMessageTime = now;
			}
			
			if (isEmoticon && diff <= 4000L) {
				mNotificationsBar.toFront();
				mNotificationsBar.show(Tools.getString("chat_emoticon_speed"));
				return;
			}
			
			// Emoticons come from buttons, so the field keeps whatever the player is typing.
			if (!isEmoticon) {
				mTextField.setText("");
			}
			
			final JSONObject json2 = JSONUtils.getObject(MessageType.PRIVATE_CHAT, message);
			json2.put("data", mProfile.getJson());
			// "from" is the sender's email as a plain string here, unlike requests where it is a
			// profile.
			json2.put("from", mProfile.emailId);
			
			// Profile mapped to the visible private room in mChannels.
			final Profile p = getCurrentChatPlayer();
			
			new Thread() {
				public void run() {
					long count = JedisService.rpush("queue_" + p.emailId, json2.toString());
					LogUtil.i("Private Message sent: " + count);
				};
			}.start();
			addChatBubble(json2, mCurrentGroup);
		} catch (Exception e) {
			mNotificationsBar.toFront();
			mNotificationsBar.show(Tools.getString("generic_error"));
			LogUtil.e(e);
		}
	}
	
	/**
	 * Sends text or an emoticon to the global room, or passes it to sendPrivateMessage when a
	 * private tab is shown. The message is not drawn here; it appears once the next poll reads it
	 * back from "chat_global".
	 */
	protected void sendGlobalMessage(String message) {
		if (!isMainGroupActive()) {
			sendPrivateMessage(message);
			return;
		}
		
		try {
			LogUtil.i("sendMessage(): " + message);
			
			String trimmed = message.trim();
			
			if ("".equals(trimmed)) {
				return;
			}
			
			long now = System.currentTimeMillis();
			long diff = now - mLastMessageTime;
			
			boolean isEmoticon = Tools.isEmoticon(trimmed);
			
			// Every attempt, including rejected ones, restarts the wait. Example: text 1500 ms
			// after the previous attempt passes the 1000 ms limit; an emoticon 3000 ms after needs
			// more than 4000.
			mLastMessageTime = now;
			
			if (isEmoticon && diff <= 4000L) {
				mNotificationsBar.toFront();
				mNotificationsBar.show(Tools.getString("chat_emoticon_speed"));
				return;
			} else if (!isEmoticon) {
				if (diff <= 1000L) {
					mNotificationsBar.toFront();
					mNotificationsBar.show(Tools.getString("chat_message_speed"));
					return;
				}
			}
			
			// Text that fails the language check raises a stored insult count: exactly 10 shows a
			// warning, exactly 20 shows the ban modal. The message is still sent.
			if (!Tools.isValidLanguageChat(trimmed)) {
				Tools.sumInsult();
				int insults = Tools.getInsultCount();
				LogUtil.i("Insult detected! Count is: " + insults);
				
				if (insults == 10) {
					showInsultWarning();
				} else if (insults == 20) {
					showBanUserForInsults();
				}
			}
			
			if (!isEmoticon) {
				mTextField.setText("");
			}
			
			final JSONObject json2 = JSONUtils.getObject(MessageType.CHAT, message);
			json2.put("data", mProfile.getJson());
			// A millisecond timestamp serves as this message's unique id; updateChatView skips ids
			// already in the table.
			json2.put("player", "" + System.currentTimeMillis());
			
			new Thread() {
				public void run() {
					JedisService.rpush("chat_global", json2.toString());
				};
			}.start();
			
			// Validating first gives the pane its new size so scrolling to 1 reaches the bottom.
			mScrollPane.validate();
			mScrollPane.setScrollPercentY(1f);
		} catch (Exception e) {
			mNotificationsBar.toFront();
			mNotificationsBar.show(Tools.getString("generic_error"));
			LogUtil.e(e);
		}
	}

	/**
	 * Modal that cannot be dismissed; its only button applies the ban and leaves the screen.
	 */
	private void showBanUserForInsults() {
		GenericModal genericModal = new GenericModal(mStage);
		genericModal.negativeCallback = null;
		genericModal.setCancelable(false);
		genericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				bannUserForInsults();
				
				// close the chat!
				ScreenManager.getInstance().popScreen();
			}
		};
		genericModal.show(Tools.getString("modal_banned_inchat_fact_title"), Tools.getString("modal_banned_inchat_fact_body", 24), Tools.getString("ok"));
	}

	/**
	 * Resets the local insult count and sets "ttl_<email>" with an expiry of 86400 seconds, which
	 * is 24 hours.
	 */
	protected void bannUserForInsults() {
		Tools.cleanInsultCount();
		
		new Thread() {
			public void run() {
				JedisService.setex("ttl_" + mProfile.emailId, 86400, "1");
			}
		}.start();
	}

	/**
	 * The 10 and 24 are format arguments for the localized warning text.
	 */
	private void showInsultWarning() {
		GenericModal genericModal = new GenericModal(mStage);
		genericModal.show(Tools.getString("modal_banned_inchat_warning_title"), Tools.getString("modal_banned_inchat_warning_body", 10, 24), Tools.getString("ok"));
	}

	/**
	 * Starts the image thread and the chat polling loop. Each pass fetches the global list, posts
	 * it to the render thread, takes at most one queued private message, fetches participants,
	 * posts the ban check and list update, takes at most one lobby message, then sleeps 1.5 s. So
	 * each local queue drains at most one message per pass. Exceptions are logged and the loop
	 * goes on.
	 */
	private void runMainThread() {
		mRunThread = true;
		
		processFacebookImages();
		
		mChatThread = new Thread() {
			public void run() {
				// A newer call replaces mChatThread, which ends this loop on its next check.
				while (mRunThread && mChatThread == this) {
					try {
						// Blocking network call, kept on this thread; only the actor changes are
						// posted to the render thread.
						final ArrayList<String> messages = JedisService.checkGlobalChat(mProfile.emailId);
						
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								updateChatView(messages);
							}
						});
						
						checkPrivateMessages();
						
						final ArrayList<User> users = JedisService.getUsersList("chat_participants", false);
						
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								// More than 50 language denounces on the local profile stop both
								// loops and show a modal that cannot be dismissed.
								if (Profile.getProfile().denouncesLanguage > 50) {
									mRunThread = false;
									showBannedModal();
									return;
								}
								
								updateParticipants(users);
							}
						});
						
						checkMessages();
						
						// Sets the poll interval.
						Thread.sleep(1500);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			};
		};
		mChatThread.start();
	}

	/**
	 * Decides by container name, so it holds only while mCurrentGroup is the global group named
	 * "group_main".
	 */
	protected boolean isMainGroupActive() {
		return mCurrentGroup.getName().equals("group_main");
	}
	
	protected boolean isGroupActive(Group group) {
		return mCurrentGroup.getName().equals(group.getName());
	}

	/**
	 * Takes one message from LocalCache.multiplayerChatQueue, if any, and processes it on the
	 * render thread.
	 */
	protected void checkPrivateMessages() {
		if (!LocalCache.multiplayerChatQueue.isEmpty()) {
			try {
				LogUtil.i("GOT PRIVATE MESSAGE IN CHAT");
				
				final String message = LocalCache.multiplayerChatQueue.poll();
				
				Gdx.app.postRunnable(new Runnable() {
					
					@Override
					public void run() {
						processPrivateMessage(message);
					}
				});
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Places an incoming private message in the room with its sender and raises that tab's badge
	 * when the room is not shown. Messages for a closed or unknown room are dropped.
	 */
	protected void processPrivateMessage(String message) {
		try {
			LogUtil.i("processPrivateMessage(): " + message);
			JSONObject json = new JSONObject(message);
			
			Profile profile = Profile.toProfile(json.getString("data"));
			
			// The room is looked up first by the "from" value, then by the sender's email from
			// "data".
			Group group = getGroupChannel(json.getString("from"), profile.emailId);
			if (group == null) {
				LogUtil.i("Message from is not valid. Ignore. Channel might be closed.");
				return;
			}
			
			LogUtil.i("group: " + group.getName());
			
			addChatBubble(json, group);
			
			checkForRedNotification(group, 1);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * Updates the unread badge of the tab for chatGroup, only when that room is not shown.
	 * "group_main" maps to tab 0 and "group_private_N" to tab N+1. An empty badge becomes 1;
	 * otherwise the increment is added; an increment of zero or less clears and hides it. Example:
	 * "2" with increment 1 gives "3"; with -1 the badge is cleared.
	 */
	private void checkForRedNotification(Group chatGroup, int increment) {
		if (!isGroupActive(chatGroup)) {
			LogUtil.i("Adding red button!! ******");
			//RED BUTTON
			int channelNumber = 0;
			if (!"group_main".equals(chatGroup.getName())) {
				String name = chatGroup.getName();
				name = name.split("_")[2];
				channelNumber = Integer.valueOf(name) + 1;
			}
			
			Group GROUP_FIRST_TAB = (Group)GROUP_TOP.findActor("group_tab_" + channelNumber);
			
			Group GROUP_CIRCLE = (Group)GROUP_FIRST_TAB.findActor("group_circle");
			GROUP_CIRCLE.setVisible(true);
			
			Label lbl_number = (Label)GROUP_CIRCLE.findActor("label_circle");
			String value = lbl_number.getText().toString();
			int number = 1;
			if (!"".equals(value)) {
				number = Integer.valueOf(value) + increment;
			}
			
			if (increment <= 0) {
				lbl_number.setText("");
				GROUP_CIRCLE.setVisible(false);
			} else {
				lbl_number.setText("" + number);	
			}
		}
	}

	/**
	 * Returns the room whose peer email equals from; if none, the room whose peer email equals
	 * myEmail; otherwise null.
	 */
	private Group getGroupChannel(String from, String myEmail) {
		
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	String key = item.getKey().emailId;
        	if (from.equals(key)) {
        		return item.getValue();
        	}
        }
        
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	String key = item.getKey().emailId;
        	if (myEmail.equals(key)) {
        		return item.getValue();
        	}
        }
        
        return null;
	}

	/**
	 * Only for private rooms: "group_main" has no third part after splitting, and reading index 2
	 * throws.
	 */
	private Group getGroupTabFromContainer(Group group) {
		String val = group.getName();
		int channel = Integer.valueOf(val.split("_")[2]) + 1;
		Group GROUP_TAB = (Group)GROUP_TOP.findActor("group_tab_" + channel);
		return GROUP_TAB;
	}
	
	/**
	 * Finds the peer of the room being shown by matching group names; null while the global room
	 * is shown.
	 */
	private Profile getCurrentChatPlayer() {
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	String name = item.getValue().getName();
        	if (name.equals(mCurrentGroup.getName())) {
        		LogUtil.i("mChannels are: " + mChannels);
        		LogUtil.i("getCurrentChatPlayer: " + item.getKey());
        		return item.getKey();
        	}
        }
        return null;
	}
	
	/**
	 * Same lookup for a given room; null if the room is not in mChannels.
	 */
	private Profile getChatPlayer(Group group) {
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	String name = item.getValue().getName();
        	if (name.equals(group.getName())) {
        		LogUtil.i("getChatPlayer: " + item.getKey());
        		return item.getKey();
        	}
        }
        return null;
	}
	
	/**
	 * Matches by emailId, so two Profile objects for the same player count as one.
	 */
	private boolean isChatActiveWithPlayer(Profile profile) {
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	String name = item.getKey().emailId;
        	if (name.equals(profile.emailId)) {
        		return true;
        	}
        }
        return false;
	}

	/**
	 * Modal that cannot be dismissed; confirming leaves the screen and tells each private peer
	 * with CLOSE_CHAT.
	 */
	private void showBannedModal() {
		GenericModal genericModal = new GenericModal(mStage);
		genericModal.negativeCallback = null;
		genericModal.setCancelable(false);
		genericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object param) {
				ScreenManager.getInstance().popScreen();
				
				closeAllPrivateChannels();
			}
		};
		genericModal.show(Tools.getString("modal_banned_inchat_title"), Tools.getString("modal_banned_inchat_body"), Tools.getString("ok"));
	}
	
	/**
	 * Takes one control message from LocalCache.multiplayerLobbyQueue, if any, and processes it on
	 * the render thread.
	 */
	protected void checkMessages() {
		if (!LocalCache.multiplayerLobbyQueue.isEmpty()) {
			final String message = LocalCache.multiplayerLobbyQueue.poll();
			
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					processMessage(message);
				}
			});
		}
	}
	
	/**
	 * Handles one GameStatus control message. Match handshake: B accepts A's bubble and sends
	 * START_GAME; A answers CONFIRM_GAME and starts as host; B starts as guest on CONFIRM_GAME.
	 * Private chat: B accepts and sends START_CHAT, and A opens the same room on receipt. Messages
	 * from blocked players are dropped, and an unknown status makes valueOf throw, which is caught
	 * and logged.
	 */
	private void processMessage(String message) {
		if (message == null) {
			return;
		}
		
		JSONObject json;
		try {
			json = new JSONObject(message);
			// "data" is a nested object when built by sendMessage and a string elsewhere, so both
			// forms are read.
			Profile profile = Profile.toProfile(json.get("data") instanceof JSONObject ? json.getJSONObject("data").toString() : json.getString("data"));
			
			List<String> emails = getBlockedEmails();
			if (emails != null && emails.contains(profile.emailId)) {
				return;
			}
			
			GameStatus gameStatus;
			gameStatus = GameStatus.valueOf(json.getString("value"));
			
			if (profile == null) {
				return;
			}
			
			LogUtil.i("RECEIVED ************ " + gameStatus + " ************** RECEIVED");
			
			switch (gameStatus) {
			// The peer left: the room stays open but inactive, so sendPrivateMessage refuses
			// further text and the close button skips the confirmation.
			case CLOSE_CHAT:
				final Group group = getGroupChannel(profile.emailId, mProfile.emailId);
				if (group != null) {
					group.setUserObject(false);
					addUserLeftMessage(group, profile);
					checkForRedNotification(group, 1);
				}
				break;
			case REJECT_GAME:
				LogUtil.i("Opponent rejected the match.");
				mNotificationsBar.show(Tools.getString("match_rejected", profile.getFirstName()),false);
				break;
			// The requester withdrew; mCancelled stops a later accept or gameplay start, and the
			// -1 clears the global badge when another room is shown.
			case CANCEL_GAME:
				mLoadingModal.close();
				
				mCancelled = true;
				
				LogUtil.i("Opponent canceled the match.");
				
				checkForRedNotification(GROUP_MAIN_CONTAINER_CHAT, -1);
				removeRequestBubble();
				mNotificationsBar.show(Tools.getString("match_canceled", profile.getFirstName()), false);
				break;
			// This player accepted earlier and now starts as guest.
			case CONFIRM_GAME:
				mCancelled = false;
				LogUtil.i("CONFIRM_GAME: Opponent is: " + profile);
				startGameplay(profile, false);
				break;
			// This player sent the request; confirm to the accepting player and start as host.
			case START_GAME:
				mCancelled = false;
				
				removeRequestBubble();
				
				sendMessage(profile, GameStatus.CONFIRM_GAME);
				LogUtil.i("START_GAME: Opponent is: " + profile);
				startGameplay(profile, true);
				break;
			// The peer accepted this player's private request; open the same room locally without
			// sending START_CHAT back.
			case START_CHAT:
				mCancelled = false;
				closeWaitingModal();
				deleteRequestMessage();
				mPrivateChat = false;
				activateNewChannel(profile, false);
				break;
			// Same as CANCEL_GAME for a private request; the bubble is removed directly from the
			// global table.
			case CANCEL_CHAT:
				mLoadingModal.close();

				mCancelled = true;
				
				LogUtil.i("Opponent canceled the chat.");
				
				if (mRequestMatchBubble != null) {
					mRequestMatchBubble.remove();
					mContainerTable.pack();
				}
				
				checkForRedNotification(GROUP_MAIN_CONTAINER_CHAT, -1);
				
				mNotificationsBar.show(Tools.getString("chat_canceled", profile.getFirstName()), false);
				mPrivateChat = false;
				break;
			// The peer has no free slot, so the wait ends here.
			case CHAT_FULL:
				mCancelled = false;
				mPrivateChat = false;
				closeWaitingModal();
				
				mNotificationsBar.show(Tools.getString("chat_full", profile.getFirstName()), false);
				
				if (mRequestMatchBubble != null) {
					mRequestMatchBubble.remove();
					mContainerTable.pack();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Hides and detaches the last request bubble, then repacks and lays out the table of the room
	 * being shown. The field keeps its value, so later calls detach the same row again.
	 */
	private void removeRequestBubble() {
		if (mRequestMatchBubble == null) {
			return;
		}
		
		VerticalGroup table_chat = (VerticalGroup)mCurrentGroup.findActor("table_chat");
		
		mRequestMatchBubble.setVisible(false);
		
		if (mRequestMatchBubble != null) {
			mRequestMatchBubble.remove();
			table_chat.pack();
			table_chat.invalidate();
			table_chat.layout();
		}
	}

	private void startGameplay(Profile profile, boolean iamHost) throws JSONException {
		// A cancel that arrived first wins; only the loading modal is closed.
		if (mCancelled) {
			mLoadingModal.close();
			return;
		}
		
		// Cleared so no leftover gameplay messages reach the new match.
		LocalCache.multiplayerGameplayQueue.clear();
		
		SoundsPlayer.getInstance().pauseMenuMusic();
		
		LocalCache.connectionMode = ConnectionMode.REDIS;
		
		// pass the data to the game
		mUser = new User();
		// The avatar is taken from the image cache by the opponent profile's facebookId; it is
		// null if not cached.
		mUser.avatarTextureRegion = LocalCache.imagesCache.get(profile.facebookId);
		mUser.profile = mProfile;
		
		mOpponent = new CPU();
		mOpponent.profile = profile;

		closeModals();
		mNotificationsBar.cancelAction();
		
		LogUtil.i("I am hand: " + iamHost);
		
		// Read later by processNewScreen along with mUser and mOpponent to build the gameplay
		// screen.
		mIamHost = iamHost;
		
		// Speech.valueOf throws if the opponent's speech string is not a constant; the exception
		// reaches the caller's catch.
		final Speech speech = Speech.valueOf(mOpponent.profile.speech);
		
		mLoadingModal.show(Tools.getString("loading"));
		
		// The request entry is removed from the global list as the match starts.
		deleteRequestMessage();
		
		// Inherited fields set once the opponent's voice assets are requested below.
		mLoadingResources = true;
		mScreen = 9;
		
		// now load the voice
		if (!AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(speech)) {
			AssetsHandler.getInstance().loadSpecificVoiceAssets(speech);
		}
		
		LogUtil.i("startGamelay() finished here. Loading resources now.");
		LogUtil.i("startGamelay() Opponent is: " + mOpponent.profile);
	}

	/**
	 * Closes every modal that a match start could leave open and stops the waiting countdown.
	 */
	private void closeModals() {
		mLoadingModal.close();
		mUserInfoModal.close();
		mWaitingModal.close();
		mWaitingModal.cancelProgressAction();
	}
	
	/**
	 * Adds bubbles for global messages not yet shown, skipping blocked senders. Messages after the
	 * first batch count as new. If the pane is at the bottom, cannot scroll, or another room is
	 * shown, old rows are trimmed. The first successful refresh closes the loading modal.
	 */
	private void updateChatView(ArrayList<String> messages) {
		try {
			int newMessages = 0;
			
			for (String message : messages) {
				JSONObject json = new JSONObject(message);
				
				// Skips messages whose "player" id is already a row or belongs to an accepted
				// request.
				if (containsChatMessage(json)) {
					continue;
				}
				
				Profile profile = Profile.toProfile(json.getString("data"));
				
				List<String> list = getBlockedEmails();
				if (list != null && list.contains(profile.emailId)) {
					continue;
				}
				
				boolean isAdded = addChatBubble(json, GROUP_MAIN_CONTAINER_CHAT);
				
				// addChatBubble returns false for hidden or own request bubbles, which are not
				// counted.
				if (!firstTime && isAdded) {
					newMessages++;
				}
			}
			
			firstTime = false;
			
			float scrollPercentY = Float.valueOf(mScrollPane.getScrollPercentY());
			
			// Trimming is skipped while the player has scrolled up in the global room, so rows do
			// not vanish under them.
			if (scrollPercentY == 1 || Float.isNaN(scrollPercentY) || mScrollPane.getMaxY() == 0 || !isMainGroupActive()) {
				removeTableRows(newMessages);
			}
			
			if (!addedToList) {
				mLoadingModal.close();
				addedToList = true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Keeps the 40 rows at indexes 0 to 39, the newest since rows are inserted at index 0, and
	 * removes the rest. Example: 45 rows remove indexes 40 to 44. Rows are collected first and
	 * removed afterwards, so removing does not shift the array being walked.
	 */
	public void removeTableRows(int rows) {
		int size = getTableSize();
		
		Array<Actor> items = new Array<Actor>();
        for (int i = 0; i < size; i++) {
            Actor actor = mContainerTable.getChildren().items[i];
            if (actor != null && i >= 40) {
            	items.add(actor);
            }
        }
        
        for (Actor item : items) {
        	item.remove();
        }
        
        mContainerTable.pack();
	}

	/**
	 * Counts non-null slots in the children's backing array, which can be longer than the number
	 * of children.
	 */
	private int getTableSize() {
		int size = 0;
		int length = mContainerTable.getChildren().items.length;
        for (int i = 0; i < length; i++) {
            Actor actor = mContainerTable.getChildren().items[i];
            if (actor != null) {
            	size++;
            }
        }
		return size;
	}

	/**
	 * Builds a bubble row for one chat JSON and inserts it at the top index of the container's
	 * table. It returns true if a row was added. "from" marks requests and private messages: rows
	 * where neither the sender nor "from" is this player are dropped. A request addressed to this
	 * player gets an OK button and accepts on click, while a request this player sent is not
	 * shown. Other rows open the sender's user modal on click.
	 */
	private boolean addChatBubble(final JSONObject json, final Group container) {
		try {
			Profile profile = Profile.toProfile(json.getString("data"));
			Profile pfrom = null;
			// Profile.toProfile parses the "from" value; when this returns null the row is treated
			// as a plain message.
			if (json.has("from")) {
				pfrom = Profile.toProfile(json.getString("from"));
			}
			
			// sender or receiver
			if (pfrom != null && !pfrom.emailId.equals(mProfile.emailId) && !profile.emailId.equals(mProfile.emailId)) {
				//omit this message for this user. chat is channel based!
				return false;
			}
			
			// Rows where this player is the sender or the addressee use the user bubble; others
			// use the opponent bubble.
			NinePatch ninePatch = mNinePatchOpp;
			String asset = "g_bubble_opp_frame";
			
			boolean is_user = false;
			if (profile.emailId.equals(mProfile.emailId) || (pfrom != null && pfrom.emailId.equals(mProfile.emailId))) {
				ninePatch = mNinePatchUser;
				asset = "g_bubble_user_frame";
				is_user = true;
			}
			
			String value = json.getString("value");
			
			// The sender's first name in guillemets, the localized "says", then the quoted text.
			String text = "«" + profile.getFirstName() + "» " + Tools.getString("says") + ": \"" + value + "\"";	
			
			Group bubble;
			
			// Emoticon messages show the prefix text plus the emoticon image instead of the raw
			// name.
			if (Tools.isEmoticon(value)) {
				bubble = getEmoticonBubbleGroup("«" + profile.getFirstName() + "» " + Tools.getString("says") + ": ", value, ninePatch, profile.gender, is_user);
			} else {
				bubble = getBubbleGroup(text, ninePatch, Color.WHITE, is_user);
			}
			
			Image image_bkg = new Image(AssetsHandler.getInstance().findRegion(asset));
			// The avatar frame sits near the top left; for other players it moves 30 scaled pixels
			// right, matching the wider text inset in getBubbleGroup.
			image_bkg.setPosition(Tools.getScreenPixels(14), bubble.getHeight() - image_bkg.getHeight() - Tools.getScreenPixels(5));
			if (!is_user) {
				image_bkg.setX(image_bkg.getX() + Tools.getScreenPixels(30));
			}
			
			Image image_avatar = new Image(Tools.getAvatarRegion(profile));
			image_avatar.setSize(Tools.getScreenPixels(72), Tools.getScreenPixels(74));
			image_avatar.setPosition(image_bkg.getX() + image_bkg.getWidth()/2 - image_avatar.getWidth()/2, image_bkg.getY() + image_bkg.getHeight()/2 - image_avatar.getHeight()/2); 
			
			// Same lazy Facebook image loading as the participant rows: queued once after 50
			// visible act calls, or applied at once if cached.
			Group GROUP_ROW = new Group() {
				private int counter;
				private boolean updated;
				private boolean cached;

				public void act (float delta) {
					super.act(delta);
					
					try {
						// workaround for facebook images, load a lot of them is weird so give the thread a breath
						FacebookData fbData = (FacebookData)getUserObject();
						float width  = getWidth() / 2;
						float height = getParent().getY() + getY() + getHeight() / 2;
						if (getStage().getCamera().frustum.pointInFrustum(width, height, 0) && fbData != null && !updated) {
							if (fbData.user.profile.hasFacebook()) {
								counter++;
								if (counter >= 50) {
									facebookQueue.add(fbData);
									updated = true;
								}
							}
						}
						
						// small optimization, check if the image is cached, if it is create the cropped avatar
		            	if (LocalCache.imagesCache.containsKey(fbData.user.profile.facebookId) && !cached) { // is cached?
		            		Tools.loadFacebookImage(fbData.user.profile.facebookId, fbData.image, LocalCache.imagesCache);
		            		cached = true;
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				};
			};
			
			User user = new User();
			user.profile = profile;
			
			GROUP_ROW.setUserObject(new FacebookData(user, image_avatar));
			
			GROUP_ROW.setSize(bubble.getWidth(), bubble.getHeight());				
			GROUP_ROW.addActor(bubble);
			GROUP_ROW.addActor(image_avatar);
			GROUP_ROW.addActor(image_bkg);
			
			TextButton btnLeave = null;
			
			// request match bubble
			if (pfrom != null && pfrom.emailId.equals(mProfile.emailId)) {
				// A request addressed to this player resets mCancelled so it can be accepted, even
				// if an earlier request was cancelled.
				mCancelled = false;
				
				TextButton.TextButtonStyle button_style = new TextButton.TextButtonStyle();
				button_style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send"));
				button_style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_over"));
				button_style.font = mBmpFont;
				
				btnLeave = new TextButton(Tools.getString("ok").toUpperCase(), button_style);
				btnLeave.addListener(new ClickListener() {
					@Override
					public void clicked (InputEvent event, float x, float y) {
						Tools.playMenuClick();
					}
				});
				
				// The button group is scaled to 0.5, so its position is given in unscaled units.
				btnLeave.setPosition(bubble.getWidth() + Tools.getScreenPixels(400), bubble.getHeight() - btnLeave.getHeight() * 0.5f - Tools.getScreenPixels(50));
				
				Group GROUP = new Group();
				GROUP.setScale(0.5f);
				GROUP.addActor(btnLeave);
				
				GROUP_ROW.addActor(GROUP);
			}
			
			// Effectively final copy so the listener can tell request rows from plain rows.
			final TextButton acceptButtonRef = btnLeave;
			
			ClickListener rowListener = new ClickListener() {
				@Override
				public void clicked (InputEvent event, float x, float y) {
					if (acceptButtonRef == null) {
						if (user.profile.emailId.equals(mProfile.emailId)) {
							return;
						}
						
						LogUtil.i("User clicked: " + user);
						
						showUserModal(user);
					} else {
						doClickAcceptButton(json, GROUP_ROW, profile);
					}
				}
			};
			
			GROUP_ROW.addListener(rowListener);
			
			// For rows with "from", one sent by this player stops here and nothing is added;
			// otherwise it becomes mRequestMatchBubble.
			if (pfrom != null) {
				if (mProfile.emailId.equals(profile.emailId)) {
					return false;
				}
				
				// Only the latest such row is tracked, so a newer request replaces the earlier one
				// as the bubble to remove.
				mRequestMatchBubble = GROUP_ROW;
				mCancelled = false;
				
				// increment notifications
				if (!isMainGroupActive() && "group_main".equals(container.getName())) {
					checkForRedNotification(container, 1);
				}
			}
			
			// Every room container holds children named "table_chat" and "scroll_pane", so this
			// works for global and private rooms alike.
			VerticalGroup table_chat = (VerticalGroup)container.findActor("table_chat");
			ScrollPane scroll_pane = (ScrollPane)container.findActor("scroll_pane");
			
			// Starts transparent and fades in over half a second.
			GROUP_ROW.setColor(new Color(1, 1, 1, 0));
			GROUP_ROW.addAction(Actions.fadeIn(0.5f));
			
			Container cont = new Container();
			// The row's container is named with the "player" id so containsChatMessage can find it
			// by name.
			if (json.has("player")) {
				cont.setName(json.getString("player"));
			}
			cont.padBottom(Tools.getScreenPixels(25));
			cont.padRight(Tools.getScreenPixels(33));
			cont.setActor(GROUP_ROW);
			
			table_chat.addActorAt(0, cont);
			
			// Autoscrolls only if already at the bottom, or if the pane cannot scroll or reports
			// NaN, so reading older messages is not interrupted.
			float scrollPercentY = Float.valueOf(scroll_pane.getScrollPercentY());
			if (scrollPercentY == 1 || Float.isNaN(scrollPercentY) || scroll_pane.getMaxY() == 0) {
				scroll_pane.validate();
				scroll_pane.setScrollPercentY(1f);
			}
			
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * Accepts a request bubble. The request id is remembered so polls do not redraw it. A private
	 * request opens a room and sends START_CHAT; a match request shows the loading modal and sends
	 * START_GAME. Either one is refused with a notice if the requester already cancelled.
	 */
	protected void doClickAcceptButton(JSONObject json, Group GROUP_ROW, Profile profile) {
		if (json.has("player")) {
			try {
				String name = json.getString("player");
				mAvoidBubbles.add(name);
			} catch (Exception e) {}
		}
		
		LogUtil.i("Avoid bubbles: " + mAvoidBubbles);
		
		// The "private" key is only present in requests built by sendPrivateChatRequest.
		if (json.has("private")) {
			if (mCancelled) {
				showCanceledMessage(profile, "chat_canceled");
				return;
			}
			
			mRequestMatchBubble = GROUP_ROW;
			mPrivateChat = true;
			//send start message to user
			activateNewChannel(profile, true);
		} else {
			if (mCancelled) {
				showCanceledMessage(profile, "match_canceled");
				return;
			}
			
			mPrivateChat = false;
			mLoadingModal.show(Tools.getString("starting_match"));
			// Suppresses cancel messages from cancelWaitingClicked until processNewScreen clears
			// it.
			mStartingMatch = true;
			sendMessage(profile, GameStatus.START_GAME);
		}
	}
	
	/**
	 * Adds a centered notice that the peer left, with the same insertion at the top index, fade-in
	 * and autoscroll rules as addChatBubble.
	 */
	private void addUserLeftMessage(Group container, Profile profile) {
		Group GROUP_ROW = new Group();		
		VerticalGroup table_chat = (VerticalGroup)container.findActor("table_chat");
		ScrollPane scroll_pane = (ScrollPane)container.findActor("scroll_pane");
		
		Group bubble = getBubbleLeftGroup(Tools.getString("chat_left", profile.getFirstName()));
		
		GROUP_ROW.setSize(bubble.getWidth(), bubble.getHeight());
		
		GROUP_ROW.addActor(bubble);
		
		GROUP_ROW.setColor(new Color(1, 1, 1, 0));
		GROUP_ROW.addAction(Actions.fadeIn(0.5f));
		
		Container cont = new Container();
		cont.padBottom(Tools.getScreenPixels(25));
		cont.padRight(Tools.getScreenPixels(33));
		cont.setActor(GROUP_ROW);
		
		table_chat.addActorAt(0, cont);
		
		float scrollPercentY = Float.valueOf(scroll_pane.getScrollPercentY());
		if (scrollPercentY == 1 || Float.isNaN(scrollPercentY) || scroll_pane.getMaxY() == 0) {
			scroll_pane.validate();
			scroll_pane.setScrollPercentY(1f);
		}
	}
	
	/**
	 * Builds a centered notice bubble. Text wraps to the panel width minus 40 scaled pixels; the
	 * background height is the wrapped height plus 40, but never less than the user frame region's
	 * height plus 10.
	 */
	private Group getBubbleLeftGroup(String text) {
		float x = Tools.getScreenPixels(20);
		float y = Tools.getScreenPixels(20);
		
		float width = GROUP_MAIN.getWidth() - x * 2;
		Image bkg = new Image(new NinePatchDrawable(mNinePatchLeft));
		
		GlyphLayout layout = new GlyphLayout();
		layout.setText(mBmpFont, text, Color.WHITE, width, Align.center, true);
		
		Label lbl_content = new Label(text, mLblStyleWhie);
		lbl_content.setAlignment(Align.center);
		lbl_content.setWrap(true);
		lbl_content.setName("content_label");
		// The background is 50 scaled pixels narrower than the panel.
		bkg.setSize(GROUP_MAIN.getWidth() - Tools.getScreenPixels(50), layout.height + y * 2);	
		TextureRegion replacement = AssetsHandler.getInstance().findRegion("g_bubble_user_frame");
		if (bkg.getHeight() < replacement.getRegionHeight()) {
			bkg.setHeight(replacement.getRegionHeight() + Tools.getScreenPixels(10));
		}	
		lbl_content.setSize(width, bkg.getHeight());
		lbl_content.setPosition(bkg.getX() + x - Tools.getScreenPixels(20), -y / 2 + Tools.getScreenPixels(10));
		
		Group GROUP_BUBBLE = new Group();
		GROUP_BUBBLE.setSize(bkg.getWidth(), bkg.getHeight());
		
		GROUP_BUBBLE.addActor(bkg);
		GROUP_BUBBLE.addActor(lbl_content);
		
		return GROUP_BUBBLE;
	}

	/**
	 * Shows the notice from the render thread, so it can be called from any thread.
	 */
	protected void showCanceledMessage(final Profile profile, final String key) {
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				mNotificationsBar.show(Tools.getString(key, profile.getFirstName(), false, true));
			}
		});
		
	}

	/**
	 * Builds a message bubble. The text starts 100 scaled pixels from the left, or 140 for other
	 * players to clear their shifted avatar, and wraps to the panel width minus twice that inset.
	 * The height follows the wrapped text with the same minimum as the notice bubble. Example: for
	 * another player on a panel of width W the text width is W minus 280 scaled pixels.
	 */
	private Group getBubbleGroup(String text, NinePatch ninePatch, Color color, boolean isUser) {
		float x = Tools.getScreenPixels(100);
		if (!isUser) {
			x += Tools.getScreenPixels(40);
		}
		
		float y = Tools.getScreenPixels(20);
		
		float width = GROUP_MAIN.getWidth() - x * 2;
		Image bkg = new Image(new NinePatchDrawable(ninePatch));
		
		GlyphLayout layout = new GlyphLayout();
		layout.setText(mBmpFont, text, Color.WHITE, width, Align.center, true);
		
		Label lbl_content = new Label(text, mLblStyle);
		lbl_content.setAlignment(Align.topLeft, Align.left);
		lbl_content.setWrap(true);
		lbl_content.setName("content_label");
		bkg.setSize(GROUP_MAIN.getWidth() - Tools.getScreenPixels(50), layout.height + y * 2);		
		TextureRegion replacement = AssetsHandler.getInstance().findRegion("g_bubble_user_frame");
		if (bkg.getHeight() < replacement.getRegionHeight()) {
			bkg.setHeight(replacement.getRegionHeight() + Tools.getScreenPixels(10));
		}	
		lbl_content.setSize(width, bkg.getHeight());
		// The label is lowered by half the vertical pad so the text sits within the background.
		lbl_content.setPosition(bkg.getX() + x, -y / 2);
		
		Group GROUP_BUBBLE = new Group();
		GROUP_BUBBLE.setSize(bkg.getWidth(), bkg.getHeight());
		
		GROUP_BUBBLE.addActor(bkg);
		GROUP_BUBBLE.addActor(lbl_content);
		
		return GROUP_BUBBLE;
	}
	
	/**
	 * Builds a normal bubble for the prefix text, then adds the emoticon image after the measured
	 * prefix width, scaled to 0.8.
	 */
	private Group getEmoticonBubbleGroup(String text, String emoticon, NinePatch ninePatch, String gender, boolean isUser) {
		float x = Tools.getScreenPixels(90);
		if (!isUser) {
			x += Tools.getScreenPixels(40);
		}
		
		// Uses the sender's gender, so the emoticon matches the sender's art rather than the
		// viewer's.
		String name = "emoticon_" + gender.toLowerCase() + "_" + emoticon.toLowerCase();
		Image img_emoticon = new Image(AssetsHandler.getInstance().findRegion(name));
		img_emoticon.setScale(0.8f);
		
		Group GROUP_BUBBLE = getBubbleGroup(text, ninePatch, Color.WHITE, isUser);
		
		float width = GROUP_MAIN.getWidth() - x * 2;
		Image bkg = new Image(new NinePatchDrawable(ninePatch));
		
		GlyphLayout layout = new GlyphLayout();
		layout.setText(mBmpFont, text, Color.WHITE, width, Align.center, true);
		
		// x is the label's x plus the prefix's laid-out width plus 10 scaled pixels; y centers the
		// 0.8-scaled image on the background's height.
		img_emoticon.setPosition(((Label)GROUP_BUBBLE.findActor("content_label")).getX() + layout.width + Tools.getScreenPixels(10), bkg.getHeight()/2 - bkg.getHeight() * 0.8f/2);
		
		GROUP_BUBBLE.addActor(img_emoticon);
		
		return GROUP_BUBBLE;
	}

	/**
	 * True if a row with this "player" id is already in the global table or the id belongs to an
	 * accepted request. A message without "player" throws here and counts as new.
	 */
	protected boolean containsChatMessage(JSONObject json) {
		try {
			String name = json.getString("player");
			if (mContainerTable.findActor(name) != null || mAvoidBubbles.contains(name, false)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Moves the panel back to its resting Y over 0.3 s.
	 */
	private void enlargeChat() {
		mShrinked = false;
		GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), mInitY, 0.3f));
	}

	/**
	 * Moves the panel up to half the stage height over 0.3 s and resets the platform key state.
	 */
	protected void shrinkChat() {
		GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), mStage.getHeight()/2, 0.3f));
		ScreenManager.getPlatformUtils().init();
		mShrinked = true;
	}

	/**
	 * Loads queued Facebook images one every 100 ms, at most 10 per second, while mRunThread holds
	 * and this is still the current image thread. Errors are ignored so one failed image does not
	 * stop the loop.
	 */
	private void processFacebookImages() {
		mFacebookImagesThread = new Thread() {
			public void run() {
				LogUtil.i("Processing fb images..");
				while (mRunThread && mFacebookImagesThread == this) {
					try {
						FacebookData fbData = facebookQueue.poll();
						if (fbData != null) {
							Tools.loadFacebookImage(fbData.user.profile.facebookId, fbData.image, LocalCache.imagesCache);
						}
						Thread.sleep(100);
					} catch (Exception e) {
						// do nothing
					}
				}
				LogUtil.i("Fb thread stopped.");
			};
		};
		mFacebookImagesThread.start();
	}

	/**
	 * Only keyUp handles keys; the other InputProcessor methods return false.
	 */
	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// Back closes the innermost open layer first: the Facebook view of the user modal, the
		// user modal, the generic modal, then the raised panel. Only when none is open does it
		// leave the screen.
		if (keycode == Keys.BACK) {
			if (mUserInfoModal != null && mUserInfoModal.isFbShowing()) {
				mUserInfoModal.closeFb();
				return true;
			} else if (mUserInfoModal != null && mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				return true;
			} else 	if (mGenericModal != null && mGenericModal.isShowing()) {
				mGenericModal.close();
				return true;
			} else if (mShrinked) {
				enlargeChat();
				return true;
			}
			
			closeScreen();
			
			return true;
		}
		return false;
	}

	/**
	 * Without ads, leaves at once. With ads, a repeated request is ignored while the delayed pop
	 * is pending. If an interstitial is shown, the pop waits 1 second; otherwise resumeFromInterAd
	 * is cleared so resume does not pop a second time.
	 */
	private void closeScreen() {
		if (!Tools.showAds()) {
			ScreenManager.getInstance().popScreen();
			return;
		}
		
		if (exitTimer != null && exitTimer.isScheduled())
			return;
		if (ScreenManager.getInstance().showInterAds()) {
			exitTimer = Timer.schedule(new Timer.Task() {
				@Override
				public void run() {
					ScreenManager.getInstance().popScreen();
				}
			}, 1);
		} else {
			ScreenManager.getInstance().resumeFromInterAd = false;
			ScreenManager.getInstance().popScreen();
		}
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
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

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return false;
	}

	/**
	 * After drawing, a platform back press while raised restores the panel, drops focus, shows the
	 * hint and clears the text.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		mStage.act(delta);
		mStage.draw();
		
		if (ScreenManager.getPlatformUtils().isKeyBackPressed() && mShrinked) {
			enlargeChat();
			mStage.setKeyboardFocus(null);
			mHintLabel.setVisible(true);
			mTextField.setText("");
		}
		
		super.render(delta);
		
		// Inherited notification check, run once per frame after drawing.
		checkNotificactions(delta);
	}

	/**
	 * Starts the session: the stage gets input before keyUp, stale control messages are dropped,
	 * polling starts and the player is added to "chat_participants".
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage,this));
		// Lobby messages queued before this screen opened are discarded.
		LocalCache.multiplayerLobbyQueue.clear();
		
		ScreenManager.getHandler().showAds(mWithAds);
		
		runMainThread();
		addToParticipantsList();
		super.show();
	}

	/**
	 * Stops both loops, removes the player from the participants set and tells each private peer
	 * with CLOSE_CHAT.
	 */
	@Override
	public void hide() {
		mRunThread = false;
		
		if (!Tools.isDesktop()) {
			ScreenManager.getHandler().showAds(false);
		}
		
		removeFromParticipantsList();
		
		closeAllPrivateChannels();
	}

	/**
	 * Adds the player to "chat_participants" with the current time in milliseconds as score.
	 */
	private void addToParticipantsList() {
		new Thread() {
			public void run() {
				LogUtil.i("Adding myself to participants list");
				JedisService.zadd("chat_participants", System.currentTimeMillis(), mProfile.emailId);
			}
		}.start();
	}

	/**
	 * Removes the player from "chat_participants" on a background thread.
	 */
	private void removeFromParticipantsList() {
		new Thread() {
			public void run() {
				LogUtil.i("Removing myself to participants list");
				JedisService.zrem("chat_participants", mProfile.emailId);
			}
		}.start();
	}

	/**
	 * On desktop nothing happens. Elsewhere the session is torn down as in hide, plus the exit
	 * timer is cancelled, the panel and field are reset, and a pending request to mFutureOpponent
	 * is cancelled.
	 */
	@Override
	public void pause() {
		super.pause();
		
		if (Tools.isDesktop()) {
			return;
		}
		
		if (exitTimer != null) {
			exitTimer.cancel();
		}
		
		removeFromParticipantsList();
		
		closeAllPrivateChannels();
		
		ScreenManager.getHandler().showAds(false);
		
		enlargeChat();
		
		mStage.setKeyboardFocus(null);
		mHintLabel.setVisible(true);
		mTextField.setText("");
		
		mRunThread = false;
		
		if (mWaitingModal.isShowing()) {
			cancelWaitingClicked(mFutureOpponent);
		}
	}

	/**
	 * After an interstitial the screen is left at once. On desktop nothing happens; elsewhere ads,
	 * the participants entry and polling are restored, and runMainThread replaces any older
	 * polling thread.
	 */
	@Override
	public void resume() {
		super.resume();
		
		if (ScreenManager.getInstance().resumeFromInterAd && !Tools.isDesktop()) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			LogUtil.i("POP SCREEN");
			ScreenManager.getInstance().popScreen();
			return;
		}
		
		if (Tools.isDesktop()) {
			return;
		}
		
		mRunThread = true;
		
		ScreenManager.getHandler().showAds(mWithAds);
		
		addToParticipantsList();
		
		runMainThread();
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

	@Override
	public void showFriendRequest(Profile profile) {
		Tools.showFriendRequestModal(this, mStage, null, profile);
	}

	@Override
	public void showTournyFriendRequest(Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, profile);
	}

	/**
	 * Pushes the gameplay screen built from the state startGameplay stored, unless the match was
	 * cancelled in the meantime. Private rooms are closed first, and their peers are told with
	 * CLOSE_CHAT.
	 */
	@Override
	public void processNewScreen() {
		mStartingMatch = false;
		
		mLoadingModal.close();
		
		LogUtil.i("processNewScreen");
		LogUtil.i("mCancelled: " + mCancelled);
		
		if (mCancelled) {
			return;
		}
		
		SoundsPlayer.getInstance().pauseMenuMusic();
		
		closeAllPrivateChannels();
		
		ScreenManager.getInstance().pushScreen(new GameplayScreen(mUser, mOpponent, Mode.MULTIPLAYER, mRegion, mIamHost));
	}

	/**
	 * Sends CLOSE_CHAT to every peer and closes each room locally; the loop walks the map it
	 * started with, since closePrivateChannel replaces mChannels each time.
	 */
	private void closeAllPrivateChannels() {
        for (Map.Entry<Profile, Group> item : mChannels.entrySet()) {
        	Profile profile = item.getKey();
        	Group group = item.getValue();
        	
        	sendMessage(profile, GameStatus.CLOSE_CHAT);
			closePrivateChannel(group, profile);
        }
	}
	
	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

	/**
	 * Keeps the stage viewport matched to the window, with the camera centered.
	 */
	@Override
	public void resize(int width, int height) {
		mStage.getViewport().update(width, height, true);
	}
}
