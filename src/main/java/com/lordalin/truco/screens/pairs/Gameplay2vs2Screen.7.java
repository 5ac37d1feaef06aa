package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.YesNoMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

	private Match mMatch;
	private User mUser;

	private int mRemainingTime;	// How much time the timer has left, reset on each turn change

	private Stage mStage;
	private Group GROUP_HUD;

	private Notes mNotes;

	private long mVoiceLength;
	private long mVoiceTimer;
	private String mVoiceFile;

	private Label mWeLabel, mTheyLabel, mPardaLabelOne, mPardaLabelTwo;

	private TextureRegionDrawable mGreenFrameRegion, mYellowFrameRegion;
	private float mHeight;
	private float mDephaseX;
	private float mDephaseY;

	private TrucoAction nextAction;

	private boolean mAppCrashed;
	private GenericModal mGenericModal;

	public YesNoMenuBar mYesNoMenuBar;

	//**************************
	// METHODS
	//**************************

	private void checkEnvidoResponseAction(final CPU cpu) {
		if (mMatch.trucoActions.isEmpty()) {
			return;
		}

		TrucoAction action = mMatch.trucoActions.get(mMatch.trucoActions.size() - 1);
		if (!mMatch.isActionEnvido(action)) {
			return;
		}

		final String msg = SpeechUtils.getPhrase("what_do_you_think_envido", cpu.envido, 4);

		mYesNoMenuBar.callback = new Callback<Object>(){
			@Override
			public void onCallback(Object data) {
				Action2vs2 response = (Action2vs2) data;

				mMatch.addUser2vs2Message(response.value);
				mYesNoMenuBar.hide();

				switch (response) {
					case YES:
						nextAction = TrucoAction.QUIERO;

						// lastPoint is one short of the match total; a partner at that score
						// answering YES sends Falta Envido instead of Quiero, and only Quiero is
						// recorded before the shared add below. With totalPoints 30, a user on 29
						// answers with Falta Envido.
						int lastPoint = mMatch.totalPoints - 1;
						if (mUser.points == lastPoint) {
							nextAction = TrucoAction.FALTAENVIDO;
						}
						else {
							mMatch.trucoActions.add(nextAction);
						}

						break;
					case NO:
						nextAction = TrucoAction.NOQUIERO;
						break;
				}

				mMatch.lastActionUser = mMatch.getCurrentPlayer();
				// On YES to Quiero this is the second add of the same action, so Quiero appears
				// twice in trucoActions; on NO or Falta Envido it is added once.
				mMatch.trucoActions.add(nextAction);
				doOppAction(nextAction);
			}
		};

		// If the chat refuses the question, the CPU replies at once with whatever nextAction
		// already holds, which may be null or an action left over from an earlier prompt.
		if(!showYesNoMenu(msg)) {
			// If the message was not added, then just reply
			doOppAction(nextAction);
		}
	}

	private void checkTrucoResponseAction(final CPU cpu) {
		if (mMatch.trucoActions.isEmpty()) {
			return;
		}

		TrucoAction action = mMatch.trucoActions.get(mMatch.trucoActions.size() - 1);
		if (!mMatch.isActionTruco(action)) {
			return;
		}

		// Builds a readable list of the CPU's cards for the question, separated by commas with
		// none after the last one.
		String cards = "";
		int i = 0;

		for (Card card : cpu.cards) {
			cards += card.rank.value + Tools.getString("of") + card.suit.text;
			cards += i < cpu.cards.size() - 1 ? ", " : "";
			i++;
		}

		String msg = Tools.getString("what_do_you_think_truco", cards);

		mYesNoMenuBar.callback = new Callback<Object>(){
			@Override
			public void onCallback(Object data) {
				Action2vs2 response = (Action2vs2) data;

				mMatch.addUser2vs2Message(response.value);
				mYesNoMenuBar.hide();

				switch (response) {
					case YES:
						nextAction = TrucoAction.QUIERO;
						mMatch.trucoActions.add(nextAction);
						break;
					case NO:
						nextAction = TrucoAction.NOQUIERO;
						break;
				}

				mMatch.lastActionUser = mMatch.getCurrentPlayer();
				mMatch.trucoActions.add(nextAction);
				doOppAction(nextAction);
			}
		};

		if(!showYesNoMenu(msg)) {
			// If the message was not added, then just reply
			doOppAction(nextAction);
		}
	}

	private void checkEnvidoStarterAction(final CPU cpu) {
		boolean allowFlor = mMatch.checkHand2vs2();

		// Return if flor was already talked
		if (mMatch.isActionTalked(TrucoAction.FLOR)) {
			return;
		}

		// The partner is asked about envido only in the first hand, before any truco call or
		// envido action, and only when the hand does not allow flor.
		if (mMatch.isActionTrucoCalled() || mMatch.getActualHand() != 1 || mMatch.countEnvidoActions() != 0 || allowFlor) {
			return;
		}

		// Ask the partner "Do you have envido?"
		final String msg = SpeechUtils.getPhrase("do_you_have_envido", 7);
		// MathUtils.random(100) is inclusive, so i lies in 0..100 and i < 10 gives 10 chances in
		// 101 of raising.
		int i = MathUtils.random(100);
		nextAction = TrucoAction.ENVIDO;

		int lastPoint = mMatch.totalPoints - 1;
		int lastLessPoint = mMatch.totalPoints - 2;

		// Small chance of raising to Real Envido
		if (i < 10) {
			// Two points short of the total, the raise is held back to plain Envido.
			if(mUser.points == lastLessPoint) {
				nextAction = TrucoAction.ENVIDO;
			}
			else {
				nextAction = TrucoAction.REALENVIDO;
			}
		}

		// One point away from winning: call Falta Envido
		if(mUser.points == lastPoint) {
			nextAction = TrucoAction.FALTAENVIDO;
		}

		mYesNoMenuBar.callback = new Callback<Object>(){
			@Override
			public void onCallback(Object data) {
				Action2vs2 response = (Action2vs2) data;

				// Push player message to log
				mMatch.chat.chater = mMatch.getUser();
				mMatch.addUser2vs2Message(response.value);

				mYesNoMenuBar.hide();

				switch (response) {
					case YES:
						// Make this the player that called the first Envido
						mMatch.envidoStarter = mMatch.getCurrentPlayer();
						mMatch.lastActionUser = mMatch.getCurrentPlayer();
						mMatch.trucoActions.add(nextAction);
						break;
					case NO:
						// Delegate the next action selection to the CPU player
						nextAction = cpu.executeVoiceAction(mMatch);
						break;
				}

				doOppAction(nextAction);
			}
		};

		if(!showYesNoMenu(msg)) {
			// If the message was not added, then just reply
			doOppAction(nextAction);
		}
	}

	// Opponent decides what to do
	private void doOppAction(TrucoAction nextAction) {
		LogUtil.i("doOppAction: " + nextAction);

		// Without an action, the current player plays a card
		if (nextAction == null) {
			try {
				if (mMatch.getCurrentPlayer() instanceof CPU) {
					Card c = ((CPU)mMatch.getCurrentPlayer()).playCard(mMatch);
					// playCard may give no card; the first unplayed card stands in so a card is
					// still played.
					if (c == null) {
						// Force first unplayed card
						c = mMatch.getCurrentPlayer().getFirstUnplayedCard();
					}

					nextAction = c.getTrucoAction();
				}
				else {
					// Real player
					nextAction = mMatch.getCurrentPlayer().cards.get(0).getTrucoAction();
				}
			}
			catch (Exception e) {
				// Some error here, use first card anyway
				nextAction = mMatch.getCurrentPlayer().cards.get(0).getTrucoAction();
			}
		}

		addOpponentMessage(nextAction);
	}

	private boolean showYesNoMenu(String msg) {
		LogUtil.i("Showing YES/NO menu...");
		if (mMatch.add2vs2Message(msg)) {
			mYesNoMenuBar.show();
			return true;
		}
		return false;
	}

	/**
	 * Shows a blocking error modal whose OK closes the screen; the guard keeps it from being
	 * raised or tracked twice while it is showing.
	 */
	private void treatUnreturnableError() {
		LogUtil.i("treatUnreturnableError ");

		if (mAppCrashed && mGenericModal.isShowing()) {
			return;
		}

		// Track event
		ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", "Treat Unreturnable Error");

		LogUtil.i("Actions: " + mMatch.trucoActions);
		mAppCrashed = true;

		SoundsPlayer.getInstance().playSound("dialog");

		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object response) {
				closeScreen();
			}
		};

		mGenericModal.toFront();
		mGenericModal.show(Tools.getString("modal_match_error_title"),
				LanguagesManager.getInstance().getString("modal_match_error_body"),
				Tools.getString("ok"));
	}

	private void addOpponentMessage(TrucoAction action) {
		mVoiceTimer = System.currentTimeMillis();

		mVoiceFile = SpeechUtils.getVoice2vs2(mMatch, action);
		mVoiceLength = SpeechUtils.getSpeechLength(mVoiceFile);

		hideMessageView();

		// Single-player games and bot turns get a two-second pause before the message so the CPU
		// does not answer instantly.
		if (!Tools.isMultiplayer2vs2(mMatch.mode) || mMatch.getCurrentPlayer().bot) {
			mMatch.playerMessages.add(new DelayMessage(2.0F));
		}

		// Replies and Mazo, and a Flor the user cannot answer, are shown for a fixed two seconds;
		// online games add one more second after them.
		if (TrucoAction.NOQUIERO.equals(action) || TrucoAction.QUIERO.equals(action) || TrucoAction.MAZO.equals(action) ||
				(TrucoAction.FLOR.equals(action) && !mUser.hasFlor)) {

			mMatch.playerMessages.add(new ActionMessage(action, 2.0F, mMatch));
			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				mMatch.playerMessages.add(new DelayMessage(1.0F));
			}
		}
		else {
			// Add actual message
			mMatch.playerMessages.add(new ActionMessage(action, mMatch));
		}

		LogUtil.i("Adding opponent message: " + action);
	}

	private void playOpponentCard(TrucoAction nextAction, Card card) {
		if (checkEndOfRound()) {
			return;
		}

		LogUtil.i("playOpponentCard, hand is: " + mMatch.getActualHand());

		// The hand number is captured before the card is placed, since placing or checking the
		// round may move the match to the next hand.
		int playedInHand = mMatch.getActualHand();

		placeOpponentCardInTable(mMatch.getActualHand(), card);
		mMatch.trucoActions.add(nextAction);

		// The round is checked again after the card, because this card may end it; then no hand
		// winner or turn change follows.
		if (checkEndOfRound()) {
			return;
		}

		// Check winner
		User roundWinner = mMatch.getHandWinner(playedInHand);
		LogUtil.i("handWinner: " + roundWinner);

		// A null winner means the hand is still open, so the turn simply moves on.
		if (roundWinner != null) {
			// Hand won by one of the players, change turns if necessary
			if (roundWinner.equals(mMatch.getCurrentPlayer())) {
				LogUtil.i("The same player played last and won. Play again: " + roundWinner);
				mRemainingTime = 30;
				mMatch.updateCurrentTurnToPlayer(roundWinner);
				if (!checkEndOfRound()) {
					playCPU();
				}
			}
			else {
				// Set turns to the winner, will be the first to play on the next hand
				mMatch.updateCurrentTurnToPlayer(roundWinner);
				LogUtil.i("Set the turn to the current hand winner player: " + roundWinner);
				changeTurns(false);
			}

			// Update texts
			updateHandWinnersTexts(roundWinner, playedInHand);
		}
		else {
			//Update current turn
			changeTurns();
		}
	}

	private void updateHandWinnersTexts(User winner, int playedInHand) {

		// Hand result labels sit 80 scaled pixels below the top of the table area.
		float y = mDephaseY + mHeight -  Tools.getScreenPixels(80.0F);

		// Check for parda
		if(mMatch.isHandParda(playedInHand)) {
			// Only hands 1 and 2 have a parda label; a parda third hand shows nothing here.
			switch (playedInHand) {
				case 1:
					mPardaLabelOne.setVisible(true);
					break;
				case 2:
					mPardaLabelTwo.setVisible(true);
					break;
			}

			// Hand is parda, do nothing else
			return;
		}

		// Check hand winner
		if (winner.equals(mUser) || winner.equals(mMatch.getPartner())) {
			mWeLabel.setVisible(true);

			switch (playedInHand) {
				case 1:
					mWeLabel.setPosition(mDephaseX + Tools.getScreenPixels(30.0F), y);
					break;
				case 2:
					mWeLabel.setPosition(mDephaseX + Tools.getScreenPixels(105.0F), y);
					break;
			}
		}
		else {
			mTheyLabel.setVisible(true);

			switch (playedInHand) {
				case 1:
					mTheyLabel.setPosition(mDephaseX + Tools.getScreenPixels(25.0F), y);
					break;
				case 2:
					mTheyLabel.setPosition(mDephaseX + Tools.getScreenPixels(100.0F), y);
					break;
			}
		}
	}

	public void changeTurnsEnvido() {
		mRemainingTime = 30;
		mMatch.changeTurnsEnvido();
		updateAvatars();
	}

	public void changeTurnsFlor() {
		mRemainingTime = 30;
		mMatch.changeTurnsFlor();
		updateAvatars();
	}

	/**
	 * A failing turn change in truco cannot be recovered from, so it ends in the error modal, but
	 * the avatars are still refreshed.
	 */
	public void changeTurnsTruco() {
		try {
			mMatch.changeTurnsTruco();
		}
		catch (Exception e) {
			LogUtil.i("Truco starter: " + mMatch.trucoStarter);
			LogUtil.i("current turn: " + mMatch.getCurrentPlayer());
			treatUnreturnableError();
		}

		updateAvatars();
	}

	public void changeTurns() {
		// Stops the turn loop once the points end the match, so the CPU is not asked to play
		// again.
		if (mMatch.isMatchOverByPoints2vs2()) {
			LogUtil.i("DO NOT change turns. Match is over!!");
			return;
		}

		changeTurns(true);
	}

	public void changeTurns(boolean advanceTurn) {
		LogUtil.remark("change turns: " + advanceTurn);

		mRemainingTime = 30;

		if (advanceTurn) {
			mMatch.changeTurns();
		}

		updateAvatars();

		// On the user's turn the game is saved; otherwise the CPU plays, which may lead back here.
		if (mMatch.isUserTurn()) {
			LogUtil.i(mMatch.trucoActions);
			doSaveGame();
		}
		else {
			playCPU();
		}

		LogUtil.i("********* Player turn: " + mMatch.getCurrentPlayer());
	}

	/**
	 * Resets the four seats to yellow with no timer; any missing actor makes the cast or call
	 * fail, and the error is only logged.
	 */
	private void turnOffAvatars() {
		try {
			Image avatar_0 = (Image) mStage.getRoot().findActor("player_0_frame_image");
			Image avatar_2 = (Image) mStage.getRoot().findActor("player_2_frame_image");
			Image avatar_1 = (Image) mStage.getRoot().findActor("player_1_frame_image");
			Image avatar_3 = (Image) mStage.getRoot().findActor("player_3_frame_image");

			Label timer_label_0 = GROUP_HUD.findActor("timer_label_player_0");
			Label timer_label_1 = GROUP_HUD.findActor("timer_label_player_1");
			Label timer_label_2 = GROUP_HUD.findActor("timer_label_player_2");
			Label timer_label_3 = GROUP_HUD.findActor("timer_label_player_3");

			RectActorGameplay timer_bar_0 = GROUP_HUD.findActor("timer_bar_player_0");
			RectActorGameplay timer_bar_1 = GROUP_HUD.findActor("timer_bar_player_1");
			RectActorGameplay timer_bar_2 = GROUP_HUD.findActor("timer_bar_player_2");
			RectActorGameplay timer_bar_3 = GROUP_HUD.findActor("timer_bar_player_3");

			// All avatars get the yellow frame
			avatar_0.setDrawable(mYellowFrameRegion);
			avatar_2.setDrawable(mYellowFrameRegion);
			avatar_1.setDrawable(mYellowFrameRegion);
			avatar_3.setDrawable(mYellowFrameRegion);

			// Disable TimerLabels
			timer_label_0.setVisible(false);
			timer_bar_0.setVisible(false);

			timer_label_1.setVisible(false);
			timer_bar_1.setVisible(false);

			timer_label_2.setVisible(false);
			timer_bar_2.setVisible(false);

			timer_label_3.setVisible(false);
			timer_bar_3.setVisible(false);

		} catch (Exception e) {
			LogUtil.i(e);
		}
	}

	// Update the avatars and its colors with the green or yellow frames
	private void updateAvatars() {
		// Every avatar refresh also restarts the turn timer at 30.
		mRemainingTime = 30;

		try {
			Image avatar_0 = (Image) mStage.getRoot().findActor("player_0_frame_image");
			Image avatar_2 = (Image) mStage.getRoot().findActor("player_2_frame_image");
			Image avatar_1 = (Image) mStage.getRoot().findActor("player_1_frame_image");
			Image avatar_3 = (Image) mStage.getRoot().findActor("player_3_frame_image");

			Label timer_label_0 = GROUP_HUD.findActor("timer_label_player_0");
			Label timer_label_1 = GROUP_HUD.findActor("timer_label_player_1");
			Label timer_label_2 = GROUP_HUD.findActor("timer_label_player_2");
			Label timer_label_3 = GROUP_HUD.findActor("timer_label_player_3");

			RectActorGameplay timer_bar_0 = GROUP_HUD.findActor("timer_bar_player_0");
			RectActorGameplay timer_bar_1 = GROUP_HUD.findActor("timer_bar_player_1");
			RectActorGameplay timer_bar_2 = GROUP_HUD.findActor("timer_bar_player_2");
			RectActorGameplay timer_bar_3 = GROUP_HUD.findActor("timer_bar_player_3");

			// Exactly one seat, the current turn, gets the green frame; its timer shows only in
			// online 2 vs 2 games.
			if(mMatch.currentTurn == 0) {
				avatar_0.setDrawable(mGreenFrameRegion);

				// Other players will be yellow
				avatar_2.setDrawable(mYellowFrameRegion);
				avatar_1.setDrawable(mYellowFrameRegion);
				avatar_3.setDrawable(mYellowFrameRegion);

				// Timer
				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_0.setVisible(true);
					timer_bar_0.setVisible(true);
				}

				timer_label_1.setVisible(false);
				timer_bar_1.setVisible(false);

				timer_label_2.setVisible(false);
				timer_bar_2.setVisible(false);

				timer_label_3.setVisible(false);
				timer_bar_3.setVisible(false);

			}
			else if(mMatch.currentTurn == 1) {
				avatar_0.setDrawable(mYellowFrameRegion);
				avatar_2.setDrawable(mYellowFrameRegion);
				avatar_1.setDrawable(mGreenFrameRegion);
				avatar_3.setDrawable(mYellowFrameRegion);

				timer_label_0.setVisible(false);
				timer_bar_0.setVisible(false);

				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_1.setVisible(true);
					timer_bar_1.setVisible(true);
				}

				timer_label_2.setVisible(false);
				timer_bar_2.setVisible(false);

				timer_label_3.setVisible(false);
				timer_bar_3.setVisible(false);
			}
			else if(mMatch.currentTurn == 2) {
				avatar_0.setDrawable(mYellowFrameRegion);
				avatar_2.setDrawable(mGreenFrameRegion);
				avatar_1.setDrawable(mYellowFrameRegion);
				avatar_3.setDrawable(mYellowFrameRegion);

				timer_label_0.setVisible(false);
				timer_bar_0.setVisible(false);

				timer_label_1.setVisible(false);
				timer_bar_1.setVisible(false);

				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_2.setVisible(true);
					timer_bar_2.setVisible(true);
				}

				timer_label_3.setVisible(false);
				timer_bar_3.setVisible(false);
			}
			else if(mMatch.currentTurn == 3) {
				avatar_0.setDrawable(mYellowFrameRegion);
				avatar_2.setDrawable(mYellowFrameRegion);
				avatar_1.setDrawable(mYellowFrameRegion);
				avatar_3.setDrawable(mGreenFrameRegion);

				timer_label_0.setVisible(false);
				timer_bar_0.setVisible(false);

				timer_label_1.setVisible(false);
				timer_bar_1.setVisible(false);

				timer_label_2.setVisible(false);
				timer_bar_2.setVisible(false);

				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					timer_label_3.setVisible(true);
					timer_bar_3.setVisible(true);
				}
			}

		} catch (Exception e) {
			LogUtil.i(e);
		}

		// Dim the avatars of players who went to the deck while their partner still plays
		int i = 0;
		for (User user : mMatch.users) {
			Image avatar_i = (Image) mStage.getRoot().findActor("player_" + i + "_frame_image");
			Actor rectActor = mStage.getRoot().findActor("player_" + i + "_rect_image");

			// A player is dimmed only if they went to the deck while their partner still plays; if
			// both went, neither is dimmed.
			if (user.mazo && !mMatch.getPartner(user).mazo) {
				// Hide timer
				Label timer_label = GROUP_HUD.findActor("timer_label_player_" + i);
				RectActorGameplay timer_bar = GROUP_HUD.findActor("timer_bar_player_" + i);
				timer_label.setVisible(false);
				timer_bar.setVisible(false);

				avatar_i.setColor(Color.BLACK);
				rectActor.setVisible(true);
			}
			else {
				avatar_i.setColor(Color.WHITE);
				rectActor.setVisible(false);
			}

			i++;
		}
	}

	private void updateViewPoints() {
		// Clamp points to the match total
		if(mMatch.getPlayer(1).points > mMatch.totalPoints) {
			mMatch.getPlayer(1).points = mMatch.totalPoints;
		}

		if(mUser.points > mMatch.totalPoints) {
			mUser.points = mMatch.totalPoints;
		}

		// Update the score notes
		mNotes.updatePoints(mMatch);
	}

	private boolean checkEndOfRound() {
		// Check if round is over
		if (mMatch.checkEndOfRound()) {
			updateEndOfRoundPoints();
			return true;
		}

		return false;
	}

}
