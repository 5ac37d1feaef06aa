package com.lordalin.trucolite.model;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.lordalin.trucolite.enums.CardRank;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.enums.DialogType;
import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.menu.MenuEngine;
import com.lordalin.trucolite.utils.CPUEnvidoChecker;
import com.lordalin.trucolite.utils.CPUFlorChecker;
import com.lordalin.trucolite.utils.CPUTrucoChecker;
import com.lordalin.trucolite.utils.CardUtils;
import com.lordalin.trucolite.utils.GameUtils;
import com.lordalin.trucolite.utils.TalkUtils;
import com.lordalin.trucolite.utils.TrucoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class Game {

	private static final int HANDS = 3;

	private Player playerOne;
	private Player playerTwo;
	private boolean blocked;
	private Player gamePlayer;
	private Player turnPlayer;
	private Player trucoWinner;
	private Player handPlayer;
	private Player trucoStarter;
	private Player envidoStarter;
	private Player faltaEnvidoWinner;
	private Card lastCardPlayed;
	private boolean envidoBlocked;
	private boolean florBlocked;
	private List<Player> handsWinner;
	private Deck deck;
	public DialogType dialogType;
	private TalkAction talkAction;
	private Card[][] playedCards = new Card[HANDS][2];
	private List<TalkAction> talkedActions;
	public boolean soundsFlag;
	// FLOR
	private boolean withFlor;
	private Player florStarter;
	private Player hasTrucoQuiero;

	public CheckerThread thread = new CheckerThread();
	private MenuEngine menuEngine;
	public MediaPlayer cardSound;
	public boolean withSounds;
	public View ad;
	private boolean delay;
	private boolean isNumberOneWithWin;
	public boolean worldTourMode;
	
	private int cpuRank;
	
	/**
	 * The default Handler binds to the Looper of the thread that builds the Game. The checker
	 * thread can then send 0 to show the ad and 1 to hide it, and both run on that Looper's
	 * thread.
	 */
	private final Handler adHandler = new Handler() {
		@Override
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case 0:
				TrucoUtils.showAd(ad);
				break;
			case 1:
				TrucoUtils.hideAd(ad);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param deck
	 *            the deck
	 * @param playerOne
	 *            user
	 * @param playerTwo
	 *            computer player
	 */
	public Game(Deck deck, Player playerOne, Player playerTwo) {
		// The deck must be set before initGame deals from it. The thread starts only after the
		// first deal, so it never sees an undealt game.
		this.deck = deck;
		initGame(playerOne, playerTwo);
		thread.setName("Checker thread #" + thread.getId());
		thread.start();
	}

	/**
	 * Initializes a new match, resetting the points of both players.
	 * 
	 * @param playerOne
	 *            user
	 * @param playerTwo
	 *            computer player
	 */
	public synchronized void initMatch(Player playerOne, Player playerTwo) {
		// Clearing gamePlayer makes the new match start with playerOne, as in the first game.
		gamePlayer = null;
		initGame(playerOne, playerTwo);
		this.playerOne.setPoints(0);
		this.playerTwo.setPoints(0);
		this.playerTwo.setMessage(null);
	}

	/**
	 * Initialize the game.
	 * 
	 * @param playerOne
	 * @param playerTwo
	 */
	public synchronized void initGame(Player playerOne, Player playerTwo) {
		// game
		if (gamePlayer == null) {
			// The first game of a match goes to playerOne, and after that the first player
			// alternates each game.
			gamePlayer = playerOne;
		} else {
			gamePlayer = gamePlayer.equals(playerOne) ? playerTwo : playerOne;
		}
		dialogType = null;
		this.playerOne = playerOne;
		this.playerTwo = playerTwo;
		trucoWinner = null;
		faltaEnvidoWinner = null;
		soundsFlag = true;
		trucoStarter = null;
		envidoStarter = null;
		turnPlayer = gamePlayer;
		handPlayer = gamePlayer;
		envidoBlocked = false;
		florBlocked = false;
		delay = false;

		talkedActions = new ArrayList<TalkAction>();
		talkAction = TalkAction.GAME;
		this.playerOne.setHandOneCard(null);
		this.playerOne.setHandTwoCard(null);
		this.playerOne.setHandThreeCard(null);
		this.playerTwo.setHandOneCard(null);
		this.playerTwo.setHandTwoCard(null);
		this.playerTwo.setHandThreeCard(null);

		// cards
		returnPlayerCards();
		this.playedCards = new Card[HANDS][2];
		// Cards alternate one to each player for three rounds.
		for (int i = 0; i < HANDS; i++) {
			giveCardToPlayer(this.playerOne);
			giveCardToPlayer(this.playerTwo);
		}
		// playerTwo must be a CpuPlayer; any other Player fails this cast.
		CpuPlayer cpu = (CpuPlayer) this.playerTwo;
		cpu.calculateTruco(); // the luck check judges the cards just dealt
		// This can redeal the CPU hand, so the envido and truco values below must be computed
		// after it.
		analizeIfCardsAreGood(cpu);
		cpu.setPossibleUserCards(new ArrayList<Card>());

		this.playerOne.calculateEnvido(withFlor);
		this.playerTwo.calculateEnvido(withFlor);
		Log.i("CARTAS PC: ", playerTwo.getCards().toString());
		Log.i("ENVIDO: ", String.valueOf(playerTwo.getEnvido()));
		this.playerOne.calculateTruco();
		this.playerTwo.calculateTruco();
		this.playerOne.setHasFlor(withFlor);
		this.playerTwo.setHasFlor(withFlor);

		// Dealt card 0 is drawn rightmost at 230 dip and card 2 leftmost at 60 dip.
		Card userCardOne = playerOne.getCards().get(0);
		Card userCardTwo = playerOne.getCards().get(1);
		Card userCardThree = playerOne.getCards().get(2);

		userCardThree.setX(TrucoUtils.dipToPixel(60));
		userCardThree.setY(TrucoUtils.dipToPixel(300));
		userCardTwo.setX(TrucoUtils.dipToPixel(140));
		userCardTwo.setY(TrucoUtils.dipToPixel(300));
		userCardOne.setX(TrucoUtils.dipToPixel(230));
		userCardOne.setY(TrucoUtils.dipToPixel(300));

		// The user's played-card slots hold the dealt cards with their positions; the CPU's slots
		// stay empty until it plays.
		this.playerOne.setPlayedCardOne(userCardOne);
		this.playerOne.setPlayedCardTwo(userCardTwo);
		this.playerOne.setPlayedCardThree(userCardThree);

		this.playerTwo.setPlayedCardOne(null);
		this.playerTwo.setPlayedCardTwo(null);
		this.playerTwo.setPlayedCardThree(null);

		lastCardPlayed = null;
		handsWinner = new ArrayList<Player>();
	}

	/**
	 * Check if the cards of the computer are good and have chances to win the
	 * game
	 * 
	 * @param cpu
	 *            the CPU
	 */
	public void analizeIfCardsAreGood(CpuPlayer cpu) {
		// With a chance of getLuck() percent (rnd is 0 to 99, so luck 0 never triggers), a CPU
		// hand whose truco value is above 27 is returned to the deck and redealt. Each recursive
		// call rolls again. With luck 100 or more it repeats until the truco value is at most 27,
		// and the returned cards can be dealt back.
		int luckTrucoNumber = 27;
		int rnd = new Random().nextInt(100);
		if (rnd < cpu.getLuck()) {
			if (cpu.getTruco() > luckTrucoNumber) {
				returnCpuCards();
				for (int i = 0; i < HANDS; i++) {
					giveCardToPlayer(cpu);
				}
				cpu.calculateTruco();
				if (cpu.getTruco() > luckTrucoNumber) {
					analizeIfCardsAreGood(cpu);
				}
			}
		}
	}

	/**
	 * Return all the cards to deck
	 */
	public synchronized void returnPlayerCards() {
		// Bitmaps are cleared before the cards go back, and both players get new empty lists.
		List<Card> deck = this.deck.getCards();
		List<Card> playerOneCards = playerOne.getCards();
		List<Card> playerTeoCards = playerTwo.getCards();
		for (Card card : playerOneCards) {
			card.setSmallBitmap(null);
			card.setLargeBitmap(null);
			deck.add(card);
		}
		for (Card card : playerTeoCards) {
			card.setSmallBitmap(null);
			card.setLargeBitmap(null);
			deck.add(card);
		}
		playerOne.setCards(new ArrayList<Card>());
		playerTwo.setCards(new ArrayList<Card>());
	}

	/**
	 * Returns all the cards to deck from CPU
	 */
	public synchronized void returnCpuCards() {
		List<Card> deck = this.deck.getCards();
		List<Card> playerTeoCards = playerTwo.getCards();
		for (Card card : playerTeoCards) {
			card.setSmallBitmap(null);
			card.setLargeBitmap(null);
			deck.add(card);
		}
		playerTwo.setCards(new ArrayList<Card>());
	}

	/**
	 * Gives a random card to player
	 * 
	 * @param player
	 */
	private synchronized void giveCardToPlayer(Player player) {
		// nextInt throws when the deck is empty. The card is removed from the deck as it is handed
		// out, so it is never held twice.
		List<Card> cards = deck.getCards();
		Random rnd = new Random();
		int noRnd = rnd.nextInt(cards.size());
		Card card = cards.get(noRnd);
		card.setPlayed(false);
		player.getCards().add(card);
		cards.remove(noRnd);
	}

	/**
	 * Checks the hand winner
	 * 
	 * @param cardOne
	 *            card one
	 * @param cardTwo
	 *            card two
	 * @return the hand winner player, null in case of a draw
	 */
	public synchronized Player checkHandWinner(Card cardOne, Card cardTwo) {
		// A lower priority value wins. On equal priority winnerCard stays null, so neither hand
		// contains it and null is recorded as a draw. Any exception returns null like a draw, and
		// whether the hand was recorded depends on where it failed.
		Player player = null;
		try {
			Card winnerCard = null;
			if (cardOne.getPriority() < cardTwo.getPriority()) {
				winnerCard = cardOne;
			} else if (cardOne.getPriority() > cardTwo.getPriority()) {
				winnerCard = cardTwo;
			} else { // tie
				winnerCard = null;
			}

			// The winner is found by whose hand still holds the card, so this must come before the
			// cards are removed below.
			if (playerOne.getCards().contains(winnerCard)) {
				handsWinner.add(playerOne);
				player = playerOne;
			} else if (playerTwo.getCards().contains(winnerCard)) {
				handsWinner.add(playerTwo);
				player = playerTwo;
			} else {
				handsWinner.add(null);
			}
			// Both cards are taken from whichever hand holds them and go back to the deck, so each
			// card lives in exactly one list.
			playerOne.getCards().remove(cardOne);
			playerOne.getCards().remove(cardTwo);
			playerTwo.getCards().remove(cardOne);
			playerTwo.getCards().remove(cardTwo);
			deck.getCards().add(cardOne);
			deck.getCards().add(cardTwo);
		} catch (Exception e) {
			return null;
		}
		return player;
	}

	/**
	 * @return the game winner, null for undefined or tie
	 */
	public synchronized Player checkGameWinner() {
		// Once the match is decided this returns null, so the checker thread never adds game
		// points on top of a finished match.
		if (checkMatchWinner()) {
			return null;
		}
		int playerOneWins = 0;
		int playerTwoWins = 0;
		for (Player handWinner : handsWinner) {
			if (playerOne.equals(handWinner)) {
				playerOneWins += 1;
			} else if (playerTwo.equals(handWinner)) {
				playerTwoWins += 1;
			}
		}
		// A hand number above 2 means at least two hands are recorded. For example, user, draw
		// gives 1 to 0 at hand 3, so the user wins.
		if (getActualHand() > 2) {
			if (playerOneWins > playerTwoWins) {
				return playerOne;
			} else if (playerOneWins < playerTwoWins) {
				return playerTwo;
			}
		}

		// Hand 4 means all three hands are recorded. At 1 to 1 the winner of the first hand takes
		// the game; with no wins on either side it goes to gamePlayer.
		if (getActualHand() == 4 && playerOneWins == playerTwoWins) {
			if (playerOneWins == 1) {
				// si hay un empate gana el que gano la primera mano
				return handsWinner.get(0);
			} else {
				return gamePlayer;
			}
		} else if (trucoWinner != null) {
			return trucoWinner;
		} else if (faltaEnvidoWinner != null) {
			return faltaEnvidoWinner;
		}
		return null;
	}

	/**
	 * Check if somebody won the match or not, modifies some vars if someone
	 * won.
	 * 
	 * @return true if someone won the match
	 */
	public boolean checkMatchWinner() {
		// 30 points ends the match. The end dialog is only set when no envido or flor dialog is
		// pending, so that dialog is shown first. The method still returns true either way.
		if (playerOne.getPoints().intValue() >= 30
				|| playerTwo.getPoints().intValue() >= 30) {
			if (!envidoBlocked && !florBlocked) {
				blocked = true;
				if(worldTourMode){
					// WORLD_TOUR_END is used only when isNumberOneWithWin is set and the user is
					// ahead; every other world tour finish uses WORLD_TOUR_END_MATCH.
					if(isNumberOneWithWin && playerOne.getPoints() > playerTwo.getPoints()){
						dialogType = DialogType.WORLD_TOUR_END;
					}else{
						dialogType = DialogType.WORLD_TOUR_END_MATCH;
					}
				}else{
					dialogType = DialogType.NEW_MATCH;	
				}
				
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add to played cards, order the card to another one
	 * 
	 * @param card
	 */
	public void addPlayedCard(Card card) {
		// Row i is the current hand, so this must run before checkHandWinner records the hand and
		// moves getActualHand on. After the second card, slot 1 holds the stronger card (lower
		// priority) and slot 0 the weaker.
		int i = getActualHand() - 1;
		if (playedCards[i][0] == null) {
			playedCards[i][0] = card;
		} else {
			if (card.getPriority() < playedCards[i][0].getPriority()) {
				playedCards[i][1] = card;
			} else if (card.getPriority() > playedCards[i][0].getPriority()) {
				Card auxCard = playedCards[i][0];
				playedCards[i][0] = card;
				playedCards[i][1] = auxCard;
			} else {
				// On equal priority in hands 2 and 3, the new card goes to slot 1 when its player
				// won the first hand or the first hand was tied. Otherwise it goes under the card
				// already there. handsWinner is never empty here because hand 2 or later means a
				// hand was recorded.
				if (getActualHand() == 3 || getActualHand() == 2) {
					Player handOneWinner = handsWinner.get(0);
					if (handOneWinner == null) {
						playedCards[i][1] = card;
					} else {
						if ((turnPlayer.equals(playerOne)
								&& handOneWinner.equals(playerOne))
								|| turnPlayer.equals(playerTwo)
								&& handOneWinner.equals(playerTwo)) {
							playedCards[i][1] = card;
						} else {
							Card auxCard = playedCards[i][0];
							playedCards[i][0] = card;
							playedCards[i][1] = auxCard;
						}
					}
				} else {
					playedCards[i][1] = card;
				}
			}
		}
	}

	/**
	 * Method that put the logic of the computer player
	 * 
	 * @throws InterruptedException
	 */
	public void playCpu() throws InterruptedException {
		// Runs on the checker thread, so the sleeps pace the CPU's messages. It handles, in order,
		// an answer to a pending call, a fold, or the CPU's own turn: envido, flor, truco, raise,
		// then play a card.
		CpuPlayer cpu = (CpuPlayer) playerTwo;
		boolean cpuPlayFirst = cpu.equals(handPlayer);
		if (!TalkAction.GAME.equals(talkAction)) {
			if (GameUtils.isActionEnvido(talkAction)) {
				// A CPU holding flor in a flor game answers any envido with flor, which takes the
				// flor win value instead.
				if (playerTwo.isHasFlor() && withFlor) {
					cpu.setMessage(new Message(TalkUtils.getTalk(
							TrucoUtils.talks, TalkAction.FLOR,
							playerOne.getName())));
					playerTwo.setPoints(playerTwo.getPoints().intValue()
							+ TalkAction.FLOR.getWinValue());
					talkedActions.add(TalkAction.FLOR);
					setTalkAction(TalkAction.GAME);
					menuEngine.loadMainMenu();
					setTurnPlayer(playerOne);
				} else {
					TalkAction action = CPUEnvidoChecker.check(talkAction, this);

					talkedActions.add(action);

					int rndThink = new Random().nextInt(100);
					if (rndThink < 50) {
						cpu.setMessage(new LiveMessage(TalkUtils.getTalk(
								TrucoUtils.talks, TalkAction.THINK,
								playerOne.getName())));
						Thread.sleep(2000);
					}

					if (TalkAction.QUIERO.equals(action)) {
						cpu.setMessage(new LiveMessage(TalkUtils.getTalk(
								TrucoUtils.talks, action, playerOne.getName())));
						Thread.sleep(1500);
						// envidoQuiero reads talkAction to detect a falta envido, so it must run
						// before talkAction is reset.
						envidoQuiero();
						setTalkAction(TalkAction.GAME);
						setTurnPlayer(envidoStarter);

						// A truco left pending when envido was called is taken up again.
						if (isTrucoTalked()) {
							continueTruco();
						}

					} else if (TalkAction.NOQUIERO.equals(action)) {
						// The fold points are computed from talkedActions, which already ends with
						// this NOQUIERO.
						playerOne.setPoints(playerOne.getPoints().intValue()
								+ getEnvidoFoldPoints());
						cpu.setMessage(new LiveMessage(TalkUtils.getTalk(
								TrucoUtils.talks, action, playerOne.getName())));
						Thread.sleep(1500);
						setTalkAction(TalkAction.GAME);
						setTurnPlayer(envidoStarter);

						if (isTrucoTalked()) {
							continueTruco();
						}

					} else {
						cpu.setMessage(new Message(TalkUtils.getTalk(
								TrucoUtils.talks, action, playerOne.getName())));
						setTalkAction(action);
						setTurnPlayer(playerOne);
						adHandler.sendEmptyMessage(1);
						menuEngine.updateMenu();
					}
				}
			} else if (GameUtils.isActionFlor(talkAction)) {
				TalkAction action = CPUFlorChecker.check(talkAction, this);

				if (playerTwo.isHasFlor()
						&& !TalkAction.NOQUIERO.equals(action)) {
					talkedActions.add(action);
					if (TalkAction.QUIERO.equals(action)) {
						cpu.setMessage(new Message(TalkUtils.getTalk(
								TrucoUtils.talks, TalkAction.QUIERO,
								playerOne.getName())));
						Thread.sleep(1000);
						// florQuiero reads talkAction to detect contra flor al resto, so the reset
						// must come after it.
						florQuiero();
						setTurnPlayer(florStarter);
					} else {
						menuEngine.updateMenu();
						cpu.setMessage(new Message(TalkUtils.getTalk(
								TrucoUtils.talks, action, playerOne.getName())));
						setTalkAction(action);
						setTurnPlayer(playerOne);
					}
				} else {
					// Refusing a contra flor gives the flor win value plus 1, refusing a contra
					// flor al resto gives 6, and refusing a plain flor gives the flor win value.
					if (isContraFlorTalked()) {
						playerOne.setPoints(playerOne.getPoints().intValue()
								+ TalkAction.FLOR.getWinValue() + 1);
					} else if (isContraFlorAlRestoTalked()) {
						playerOne.setPoints(playerOne.getPoints().intValue()
								+ 6);
					} else {
						playerOne.setPoints(playerOne.getPoints().intValue()
								+ TalkAction.FLOR.getWinValue());
					}

					talkedActions.add(TalkAction.NOQUIERO);

					if (TalkAction.CONTRA_FLOR.equals(talkAction)
							|| TalkAction.CONTRA_FLOR_AL_RESTO
									.equals(talkAction)) {
						cpu.setMessage(new Message(TalkUtils.getTalk(
								TrucoUtils.talks, TalkAction.NOQUIERO,
								playerOne.getName())));
					} else {
						cpu.setMessage(new Message(TalkUtils.getTalk(
								TrucoUtils.talks, TalkAction.FLOR_NOQUIERO,
								playerOne.getName())));
					}

					Thread.sleep(1500);
					setTalkAction(TalkAction.GAME);
					setTurnPlayer(florStarter);
					menuEngine.loadMainMenu();
				}
			} else if (GameUtils.isActionTruco(talkAction)) {
				// isHand means the CPU started this game. The envido can interrupt a truco only in
				// hand 1, only when the CPU did not start, and before any envido or flor.
				boolean isHand = gamePlayer.equals(playerTwo);
				// envido primero y vuelvo al truco (cuando digo truco y piden
				// envido para prendida)
				if (!isHand && getActualHand() == 1 && !isEnvidoPlayed()
						&& !isFlorPlayed()) {
					TalkAction action = CPUEnvidoChecker
							.talk(isHand, playerTwo);
					if (action != null) {
						setTurnPlayer(playerOne);
						setTalkAction(action);
						talkedActions.add(action);
						envidoStarter = playerTwo;
						cpu.setMessage(new Message(TalkUtils.getTalk(
								TrucoUtils.talks, action, playerOne.getName())));
						adHandler.sendEmptyMessage(1);
						menuEngine.updateMenu();
						return;
					}
				}
				TalkAction action = CPUTrucoChecker.check(talkAction,
						playerTwo.getTruco(), playerOne, true, this);
				talkedActions.add(action);
				// Read after the response is appended. Only truco calls count here, so this is the
				// level being answered.
				TalkAction lastAction = getLastTrucoAction();
				if (TalkAction.QUIERO.equals(action)) {
					// isTrucoTalkedBeforeEnvido reads the first action; the list is not empty
					// because the response was just added.
					if (isTrucoTalkedBeforeEnvido() && isEnvidoPlayed()
							&& trucoStarter.equals(playerOne)
							&& TalkAction.TRUCO.equals(lastAction)) {
						cpu.setMessage(new LiveMessage(
								TalkUtils
										.getTalk(TrucoUtils.talks,
												TalkAction.TRUCOQUIEROBEFORE,
												playerOne.getName())));

					} else {
						cpu.setMessage(new LiveMessage(TalkUtils.getTalk(
								TrucoUtils.talks, action, playerOne.getName())));
					}
					Thread.sleep(1500);
					setTalkAction(TalkAction.GAME);
					setTurnPlayer(trucoStarter);
					// Only the player holding the truco quiero may raise later, as checked before
					// the CPU plays a card.
					setHasTrucoQuiero(cpu);
					menuEngine.loadMainMenu();
				} else if (TalkAction.NOQUIERO.equals(action)) {
					// A set trucoWinner makes checkGameWinner end the game on the next loop.
					trucoWinner = playerOne;
					if (!(isTrucoTalkedBeforeEnvido() && isEnvidoPlayed() && TalkAction.TRUCO
							.equals(lastAction))) {
						cpu.setMessage(new LiveMessage(TalkUtils.getTalk(
								TrucoUtils.talks, action, playerOne.getName())));
					} else {
						cpu.setMessage(new LiveMessage(
								TalkUtils
										.getTalk(TrucoUtils.talks,
												TalkAction.TRUCONOQUIEROBEFORE,
												playerOne.getName())));
					}
					Thread.sleep(2000);
					setTalkAction(TalkAction.GAME);
					setTurnPlayer(trucoStarter);
					menuEngine.loadMainMenu();
				} else {
					cpu.setMessage(new Message(TalkUtils.getTalk(
							TrucoUtils.talks, action, playerOne.getName())));
					setTalkAction(action);
					setTurnPlayer(playerOne);
					adHandler.sendEmptyMessage(1);
					menuEngine.updateMenu();
				}
			}
		} else if (cpu.checkFold()) {
			setTrucoWinner(playerOne);
			setTalkAction(TalkAction.MAZO);
			cpu.setMessage(new Message(TalkUtils.getTalk(TrucoUtils.talks,
					TalkAction.MAZO, playerOne.getName())));
			Thread.sleep(2000);
		} else {
			// primero verifico el envido
			if (getActualHand() == 1 && !isTrucoPlayed()
					&& !isEnvidoPlayed()
					&& (!withFlor || !playerTwo.isHasFlor()) && !isFlorPlayed()) {
				boolean isHand = gamePlayer.equals(playerTwo);
				TalkAction action = CPUEnvidoChecker.talk(isHand, playerTwo);
				if (action != null) {
					setTurnPlayer(playerOne);
					setTalkAction(action);
					talkedActions.add(action);
					envidoStarter = playerTwo;
					cpu.setMessage(new Message(TalkUtils.getTalk(
							TrucoUtils.talks, action, playerOne.getName())));
					menuEngine.updateMenu();
					adHandler.sendEmptyMessage(1);
					return;
				}
			}

			if (getActualHand() == 1
					&& !isTrucoPlayed() && !isFlorPlayed()
					&& playerTwo.isHasFlor() && withFlor) {
				setTalkAction(TalkAction.FLOR);
				talkedActions.add(TalkAction.FLOR);
				florStarter = playerTwo;
				cpu.setMessage(new Message(TalkUtils.getTalk(TrucoUtils.talks,
						TalkAction.FLOR, playerOne.getName())));
				// A user with flor must answer. Otherwise the CPU scores the flor at once and goes
				// on with its turn.
				if (playerOne.isHasFlor()) {
					menuEngine.updateMenu();
					setTurnPlayer(playerOne);
					Thread.sleep(1500);
					return;
				} else {
					playerTwo.setPoints(playerTwo.getPoints().intValue()
							+ TalkAction.FLOR.getWinValue());
					Thread.sleep(1500);
					cpu.setMessage(null);
					Thread.sleep(500);
					setTalkAction(TalkAction.GAME);
				}
			}
			if (!isTrucoPlayed()) {
				TalkAction action = CPUTrucoChecker.talk(this);
				if (action != null) {
					// From hand 2 on, while the user still has a third card and the CPU has
					// guesses, there is a 60% chance the CPU names a guessed card before calling
					// truco.
					if (getActualHand() >= 2
							&& playerOne.getHandThreeCard() == null
							&& !cpu.getPossibleUserCards().isEmpty()) {
						int rnd = new Random().nextInt(100);
						if (rnd < 60) {
							try {
								Card c = cpu.getPossibleUserCards().get(0);
								cpu.setMessage(new Message(TalkUtils
										.getPossibleTalk(TrucoUtils.talks,
												TalkAction.POSSIBLECARDS, c
														.getRank().getValue(),
												c.getSuit())));
								Thread.sleep(3000);
							} catch (Exception e) {
								// the possible card is not talked on error
							}
						}
					}
					setTurnPlayer(playerOne);
					// talkAction is set to TRUCO whatever call CPUTrucoChecker returned; the
					// returned call is only spoken and recorded.
					setTalkAction(TalkAction.TRUCO);
					cpu.setMessage(new Message(TalkUtils.getTalk(
							TrucoUtils.talks, action, playerOne.getName())));
					talkedActions.add(action);
					trucoStarter = playerTwo;
					adHandler.sendEmptyMessage(1);
					menuEngine.updateMenu();
					return;
				}
			}

			// The CPU may raise only after it accepted the last truco.
			if (isTrucoPlayed() && playerTwo.equals(hasTrucoQuiero)) {
				boolean forceTruco = checkForceTruco();
				if (forceTruco) { // SUBE A TRUCO OBLIGADO
					TalkAction action = getLastTrucoAction();
					TalkAction nextAction = null;
					if (TalkAction.TRUCO.equals(action)) {
						nextAction = TalkAction.RETRUCO;
					} else if (TalkAction.RETRUCO.equals(action)) {
						nextAction = TalkAction.VALECUATRO;
					}
					if (nextAction != null) {
						talkedActions.add(nextAction);
						cpu.setMessage(new Message(TalkUtils.getTalk(
								TrucoUtils.talks, nextAction, playerOne
										.getName())));
						setTalkAction(nextAction);
						setTurnPlayer(playerOne);
						setTrucoStarter(playerTwo);
						menuEngine.updateMenu();
						return;
					}

				} else { // con una chance random segun la mano, intenta
							// subir el truco
					int rnd = new Random().nextInt(100);
					// Chance of trying a raise: 10% in hand 1, 40% in hand 2, 50% in hand 3.
					if ((rnd < 10 && getActualHand() == 1)
							|| (rnd < 40 && getActualHand() == 2)
							|| (rnd < 50 && getActualHand() == 3)) {
						TalkAction action = getLastTrucoAction();
						TalkAction nextAction = CPUTrucoChecker.check(action,
								playerTwo.getTruco(), playerOne, false, this);
						if (nextAction != null
								&& !TalkAction.QUIERO.equals(nextAction)
								&& !TalkAction.NOQUIERO.equals(nextAction)) {
							talkedActions.add(nextAction);
							cpu.setMessage(new Message(TalkUtils.getTalk(
									TrucoUtils.talks, nextAction,
									playerOne.getName())));
							setTalkAction(nextAction);
							setTurnPlayer(playerOne);
							setTrucoStarter(playerTwo);
							menuEngine.updateMenu();
							return;
						}
					}
				}
			}

			Card card = cpu.playCard(this);
			cpu.setMessage(null);
			switch (getActualHand()) {
			case 1:
				cpu.setPlayedCardOne(card);
				card.setX(TrucoUtils.dipToPixel(50));
				card.setY(TrucoUtils.dipToPixel(140));
				cpu.setHandOneCard(card);
				break;
			case 2:
				cpu.setPlayedCardTwo(card);
				card.setX(TrucoUtils.dipToPixel(130));
				card.setY(TrucoUtils.dipToPixel(140));
				cpu.setHandTwoCard(card);
				break;
			// Case 3 has no break, but it falls into default, which only breaks.
			case 3:
				cpu.setPlayedCardThree(card);
				card.setX(TrucoUtils.dipToPixel(210));
				card.setY(TrucoUtils.dipToPixel(140));
				cpu.setHandThreeCard(card);
			default:
				break;
			}
			// addPlayedCard must run before checkHandWinner records the hand and moves
			// getActualHand on.
			addPlayedCard(card);
			menuEngine.loadMainMenu();
			// When the CPU led, the user answers. Otherwise the CPU's card is compared with the
			// user's last card and the winner leads the next hand. There is no next turn after the
			// third hand, and on a draw the user leads.
			if (cpuPlayFirst) {
				setTurnPlayer(playerOne);
			} else {
				Player winner = checkHandWinner(card, getLastCardPlayed());
				if (getActualHand() == 4) {
					setTurnPlayer(null);
				} else {
					setTurnPlayer(winner);
				}
				setHandPlayer(winner);
				if (winner == null) {
					setTurnPlayer(playerOne);
					setHandPlayer(playerOne);
				}
			}
			// Kept for checkForceTruco and for comparing the user's answer.
			setLastCardPlayed(card);
		}
	}

	/**
	 * Update possible user cards based on Current envido and actual played
	 * card, cpu is not completely sure what it is the cards that he should hold
	 * by the other user if the envido was higher than 20 points on two card
	 * @param cardTwo
	 */
	public void updateUserPossibleCards(Card cardTwo) {
		// After an accepted envido, once the user's second card is shown, cards that do not add up
		// to the declared envido are used to guess the card still held.
		CpuPlayer cpu = (CpuPlayer) playerTwo;
		if (isEnvidoPlayedAndWanted() && getActualHand() == 2
				&& cardTwo != null) {
			int envido = playerOne.getEnvido();
			Card cardOne = playerOne.getHandOneCard();
			boolean isEnvido = checkIfIsEnvido(cardOne, cardTwo, envido);
			if (!isEnvido) {
				analyseCard(cardOne);
				analyseCard(cardTwo);
				// An envido below 20 means no pair, so it is the value of one card. If neither
				// shown card gives it, that rank is added in all four suits. For example, envido 7
				// shown with a 4 and a 12 adds every 7.
				if (envido < 20 && cardOne.getEnvido().getValue() != envido
						&& cardTwo.getEnvido().getValue() != envido) {
					Card c = new Card(CardSuit.CLUBS,
							CardRank.getCardRank(envido));
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(CardSuit.GOLDS,
							CardRank.getCardRank(envido));
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(CardSuit.SWORDS,
							CardRank.getCardRank(envido));
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(CardSuit.CUPS,
							CardRank.getCardRank(envido));
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
				}
			}
		}
	}

	private void analyseCard(Card card) {
		int envido = playerOne.getEnvido();
		CpuPlayer cpu = (CpuPlayer) playerTwo;
		// A card worth 0 with envido 27 points to a 7 of its suit. A figure with envido 20 points
		// to the other two figures of its suit.
		if (card.getEnvido().getValue() == 0) {
			if (envido > 20) {
				int rank = (envido - 20);
				CardRank cardRank = CardRank.getCardRank(rank);
				if (cardRank != null) {
					Card c = new Card(card.getSuit(), cardRank);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
				}
			} else if (envido == 20) {
				if (card.getRank().getValue() == 10) {
					Card c = new Card(card.getSuit(), CardRank.ELEVEN);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(card.getSuit(), CardRank.TWELVE);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
				} else if (card.getRank().getValue() == 11) {
					Card c = new Card(card.getSuit(), CardRank.TEN);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(card.getSuit(), CardRank.TWELVE);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
				} else if (card.getRank().getValue() == 12) {
					Card c = new Card(card.getSuit(), CardRank.TEN);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(card.getSuit(), CardRank.ELEVEN);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
				}
			}
		} else {
			if (envido > 20) {
				// With a card worth 5 and envido 27 the partner is a 2 of that suit. A 7 with
				// envido 27 gives 0, which points to any figure of that suit.
				int rank = (envido - 20 - card.getEnvido().getValue());
				if (rank == 0) {
					Card c = new Card(card.getSuit(), CardRank.TEN);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(card.getSuit(), CardRank.ELEVEN);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
					c = new Card(card.getSuit(), CardRank.TWELVE);
					CardUtils.setPriority(c);
					cpu.getPossibleUserCards().add(c);
				} else {
					CardRank cardRank = CardRank.getCardRank(rank);
					if (cardRank != null) {
						Card c = new Card(card.getSuit(), cardRank);
						// A result equal to the shown card, such as a 3 with envido 26, is
						// skipped.
						if (!c.equals(card)) {
							CardUtils.setPriority(c);
							cpu.getPossibleUserCards().add(c);
						}
					}
				}
			}
		}
	}

	/**
	 * Two cards of one suit explain the envido when their values plus 20 match it. For example, a
	 * 5 and a 2 of one suit make 27.
	 */
	private boolean checkIfIsEnvido(Card cardOne, Card cardTwo, int envido) {
		int envidoCards = cardOne.getEnvido().getValue()
				+ cardTwo.getEnvido().getValue() + 20;
		return cardOne.getSuit().equals(cardTwo.getSuit())
				&& envidoCards == envido ? true : false;
	}

	/**
	 * Verifies if the player should shout truco or not
	 * 
	 * @return true when the cpu should shout truco
	 */
	public boolean checkForceTruco() {
		// A raise is forced when the user led, the CPU has one card left, and that card beats
		// lastCardPlayed. lastCardPlayed must be set.
		boolean forceTruco = false;
		if (handPlayer.equals(playerOne)
				&& playerTwo.getCards().size() == 1
				&& playerTwo.getCards().get(0).getPriority() < lastCardPlayed
						.getPriority()) {
			forceTruco = true;
		}
		return forceTruco;
	}

	private boolean isTrucoTalkedBeforeEnvido() {
		return talkedActions.get(0).equals(TalkAction.TRUCO);
	}

	/**
	 * After the envido is settled, a CPU that started the truco repeats it. Otherwise the user's
	 * truco is put back as pending so it is answered again.
	 */
	private void continueTruco() throws InterruptedException {
		Thread.sleep(1500);
		if (trucoStarter.equals(playerTwo)) {
			playerTwo.setMessage(new Message(TalkUtils.getTalk(
					TrucoUtils.talks, TalkAction.TRUCO_AGAIN,
					playerOne.getName())));
			menuEngine.updateMenu();
		} else { // tell the truco to the player
			talkAction = TalkAction.TRUCO;
		}
	}

	/**
	 * Perform actions when play a FLOR QUIERO
	 */
	public void florQuiero() {
		// blocked stops the checker thread until the dialog closes, and florBlocked keeps
		// checkMatchWinner from replacing this dialog. An accepted flor is worth 6 unless it was
		// al resto.
		blocked = true;
		dialogType = DialogType.FLOR;
		florBlocked = true;
		Player florWinner = checkFlorWinner();
		if (TalkAction.CONTRA_FLOR_AL_RESTO.equals(talkAction)) {
			checkEndOfMatchByEnvidoOrFlor(florWinner);
		} else {
			florWinner.setPoints(florWinner.getPoints().intValue() + 6);
		}
		setTalkAction(TalkAction.GAME);
	}

	/**
	 * Perform actions when play a ENVIDO QUIERO
	 */
	synchronized public void envidoQuiero() {
		blocked = true;
		dialogType = DialogType.ENVIDO;
		envidoBlocked = true;
		Player envidoWinner = checkEnvidoWinner();
		if (GameUtils.isActionFaltaEnvido(talkAction)) {
			checkEndOfMatchByEnvidoOrFlor(envidoWinner);
		} else {
			int points = getEnvidoWinPoints();
			envidoWinner.setPoints(envidoWinner.getPoints().intValue() + points);
		}
		setTalkAction(TalkAction.GAME);
	}

	/**
	 * Settles a falta envido or contra flor al resto. If the winner leads or the scores are level,
	 * the winner goes straight to 30 and is recorded as faltaEnvidoWinner, which ends the game
	 * through checkGameWinner. Otherwise the trailing winner gains what the leader lacks to reach
	 * 30. For example, user 22 and CPU 15 with the CPU winning gives the CPU 8 points, for 23.
	 */
	private void checkEndOfMatchByEnvidoOrFlor(Player winner) {
		Player leader;
		if (playerOne.getPoints() > playerTwo.getPoints()) {
			leader = playerOne;
		} else {
			leader = playerTwo;
		}
		if (playerTwo.getPoints() >= playerOne.getPoints()
				&& winner.equals(playerTwo)) {
			setFaltaEnvidoWinner(playerTwo);
			playerTwo.setPoints(30);
		} else if (playerOne.getPoints() >= playerTwo.getPoints()
				&& winner.equals(playerOne)) {
			setFaltaEnvidoWinner(playerOne);
			playerOne.setPoints(30);
		} else {
			int pointsToSum = 30 - leader.getPoints();
			winner.setPoints(winner.getPoints() + pointsToSum);
		}
	}

	/**
	 * @return The player who won with the envido
	 */
	public Player checkEnvidoWinner() {
		// A tied envido goes to gamePlayer; checkFlorWinner does the same for flor.
		return playerOne.getEnvido() > playerTwo.getEnvido() ? playerOne
				: playerTwo.getEnvido() > playerOne.getEnvido() ? playerTwo
						: gamePlayer;
	}

	/**
	 * @return the player who won with the flor
	 */
	public Player checkFlorWinner() {
		return playerOne.getFlor() > playerTwo.getFlor() ? playerOne
				: playerTwo.getFlor() > playerOne.getFlor() ? playerTwo
						: gamePlayer;
	}

	/**
	 * start the checker thread
	 */
	public void startThread() {
		// A finished Thread cannot be started again, so a new one is built.
		thread = new CheckerThread();
		thread.start();
	}

	/**
	 * Going to the mazo with no truco settled scores 1 after an envido or flor, and 2 otherwise.
	 */
	private int calculateFinalPoints() {
		int points;
		if (TalkAction.MAZO.equals(talkAction) && !isTrucoPlayed()) {
			if (isEnvidoPlayed() || isFlorPlayed()) {
				points = 1; // me fui al mazo despues de envido/flor
			} else {
				points = 2; // me fui al mazo sin envido ni flor
			}
		} else {
			if (isTrucoPlayed()) {
				points = getTrucoWinPoints(); // calculo los puntos de truco
												// establecidos
			} else {
				points = 1; // sin truco en juego
			}
		}
		return points;
	}

	/**
	 * @return the winning truco points
	 */
	public int getTrucoWinPoints() {
		// Needs at least one truco action in the list. If the list ends with QUIERO, the last
		// truco's win value is scored, otherwise its fold value. For example, TRUCO, QUIERO,
		// RETRUCO, NOQUIERO scores the RETRUCO fold value.
		List<TalkAction> actions = talkedActions;
		TalkAction lastAction = actions.get(actions.size() - 1);
		TalkAction lastTrucoAction = null;
		for (int i = actions.size() - 1; i >= 0; i--) {
			if (GameUtils.isActionTruco(actions.get(i))) {
				lastTrucoAction = actions.get(i);
				break;
			}
		}
		return TalkAction.QUIERO.equals(lastAction) ? lastTrucoAction
				.getWinValue() : lastTrucoAction.getFoldValue();
	}

	/**
	 * @return the folding truco points
	 */
	public int getTrucoFoldPoints() {
		List<TalkAction> actions = talkedActions;
		for (int i = actions.size() - 1; i >= 0; i--) {
			TalkAction action = talkedActions.get(i);
			if (GameUtils.isActionTruco(action)) {
				return action.getFoldValue();
			}
		}
		return 0;
	}

	/**
	 * @return true if the envido was played
	 */
	public boolean isEnvidoPlayed() {
		// Any QUIERO or NOQUIERO after an envido call counts, including one that answered a truco.
		boolean isActionEnvido = false;
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionEnvido(action)) {
				isActionEnvido = true;
			}
			if ((TalkAction.QUIERO.equals(action) || TalkAction.NOQUIERO
					.equals(action)) && isActionEnvido) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if envido was played and wanted (where the cards has been
	 *         shown)
	 */
	public boolean isEnvidoPlayedAndWanted() {
		boolean isActionEnvido = false;
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionEnvido(action)) {
				isActionEnvido = true;
			}
			if (TalkAction.QUIERO.equals(action) && isActionEnvido) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the envido has been talked
	 */
	public boolean isEnvidoTalked() {
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionEnvido(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the real envido has been talked
	 */
	public boolean isRealEnvidoTalked() {
		for (TalkAction action : talkedActions) {
			if (TalkAction.REALENVIDO.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when the "envido" + "envido" was talked
	 */
	public boolean isActionEnvidoEnvidoTalked() {
		int i = 0;
		int sum = 0;
		for (TalkAction action : talkedActions) {
			if (TalkAction.ENVIDO.equals(action)) {
				sum++;
			}
			i++;
		}
		return sum == 2;
	}

	/**
	 * @return true if the falta envido has been talked
	 */
	public boolean isFaltaEnvidoTalked() {
		for (TalkAction action : talkedActions) {
			if (TalkAction.FALTAENVIDO.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the flor has been played
	 */
	public boolean isFlorPlayed() {
		// True as soon as FLOR is called, even before it is answered.
		for (TalkAction action : talkedActions) {
			if (TalkAction.FLOR.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if truco has been played
	 */
	public boolean isTrucoPlayed() {
		// True only after a truco call has been answered.
		boolean isActionTruco = false;
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionTruco(action)) {
				isActionTruco = true;
			}
			if ((TalkAction.QUIERO.equals(action) || TalkAction.NOQUIERO
					.equals(action)) && isActionTruco) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if the truco has been talked (doesnt matter the truco type)
	 */
	public boolean isTrucoTalked() {
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionTruco(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when a contra flor was talked
	 */
	public boolean isContraFlorTalked() {
		for (TalkAction action : talkedActions) {
			if (TalkAction.CONTRA_FLOR.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when a contra flor al resto was talked
	 */
	public boolean isContraFlorAlRestoTalked() {
		for (TalkAction action : talkedActions) {
			if (TalkAction.CONTRA_FLOR_AL_RESTO.equals(action)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the last truco (or truco variations) talk action
	 */
	public TalkAction getLastTrucoAction() {
		TalkAction lastTrucoAction = null;
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionTruco(action)) {
				lastTrucoAction = action;
			}
		}
		return lastTrucoAction;
	}

	/**
	 * @return the points of the envido and related
	 */
	public int getEnvidoWinPoints() {
		int points = 0;
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionEnvido(action)) {
				points += action.getWinValue();
			}
		}
		return points;
	}

	/**
	 * @return the points of the envido but not considering the "falta envido"
	 *         value
	 */
	public int getEnvidoWinPointsWithoutFalta() {
		int points = 0;
		for (TalkAction action : talkedActions) {
			if (GameUtils.isActionEnvidoWithoutFalta(action)) {
				points += action.getWinValue();
			}
		}
		return points;
	}

	/**
	 * @return the win value of the flor
	 */
	public int getFlorWinPoints() {
		int points = 0;
		for (TalkAction action : talkedActions) {
			if (TalkAction.FLOR.equals(action)) {
				points += action.getWinValue();
			}
		}
		return points;
	}

	/**
	 * @return points of the flor when the other user folds
	 */
	public int getFlorFoldPoints() {
		// Uses the first talked action; an empty list throws.
		return talkedActions.get(0).getWinValue();
	}

	/**
	 * @return points of the envido when the other user folds
	 */
	public int getEnvidoFoldPoints() {
		// Points the caller gets when the other side refuses an envido. It runs after NOQUIERO has
		// been appended to talkedActions. With exactly three actions starting with TRUCO, the list
		// is TRUCO, envido, NOQUIERO, so the envido's fold value is used. With two actions, a
		// single envido was refused.
		int points = 0;
		int i = 1;
		List<TalkAction> actions = talkedActions;
		if (actions.size() == 3 && TalkAction.TRUCO.equals(actions.get(0))) { // se
																				// jugo
																				// primero
																				// un
																				// truco
																				// y
																				// luego
																				// un
																				// envido
			points = actions.get(1).getFoldValue();
		} else if (actions.size() == 2) { // se jugo un envido o uan variante
			points = actions.get(0).getFoldValue();
		} else {
			// Otherwise each envido call that was raised, rather than answered, adds its win
			// value, and i indexes the action after it. For example, ENVIDO, ENVIDO, REALENVIDO,
			// NOQUIERO counts the two ENVIDO calls but not the refused REALENVIDO.
			for (TalkAction action : actions) {
				if (GameUtils.isActionEnvido(action)) {
					TalkAction nextAction = actions.get(i);
					if (!nextAction.equals(TalkAction.NOQUIERO)
							&& !nextAction.equals(TalkAction.QUIERO)) {
						points += action.getWinValue();
					}
				}
				i++;
			}
		}
		return points;
	}

	/**
	 * @return player that is thinking or doing an action
	 */
	public Player getTurnPlayer() {
		return turnPlayer;
	}

	/**
	 * @param turnPlayer
	 *            player that is thinking or doing an action
	 */
	public void setTurnPlayer(Player turnPlayer) {
		this.turnPlayer = turnPlayer;
	}

	/**
	 * @return player whose turn is to play a hand
	 */
	public Player getGamePlayer() {
		return gamePlayer;
	}

	/**
	 * @param gtePlayer
	 *            player whose turn is to play a hand
	 */
	public void setGamePlayer(Player gtePlayer) {
		this.gamePlayer = gtePlayer;
	}

	/**
	 * @return user
	 */
	public Player getPlayerOne() {
		return playerOne;
	}

	/**
	 * @param playerOne
	 *            user
	 */
	public void setPlayerOne(Player playerOne) {
		this.playerOne = playerOne;
	}

	/**
	 * @return player that shouted truco
	 */
	public Player getTrucoStarter() {
		return trucoStarter;
	}

	/**
	 * @param trucoStarter
	 *            player that shouted truco
	 */
	public void setTrucoStarter(Player trucoStarter) {
		this.trucoStarter = trucoStarter;
	}

	/**
	 * @return cpu player
	 */
	public Player getPlayerTwo() {
		return playerTwo;
	}

	/**
	 * @param playerTwo
	 *            cpu player
	 */
	public void setPlayerTwo(Player playerTwo) {
		this.playerTwo = playerTwo;
	}

	/**
	 * @return list with the players who won the actual hands
	 */
	synchronized public List<Player> getHandsWinner() {
		return handsWinner;
	}

	/**
	 * @param handsWinner
	 *            list with the players who won the actual hands
	 */
	synchronized public void setHandsWinner(List<Player> handsWinner) {
		this.handsWinner = handsWinner;
	}

	/**
	 * @return actual hand number
	 */
	synchronized public int getActualHand() {
		// Runs from 1 to 4; 4 means all three hands are recorded.
		return handsWinner.size() + 1;
	}

	/**
	 * @return the player who won the truco
	 */
	public Player getTrucoWinner() {
		return trucoWinner;
	}

	/**
	 * @param trucoWinner
	 *            the player who won the truco
	 */
	public void setTrucoWinner(Player trucoWinner) {
		this.trucoWinner = trucoWinner;
	}

	/**
	 * @return last card played by any user
	 */
	public Card getLastCardPlayed() {
		return lastCardPlayed;
	}

	/**
	 * @param lastCardPlayed
	 *            last card played by any user
	 */
	public void setLastCardPlayed(Card lastCardPlayed) {
		this.lastCardPlayed = lastCardPlayed;
	}

	/**
	 * @return player who leads the actual hand
	 */
	public Player getHandPlayer() {
		return handPlayer;
	}

	/**
	 * @param handPlayer
	 *            player who leads the actual hand
	 */
	public void setHandPlayer(Player handPlayer) {
		this.handPlayer = handPlayer;
	}

	/**
	 * @return the talked action
	 */
	public TalkAction getTalkAction() {
		return talkAction;
	}

	/**
	 * @param action
	 *            the talked action
	 */
	public void setTalkAction(TalkAction action) {
		this.talkAction = action;
	}

	/**
	 * @return cards in table ordered by hands, each index of the array holds
	 *         the cards that has been played in that hand
	 */
	public Card[][] getPlayedCards() {
		return playedCards;
	}

	/**
	 * @param playedCards
	 *            cards in table ordered by hands, each index of the array holds
	 *            the cards that has been played in that hand
	 */
	public void setPlayedCards(Card[][] playedCards) {
		this.playedCards = playedCards;
	}

	/**
	 * @return player that won the falta envido
	 */
	public Player getFaltaEnvidoWinner() {
		return faltaEnvidoWinner;
	}

	/**
	 * @return true if the game music should be played
	 */
	public boolean isSoundsFlag() {
		return soundsFlag;
	}

	/**
	 * @param soundsFlag
	 *            true if the game music should be played
	 */
	public void setSoundsFlag(boolean soundsFlag) {
		this.soundsFlag = soundsFlag;
	}

	/**
	 * @param faltaEnvidoWinner
	 *            player that won the falta envido
	 */
	public void setFaltaEnvidoWinner(Player faltaEnvidoWinner) {
		this.faltaEnvidoWinner = faltaEnvidoWinner;
	}

	/**
	 * @return player that started the envido
	 */
	public Player getEnvidoStarter() {
		return envidoStarter;
	}

	/**
	 * @param envidoStarter
	 *            player that started the envido
	 */
	public void setEnvidoStarter(Player envidoStarter) {
		this.envidoStarter = envidoStarter;
	}

	/**
	 * @return list of actions that have been talked in the game
	 */
	public List<TalkAction> getTalkedActions() {
		return talkedActions;
	}

	/**
	 * @param talkedActions
	 *            list of actions that have been talked in the game
	 */
	public void setTalkedActions(List<TalkAction> talkedActions) {
		this.talkedActions = talkedActions;
	}

	/**
	 * @return returns true when the checker thread is blocked (when there is a
	 *         dialog opened)
	 */
	public boolean isBlocked() {
		return blocked;
	}

	/**
	 * @param blocked
	 *            sets true when the checker thread is blocked (when there is a
	 *            dialog opened)
	 */
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * @return returns true if there are flor cards
	 */
	public boolean isWithFlor() {
		return withFlor;
	}

	/**
	 * @param withFlor
	 *            sets true if there are flor cards
	 */
	public void setWithFlor(boolean withFlor) {
		this.withFlor = withFlor;
	}

	/**
	 * @return return the player who started the flor
	 */
	public Player getFlorStarter() {
		return florStarter;
	}

	/**
	 * @param florStarter
	 *            sets the player that started the flor
	 */
	public void setFlorStarter(Player florStarter) {
		this.florStarter = florStarter;
	}

	/**
	 * @return gets the player who said truco quiero
	 */
	public Player getHasTrucoQuiero() {
		return hasTrucoQuiero;
	}

	/**
	 * @param hasTrucoQuiero
	 *            sets the player who said truco quiero
	 */
	public void setHasTrucoQuiero(Player hasTrucoQuiero) {
		this.hasTrucoQuiero = hasTrucoQuiero;
	}

	/**
	 * @return gets the main menu engine
	 */
	public MenuEngine getMenuEngine() {
		return menuEngine;
	}

	/**
	 * @param menuEngine
	 *            sets the main menu engine
	 */
	public void setMenuEngine(MenuEngine menuEngine) {
		this.menuEngine = menuEngine;
	}

	public HashMap<TalkAction, List<String>> getPossibleTalks() {
		return TrucoUtils.talks;
	}

	public boolean isEnvidoBlocked() {
		return envidoBlocked;
	}

	public void setEnvidoBlocked(boolean envidoBlocked) {
		this.envidoBlocked = envidoBlocked;
	}

	public boolean isFlorBlocked() {
		return florBlocked;
	}

	public boolean isWorldTourMode() {
		return worldTourMode;
	}

	public void setWorldTourMode(boolean worldTourMode) {
		this.worldTourMode = worldTourMode;
	}

	public void setFlorBlocked(boolean florBlocked) {
		this.florBlocked = florBlocked;
	}

	public MediaPlayer getCardSound() {
		return cardSound;
	}

	public void setCardSound(MediaPlayer cardSound) {
		this.cardSound = cardSound;
	}

	public boolean isWithSounds() {
		return withSounds;
	}

	public void setWithSounds(boolean withSounds) {
		this.withSounds = withSounds;
	}

	public boolean isDelay() {
		return delay;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	public boolean isNumberOneWithWin() {
		return isNumberOneWithWin;
	}

	public void setNumberOneWithWin(boolean isNumberOneWithWin) {
		this.isNumberOneWithWin = isNumberOneWithWin;
	}
	
	public int getCpuRank() {
		return cpuRank;
	}

	public void setCpuRank(int cpuRank) {
		this.cpuRank = cpuRank;
	}

	/**
	 * Class that check the game state every some millisecond in order to get
	 * what player should play in that moment.
	 */
	public class CheckerThread extends Thread {
		// volatile: the loop must see the stop from the UI thread
		public volatile boolean runnable = true;

		@Override
		public void run() {
			// While blocked, no game logic runs until a dialog handler clears the flag.
			while (runnable) {
				if (!blocked) {
					if (delay) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							// nothing happens
						}
						// delay causes one 1.5 s pause and is then cleared.
						delay = false;
					}
					Player winner = checkGameWinner();
					if (winner != null) {
						playerTwo.setMessage(null);
						// The game winner is scored once, then blocked and the NEW_GAME dialog
						// stop the loop until the next game.
						int points = calculateFinalPoints();
						try {
							Thread.sleep(800);

						} catch (InterruptedException e) {
							// nothing happens
						}
						winner.setPoints(winner.getPoints().intValue() + points);
						blocked = true;
						dialogType = DialogType.NEW_GAME;
					} else {
						if (turnPlayer instanceof CpuPlayer) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// nothing happens
							}
							// The winner and blocked are checked again because the UI thread can
							// change state during the pause.
							Player w = checkGameWinner();
							if (!blocked && w == null) {
								try {
									playCpu();
								} catch (InterruptedException e) {
									// nothing happens
								}
							}
						}
					}
				}
			}
		}
	}
}
