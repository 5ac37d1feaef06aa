/*
 * Draws the truco table and handles the user's side of play as a custom Android view: the touch
 * handler turns drags into played cards and menu taps into changes on the shared Game, its
 * MenuEngine and the user and cpu players, while dialogs shown in the blocked state take button
 * taps instead. onDraw paints the table, the cpu speech bubble, the scores, the cards, the menu
 * and any dialog, then calls invalidate, so the view redraws on every frame. Some dialog drawing
 * also plays sounds and records ranking changes, and flags keep those from repeating each frame.
 * The static bitmaps must be loaded through initImages, and setActivity must be called, before the
 * view draws or ends the screen. stopAll stops the game thread, and each exit path releases the
 * media players after finishing the activity.
 */
package com.lordalin.trucolite.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.enums.DialogType;
import com.lordalin.trucolite.enums.MenuAction;
import com.lordalin.trucolite.enums.MenuType;
import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.Card;
import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Deck;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.LiveMessage;
import com.lordalin.trucolite.model.MenuOptionBitmap;
import com.lordalin.trucolite.model.Message;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.model.menu.MenuEngine;
import com.lordalin.trucolite.utils.CardUtils;
import com.lordalin.trucolite.utils.DialogUtils;
import com.lordalin.trucolite.utils.GameUtils;
import com.lordalin.trucolite.utils.TalkUtils;
import com.lordalin.trucolite.utils.TrucoUtils;

public class TrucoView extends View {

	/**
	 * View passed to TrucoUtils to hide it when the envido menu opens and show it again when that
	 * menu closes.
	 */
	public View ad;
	
	private Game game;
	private Activity activity;
	private MenuEngine menuEngine;
	private Paint paintPoints;
	private Paint paint;
	public MediaPlayer newMatchSoundWinner;
	public MediaPlayer newMatchSoundLoser;
	public MediaPlayer dialogSound;
	public MediaPlayer cardSound;
	private AudioManager audioManager;
	private PlayerDbAdapter dbAdapter;
	/**
	 * Starts true and is set false once an end dialog has written rankings, so the dialog, redrawn
	 * every frame, updates them only once.
	 */
	private boolean pointsUpdated;
	/**
	 * Checked in playSound together with the game's sound flag and the ringer mode.
	 */
	private boolean withSounds;
	private boolean worldTourMode;
	/**
	 * Set true when an end dialog records the result; the back key records a loss only while this
	 * is false in world tour mode.
	 */
	private boolean matchCompleted;
	private Paint opacBgPaint;
	private Paint btnMenuPaint;
	private Bitmap bitmapFace;
	/**
	 * Menu option under the finger at ACTION_DOWN; drawPlayingMenu highlights it until ACTION_UP
	 * clears it.
	 */
	private MenuAction menuActionDown;
	/**
	 * These pressed flags are set on ACTION_DOWN by doButtonClickedEffect, drawn by
	 * drawClickedButton and all cleared at the end of treatBlockScreen.
	 */
	private boolean isButtonOkClicked;
	private boolean isButtonGameOkClicked;
	private boolean isButtonYesClicked;
	private boolean isButtonNoClicked;
	private boolean isButtonPlayClicked;
	private boolean isButtonMenuClicked;
	/**
	 * Set by updateRankings and read only through its getter.
	 */
	private boolean alreadyUpdated;
	
	// Images
	private static Bitmap tableGame;
	/**
	 * The static bitmaps are shared by all instances and stay null until initImages has run.
	 */
	private static Bitmap cpuSpeech;
	private static Bitmap cardBorder;
	private static Bitmap smallCardBorder;
	private static Bitmap envidoDialogBitmap;
	private static Bitmap florDialogBitmap;
	private static Bitmap newMatchDialogBitmap;
	private static Bitmap newGameDialogBitmap;
	private static Bitmap worldTourEndDialogBitmap;
	private static Bitmap worldTourEndMatchDialogBitmap;
	private static Bitmap withdrawDialogBitmap;
	private static Bitmap buttonOKClicked;
	private static Bitmap buttonYesClicked;
	private static Bitmap buttonNoClicked;
	private static Bitmap buttonPlayClicked;
	private static Bitmap buttonMenuClicked;
	
	// Player data
	private Player user;
	private CpuPlayer cpu;
	private Deck deck;
	/**
	 * Card being dragged, chosen on ACTION_DOWN; null when the touch started on none of the user's
	 * cards.
	 */
	private Card draggedCard;
	/**
	 * Offset from the card's top-left corner to the touch point, so the card moves with the finger
	 * without jumping to it.
	 */
	private int draggedCardX;
	private int draggedCardY;
	
	public TrucoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Focus is needed for onKeyDown to receive the back key.
		requestFocus();
		this.setFocusableInTouchMode(true);
		
		// Runs first because the MenuEngine below is built from the game this creates.
		initializeData();
		menuEngine = new MenuEngine(game);
		alreadyUpdated = false;
		
		game.setMenuEngine(menuEngine);

		// Text for points
		this.paintPoints = new Paint();
		this.paintPoints.setColor(Color.WHITE);
		this.paintPoints.setTextSize(TrucoUtils.dipToPixel(20));
		this.paintPoints.setAntiAlias(true);
		this.paintPoints.setFakeBoldText(true);
		
		// CPU message
		this.paint = new Paint();
		this.paint.setTextSize(TrucoUtils.dipToPixel(16));
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setColor(Color.WHITE);
		this.paint.setAntiAlias(true);
		
		// Opacity paint filter (bg) 0-255
		this.opacBgPaint = new Paint();
		this.opacBgPaint.setColor(Color.BLACK);
		this.opacBgPaint.setAlpha(140);
		
		// Button clicked paint filter
		this.btnMenuPaint = new Paint();
		this.btnMenuPaint.setColor(Color.argb(110, 240, 140, 22));
		
		initSounds();
		// The card sound is handed to the game after initSounds has created it.
		game.setCardSound(cardSound);
		
		dbAdapter = new PlayerDbAdapter(context);
		
		pointsUpdated = true;
		
		// Audio manager for sounds
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	// Game data
	private void initializeData() {
		deck = new Deck();
		user = new Player();
		cpu = new CpuPlayer();
		game = new Game(deck, user, cpu);
	}
	
