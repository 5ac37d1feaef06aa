package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.Opponent;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.CardSprite;
import com.lordalin.truco.ui.SmokeActor;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;
import java.util.ArrayList;
import java.util.TimerTask;

public class GameplayScreen extends BaseScreen implements InputProcessor {

    public static float BASE_SCALE = 1f;
    public static float CARDS_SCALE = 1f;
    public static float CARDS_TABLE_SCALE = 0.65f;
	
	public static boolean INIT_OREJEO;
	public static float INITIAL_Y_CARD_ONE;
	public static float INITIAL_X_CARD_ONE;
    public static float INITIAL_Y_CARD_TWO;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_Y_CARD_THREE;
    public static float INITIAL_X_CARD_THREE;
	
	private User mUser;
	private User mOpponent;
	private Match mMatch;
	private Hand mHand;
	private Image mTableImage;
	private float mTableX;
    private float mTableY;
	private Notes mNotes;
	private boolean mIsLandscape;
	private SmokeActor mSmokeActor;
	private Opponent mOpponentImage;
	private Stage mStage;
	private Group GROUP_CARDS;
	private ArrayList<ImageCard> mOpponentImageCards;
	private boolean mRematchCancelled;
	private int mTimesPaused;
	protected boolean mInterAd; 
	private BaseMenu mBaseMenuBar;
	private FlorMenuBar mFlorMenuBar;
	private ResponseMenuBar mResponseMenuBar;
	private ImageCard mCardUserOne;
	private ImageCard mCardUserTwo;
	private ImageCard mCardUserThree;
	private GenericModal mGenericModal;

    /**
     * Cheat penalty: reduces user points in half and shows a modal.
     */
    private void reducePointsInHalf() {
        // Track cheat
        ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "Cheat", "Points reduced in half");

        // Apply cheat
        mUser.profile.multiplayerTotalPts = mUser.profile.multiplayerTotalPts / 2;
        // Integer division rounds down, so an odd total loses the half point: 7 becomes 3. The
        // halved value is saved both locally and in Redis.
        LogUtil.i("Points reduced in half: " + mUser.profile.multiplayerTotalPts);
        mUser.profile.saveLocal();
        mUser.profile.saveInRedis();

