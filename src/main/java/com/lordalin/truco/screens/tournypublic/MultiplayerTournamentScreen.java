/*
 * Shows a player's public tournament standing (round reached, matches played, finals and wins) and
 * pairs them with another waiting player through Redis before handing off to the gameplay screen.
 * Pressing Play pops a candidate from the current round's waiting list, or pushes this player onto
 * that list when no candidate fits. The two sides then trade REQUEST_GAME, START_GAME and
 * CONFIRM_GAME (or CANCEL_GAME) messages, each pushed onto the recipient's own queue_ list.
 * Incoming messages arrive in LocalCache.multiplayerTournyQueue, which a background thread polls
 * once a second and hands to processMessage on the render thread. Redis calls run on short-lived
 * threads and post UI work back with Gdx.app.postRunnable; mCancelled, mCancelInitiatior and
 * mFutureOpponent carry the handshake state between them.
 */
package com.lordalin.truco.screens.tournypublic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.enums.TournamentRound;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.LoadingModal.Type;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InputProcessor so keyUp can handle the back key; every other input method returns
 * false and leaves the event to the stage.
 */
public class MultiplayerTournamentScreen extends BaseScreen implements InputProcessor {

	private Stage mStage;
	private TextButton mButtonPlayImage;
	private Label mLabelChampionDyn;
	private Label mLabelSubchampDyn;
	private Label mLabelPlayedDyn;
	private Label mLabelStatus;
	private Profile mProfile;
	
	/**
	 * Standing read from Redis under the tournament prefix plus this profile's emailId; null until
	 * the first load succeeds, and doPlayClick, leaveWaitingList and addToWaitingList return early
	 * while it is null.
	 */
	protected TournamentData mTournament;
	/**
	 * Opponent wrapper handed to GameplayScreen, built in startGameplay around mFutureOpponent.
	 */
	private CPU mOpponent;
	private User mUser;
	/**
	 * Player this side is trying to play: set from a popped waiting-list entry or from the sender
	 * of a REQUEST_GAME, read by startGameplay, and cleared by closeWaitingAndSendCancel after it
	 * sends a cancel.
	 */
	private Profile mFutureOpponent;
	
	private GenericModal mGenericModal;
	private LoadingModal mLoadingModal;
	private NotificationsBar mNotificationsBar;
	private WaitingModal mWaitingModal;
	private RegionEnum mRegion;
	private boolean mWithAds;
	/**
	 * Keeps the polling loop alive; also checked after a waiting-list push so an entry added while
	 * the screen is hidden or paused is removed again.
	 */
	private boolean mRunThread;
	/**
	 * Volatile because each polling thread compares itself against this field on every pass.
	 */
	private volatile Thread mMessagesThread;
	private boolean mIsLandscape;
	/**
	 * True on the side that received START_GAME, which is the side that sent REQUEST_GAME; passed
	 * to GameplayScreen.
	 */
	private boolean mIamHost;
	/**
	 * Emails popped during one matching pass that this player had already met; popping the same
	 * email twice ends the pass instead of cycling forever.
	 */
	private Array<String> mRejectedOpponents;
	
	/**
	 * True while a leaveWaitingList call started by a user cancel or by pause is still in flight.
	 */
	public boolean mLeaving;
	/**
	 * Set by a user cancel, a wait timeout or an incoming CANCEL_GAME; stops the handshake from
	 * starting a game. Reset by doPlayClick and by startGameplay.
	 */
	protected boolean mCancelled;
	/**
	 * True only when this user closed the waiting modal or pressed back, so only then does
	 * closeWaitingAndSendCancel notify the opponent.
	 */
	protected boolean mCancelInitiatior;
	/**
	 * True while a push to the waiting list is pending, during which the modal's cancel button is
	 * disabled.
	 */
	protected boolean mAdding;
	private int mTournyInit;
	private int mTournyEnd;
	
	private Calendar mCalendar;
	