	/**
	 * Decodes the shared bitmaps once; smallCardBorder is the card border scaled to 60 by 100 dip
	 * to frame the smaller cards on the table.
	 */
	public static void initImages(Resources res) {
		tableGame = BitmapFactory.decodeResource(res, R.drawable.table_game);
		cpuSpeech = BitmapFactory.decodeResource(res, R.drawable.cpu_speech);
		cardBorder = BitmapFactory.decodeResource(res, R.drawable.card_border);
		int cardsWidth = TrucoUtils.dipToPixel(60);
		int cardsHeight = TrucoUtils.dipToPixel(100);
		smallCardBorder = CardUtils.resizeBitmap(cardBorder, cardsWidth, cardsHeight);
		
		// Dialog Images (non translated)
		envidoDialogBitmap = BitmapFactory.decodeResource(res, DialogType.ENVIDO.getRes());
		florDialogBitmap = BitmapFactory.decodeResource(res, DialogType.FLOR.getRes());
		buttonOKClicked = BitmapFactory.decodeResource(res, R.drawable.dialog_btn_clicked_ok);
		buttonMenuClicked = BitmapFactory.decodeResource(res, R.drawable.dialog_btn_clicked_menu);
		buttonNoClicked = BitmapFactory.decodeResource(res, R.drawable.dialog_btn_clicked_no);
		initLangImages(res);
	}
	
	/**
	 * Decodes the remaining dialog and pressed-button bitmaps; it is public so it can run on its
	 * own without decoding the others again.
	 */
	public static void initLangImages(Resources res) {
		newMatchDialogBitmap = BitmapFactory.decodeResource(res, DialogType.NEW_MATCH.getRes());
		newGameDialogBitmap = BitmapFactory.decodeResource(res, DialogType.NEW_GAME.getRes());
		worldTourEndMatchDialogBitmap = BitmapFactory.decodeResource(res, DialogType.WORLD_TOUR_END_MATCH.getRes());
		withdrawDialogBitmap = BitmapFactory.decodeResource(res, DialogType.WITHDRAW.getRes());
		worldTourEndDialogBitmap = BitmapFactory.decodeResource(res, DialogType.WORLD_TOUR_END.getRes());
		buttonYesClicked = BitmapFactory.decodeResource(res, R.drawable.dialog_btn_clicked_yes);
		buttonPlayClicked = BitmapFactory.decodeResource(res, R.drawable.dialog_btn_clicked_play);
	}
	
	/**
	 * MediaPlayer.create returns null when it fails, so later calls on these players are wrapped
	 * in try blocks.
	 */
	public void initSounds() {
		newMatchSoundWinner = MediaPlayer.create(this.getContext(), R.raw.winner);
		newMatchSoundLoser = MediaPlayer.create(this.getContext(), R.raw.loser);
		dialogSound = MediaPlayer.create(this.getContext(), R.raw.dialog);
		cardSound = MediaPlayer.create(this.getContext(), R.raw.card_slide);
	}
	
