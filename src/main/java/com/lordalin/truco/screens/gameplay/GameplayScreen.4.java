package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Chat;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.BaseMenuBar;
import com.lordalin.truco.model.menu.BaseMenuFlorBar;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.DenounceModal;
import com.lordalin.truco.screens.modals.DisconnectedModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import org.json.JSONObject;

public class GameplayScreen extends BaseScreen implements InputProcessor {
	
	private Stage  mStage;

	public int     mRemainingTime;
	private Chat    mChat;
	private Match  mMatch;
	private User   mUser, mOpponent;

	private int mUnreadAlerts;

	private boolean mIsLandscape,
					mRematchCancelled,
					mWithAds;
	protected boolean mInterAd;
	private Group GROUP_HUD;
	
	public String[] mLocalCardsCache;
	
	/* Tourny */
	boolean tournamentExit;
	
	/* Modals */
	private NotificationsBar  	    mNotificationBar;
	private CPUInfoModal            mCPUInfoModal;
	private DealModal 				mDealModal;
	private EndOfMatchModal  		mEofMatchModal;
	private UserInfoModal  			mUserInfoModal;
	private DenounceModal 			mDenounceModal;
	private EnvidoModal   			mEnvidoModal;
	private GenericModal  			mGenericModal;
	private LoadingModal  			mLoadingModal;
	private GenericModal 			mAdsModal;
	private DisconnectedModal		mDisconnectedOppModal;

	/* Menus */
	private BaseMenu 		 	    mBaseMenuBar;
	private EnvidoMenuBar 			mEnvidoMenuBar;
	private FlorMenuBar 	        mFlorMenuBar;
	private ResponseMenuBar         mResponseMenuBar;
	private Callback<Object>        mCallbackEnvidoUser, 
									mCallbackFlorUser,
									mCallbackEnvidoOpponent,
									mCallbackFlorOpponent;
	
	/* Automatic moves counter, reset whenever the user acts */
	private int 			mAutomaticMoves;
	
	
	
