package com.lordalin.truco.screens.pairs;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.model.menu.SignalMenu;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;
import org.json.JSONObject;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

	private FlorMenuBar mFlorMenuBar;
	private EnvidoMenuBar mEnvidoMenuBar;
	private ResponseMenuBar mResponseMenuBar;

	private final SignalMenu mSignMenu;

	private boolean mDelayMessage, mBotMsg;

	private Callback<Object> mCallbackEnvidoOpponent;

	private Callback<Object> mCallbackFlorOpponent;

	private EnvidoModal mEnvidoModal;

	private NotificationsBar mNotificationsBar;

	private long mVoiceTimer;
	private long mVoiceLength;

	private boolean mExecutingVoice;
	
	private int mRemainingTime;

	private Stage mStage;
	private Match mMatch;
	private User mUser;
	
	/**
	 * Executes a voice action said by another player: shows the response
	 * menus, the envido modal or plays the card, depending on the action.<br>
	 * 
	 * @param action the message holding the action
	 */
	private void executeOpponentVoiceAction(final ActionMessage action) {
		// Runs on the caller's thread; the menu and turn work for truco and envido is deferred
		// onto the stage so it starts after the spoken voice, while mExecutingVoice only covers
		// this synchronous part and is reset in the finally block even when a branch returns
		// early.
		final TrucoAction trucoAction = action.trucoAction;
		mDelayMessage = false;
		mExecutingVoice = true;
		try {
			/*
			 * Add the truco action to the queue.
			 */
			if (Tools.isMultiplayer2vs2(mMatch.mode)) {
				// When this device is host and the current player is a bot, the action is already
				// in the queue, so only the talker is recorded here to avoid queueing it twice.
				if (mMatch.iAmHost && mMatch.getCurrentPlayer().bot) {
					// DO not add this action. I am host and current user is a bot,
					// already been added in playCPU().
					LogUtil.i("DO not add this action. I am host and current user is a bot, already been added in playCPU().");
					mMatch.latestTalker =  mMatch.getCurrentPlayer();
				} else {
					mMatch.trucoActions.add(trucoAction);
				}
			}

			/*
			 * Send the action to the other players.
			 */
			if (!mMatch.avoidCpuPlay() && Tools.isMultiplayer2vs2(mMatch.mode)) {
				JSONObject jo = JSONUtils.getObject(MessageType.GAME,
						trucoAction.toString());
				try {
					jo.put("from", mMatch.getCurrentPlayer().profile.emailId);
					if (mMatch.getCurrentPlayer().bot) {
						jo.put("bot", "true");
						LogUtil.i("-------------- SENDING ACTIONBOT MESSAGE: "
								+ trucoAction);
						// The first bot message in a run is sent straight away and later
						// consecutive ones are queued with a delay, so several bot voices do not
						// arrive at once.
						if (mBotMsg) {
							addDelayedMessage(jo);
						} else {
							LogUtil.i("JSON: " + jo);
							sendRoomMessage(jo);
						}
						mBotMsg = true;
					} else {
						sendRoomMessage(jo);
					}
				} catch (Exception e) {
				}
			} else {
				mBotMsg = false;
			}

			mMatch.lastActionUser = mMatch.getCurrentPlayer();
			LogUtil.i("ExecuteOpponentVoiceAction: " + trucoAction);
			switch (trucoAction) {
			case TRUCO:
			case RETRUCO:
			case VALECUATRO: {
				// A zero voice length still waits 100 ms, so the response menu never appears in
				// the same frame as the call.
				long delay = mVoiceLength == 0 ? 100 : mVoiceLength;
				RunnableAction r = Actions.run(new Runnable() {
					@Override
					public void run() {
						// Partner hints follow only the first TRUCO, not RETRUCO or VALECUATRO; in
						// 2vs2 multiplayer they come only when the partner is a bot.
						if (TrucoAction.TRUCO.equals(trucoAction)) {
							if (!mMatch.avoidCpuPlay()) {
								if (Tools.isMultiplayer2vs2(mMatch.mode)) {
									if (mMatch.getPartner().bot){
										checkForTrucoWarnings();
									}
								} else {
									checkForTrucoWarnings();
								}
							}
						}
						// Only the first raise of the hand sets the starter, so RETRUCO and
						// VALECUATRO keep the original starter.
						if (mMatch.trucoStarter == null
								&& Tools.isMultiplayer2vs2(mMatch.mode)){
							mMatch.trucoStarter = mMatch.latestTalker;
						}
						changeTurnsTruco();

						// Turn ownership is read after changeTurnsTruco(), so the menu or the CPU
						// reply goes to whoever must answer the call.
						if (mUser.equals(mMatch.turnUser)) {
							 LogUtil.i("It's your turn!");
							mResponseMenuBar.show(mMatch);
							mSignMenu.close();
						} else {
							 LogUtil.i("Is CPU turn to respond");
							playCPU();
						}
					}
				});

				mStage.addAction(Actions.sequence(Actions.delay(delay / 1000f),
						r));
			}
				break;
			case NOQUIERO: {
				// A rejection settles pending lie bookkeeping for both envido and truco before
				// deciding which bet was refused.
				mMatch.sumEnvidoLie(mNotificationsBar);
				mMatch.sumTrucoLie(mNotificationsBar);

				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);

				TrucoAction envidoOrFlor = mMatch
						.getLastTrucoEnvidoFlorAction();
				LogUtil.i("getLastTrucoEnvidoFlorAction: " + envidoOrFlor);

				LogUtil.i("Got a NOQUIERO"
						+ " response. Truco Actions here: "
						+ mMatch.trucoActions);

				// The last truco, envido or flor call decides what the NOQUIERO refused; only a
				// refused truco clears the truco starter and scores the truco.
				if (mMatch.isActionEnvido(envidoOrFlor)) {
					doEnvidoCallbackOpponent(null);
				} else if (mMatch.isActionFlor(envidoOrFlor)) {
					doFlorCallbackOpponent(null);
				} else {
					mMatch.trucoStarter = null;
					updateTrucoPoints();
				}
			}
				break;
			case QUIERO: {
				mResponseMenuBar.hide();
				mEnvidoMenuBar.update(mMatch);
				/*
				 * getLastTrucoEnvidoFlorAction() might be ENVIDO or FLOR at
				 * this point.
				 */
				TrucoAction envidoOrFlor = mMatch
						.getLastTrucoEnvidoFlorAction();
				LogUtil.i("getLastTrucoEnvidoFlorAction: " + envidoOrFlor);

				/* If QUIERO answers an envido or flor, show a modal */
				if (mMatch.isActionEnvido(envidoOrFlor)) {
					/* You're recording your lie if you're not an envido winner */
					if (!mMatch.isUserEnvidoWinner()) {
						mMatch.deductEnvidoLie(mNotificationsBar);
					}
					mEnvidoModal.callback = mCallbackEnvidoOpponent;
					mEnvidoModal.show(mMatch, true);
					return;
				}
				if (mMatch.isActionFlor(envidoOrFlor)) {
					mEnvidoModal.callback = mCallbackFlorOpponent;
					mEnvidoModal.show(mMatch, false);
					return;
				}

				/* The TRUCO was accepted */
				mMatch.hasTrucoQuiero = mMatch.getCurrentPlayer();
				// When the opposing side called truco, play resumes from its starter and it is
				// cleared only after playCPU() has read it.
				if (mMatch.opponentStartedTruco()) {
					 LogUtil.i("CPU started the TRUCO. Don't change turns.");
					// Resets the turn timer to 30 for the resumed play.
					mRemainingTime = 30;
					if (mMatch.getPartner().equals(mMatch.turnUser)) {
						mMatch.turnUser = mMatch.trucoStarter;
						mMatch.currentTurn = mMatch
								.getPlayerPosition(mMatch.turnUser);
						updateAvatars();
					}
					playCPU();
					mMatch.trucoStarter = null;
				} else {
					/* Your team started TRUCO, now change turns once the voice ends */
					long elapsedTime = System.currentTimeMillis() - mVoiceTimer;
					long delay = elapsedTime < mVoiceLength ? mVoiceLength
							- elapsedTime : 0;
					RunnableAction r = Actions.run(new Runnable() {
						@Override
						public void run() {
							LogUtil.i("Your team started the TRUCO. Change turns.");
							mMatch.turnUser = mMatch.trucoStarter;
							mMatch.currentTurn = mMatch
									.getPlayerPosition(mMatch.turnUser);
							updateAvatars();
							if (mMatch.getPartner().equals(mMatch.turnUser)) {
								playCPU();
							}
							mMatch.trucoStarter = null;
						}
					});
					mStage.addAction(Actions.sequence(
							Actions.delay(delay / 1000f), r));
				}
			}

				break;
			case FLOR:
			case CONTRA_FLOR:
			case CONTRA_FLOR_AL_RESTO: {
				LogUtil.i("florStarter: " + mMatch.florStarter);
				LogUtil.i("envidoStarter: " + mMatch.envidoStarter);
				// An earlier truco or envido starter takes precedence as the flor starter over
				// whoever is speaking now.
				if (mMatch.trucoStarter != null) {
					// This means that USER said TRUCO first and then it said
					// FLOR.
					LogUtil.i("USER said TRUCO and then CPU said FLOR");
					mMatch.florStarter = mMatch.trucoStarter;
				} else if (mMatch.envidoStarter != null) {
					// This means that USER said ENVIDO first and then it said
					// FLOR.
					LogUtil.i("USER said ENVIDO and then CPU said FLOR");
					mMatch.florStarter = mMatch.envidoStarter;
				} else {
					// With no earlier starter, the first FLOR sets the starter; on the second, the
					// speaker becomes starter only when the partner had flor and the opponents do
					// not.
					if (mMatch.countFlorActions() == 1) {
						mMatch.florStarter = mMatch.getCurrentPlayer();
						LogUtil.i("First time FLOR flor is said.");
						LogUtil.i("florStarter: " + mMatch.florStarter);
					} else if (mMatch.countFlorActions() == 2) {
						if (mMatch.getPartner().hasFlor
								&& !mMatch.opponentsHaveFlor()) {
							LogUtil.i("PARTNER said flor before, and i said flor after.");
							mMatch.florStarter = mMatch.getCurrentPlayer();
						}
					}
				}

				/*
				 * FLOR was said. Check whether it was the partner or an
				 * opponent.
				 */

				boolean isPlayerPartner = mMatch.getCurrentPlayer().equals(
						mMatch.getPartner());
				LogUtil.i("isPlayerPartner: " + isPlayerPartner);

				/*
				 * FLOR goes on ONLY if the other team has flor too.
				 */
				if ((isPlayerPartner && mMatch.opponentsHaveFlor())
						|| (!isPlayerPartner && mMatch.usersHaveFlor())) {

					LogUtil.i("mMatch.opponentsHaveFlor(): "
							+ mMatch.opponentsHaveFlor());
					LogUtil.i("mMatch.usersHaveFlor(): "
							+ mMatch.usersHaveFlor());
					LogUtil.i("mMatch.countFlorActions() : "
							+ mMatch.countFlorActions());
					LogUtil.i("mMatch.getUser().hasFlor : "
							+ mMatch.getUser().hasFlor);
					LogUtil.i("mMatch.getPartner().hasFlor : "
							+ mMatch.getPartner().hasFlor);

					/*
					 * On the first or third FLOR the turn changes; on the
					 * second one the hand continues from the FLOR starter.
					 */
					if (mMatch.countFlorActions() == 1
							|| mMatch.countFlorActions() == 3) {
						changeTurns();
					}
					// Game continues with a restart
					else if (mMatch.countFlorActions() == 2) {
						mMatch.turnUser = mMatch.florStarter;
						mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
						updateAvatars();

						if (!mMatch.getUser().equals(mMatch.turnUser)) {
							playCPU();
						}
					}

					/*
					 * If it's your turn and your team has FLOR, show the FLOR
					 * menu.
					 */
					if (mMatch.isUserTurn()
							&& (mMatch.getUser().hasFlor || mMatch
									.getPartner().hasFlor)) {
						// In 2vs2 multiplayer a flor held only by the partner is shown as a
						// notification and forces the flor option; otherwise it becomes a partner
						// chat message.
						if (mMatch.getPartner().hasFlor) {
							if (Tools.isMultiplayer2vs2(mMatch.mode)) {
								// Tell the user that the partner has flor
								if (!mMatch.getUser().hasFlor) {
									mNotificationsBar
											.accomodateCoordinates();
									mEnvidoMenuBar.forceFlor = true;
									mNotificationsBar.show(
											Tools.getString("partner_has_flor_answer"), 6f);
								}
							} else {
								mMatch.add2vs2Message(Tools
										.getString("partner_has_flor",
												mMatch.getPartner().flor));
							}
						}
						mFlorMenuBar.update(mMatch);
						mResponseMenuBar.show(mMatch);
						mSignMenu.close();
						mFlorMenuBar.show(mMatch);
					}

				}
				// Only one team has FLOR: award its points
				else {
					mRemainingTime = 30;
					mMatch.florWinner = mMatch.getCurrentPlayer();
					// Uncontested flor scores FLOR.winValue and clears all pending envido and
					// truco calls for this hand.
					mMatch.removeAllEnvidos();
					mMatch.removeAllTrucos();

					// Points go to the user when the speaker is the partner, otherwise to player
					// 1; opponent totals are checked first for the end of the match.
					if (isPlayerPartner) {
						mMatch.getUser().points += TrucoAction.FLOR.winValue;
					} else {
						mMatch.getPlayer(1).points += TrucoAction.FLOR.winValue;
					}

					updateViewPoints();
					if (mMatch.getPlayer(1).points >= mMatch.totalPoints) {
						/* The match is over. Show a modal dialog. */
						showEndOfMatch(false);
					} else if (mMatch.getUser().points >= mMatch.totalPoints) {
						showEndOfMatch(true);
					} else {
						// Falls back to the speaker as starter so the turn handoff never reads a
						// null starter; the starter is cleared once play resumes.
						if (mMatch.florStarter == null) {
							mMatch.florStarter = mMatch.getCurrentPlayer();
						}
						mMatch.turnUser = mMatch.florStarter;
						mMatch.currentTurn = mMatch.getPlayerPosition(mMatch.turnUser);
						updateAvatars();

						if (!mMatch.getUser().equals(mMatch.turnUser)) {
							playCPU();
						}
						mMatch.florStarter = null;
					}
				}
			}

				break;
			case ENVIDO:
			case REALENVIDO:
			case FALTAENVIDO: {
				if (Tools.isMultiplayer2vs2(mMatch.mode)) {
					// An envido answering a pending truco takes over the truco starter and cancels
					// the truco calls, because envido is settled before truco.
					if (mMatch.envidoStarter == null
							&& mMatch.trucoStarter != null) {
						LogUtil.i("USER said TRUCO and then OPPONENT said ENVIDO");
						mMatch.envidoStarter = mMatch.trucoStarter;
						mMatch.removeAllTrucos();
						mMatch.trucoStarter = null;
					} else if (mMatch.countEnvidoActions() == 1) {
						LogUtil.i("OPPONENT is the first to say ENVIDO.");
						if (Tools.isMultiplayer2vs2(mMatch.mode)) {
							mMatch.envidoStarter = mMatch.latestTalker;
						} else {
							mMatch.envidoStarter = mMatch.getPlayer(1);
						}
					}
				}
				
				// Same deferral as truco: at least 100 ms, otherwise the voice length in
				// milliseconds.
				long delay = mVoiceLength == 0 ? 100 : mVoiceLength;
				RunnableAction r = Actions.run(new Runnable() {
					@Override
					public void run() {
						LogUtil.i("Showing delayed menu");
						changeTurnsEnvido();
						// Partner envido hints come outside 2vs2 multiplayer, or when this device
						// plays the CPU seats and the speaker is a bot.
						if (!Tools.isMultiplayer2vs2(mMatch.mode) ||
								!mMatch.avoidCpuPlay() && mMatch.getCurrentPlayer().bot) {
							checkForEnvidoWarnings();
						}
						
						if (mMatch.isUserTurn()) {
							LogUtil.i("YOU have to respond the Envido");
							if (mMatch.getPartner().hasFlor
									&& !mMatch.getUser().hasFlor && mMatch.isActionEnvido(trucoAction)) {
								mNotificationsBar.show(Tools.getString("partner_has_flor_answer"), 6f);
								mEnvidoMenuBar.forceFlor = true;
							}
							mEnvidoMenuBar.update(mMatch);
							mResponseMenuBar.show(mMatch);
							mSignMenu.close();
							mEnvidoMenuBar.show(mMatch, true);
						} else {
							LogUtil.i("YOUR PARTNER has to respond the Envido");
							playCPU();
						}
					}
				});

				mStage.addAction(Actions.sequence(
						Actions.delay(delay / 1000f), r));
			}
				break;
			case MAZO: {
				// A fold after a truco call scores the truco; otherwise the folding player's side
				// is scored as a plain fold.
				if (mMatch.isActionTrucoCalled()) {
					updateTrucoPoints();
				} else {
					updateFoldedPoints(mMatch.getCurrentPlayer());
				}
				break;
			}
			// CARD_ONE to CARD_THREE index 0 to 2 of the current player's hand.
			case CARD_ONE: {
				LogUtil.i("Card: "
						+ mMatch.getCurrentPlayer().cards.get(0));
				playOpponentCard(trucoAction, mMatch.getCurrentPlayer().cards.get(0));
				break;
			}
			case CARD_TWO: {
				LogUtil.i("Card: "
						+ mMatch.getCurrentPlayer().cards.get(1));
				playOpponentCard(trucoAction, mMatch.getCurrentPlayer().cards.get(1));
				break;
			}
			case CARD_THREE: {
				LogUtil.i("Card: "
						+ mMatch.getCurrentPlayer().cards.get(2));
				playOpponentCard(trucoAction, mMatch.getCurrentPlayer().cards.get(2));
				break;
			}
			default:
				break;
			}
		} finally {
			mExecutingVoice = false;
		}
	}

	/**
	 * Sends a message from the partner hinting at its truco cards.<br>
	 * Nothing is sent if the partner started the truco or if a player of
	 * your team went to the deck.<br>
	 */
	private void checkForTrucoWarnings() {
		CPU partner = mMatch.getPartner();

		// The partner started the TRUCO. If so, return.
		if (mMatch.trucoStarter != null && mMatch.trucoStarter.equals(partner)) {
			return;
		}

		// Check if the players are mazo
		if (mMatch.getUser().mazo || (mMatch.getPartner().mazo)) {
			return;
		}

		// Phrases take a gendered ending, "a" for a female partner profile and "o" otherwise.
		String genderEnding = partner.profile.gender.equals(Gender.FEMALE.toString()) ? "a"
				: "o";
		String warning = null;
		switch (mMatch.getActualHand()) {
		case 1: {
			// First hand hint by partner.truco: up to 12, 13 to 27, above 30; values 28 to 30 fall
			// to the last branch.
			if (partner.truco <= 12) {
				warning = SpeechUtils
						.getPhrase("raise", genderEnding, 9);
			} else if (partner.truco <= 27) {
				warning = SpeechUtils.getPhrase("puntita", 6);
			} else if (partner.truco > 30) {
				warning = SpeechUtils.getPhrase("not_much", genderEnding, 6);
			} else {
				warning = SpeechUtils.getPhrase("going_yours", 7);
			}
		}
			break;
		case 2:
			// Evaluate the importance of the partner's highest card.
			Card highest = partner.getHighestCard();
			if (partner.checkForImportantCard(highest)) {
				warning = SpeechUtils.getPhrase("good_cards", 8);
			} else if (highest.priority == 5 || highest.priority == 6) {
				warning = SpeechUtils.getPhrase("puntita", 6);
			} else {
				warning = SpeechUtils.getPhrase("going_yours", 7);
			}
			break;
		case 3:
			Card unplayedCard = partner.getFirstUnplayedCard();
			// On the third hand there is no hint when the partner has no unplayed card left.
			if (unplayedCard != null) {
				if (unplayedCard.isOneOfSwords()) {
					warning = Tools.getString("one_swords_left");
				} else if (unplayedCard.isOneOfClubs()) {
					warning = Tools.getString("one_clubs_left");
				} else if (unplayedCard.isImportantSeven()) {
					warning = Tools.getString("tough_seven_left");
				} else if (unplayedCard.priority > 8) {
					warning = SpeechUtils.getPhrase("not_much", genderEnding, 6);
				} else {
					warning = Tools.getString("card_left", unplayedCard.rank.text);
				}
			}
			break;
		default:
			break;
		}
		
		if (warning != null){
			mMatch.add2vs2Message(warning, mMatch.getPartner());
		}
	}

	/**
	 * Sends the partner's envido hint only for the first envido call, with no flor said, no fold
	 * on your team, an opponent seat (player 1 or 3) as starter and the partner not being hand.
	 */
	private void checkForEnvidoWarnings() {
		// Check this is the only ENVIDO event on this particular state of
		// the match
		if (mMatch.countEnvidoActions() > 1) {
			return;
		}

		// Check if the players are mazo
		if (mMatch.getUser().mazo || (mMatch.getPartner().mazo)) {
			return;
		}

		// Only when an opponent started the ENVIDO and the partner isn't hand.
		User partner = mMatch.getPartner();
		if (mMatch.envidoStarter != null && mMatch.countFlorActions() == 0
				&& (mMatch.envidoStarter.equals(mMatch.getPlayer(1)) || mMatch.envidoStarter
						.equals(mMatch.getPlayer(3)))
				&& !mMatch.getHandUser().equals(partner)) {
			LogUtil.i("****  CPU SENDING ENVIDO message");
			String genderEnding = partner.profile.gender.equals(Gender.FEMALE
					.toString()) ? "a" : "o";
			String warning = "";

			// Thresholds on partner.envido: below 25, 25 to 29, 30 to 33; above 33 the message
			// text stays empty.
			if (partner.envido < 25) {
				warning = SpeechUtils.getPhrase("going_yours_envido",
						genderEnding, 7);
			} else if (partner.envido < 30) {
				warning = SpeechUtils.getPhrase("puntita", 6);
			} else if (partner.envido <= 33) {
				warning = SpeechUtils.getPhrase("raise_envido",
						genderEnding, 8);
			}

			mMatch.add2vs2Message(warning, partner);
		}
		else {
			LogUtil.i("Ignore CPU envido message");
		}
	}

}