	// On Back button pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // Leaving a world tour match before it finishes counts as a loss, since true means the cpu
	    // won.
	    if (KeyEvent.KEYCODE_BACK == keyCode) {
	    	if (!matchCompleted && worldTourMode) {
	    		updateRankings(true);
	    	}
	    	finalizeActivity();
        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each finish method differs only in the result code given to setResult (20, 200, 100 or 300),
	 * which tells the caller how the screen ended; the players are released after finish.
	 */
	private void finalizeActivity() {
		Intent data = new Intent();
		activity.setResult(20, data);
		activity.finish();
		releaseResources();
	}
	
	private void finalizeTrucoTourMatchActivity() {
		Intent data = new Intent();
		activity.setResult(200, data);
		activity.finish();
		releaseResources();
	}
	
	private void cancelTrucoTourMatchActivity() {
		Intent data = new Intent();
		activity.setResult(100, data);
		activity.finish();
		releaseResources();
	}
	
	private void finalizeTrucoTourActivity() {
		Intent data = new Intent();
		activity.setResult(300, data);
		activity.finish();
		releaseResources();
	}
	
	// On Touch
	public boolean onTouchEvent(MotionEvent event) {
		int X = (int) event.getX();
		int Y = (int) event.getY();
		
		// While it is the cpu's turn and no dialog is up, touches are consumed and ignored.
		if (!user.equals(game.getTurnPlayer()) && !game.isBlocked()) {
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Get the clicked menu option
			menuActionDown = menuEngine.getClickedOption(this.getHeight(), X, Y);
			
			if (game.isBlocked()) {
				doButtonClickedEffect(X, Y);
			} 
			
			else {
			
				// Checks card one, then two, then three; the first one hit becomes the dragged
				// card.
				if (user.getPlayedCardOne() != null && user.getPlayedCardOne().hasClicked(X, Y)) {
					draggedCard = user.getPlayedCardOne();
				} 
				else if (user.getPlayedCardTwo() != null && user.getPlayedCardTwo().hasClicked(X, Y)) {
					draggedCard = user.getPlayedCardTwo();
				} 
				else if (user.getPlayedCardThree() != null && user.getPlayedCardThree().hasClicked(X, Y)) {
					draggedCard = user.getPlayedCardThree();
				} 
				else {
					draggedCard = null;
				}
				
				// Grab offsets are recorded only for a press above the menu strip on a card not
				// yet played; otherwise the previous offsets stay.
				if (draggedCard != null && Y < this.getHeight() - menuEngine.getMenuSize() && !draggedCard.isPlayed()) {
					draggedCardX = X - draggedCard.getX();
					draggedCardY = Y - draggedCard.getY();
				}
			
			}
			
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			doActionMove(X, Y);
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			// With a dialog up, the release is handled by the dialog's buttons instead of the
			// menu.
			if (game.isBlocked()) {
				treatBlockScreen(X, Y);
			} 
			else {
			
				// A tap counts only if the release is over an option as well; a null result falls
				// through to the card-drop logic.
				MenuAction action = menuEngine.getClickedOption(this.getHeight(), X, Y);
				menuActionDown = null;
				
				if (action != null) {
				
					MenuType menuType = menuEngine.getMenuType();
					
					if (MenuType.MAIN.equals(menuType)) {
						
						// ENVIDO only opens the envido submenu; the bet is made when an option in
						// that submenu is chosen.
						if (action.equals(MenuAction.ENVIDO)) {
							// hide ad
							TrucoUtils.hideAd(ad);
							menuEngine.loadEnvidoMenu();
							return true;
						}
						
						else if (action.equals(MenuAction.TRUCO) || action.equals(MenuAction.RETRUCO) ||
								action.equals(MenuAction.VALECUATRO)) {
							// Raising truco records the call, gives the cpu the turn to answer and
							// marks the user as the one who started truco.
							game.setTalkAction(action.getTalkAction());
							game.getTalkedActions().add(action.getTalkAction());
							game.setTurnPlayer(cpu);
							game.setTrucoStarter(user);
						}
						
						else if (action.equals(MenuAction.MAZO)) {
							// Going to the deck gives the truco to the cpu; the turn is not
							// changed here.
							game.setTrucoWinner(cpu);
							game.setTalkAction(action.getTalkAction());
							return true;
						}
						
						else if (action.equals(MenuAction.FLOR)) {
							treatFlor(action);
							menuEngine.loadMainMenu();
							return true;
						}
						
						else if (action.equals(MenuAction.MENU)) {
							// In world tour mode the withdraw dialog asks for confirmation first,
							// because leaving is recorded as a loss.
							if (worldTourMode) {
								game.setBlocked(true);
								game.dialogType = DialogType.WITHDRAW;
								return true;
							}
							finalizeActivity();
							return true;
						}
					
					}
					
					else if (MenuType.ENVIDO.equals(menuType) || MenuType.ENVIDO_AFTER_TRUCO.equals(menuType)) {
						
						if (GameUtils.isActionEnvido(action.getTalkAction())) {
							// An envido choice is recorded only if envido has not been played yet;
							// either way the menu returns to MAIN below.
							if (!game.isEnvidoPlayed()) {
								game.setTalkAction(action.getTalkAction());
								game.getTalkedActions().add(action.getTalkAction());
								game.setTurnPlayer(cpu);
								game.setEnvidoStarter(user);
							}
						}
						
						if (MenuType.ENVIDO_AFTER_TRUCO.equals(menuType)) {
							// BACK in the submenu opened during a truco answer lets the menu
							// engine choose the menu for the current state instead of forcing
							// MAIN.
							if (MenuAction.BACK.equals(action)) {
								menuEngine.updateMenu();
								return true;
							}
						}
						
						// show ad
						TrucoUtils.showAd(ad);
						// Return to MAIN menu
						menuEngine.loadMainMenu();
						return true;
					}
					
					else if (MenuType.ENVIDO_RESPONSE.equals(menuType)) {
						
						// Every envido answer is recorded first, whatever it is.
						game.getTalkedActions().add(action.getTalkAction());
						
						if (action.equals(MenuAction.QUIERO)) {
							// After the envido is settled the turn returns to its starter; if a
							// truco was waiting, the truco call is restored and the cpu repeats it
							// so the user can still answer.
							game.envidoQuiero();
							game.setTurnPlayer(game.getEnvidoStarter());
							
							if (game.isTrucoTalked()) {
								game.setTalkAction(TalkAction.TRUCO);
								cpu.setMessage(new Message(TalkUtils.getTalk(game.getPossibleTalks(), TalkAction.TRUCO_AGAIN, user.getName())));
								menuEngine.updateMenu();
								return true;
							}
						}
						
						else if (action.equals(MenuAction.NO_QUIERO)) {
							// Same flow as QUIERO, except the cpu scores the envido fold points.
							envidoNoQuiero();
							game.setTurnPlayer(game.getEnvidoStarter());
							
							if (game.isTrucoTalked()) {
								game.setTalkAction(TalkAction.TRUCO);
								cpu.setMessage(new Message(TalkUtils.getTalk(game.getPossibleTalks(), TalkAction.TRUCO_AGAIN, user.getName())));
								menuEngine.updateMenu();
								return true;
							}
						}
						
						else if (action.equals(MenuAction.FLOR)) {
							// Answering envido with flor: the cpu shows a line that fades after
							// 200 frames, the user scores the flor value, and play returns to GAME
							// with the cpu to move.
							cpu.setMessage(new LiveMessage(TalkUtils.getTalk(game.getPossibleTalks(), TalkAction.LUCK, user.getName()), (long)200));
							game.setDelay(true);
							user.setPoints(user.getPoints() + TalkAction.FLOR.getWinValue());
							game.setTalkAction(TalkAction.GAME);
							menuEngine.loadMainMenu();
							game.setTurnPlayer(cpu);
						}
						
						else {
							// Any other answer raises the envido, so the cpu must respond.
							game.setTalkAction(action.getTalkAction());
							game.setTurnPlayer(cpu);
						}
						
						// show ad
						TrucoUtils.showAd(ad);
						menuEngine.loadMainMenu();
						return true;
					}
					
					else if (MenuType.TRUCO_RESPONSE.equals(menuType) || MenuType.RETRUCO_RESPONSE.equals(menuType) 
							|| MenuType.VALECUATRO_RESPONSE.equals(menuType)) {
						
						// Accepting truco resumes normal play and returns the turn to the player
						// who called truco.
						if (action.equals(MenuAction.QUIERO)) {
							game.getTalkedActions().add(action.getTalkAction());
							game.setTalkAction(TalkAction.GAME);
							game.setTurnPlayer(game.getTrucoStarter());
							game.setHasTrucoQuiero(user);
						}
						
						else if (action.equals(MenuAction.NO_QUIERO)) {
							// Refusing gives the truco to the cpu, which was the one asking.
							game.getTalkedActions().add(action.getTalkAction());
							// cpu està pidiendo truco, el user rechaza
							game.setTrucoWinner(cpu);
							
							game.setTalkAction(TalkAction.GAME);
							game.setTurnPlayer(game.getTrucoStarter());
						}
						
						else if (action.equals(MenuAction.ENVIDO)) {
							// Envido can still be called while answering truco; that submenu's
							// BACK returns here.
							menuEngine.loadEnvidoMenuAfterTuco();
							return true;
						}
						
						else if (action.equals(MenuAction.FLOR)) {
							// After the flor is handled the cpu repeats its truco call and the
							// truco answer menu is shown again.
							treatFlor(action);
							cpu.setMessage(new Message(TalkUtils.getTalk(game.getPossibleTalks(), TalkAction.TRUCO_AGAIN, user.getName())));
							menuEngine.loadTrucoMenuResponse();
							return true;
						}
						
						else {
							// Any other answer is a raise, so the cpu must respond.
							game.getTalkedActions().add(action.getTalkAction());
							game.setTalkAction(action.getTalkAction());
							game.setTurnPlayer(cpu);
						}
						
						// show ad
						TrucoUtils.showAd(ad);
						menuEngine.loadMainMenu();
						return true;
					}
					
					else if (MenuType.FLOR_RESPONSE.equals(menuType)) {
						game.getTalkedActions().add(action.getTalkAction());
						
						if (action.equals(MenuAction.NO_QUIERO)) {
							// Refusing flor gives the cpu the flor points and returns the turn to
							// whoever started the flor.
							florNoQuiero();
							game.setTurnPlayer(game.getFlorStarter());
						}
						
						else {
							game.setTalkAction(action.getTalkAction());
							game.setTurnPlayer(cpu);
						}
						
						menuEngine.loadMainMenu();
						return true;
					}
					
					else if (MenuType.CONTRA_FLOR_RESPONSE.equals(menuType)) {
						game.getTalkedActions().add(action.getTalkAction());
						
						if (action.equals(MenuAction.QUIERO)) {
							game.florQuiero();
							game.setTurnPlayer(game.getFlorStarter());
						}
						
						else if (action.equals(MenuAction.NO_QUIERO)) {
							florNoQuiero();
							game.setTurnPlayer(game.getFlorStarter());
						}
						
						else {
							game.setTalkAction(action.getTalkAction());
							game.setTurnPlayer(cpu);
						}
						
						menuEngine.loadMainMenu();
						return true;
					}
					
					else if (MenuType.CONTRA_FLOR_AL_RESTO_RESPONSE.equals(menuType)) {
						// Both answers return the turn to the flor starter; refusing scores the
						// fold value of the current talk action for the cpu.
						game.getTalkedActions().add(action.getTalkAction());
						
						if (action.equals(MenuAction.QUIERO)) {
							game.florQuiero();
						}
						
						else if (action.equals(MenuAction.NO_QUIERO)) {
							contraFlorAlRestoNoQuiero();
						}
						
						game.setTurnPlayer(game.getFlorStarter());
						menuEngine.loadMainMenu();
						return true;
					}
					
				}
				
				// A card can be played only during normal play; a card released outside the table,
				// or while a call is pending, has only its Y reset to the hand row at 300 dip and
				// keeps its dragged X.
				if (game.getTalkAction().equals(TalkAction.GAME)) {
					// Card
					if (draggedCard != null && !draggedCard.isPlayed()) {
						
						if (isCardInTable(X, Y)) {
							moveCard();
						} 
						
						else {
							// direct way
							if (!draggedCard.isPlayed()) {
								draggedCard.setY(TrucoUtils.dipToPixel(300));
							}
						}
						
					}
				} 
				
				else {
					// direct way
					if (draggedCard != null && !draggedCard.isPlayed()) {
						draggedCard.setY(TrucoUtils.dipToPixel(300));
					}
				}
			
			}
		}
		
		return true;
	}
	
	/**
	 * halfCard is half the large card image width minus 20 px; for a 120 px wide image it is 40,
	 * so the card follows the finger only while X is between 40 and the view width minus 40, Y is
	 * above the menu and below 10, and no dialog is up.
	 */
	private void doActionMove(int X, int Y) {
		int halfCard = 0;
		
		if (draggedCard != null) {
			halfCard = (draggedCard.getLargeImg(getContext()).getWidth() / 2) - 20;
		}
		
		if (!game.isBlocked() && draggedCard != null && Y < this.getHeight() - menuEngine.getMenuSize() &&
				Y > 10 && X > (halfCard) && X < this.getWidth() - (halfCard) && !draggedCard.isPlayed()) {
			draggedCard.setX(X - draggedCardX);
			draggedCard.setY(Y - draggedCardY);
		}
	}
	
	/**
	 * Uses the same hit tests as treatBlockScreen so that the button under the finger is drawn
	 * pressed until release; the else-if chain sets at most one flag.
	 */
	private void doButtonClickedEffect(int X, int Y) {
		if (DialogType.NEW_GAME.equals(game.dialogType)
				&& DialogUtils.hasClickedOKGame(getBitmapX(newGameDialogBitmap), getBitmapY(newGameDialogBitmap), X, Y)) {
			isButtonGameOkClicked = true;
		}
		else if ((DialogType.ENVIDO.equals(game.dialogType) || DialogType.FLOR.equals(game.dialogType))
				&& DialogUtils.hasClickedOKEnvido(getBitmapX(envidoDialogBitmap), getBitmapY(envidoDialogBitmap), X, Y)) {
			isButtonOkClicked = true;
		}
		else if ((DialogType.WORLD_TOUR_END_MATCH.equals(game.dialogType) || DialogType.WORLD_TOUR_END.equals(game.dialogType) ||
				DialogType.FLOR.equals(game.dialogType))
				&& DialogUtils.hasClickedOKWorldTourEndMatch(getBitmapX(worldTourEndMatchDialogBitmap), getBitmapY(worldTourEndMatchDialogBitmap), 
					X, Y)) {
			isButtonOkClicked = true;
		}
		else if (DialogType.NEW_MATCH.equals(game.dialogType)) {
			if (DialogUtils.hasClickedPlayMatch(getBitmapX(newMatchDialogBitmap), getBitmapY(newMatchDialogBitmap), X, Y)) {
				isButtonPlayClicked = true;
			}
			else if (DialogUtils.hasClickedMenuMatch(getBitmapX(newMatchDialogBitmap), getBitmapY(newMatchDialogBitmap), X, Y)) {
				isButtonMenuClicked = true;
			}
		}
		else if (DialogType.WITHDRAW.equals(game.dialogType)) {
			if (DialogUtils.hasClickedYesWithdraw(getBitmapX(withdrawDialogBitmap), getBitmapY(withdrawDialogBitmap), X, Y)) {
				isButtonYesClicked = true;
			}
			else if (DialogUtils.hasClickedNoWithdraw(getBitmapX(withdrawDialogBitmap), getBitmapY(withdrawDialogBitmap), X, Y)) {
				isButtonNoClicked = true;
			}
		}
	}
	
	/**
	 * Acts on release only when it lands on a button of the current dialog; the pressed flags are
	 * cleared at the end either way.
	 */
	private void treatBlockScreen(int X, int Y) {
		if (DialogType.NEW_MATCH.equals(game.dialogType)) {
			if (DialogUtils.hasClickedPlayMatch(getBitmapX(newMatchDialogBitmap), getBitmapY(newMatchDialogBitmap), X, Y)) {
		    	// Starting a new match re-enables sounds so the next dialog can play, stops the
		    	// end-of-match music and unblocks play.
		    	game.initMatch(user, cpu);
		    	menuEngine.loadMainMenu();
		    	game.setSoundsFlag(true);
		    	stopNewMatchSounds();
		    	game.dialogType = null;
		        game.setBlocked(false);
			}
			else if (DialogUtils.hasClickedMenuMatch(getBitmapX(newMatchDialogBitmap), getBitmapY(newMatchDialogBitmap), X, Y)) {
				stopNewMatchSounds();
				game.dialogType = null;
				game.setBlocked(false);
				finalizeActivity();
			}
	    } 
		else if (DialogType.WITHDRAW.equals(game.dialogType)) {
			if (DialogUtils.hasClickedNoWithdraw(getBitmapX(withdrawDialogBitmap), getBitmapY(withdrawDialogBitmap), X, Y)) {
				game.dialogType = null;
		        game.setBlocked(false);
			}
			else if (DialogUtils.hasClickedYesWithdraw(getBitmapX(withdrawDialogBitmap), getBitmapY(withdrawDialogBitmap), X, Y)) {
				// Confirming withdrawal records a loss before leaving with the cancel result code.
				updateRankings(true);
				cancelTrucoTourMatchActivity();
			}
	    } 
		else if (DialogType.WORLD_TOUR_END_MATCH.equals(game.dialogType) && DialogUtils.hasClickedOKWorldTourEndMatch(
				getBitmapX(worldTourEndMatchDialogBitmap), getBitmapY(worldTourEndMatchDialogBitmap), X, Y)) {
	        game.dialogType = null;
	        game.setBlocked(false);
	        finalizeTrucoTourMatchActivity();
	    } 
		else if (DialogType.WORLD_TOUR_END.equals(game.dialogType) && DialogUtils.hasClickedOKWorldTourEndMatch(
				getBitmapX(worldTourEndMatchDialogBitmap), getBitmapY(worldTourEndMatchDialogBitmap), X, Y)) {
	        game.dialogType = null;
	        game.setBlocked(false);
	        finalizeTrucoTourActivity();
	    } 
		else if (DialogType.NEW_GAME.equals(game.dialogType) && DialogUtils.hasClickedOKGame(getBitmapX(newGameDialogBitmap), 
				getBitmapY(newGameDialogBitmap), X, Y)) {
	        // OK on the new-game dialog deals a new game and re-enables sounds.
	        game.initGame(user, cpu);
			menuEngine.loadMainMenu(); 
            game.dialogType = null;
            game.setBlocked(false);
            game.setSoundsFlag(true);
	    } 
		else if ((DialogType.ENVIDO.equals(game.dialogType) || DialogType.FLOR.equals(game.dialogType)) 
				&& DialogUtils.hasClickedOKEnvido(getBitmapX(envidoDialogBitmap), getBitmapY(envidoDialogBitmap), X, Y)) {
			// Closing the envido or flor result clears both blocks; the cpu message and menu are
			// reset only when no truco call is waiting, so a pending truco prompt stays on screen.
			game.setEnvidoBlocked(false);
			game.setFlorBlocked(false);
			game.dialogType = null;
			game.setBlocked(false);
			game.setSoundsFlag(true);
			
			if (!game.isTrucoTalked()) {
				cpu.setMessage(null);
				menuEngine.loadMainMenu();
			}
		}
		isButtonGameOkClicked = false;
		isButtonOkClicked = false;
		isButtonMenuClicked = false;
		isButtonPlayClicked = false;
		isButtonYesClicked = false;
		isButtonNoClicked = false;
	}
	
	/**
	 * Marks the card played, snaps it into the slot for the current hand (x 65, 145 or 220 dip, y
	 * 160 dip), records it in the game and then decides who moves next.
	 */
	private void moveCard() {
		draggedCard.setPlayed(true);
		
		if (game.getActualHand() == 1) {
			draggedCard.setX(TrucoUtils.dipToPixel(65));
			draggedCard.setY(TrucoUtils.dipToPixel(160));
			user.setHandOneCard(draggedCard);
		} 
		else if (game.getActualHand() == 2) {
			draggedCard.setX(TrucoUtils.dipToPixel(145));
			draggedCard.setY(TrucoUtils.dipToPixel(160));
			user.setHandTwoCard(draggedCard);
		} 
		else if (game.getActualHand() == 3) {
			draggedCard.setX(TrucoUtils.dipToPixel(220));
			draggedCard.setY(TrucoUtils.dipToPixel(160));
			user.setHandThreeCard(draggedCard);
		}
		game.addPlayedCard(draggedCard);
		game.updateUserPossibleCards(draggedCard);
		menuEngine.loadMainMenu();
		
		// If the user led the hand the cpu answers; otherwise the user's card is compared with the
		// cpu's last card, and the winner takes turn and lead, while a null result gives both to
		// the cpu.
		boolean userPlayFirst = user.equals(game.getHandPlayer());
		if (userPlayFirst) {
			game.setTurnPlayer(cpu);
		} else {
			Player winner = game.checkHandWinner(draggedCard, game.getLastCardPlayed());
			if (winner != null) {
				game.setTurnPlayer(winner);
				game.setHandPlayer(winner);
			} else {
				game.setTurnPlayer(cpu);
				game.setHandPlayer(cpu);
			}
		}
		
		// Stored only after the comparison above, which needs the previous card.
		game.setLastCardPlayed(draggedCard);
	}
	
	/**
	 * Drop zone is the table bitmap offset by 10 and 50 px and inset by 50 px on each side; a 300
	 * by 200 table gives the rectangle from (60, 100) to (260, 200).
	 */
	private boolean isCardInTable(int x, int y) {
		int shadow = 50;
		Rect r = new Rect( 
				shadow + 10,
				shadow + 50,
				tableGame.getWidth() + 10 - shadow,
				tableGame.getHeight() + 50 - shadow);
		return r.contains(x, y);
	}
	
	/**
	 * Any exception here, such as one from a player that was never created, is ignored and stops
	 * the remaining releases.
	 */
	public void releaseResources() {
		try {
			cardSound.release();
			newMatchSoundWinner.release();
			newMatchSoundLoser.release();
			dialogSound.release();
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Stops at most one player, checking the winner sound first.
	 */
	private void stopNewMatchSounds() {
		try {
			if (newMatchSoundWinner.isPlaying()) {
	    		newMatchSoundWinner.stop();
		    } 
			else if (newMatchSoundLoser.isPlaying()) {
		    	newMatchSoundLoser.stop();
		    }
		}
		catch (Exception e) {
			
		}
	}
	
	// where action es FLOR siempre.
	private void treatFlor(MenuAction action) {
		game.setTalkAction(action.getTalkAction());
		game.getTalkedActions().add(action.getTalkAction());
		
		if (cpu.isHasFlor()) {
			game.setTurnPlayer(cpu);
			game.setFlorStarter(user);
		} 
		else {
			cpu.setMessage(new LiveMessage(TalkUtils.getTalk(game.getPossibleTalks(), TalkAction.LUCK, user.getName())));
			user.setPoints(user.getPoints() + TalkAction.FLOR.getWinValue());
			game.setTalkAction(TalkAction.GAME);
		}
	}
	
	/**
	 * Centers a bitmap across the view; a 480 px view and a 300 px bitmap give 90.
	 */
	private int getBitmapX(Bitmap bitmap) {
        return this.getWidth() / 2 - bitmap.getWidth() / 2;
    }
    
    private int getBitmapY(Bitmap bitmap) {
        return this.getHeight() / 2 - bitmap.getHeight() / 2;
    }
    
    private void envidoNoQuiero() {
		int points = 0;
		
		points = game.getEnvidoFoldPoints();
		
		cpu.setPoints(cpu.getPoints() + points);
		game.setTalkAction(TalkAction.GAME);
	}
    
    private void contraFlorAlRestoNoQuiero() {
    	cpu.setPoints(cpu.getPoints() + game.getTalkAction().getFoldValue());
    	game.setTalkAction(TalkAction.GAME);
    }
    
    /**
     * A contra flor raises the value of refusing by one point over a plain flor; the cpu message
     * is also cleared.
     */
    private void florNoQuiero() {
    	if (game.isContraFlorTalked()) {
    		cpu.setPoints(cpu.getPoints() + TalkAction.FLOR.getWinValue() + 1);
    	}
		else {
			cpu.setPoints(cpu.getPoints() + TalkAction.FLOR.getWinValue());
		}
		
		game.setTalkAction(TalkAction.GAME);
		cpu.setMessage(null);
    }
    
    /**
     * Clears the thread's run flag, then joins and keeps retrying after any exception until the
     * thread has ended, so the caller blocks until then.
     */
    public void stopAll() {
		game.thread.runnable = false;
		
		boolean retry = true;
		while (retry) {
			try {
				game.thread.join();
				retry = false;
			} catch (Exception e) {

			}
		}
	}
	
	// On Draw
	protected void onDraw(Canvas canvas) {
		// Drawing order is important here
		drawTableGame(canvas);
		// Later calls paint over earlier ones, which keeps the dialog on top; the invalidate at
		// the end schedules the next frame, so message lifetimes and dialog side effects run once
		// per frame.
		drawCpuMessage(canvas);
		drawPoints(canvas);
		drawTableCards(canvas);
		drawUnplayedUserCards(canvas);
		drawPlayingMenu(canvas);
		drawBlockScreen(canvas);
		
		this.invalidate();
	}
	
	private void drawTableGame(Canvas canvas) {
		canvas.drawBitmap(tableGame, TrucoUtils.dipToPixel(10), TrucoUtils.dipToPixel(50), this.paint);
	}
	
	/**
	 * The bubble is centered and shifted 20 dip right; a LiveMessage loses life each frame and is
	 * removed at zero, and the cpu face is drawn at the top left.
	 */
	private void drawCpuMessage(Canvas canvas) {
		if (cpu.getMessage() != null) {
			
			int extra = TrucoUtils.dipToPixel(20);
			int xSpeech = this.getWidth() / 2 - cpuSpeech.getWidth() / 2 + extra;
			int ySpeech = TrucoUtils.dipToPixel(5);
			
			try {
				canvas.drawBitmap(cpuSpeech, xSpeech, ySpeech, this.paint);
				drawTextParts(canvas, ySpeech, extra);
				
				if (cpu.getMessage() != null && cpu.getMessage() instanceof LiveMessage) {
	        		LiveMessage liveMessage = (LiveMessage) cpu.getMessage();
					liveMessage.restLife();
					if (liveMessage.getLife() <= 0) {
						cpu.setMessage(null);
					}
	        	}
				
				canvas.drawBitmap(bitmapFace, 0, 2, this.paint);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	private void drawPoints(Canvas canvas) {
		int xUserPoints = TrucoUtils.dipToPixel(80);
		// User score sits 60 dip above the bottom of the table and the cpu score 88 dip in from
		// its right edge.
		int yUserPoints = TrucoUtils.dipToPixel(50) + tableGame.getHeight() - TrucoUtils.dipToPixel(60);
		int xCpuPoints = (TrucoUtils.dipToPixel(10) + tableGame.getWidth() - TrucoUtils.dipToPixel(88));
		int yCpuPoints = TrucoUtils.dipToPixel(120);
		
		canvas.drawText(cpu.getPoints().toString(), xCpuPoints, yCpuPoints, this.paintPoints);
		canvas.drawText(user.getPoints().toString(), xUserPoints, yUserPoints, this.paintPoints);
	}
	
	private void drawTableCards(Canvas canvas) {
		// Walks the game's grid of played cards and skips empty slots.
		for (Card playedCards[] : game.getPlayedCards()) {
			for (Card card : playedCards) {
				if (card != null) {
					canvas.drawBitmap(smallCardBorder, card.getX(), card.getY(), this.paint);
					canvas.drawBitmap(card.getSmallImg(getContext()), card.getX(), card.getY(), this.paint);
				}
			}
		}
	}
	
	/**
	 * Dims the whole view, centers the dialog, overlays any pressed button, then writes text 120
	 * dip below the dialog's top; some branches play sounds or update rankings as they draw.
	 */
	private void drawBlockScreen(Canvas canvas) {
		// Block Screen
		if (game.isBlocked() && game.dialogType != null) {
			
			Bitmap dialogBitmap = getDialogBitmap();
			
	        canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), opacBgPaint);
	        canvas.drawBitmap(dialogBitmap, getBitmapX(dialogBitmap), getBitmapY(dialogBitmap), null);
	        
	        // Clicked selected button drawn over the dialog
	        drawClickedButton(canvas, dialogBitmap);
	        
            int y = this.getHeight() / 2 - dialogBitmap.getHeight() / 2 + TrucoUtils.dipToPixel(120);
            
            if (game.dialogType.equals(DialogType.NEW_MATCH) || game.dialogType.equals(DialogType.WORLD_TOUR_END_MATCH)) {
            	setEndOfMatchDialog(canvas, y);
        	}
            else if (game.dialogType.equals(DialogType.NEW_GAME)) {
            	playSound(dialogSound);
            }
            else if (game.dialogType.equals(DialogType.WORLD_TOUR_END)) {
            	setEndOfTourDialog(canvas, y);
            }
        	else if (game.dialogType.equals(DialogType.WITHDRAW)) {
            	setWithdrawDialog(canvas, y);
            }
	        else if (game.dialogType.equals(DialogType.ENVIDO) || game.dialogType.equals(DialogType.FLOR)) {
	        	setEnvidoFlorDialog(canvas, y);
	        }
	    }
	}
	
	/**
	 * Drawn from three to one so card one ends up on top where cards overlap.
	 */
	private void drawUnplayedUserCards(Canvas canvas) {
		if (user.getPlayedCardThree() != null && !user.getPlayedCardThree().isPlayed()) {
			canvas.drawBitmap(cardBorder, user.getPlayedCardThree().getX(), user.getPlayedCardThree().getY(), this.paint);
			canvas.drawBitmap(user.getPlayedCardThree().getLargeImg(getContext()), user.getPlayedCardThree().getX(), user.getPlayedCardThree().getY(), this.paint);
		}
		
		if (user.getPlayedCardTwo() != null && !user.getPlayedCardTwo().isPlayed()) {
			canvas.drawBitmap(cardBorder, user.getPlayedCardTwo().getX(), user.getPlayedCardTwo().getY(), this.paint);
			canvas.drawBitmap(user.getPlayedCardTwo().getLargeImg(getContext()), user.getPlayedCardTwo().getX(), user.getPlayedCardTwo().getY(), this.paint);
		}

		if (user.getPlayedCardOne() != null && !user.getPlayedCardOne().isPlayed()) {
			canvas.drawBitmap(cardBorder, user.getPlayedCardOne().getX(), user.getPlayedCardOne().getY(), this.paint);
			canvas.drawBitmap(user.getPlayedCardOne().getLargeImg(getContext()), user.getPlayedCardOne().getX(), user.getPlayedCardOne().getY(), this.paint);
		}
	}
	
	/**
	 * Menu rows are stacked upward from the bottom edge, each 55 dip above the previous one, with
	 * options laid left to right; the pressed option is tinted unless disabled.
	 */
	private void drawPlayingMenu(Canvas canvas) {
		int optX = 0;
		int optY = this.getHeight();
		for (MenuOptionBitmap[] optionRow : menuEngine.getCurrentOptions()) {
			for (MenuOptionBitmap menuBitmap : optionRow) {
				if (menuBitmap != null) {
					
					canvas.drawBitmap(menuBitmap.getBitmap(), optX, optY - menuBitmap.getBitmap().getHeight(), null);
					
					if (menuBitmap.getMenuAction().equals(menuActionDown) && !menuBitmap.isDisabled()) {
						Rect r = new Rect(optX, optY - menuBitmap.getBitmap().getHeight(), 
								optX + menuBitmap.getBitmap().getWidth(), optY);
						canvas.drawRect(r, btnMenuPaint);
					}
					
					optX += menuBitmap.getBitmap().getWidth();
				}
			}
			
			optX = 0;
			optY -= TrucoUtils.dipToPixel(55);
		}
	}
	
	/**
	 * Returns null for any dialog type not listed.
	 */
	private Bitmap getDialogBitmap() {
		Bitmap dialogBitmap = null;
		
		switch (game.dialogType) {
		case NEW_GAME:
			dialogBitmap = newGameDialogBitmap;
			break;
		case NEW_MATCH:
			dialogBitmap = newMatchDialogBitmap;
			break;
		case ENVIDO:
			dialogBitmap = envidoDialogBitmap;
			break;
		case FLOR:
			dialogBitmap = florDialogBitmap;
			break;
		case WITHDRAW:
			dialogBitmap = withdrawDialogBitmap;
			break;
		case WORLD_TOUR_END:
			dialogBitmap = worldTourEndDialogBitmap;
			break;
		case WORLD_TOUR_END_MATCH:
			dialogBitmap = worldTourEndMatchDialogBitmap;
			break;
		default:
			break;
		}
		
		return dialogBitmap;
	}
	
	/**
	 * quitMatchOne is drawn 20 dip above quitMatchTwo.
	 */
	private void setWithdrawDialog(Canvas canvas, int y) {
		String mgeTwo = getResources().getString(R.string.quitMatchOne);
		String mgeOne = getResources().getString(R.string.quitMatchTwo);
		
		canvas.drawText(mgeOne, this.getWidth() / 2, y, this.paint);
        canvas.drawText(mgeTwo, this.getWidth() / 2, y - TrucoUtils.dipToPixel(20), this.paint);
	}
	
	/**
	 * Stores the end-of-tour flag in preferences on every frame the dialog shows; rankings are
	 * recorded once as a user win, guarded by pointsUpdated.
	 */
	private void setEndOfTourDialog(Canvas canvas, int y) {
		SharedPreferences settings = activity.getSharedPreferences("TrucoPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("endOfWorldTour", true);
		editor.commit();
		
		if (worldTourMode && pointsUpdated) {
			pointsUpdated = false;
			matchCompleted = true;
			updateRankings(false);
		}
		
		playSound(newMatchSoundWinner);
	}
	
	/**
	 * The cpu wins only with strictly more points, so equal points count as a user win; in world
	 * tour mode the message shows the user's rank points after the update.
	 */
	private void setEndOfMatchDialog(Canvas canvas, int y) {
		String mge;
		String congrats = "";
		
		boolean cpuWon;
		
		if (cpu.getPoints() > user.getPoints()) {
			cpuWon = true;
		} else {
			cpuWon = false;
		}
		
		if (worldTourMode) {
			if (pointsUpdated) {
				pointsUpdated = false;
				matchCompleted = true;
				updateRankings(cpuWon);
			}
			congrats = getResources().getString(R.string.tourWinMessage);
			congrats = congrats.replace("${points}", String.valueOf(user.getRankPoints()));
		}
		
		// true = cpu won, false = user won
		if (cpuWon) {
			mge = getResources().getString(R.string.lost);
			if (!worldTourMode) {
				congrats = getResources().getString(R.string.congratslost);
			}
		}
		else {
			mge = getResources().getString(R.string.win);
			if (!worldTourMode) {
				congrats = getResources().getString(R.string.congratswin);
			}
		}
		
		canvas.drawText(congrats, this.getWidth() / 2, y, this.paint);
        canvas.drawText(mge, this.getWidth() / 2, y - TrucoUtils.dipToPixel(20), this.paint);
		
		// The sound is chosen by the cpu reaching 30 points, separately from the win test above.
		if (cpu.getPoints() >= 30) {
			playSound(newMatchSoundLoser);
		}
		else {
			playSound(newMatchSoundWinner);
		}
	}
	
	/**
	 * Plays only while the game's sound flag is set and clears it afterwards, even if start fails,
	 * so a dialog redrawn every frame sounds once until the flag is set true again.
	 */
	private void playSound(MediaPlayer media) {
		if (game.isSoundsFlag() && withSounds && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) { 
	        try {
	        	media.start();
	        }
	        catch (Exception e) {
	        	// error on media player
	        }
            game.setSoundsFlag(false);
        }
	}
	
	/**
	 * When the user is hand and wins, a short message shows the user's envido; otherwise both
	 * values are shown, and equal values pick the close-win or close-loss text by the winner's
	 * type.
	 */
	private void setEnvidoFlorDialog(Canvas canvas, int y) {
		String mge;
		String congrats;
		Player winner = game.checkEnvidoWinner();
		
		playSound(dialogSound);
		
		if (game.getHandPlayer().equals(user) && winner.equals(user)) {  
			mge = 
					getResources().getString(R.string.your) + " " + user.getEnvido() + " " + getResources().getString(R.string.are_good);
		}
		else {
			if (cpu.getEnvido() == user.getEnvido()) {
				if (winner instanceof CpuPlayer) {
					mge = getResources().getString(R.string.envidolostclose);
				} else {
					mge = getResources().getString(R.string.envidowinclose);
				}
			} else {
				if (winner instanceof CpuPlayer) {
					mge = getResources().getString(R.string.envidolost);
				} else {
					mge = getResources().getString(R.string.envidowin);
				}
			}
		}
		
		if (game.getHandPlayer().equals(user) && winner.equals(user)) {
			congrats = getResources().getString(R.string.envidowin);						
			canvas.drawText(congrats, this.getWidth() / 2, y - TrucoUtils.dipToPixel(20), this.paint);
			canvas.drawText(mge, this.getWidth() / 2, y, this.paint);
		}
		
		else {
			// only the first word of the cpu name is displayed
			String[] name = cpu.getName().split(" ");
			
			String ptsText = getResources().getString(R.string.yourpoints) + " " + user.getEnvido()
					+ " - " + name[0] + ": " + cpu.getEnvido();
			canvas.drawText(mge, this.getWidth() / 2, y - TrucoUtils.dipToPixel(20), this.paint);
	        canvas.drawText(ptsText, this.getWidth() / 2, y, this.paint);
		}
	}

	/**
	 * At most one pressed image is drawn, chosen in a fixed order, at the rectangle DialogUtils
	 * gives for the centered dialog.
	 */
	private void drawClickedButton(Canvas canvas, Bitmap dialogBitmap) {
		if (isButtonGameOkClicked) {
			Rect r = DialogUtils.getOKGameRect(getBitmapX(dialogBitmap), getBitmapY(dialogBitmap));
			canvas.drawBitmap(buttonOKClicked, r.left, r.top, null);
		}
		else if (isButtonOkClicked) {
        	Rect r = DialogUtils.getOKRect(getBitmapX(dialogBitmap), getBitmapY(dialogBitmap));
        	canvas.drawBitmap(buttonOKClicked, r.left, r.top, null);
        } 
		else if (isButtonMenuClicked) {
        	Rect r = DialogUtils.getMenuMatchRect(getBitmapX(dialogBitmap), getBitmapY(dialogBitmap));
        	canvas.drawBitmap(buttonMenuClicked, r.left, r.top, null);
        }
		else if (isButtonPlayClicked) {
        	Rect r = DialogUtils.getPlayMatchRect(getBitmapX(dialogBitmap), getBitmapY(dialogBitmap));
        	canvas.drawBitmap(buttonPlayClicked, r.left, r.top, null);
        }
		else if (isButtonYesClicked) {
        	Rect r = DialogUtils.getPlayMatchRect(getBitmapX(dialogBitmap), getBitmapY(dialogBitmap));
        	canvas.drawBitmap(buttonYesClicked, r.left, r.top, null);
        }
		else if (isButtonNoClicked) {
        	Rect r = DialogUtils.getMenuMatchRect(getBitmapX(dialogBitmap), getBitmapY(dialogBitmap));
        	canvas.drawBitmap(buttonNoClicked, r.left, r.top, null);
        }
	}

	// Update user profile and cpu profile
	public void updateRankings(boolean cpuWon) {
		dbAdapter.open();
		
		int rankPoints = GameUtils.applyFormula(game.getCpuRank());
		
		if (cpuWon) {
			int userPoints = user.getRankPoints() - rankPoints;
			
			if (userPoints < 0) {
				userPoints = 0;
			}
			
			dbAdapter.updatePlayer(cpu.getId(), cpu.getRankPoints() + rankPoints, cpu.getWins() + 1, cpu.getLosses());
			dbAdapter.updatePlayer(user.getId(), userPoints, user.getWins(), user.getLosses() + 1);
			
			// Only the user's in-memory rank is updated; the cpu object keeps its old values.
			user.setRankPoints(userPoints);
		}
		else {
			int cpuPoints = cpu.getRankPoints() - rankPoints;
			
			if (cpuPoints < 0) {
				cpuPoints = 0;
			}
			
			dbAdapter.updatePlayer(user.getId(), user.getRankPoints() + rankPoints, user.getWins() + 1, user.getLosses());
			dbAdapter.updatePlayer(cpu.getId(), cpuPoints, cpu.getWins(), cpu.getLosses() + 1);
			
			user.setRankPoints(user.getRankPoints() + rankPoints);
		}
		
		alreadyUpdated = true;
		
		dbAdapter.close();
	}
	
	/**
	 * Splits the cpu message into at most three lines placed at 35 dip, 25 and 45, or 22, 37 and
	 * 52 below the bubble top; more parts draw nothing.
	 */
	private void drawTextParts(Canvas canvas, int ySpeech, int extra) {
		String[] parts = GameUtils.getMessageInParts(cpu.getMessage().getText());
		
		if (parts.length == 1) {
			canvas.drawText(parts[0], this.getWidth() / 2 + TrucoUtils.dipToPixel(extra), 
					TrucoUtils.dipToPixel(35) + ySpeech, this.paint);
		} else if (parts.length == 2) {
			canvas.drawText(parts[0], this.getWidth() / 2 + TrucoUtils.dipToPixel(extra), 
					TrucoUtils.dipToPixel(25) + ySpeech, this.paint);
			canvas.drawText(parts[1], this.getWidth() / 2 + TrucoUtils.dipToPixel(extra), 
					TrucoUtils.dipToPixel(45) + ySpeech, this.paint);
		} else if (parts.length == 3) {
			canvas.drawText(parts[0], this.getWidth() / 2 + TrucoUtils.dipToPixel(extra), 
					TrucoUtils.dipToPixel(22) + ySpeech, this.paint);
			canvas.drawText(parts[1], this.getWidth() / 2 + TrucoUtils.dipToPixel(extra), 
					TrucoUtils.dipToPixel(37) + ySpeech, this.paint);
			canvas.drawText(parts[2], this.getWidth() / 2 + TrucoUtils.dipToPixel(extra), 
					TrucoUtils.dipToPixel(52) + ySpeech, this.paint);
		}
	}
	
	/**
	 * Copies profile fields into the existing user object rather than replacing it, since the game
	 * and menu already hold it.
	 */
	public void updateUser(Player player) {
		user.setWins(player.getWins());
		user.setLosses(player.getLosses());
		user.setRankPoints(player.getRankPoints());
		user.setImg(player.getImg());
		user.setId(player.getId());
		game.setPlayerOne(user);
	}

	public void updateCpu(CpuPlayer player) {
		cpu.setWins(player.getWins());
		cpu.setLosses(player.getLosses());
		cpu.setRankPoints(player.getRankPoints());
		cpu.setLier(player.getLier());
		cpu.setIntelligence(player.getIntelligence());
		cpu.setLuck(player.getLuck());
		cpu.setImg(player.getImg());
		cpu.setId(player.getId());
		cpu.setFishing(player.getFishing());
		cpu.setName(player.getName());
		game.setPlayerTwo(cpu);
		
		// Check cards after adding fishing value
		game.analizeIfCardsAreGood((CpuPlayer)game.getPlayerTwo());
	}

	public Game getGame() {
		return game;
	}

	public void setGame(Game game) {
		this.game = game;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public MenuEngine getMenuEngine() {
		return menuEngine;
	}

	public void setMenuEngine(MenuEngine menuEngine) {
		this.menuEngine = menuEngine;
	}

	public Paint getPaintPoints() {
		return paintPoints;
	}

	public void setPaintPoints(Paint paintPoints) {
		this.paintPoints = paintPoints;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public boolean isWithSounds() {
		return withSounds;
	}

	public void setWithSounds(boolean withSounds) {
		this.withSounds = withSounds;
	}

	public boolean isWorldTourMode() {
		return worldTourMode;
	}

	public void setWorldTourMode(boolean worldTourMode) {
		this.worldTourMode = worldTourMode;
	}

	public boolean isMatchCompleted() {
		return matchCompleted;
	}

	public void setMatchCompleted(boolean matchCompleted) {
		this.matchCompleted = matchCompleted;
	}

	public Bitmap getBitmapFace() {
		return bitmapFace;
	}

	public void setBitmapFace(Bitmap bitmapFace) {
		this.bitmapFace = bitmapFace;
	}

	public boolean isAlreadyUpdated() {
		return alreadyUpdated;
	}

	public void setAlreadyUpdated(boolean alreadyUpdated) {
		this.alreadyUpdated = alreadyUpdated;
	}

}