        // Inform user
        mGenericModal.positiveCallback = null;
        // The shared modal's positive callback is cleared first so that pressing OK runs no
        // callback left from an earlier use.
        mGenericModal.show(Tools.getString("modal_security_executed_title"),
                Tools.getString("modal_security_executed_body"),
                Tools.getString("ok"));
    }

    private long showEnvidoCards(long delay) {
        boolean areEnvidoCardsShown = mMatch.areEnvidoCardsShown();
        // Show envido cards if CPU wins envido or if CPU has FLOR and FLOR was talked
        if (((mMatch.isEnvidoPlayedAndWanted() && !mMatch.isUserEnvidoWinner() && !areEnvidoCardsShown) ||
                (mOpponent.hasFlor && mMatch.isActionTalked(TrucoAction.FLOR))) &&
                !mMatch.opponentAbandoned && !mMatch.userAbandoned) {
            TalkMessage cpuTalk;
            if (mMatch.isActionTalked(TrucoAction.FLOR))
                cpuTalk = new TalkMessage(3.0f, CasualAction.SHOW_CARDS_FLOR, mMatch.mode);
            else cpuTalk = new TalkMessage(3.0f, CasualAction.SHOW_CARDS_ENVIDO, mOpponent.envido);

            mOpponent.messages.add(new DelayMessage(1.0f));
            mOpponent.messages.add(cpuTalk);
            mOpponent.messages.add(new DelayMessage(1.0f));

            // Each call creates a new Timer. Its task runs on the timer thread, so the card
            // placement is posted back to the render thread with postRunnable before it touches
            // the stage.
            java.util.Timer timer = new java.util.Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            int handPos = mMatch.getActualHand();

                            for (Card card : mOpponent.cards) {
                                // Only envido cards that have not yet been played are revealed.
                                // Placing a card sets its playedInHand, so it is not revealed
                                // twice.
                                if (card.isPartOfEnvido && card.playedInHand == 0) {
                                    // If the opponent already has a card at this hand position,
                                    // that slot is skipped. Each envido card placed then takes the
                                    // next slot.
                                    if (mOpponent.getHandCard(handPos) != null) handPos++; // In case there's already a card thrown, add one more
                                    placeOpponentCardInTable(handPos, card);
                                    handPos++;
                                }
                            }
                        }
                    });
                }
            }, 1000);
            // When the cards are shown, this fixed 4 replaces the caller's delay. The queued
            // opponent messages add up to 1 + 3 + 1 seconds.
            return 4;
        }
        return delay;
    }

	protected void doEndOfMatchCallback() {
		SoundsPlayer.getInstance().playGameplayMusic();
		mRematchCancelled = false;
		mInterAd = false;
		mTimesPaused = 0;
		// Match state is reset before dealing, so cleanAndDeal starts from fresh counters.
		mNotes.init();
		mSmokeActor.turnOn();
		mMatch.initMatch();
		updateViewPoints();
		cleanAndDeal();

		// Remove saved game
		Tools.removeSavedGame();
		
		// Reload profile if REDIS mode
		if(Tools.isRedis(mMatch.mode)) {
			// The local profile is reloaded so the logged totals reflect the match just saved.
			mUser.profile = Profile.getProfile();
			
			LogUtil.i("*************** ---------------------- ********************");
			LogUtil.i("USER PLAYED: " + mUser.profile.multiplayerTotalPlayed);
			LogUtil.i("USER POINTS: " + mUser.profile.multiplayerTotalPts);
			
			// Reload opponent profile
			new Thread(){
				@Override
				public void run() {
					String strProfile = JedisService.getProfile(mOpponent.profile.emailId);
                    try {
                        mOpponent.profile = Profile.toProfile(strProfile);
                        LogUtil.i("OPPONENT PLAYED: "+ mOpponent.profile.multiplayerTotalPlayed);
                        LogUtil.i("OPPONENT WON: "+ mOpponent.profile.multiplayerTotalWon);
                    } catch (Exception e) {
                        ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.GAMEPLAY.toString(), "ERRORS", ", version: " + ScreenManager.getPlatformUtils().getVersionCode() + " , doEndOfMatchCallback failed, Opponent profile is: " + strProfile + ", exception is: " + e);
                    }
				};
			}.start();
		}
		
	}
	
	private void cleanAndDeal() {
		try {
			MoveToAction moveCardOne;
			if(mUser.getCardFromRegion(mCardUserOne.getGroup()).playedInHand == 0) {
				// An unplayed card slides straight down off screen; card one also drops 50 extra
				// screen pixels. A played card slides left by one and a half card widths instead.
				moveCardOne = Actions.moveTo(mCardUserOne.getX(), -(mCardUserOne.getHeight() * CARDS_SCALE) - Tools.getScreenPixels(50), 0.3f);
			} else {
				// Move to the Left
				moveCardOne = Actions.moveTo(-(mCardUserOne.getWidth() * CARDS_SCALE)*1.5f, mCardUserOne.getY(), 0.3f);
			}
			
			MoveToAction moveCardTwo;
			if(mUser.getCardFromRegion(mCardUserTwo.getGroup()).playedInHand == 0) {
				moveCardTwo = Actions.moveTo(mCardUserTwo.getX(), -(mCardUserTwo.getHeight() * CARDS_SCALE), 0.3f);
			} else {
				// Move to the Left
				moveCardTwo = Actions.moveTo(-(mCardUserTwo.getWidth() * CARDS_SCALE)*1.5f, mCardUserTwo.getY(), 0.3f);
			}

			MoveToAction moveCardTre;
			if(mUser.getCardFromRegion(mCardUserThree.getGroup()).playedInHand == 0) {
				moveCardTre = Actions.moveTo(mCardUserThree.getX(), -(mCardUserThree.getHeight() * CARDS_SCALE), 0.3f);
			} else {
				moveCardTre = Actions.moveTo(-(mCardUserThree.getWidth() * CARDS_SCALE)*1.5f, mCardUserThree.getY(), 0.3f);
			}

			// With the initial orejeo active, cards one and two are rotated back to 0 while they
			// leave. Card three is never rotated here.
			if(INIT_OREJEO) {
				mCardUserOne.addAction(Actions.parallel(moveCardOne, Actions.rotateTo(0f, 0.3f)));
				mCardUserTwo.addAction(Actions.parallel(moveCardTwo, Actions.rotateTo(0f, 0.3f)));
			} else {
				mCardUserOne.addAction(moveCardOne);
				mCardUserTwo.addAction(moveCardTwo);
			}
			Runnable returnRunnable = new Runnable(){
				@Override
				public void run() {
					Deck.returnCards(mMatch.users);
					if(mOpponentImage != null) mOpponentImage.init();
					mCardUserOne.remove(); mCardUserTwo.remove(); mCardUserThree.remove();
					deal();
				}
			};
			RunnableAction actionRunnable = Actions.run(returnRunnable);
			// Only card three's sequence triggers the return-and-deal runnable. It waits 0.3 s of
			// movement plus 0.5 s, so all cards finish moving (0.3 s each) before they are removed
			// and dealt again.
			Action seqAction = Actions.sequence(moveCardTre, Actions.delay(0.5f), actionRunnable);
			mCardUserThree.addAction(seqAction);
            for(ImageCard card: mOpponentImageCards) {
                // Opponent table cards leave by the same offset as user card one and are then
                // removed from the stage.
                card.addAction(Actions.sequence(Actions.moveTo(-(mCardUserOne.getWidth() * CARDS_SCALE)*1.5f, card.getY(), 0.3f), Actions.removeActor()));
            }
			
			if(mMatch.isUserHand()) {
				Image deckOpponent = (Image) mStage.getRoot().findActor("deck_opponent");

				// Without the opponent deck actor, the screen closes and the menu bars, hand and
				// opponent image below are never hidden.
				if(deckOpponent == null) {
					closeScreen();
					return;
				}

				deckOpponent.addAction(Actions.sequence(Actions.moveTo(-deckOpponent.getWidth(), deckOpponent.getY(), 0.2f), Actions.removeActor()));
			} else {
				Image deckUser = (Image) mStage.getRoot().findActor("deck_user");
				if(deckUser != null) deckUser.addAction(Actions.sequence(Actions.moveTo(mStage.getWidth() + deckUser.getWidth()*BASE_SCALE, deckUser.getY(), 0.2f), Actions.removeActor()));
			}
			
			hideMessageView();
            mBaseMenuBar.hide();
			mFlorMenuBar.hide(mMatch);
			mResponseMenuBar.hideFromScreen();
			mHand.hide();
			if(mOpponentImage != null) mOpponentImage.hide();
		} catch(Exception e) {
			treatUnreturnableError(e);
		}
	}
	private void updateTrucoPoints() {
		LogUtil.i("Updating TRUCO points.");

		// Compared by TrucoAction ordinal
		switch(mMatch.getLastNonCardAction().ordinal()) {
		case 7:
		case 17:
			break;

		case 6:
			LogUtil.i("Answer to TRUCO is QUIERO. Wait to end of round to sum Truco points.");
			updateViewPoints();
			return;
		default:
			updateViewPoints();
			return;
		}

		int trucoPoints = 0;
		try {
			trucoPoints = mMatch.getTrucoPoints();
		} catch(Exception e) {
			treatUnreturnableError(e);
			return;
		}

		mMatch.updatePlayersTrucoPoints(trucoPoints);
		
		// The opponent is checked first, so if both players reach the total in the same update,
		// the opponent wins the match.
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		} else showEndOfRound();
		updateViewPoints();
	}
	
	private void updateFlorPoints() {
		int florPoints = mMatch.getFlorPoints();
		// Unlike truco scoring, reaching no total here does not end the round. Play continues
		// after flor points are added.
		mMatch.updatePlayersFlorPoints(florPoints);
		updateViewPoints();
		
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		}
	}
	
	private void updateEnvidoPoints() {
		LogUtil.i("updateEnvidoPoints()");
		
		int envidoPoints = 0;
		try {
			envidoPoints = mMatch.getEnvidoPoints();
		} catch(Exception e) {
			treatUnreturnableError(e);
			return;
		}

		// As with flor, envido points never close the round; only reaching the match total ends
		// anything.
		mMatch.updatePlayersEnvidoPoints(envidoPoints);
		updateViewPoints();
		
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		}
	}
	
	private void updateEndOfRoundPoints() {
		if(!mMatch.isActionTrucoCalled()) {
			// Without a truco call the round is worth one point to its winner.
			if(mMatch.userHasWon()) mUser.points++;
			else										mOpponent.points++;
			
			LogUtil.i("TRUCO wasn't talked.");
		} else {
			int trucoPoints = 0;
			try {
				trucoPoints = mMatch.getTrucoPoints();
			} catch(Exception e) {
				treatUnreturnableError(e);
				return;
			}
			
			mMatch.updatePlayersTrucoPoints(trucoPoints);
			
		}
		updateViewPoints();
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		} else showEndOfRound();
	}
	
	private void updateFoldedPoints(User user) {
		if(mMatch.isUser(user)) {
			LogUtil.i("USER FOLDED.");
			// If user is hand and it is first hand and envido wasnt sung and not flor played, opp gets two
			if(mMatch.isUserHand() && mMatch.getActualHand() == 1 &&
					 !mMatch.isEnvidoPlayed() && !mMatch.isActionTalked(TrucoAction.FLOR))
				mOpponent.points += 2;
			else
				mOpponent.points++;
			
		} else {
			LogUtil.i("CPU FOLDED.");
			// If opponent is hand and it is first hand and envido wasnt sung and not flor, user gets two
			if(mMatch.isOpponentHand() && mMatch.getActualHand() == 1 &&
					 !mMatch.isEnvidoPlayed() && !mMatch.isActionTalked(TrucoAction.FLOR))
				mUser.points += 2;
			else
				mUser.points++;
		}
		
		updateViewPoints();
		if(mOpponent.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(false);
		} else if(mUser.points >= mMatch.totalPoints) {
			mMatch.penalizeOpp = true;
			showEndOfMatch(true);
		} else showEndOfRound();
	}

	protected void placeCardInOriginalPosition(Actor card) {
		// Any name other than the three card names leaves the card where it is. A card with no
		// name throws here.
		if(card.getName().equals("card_one"))
			card.addAction(Actions.moveTo(INITIAL_X_CARD_ONE, INITIAL_Y_CARD_ONE, 0.2f));

		else if(card.getName().equals("card_two"))
			card.addAction(Actions.moveTo(INITIAL_X_CARD_TWO, INITIAL_Y_CARD_TWO, 0.2f));

		else if(card.getName().equals("card_three"))
			card.addAction(Actions.moveTo(INITIAL_X_CARD_THREE, INITIAL_Y_CARD_THREE, 0.2f));

	}

	protected void playFx(String rawFileName) {
		SoundsPlayer.getInstance().playSound(rawFileName);
	}
	
	protected void stopFx(String rawFile) {
		SoundsPlayer.getInstance().stopSound(rawFile);
	}
	
	private void placeOpponentCardInTable(int playedInHand, final Card playedCPUCard) {
		placeOpponentCardInTable(playedInHand, playedCPUCard, true);
	}

	/**
	 * Place opponent card on table
	 * @param playedInHand
	 * @param playedCPUCard
	 * @param audio
	 */
	private void placeOpponentCardInTable(int playedInHand, final Card playedCPUCard, final boolean audio) {
		// Add CPU card to cards thrown if it is NT mode (order matters)
		if(Tools.isNationalTour(mMatch.mode)) mMatch.cardsThrownOpponent.add(playedCPUCard.toString());

		ImageCard imageCard = new ImageCard(GROUP_CARDS, playedCPUCard.region);
		imageCard.setDrawable(new SpriteDrawable(new CardSprite(playedCPUCard.region, playedInHand)));
		imageCard.setName("Image cpu card");

		Action move = null;

		float cardGapX;
		float cardGapX2;
		if(mIsLandscape) {
			cardGapX = Tools.getScreenPixels(50);
			cardGapX2 = Tools.getScreenPixels(30);
		} else {
			cardGapX = Tools.getScreenPixels(10);
			cardGapX2 = Tools.getScreenPixels(0);
		}

		float INITIAL_X = mTableImage.getX() + (mTableImage.getWidth() / 2) * CARDS_TABLE_SCALE;

		switch(playedInHand) {
		case 1:
			// The card starts just above the top edge of the stage and slides down onto the table.
			imageCard.setPosition(INITIAL_X, mStage.getHeight() + imageCard.getHeight() * CARDS_TABLE_SCALE);

			move = Actions.moveTo(mTableX + Tools.getScreenPixels(10), mTableY + Tools.getScreenPixels(100), 0.3f);

			if(mOpponentImage != null) mOpponentImage.hideCardOne();

			if(mUser.getHandCard(1) != null) {
				// Lower or equal priority puts the opponent card in front of the user's card for
				// that hand; otherwise it goes behind.
				if(playedCPUCard.priority.intValue() <= mUser.getHandCard(1).priority.intValue()) imageCard.getGroup().toFront();
				else 																																				imageCard.getGroup().toBack();
			}
			
			break;
		case 2:
			imageCard.setPosition(INITIAL_X, mStage.getHeight() + imageCard.getHeight() * CARDS_TABLE_SCALE);
			move = Actions.moveTo(imageCard.getX() + cardGapX, mTableY + Tools.getScreenPixels(100), 0.3f);

			if(mOpponentImage != null) mOpponentImage.hideCardTwo();

			if(mUser.getHandCard(2) != null) {
				if(playedCPUCard.priority.intValue() <= mUser.getHandCard(2).priority.intValue()) {
					// This tie on the second card is broken by comparing the first-hand cards.
					// Both players must have a first-hand card here, or getHandCard(1) returns
					// null.
					if(playedCPUCard.priority == mUser.getHandCard(2).priority && mUser.getHandCard(1).priority.intValue() < mOpponent.getHandCard(1).priority
							.intValue()) {
						imageCard.getGroup().toBack();
					} else {
						imageCard.getGroup().toFront();
					}
				} else imageCard.getGroup().toBack();
			}

			break;
		case 3:
			float cardGapXX = cardGapX2;
			// When the second table card sits exactly at the starting X in landscape, an extra 40
			// screen pixels stop the third card from overlapping it. This step and the move below
			// read index 1, so the list must already hold at least two opponent table cards.
			if(INITIAL_X == mOpponentImageCards.get(1).getX() && mIsLandscape) {
				cardGapXX += Tools.getScreenPixels(40);
			}

			imageCard.setPosition(INITIAL_X, mStage.getHeight() + imageCard.getHeight() * CARDS_TABLE_SCALE);

			move = Actions.moveTo(mOpponentImageCards.get(1).getX() + mOpponentImageCards.get(1).getWidth() * CARDS_TABLE_SCALE + Tools.getScreenPixels(20) + cardGapXX,
					mTableY + Tools.getScreenPixels(100), 0.3f);

			if(mUser.getHandCard(3) != null) {
				if(playedCPUCard.priority.intValue() < mUser.getHandCard(3).priority.intValue()) imageCard.getGroup().toFront();
				else {
					// This is the same tie rule as the second hand but mirrored. The opponent's
					// card goes in front only when its first-hand card has the lower priority.
					if(playedCPUCard.priority == mUser.getHandCard(3).priority && mOpponent.getHandCard(1).priority.intValue() < mUser.getHandCard(1).priority
							.intValue()) {
						imageCard.getGroup().toFront();
					} else {
						imageCard.getGroup().toBack();
					}
				}
			}

			if(mOpponentImage != null) mOpponentImage.hideCardThree();

			break;
		}

		// Put back user cards
		if(!mUser.cards.get(0).isPlayed()) 	mCardUserOne.toFront();
		if(!mUser.cards.get(1).isPlayed())  mCardUserTwo.toFront();
		if(!mUser.cards.get(2).isPlayed())  mCardUserThree.toFront();
		mHand.toFront();

		// Move
		Action animate = Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE * 0.9f, CARDS_TABLE_SCALE * 0.9f, 0.3f), move);
		Action sequence = Actions.sequence(animate, Actions.run(new Runnable() {
			@Override
			public void run() {
				if(audio) {
					if(CardUtils.isImportantCard(playedCPUCard)) {
						playFx(playedCPUCard.rank.toString().toLowerCase()+"_"+playedCPUCard.suit.toString().toLowerCase());
					} else if(CardUtils.isMiddleImportantCard(playedCPUCard)) {
						playFx("card_special");
					} else {
						playFx("card_regular");
					}
				}
			}

		}));
		imageCard.addAction(sequence);
		// This is set after the animation is queued. Callers that check playedInHand == 0, such as
		// the envido reveal, treat the card as played from here on.
		playedCPUCard.playedInHand = playedInHand;
		mOpponentImageCards.add(imageCard);
	}
	
	protected void placeUserCardInTable(Group groupCard) {
		placeUserCardInTable(groupCard, true, -1);
	}
	
}
