package com.lordalin.truco.screens.tournyfriends;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Frustum;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.TextAreaModal;
import com.lordalin.truco.screens.modals.TournyFriendMatchesModal;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonObject.Member;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Implements InputProcessor so that show() can place it behind the stage in an InputMultiplexer;
 * the stage sees events first and this class only acts on the BACK key.
 */
public class MultiplayerTournyFriendsDetailScreen extends BaseScreen implements InputProcessor {

	/**
	 * Filled on the render thread by row act() calls once a row has stayed in view, and drained
	 * one entry per loop pass by the messages thread, so it must tolerate two threads at once.
	 */
	private Queue<FacebookData> facebookQueue = new ConcurrentLinkedQueue<FacebookData>();
	
	private Stage mStage;
	private Profile mProfile;
	private FriendsTourny mTourny;
	private Table mMainTable;
	private ScrollPane mPanel;
	private Label.LabelStyle mStyleYellow, mStyleWhite, mStyleWhiteBold, 
	mStyleYellowBold, mStyleRed, mStyleGreen, mStyleGrayStatic;
	
	/**
	 * True only when the profile's emailId equals the admin's; it stays false when getAdmin()
	 * returns null. It decides the title width, the edit hint and whether the big box can be
	 * tapped.
	 */
	private boolean mAreYouAdmin;
	/**
	 * Rank shown on the row being built; starts at 1 and moves forward in addFriendRow only when a
	 * user ranks strictly below the previous one.
	 */
	private int mPos;
	/**
	 * Index into mTourny.users of the row being built; addFriendRow reads users.get(mCurrentPos -
	 * 1) as the previous user and compares against users.size() - 1 to spot the last row.
	 */
	private int mCurrentPos;
	/**
	 * Counts the users that have shared the current rank since it last moved, so the next distinct
	 * rank skips over them (points 10, 10, 8 give ranks 1, 1, 3).
	 */
	private int mRepetedPos;
	private LoadingModal mLoadingModal;
	private GenericModal mGenericModal;
	private NotificationsBar mNotificationsBar;
	private WaitingModal mWaitingModal;
	private TextAreaModal mTextAreaModal;

	/**
	 * Loop flag for both background threads and a gate for queuing avatar downloads in row act();
	 * set in runMainThread, cleared in hide() and pause().
	 */
	private boolean mRunThread;
	/**
	 * Volatile so a loop sees a reassignment made by another thread; each loop exits once this
	 * field no longer refers to itself, so calling runMainThread again retires the old loops even
	 * though mRunThread is true again.
	 */
	private volatile Thread mMessagesThread;
	private volatile Thread mTimerThread;

	/**
	 * Opponent of the current challenge; the waiting-modal callbacks and the send threads read it,
	 * so it has to be assigned before challengePlayer runs.
	 */
	protected User mSelectedUser;
	/**
	 * Set when the challenge went out as a push notification instead of a queue message; closing
	 * the waiting modal then sends a closure notification and clears it.
	 */
	protected boolean mSentNotification;
	