	private void createModals()
	{
		/* Dealing */
		mDealModal = new DealModal(mStage, mMatch);
		mDealModal.callback = new Callback<Object>() {
 
			@Override
			public void onCallback(Object shouldIWin) 
			{
				doDealCallback(shouldIWin);
			}
		};
		
		/* Envido modal */
		mEnvidoModal = new EnvidoModal(mStage, mMatch);
		
		/* Generic modal */
		mGenericModal = new GenericModal(mStage);
		
		/* Ads modal */
		mAdsModal = new GenericModal(mStage);
		
		/* Choose between envido options */
		mCallbackEnvidoUser = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				
				doEnvidoCallbackUser(value);
			}
		};
		
		/* Choose between envido options */
		mCallbackEnvidoOpponent = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				
				doEnvidoCallbackOpponent(value);
			}
		};
		
		/* Choose between flor options */
		mCallbackFlorOpponent = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {

				doFlorCallbackOpponent(value);
			}
		};
		
		/* Choose between flor options */
		mCallbackFlorUser = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {

				doFlorCallbackUser(value);
			}
		};
		
		if(Tools.isMultiplayer(mMatch.mode))
		{
			/* Denounce modal */
			mDenounceModal = new DenounceModal(mStage);
			mDenounceModal.positiveCallback = new Callback<Object>() 
			{
				@Override
				public void onCallback(Object denounce) 
				{
					Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
					
					final DenounceEnum de = (DenounceEnum) denounce;
					switch (de) 
					{
						case AVATAR: mOpponent.profile.denouncesAvatar++; break;
						case NAME:	 mOpponent.profile.denouncesName++; break;
						case LANGUAGE: mOpponent.profile.denouncesLanguage++; break;
						case CHEAT: mOpponent.profile.denouncesCheat++; break;
						default: break;
					}
					
					mOpponent.profile.saveInRedis();
					mDenounceModal.close();
					
					// The per-opponent preference key, built from the opponent's emailId, records
					// that this user already denounced them. It is flushed at once so it survives
					// a crash.
					prefs.putBoolean("prefs_denounce_key_" + mOpponent.profile.emailId, true);
					prefs.flush();
					
					// The ranking update is a network call, so it runs off the render thread. The
					// modal has already closed and nothing waits for the result.
					new Thread() 
					{
						public void run() {
							
							JedisService.zadd("denounces", mOpponent.profile.getTotalDenounces(), mOpponent.profile.emailId);
						}
					}.start();
					Tools.addDenouncer(de, mOpponent.profile.emailId);
				}
			};
	
			/* User info modal */
			mUserInfoModal = new UserInfoModal(mStage);
			mUserInfoModal.denounceCallback = new Callback<Object>() {
	
				@Override
				public void onCallback(Object user) {
	
					mUserInfoModal.close();
					mDenounceModal.show(mOpponent.profile.getFirstName());
					mDenounceModal.toFront();
				}
			};
	
			// With ads in landscape, the info modals are moved up by 50 scaled pixels so the
			// banner does not cover them.
			if(Tools.showAds() && mIsLandscape)mUserInfoModal.setY(mUserInfoModal.getY() + Tools.getScreenPixels(50));
			
		}
		/* CPU info modal */
		else 
		{
			mCPUInfoModal = new CPUInfoModal(mStage, (CPU) mOpponent);
			
			if(Tools.showAds() && mIsLandscape)mCPUInfoModal.setY(mCPUInfoModal.getY() + Tools.getScreenPixels(50));
		}
		
		/* Loading modal */
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
	
		/* Disconnected modal */
		mDisconnectedOppModal = new DisconnectedModal(mStage);
		mDisconnectedOppModal.discOppCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object value) {
 
				LogUtil.i("DISCONNECTED TIME IS OVER");
				
				disconnectedTimeIsOver();
			}
		};
		
		// The callback is set before the modal can ever be shown, so its progress bar can run out
		// and reach disconnectedTimeIsOver.
		mDisconnectedOppModal.setCompleteProgressOppBarCallback();
		
		/* End of match modal */
		mEofMatchModal = new EndOfMatchModal(mStage);
		mEofMatchModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				
				mEofMatchModal.close();
				
				/* The opponent cancelled the rematch */
				if(mRematchCancelled)
				{
					showRematchCancelled();
				}
				else	
				{
					/* Otherwise play rematch */
					if(Tools.isExhibition(mMatch.mode))
					{
						// The same interstitial handshake applies before a rematch. If the ad is
						// not shown, the rematch starts now. If it is shown, mInterAd records that
						// the rematch still has to start once the ad returns.
						boolean show = ScreenManager.getInstance().showInterAds();
						
						if(!show)
						{
							ScreenManager.getInstance().resumeFromInterAd = false;
							mEofMatchModal.close();
							doEndOfMatchCallback();
						}
						else
						{
							mInterAd = true;
						}
					}
					else doEndOfMatchCallback();
					
				}
			}
		};
		mEofMatchModal.negativeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object data)
			{
				/* Tournament matches just close the screen */
				if(Tools.isTournament(mMatch.mode) || 
				   Tools.isTourny(mMatch.mode) ||
				   Tools.isFriendsTourny(mMatch.mode))
				{
					closeScreen();
				}
				else
				{
					/* We want to continue with next match in tour */
					if(mEofMatchModal.conitnue()) 
					{
						/* If it's multiplayer we need to tell the other side we cancelled */
						if(Tools.isMultiplayer(mMatch.mode))
						{
							JSONObject object = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
							doSendMessage(object);
						}
						
						stopEffects();
						
						/* End of the tournament */
						if(mMatch.checkEndOfTour())
						{
							loadEndOfGameScreen();
						}
						else
						{
							LocalCache.ENDED_MATCH_NATIONAL_TOUR = true;
							/* Final Points screen */
							ScreenManager.getInstance().changeScreen(new FinalPointsScreen(mMatch));
						}
					}	
					
					/* In here, it's just user left the game */
					else 
					{
						/* If it's bluetooth, we need to tell to the other device we cancelled */
						if(Tools.isBluetooth(mMatch.mode))
						{
							JSONObject object = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.REMATCH_CANCELLED.toString());
							doSendMessage(object);
						}
						
						closeScreen();
					}
				}
				
			}                                            
		};
		
		
		mNotificationBar = new NotificationsBar(mStage);
		
		// Every full-screen modal is aligned to the shifted generic modal, so all of them share a
		// single Y position when the banner is present.
		if(mWithAds && mIsLandscape)
		{
			mGenericModal.setY(mGenericModal.getY() + Tools.getScreenPixels(50));
			mDisconnectedOppModal.setY(mGenericModal.getY());
			mEofMatchModal.setY(mGenericModal.getY());
			mAdsModal.setY(mGenericModal.getY());
		}
	}
	
	protected void loadEndOfGameScreen() 
	{
		mEofMatchModal.close();
		// The flag stays set while the end-of-game assets load asynchronously. If they are already
		// loaded, no loading modal is shown.
		mLoadingResources = true;
		/* Resources not loaded! */
		if(!AssetsHandler.getInstance().areEndOfGameAssetsLoaded())
		{
			mLoadingModal.show(Tools.getString("loading"));
			AssetsHandler.getInstance().loadEndOfGameTourAssets();
		}
	}
	
	/* Stop effects that are playing eventually */
	protected void stopEffects()
	{
		/* If match_win is playing, stop it */
		AssetsHandler am = AssetsHandler.getInstance();
		
		// Both end sounds must already be loaded in the asset manager. get throws if they are
		// absent, which makes closeScreen fail too.
		Sound soundWin = am.assetManager.get("sfx/match_win.mp3", Sound.class);
		SoundsPlayer.getInstance().stopSound(soundWin);
		
		/* If match_lose is playing, stop it */
		Sound soundLost = am.assetManager.get("sfx/match_lose.mp3", Sound.class);
		SoundsPlayer.getInstance().stopSound(soundLost);
	}
	
	protected void closeScreen()
	{
		stopEffects();
		
		SoundsPlayer.getInstance().pauseGameplayMusic();
		
		/* Dont show ad until exiting! */
		ScreenManager.getHandler().showAds(false);
		
		cancelRegularTimer();
		
		LocalCache.ENDED_MATCH_NATIONAL_TOUR = false;
		
		SpeechUtils.clearCache();
		
		/* Behaviour depends on the match mode's position in its enum */
		switch (mMatch.mode.ordinal()) 
		{
			/* Clear the multiplayer queue and close bluetooth if in use */
			case 0: 
					
				LocalCache.multiplayerGameplayQueue.clear();
				
				switch (LocalCache.connectionMode) 
				{
					case BLUETOOTH:
						ScreenManager.getBluetooth().close();
						break;
	
					default: 
						break;
				}							
				
				pop();
			break;
				
			case 1:
				
				closeAndShowAds();
				break;
				
			case 5: 
				
				tournamentExit = true;
				closeAndShowAds();
				break;
				
			case 6:
				
				// In modes 6 and 7, a short match or a win closes straight away. Otherwise
				// closeTourny first closes the modals and defers the exit to the next frame.
				if(mMatch.isMatchTooShort() || mMatch.checkIfUserWon())
				{
					closeAndShowAds();
				}
				else closeTourny();
				break;
				
			case 7:
				
				if(mMatch.isMatchTooShort() || mMatch.checkIfUserWon())
				{
					closeAndShowAds();
				}
				else closeTourny();
				break;
	
			default:
				pop();
				break;
		}
	}
	
	private void closeTourny(){
		
		mEofMatchModal.close();
		mGenericModal.close();
		
		// Posting the exit lets the modal close take effect before the screen is popped or an ad
		// is shown.
		Gdx.app.postRunnable(new Runnable() {
	    	
	    	@Override
	    	public void run() {
	    		
				closeAndShowAds();
	    	}
	    });
	}
	
	private void closeAndShowAds() {
		
		if(!Tools.showAds())pop();
		else
		{
			// When the interstitial is shown, the pop is left to the ad flow. Only a refused ad
			// pops the screen here, after clearing resumeFromInterAd.
			boolean show = ScreenManager.getInstance().showInterAds();
			LogUtil.i("SHOW AD: " + show);
			if(!show)
			{
				ScreenManager.getInstance().resumeFromInterAd = false;
				pop();
			}
		}
	}

	/* Short cut to this thing */
	private void pop(){
		ScreenManager.getInstance().popScreen();
	}
	
	private void addMenus(){
		
		BaseMenu.updateBaseY(mWithAds);
		
		if(mMatch.withFlor) mBaseMenuBar = new BaseMenuFlorBar(mStage, mMatch, GROUP_HUD, mWithAds);
		else				mBaseMenuBar = new BaseMenuBar(mStage, GROUP_HUD, mWithAds, mMatch);
		mBaseMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				// Taps are ignored while a message is still being sent, so two actions never
				// overlap on the wire. The user just has to tap again.
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				TrucoAction action = (TrucoAction) value;
				
				// ENVIDO only opens the sub-menu and is not a move, so the automatic-move counter
				// is left untouched.
				if(TrucoAction.ENVIDO.equals(action)) mEnvidoMenuBar.show(mMatch, false);
				else
				{
					mAutomaticMoves = 0;
					// Actions after the end of the match are dropped, but the counter has already
					// been reset because the user did act.
					if(mMatch.isOver())
					{
						LogUtil.i("Match is over. Ignore actions.");
						return;
					}
					
					doActionMenuUser(action);
				}
			}};
		
		mEnvidoMenuBar = new EnvidoMenuBar(mStage, GROUP_HUD, mMatch);
		mEnvidoMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				TrucoAction action = (TrucoAction) value;
				
				// BACK only closes the envido sub-menu and does not count as user activity.
				if(TrucoAction.BACK.equals(action))
				{
					mEnvidoMenuBar.hide(mMatch);
					
					return;
				}
				
				mAutomaticMoves = 0;
				doActionMenuUser(action);
			}};
		
		mFlorMenuBar = new FlorMenuBar(mStage, GROUP_HUD, mMatch);
		mFlorMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				mAutomaticMoves = 0;
				doActionMenuUser((TrucoAction) value);
			}};
		
		mResponseMenuBar = new ResponseMenuBar(mStage, GROUP_HUD, mMatch);
		mResponseMenuBar.callback = new Callback<Object>(){

			@Override
			public void onCallback(Object value) 
			{
				if(JedisService.isSendingMessage)
				{
					LogUtil.i("Another message is being sent. Wait.");
					return;
				}
				
				TrucoAction action = (TrucoAction) value;
				
				mAutomaticMoves = 0;
				/* Regular buttons */
				doActionMenuUser(action);
			}};
			
		// The response bar starts hidden and appears only when the opponent calls something.
		mResponseMenuBar.hide();
	}

		
	protected void processMessage(String incomingMessage) 
	{	
		try 
		{
			LogUtil.i("ProcessMessage: " + incomingMessage);
			
			JSONObject obj = new JSONObject(incomingMessage);
			
			MessageType messageType = MessageType.valueOf(obj.getString("type"));
		
			switch (messageType) 
			{
				case GAME: 
					// GAME messages carry their payload as a string under "value";
					// processGameMessage receives that string, not the whole JSON object.
					processGameMessage(obj.getString("value"));
					break;
										
				case CARDS: 
					
					// Cards that arrive while a hand is still being processed are parked here. The
					// first goes in slot 0 and every later one goes in slot 1, overwriting any
					// previous occupant, so at most two messages are held.
					if(mLocalCardsCache[0] == null)mLocalCardsCache[0] = incomingMessage;
					else 						   mLocalCardsCache[1] = incomingMessage;
					
					LogUtil.i("Got cards in processing. Cache cards size is: " + mLocalCardsCache[0] + " - " + mLocalCardsCache[1]);
					break;

				case TIMER_REQUEST:
					// The opponent's timer value arrives as a string and is parsed here. A
					// non-numeric value throws and is swallowed by the catch below, leaving
					// mRemainingTime unchanged.
					mRemainingTime = Integer.valueOf(obj.getString("value")); 
					break;

				case CHAT:
					processChatMessage(obj.getString("value"));
					break;
					
				case CONNECTION:
					processConnectionMessage(obj.getString("value"));
					break;
					
				case CARDS_OK:
					receivedCards();
					break;
					
				default:
					break;
			}

		} catch (Exception e) {
			
			LogUtil.e(e);
		}
	}
	
	private void processChatMessage(String message)
	{
		/* If disconnected was showing and we got this, there's something weird */
		if(mDisconnectedOppModal.isShowing())
		{
			LogUtil.i("Disconnected modal was showing and SHOULDNT!!!!!!!!! ERRRORRRRRR!");
			oppDisconnectedDialogDismissed();
		}
		
		/* Message arrived, so opponent connected */
		if(mLoadingModal.isShowing())mLoadingModal.close();
		
		 Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		 boolean allow = prefs.getBoolean("prefs_chat", true);
		 
		 // With chat turned off, incoming text is not shown. The opponent is told instead, via a
		 // message whose text comes from this user's own language file.
		 if(allow)
		 {
			playFx("message_received");
			mChat.addOpponentRealBubble(message);
			
			// Unread messages are counted only while the chat panel is closed.
			if(!mChat.isShowing())
			{
				mUnreadAlerts ++;
				updateChatIcon();
			}
			
		 }
		 else
		 {
			 /* Send message that cannot receive chat */
			 doSendMessage(JSONUtils.getObject(MessageType.CHAT, Tools.getString("chat_disabled_opp")));
		 }
		 
	}

	private void processConnectionMessage(String message) throws Exception
	{
		String messageType = message;
		// The connection string must match a ConnectionType name exactly. Otherwise valueOf
		// throws, and processMessage catches and logs it.
		ConnectionType connType = ConnectionType.valueOf(messageType);
		
		switch (connType) {
	
			/* Handshake GO */
			case HANDSHAKE_GO: 
			{
				/* Acknowledge that we are ready to go */
				doSendMessage(JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HANDSHAKE_RETURN.toString()));
				break;
			}
			
			case CONNECTED:
			{
				oppDisconnectedDialogDismissed();
				
				// A negative remaining time means the turn timer ran out while the opponent was
				// away. It is reset to a full 30 and the timeout notice is closed, so play resumes
				// with a fresh turn.
				if(mRemainingTime < 0)
				{
					mNotificationBar.close();
					mRemainingTime = 30;
				}
				break;
			}
			
			// ABANDONED falls through to ENDED_WIN on purpose. Both count as a win for the user,
			// with the opponent penalized.
			case ABANDONED:
			/* End of the match with disconnection */
			case ENDED_WIN: {
				mMatch.penalizeOpp = true;
				mMatch.opponentAbandoned = true;
				showEndOfMatch(true);
				break;
			}
			case ENDED_LOST: 
			{
				// While the disconnected modal is up, its own countdown decides the outcome, so a
				// late ENDED_LOST is ignored instead of showing a second end-of-match result.
				if(mDisconnectedOppModal.isShowing())break;
				else
				{
					mMatch.userAbandoned = true;
					showEndOfMatch(false);
				}
				break;
			}
			
			case DISCONNECTED:
			{
				// DISCONNECTED can arrive repeatedly. Returning here keeps the modal from being
				// shown again and the timer from being cancelled twice.
				if (mDisconnectedOppModal.isShowing()) 
				{
					LogUtil.i("Disconnected modal already showing. Exit.");
					return;
				}
			
				/* Only counts as abandoned if the end of match modal isn't showing */
				if (!mEofMatchModal.isShowing()) mMatch.opponentAbandoned = true;
				
				mDisconnectedOppModal.show(mOpponent.profile);
				cancelRegularTimer();
				break;
			}
			
			case REMATCH_CANCELLED:
			{
				LogUtil.i("GOT REMATCH CANCELLED MESSAGE");
				mRematchCancelled = true;
				break;
			}
			
			case MATCH_CANCELLED:
			{
				showCancelledMatchModal();
				break;
			}
			
			case MATCH_CANCELLED_ERROR:
			{
				treatOpponentUnreturnableError();
				break;
			}
			
			case FRIEND_REQUEST:
			{
				showFriendRequest();
				break;
			}
			
			case FRIEND_ACCEPTED:
			{
				mNotificationBar.show(Tools.getString("friend_request_accepted", mOpponent.profile.getFirstName()));
				break;
			}
	
			case FRIEND_DENIED:
			{
				mNotificationBar.show(Tools.getString("friend_request_denied", mOpponent.profile.getFirstName()));
				break;
			}

			default:
				break;
		}
	}
	
	private void showFriendRequest()
	{
		// Both callbacks are replaced on every request, since the shared generic modal may still
		// hold handlers from another use.
		mGenericModal.positiveCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object data) 
			{
				mGenericModal.close();
				
				new Thread() {
					
					public void run() {
						
						// Adding the friend runs on a worker thread. The notice is posted back to
						// the render thread because UI actors must be touched only there.
						final boolean added = JedisService.addFriend(mUser.profile.emailId, mOpponent.profile.emailId);
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								
								if(added)
								{
									mNotificationBar.show(LanguagesManager.getInstance().getString("friend_added", mOpponent.profile.getFirstName()));
								}
							}
						});
					}
				}.start();
				
				// Acceptance is sent right away, without waiting for the friend to be stored, so
				// the peer is told even if the add fails.
				JSONObject req = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_ACCEPTED.toString()); 
				doSendMessage(req);
			}
		};
		mGenericModal.negativeCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object data) {
				
				mGenericModal.close();
				
				JSONObject req = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_DENIED.toString()); 
				doSendMessage(req);
			}
		};
		mGenericModal.show(Tools.getString("modal_request_friend_title"), 
						   Tools.getString("modal_request_friend_body", mOpponent.profile.getFirstName()), 
						   LanguagesManager.getInstance().getString("ok"), Tools.getString("reject"));
	}
	
	
}