	/**
	 * Builds the layout once, stacking it top to bottom below the header in portrait and
	 * rearranging it for landscape. It then starts the first tournament load behind the loading
	 * modal.
	 */
	public MultiplayerTournamentScreen(RegionEnum pRegion) {
		mRegion = pRegion;
		mStage = new SingleTouchStage(Tools.getViewport());
		stage = mStage;
		
		Tools.addMenuBackground(mStage);
		Tools.addDarkHeader(mStage, Tools.getString("modal_tourny_reg"));
		// Header actor added by addDarkHeader; the status group is placed from its Y, so the
		// header must be added first.
		final Image guarda = (Image) mStage.getRoot().findActor("guarda");
		mRejectedOpponents = new Array<String>();
		mWithAds = Tools.showAds();
		
		if(mWithAds){
			if(!Tools.isIOS()){
				ScreenManager.getHandler().updateAds();
			}
		}
		
		mIsLandscape = Tools.isLandscape();
		mProfile = Profile.getProfile();
			
		final BitmapFont font1 = AssetsHandler.getInstance().findBitmapFont("yanone");
		final LabelStyle statusLabelStyle = new LabelStyle(font1, Color.WHITE);
		
		final Image containerTop = new Image(AssetsHandler.getInstance().findRegion("multi_container_top"));
		final Group statusGroup = new Group();
		statusGroup.setPosition(mStage.getWidth() / 2 - containerTop.getWidth() / 2, 
				guarda.getY() - containerTop.getHeight() - Tools.getScreenPixels(50));
		statusGroup.addActor(containerTop);		
		// Landscape raises the status group by 65 screen units when ads are shown and by 40
		// otherwise.
		if(mIsLandscape){
			if(mWithAds){
				statusGroup.setY(statusGroup.getY() + Tools.getScreenPixels(65));
			} else {
				statusGroup.setY(statusGroup.getY() + Tools.getScreenPixels(40));
			}
		}
		
		final BitmapFont statusFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		final LabelStyle statusStyle = new LabelStyle(statusFont, Color.WHITE);
		mLabelStatus = new Label("-", statusStyle);
		mLabelStatus.setAlignment(1);
		mLabelStatus.setFontScale(1.2f);
		mLabelStatus.setWrap(true);
		mLabelStatus.setBounds(-Tools.getScreenPixels(30), Tools.getScreenPixels(5), containerTop.getWidth(), containerTop.getHeight());
		statusGroup.addActor(mLabelStatus);
		
		final ImageButton buttonDraw = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_draw")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_draw_over")));
		buttonDraw.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// The draw screen gets mTournament as it is at click time, which is null before
				// the first load completes.
				ScreenManager.getInstance().pushScreen(new MultiplayerTournamentDrawScreen(mTournament));
			}
		});
		buttonDraw.setPosition(containerTop.getWidth() - buttonDraw.getWidth() - Tools.getScreenPixels(20), 
				containerTop.getHeight() / 2 - buttonDraw.getHeight() / 2);
		statusGroup.addActor(buttonDraw);
		mStage.addActor(statusGroup);
		
		final BitmapFont buttonFont = AssetsHandler.getInstance().findBitmapFont("button_font");
		final TextButtonStyle newStyle = new TextButtonStyle();
		newStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
		newStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
		newStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_disabled"));
		newStyle.font = buttonFont;
		newStyle.disabledFontColor = Color.GRAY;
		newStyle.fontColor = Color.WHITE;
		mButtonPlayImage = new TextButton(Tools.getString("play"), newStyle);
		mButtonPlayImage.getLabel().setFontScale(0.85f);
		mButtonPlayImage.setPosition(
				(mStage.getWidth() - mButtonPlayImage.getWidth()) / 2, 
				statusGroup.getY() - mButtonPlayImage.getHeight() - Tools.getScreenPixels(30));
		
		// In landscape the Play button shares the status group's row; the landscape block below
		// moves it to the right edge.
		if(mIsLandscape){
			mButtonPlayImage.setY(statusGroup.getY());
		}
		
		mButtonPlayImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				// false means the flow ends in playClickAction rather than in the result modal; a
				// pending loss update is saved first.
				checkTournyResult(false);
			}
		});
		mStage.addActor(mButtonPlayImage);
		
		if(Tools.isLowDensity()){
			mButtonPlayImage.padBottom(Tools.getScreenPixels(25));
		} else if(Tools.isMedDensity()){
			mButtonPlayImage.padBottom(Tools.getScreenPixels(20));
		}
		
		final Image boxFinals = new Image(AssetsHandler.getInstance().findRegion("multi_box"));
		final Image boxChampion = new Image(AssetsHandler.getInstance().findRegion("multi_box"));
		final Image boxPlayed = new Image(AssetsHandler.getInstance().findRegion("multi_box"));
		
		final Group champGroup = new Group();
		champGroup.addActor(boxChampion);
		champGroup.setPosition(mStage.getWidth() / 2 - boxChampion.getWidth() / 2, 
				mButtonPlayImage.getY() - boxChampion.getHeight() - Tools.getScreenPixels(40));
		if(mIsLandscape){
			if(mWithAds){
				champGroup.setY(statusGroup.getY() - boxChampion.getHeight() - Tools.getScreenPixels(5));
			} else {
				champGroup.setY(statusGroup.getY() - boxChampion.getHeight() - Tools.getScreenPixels(40));				
			}
		}
		final Image championImage = new Image(AssetsHandler.getInstance().findRegion("trophy_champ"));
		championImage.setPosition(boxChampion.getWidth() / 2 - championImage.getWidth() / 2, 
				boxChampion.getHeight() / 2 - championImage.getHeight() / 2 - Tools.getScreenPixels(10));
		champGroup.addActor(championImage);
		final Label championText = new Label(Tools.getString("champion"), statusLabelStyle);
		championText.setWrap(true);
		championText.setFontScale(1.1f);
		// 3 is Align.center|Align.top, which puts the caption at the top of the box; the counts
		// below use 5, center|bottom.
		championText.setAlignment(3, 1);
		championText.setBounds(0, -Tools.getScreenPixels(20), boxChampion.getWidth(), boxChampion.getHeight());
		champGroup.addActor(championText);
		
		final LabelStyle yellowStyle = new LabelStyle(font1, new Color(0.74901962f, 0.77647060f, 0.44313726f, 1.0f));
		mLabelChampionDyn = new Label("-", yellowStyle);
		mLabelChampionDyn.setWrap(true);
		mLabelChampionDyn.setFontScale(1.1f);
		mLabelChampionDyn.setAlignment(5, 1);
		// Sized from boxFinals, which uses the same multi_box region as boxChampion, so the bounds
		// match.
		mLabelChampionDyn.setBounds(Tools.getScreenPixels(4), Tools.getScreenPixels(20), boxFinals.getWidth(), boxFinals.getHeight());
		champGroup.addActor(mLabelChampionDyn);
		
		final Group finalsGroup = new Group();
		finalsGroup.addActor(boxFinals);
		// The finals box sits to the left of the champion box and the played box to its right, 5
		// units apart, all at the champion box's Y.
		finalsGroup.setPosition(champGroup.getX() - boxFinals.getWidth() - Tools.getScreenPixels(5), champGroup.getY());
		final Image subFinalImage = new Image(AssetsHandler.getInstance().findRegion("trophy_subchamp"));
		subFinalImage.setPosition(boxFinals.getWidth() / 2 - subFinalImage.getWidth() / 2, 
				boxFinals.getHeight() / 2 - subFinalImage.getHeight() / 2 - Tools.getScreenPixels(10));
		finalsGroup.addActor(subFinalImage);
		final Label subFinalText = new Label(Tools.getString("subchampion"), statusLabelStyle);
		subFinalText.setWrap(true);
		subFinalText.setFontScale(1.1f);
		subFinalText.setAlignment(3, 1);
		subFinalText.setBounds(0, -Tools.getScreenPixels(20), boxFinals.getWidth(), boxFinals.getHeight());		
		mLabelSubchampDyn = new Label("-", yellowStyle);
		mLabelSubchampDyn.setWrap(true);
		mLabelSubchampDyn.setFontScale(1.1f);
		mLabelSubchampDyn.setAlignment(5, 1);
		mLabelSubchampDyn.setBounds(Tools.getScreenPixels(4), Tools.getScreenPixels(20), boxFinals.getWidth(), boxFinals.getHeight());
		finalsGroup.addActor(subFinalText);
		finalsGroup.addActor(mLabelSubchampDyn);
		
		final Group playedGroup = new Group();
		playedGroup.addActor(boxPlayed);
		playedGroup.setPosition(champGroup.getX() + boxPlayed.getWidth() + Tools.getScreenPixels(5), finalsGroup.getY());
		final Image playedImage = new Image(AssetsHandler.getInstance().findRegion("trophy_played"));
		playedImage.setPosition(boxFinals.getWidth() / 2 - playedImage.getWidth() / 2, 
				boxFinals.getHeight() / 2 - playedImage.getHeight() / 2 - Tools.getScreenPixels(10));
		playedGroup.addActor(playedImage);
		final Label playedText = new Label(Tools.getString("played"), statusLabelStyle);
		playedText.setWrap(true);
		playedText.setFontScale(1.1f);
		playedText.setAlignment(3, 1);
		playedText.setBounds(0, -Tools.getScreenPixels(20), boxPlayed.getWidth(), boxPlayed.getHeight());
		mLabelPlayedDyn = new Label("-", yellowStyle);
		mLabelPlayedDyn.setWrap(true);
		mLabelPlayedDyn.setFontScale(1.1f);
		mLabelPlayedDyn.setAlignment(5, 1);
		mLabelPlayedDyn.setBounds(Tools.getScreenPixels(4), Tools.getScreenPixels(20), boxPlayed.getWidth(), boxPlayed.getHeight());
		
		playedGroup.addActor(playedText);
		playedGroup.addActor(mLabelPlayedDyn);
		
		mStage.addActor(finalsGroup);
		mStage.addActor(champGroup);
		mStage.addActor(playedGroup);
		
		final TextButton rankingButton = new TextButton(Tools.getString("rankings"), newStyle);
		rankingButton.setPosition((mStage.getWidth() - rankingButton.getWidth()) / 2, playedGroup.getY() - rankingButton.getHeight() - Tools.getScreenPixels(30));
		rankingButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				ScreenManager.getInstance().pushScreen(new MultiplayerTournamentRankingScreen());
			}
		});
		mStage.addActor(rankingButton);
		
		if(Tools.isLowDensity()){
			rankingButton.padBottom(Tools.getScreenPixels(25));
		} else if(Tools.isMedDensity()){
			rankingButton.padBottom(Tools.getScreenPixels(20));
		}
		
		// Landscape puts the three stat boxes in a row starting at the status group's left edge
		// and stacks Play and Rankings on the right; without keepAspectRatio the side margins
		// shrink from 40 to 10.
		if(mIsLandscape){
			// PUT GROUP TO THE LEFT
			statusGroup.setX(Tools.getScreenPixels(40));
			mButtonPlayImage.setX(mStage.getWidth() - mButtonPlayImage.getWidth() - Tools.getScreenPixels(40));
			if(!Tools.keepAspectRatio()){
				mButtonPlayImage.setX(mStage.getWidth() - mButtonPlayImage.getWidth() - Tools.getScreenPixels(10));
				statusGroup.setX(Tools.getScreenPixels(10));
			}
			finalsGroup.setX(statusGroup.getX());
			champGroup.setX(finalsGroup.getX() + boxFinals.getWidth() + Tools.getScreenPixels(5));
			playedGroup.setX(champGroup.getX() + boxFinals.getWidth() + Tools.getScreenPixels(5));
			rankingButton.setY(playedGroup.getY() + boxFinals.getHeight() / 2 - 
					rankingButton.getHeight() / 2 + Tools.getScreenPixels(50));
			rankingButton.setX(mButtonPlayImage.getX());
			if(!Tools.keepAspectRatio()){
				rankingButton.setY(rankingButton.getY() - Tools.getScreenPixels(30));
			}
		}
		
		final ImageButton backButton = Tools.addIOSBackButton(mStage);
		// With ads, the back button is centred vertically on the Rankings button; landscape
		// overrides this below.
		if(mWithAds){
			backButton.setY(rankingButton.getY() + rankingButton.getHeight() / 2 - backButton.getHeight() / 2);
		}
		
		// MODALS
		mGenericModal = new GenericModal(mStage);
		if(mIsLandscape){
			mGenericModal.setY(mGenericModal.modalY + Tools.getScreenPixels(40));
			backButton.setY(mStage.getHeight() - backButton.getHeight() - Tools.getScreenPixels(45));
		}
		mLoadingModal = new LoadingModal(mStage, Type.MATCHES);
		mNotificationsBar = new NotificationsBar(mStage);
		mWaitingModal = new WaitingModal(mStage);
		// The user closed the waiting modal. The cancel is marked as ours so
		// closeWaitingAndSendCancel notifies any chosen opponent, and Play stays disabled until
		// this player's entry has been removed from the waiting list. The inner callback runs on
		// the worker thread started by leaveWaitingList.
		mWaitingModal.closeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pField) {
				LogUtil.i("CLOSE WAITING MODAL");
				mCancelled = true;
				mCancelInitiatior = true;
				mLeaving = true;
				closeWaitingAndSendCancel();
				updatePlayButton(true);
				leaveWaitingList(new Callback<Boolean>() {
					public void onCallback(Boolean field) {
						updatePlayButton(false);
						mLeaving = false;
					};
				});
			}
		};
		
		// The wait timed out. This cancels without setting mCancelInitiatior and closes the modal
		// directly, so no CANCEL_GAME is sent, but the player's entry is still removed from the
		// waiting list.
		mWaitingModal.completeCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pField) {
				LogUtil.i("TIME IS OVER FOR WAITING");
				ScreenManager.getPlatformUtils().trackEvent("TOURNAMENT", "Time Expired", "Round: " + mTournament.currentRound);
				mCancelled = true;
				mWaitingModal.close();
				updatePlayButton(true);
				leaveWaitingList(new Callback<Boolean>() {
					public void onCallback(Boolean field) {
						updatePlayButton(false);
						mLeaving = false;
					};
				});
			}
		};
		// Closed by updateTournyInfo, or by updateTournament itself when nothing is stored.
		mLoadingModal.show(Tools.getString("loading"));
		
		updateTournament();
		
		// The result flags are reset here so the first show() reports nothing;
		// checkEndOfTournament reads and clears them on later shows.
		LocalCache.CHAMPION = false;
		LocalCache.LOST = false;
		LocalCache.WON = false;
	}
	
	/**
	 * Shows the setup notice once. The preference is written and flushed before the modal appears,
	 * so later clicks go straight to clickedPlay; the notice's OK button also continues into
	 * clickedPlay.
	 */
	private void playClickAction(){
		if(Tools.getPreferenceBool("prefs_public_tourny_setup_warn", false)){
			clickedPlay();
		} else {
			final Preferences prefs = Tools.getPreferences();
			prefs.putBoolean("prefs_public_tourny_setup_warn", true);
			prefs.flush();
			mGenericModal.positiveCallback = new Callback<Object>() {
				public void onCallback(Object pField){
					mGenericModal.close();
					clickedPlay();
				};
			};
			mGenericModal.negativeCallback = null;
			mGenericModal.show(
					Tools.getString("public_tourny_setup_title"), 
					Tools.getString("public_tourny_setup_body"),
					Tools.getString("ok"));
		}
	}

	/**
	 * A champion starts over: the round goes back to NO_START and the draw of past opponents is
	 * cleared, then saved to Redis before matching. The save result is only logged, so matching
	 * goes ahead either way.
	 */
	private void clickedPlay(){
		if(mTournament != null && TournamentRound.CHAMPION.equals(mTournament.currentRound)){
			mLoadingModal.show(Tools.getString("loading"));
			mTournament.currentRound = TournamentRound.NO_START;
			if(mTournament.draw != null){
				mTournament.draw.clear();
			}
			new Thread(){
				public void run() {
					// The key is the tournament prefix plus this player's email, the same key
					// updateTournament reads.
					final boolean saved = JedisService.updateDrawRoundTournament(mTournament, Tools.getTournamentString() + mProfile.emailId);					
					Gdx.app.postRunnable(new Runnable() {
						public void run() {
							LogUtil.i("Tournament needs to be reset. User was champion: " + saved);
							updateTournyInfo();
							doPlayClick();
						}
					});
				};
			}.start();
		} else {
			doPlayClick();
		}
	}
	
	/**
	 * setDisabled switches to the disabled drawable and grey font, while Touchable.disabled keeps
	 * touches from reaching the click listener.
	 */
	protected void updatePlayButton(boolean pValue){
		LogUtil.i("updatePlayButton, disabled " + pValue);
		mButtonPlayImage.setDisabled(pValue);
		if(pValue){
			mButtonPlayImage.setTouchable(Touchable.disabled);
		} else {
			mButtonPlayImage.setTouchable(Touchable.enabled);
		}
	}
	
	protected void updateCancelButton(boolean pValue){
		mWaitingModal.updateCancelButton(pValue);
	}
	
	/**
	 * Does nothing unless a cancel is in progress. It sends CANCEL_GAME only when this side
	 * started the cancel and has a chosen opponent, then forgets that opponent, so a repeated call
	 * sends nothing. An incoming CANCEL_GAME reaches here with mCancelInitiatior false and is not
	 * echoed back.
	 */
	protected void closeWaitingAndSendCancel(){
		if(mCancelled){
			mWaitingModal.close();
			mWaitingModal.cancelProgressAction();
			LogUtil.i("mFutureOpponent: " + mFutureOpponent );
			if(mCancelInitiatior && mFutureOpponent != null){
				sendMessage(mFutureOpponent, GameStatus.CANCEL_GAME);
				mFutureOpponent = null;
			}
		}
	}
	
	/**
	 * Resets the cancel state for a new attempt, shows the waiting modal and runs matching on a
	 * background thread. A fresh opponent popped from the round's list gets a REQUEST_GAME; an
	 * empty list puts this player in the list to wait.
	 */
	protected void doPlayClick(){
		
		if(!isTournyAvailable()){
			mGenericModal.positiveCallback = null;
			mGenericModal.negativeCallback = null;
			mGenericModal.show(
					Tools.getString("play"), 
					Tools.getString("tourny_closed", mTournyInit),
					Tools.getString("ok"));
			return;
		}
		
		if(mTournament == null){
			return;
		}
		
		mCancelInitiatior = false;
		mCancelled = false;
		updateCancelButton(false);
		mWaitingModal.showTourny(Tools.getString("waiting_players"));

		new Thread(){
			public void run() {
				boolean mRunning = true;
				while(mRunning){
					// lpop takes from the head while entries are added with rpush, so the
					// longest-waiting player is matched first. The list key includes the round,
					// which keeps the rounds apart.
					final String pEmailId = JedisService.lpop(Tools.getTournamentWaitingString() + "_" + mTournament.getCurrentRound());					
					LogUtil.i("LPOP emailId: " + pEmailId);
					if(Tools.isValidString(pEmailId)){
						// CHECK IF I HAVE PLAYED AGAINST HIM ALREADY
						LogUtil.i("Found user to play! : " + pEmailId);
						final String json = JedisService.getProfile(pEmailId);
						// A null profile here is handled below in the same way as an opponent
						// already played.
						mFutureOpponent = Profile.toProfile(json);
						// Example: the list holds only X, who is already in the draw. On the first
						// pass X is not in mRejectedOpponents, so X is recorded and pushed back to
						// the tail, and the loop pops again. The second pass pops X again and
						// finds X recorded, so this player and X are both pushed, the rejected
						// list is cleared and the loop ends.
						if((mTournament.draw != null && mTournament.draw.contains(pEmailId, false)) || mFutureOpponent == null){
							LogUtil.i("already played with this player.");
							if(mRejectedOpponents.contains(pEmailId, false)){
								LogUtil.i("ALREADY DEFIED THIS PLAYER. ADD MYSELF TO QUEUE");
								// The cancel button stays disabled until this player's own push
								// completes.
								mAdding = true;
								updateCancelButton(true);
								addToWaitingList(mProfile.emailId, new Callback<Boolean>() {
									public void onCallback(Boolean field) {
										mAdding = false;
										updateCancelButton(false);
									};
								});
								mRunning = false;
								
								LogUtil.i("ALSO ADD " + pEmailId + " to queue. q");
								// Puts the skipped player back so other players can still match
								// them.
								addToWaitingList(pEmailId, null);
								mRejectedOpponents.clear();
							} else {
								LogUtil.i("Adding opponent to rejected list. Doing cycle again.");
								mRejectedOpponents.add(pEmailId);
								mAdding = true;
								updateCancelButton(true);
								// The loop keeps running while this push is in flight, so the next
								// lpop may return this same email.
								addToWaitingList(pEmailId, new Callback<Boolean>() {
									public void onCallback(Boolean field) {
										mAdding = false;
										updateCancelButton(false);
									};
								});
							}							
						} else {
							// NEVER PLAYED WITH THIS USER IN THIS TOURNY
							LogUtil.i("NEVER PLAYED WITH THIS USER IN TOURNY: " + pEmailId);
							mWaitingModal.setText(Tools.getString("defying_spec_player", mFutureOpponent.getFirstName()));
							// The loop ends here; the match goes on when the opponent's reply
							// arrives through processMessage.
							sendMessage(mFutureOpponent, GameStatus.REQUEST_GAME);
							mRunning = false;
						}
					} else {
						// Empty list: this player waits in it so another player's lpop can find
						// them.
						LogUtil.i("ADD MYSELF TO QUEUE");
						mAdding = true;
						updateCancelButton(true);
						addToWaitingList(mProfile.emailId, new Callback<Boolean>() {
							public void onCallback(Boolean field) {
								mAdding = false;
								updateCancelButton(false);
							};
						});
						mRunning = false;
					}
				}	
			};
		}.start();
	}
	
	@SuppressWarnings("unused")
	private int getEndHour(){
		final int result;
		if(mTournyEnd == 0){
			result = 24;
		} else if(mTournyEnd == 1){
			result = 25;
		} else {
			result = mTournyEnd;
		}
		return result;
	}
	
	private void updateTournament(){
		updateTournament(0);
	}
	
	/**
	 * Optionally sleeps value milliseconds, then reads the tournament from Redis off the render
	 * thread. Showing the loading modal and applying the result both go through postRunnable. When
	 * nothing is stored, only the modal closes and mTournament keeps its earlier value.
	 */
	private void updateTournament(final long value){
		LogUtil.i("updateTournament()");
		// LOAD TOURNY FROM REDIS
		new Thread(){
			public void run() {
				if(value > 0){
					// An interrupt is ignored, so the load simply runs early.
					try {Thread.sleep(value);} catch (Exception e) {}
				}
				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						mLoadingModal.show(Tools.getString("loading"));
					}
				});
				// Same key that clickedPlay and startGameplay write to.
				final TournamentData pTournamentData = JedisService.getTournament(Tools.getTournamentString() + mProfile.emailId);
				LogUtil.i("pTournamentData: " + pTournamentData);	
				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						if(pTournamentData != null){
							mTournament = pTournamentData;
							updateTournyInfo();
						} else {
							mLoadingModal.close();
						}
					}
				});
			};
		}.start();
	}
	
	private void checkAvailability(){
		mLoadingModal.show(Tools.getString("loading"));
		Tools.getServerTime(new Callback<Object>() {
			public void onCallback(Object pField) {
				try {
					String value = (String) pField;
					LogUtil.i("Server value: " + value);
					SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
					final Date dateObject = format.parse(value);
					mCalendar = GregorianCalendar.getInstance();
					mCalendar.setTime(dateObject);
					LogUtil.i("date: " + dateObject);
					LogUtil.i("HOUR: " + mCalendar.get(Calendar.HOUR_OF_DAY)); 
					LogUtil.i("MINUTES: " + mCalendar.get(Calendar.MINUTE)); 
					LogUtil.i("SECONDS: " + mCalendar.get(Calendar.SECOND));
					
					mTournyInit = Integer.valueOf(Tools.getPreference("tournament_hour_start", "9"));
					mTournyEnd = Integer.valueOf(Tools.getPreference("tournament_hour_end", "23"));			
					
					final Label text1 = (Label) mStage.getRoot().findActor("label_tourny");
					text1.setText(Tools.getString("tourny_message", mTournyInit, mTournyEnd));
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}
	
	private void leaveWaitingList(){
		leaveWaitingList(null);
	}
	
	/**
	 * Removes every copy of this player's email from the current round's list (LREM with count 0).
	 * The callback gets true when at least one entry was removed, and it runs on the worker
	 * thread.
	 */
	private void leaveWaitingList(final Callback<Boolean> pCallback){
		if(mTournament == null){
			return;
		}
		LogUtil.i("Removing myself from waiting list: " + Tools.getTournamentWaitingString() + "_" + mTournament.getCurrentRound());
		new Thread(){
			public void run() {
				final Long value = JedisService.lrem(Tools.getTournamentWaitingString() + "_" + mTournament.getCurrentRound(), 0, mProfile.emailId);	
				LogUtil.i("leaveWaitingList: " + value);
				if(pCallback != null){
					if(value > 0){
						pCallback.onCallback(true);
					} else {
						pCallback.onCallback(false);
					}
				}
			};
		}.start();
	}
	
	/**
	 * Appends pEmailId to the tail of the current round's list; RPUSH returns the new list length,
	 * so the callback gets true when the push went through. If polling has stopped in the
	 * meantime, for example because the screen was paused, this player's own email is removed
	 * right away.
	 */
	private void addToWaitingList(final String pEmailId, final Callback<Boolean> pCallback){
		if(mTournament == null){
			return;
		}
		LogUtil.i("Adding " + pEmailId + " to waiting list: " + Tools.getTournamentWaitingString() + "_" + mTournament.getCurrentRound());
		new Thread(){
			public void run() {
				final Long value = JedisService.rpush(Tools.getTournamentWaitingString() + "_" + mTournament.getCurrentRound(), pEmailId);
				LogUtil.i("addToWaitingList: " + value);
				if(pCallback != null){
					if(value > 0){
						pCallback.onCallback(true);
					} else {
						pCallback.onCallback(false);
					}
				}
				if(!mRunThread){
					LogUtil.i("Thread was not running, LEAVE LIST");
					leaveWaitingList();					
				}
			};
		}.start();
	}
	
	/**
	 * Closes the waiting modal and stops its progress action before gameplay starts.
	 */
	private void closeModals(){
		mWaitingModal.close();
		mWaitingModal.cancelProgressAction();
		LogUtil.i("closeWaitingModal()");
	}
	
	/**
	 * The round's toString in lower case is used as a string key for the status label. finals
	 * fills the subchampion box and wins fills the champion box. Closes the loading modal that the
	 * load opened.
	 */
	protected void updateTournyInfo(){
		mLabelStatus.setText(Tools.getString(mTournament.currentRound.toString().toLowerCase()));
		mLabelPlayedDyn.setText(mTournament.played + "");
		mLabelSubchampDyn.setText(mTournament.finals + "");
		mLabelChampionDyn.setText(mTournament.wins + "");
		mLoadingModal.close();
	}
	
	/**
	 * Starts a fresh polling thread. Messages already in the tournament queue are cleared first,
	 * so they are dropped rather than handled.
	 */
	private void runMainThread(){
		mRunThread = true;
		mMessagesThread = new Thread(){
			public void run() {
				LocalCache.multiplayerTournyQueue.clear();
				LogUtil.i("Tourny thread STARTED");
				// Requiring mMessagesThread == this makes an older thread from an earlier show or
				// resume exit at its next check, leaving a single poller.
				while(mRunThread && mMessagesThread == this){
					try {
						checkMessages();		
						// At most one message is handled per second; each pass also restarts the
						// shared service if it has stopped.
						Thread.sleep(1000);
						if(!ScreenManager.getTrucoService().isRunning()){
							LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
							ScreenManager.getTrucoService().start();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				LogUtil.i("Tourny thread stopped");
			};
		};
		mMessagesThread.start();
	}
	
	/**
	 * Runs on the polling thread. Processing is posted to the render thread because it opens
	 * modals and starts screens.
	 */
	protected void checkMessages(){
		if(!LocalCache.multiplayerTournyQueue.isEmpty()){
			final String value = LocalCache.multiplayerTournyQueue.poll();
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					processMessage(value);
				}
			});
		}
	}
	
	/**
	 * Handles one handshake message: JSON with the GameStatus name under value and the sender's
	 * profile under data, either as a nested object or as a string. Flow: A sends REQUEST_GAME; B
	 * answers START_GAME, or CANCEL_GAME if they have already played; A answers CONFIRM_GAME and
	 * starts as host; B starts on receiving CONFIRM_GAME.
	 */
	private void processMessage(final String result){
		try {
			final JSONObject jsonObject = new JSONObject(result);
			final GameStatus status = GameStatus.valueOf(jsonObject.getString("value"));
			LogUtil.i("processMessage: " + result);
			
			Profile sender = null;
			if(jsonObject.get("data") instanceof JSONObject){
				final JSONObject data = jsonObject.getJSONObject("data");
				sender = Profile.toProfile(data.toString());
			} else {
				sender = Profile.toProfile(jsonObject.getString("data"));
			}
			LogUtil.i("RECEIVED ************ " + status + " ************** RECEIVED");
			switch(status){
				case REJECT_GAME:
					LogUtil.i("Opponent rejected the match.");
					break;
				case REQUEST_GAME:
					// If this side has cancelled, the waiting modal is closed and the request gets
					// no reply.
					closeWaitingAndSendCancel();						
					if(mCancelled){
						return;
					}
					// The draw lists opponents already played in this tournament, so a repeat
					// pairing is refused.
					if(mTournament.draw != null && mTournament.draw.contains(sender.emailId, false)){
						LogUtil.i("Sending cancel game in request match. Already played with " + sender.emailId);
						sendMessage(sender, GameStatus.CANCEL_GAME);
					} else {
						sendMessage(sender, GameStatus.START_GAME);
						// Remembers the requester so startGameplay and a later cancel can use it.
						mFutureOpponent = sender;
					}
					break;
				case CANCEL_GAME:
					mCancelled = true;
					LogUtil.i("Opponent canceled the match.");
					mNotificationsBar.show(Tools.getString("match_could_not_start"));
					closeWaitingAndSendCancel();
					break;
				case START_GAME: 
					// The requester always answers, but with CANCEL_GAME if it has cancelled;
					// startGameplay then returns early because mCancelled is set.
					sendMessage(sender, mCancelled ? GameStatus.CANCEL_GAME : GameStatus.CONFIRM_GAME);
					startGameplay(sender, true);
					break;
				case CONFIRM_GAME:
					// A cancel made while waiting for this confirmation notifies the opponent here
					// instead of starting the game.
					closeWaitingAndSendCancel();
					if(!mCancelled){
						startGameplay(sender, false);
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
	 * Sets up the match once both sides agree; pIamHand is true on the side that received
	 * START_GAME. Leaves the waiting list, switches the connection to Redis and wraps both
	 * profiles for GameplayScreen. On a first match the round moves from NO_START to ROUND_32 and
	 * is saved before the opponent's voice assets load.
	 */
	private void startGameplay(Profile pOpponent, boolean pIamHand) throws JSONException{
		
		mRejectedOpponents.clear();
		
		if(mCancelled){
			LogUtil.i("MATCH WAS CANCELLED.");
			mFutureOpponent = null;
			mWaitingModal.close();
			mWaitingModal.cancelProgressAction();
			mLoadingModal.close();
			return;
		}

		// On the accepting side mFutureOpponent was already set when the request arrived;
		// otherwise the sender is used.
		if(mFutureOpponent == null){
			mFutureOpponent = pOpponent;
		}
		
		// Gameplay messages left from an earlier match are dropped.
		LocalCache.multiplayerGameplayQueue.clear();
		leaveWaitingList();
		
		SoundsPlayer.getInstance().pauseMenuMusic();
		LocalCache.connectionMode = ConnectionMode.REDIS;
		mUser = new User();
		mUser.avatarTextureRegion = LocalCache.imagesCache.get(mFutureOpponent.facebookId);
		mUser.profile = mProfile;
		mOpponent = new CPU();
		mOpponent.profile = mFutureOpponent;
		// START GAME
		closeModals();
		mNotificationsBar.cancelAction();
		LogUtil.i("I am hand: " + pIamHand);
		
		mIamHost = pIamHand;
		final Speech oppSpeech = Speech.valueOf(mFutureOpponent.speech);
		
		// Reset so that processNewScreen, which checks mCancelled, goes on to push the gameplay
		// screen.
		mCancelled = false;
		mLoadingModal.show(Tools.getString("loading"));
		if(TournamentRound.NO_START.equals(mTournament.currentRound)){
			mTournament.currentRound = TournamentRound.ROUND_32;
			new Thread(){
				public void run() {
					JedisService.updateRoundTournament(mTournament, Tools.getTournamentString() + mProfile.emailId);					
					Gdx.app.postRunnable(new Runnable() {
						public void run() {
							loadResources(oppSpeech);
						}
					});
				};
			}.start();
		} else {
			loadResources(oppSpeech);
		}
	}
	
	/**
	 * Sets the inherited loading fields and queues the opponent's voice assets only if they are
	 * not loaded yet.
	 */
	private void loadResources(Speech pOppSpeech){
		mLoadingResources = true;
		mScreen = 15;
		// LOAD RESOURCES!!
		if(!AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(pOppSpeech)){
			AssetsHandler.getInstance().loadSpecificVoiceAssets(pOppSpeech);
		}
		LogUtil.i("startGamelay() finished here. Loading resources now.");
	}
	
	/**
	 * Pushes a TOURNY message with pGameStatus and this player's own profile onto the recipient's
	 * list, so the recipient can reply to the sender found in data. Each call uses its own thread,
	 * so the order of separate sends is not fixed.
	 */
	private void sendMessage(final Profile pProfile, final GameStatus pGameStatus){
		new Thread(){
			public void run() {
				try {
					LogUtil.i("SEND ************ " + pGameStatus + " ************** SEND");
					// SEND RESPONSE TO THE RIVAL OPPONENT
					final JSONObject message = JSONUtils.getObject(MessageType.TOURNY, pGameStatus.toString());
					JSONObject data = new JSONObject(mProfile.getJson());
					message.put("data", data);
					// Each player reads messages from a queue_ list keyed by their own email.
					final Long value = JedisService.rpush("queue_" + pProfile.emailId, message.toString());
					LogUtil.i("Sent response: " + value);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			};
		}.start();
	}

	@Override
	public boolean keyDown(int arg0) {
		return false;
	}

	@Override
	public boolean keyTyped(char arg0) {
		return false;
	}

	/**
	 * Back key order: first hide a visible friend request modal, then cancel a wait (ignored while
	 * the cancel button is disabled for a pending push), then swallow the key while the generic
	 * modal is showing; only otherwise leave the screen. Every back press is consumed.
	 */
	@Override
	public boolean keyUp(int keycode) {
		if(keycode == Keys.BACK){
			final Actor modal = mStage.getRoot().findActor("friend_request_modal");
			if(modal != null){
				if(modal.isVisible()){
					modal.setVisible(false);
					return true;
				}
			}
			
			if(mWaitingModal.isShowing()){
				if(mWaitingModal.isCancelDisabled()){
					return true;
				}
				// Same cancel path as the waiting modal's close callback.
				mCancelled = true;
				mCancelInitiatior = true;
				mLeaving = true;
				closeWaitingAndSendCancel();
				updatePlayButton(true);
				leaveWaitingList(new Callback<Boolean>() {
					public void onCallback(Boolean field) {
						updatePlayButton(false);
						mLeaving = false;
					};
				});
				return true;
			} else if(mGenericModal.isShowing()){
				return true;
			}			
			ScreenManager.getInstance().popScreen();
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseMoved(int arg0, int arg1) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float arg0) {
		return false;
	}

	@Override
	public boolean touchDown(int arg0, int arg1, int arg2, int arg3) {
		return false;
	}

	@Override
	public boolean touchDragged(int arg0, int arg1, int arg2) {
		return false;
	}

	@Override
	public boolean touchUp(int arg0, int arg1, int arg2, int arg3) {
		return false;
	}

	/**
	 * Clears the frame and runs the stage. When the platform reports a back press, its flag is
	 * reset and stage keyboard focus is cleared.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();
		if(ScreenManager.getPlatformUtils().isKeyBackPressed()){
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
		}
		super.render(delta);			
		checkNotificactions(delta);
	}

	@Override
	public void resize(int arg0, int arg1) {

	}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so its actors get input before this screen's
		// keyUp.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		ScreenManager.getHandler().showAds(mWithAds);
		// Any opponent left from an earlier visit is forgotten.
		mFutureOpponent = null;
		// true reports a finished round or tournament, after saving a pending loss if one is
		// flagged.
		checkTournyResult(true);
		runMainThread();
		super.show();
	}
	
	/**
	 * When prefs_update_public_tourny is set, a loss still has to be saved, and the requested next
	 * step runs only after that save succeeds. pTournyEnded chooses between the result modal (from
	 * show) and the play flow (from the Play button).
	 */
	private void checkTournyResult(final boolean pTournyEnded) {
		if(Tools.getPreferenceBool("prefs_update_public_tourny", false)){
			updateTournyResult(pTournyEnded);
		} else {
			if(pTournyEnded){
				checkEndOfTournament();
			} else {
				playClickAction();
			}
		}
	}
	
	/**
	 * Saves the loss through RankingUtils off the render thread. On success it sets LOST, removes
	 * the pending flag and continues. On failure it shows a notice and stops, leaving the flag set
	 * so the next show or Play click tries again.
	 */
	public void updateTournyResult(final boolean pTournyEnded){
		LogUtil.remark("UPDATING TOURNY INFO TO LOSER");
		mLoadingModal.show(Tools.getString("loading"));
		new Thread(){
			public void run() {
				final boolean saved = RankingUtils.updateTournyLost(mTournament, mProfile);
				LogUtil.i("UPDATE SAVED: " + saved);
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mLoadingModal.close();
						if(saved){
							LocalCache.LOST = true;
							Tools.removePreference("prefs_update_public_tourny");
							if(pTournyEnded){
								checkEndOfTournament();
							} else {
								playClickAction();
							}
						} else {
							mNotificationsBar.show(Tools.getString("had_to_update_tourny"));
						}
					}
				});
			};
		}.start();		
	}
	
	/**
	 * Shows a result modal based on the flags: champion, a won round naming the next round, or a
	 * lost round naming the round reached. Both buttons trigger a tournament reload after 5000 ms.
	 * The flags are cleared afterwards, so each result shows once; with no flag set, no modal
	 * opens.
	 */
	private void checkEndOfTournament(){
		LogUtil.i("checkEndOfTournament");
		final Callback<Object> callback = new Callback<Object>() {
			@Override
			public void onCallback(Object field) {
				mGenericModal.close();
				mLoadingModal.show(Tools.getString("updating_tourny"));
				updateTournament(5000);
			}
		};
		mGenericModal.positiveCallback = callback;
		mGenericModal.negativeCallback = callback;
		if(LocalCache.WON){
			if(LocalCache.CHAMPION){
				mGenericModal.show(Tools.getString("tourny_ended_title"), Tools.getString("tourny_ended_win_body"), Tools.getString("ok"));
			} else {
				mGenericModal.show(Tools.getString("tourny_round_title"), Tools.getString("tourny_round_body", 
						Tools.getString(mTournament.currentRound.getNextRound().toString().toLowerCase() + "_reach")), Tools.getString("ok"));
			}
		} else if(LocalCache.LOST){
			// The string key is the current round's lower-case name followed by _reach.
			final String str = mTournament.currentRound.toString().toLowerCase() + "_reach";
			mGenericModal.show(Tools.getString("tourny_ended_title"), Tools.getString("tourny_ended_lost_body", Tools.getString(str)), Tools.getString("ok"));
		}
		
		LocalCache.CHAMPION = false;
		LocalCache.LOST = false;
		LocalCache.WON = false;
	}

	@Override
	public void hide() {
		// Clearing the flag ends the polling loop after its current pass; ads are hidden except on
		// desktop.
		mRunThread = false;
		if(!Tools.isDesktop()){
			if(ScreenManager.getHandler() != null){
				ScreenManager.getHandler().showAds(false);
			}
		}

	}

	@Override
	public void pause() {
		super.pause();
		// On desktop, polling and the waiting-list entry stay as they are. Elsewhere polling
		// stops, the player leaves the waiting list so no one is paired with a paused client, and
		// the modals close.
		if(Tools.isDesktop()) return;
		mRunThread = false;
		ScreenManager.getHandler().showAds(false);
		mLeaving = true;
		leaveWaitingList(new Callback<Boolean>() {
			public void onCallback(Boolean pField) {
				mLeaving = false;
			};
		});
		mLoadingModal.close();
		mWaitingModal.close();
		mWaitingModal.cancelProgressAction();
	}

	@Override
	public void resume() {
		super.resume();
		if(Tools.isDesktop()) return;
		ScreenManager.getHandler().showAds(mWithAds);
		// Restarts polling only; the player is not put back in the waiting list and has to press
		// Play again.
		runMainThread();
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

	@Override
	public void showFriendRequest(Profile pProfile) {
		// No loading modal is passed here, while the tournament variant below passes
		// mLoadingModal.
		Tools.showFriendRequestModal(this, mStage, (LoadingModal) null, pProfile);
	}
	
	@Override
	public void showTournyFriendRequest(Profile pProfile) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, pProfile);
	}

	/**
	 * Last step of a match start: pushes GameplayScreen with the user, opponent, region and host
	 * flag built in startGameplay, unless the match was cancelled in the meantime.
	 */
	@Override
	public void processNewScreen() {
		mLoadingModal.close();
		LogUtil.i("processNewScreen");
		LogUtil.i("mCancelled: " + mCancelled);
		if(mCancelled){
			return;
		}
		SoundsPlayer.getInstance().pauseMenuMusic();
		ScreenManager.getInstance().pushScreen(new GameplayScreen(mUser, mOpponent, Mode.TOURNY, mRegion, mIamHost));
	}

	@Override
	public void cancelFriendRequest(Profile pProfile) {
		Tools.cancelFriendRequest(mStage, pProfile);
	}
	
	private boolean isTournyAvailable(){
		return true;
	}
	
}