	/**
	 * Builds the full layout in table order: summary box, optional champion, separator, column
	 * header, one row per user, bottom spacer. It then creates the modals that all later
	 * interaction uses.
	 */
	public MultiplayerTournyFriendsDetailScreen(FriendsTourny friendsTourny) {
		super();
		mStage = new SingleTouchStage(Tools.getViewport());
		stage = mStage;
		Tools.addBaseBackground(mStage);
		mProfile = Profile.getProfile();
		LogUtil.i("Tourny: "+friendsTourny.getKey());
		
		// Cleared here so that show() pops this screen right away only if something sets the flag
		// again after construction.
		LocalCache.POP_DETAIL_TOURNY_FRIENDS = false;
		mTourny = friendsTourny;
		
		//creates padding for the header
		float totalHeaderHeight = 0f;
		// The header height adds nothing, so the scroll pane spans from y = 0 up to the stage
		// height minus a 220-pixel (scaled) footer.
		float footerHeight = Tools.getScreenPixels(220);
		float panelHeight = mStage.getHeight() - footerHeight - totalHeaderHeight;
		
		AtlasRegion regionAdv = AssetsHandler.getInstance().findRegion("tf_megaphone");
		AtlasRegion regionAdvOver = AssetsHandler.getInstance().findRegion("tf_megaphone_over");
		ImageButton buttonAdv = new ImageButton(new TextureRegionDrawable(regionAdv), 
				new TextureRegionDrawable(regionAdvOver));
		buttonAdv.setTransform(true);
		buttonAdv.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mTextAreaModal.show();
			}
		});
		// Top-right corner with a 40-pixel (scaled) margin on both edges; the back button is later
		// aligned to the same top margin.
		buttonAdv.setPosition(mStage.getWidth() - buttonAdv.getWidth() - Tools.getScreenPixels(40), 
				mStage.getHeight() - buttonAdv.getHeight() - Tools.getScreenPixels(40));
		
		// Opens the text modal whose positive callback broadcasts a message, so it is hidden once
		// you have left the tournament.
		buttonAdv.setVisible(!mTourny.hasEndedForYou);
		
		mMainTable = new Table();
		mMainTable.align(Align.top | Align.center);

		//creates the scrollable panel
		if (Tools.isLowDensity()) {
			mPanel = new ScrollPane(mMainTable);
		} else {
			mPanel = new ScrollPane(mMainTable, Tools.getScrollPane());
		}
		mStage.addActor(mPanel);
		// Only vertical scrolling is allowed; the table is as wide as the stage.
		mPanel.setScrollingDisabled(true, false);
		mPanel.setFadeScrollBars(true);
		mPanel.setBounds(0, 0, mStage.getWidth(), panelHeight);
		mStage.addActor(mPanel);
		
		//creates the header
		Tools.addDarkHeader(mStage, Tools.getString("detail"));
		
		mStage.addActor(buttonAdv);
		
		String fontLocation = "yanone";
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont(fontLocation);
		BitmapFont fontBold = AssetsHandler.getInstance().findBitmapFont(fontLocation+"_bold_37");

		mStyleYellow = new Label.LabelStyle(font, new Color(244f/255f, 204f/255f, 0f, 1f));
		mStyleWhite = new Label.LabelStyle(font, Color.WHITE);
		mStyleWhiteBold = new Label.LabelStyle(fontBold, Color.WHITE);
		mStyleYellowBold = new Label.LabelStyle(fontBold, new Color(244f/255f, 204f/255f, 0f, 1f));
		mStyleRed = new Label.LabelStyle(font, new Color(160f/255f, 40f/255f, 0f, 1f));
		
		mStyleGreen = new Label.LabelStyle(font, new Color(.2f, .8f, .2f, 1f));
		mStyleGrayStatic = new Label.LabelStyle(font, new Color(.4f, .4f, .4f, 1f));
		
		Label.LabelStyle mStyleGray = new Label.LabelStyle(font, new Color(.6f, .6f, .6f, 1f));
		
		User admin = mTourny.getAdmin();
		
		if(admin != null) {
			// Admin status is decided by comparing emailId values, the same key used to match
			// rows, queues and tag-list members throughout this screen.
			mAreYouAdmin = mProfile.emailId.equals(admin.profile.emailId);
		}
		
		String prefix = "";
		
		//BIG BOX
		Group groupBox = new Group();
		groupBox.setName("groupBox");
		
		Label.LabelStyle mStyleFinal = mStyleYellow;
		Label.LabelStyle mStyleDesc = mStyleWhite;
		
		// An ended tournament, or one you left, swaps in the "_ended" box art and gray text
		// styles; the prefix is reused below for the dot image.
		if(mTourny.hasEnded || mTourny.hasEndedForYou) {
			prefix = "_ended";
			mStyleDesc = mStyleGray;
			mStyleFinal = mStyleGrayStatic;
		}

		AtlasRegion bigBoxRegion = AssetsHandler.getInstance().findRegion("tf_main_box"+prefix);
		AtlasRegion bigBoxRegionOver = AssetsHandler.getInstance().findRegion("tf_main_box_over");
		
		ImageButton bigBoxButton = new ImageButton(new TextureRegionDrawable(bigBoxRegion), new TextureRegionDrawable(bigBoxRegionOver));
		bigBoxButton.setTransform(true);
		bigBoxButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				ScreenManager.getInstance().pushScreen(
						new MutliplayerTournyFriendsCreateScreen(mTourny));
			}
		});
		
		groupBox.setBounds(0, 0, bigBoxButton.getWidth(), bigBoxButton.getHeight());
		groupBox.addActor(bigBoxButton);

		mMainTable.add(groupBox).padBottom(Tools.getScreenPixels(40)).padTop(Tools.getScreenPixels(40));
		mMainTable.row();

		// A finished or abandoned tournament uses the "_gray" dot; otherwise the dot is tinted
		// green below.
		prefix = (mTourny.hasEnded || mTourny.hasEndedForYou) ? "_gray" : "";
		
		AtlasRegion dotRegion = AssetsHandler.getInstance().findRegion("tf_dot"+prefix);
		Image dotImage = new Image(dotRegion);
		dotImage.setPosition(Tools.getScreenPixels(20), groupBox.getHeight() - dotImage.getHeight() - Tools.getScreenPixels(25));

		if(!mTourny.hasEnded && !mTourny.hasEndedForYou) {
			dotImage.setColor(Color.GREEN);
		}
		
		groupBox.addActor(dotImage);
		
		float labTopWidth = Tools.getScreenPixels(500);
		
		// The title is narrowed to 280 pixels for an admin of a running tournament, leaving room
		// for the "click_edit" hint placed at the top right.
		if(!mTourny.hasEnded && mAreYouAdmin) {
			labTopWidth = Tools.getScreenPixels(280);
		}
		
		Label lblTitle = new Label(mTourny.name, mStyleDesc);
		lblTitle.setTouchable(Touchable.disabled);
		lblTitle.setEllipsis(true);
		lblTitle.setAlignment(Align.topLeft);
		// Each label is as tall as the box and top-aligned, so the negative Y moves its text that
		// many pixels below the box's top edge.
		lblTitle.setBounds(Tools.getScreenPixels(50), Tools.getScreenPixels(-5), labTopWidth, groupBox.getHeight());
		groupBox.addActor(lblTitle);		
		

		Label lblDescription = new Label(mTourny.description, mStyleDesc);
		lblDescription.setTouchable(Touchable.disabled);
		lblDescription.setFontScale(.9f);
		lblDescription.setWrap(true);
		lblDescription.setAlignment(Align.topLeft);
		lblDescription.setBounds(Tools.getScreenPixels(30), Tools.getScreenPixels(-64), 
				groupBox.getWidth() - Tools.getScreenPixels(60), groupBox.getHeight());
		groupBox.addActor(lblDescription);
		
		Label lblStartWith = new Label(Tools.getString("cant_players", mTourny.users.size()), mStyleFinal);
		lblStartWith.setTouchable(Touchable.disabled);
		lblStartWith.setWrap(true);
		lblStartWith.setAlignment(Align.topRight);
		lblStartWith.setBounds(-Tools.getScreenPixels(20), Tools.getScreenPixels(-5), groupBox.getWidth(), groupBox.getHeight());
		groupBox.addActor(lblStartWith);
		
		Label lblFriends = new Label(Tools.getString("click_edit"), mStyleDesc);
		lblFriends.setTouchable(Touchable.disabled);
		lblFriends.setFontScale(.8f);
		lblFriends.setWrap(true);
		lblFriends.setAlignment(Align.topRight);
		lblFriends.setBounds(-Tools.getScreenPixels(190), Tools.getScreenPixels(-15), groupBox.getWidth(),groupBox.getHeight());
		
		groupBox.addActor(lblFriends);
		
		// On low-density screens the three top-line labels are raised 20 pixels to stay inside the
		// box art.
		if(Tools.isLowDensity()) {
			lblTitle.setY(lblTitle.getY() + Tools.getScreenPixels(20));
			lblStartWith.setY(lblStartWith.getY() + Tools.getScreenPixels(20));
			lblFriends.setY(lblFriends.getY() + Tools.getScreenPixels(20));
		}
		
		// The edit hint appears only to the admin of a tournament that has not ended for anyone
		// and that the admin has not left.
		if(mTourny.hasEnded || !mAreYouAdmin || mTourny.hasEndedForYou) {
			lblFriends.setVisible(false);
		}
		
		AtlasRegion closeRegion = AssetsHandler.getInstance().findRegion("modal_close_two");
		AtlasRegion closeRegionOver = AssetsHandler.getInstance().findRegion("modal_close_two_over");
		ImageButton closeButton = new ImageButton(new TextureRegionDrawable(closeRegion), 
				new TextureRegionDrawable(closeRegionOver));
		// Starts the confirm-then-abandon or confirm-then-delete flow in deleteTourny.
		closeButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				deleteTourny();
			}
		});

		closeButton.setTransform(true);
		closeButton.setScale(.5f);
		// The button is drawn at half scale, so half its size is subtracted from the box's
		// top-right corner; the extra 20 pixels make it overhang that corner.
		closeButton.setPosition(groupBox.getWidth()  - closeButton.getWidth()  * .5f + Tools.getScreenPixels(20),  
				groupBox.getHeight() - closeButton.getHeight() * .5f + Tools.getScreenPixels(20));
		groupBox.addActor(closeButton);
		
		Label lblPosition = new Label(Tools.getString("position"), mStyleFinal);
		lblPosition.setFontScale(.8f);
		lblPosition.setTouchable(Touchable.disabled);
		lblPosition.setWrap(true);
		lblPosition.setAlignment(Align.bottom | Align.center);
		lblPosition.setBounds(Tools.getScreenPixels(78) - groupBox.getWidth()/2f, 
				Tools.getScreenPixels(70), groupBox.getWidth(), groupBox.getHeight());
		groupBox.addActor(lblPosition);
		
		Label lblPositNumber = new Label("#"+6, mStyleDesc);
		lblPositNumber.setFontScale(1.3f);
		lblPositNumber.setName("labelPositionDyn");
		lblPositNumber.setTouchable(Touchable.disabled);
		lblPositNumber.setWrap(true);
		lblPositNumber.setAlignment(Align.bottom | Align.center);
		lblPositNumber.setBounds(Tools.getScreenPixels(75) - groupBox.getWidth()/2f, 
				lblPosition.getY() - Tools.getScreenPixels(50), groupBox.getWidth(), groupBox.getHeight());
		groupBox.addActor(lblPositNumber);
		
		String strFlor = mTourny.withFlor ? 
				Tools.getString("with") + " flor" : Tools.getString("without")  + " flor";
		
		Label lblFlor = new Label(strFlor, mStyleFinal);
		lblFlor.setFontScale(.8f);
		lblFlor.setTouchable(Touchable.disabled);
		lblFlor.setFontScale(1.1f);
		lblFlor.setWrap(true);
		lblFlor.setAlignment(Align.bottom | Align.center);
		lblFlor.setBounds(-Tools.getScreenPixels(133), Tools.getScreenPixels(40), 
				groupBox.getWidth(), groupBox.getHeight());
		groupBox.addActor(lblFlor);
		
		// toThirty selects the "30" label, otherwise "15".
		String strPoints = mTourny.toThirty ? 
				Tools.getString("to") + " 30" : Tools.getString("to") + " 15";
		
		Label lblPoints = new Label(strPoints, mStyleFinal);
		lblPoints.setFontScale(.8f);
		lblPoints.setFontScale(1.1f);
		lblPoints.setTouchable(Touchable.disabled);
		lblPoints.setWrap(true);
		lblPoints.setAlignment(Align.bottom | Align.center);
		lblPoints.setBounds(Tools.getScreenPixels(20), lblFlor.getY(), groupBox.getWidth(), groupBox.getHeight());
		groupBox.addActor(lblPoints);

		Label lblFinalize = new Label(Tools.getString("finalize"), mStyleFinal);
		lblFinalize.setFontScale(.8f);
		lblFinalize.setTouchable(Touchable.disabled);
		lblFinalize.setWrap(true);
		lblFinalize.setAlignment(Align.bottom | Align.center);
		lblFinalize.setBounds(Tools.getScreenPixels(230), Tools.getScreenPixels(70), groupBox.getWidth(), 
				groupBox.getHeight());
		groupBox.addActor(lblFinalize);
		
		// Stays "-" until the timer thread finds this label by its name "labelEndDyn" and writes
		// the countdown into it.
		Label lblFinalizeNumber = new Label("-", mStyleDesc);
		lblFinalizeNumber.setName("labelEndDyn");
		lblFinalizeNumber.setFontScale(1.3f);
		lblFinalizeNumber.setTouchable(Touchable.disabled);
		lblFinalizeNumber.setWrap(true);
		lblFinalizeNumber.setAlignment(Align.bottom | Align.center);
		lblFinalizeNumber.setBounds(lblFinalize.getX() - Tools.getScreenPixels(5), 
				lblFinalize.getY() - Tools.getScreenPixels(50), groupBox.getWidth(), 
				groupBox.getHeight());
		groupBox.addActor(lblFinalizeNumber);
		
		// An ended tournament shows its end date here; the timer thread skips ended tournaments,
		// so this text is not overwritten.
		if(mTourny.hasEnded) {
			lblFinalize.setText(Tools.getString("finalized"));
			lblFinalizeNumber.setText(Tools.getStringDate(mTourny.endDate));
		} 
		
		// Applied after the ended check, so leaving wins over ending: the date is replaced by
		// "you_abandoned" and the heading is hidden.
		if(mTourny.hasEndedForYou) {
			lblFinalize.setVisible(false);
			lblFinalizeNumber.setText(Tools.getString("you_abandoned"));
			lblFinalizeNumber.setY(lblFinalizeNumber.getY() + Tools.getScreenPixels(17));
			lblFinalizeNumber.setFontScale(1.1f);
		}
		
		if(!mAreYouAdmin) {
			bigBoxButton.setTouchable(Touchable.disabled);
		}
		
		// Inserts the champion block between the summary box and the separator below, and only
		// when a winner is set.
		addChampion();
		
		AtlasRegion regionSeparator = AssetsHandler.getInstance().findRegion("tf_separator");
		Image imageSeparator = new Image(regionSeparator);
		imageSeparator.setHeight(Tools.getScreenPixels(8));
		
		mMainTable.add(imageSeparator).padBottom(Tools.getScreenPixels(30)).padTop(Tools.getScreenPixels(5));
		mMainTable.row();
		
		// The rank arithmetic in addFriendRow compares each user only with the previous list
		// entry, so the numbers it shows depend on the order left by this call.
		mTourny.order();
		
		addTableHeader();
		
		// A user whose row throws is skipped, and mCurrentPos is not advanced for that user.
		mPos = 1;
		mCurrentPos = 0;
		for(User user : mTourny.users) {
			try {
				addFriendRow(user);
				mCurrentPos++;
			} catch( Exception ex) {
			}
		}
		
		// Empty group that acts as bottom padding so the last row can scroll fully clear of the
		// footer.
		mMainTable.add(new Group()).padBottom(Tools.getScreenPixels(30));
		mMainTable.row();
		
		lblPositNumber.setText("#"+mTourny.getUserRanking(mProfile.emailId));
		
		// Moved so its top margin matches the megaphone button on the other side.
		ImageButton backButton = Tools.addIOSBackButton(mStage);
		backButton.setY(mStage.getHeight() - backButton.getHeight() - Tools.getScreenPixels(40));
		
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		mGenericModal = new GenericModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		
		mWaitingModal = new WaitingModal(mStage);
		// User cancelled the wait: closeWaitingModal() also queues a FRIEND_CANCELLED message, and
		// a push-notified opponent additionally gets a closure notification.
		mWaitingModal.closeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				closeWaitingModal();
				
				if(mSentNotification) {
					sendClosureNotification();
				}
				mSentNotification = false;
			}
		};

		// Wait timed out: the same cleanup as a cancel, plus a bar naming the opponent who did not
		// answer.
		mWaitingModal.completeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				closeWaitingModal();
				LogUtil.i("TIME IS OVER FOR WAITING");
				
				mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", 
						mSelectedUser.profile.getFirstName()));
				
				if(mSentNotification) {
					sendClosureNotification();
				}
				mSentNotification = false;
			}
		};
		// Resets the back-press flag that render() polls, so a press from the previous screen is
		// not handled again here.
		ScreenManager.getPlatformUtils().init();
		
		
		mTextAreaModal = new TextAreaModal(mStage);
		// The modal passes its text as the callback object; sendNotificationMessage checks the
		// length and sends it.
		mTextAreaModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				mTextAreaModal.close();
				String text = (String)object;
				sendNotificationMessage(text);
			}
		};
		
	}

	/**
	 * Subscribes to the Online and Playing tag lists; each callback gets an object whose member
	 * names are compared with user emailIds. Nothing happens when the shot connection is
	 * unavailable. closeWaitingModal calls this again because sendRequestMessage and
	 * processMessage leave both lists.
	 */
	private void listenMessages() {
		if(!JedisService.isShotAvailable()) return;
		LogUtil.i("FriendsScreen: listenMessages()");
		
		JedisService.shot.tagList(Tag.Online, new Shot.Callback() {
			@Override
			public void call(JsonValue value) {
				try {
					JsonObject object = value.asObject();
					Iterator<Member> iterator = object.iterator();
					ArrayList<String> idsOnline = new ArrayList<String>();
					while (iterator.hasNext()) {
						Member member = iterator.next();
						idsOnline.add(member.getName());
					}
					
					// Connected is rebuilt from scratch, but a user already marked playing is left
					// disconnected, so the avatar frame shows busy instead of online.
					for (User user : mTourny.users) {
						user.connected = false;
						for(String id : idsOnline) {
							if(user.profile.emailId.equals(id)) {
								if(user.playing) {
									continue;
								}
								user.connected = true;
							}
						}
					}
					
					updateStatesView();
					
				} catch (Exception e) {
				}
			}
		});
		
		/** Retrieve the playing */
		JedisService.shot.tagList(Tag.Playing, new Shot.Callback() {
			@Override
			public void call(JsonValue value) {
				try {
					JsonObject object = value.asObject();
					Iterator<Member> iterator = object.iterator();
					ArrayList<String> idsPlaying = new ArrayList<String>();
					while (iterator.hasNext()) {
						Member member = iterator.next();
						idsPlaying.add(member.getName());
					}
					
					// Playing is cleared for every user first, so users who dropped off the list
					// lose the flag before the matches are marked again.
					for (User user : mTourny.users) {
						user.playing = false;
					}
					
					for(User user : mTourny.users) {
						for(String id : idsPlaying) {
							if(user.profile.emailId.equals(id)) {
								user.playing = true;
							}
						}
					}
					
					updateStatesView();
					
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Does nothing without a winner; otherwise adds a separator and a group with trophy, avatar,
	 * frame and the champion's name, looked up with getUser(winner).
	 */
	private void addChampion() {
		if(mTourny.winner == null) {
			return;
		}
		
		final User user = mTourny.getUser(mTourny.winner);

		AtlasRegion regionSeparator = AssetsHandler.getInstance().findRegion("tf_separator");
		Image imageSeparator = new Image(regionSeparator);
		imageSeparator.setHeight(Tools.getScreenPixels(8));
		
		mMainTable.add(imageSeparator).padBottom(Tools.getScreenPixels(30)).padTop(Tools.getScreenPixels(5));
		mMainTable.row();		
		
		Group groupChampion = new Group();
		
		AtlasRegion cupRegion = AssetsHandler.getInstance().findRegion("trophy_champ");
		Image cupImage = new Image(cupRegion);

		AtlasRegion avatarFrame = AssetsHandler.getInstance().findRegion("tf_avatar_frame_offline");
		final Image avatarFrameImage = new Image(avatarFrame);
		avatarFrameImage.setName("image_frame");
		avatarFrameImage.setTouchable(Touchable.disabled);
		avatarFrameImage.setScale(1f);
		// The frame sits 20 pixels right of the trophy and is centered on the trophy's height; the
		// 85-pixel avatar is then centered inside the frame.
		avatarFrameImage.setPosition(cupImage.getX() + cupImage.getWidth() + 
				Tools.getScreenPixels(20),
				cupImage.getHeight() / 2f - avatarFrameImage.getHeight() * 1f / 2f);
		
		AtlasRegion avatarRegion = Tools.getAvatarRegion(user.profile);
		final Image avatarImage = new Image(avatarRegion);
		avatarImage.setSize(Tools.getScreenPixels(85), Tools.getScreenPixels(85));
		avatarImage.setTouchable(Touchable.disabled);
		avatarImage.setPosition(avatarFrameImage.getX() + avatarFrameImage.getWidth() * 1f / 2f - avatarImage.getWidth() / 2f,
				avatarFrameImage.getY() + avatarFrameImage.getHeight() * 1f / 2f - avatarImage.getHeight() / 2f);
		
		// The string key is built from the winner's gender in lower case, so a gendered
		// "champion_" entry must exist for each gender value.
		Label labChampion = new Label(Tools.getString("champion_"+user.profile.gender.toLowerCase()), mStyleYellowBold);
		labChampion.setFontScale(1.2f);
		labChampion.setTouchable(Touchable.disabled);
		labChampion.setBounds(avatarFrameImage.getX() + avatarFrameImage.getWidth() + Tools.getScreenPixels(25), Tools.getScreenPixels(35), 
				mStage.getWidth(), cupImage.getHeight());

		Label labFriend = new Label(user.profile.getName().toUpperCase(), mStyleWhiteBold);
		labFriend.setFontScale(1.2f);
		labFriend.setTouchable(Touchable.disabled);
		labFriend.setBounds(labChampion.getX(), labChampion.getY() - labFriend.getHeight() - Tools.getScreenPixels(10), 
				mStage.getWidth(), cupImage.getHeight());
		
		groupChampion.setHeight(cupImage.getHeight());
		
		groupChampion.addActor(cupImage);
		groupChampion.addActor(avatarImage);
		groupChampion.addActor(avatarFrameImage);
		groupChampion.addActor(labFriend);
		groupChampion.addActor(labChampion);
		
		if(user.profile.hasFacebook()) {
			// The Facebook picture is fetched on its own thread and swapped into avatarImage,
			// using the shared image cache.
			new Thread() {
				@Override
				public void run() {
					Tools.loadFacebookImage(user.profile.facebookId, avatarImage, LocalCache.imagesCache);
				}
			}.start();
			
		}
		
		// Actors in this group are placed by hand and the group has no width set, so the 390-pixel
		// right pad pushes it toward the left of its table cell.
		mMainTable.add(groupChampion).padBottom(Tools.getScreenPixels(30)).padTop(Tools.getScreenPixels(5))
		.padRight(Tools.getScreenPixels(390));
		mMainTable.row();		
	}
	
	/**
	 * Sends a "close_notifications" push to the selected opponent's registrationId on a new
	 * thread, after a pushed challenge has been abandoned; it clears mSentNotification first.
	 */
	protected void sendClosureNotification() {
		LogUtil.i("sendClosureNotification");

		new Thread() {
			@Override
			public void run() {
				mSentNotification = false;
				Tools.sendGcmMessage("GCM",
						mSelectedUser.profile.registrationId, 
						mProfile.emailId, 
						"close_notifications",
						Tools.getString("notif_multi_title"), 
						Tools.getString("notif_multi_body", 
								mProfile.getFirstName()));
			}
		}.start();
	}
	
	/**
	 * The default close also tells the opponent the request was cancelled.
	 */
	protected void closeWaitingModal() {
		closeWaitingModal(true);
	}
	
	/**
	 * Pass false when the opponent has already answered (reject or start), so no cancellation is
	 * queued. Re-subscribing restores the presence updates that sendRequestMessage left.
	 */
	protected void closeWaitingModal(boolean sendCancel) {
		LogUtil.i("CLOSE WAITING MODAL");
		mWaitingModal.cancelProgressAction();
		mWaitingModal.close();
		listenMessages();
		if(sendCancel)
			sendCancellation();
	}
	
	/**
	 * Builds a FRIEND_CANCELLED message carrying your profile JSON and rpushes it onto "queue_"
	 * plus the opponent's emailId on a new thread; failures are only logged.
	 */
	protected void sendCancellation() {
		new Thread() {
			public void run() {
				try {
					JSONObject object = JSONUtils.getObject(MessageType.FRIEND_CANCELLED, 
							new JSONObject(mProfile.getJson()));
					JedisService.rpush("queue_" + 
							mSelectedUser.profile.emailId, 
							object.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}.start();
	}

	/**
	 * Builds the column header. Columns are # (60), player (284), played (68), diff (68), pts (95)
	 * and status (150) pixels wide, and each divider is placed at the previous divider's X plus
	 * the previous label's width; addFriendRow repeats these widths, so change both together.
	 */
	private void addTableHeader() {
		Group mainGroup = new Group();
		
		AtlasRegion regionBackground = AssetsHandler.getInstance().findRegion("tf_horizontal_body");
		Image imageBackground = new Image(regionBackground);
		
		AtlasRegion regionVertical = AssetsHandler.getInstance().findRegion("tf_vertical_header");
		Image imageVertical = new Image(regionVertical);
		
		// The header is as wide as the body image and as tall as a vertical divider, which sits on
		// top of the body image at y = its height.
		mainGroup.setSize(imageBackground.getWidth(), imageVertical.getHeight());
		mainGroup.addActor(imageBackground);
		mainGroup.addActor(imageVertical);
		
		imageVertical.setPosition(Tools.getScreenPixels(60), imageBackground.getHeight());
		
		Group row = new Group();
		row.setSize(mainGroup.getWidth(), mainGroup.getHeight());
		row.addActor(mainGroup);
		
		Label lbl1 = new Label("#", mStyleYellowBold);
		lbl1.setFontScale(1.3f);
		lbl1.setTouchable(Touchable.disabled);
		lbl1.setWrap(true);
		lbl1.setAlignment(Align.center);
		lbl1.setBounds(-Tools.getScreenPixels(5), imageVertical.getY() + Tools.getScreenPixels(3), Tools.getScreenPixels(60), mainGroup.getHeight());
		mainGroup.addActor(lbl1);
		
		Label lbl3 = new Label(Tools.getString("player").toUpperCase(), mStyleYellowBold);
		lbl3.setFontScale(1.1f);
		lbl3.setTouchable(Touchable.disabled);
		lbl3.setWrap(true);
		lbl3.setAlignment(Align.center);
		lbl3.setBounds(imageVertical.getX(), imageVertical.getY() + Tools.getScreenPixels(3), Tools.getScreenPixels(284), mainGroup.getHeight());
		mainGroup.addActor(lbl3);
		
		//add help button
		AtlasRegion helpRegion = AssetsHandler.getInstance().findRegion("help");
		AtlasRegion helpRegionOver = AssetsHandler.getInstance().findRegion("help_over");
		ImageButton helpButton = new ImageButton(
				new TextureRegionDrawable(helpRegion),
				new TextureRegionDrawable(helpRegionOver));
		// Clears any positive callback left on the shared modal by an earlier delete or challenge,
		// so the OK button only dismisses the help text.
		helpButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mGenericModal.positiveCallback = null;
				mGenericModal.show(Tools.getString("modal_help_tourny_title"),
						Tools.getString("modal_help_tourny_body"), Tools.getString("ok"));
			}
		});
		helpButton.setTransform(true);
		helpButton.setScale(.6f);
		helpButton.setPosition(mainGroup.getWidth() / 2f - Tools.getScreenPixels(65), 
				mainGroup.getHeight() / 2f - helpButton.getHeight() * helpButton.getScaleX() / 2f + Tools.getScreenPixels(5));
		mainGroup.addActor(helpButton);
		
		Image image3 = new Image(regionVertical);
		// Example: the first divider at X = 60 plus the 284-pixel player label puts this divider
		// at 344 (both scaled).
		image3.setPosition(imageVertical.getX() + lbl3.getWidth(), imageVertical.getY());
		mainGroup.addActor(image3);
		
		Label lbl2 = new Label(Tools.getString("played_short").toUpperCase(), mStyleYellowBold);
		lbl2.setFontScale(1.1f);
		lbl2.setTouchable(Touchable.disabled);
		lbl2.setWrap(true);
		lbl2.setAlignment(Align.center);
		lbl2.setBounds(image3.getX(), lbl3.getY(), Tools.getScreenPixels(68), mainGroup.getHeight());
		mainGroup.addActor(lbl2);

		Image image4 = new Image(regionVertical);
		image4.setPosition(image3.getX() + lbl2.getWidth(), imageVertical.getY());
		mainGroup.addActor(image4);
		
		Label lbl4 = new Label(Tools.getString("diff").toUpperCase(), mStyleYellowBold);
		lbl4.setTouchable(Touchable.disabled);
		lbl4.setFontScale(1.1f);
		lbl4.setWrap(true);
		lbl4.setAlignment(Align.center);
		lbl4.setBounds(image4.getX(), lbl3.getY(), Tools.getScreenPixels(68), mainGroup.getHeight());
		mainGroup.addActor(lbl4);
				
		Image image5 = new Image(regionVertical);
		image5.setPosition(image4.getX() + lbl4.getWidth(), imageVertical.getY());
		mainGroup.addActor(image5);

		Label lbl5 = new Label(Tools.getString("pts").toUpperCase(), mStyleYellowBold);
		lbl5.setFontScale(1.1f);
		lbl5.setTouchable(Touchable.disabled);
		lbl5.setWrap(true);
		lbl5.setAlignment(Align.center);
		lbl5.setBounds(image5.getX(), lbl3.getY(), Tools.getScreenPixels(95), mainGroup.getHeight());
		mainGroup.addActor(lbl5);

		Image image6 = new Image(regionVertical);
		image6.setPosition(image5.getX() + lbl5.getWidth(), imageVertical.getY());
		mainGroup.addActor(image6);

		Label lbl6 = new Label(Tools.getString("status").toUpperCase(), mStyleYellowBold);
		lbl6.setFontScale(1.1f);
		lbl6.setTouchable(Touchable.disabled);
		lbl6.setWrap(true);
		lbl6.setAlignment(Align.center);
		lbl6.setBounds(image6.getX(), lbl3.getY(), Tools.getScreenPixels(150), mainGroup.getHeight());
		mainGroup.addActor(lbl6);
		
		mMainTable.add(row);
		mMainTable.row();		
	}

	/**
	 * Builds one standings row. The inner mainGroup holds the press overlay, the background and
	 * the dividers, and handles taps. The outer row group holds the avatar, labels and button, and
	 * through act() drives avatar loading. The row is named "row_" plus the emailId so
	 * updateStatesView can find it.
	 */
	private void addFriendRow(final User user) {

		Group mainGroup = new Group();

		AtlasRegion rowBackRegion = AssetsHandler.getInstance().findRegion("tf_horizontal_body");
		Image rowBackImage = new Image(rowBackRegion);
		
		AtlasRegion regionVertical = AssetsHandler.getInstance().findRegion("tf_vertical_body");
		Image image2 = new Image(regionVertical);
		
		mainGroup.setSize(rowBackImage.getWidth(), image2.getHeight());
		
		// Dark, mostly opaque overlay, hidden until the row is pressed, giving touch feedback.
		Color invisibleColor = new Color(16f/255f, 16f/255f, 16f/255f, .70f);
		final RectActorGameplay rowClick = new RectActorGameplay(0, 0, mainGroup.getWidth(), 
				mainGroup.getHeight(), 
				invisibleColor);
		mainGroup.addActor(rowClick);
		rowClick.setVisible(false);
		
		mainGroup.addActor(rowBackImage);
		
		// The last row hides its horizontal body image.
		if(mCurrentPos == mTourny.users.size() - 1) {
			rowBackImage.setVisible(false);
		}
		
		// Your own row cannot be tapped, so you never open the matches modal against yourself.
		if(user.profile.emailId.equals(mProfile.emailId)) {
			mainGroup.setTouchable(Touchable.disabled);
		}
		
		AtlasRegion avatarFrame = AssetsHandler.getInstance().findRegion("tf_avatar_frame_offline");
		final Image avatarFrameImage = new Image(avatarFrame);
		avatarFrameImage.setName("image_frame");
		avatarFrameImage.setTouchable(Touchable.disabled);
		avatarFrameImage.setScale(1f);
		avatarFrameImage.setPosition(mainGroup.getX() + Tools.getScreenPixels(65),
				mainGroup.getHeight() / 2f - avatarFrameImage.getHeight() * 1f / 2f);
		
		AtlasRegion avatarRegion = Tools.getAvatarRegion(user.profile);
		final Image avatarImage = new Image(avatarRegion);
		avatarImage.setSize(Tools.getScreenPixels(85), Tools.getScreenPixels(85));
		avatarImage.setTouchable(Touchable.disabled);
		avatarImage.setPosition(avatarFrameImage.getX() + avatarFrameImage.getWidth() * 1f / 2f - avatarImage.getWidth() / 2f,
				avatarFrameImage.getY() + avatarFrameImage.getHeight() * 1f / 2f - avatarImage.getHeight() / 2f);
		
		AtlasRegion regionAdmin = AssetsHandler.getInstance().findRegion("tf_admin");
		Image imageAdmin = new Image(regionAdmin);
		imageAdmin.setVisible(false);
		if(mTourny.isAdmin(user.profile.emailId)) {
			imageAdmin.setVisible(true);
		}

		// Ranks follow the previous user: a dead user, fewer points, equal points with fewer
		// played, or equal points and played with a lower diff each move the rank forward.
		// Otherwise this user shares the previous rank. Example: ranks 1, 1 then a strictly lower
		// third user gives mPos = 1 + 1 + 1 = 3.
		if(mCurrentPos > 0) {
			User previous = mTourny.users.get(mCurrentPos - 1);
			
			if(!user.alive) {
				mPos = mPos + mRepetedPos + 1;
				mRepetedPos = 0;
			} else if(previous.tourPoints > user.tourPoints) {
				mPos = mPos + mRepetedPos + 1;
				mRepetedPos = 0;
			} else if(previous.tourPoints == user.tourPoints &&
					previous.played > user.played) {
				mPos = mPos + mRepetedPos + 1;
				mRepetedPos = 0;
			} else if(previous.tourPoints == user.tourPoints &&
					previous.played == user.played &&
					previous.diff > user.diff) {
				mPos = mPos + mRepetedPos + 1;
				mRepetedPos = 0;
			} else {
				mRepetedPos++;
			}
		}
		
		Label.LabelStyle mStyleLabelPlayer = mStyleWhite;
		Label.LabelStyle mStyleLabelNumbers = mStyleWhiteBold;
		
		// Your own row uses the yellow styles so you can find yourself in the list.
		if(user.profile.emailId.equals(mProfile.emailId)) {
			mStyleLabelPlayer = mStyleYellow;
			mStyleLabelNumbers = mStyleYellowBold;
		}
		
		Label labelNumber = new Label(mPos+"", mStyleLabelNumbers);
		labelNumber.setTouchable(Touchable.disabled);
		labelNumber.setWrap(true);
		labelNumber.setFontScale(1.2f);
		labelNumber.setAlignment(Align.left);
		labelNumber.setBounds(mainGroup.getX() + Tools.getScreenPixels(14), 
				Tools.getScreenPixels(3), mainGroup.getWidth(), mainGroup.getHeight());
	
		Image image1 = new Image(regionVertical);
		image1.setPosition(Tools.getScreenPixels(60), rowBackImage.getHeight());
		mainGroup.addActor(image1);
		
		// Final placement: 20 pixels right of the first divider, vertically centered, with the
		// avatar centered inside.
		avatarFrameImage.setPosition(image1.getX() + Tools.getScreenPixels(20),
				mainGroup.getHeight() / 2f - avatarFrameImage.getHeight() * 1f / 2f);
		avatarImage.setPosition(avatarFrameImage.getX() + avatarFrameImage.getWidth() * 1f / 2f - avatarImage.getWidth() / 2f,
				avatarFrameImage.getY() + avatarFrameImage.getHeight() * 1f / 2f - avatarImage.getHeight() / 2f);

		imageAdmin.setPosition(avatarFrameImage.getX() + Tools.getScreenPixels(6), 
				avatarFrameImage.getY() + avatarFrameImage.getHeight() - imageAdmin.getHeight() - Tools.getScreenPixels(5));
		
		final Label labelName = new Label(user.profile.getFirstName(), mStyleLabelPlayer);
		labelName.setTouchable(Touchable.disabled);
		labelName.setEllipsis(true);
		labelName.setAlignment(Align.left);
		labelName.setBounds(Tools.getScreenPixels(190), Tools.getScreenPixels(18), 
				Tools.getScreenPixels(150), mainGroup.getHeight());

		AtlasRegion regionVerticalInside = AssetsHandler.getInstance().findRegion("tf_vertical_body");
		Image image2Inside = new Image(regionVerticalInside);
		// The divider sits 284 pixels after the first one, matching the header's player column.
		image2Inside.setPosition(image1.getX()+ Tools.getScreenPixels(284), image1.getY());
		mainGroup.addActor(image2Inside);
		
		Label labelPlayed = new Label(user.played+"", mStyleLabelPlayer);
		labelPlayed.setFontScale(1.1f);
		labelPlayed.setTouchable(Touchable.disabled);
		labelPlayed.setWrap(true);
		labelPlayed.setAlignment(Align.center);
		labelPlayed.setBounds(image2Inside.getX(), image2Inside.getY(), Tools.getScreenPixels(68), 
				mainGroup.getHeight());
		mainGroup.addActor(labelPlayed);

		Image image3 = new Image(regionVertical);
		image3.setPosition(image2Inside.getX() + labelPlayed.getWidth(), image1.getY());
		mainGroup.addActor(image3);
		
		// Zero and positive diffs get an explicit sign: 3 becomes "+3", 0 becomes "+0", -2 stays
		// "-2".
		String plusMinusStr = user.diff >= 0 ? "+"+user.diff : user.diff+"";
		
		Label labelPlusMinus = new Label(plusMinusStr, mStyleLabelPlayer);
		labelPlusMinus.setTouchable(Touchable.disabled);
		labelPlusMinus.setWrap(true);
		labelPlusMinus.setFontScale(1.1f);
		labelPlusMinus.setAlignment(Align.center);
		labelPlusMinus.setBounds(image3.getX(), image3.getY(), Tools.getScreenPixels(68), 
				mainGroup.getHeight());
		
		Image image4 = new Image(regionVertical);
		image4.setPosition(image3.getX() + labelPlusMinus.getWidth(), image1.getY());
		mainGroup.addActor(image4);

		Label labelPoints = new Label(user.tourPoints+"", mStyleLabelNumbers);
		labelPoints.setFontScale(1.2f);
		labelPoints.setTouchable(Touchable.disabled);
		labelPoints.setWrap(true);
		labelPoints.setAlignment(Align.center);
		labelPoints.setBounds(image4.getX(), image4.getY(), Tools.getScreenPixels(95), 
				mainGroup.getHeight());
		
		Image image5 = new Image(regionVertical);
		image5.setPosition(image4.getX() + labelPoints.getWidth(), image1.getY());
		mainGroup.addActor(image5);
		
		// The match between you and this row's user decides the result column; without a match the
		// result stays -1, meaning not played.
		final FriendsTourny.MatchData match = mTourny.getMatch(mProfile.emailId, user.profile.emailId);
		int result = -1;

		if(match != null) {
			result = mTourny.getMatchResult(mProfile.emailId, match);
		}

		String labelResultText = "";
		Label.LabelStyle mStyleLabelResult;
		String labelResultText2;
		// 1 is shown as a win and 0 as a loss, both with your score then the opponent's through
		// "tf_result_single".
		if(result == 1) {
			
			int yourPoints = mTourny.getYourPoints(mProfile.emailId, match);
			int opponentPoints = mTourny.getOpponentPoints(mProfile.emailId, match);
			
			mStyleLabelResult = mStyleGreen;
			labelResultText2 =
					Tools.getString("tf_result_single", yourPoints, opponentPoints);
			labelResultText = Tools.getString("you_won_s")+"";
		} else if (result == 0) {
			
			int yourPoints = mTourny.getYourPoints(mProfile.emailId, match);
			int opponentPoints = mTourny.getOpponentPoints(mProfile.emailId, match);
			
			mStyleLabelResult = mStyleRed;
			labelResultText2 =
					Tools.getString("tf_result_single", yourPoints, opponentPoints);
			labelResultText = Tools.getString("you_lost_s")+"";
		} else {
			
			mStyleLabelResult = mStyleGrayStatic;
			
			if(!user.alive || mTourny.hasEndedForYou) {
				labelResultText2 = Tools.getString("pending_sing");
				if(mTourny.hasEndedForYou) {
					if(user.profile.emailId.equals(mProfile.emailId)) {
						labelResultText = Tools.getString("you_abandoned");
					}
				} else {
					labelResultText = Tools.getString("abandoned");						
				}
			} else {
				labelResultText2 = Tools.getString("pending_sing");
				labelResultText = "------";
			}
		}

		final int resFinal = result;
		
		// Press and release toggle the overlay. A click opens the matches modal with a challenge
		// action only when unplayed, the tournament is running, you have not left, the user is
		// alive and their app is recent enough; otherwise the modal just has OK. hasUserOldVersion
		// runs on every click, so its notification can appear even when another condition already
		// rules out a challenge.
		mainGroup.addListener(new ClickListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				rowClick.setVisible(true);
				
				return super.touchDown(event, x, y, pointer, button);
			}
			@Override
			public void touchUp(InputEvent event, float x, float y,
					int pointer, int button) {
				rowClick.setVisible(false);
				super.touchUp(event, x, y, pointer, button);
			}
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				
				final TournyFriendMatchesModal m = new TournyFriendMatchesModal(mStage);
				boolean hasUserOldVersion = hasUserOldVersion(user);
				if(resFinal == -1 && !mTourny.hasEnded && user.alive && !mTourny.hasEndedForYou && !hasUserOldVersion) {
					m.positiveCallback = new Callback<Object>() {
						@Override
						public void onCallback(Object object) {
							// The modal is closed and removed before the challenge begins, so the
							// waiting modal that follows is not stacked under it.
							m.close();
							m.remove();
							
							mSelectedUser = user;
							challengePlayer();
						}
					};
					m.show(user, mTourny, Tools.getString("challenge").toUpperCase(), Tools.getString("cancel"));
				} else {
					m.positiveCallback = null;
					m.show(user, mTourny, Tools.getString("ok"), null);
				}
			}
		});
		
		final Label labelResult2 = new Label(labelResultText2, mStyleLabelResult);
		labelResult2.setTouchable(Touchable.disabled);
		labelResult2.setFontScale(.83f);
		labelResult2.setWrap(true);
		labelResult2.setAlignment(Align.left);
		labelResult2.setBounds(labelName.getX(), -Tools.getScreenPixels(18), mainGroup.getWidth(), 
				mainGroup.getHeight());
		
		final Label labelResult = new Label(labelResultText, mStyleLabelResult);
		labelResult.setTouchable(Touchable.disabled);
		labelResult.setFontScale(.83f);
		labelResult.setWrap(true);
		labelResult.setAlignment(Align.center);
		labelResult.setBounds(image5.getX(), 0, Tools.getScreenPixels(150), mainGroup.getHeight());
		
		
		TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
		
		buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn"));
		buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn_over"));
		buttonStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn_disabled"));
		buttonStyle.disabledFontColor = new Color(.4f, .4f, .4f, 1f);
		buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone");
		buttonStyle.fontColor = Color.WHITE;
		
		TextButton buttonChallenge = new TextButton(Tools.getString("challenge"), buttonStyle);
		buttonChallenge.setTransform(true);
		buttonChallenge.getLabel().setFontScale(.8f);
		// Taps do nothing once the tournament has ended or you left; the button is also shown
		// disabled in those cases below.
		buttonChallenge.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(!mTourny.hasEndedForYou && !mTourny.hasEnded) {
					Tools.playGenericClick();
					mSelectedUser = user;
					challengePlayer();
				}
			}

		});
		
		buttonChallenge.setPosition(image5.getX() + Tools.getScreenPixels(20),
				mainGroup.getY() + mainGroup.getHeight() / 2f - buttonChallenge.getHeight() / 2f);
		
		// No button for a played match, your own row or a dead user. The status label shares the
		// same cell and is shown exactly when the button is hidden.
		if(result != -1 || user.profile.emailId.equals(mProfile.emailId) || !user.alive) {
			buttonChallenge.setVisible(false);
		}

		if(mTourny.hasEndedForYou || mTourny.hasEnded) {
			buttonChallenge.setDisabled(true);		
		}
		
		labelResult.setVisible(!buttonChallenge.isVisible());
		
		// Each frame estimates whether the row's center lies in the camera frustum. After 50
		// in-view act() calls it queues the avatar once for the background download, and an avatar
		// already in the image cache is applied at once, one time only.
		Group row = new Group() {
			private int counter;
			private boolean cached;
			private boolean updated;
			
			@Override
			public void act(float delta) {
				super.act(delta);
				
				FacebookData data = (FacebookData)getUserObject();
				
				float halfWidth = getWidth() / 2f;
				// Adds the table's own Y to the row's Y to approximate the row center inside the
				// scroll pane.
				float posiRow = getParent().getY() + getY() + getHeight() / 2f;

				Frustum frustum = getStage().getCamera().frustum;
				
				boolean isInside = frustum.pointInFrustum(halfWidth, posiRow, 0f);
				try {
					// queue the avatar download only after the row stays visible for a while
					if(isInside && data != null && mRunThread && 
						data.user.profile.hasFacebook() && !updated) {
						counter++;
						if(counter >= 50) {
							updated = true;
							facebookQueue.add(data);
						}
					}
					
					if(LocalCache.imagesCache != null && 
						data.user != null && 
						data.user.profile != null && 
						data.user.profile.facebookId != null && 
						LocalCache.imagesCache.containsKey(data.user.profile.facebookId) && !cached) {
						Tools.loadFacebookImage(data.user.profile.facebookId, data.image, LocalCache.imagesCache);
						cached = true;
					}
				} catch (Exception ex) {
					LogUtil.e(ex);
					LogUtil.e("List: "+facebookQueue);
				}
			}
		};

		// Pairs the user with the avatar actor to update; act() reads it back through
		// getUserObject().
		FacebookData facebookData = new FacebookData(user, avatarImage);
		row.setSize(mainGroup.getWidth(), mainGroup.getHeight() * 1);
		row.setUserObject(facebookData);
		// Adding order is drawing order: background first, then avatar under its frame, then the
		// button and labels on top.
		row.addActor(mainGroup);
		row.addActor(avatarImage);
		row.addActor(avatarFrameImage);
		row.addActor(buttonChallenge);
		row.addActor(labelNumber);
		row.addActor(labelName);
		row.addActor(labelResult2);
		row.addActor(labelResult);
		row.addActor(labelPoints);
		row.addActor(labelPlusMinus);
		row.addActor(imageAdmin);

		// Your own row has no result line, so the name drops 15 pixels to sit centered.
		if(user.profile.emailId.equals(mProfile.emailId)) {
			labelResult2.setVisible(false);
			labelName.setY(labelName.getY() - Tools.getScreenPixels(15));
		}
		
		if(Tools.isLowDensity()) {
			labelResult2.setY(labelResult2.getY() + Tools.getScreenPixels(10));
			labelName.setY(labelName.getY() + Tools.getScreenPixels(8));
			labelPlusMinus.setY(labelPlusMinus.getY() + Tools.getScreenPixels(5));
			labelPoints.setY(labelPoints.getY() + Tools.getScreenPixels(12));
			buttonChallenge.padBottom(Tools.getScreenPixels(25));
		}
		
		// updateStatesView looks rows up by this name, so emailIds must be unique within the
		// tournament.
		row.setName("row_"+user.profile.emailId);
		mMainTable.add(row);
		mMainTable.row();

	}
	
	/**
	 * Reports true, and shows a notification naming the user, for iOS below 5500 or other
	 * platforms below 305.
	 */
	private boolean hasUserOldVersion(User user) {
		if(user.profile.isIOS() && user.profile.version < 5500) {
			mNotificationsBar.show(Tools.getString("friend_tourny_old_version", 
					user.profile.getFirstName()));
			return true;
		}

		if(user.profile.version < 305 && !user.profile.isIOS()) {
			mNotificationsBar.show(Tools.getString("friend_tourny_old_version", 
					user.profile.getFirstName()));
			return true;
		}
		return false;
	}

	/**
	 * Checks run in order and stop at the first hit: already playing, disconnected iOS user, then
	 * app version (iOS below 6000, others below 340, both stricter than hasUserOldVersion). A
	 * disconnected user needs a confirmation first; a connected one is challenged through the
	 * queue at once.
	 */
	protected void challengePlayer() {
		if(mSelectedUser.playing) {
			mNotificationsBar.show(Tools.getString("friend_playing", 
					mSelectedUser.profile.getFirstName()));
			return;
		}
		
		if(!mSelectedUser.connected && mSelectedUser.profile.isIOS()) {
			String key = "friend_disconnected";
			// Female users get the "_female" variant of the disconnected message.
			if(mSelectedUser.profile.isFemale()) {
				key += "_female";
			}
			
			mNotificationsBar.show(Tools.getString(key, 
					mSelectedUser.profile.getFirstName()));
			return;
		}
		
		if((mSelectedUser.profile.isIOS() && mSelectedUser.profile.version < 6000) || 
				(!mSelectedUser.profile.isIOS() && mSelectedUser.profile.version < 340)) {
			mNotificationsBar.show(Tools.getString("friend_tourny_old_version", 
					mSelectedUser.profile.getFirstName()));
			return;			
		}

		if(!mSelectedUser.connected) {
			mGenericModal.positiveCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object object) {
					mGenericModal.close();
					mLoadingModal.show(Tools.getString("loading"));

					new Thread(){
						@Override
						public void run() {
							// The rank lookup is a network call, so it runs off the render thread
							// and its outcome is posted back. A null rank (not in "new_connected")
							// leads to a push notification; otherwise the request goes through the
							// message queue.
							final Long rank = JedisService.zrank("new_connected", 
									mSelectedUser.profile.emailId);
							
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									mLoadingModal.close();
									if(rank == null) {
										mWaitingModal.show(mSelectedUser.profile, 80);
										sendNotificationRequest();
									} else {
										mWaitingModal.show(mSelectedUser.profile, 80);
										sendRequestMessage();
									}
								}
							});
						}
					}.start();
				}
			};
			mGenericModal.show(Tools.getString("modal_send_notif_title"), Tools.getString("modal_send_notif_body", 
					mSelectedUser.profile.getFirstName()), Tools.getString("challenge").toUpperCase(), 
					Tools.getString("cancel"));
			
		} else {
			mWaitingModal.show(mSelectedUser.profile, 80);
			sendRequestMessage();
		}
	}

	/**
	 * Leaves both tag lists while waiting; closing the waiting modal rejoins them. The request
	 * carries your profile plus "match_key" set to the tournament key, pushed onto "queue_" plus
	 * the opponent's emailId.
	 */
	private void sendRequestMessage() {
		JedisService.shot.tagListLeave(Tag.Online, Tag.Playing);
		new Thread() {
			@Override
			public void run() {
				try {
					
					JSONObject object = JSONUtils.getObject(MessageType.TOURNY_FRIEND_REQUEST, 
							new JSONObject(mProfile.getJson()));
					
					object.put("match_key", mTourny.getKey());
					
					JedisService.rpush("queue_" + 
							mSelectedUser.profile.emailId, 
							object.toString());
					
					mSentNotification = false;
					mLoadingModal.close();
				} catch (Exception e) {
					LogUtil.e(e);	
				}
			}
		}.start();
	}

	/**
	 * Sets the flag before the thread starts, so a cancel or timeout that happens during the send
	 * still triggers the closure notification.
	 */
	private void sendNotificationRequest() {
		mSentNotification = true;
		new Thread() {
			@Override
			public void run() {
				try {
					Tools.sendGcmMessage(mTourny.getKey(),
							mSelectedUser.profile.registrationId, 
							mProfile.emailId, 
							mSelectedUser.profile.emailId, 
							Tools.getString("notif_multi_tourny_title"), 
							Tools.getString("notif_multi_tourny_body", 
									mProfile.getFirstName(), mTourny.name));
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}.start();
	}
	
	/**
	 * Called from the messages loop; it takes at most one message per pass (about every 500 ms)
	 * and hands it to the render thread, since processMessage touches UI.
	 */
	private void checkMessages() {
		if(!LocalCache.multiplayerTournyFriendsQueue.isEmpty()) {
			LogUtil.i("Found message in tourny friends queue!");
			final String value = LocalCache.multiplayerTournyFriendsQueue.poll();
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					processMessage(value);
				}
			});
		}
	}
	
	/**
	 * "value" names a GameStatus; a name outside the enum throws and is only logged. "data" may be
	 * a nested object or a JSON string; if it is missing or cannot be parsed, the profile stays
	 * null.
	 */
	private void processMessage(String message) {
		try {
			JSONObject jsonObject = new JSONObject(message);
			GameStatus type = GameStatus.valueOf(jsonObject.getString("value"));
			
			LogUtil.i("processMessage: "+message);
			
			Profile value = null;
			try {
				value = Profile.toProfile(
						jsonObject.get("data") instanceof JSONObject ? 
						jsonObject.getJSONObject("data").toString() : jsonObject.getString("data"));
			} catch(Exception ex) {
			}
			
			LogUtil.i("RECEIVED ************ "+type+" ************** RECEIVED");
			switch (type) {
			case REJECT_GAME:
				LogUtil.i("Opponent rejected the match.");
				// A rejection matters only while a challenge is pending; the modal is closed
				// without a cancellation, since the opponent already answered.
				if(mWaitingModal.isShowing()) {
					closeWaitingModal(false);
					
					if(value == null) {
						mNotificationsBar.show(Tools.getString("match_rejected_no_name")); 
					} else {
						mNotificationsBar.show(Tools.getString("match_rejected", 
								value.getFirstName())); 
					}
				}
				break;
			case START_GAME:
				closeWaitingModal(false);
				// Stored so the gameplay screen can read the tournament, then presence tracking is
				// left before gameplay begins.
				LocalCache.friendsTourny = mTourny;
				
				JedisService.shot.tagListLeave(Tag.Online, Tag.Playing);
				
				Tools.startGameplay(this, mLoadingModal, value, true, 100);
				break;
			default:
				break;
			}
		} catch(Exception e) {
			LogUtil.e(e);
		}
	}

	protected void sendNotificationMessage(final String text) {
		// Length is checked before trimming, so "  ab " (length 5) passes and sends "ab".
		if(text.length() < 5) {
			mNotificationsBar.show(Tools.getString("min_mge_invalid", 5));
			return;
		}
		
		final String pretty = text.trim();
		
		new Thread() {
			@Override
			public void run() {
				try {
					// Sends to every alive, non-iOS participant other than you, with one tracking
					// event per recipient. The success bar is shown only if the whole loop
					// finishes without throwing.
					for (User user : mTourny.users) {
						if(!user.profile.emailId.equals(mProfile.emailId) && 
								!user.profile.isIOS() && user.alive) {
							LogUtil.i("Sending notif to: "+user.profile.emailId);
							String title = Tools.getString("tournament")+": \""+mTourny.name+"\"";
							String body = Tools.getString("player_says", mProfile.getFirstName()) + " \"" + pretty+"\"";
							
							Tools.sendGcmMessage("open_fl", 
									user.profile.registrationId, 
									mProfile.emailId, user.profile.emailId, 
									title, 
									body, 
									mTourny.getKey());
							
							ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.FRIENDS_TOURNY.toString(), "MESAGGE_SENT", mTourny.getKey());
						}
					}
					
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							mNotificationsBar.show(Tools.getString("mge_sent_successfully")); 
						}
					});
				} catch( Exception ex) {
					LogUtil.e(ex);
				}
			}
		}.start();
	}

	/**
	 * Picks confirmation wording: an ended tournament, or one where you are no longer alive, is
	 * deleted; a running one you are still in is abandoned.
	 */
	protected void deleteTourny() {
		final User user = mTourny.getUser(mProfile.emailId);
		
		String title;
		String body;
		
		if(mTourny.hasEnded) {
			title = Tools.getString("delete_tourny_title");
			body = Tools.getString("delete_tourny_body");
		} else {
			if(user.alive) {
				title = Tools.getString("abandon_tourny_title");
				body = Tools.getString("abandon_tourny_body");				
			} else {
				title = Tools.getString("delete_tourny_title");
				body = Tools.getString("delete_tourny_body");	
			}
		}

		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object object) {
				mGenericModal.close();
				doDeleteTourny();
			}
		};
		
		mGenericModal.show(title, body, Tools.getString("ok"), Tools.getString("cancel"));
	}

	/**
	 * Runs the abandon call off the render thread. deleteStatus is true when the tournament ended
	 * or you are already out, matching the wording chosen in deleteTourny. The list screen is told
	 * to reload before this screen pops.
	 */
	private void doDeleteTourny() {
		mLoadingModal.show(Tools.getString("loading"));

		new Thread() {
			@Override
			public void run() {
				final User user = mTourny.getUser(mProfile.emailId);
				
				boolean deleteStatus = mTourny.hasEnded || !user.alive;
								
				JedisService.abandonFriendsTourny(mTourny, mProfile.emailId, deleteStatus);
				
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mLoadingModal.close();
						LocalCache.RELOAD_TOURNY_FRIENDS = true;
						ScreenManager.getInstance().popScreen();
					}
				});
			}
		}.start();
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}
	
	/**
	 * BACK closes the first open item in this order: generic modal, matches modal (found by name
	 * and removed), friend request modal (only hidden), text modal. With none open it leaves
	 * without asking the list screen to reload. Other keys are not consumed.
	 */
	@Override
	public boolean keyUp(int keycode) {
		LogUtil.i("keyUp: "+keycode);
		
		if(keycode == Keys.BACK) {
			
			if(mGenericModal.isShowing()) {
				LogUtil.i("mGenericModal: "+mGenericModal.isShowing());				
				mGenericModal.close();
				return true;
			} 

			Actor infoModal = mStage.getRoot().findActor("TournyFriendMatchesModal");
			LogUtil.i("infoModal: "+infoModal);
			if(infoModal != null && infoModal.isVisible()) {
				infoModal.setVisible(false);
				infoModal.remove();
				return true;
			}
			
			Actor friendsModal = mStage.getRoot().findActor("friend_request_modal");
			if(friendsModal != null && friendsModal.isVisible()) {
				friendsModal.setVisible(false);
				return true;
			}
			
			if(mTextAreaModal.isShowing()) {
				LogUtil.i("mTextAreaModal: "+mTextAreaModal.isShowing());				
				mTextAreaModal.close();
				return true;
			} 
			
			LocalCache.RELOAD_TOURNY_FRIENDS = false;
			ScreenManager.getInstance().popScreen();
			LogUtil.i("poping screen Detail");
			return true;
		}
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}
	
	/**
	 * The stage handles touches before this processor, so the touch and mouse callbacks here
	 * decline everything.
	 */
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
	 * Stage act() runs every row's act(), which queues avatar downloads. The platform back flag is
	 * cleared after each press and keyboard focus dropped.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		mStage.act(delta);
		mStage.draw();

		super.render(delta);
		
		if(ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			LogUtil.i("Back is pressed!");
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
		}
		checkNotificactions(delta);
	}

	/**
	 * A non-negative TTL on "ft_expire_" plus the key is shown as a countdown; any negative value
	 * ends the tournament through Tools.endTourny. Called from the timer thread every 100 ms.
	 */
	private void updateTimer() {
		int ttl = JedisService.ttl("ft_expire_"+mTourny.getKey());
		if(ttl > -1) {
			((Label)mStage.getRoot().findActor("labelEndDyn")).setText(""+Tools.timeConversion(ttl));
		} else {
			Tools.endTourny(mTourny);
		}
	}
	
	/**
	 * Replaces both loops. Writing the fields makes any earlier loops fail their identity check
	 * and exit. The messages loop loads one queued avatar, polls messages, sleeps 500 ms and
	 * restarts the service if it stopped; the timer loop refreshes the countdown every 100 ms
	 * while the tournament is running for you. Exceptions are swallowed so the loops keep going.
	 */
	private void runMainThread() {
		mRunThread = true;
		mMessagesThread = new Thread() {
			@Override
			public void run() {
				while(mRunThread && mMessagesThread == this) {
					try {
						FacebookData facebookData = facebookQueue.poll();
						if(facebookData != null) {
							Tools.loadFacebookImage(facebookData.user.profile.facebookId, 
									facebookData.image, LocalCache.imagesCache);
						}
						checkMessages();
						Thread.sleep(500);
						
						/** Checks if the service thread is running */
						if(!ScreenManager.getTrucoService().isRunning()) {
							LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
							ScreenManager.getTrucoService().start();
						}
					} catch(Exception e) {
					}
				}
			}
		};
		mMessagesThread.start();
		
		mTimerThread = new Thread() {
			@Override
			public void run() {
				while(mRunThread && mTimerThread == this) {
					try {
						if(!mTourny.hasEnded && !mTourny.hasEndedForYou) {
							updateTimer();
						}
						Thread.sleep(100);
					} catch(Exception e) {
					}
				}
			}
		};
		mTimerThread.start();
	}

	/**
	 * Reloads connected and playing states from the "new_connected" and "playing" sets, re-sorts
	 * users by status and recolors frames, then blocks the calling thread for 1.5 s. It does
	 * nothing once the tournament has ended or you left.
	 */
	private void updateStates() {
		try {
			if(mTourny.hasEnded || mTourny.hasEndedForYou) {
				return;
			}
			
			JedisService.updateUsersStateSet(mTourny.users, "new_connected");
			JedisService.updateUsersStateSet(mTourny.users, "playing");

			Comparator<User> c2 = User.getComparator(User.SortParameter.STATUS);
			Collections.sort(mTourny.users, c2);
			
			updateStatesView();
			
			Thread.sleep(1500);
		} catch(Exception ex) {
		}
	}
	
	/**
	 * Runs on the render thread. Frame choice is busy if playing, else online if connected, else
	 * offline; user.frame remembers the last region applied so unchanged rows are skipped. A
	 * missing row or frame returns from the whole loop, leaving later users as they were.
	 */
	protected void updateStatesView() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				for (User user : mTourny.users) {
					
					Group row = ((Group)mMainTable.findActor("row_"+user.profile.emailId));
					
					if(row == null) {
						return;
					}
					
					Image avatarImage = ((Image) row.findActor("image_frame"));
					
					if(avatarImage == null) {
						return;
					}
					
					String img = "tf_avatar_frame_offline";
					
					if (user.playing) {
						img = "tf_avatar_frame_busy";
					} else {
						if (user.connected) {
							img = "tf_avatar_frame_online";
						}
					} 
					
					if(user.frame != null && user.frame.equals(img)) {
						continue;
					}
					
					user.frame = img;
					Drawable drawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(img));
					avatarImage.setDrawable(drawable);
				}
			}
		});
	}
	
	/**
	 * Stage first in the multiplexer, then this screen for BACK. If the pop flag was set while
	 * this screen was covered, it pops straight back with a reload request.
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		runMainThread();

		if(LocalCache.POP_DETAIL_TOURNY_FRIENDS) {
			LocalCache.RELOAD_TOURNY_FRIENDS = true;
			ScreenManager.getInstance().popScreen();
		}
		
		listenMessages();

		super.show();
	}
	
	/**
	 * The loops stop at their next check, up to about 500 ms later; presence lists are left if the
	 * connection exists.
	 */
	@Override
	public void hide() {
		mRunThread = false;
		if(JedisService.isShotAvailable()) {
			JedisService.shot.tagListLeave(Tag.Online, Tag.Playing);
		}
	}
	
	/**
	 * On non-desktop platforms a pending challenge is abandoned when the app pauses: the wait
	 * closes with a cancellation, plus a closure notification if the request went out as a push.
	 */
	@Override
	public void pause() {
		mRunThread = false;
		super.pause();
		
		if(Tools.isDesktop()) {
			return;
		}
		
		if(mWaitingModal.isShowing()) {
			closeWaitingModal();
			
			if(mSentNotification) {
				sendClosureNotification();
			}
		}
	}
	
	@Override
	public void resume() {
		// Only the loops restart here; presence subscriptions come back through show() or a closed
		// waiting modal.
		super.resume();
		runMainThread();
	}

	@Override
	public void dispose() {
		// Releases the stage and the actors it owns.
		mStage.dispose();
	}

	@Override
	public void resize(int width, int height) {
	}

	/**
	 * Friend and tournament requests arriving while this screen is shown are displayed on its
	 * stage through the shared Tools helpers.
	 */
	@Override
	public void showFriendRequest(final Profile profile) {
		Tools.showFriendRequestModal(this, mStage, null, profile);
	}
	
	@Override
	public void showTournyFriendRequest(Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, profile);
	}
	
	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

	@Override
	public void processNewScreen() {
		
	}

}
