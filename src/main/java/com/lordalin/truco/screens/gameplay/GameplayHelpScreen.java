/*
 * Runs a scripted, step-by-step tutorial of the truco card game on a libGDX scene2d stage, using a
 * preset deal and a CPU opponent. The constructor builds a Match in help mode, stacks seven layer
 * groups, fills them with table, HUD, message, menu and card content, then deals. clickNextHelp is
 * a state machine keyed by mMatch.helpIndex: each step shows its numbered text, can point a spine
 * hand at a target, and enables only the menu entry or card the step expects. Steps that wait for
 * the player return without advancing, and the matching menu callback, card drop or opponent
 * answer advances the index instead. Opponent moves go through a queue of timed messages that
 * render drains every frame; executeOpponentVoiceAction then applies them to the match. The flags
 * mMovingHand, mMovingMessage, mMovingCard, mShowingHelp and mBlockButton gate the Next button and
 * card plays, so a step cannot fire while an animation is still running.
 */
package com.lordalin.truco.screens.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.DelayAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.HelpType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.ActionMessage;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.DelayMessage;
import com.lordalin.truco.model.Hand;
import com.lordalin.truco.model.ImageCard;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.Opponent;
import com.lordalin.truco.model.OpponentMessage;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TalkMessage;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.BaseMenuFlorBar;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.FlorMenuBar;
import com.lordalin.truco.model.menu.ResponseMenuBar;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.menu.HelpDetailScreen;
import com.lordalin.truco.screens.modals.DealModal;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.OverlayerActor;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.ui.CardSprite;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.ui.SpineActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.SpeechUtils;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Also acts as an InputProcessor. show() places it after the stage in a multiplexer, and every one
 * of its input methods returns false, so the stage handles all real input.
 */
public class GameplayHelpScreen extends BaseScreen implements InputProcessor {

    /**
     * The build order matters. Groups must exist before any content is added to them. Card
     * listeners must exist before deal() creates the card actors that attach them. The menus must
     * exist before deal() initialises them. In landscape the three static scale fields are
     * overwritten, and because they are static every later instance sees those values too.
     * mIsLandscape can be read here because field initialisers run before the constructor body.
     */
    public GameplayHelpScreen(User whoSaysTruco, User whoIsTurn) {
        if (mIsLandscape) {
            BASE_SCALE = 0.89f;
            CARDS_SCALE = 0.75f;
            CARDS_TABLE_SCALE = 0.48f;
        }
        mDisabledNextBut = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("help_next_disabled"));
        mHandWidth = AssetsHandler.getInstance().findRegion("hand").getRegionWidth() * 0.35f;
        // Loads the deck before anything reads it. setupCardsCoordinates takes the first deck
        // card's region width to lay out the hand, and dealHelpCards draws from the same deck.
        Deck.getInstance().loadDeck();
        mOpponentImageCards = new ArrayList<ImageCard>();
        mActionMessages = new ArrayList<ActionMessage>();
        createMatch(whoSaysTruco, whoIsTurn);
        createGroups();
        addGroupOverlayerContent();
        addGroupTableContent();
        addGroupHudContent();
        addGroupMessagesContent();
        addGroupMenuContent();
        addGroupCardContent();
        createCardListeners();
        createModals();
        deal();
        LocalCache.HELP_INDEX = 0;
        // deal() raised handNumber from 0 to 1, so this runs on construction. Example: with
        // helpIndex 1, case 1 enables Next, raises messages and HUD above the overlay and shows
        // "#1 - " plus the interactive_help_1 text; the index then becomes 2.
        if (mMatch.handNumber == 1 || mMatch.handNumber == 3) {
            clickNextHelp();
        }
    }

    /**
     * Stage children draw in insertion order, so this sets the default layering from back to
     * front: overlay, table, messages, cards, menu, finger-help, HUD. restoreZIndexes rebuilds
     * exactly this order, and groupToFront changes it for the duration of a step.
     */
    private void createGroups() {
        GROUP_TABLE = new Group();
        GROUP_HUD = new Group();
        GROUP_MESSAGES = new Group();
        GROUP_FINGER_HELP = new Group();
        GROUP_MENU = new Group();
        GROUP_OVERLAYER = new Group();
        GROUP_CARDS = new Group();

        mStage.addActor(GROUP_OVERLAYER);
        mStage.addActor(GROUP_TABLE);
        mStage.addActor(GROUP_MESSAGES);
        mStage.addActor(GROUP_CARDS);
        mStage.addActor(GROUP_MENU);
        mStage.addActor(GROUP_FINGER_HELP);
        mStage.addActor(GROUP_HUD);
    }

    /**
     * Advances the tutorial by one step. Each case prepares the screen for the step numbered by
     * the current helpIndex, and the shared increment after the switch moves on. Cases that just
     * return (9, 10, 17, 26, 34, 51, 56, 57, 61, 67, 72, 75, 82, 85, 87, 88) wait for a menu press
     * or a card play, and the handler for that input moves the index. Numbers with no case (39,
     * 62, 76 to 79) fall to default and are passed over by the increment.
     */
    private void clickNextHelp() {
        LogUtil.i("clickNextHelp()");
        // Refuses to advance while the hand or a message is still sliding, or once the round has
        // ended. The call is dropped, not queued, so repeated taps or overlapping callbacks cannot
        // skip a step.
        if (mMovingHand || mMovingMessage || mMatch.endOfRound) {
            return;
        }
        // Horizontal slide for the hand in steps 6 and 11: 150 screen pixels in landscape, 190 in
        // portrait.
        float moveX;
        if (mIsLandscape) {
            moveX = Tools.getScreenPixels(150);
        } else {
            moveX = Tools.getScreenPixels(190);
        }
        // Each step may store a value in LocalCache.HELP_INDEX; steps that don't set it keep the
        // earlier value. Example at helpIndex 3: the case stores 1, lifts messages and HUD above
        // the dim overlay, shows "#3 - " plus the interactive_help_3 string with the hand hidden,
        // and the increment makes the index 4.
        switch (mMatch.helpIndex) {
            case 1:
                enableButtonNext();
                LocalCache.HELP_INDEX = 0;
                groupToFront(GROUP_MESSAGES, GROUP_HUD);
                showStaticHelp(false);
                break;
            case 2:
                LocalCache.HELP_INDEX = 0;
                Actor button = GROUP_HUD.findActor("button_help_detail");
                // Points the hand 190 screen pixels left of the +Info button and 20 above it.
                // Rotation 0 undoes any earlier rotation.
                showStaticHelp(button.getX() - Tools.getScreenPixels(190), button.getY() + Tools.getScreenPixels(20), true, 0);
                break;
            case 3:
                LocalCache.HELP_INDEX = 1;
                groupToFront(GROUP_MESSAGES, GROUP_HUD);
                showStaticHelp(false);
                break;
            case 4:
                LocalCache.HELP_INDEX = 6;
                groupToFront(GROUP_MESSAGES, GROUP_HUD);
                showStaticHelp(false);
                break;
            case 5:
                LocalCache.HELP_INDEX = 5;
                // Raises menu, HUD and messages above the overlay, in that order, so the base menu
                // stays visible and clickable while the table is dimmed.
                groupToFront(GROUP_MENU, GROUP_HUD, GROUP_MESSAGES);
                float landscapeXOffset = 0;
                if (mIsLandscape) {
                    // In landscape the menu bar sits further right, so the hand x is shifted by
                    // half the stage width minus 20 screen pixels.
                    landscapeXOffset = mStage.getWidth() / 2 - Tools.getScreenPixels(20);
                }
                showStaticHelp(landscapeXOffset + Tools.getScreenPixels(100), Tools.getScreenPixels(155) + mHandWidth, true, -90);
                break;
            case 6:
                groupToFront(GROUP_MENU, GROUP_HUD, GROUP_MESSAGES);
                moveStaticHelp(moveX, 0);
                break;
            case 7:
            // Steps 7 and 8 share the hand update. Only step 8 also locks Next and enables the
            // envido entry. The index then becomes 9, where the base menu callback waits for the
            // ENVIDO press.
            case 8:
                moveStaticHelp(0, 0);
                if (mMatch.helpIndex == 8) {
                    disableButtonNext();
                    mBaseMenuBar.enableEnvido();
                }
                break;
            // Steps 9 and 10 are advanced by the base menu callback (ENVIDO press) and the envido
            // menu callback (BACK press). Those callbacks move the hand and increment the index
            // themselves.
            case 9:
            case 10:
                return;
            case 11:
                LocalCache.HELP_INDEX = 5;
                moveStaticHelp(moveX, Tools.getScreenPixels(0));
                break;
            case 12:
                showStaticHelp(false);
                break;
            case 13:
                // Raises five groups above the overlay, in this order. Only the finger-help group
                // stays beneath the dim layer.
                groupToFront(GROUP_TABLE, GROUP_CARDS, GROUP_MENU, GROUP_MESSAGES, GROUP_HUD);
                float offsetYLand = 0;
                if (mIsLandscape) {
                    offsetYLand = Tools.getScreenPixels(70);
                }
                showStaticHelp(Tools.getScreenPixels(100), mStage.getHeight() / 2 + Tools.getScreenPixels(300) - mHandWidth - offsetYLand, true, 90);
                break;
            case 14:
                moveStaticHelp(0, 0);
                break;
            case 15:
                float offsetLand = 0;
                if (mIsLandscape) {
                    offsetLand += Tools.getScreenPixels(100);
                }
                // Landscape lowers the slide by 100 screen pixels. Portrait moves the hand by
                // (220, 60); landscape moves it by (220, -40).
                moveStaticHelp(Tools.getScreenPixels(220), Tools.getScreenPixels(60) - offsetLand);
                break;
            case 16:
                // Step 16 hides the hand, locks Next and enables envido in both the base and
                // envido menus. The index becomes 17, which waits in doActionMenuUser for an
                // ENVIDO press.
                LocalCache.HELP_INDEX = 1;
                hideHand();
                showStaticHelp(false);
                disableButtonNext();
                mBaseMenuBar.enableEnvido();
                mEnvidoMenuBar.enableEnvido();
                break;
            case 17:
                return;
            case 18:
                GROUP_MESSAGES.toFront();
                enableButtonNext();
                showStaticHelp(false);
                break;
            case 19:
            case 20:
                LocalCache.HELP_INDEX = 4;
                groupToFront(GROUP_MESSAGES, GROUP_HUD);
                showStaticHelp(false);
                break;
            case 21:
                // Step 21 restores the default layering and then falls through to the shared
                // message code of steps 22 to 24.
                restoreZIndexes();
            case 22:
            case 23:
            case 24:
                LocalCache.HELP_INDEX = 1;
                showStaticHelp(false);
                break;

            case 25:
                float offsetX = 0;
                if (mIsLandscape) {
                    offsetX = Tools.getScreenPixels(60);
                }
                // In landscape the same 60-pixel offset is subtracted from both x and y. Rotation
                // -90 turns the hand for this target.
                showStaticHelp(Tools.getScreenPixels(380) - offsetX, mStage.getHeight() / 2 + Tools.getScreenPixels(60) + mHandWidth - offsetX, true, -90);
                // Next is locked because the following step, 26, waits in dragStopped for the
                // player to drop a four.
                disableButtonNext();
                break;
            case 26:
                return;
            case 27:
                enableButtonNext();
                LocalCache.HELP_INDEX = 1;
                float offsetXLand = 0;
                float offsetYLand2 = 0;
                if (mIsLandscape) {
                    offsetYLand2 = Tools.getScreenPixels(80);
                    offsetXLand = Tools.getScreenPixels(250);
                }
                showStaticHelp(mStage.getWidth() / 2 - Tools.getScreenPixels(120) + mHandWidth - offsetXLand, mStage.getHeight() / 2 + Tools.getScreenPixels(200) - offsetYLand2, true, -180);
                break;
            case 28:
                // Step 28 clears the hint and the bubble and lets the opponent move. Placing the
                // opponent's card calls clickNextHelp again, which shows the following step.
                hideHand();
                hideMessage();
                playOpponent();
                break;
            case 29:
            case 30:
            case 31:
            case 32:
                LocalCache.HELP_INDEX = 5;
                showStaticHelp(false);
                break;

            case 33:
                // Step 33 enables truco on the base menu. The index then becomes 34, which waits
                // in doActionMenuUser for a TRUCO press.
                mBaseMenuBar.enableTruco();
                float offsetXLand3 = 0;
                if (mIsLandscape) {
                    offsetXLand3 = mStage.getWidth() / 2 - Tools.getScreenPixels(20);
                }
                groupToFront(GROUP_MENU, GROUP_HUD, GROUP_MESSAGES);
                showStaticHelp(Tools.getScreenPixels(100) + offsetXLand3, Tools.getScreenPixels(155) + mHandWidth, true, -90);
                break;
            case 34:
                return;

            case 35:
                disableButtonNext();
                hideMessage();
                float offX = 0;
                if (mIsLandscape) {
                    offX = Tools.getScreenPixels(60);
                }
                GROUP_MESSAGES.toFront();
                // The three-argument overload passes rotation -1, so the hand keeps the rotation
                // set by the previous step. Next stays locked because steps 36 and 37 are entered
                // only from postActionCardUser after the player's card plays.
                showStaticHelp(Tools.getScreenPixels(510) - offX, mStage.getHeight() / 2 + Tools.getScreenPixels(50) + mHandWidth - offX, true);
                break;

            case 36:
                // doClickNext refuses helpIndex 36 and 37, so Next cannot skip these two card-play
                // steps.
                hideMessage();
                showStaticHelp(Tools.getScreenPixels(200), mStage.getHeight() / 2 + Tools.getScreenPixels(50), true);
                break;
            case 37:
                enableButtonNext();
                showStaticHelp(false);
                break;
            case 38:
                hideMessage();
                playOpponent();
                break;
            case 40:
                // Reached at helpIndex 40 from updateEndOfRoundPoints, which calls clickNextHelp
                // instead of showing the deal modal. The end of the round is therefore held until
                // the player presses Next at step 41.
                showStaticHelp(false);
                break;
            case 41:
                disableButtonNext();
                hideMessage();
                // Opens the deal modal that was held back at step 40.
                showEndOfRound();
                break;
            case 42:
                enableButtonNext();
                LocalCache.HELP_INDEX = 0;
                showStaticHelp(false);
                break;
            case 43:
                playOpponent();
                break;
            case 44:
                // Step 44 enables flor and points the hand at it. In landscape the offset is half
                // the stage width minus 70 screen pixels.
                mBaseMenuBar.enableFlor();
                float offsetXLand4 = 0;
                if (mIsLandscape) {
                    offsetXLand4 = mStage.getWidth() / 2 - Tools.getScreenPixels(70);
                }
                groupToFront(GROUP_MENU, GROUP_HUD, GROUP_MESSAGES);
                showStaticHelp(Tools.getScreenPixels(480) + offsetXLand4, Tools.getScreenPixels(155) + mHandWidth, true, -90);
                break;
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                moveStaticHelp(0, 0);
                break;

            case 50:
                // Step 50 restores the default layering, locks Next and enables flor. The index
                // then becomes 51, which waits for a FLOR press.
                restoreZIndexes();
                moveStaticHelp(0, 0);
                disableButtonNext();
                mBaseMenuBar.enableFlor();
                break;
            case 51:
                return;
            case 52:
                // Step 52 re-enables Next and disables the base menu, then falls through into the
                // shared code of steps 53 to 55. Step 55 locks Next again.
                enableButtonNext();
                mBaseMenuBar.disable();
            case 53:
            case 54:
            case 55:
                if (mMatch.helpIndex == 55) {
                    disableButtonNext();
                }
                showStaticHelp(false);
                mResponseMenuBar.disable();
                break;
            case 56:
            case 57:
                return;
            case 58:
            case 59:
                // Steps 58 and 59 disable both menus and fall into step 60's message code; step 59
                // also re-enables Next. hideMessage calls clickNextHelp when a bubble finishes
                // hiding at index 59, so step 59 runs without a Next press.
                mBaseMenuBar.disable();
                mResponseMenuBar.disable();
                if (mMatch.helpIndex == 59) {
                    enableButtonNext();
                }
            case 60:
                // At step 60 the base menu is refreshed from the match, truco is enabled and Next
                // is locked. The index then becomes 61, which waits for RETRUCO in
                // doActionMenuUser.
                if (mMatch.helpIndex == 60) {
                    mBaseMenuBar.update(mMatch);
                    mBaseMenuBar.enableTruco();
                    disableButtonNext();
                }
                showStaticHelp(false);
                break;
            case 61:
                return;

            case 63:
            case 64:
                if (mMatch.helpIndex == 64) {
                    enableButtonNext();
                }
            case 65:
            case 66:
                if (mMatch.helpIndex == 66) {
                    mBaseMenuBar.update(mMatch);
                }
                // Clears the block set when the player made a scripted call, so Next works again
                // for these steps.
                mBlockButton = false;
                showStaticHelp(false);
                if (mMatch.helpIndex == 66) {
                    disableButtonNext();
                }
                break;
            case 67:
                return;
            case 68:
                // Step 68 re-enables Next and falls into steps 69 to 71. These disable the base
                // and response menus and leave only real envido enabled on the envido menu. Step
                // 71 locks Next before index 72 waits for a card.
                enableButtonNext();
            case 69:
            case 70:
            case 71:
                mBaseMenuBar.disable();
                mResponseMenuBar.disable();
                mEnvidoMenuBar.enableRealEnvido();
                showStaticHelp(false);
                if (mMatch.helpIndex == 71) {
                    disableButtonNext();
                }
                break;
            case 72:
                return;

            case 73:
            case 74:
                showStaticHelp(false);
                break;

            case 75:
                return;

            case 80:
                // Step 80 re-enables Next and falls into step 81. Step 81 locks Next and enables
                // truco, and the index then becomes 82, which waits for TRUCO.
                enableButtonNext();
            case 81:
                if (mMatch.helpIndex == 81) {
                    disableButtonNext();
                    mBaseMenuBar.enableTruco();
                }
                showStaticHelp(false);
                break;
            case 82:
                mBaseMenuBar.disable();
                return;
            case 83:
                // Step 83 disables the base menu, re-enables Next and falls into step 84.
                // doActionMenuUser ignores every menu action while the index is 83.
                mBaseMenuBar.disable();
                enableButtonNext();
            case 84:
                // Step 84 refreshes the base menu and enables truco. Index 85 then waits for
                // VALECUATRO.
                if (mMatch.helpIndex == 84) {
                    disableButtonNext();
                    mBaseMenuBar.update(mMatch);
                    mBaseMenuBar.enableTruco();
                }
                showStaticHelp(false);
                break;
            case 85:
                return;

            case 86:
                showStaticHelp(false);
                break;
            case 87:
            // Steps 87 and 88 wait for the final card play. While the index is 88, showEndOfMatch
            // and showEndOfRound open the end-of-help dialog instead of their usual modal.
            case 88:
                return;
            default:
                break;
        }
        // Reached by every case that breaks and by default. Cases that return leave the index
        // unchanged.
        mMatch.helpIndex++;
        LogUtil.i("INDEX HELP: " + mMatch.helpIndex);
    }

    /**
     * Passes the -1 sentinel so showHand leaves the hand's current rotation untouched.
     */
    private void showStaticHelp(float x, float y, boolean showHand) {
        showStaticHelp(x, y, showHand, -1);
    }

    /**
     * Message-only form. The x and y of 0 are ignored when showHand is false, because the hand is
     * just hidden.
     */
    private void showStaticHelp(boolean showHand) {
        showStaticHelp(0, 0, showHand);
    }

    /**
     * The text is "#", the index, " - " and the localized string whose key is interactive_help_
     * plus the index; at index 12 that is "#12 - " followed by interactive_help_12. Setting
     * mShowingHelp makes the next showMessage hide the old bubble before building a new one, and
     * makes dragStopped restrict which cards may be played.
     */
    private void showStaticHelp(float x, float y, boolean showHand, float rotation) {
        showMessage("#" + mMatch.helpIndex + " - " + Tools.getString("interactive_help_" + mMatch.helpIndex));
        if (showHand) {
            showHand(x, y, rotation);
        } else {
            hideHand();
        }
        mShowingHelp = true;
    }

    /**
     * Shows the step text and slides the visible hand by (x, y) over 0.5 seconds from where it
     * already is, so offsets add up across steps. mMovingHand blocks clickNextHelp and greys Next
     * until the runnable clears it. Unlike showStaticHelp, it doesn't set position, visibility,
     * rotation or mShowingHelp.
     */
    private void moveStaticHelp(float x, float y) {
        showMessage("#" + mMatch.helpIndex + " - " + Tools.getString("interactive_help_" + mMatch.helpIndex));
        SpineActor spineActor = (SpineActor) GROUP_MESSAGES.findActor("hand_spine");
        mMovingHand = true;
        RunnableAction run = Actions.run(new Runnable() {
            @Override
            public void run() {
                mMovingHand = false;
            }
        });
        spineActor.addAction(Actions.sequence(Actions.moveBy(x, y, 0.5f), run));
    }

    /**
     * Sets up a one-off exhibition match in help mode, with fast mode on, this device as host and
     * Buenos Aires as region. The two users are added in the order given, and Match decides which
     * is the player and which the opponent. helpIndex starts at 1 and handNumber at 0, so the
     * first deal() raises it to 1.
     */
    private void createMatch(User whoSaysTruco, User whoIsTurn) {
        mRegion = RegionEnum.BUENOS_AIRES;
        mMatch = new Match(15, true, Mode.EXHIBITION);
        mMatch.region = RegionEnum.BUENOS_AIRES;
        mMatch.iAmHost = true;
        mMatch.helpMode = true;
        mMatch.fastMode = true;
        mMatch.gameplayMusic = Tools.getGameplayMusicName();
        mMatch.users.add(whoSaysTruco);
        mMatch.users.add(whoIsTurn);
        mMatch.helpIndex = 1;
        mMatch.handNumber = 0;
    }

    /**
     * Looks up the spine hand by name in the messages group, moves it and shows it. A rotation of
     * -1 means keep the current rotation, so -1 degrees itself cannot be requested.
     */
    private void showHand(float x, float y, float rotation) {
        SpineActor spineActor = (SpineActor) GROUP_MESSAGES.findActor("hand_spine");
        spineActor.setPosition(x, y);
        spineActor.setVisible(true);
        if (rotation != -1) {
            spineActor.setRotation(rotation);
        }
    }

    private void hideHand() {
        ((SpineActor) GROUP_MESSAGES.findActor("hand_spine")).setVisible(false);
    }

    /**
     * Cancels a pending delayed exit scheduled by closeAndShowAds, so the screen isn't popped
     * while the app is paused.
     */
    @Override
    public void pause() {
        if (exitTimer != null) {
            LogUtil.i("exitTimer CANCELED!!!");
            exitTimer.cancel();
        }
    }

    @Override
    public void dispose() {
        LogUtil.i("dispose() called in gameplay");
        mStage.dispose();
    }

    /**
     * Delayed pop set by closeAndShowAds. It is checked with isScheduled there, so a second exit
     * request doesn't schedule another pop, and pause() cancels it.
     */
    Timer.Task exitTimer;
    /**
     * The player's three card actors, in hand-slot order. createCards makes new ones on every deal
     * and cleanAndDeal removes them.
     */
    private ImageCard mCardUserOne;
    private ImageCard mCardUserTwo;
    private ImageCard mCardUserThree;

    private Image mTableImage;
    private Image mBackgroundImage;

    /**
     * Layer groups. Their order among the stage's children is the draw order, set by createGroups
     * and changed by groupToFront and restoreZIndexes.
     */
    private Group GROUP_OVERLAYER;
    private Group GROUP_HUD;
    private Group GROUP_TABLE;
    private Group GROUP_CARDS;
    private Group GROUP_MENU;
    private Group GROUP_MESSAGES;
    private Group GROUP_FINGER_HELP;

    /**
     * Created during field initialisation, so it exists before the constructor body runs. Every
     * group, modal and menu bar is attached to it.
     */
    private SingleTouchStage mStage = new SingleTouchStage(Tools.getViewport());

    /**
     * Anchor for cards on the table: mTableX comes from addGroupTableContent and mTableY from
     * createCards.
     */
    private float mTableX;
    private float mTableY;

    private BaseMenuFlorBar mBaseMenuBar;

    private Notes mNotes;
    /**
     * Opponent portrait, created only in portrait. It stays null in landscape, so every use checks
     * for null.
     */
    private Opponent mOpponentImage;

    private EnvidoMenuBar mEnvidoMenuBar;
    private FlorMenuBar mFlorMenuBar;
    private ResponseMenuBar mResponseMenuBar;
    /**
     * Handed to mEnvidoModal before it is shown, so closing the modal resolves envido or flor on
     * the side (player or opponent) that accepted.
     */
    private Callback<Object> mCallbackEnvidoUser;
    private Callback<Object> mCallbackEnvidoOpponent;
    private Hand mHand;
    private RegionEnum mRegion;

    /**
     * Opponent card actors placed on the table this round, in play order. Entry 1 positions
     * third-hand cards for both sides; the list is cleared on each deal.
     */
    private ArrayList<ImageCard> mOpponentImageCards;
    private DragListener mDragCardListener;
    private ClickListener mDoubleClick;
    private Callback<Object> mCallbackFlorOpponent;
    private Callback<Object> mCallbackFlorUser;

    private LoadingModal mLoadingModal;

    private EndOfMatchModal mEofMatchModal;
    private EnvidoModal mEnvidoModal;
    private GenericModal mGenericModal;
    private DealModal mDealModal;
    /**
     * Set after the player makes a scripted call, so doClickNext ignores Next until the opponent's
     * answer or a delayed step clears it.
     */
    private boolean mBlockButton;
    /**
     * Fixed false in this class. It is passed to the base menu and read by setupCardsCoordinates,
     * which would add 30 screen pixels to card heights if it were true.
     */
    private boolean mWithAds = false;
    private boolean mIsLandscape = Tools.isLandscape();
    private CPU mCpu;
    private final TextureRegionDrawable mDisabledNextBut;
    private ImageButton mBtnNext;
    /**
     * True once a help step is displayed. A scripted menu call clears it; when it is true,
     * showMessage replaces the bubble with a delay and dragStopped filters card plays.
     */
    private boolean mShowingHelp;
    private final float mHandWidth;

    private ArrayList<ActionMessage> mActionMessages;
    /**
     * Animation flags, each cleared by a runnable at the end of its animation. updateButtonNext
     * disables Next every frame while any of them is set, and clickNextHelp checks the hand and
     * message flags.
     */
    private boolean mMovingCard;
    private boolean mMovingMessage;
    private Match mMatch;
    /**
     * Last voice clip, its length and its start time, in milliseconds. playOpponent,
     * showEndOfRound and showEndOfMatch wait out whatever remains of the clip before acting.
     */
    private String mVoiceFile;
    private long mVoiceLength;
    private long mVoiceTimer;
    private boolean mMovingHand;
    private NotificationsBar mNotificationBar;

    /**
     * Static, so all instances share them; the constructor sets 0.89, 0.75 and 0.48 in landscape.
     */
    public static float BASE_SCALE = 1;
    public static float CARDS_SCALE = 1;
    public static final float DEAL_SPEED = 0.3f;

    public static float CARDS_TABLE_SCALE = 0.65f;
    /**
     * Resting positions of the three hand cards. setupCardsCoordinates computes them, doDeal
     * slides cards to them and placeCardInOriginalPosition snaps cards back to them.
     */
    public static float INITIAL_Y_CARD_THREE;
    public static float INITIAL_Y_CARD_TWO;
    public static float INITIAL_Y_CARD_ONE;

    public static float INITIAL_X_CARD_THREE;
    public static float INITIAL_X_CARD_TWO;
    public static float INITIAL_X_CARD_ONE;

    /**
     * Builds the modals on the stage and wires their callbacks into this screen's resolution
     * methods. It needs mMatch from createMatch, because the deal and envido modals receive the
     * match.
     */
    private void createModals() {
        mDealModal = new DealModal(mStage, mMatch);
        mDealModal.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                doDealCallback(o);
            }
        };

        mEnvidoModal = new EnvidoModal(mStage, mMatch);
        mGenericModal = new GenericModal(mStage);

        mCallbackEnvidoUser = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                doEnvidoCallbackUser(o);
            }
        };
        mCallbackEnvidoOpponent = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                doEnvidoCallbackOpponent(o);
            }
        };
        mCallbackFlorOpponent = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                doFlorCallbackOpponent(o);
            }
        };
        mCallbackFlorUser = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                doFlorCallbackUser(o);
            }
        };

        mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);

        mEofMatchModal = new EndOfMatchModal(mStage);
        // In exhibition mode an interstitial ad may come first. When showInterAds returns false,
        // the resume flag is cleared and the match restarts at once; when it returns true, this
        // callback does nothing more. Other modes restart directly.
        mEofMatchModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                mEofMatchModal.close();
                if (Tools.isExhibition(mMatch.mode)) {
                    if (!ScreenManager.getInstance().showInterAds()) {
                        ScreenManager.getInstance().resumeFromInterAd = false;
                        mEofMatchModal.close();
                        doEndOfMatchCallback();
                    }
                } else {
                    doEndOfMatchCallback();
                }
            }
        };
        mEofMatchModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                closeScreen();
            }
        };

        mNotificationBar = new NotificationsBar(mStage);

        if (mWithAds && mIsLandscape) {
            mGenericModal.setY(mGenericModal.getY() + Tools.getScreenPixels(50));
            mEofMatchModal.setY(mGenericModal.getY());
        }
    }

    /**
     * Stops gameplay music, hides banner ads, clears a tour flag and the speech cache, then
     * leaves. Only exhibition mode reaches closeAndShowAds; other modes do nothing after the
     * cleanup.
     */
    protected void closeScreen() {
        stopEffects();
        SoundsPlayer.getInstance().pauseGameplayMusic();
        ScreenManager.getHandler().showAds(false);
        LocalCache.ENDED_MATCH_NATIONAL_TOUR = false;
        SpeechUtils.clearCache();
        switch (mMatch.mode) {
            case EXHIBITION:
                closeAndShowAds();
                break;
        }
    }

    /**
     * Without ads it pops at once. If a delayed pop is already scheduled, it returns so the screen
     * isn't popped twice. If an interstitial is shown, it pops after 1 second; otherwise it clears
     * the resume flag and pops immediately.
     */
    private void closeAndShowAds() {
        if (!Tools.showAds()) {
            pop();
            return;
        }
        if (exitTimer != null && exitTimer.isScheduled())
            return;
        if (ScreenManager.getInstance().showInterAds()) {
            exitTimer = Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    pop();
                }
            }, 1);
        } else {
            ScreenManager.getInstance().resumeFromInterAd = false;
            pop();
        }
    }

    private void pop() {
        ScreenManager.getInstance().popScreen();
    }

    /**
     * Each toBack puts a group at index 0, so calling them front-most first leaves the order, back
     * to front: overlay, table, messages, cards, menu, finger-help, HUD. That matches
     * createGroups. The overlay stays visible, but it is now at the back.
     */
    public void restoreZIndexes() {
        GROUP_HUD.toBack();
        GROUP_FINGER_HELP.toBack();
        GROUP_MENU.toBack();
        GROUP_CARDS.toBack();
        GROUP_MESSAGES.toBack();
        GROUP_TABLE.toBack();
        GROUP_OVERLAYER.toBack();
    }

    /**
     * Shows the dim overlay and makes it topmost, then raises each given group above it in turn,
     * so the last argument ends up frontmost. Groups not passed stay under the overlay. Example:
     * groupToFront(GROUP_MENU, GROUP_HUD, GROUP_MESSAGES) leaves messages on top and the table and
     * cards dimmed.
     */
    public void groupToFront(Group... groups) {
        GROUP_OVERLAYER.setVisible(true);
        GROUP_OVERLAYER.toFront();
        for (Group group : groups) {
            group.toFront();
        }
    }

    private void addGroupCardContent() {
        // The hand actor lives in the cards group at card scale. Card placement raises it above
        // played cards, and hand three or cleanAndDeal hides it.
        mHand = new Hand(mStage, GROUP_CARDS, CARDS_SCALE, mMatch);
    }

    /**
     * Creates the four menu bars in the menu group, with the response bar hidden and behind the
     * others, then routes their callbacks. The envido and base callbacks also hold the step logic
     * for help indexes 9 and 10.
     */
    private void addGroupMenuContent() {
        BaseMenu.updateBaseY(mWithAds);
        mBaseMenuBar = new BaseMenuFlorBar(mStage, mMatch, GROUP_MENU, mWithAds);
        mEnvidoMenuBar = new EnvidoMenuBar(mStage, GROUP_MENU, mMatch);
        mFlorMenuBar = new FlorMenuBar(mStage, GROUP_MENU, mMatch);
        mResponseMenuBar = new ResponseMenuBar(mStage, GROUP_MENU, mMatch);
        mResponseMenuBar.hide();
        mResponseMenuBar.toBack();

        mResponseMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                TrucoAction action = (TrucoAction) o;
                doActionMenuUser(action);
            }
        };

        mFlorMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                doActionMenuUser((TrucoAction) o);
            }
        };

        // BACK closes the envido submenu. At helpIndex 10 it also re-enables Next, clears
        // envidoShowing, refreshes the base menu, slides the hand by (140, -90), or (85, -90) in
        // landscape, and increments the index itself, because clickNextHelp returns without
        // advancing at 10.
        mEnvidoMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                TrucoAction action = (TrucoAction) o;
                if (TrucoAction.BACK.equals(action)) {
                    if (mMatch.helpIndex == 10) {
                        enableButtonNext();
                        mMatch.envidoShowing = false;
                        mBaseMenuBar.update(mMatch);
                        float offsetXLand = 0;
                        if (mIsLandscape) {
                            offsetXLand = Tools.getScreenPixels(55);
                        }
                        LocalCache.HELP_INDEX = 3;
                        moveStaticHelp(Tools.getScreenPixels(140) - offsetXLand, Tools.getScreenPixels(-90));
                        mMatch.helpIndex++;
                    }
                    mEnvidoMenuBar.hide(mMatch);
                    return;
                }
                doActionMenuUser(action);
            }
        };

        // ENVIDO opens the envido submenu only from index 10 on. At index 9 the hand slides by
        // (50, 90) and the index becomes 10, so the following check passes and the submenu opens
        // in the same call. Below 9 the press does nothing. Other actions are ignored once the
        // match is over.
        mBaseMenuBar.callback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                TrucoAction action = (TrucoAction) o;
                if (TrucoAction.ENVIDO.equals(action)) {
                    if (mMatch.helpIndex == 9) {
                        moveStaticHelp(Tools.getScreenPixels(50), Tools.getScreenPixels(90));
                        mMatch.helpIndex++;
                    }
                    if (mMatch.helpIndex <= 9) {
                        return;
                    }
                    mEnvidoMenuBar.show(mMatch, false);
                    return;
                } else if (mMatch.isOver()) {
                    LogUtil.i("Match is over. Ignore actions.");
                    return;
                }
                doActionMenuUser(action);
            }
        };
    }

    /**
     * Black rectangle at 50% alpha covering the whole stage. It starts hidden, and groupToFront is
     * the only code here that shows it.
     */
    private void addGroupOverlayerContent() {

        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
        GROUP_OVERLAYER.addActor(overlayerActor);

        GROUP_OVERLAYER.setVisible(false);
    }

    /**
     * Pushes the rules help screen on top, leaving this screen on the stack underneath.
     */
    private void showDetailedHelp() {
        ScreenManager.getInstance().pushScreen(new HelpDetailScreen(HelpType.RULES));
    }

    /**
     * Lays out the HUD column on the right edge: +Info in the middle, exit 20 screen pixels above
     * it and Next 20 below it. Both of the other buttons are positioned from +Info, so moving
     * +Info moves the whole column.
     */
    private void addGroupHudContent() {
        //For more help
        BitmapFont bitmapFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_more_help"));
        buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_more_help_over"));
        buttonStyle.font = bitmapFont;
        buttonStyle.downFontColor = Color.GRAY;
        buttonStyle.fontColor = Color.WHITE;
        TextButton detailButton = new TextButton("+Info", buttonStyle);
        // x is the right edge minus the button width minus 10 screen pixels. y is half the stage
        // height plus the button height plus 100; landscape overrides y with a fixed 280.
        detailButton.setPosition(mStage.getWidth() - detailButton.getWidth() - Tools.getScreenPixels(10), mStage.getHeight() / 2 + Tools.getScreenPixels(50) + detailButton.getHeight() + Tools.getScreenPixels(50));

        if (mIsLandscape) {
            detailButton.setY(Tools.getScreenPixels(280));
        }
        detailButton.setName("button_help_detail");
        detailButton.setTransform(true);
        detailButton.padRight(Tools.getScreenPixels(6));
        detailButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playMenuClick();
                showDetailedHelp();
            }
        });

        GROUP_HUD.addActor(detailButton);

        ImageButton buttonExit = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_help_menu")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("btn_help_menu_over")));
        buttonExit.setName("button_exit");
        buttonExit.setPosition(detailButton.getX(), detailButton.getY() + detailButton.getHeight() + Tools.getScreenPixels(20));
        // Pops the screen directly, without the music, ad and cache handling that closeScreen
        // performs.
        buttonExit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                ScreenManager.getInstance().popScreen();
            }
        });

        GROUP_HUD.addActor(buttonExit);

        //Next arrow
        mBtnNext = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("help_next")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("help_next_over")));
        mBtnNext.setName("button_next");
        mBtnNext.setPosition(detailButton.getX(), detailButton.getY() - mBtnNext.getHeight() - Tools.getScreenPixels(20));
        // Routed through doClickNext, which rejects the click while anything is moving, while a
        // step has locked the button or while a scripted call is pending.
        mBtnNext.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                doClickNext();
            }
        });
        //center origin for actions
        mBtnNext.setOrigin(mBtnNext.getWidth() / 2, mBtnNext.getHeight() / 2);
        // A scene2d group draws with scale and rotation only when transform is on, so the pulse in
        // enableButtonNext needs it; the centred origin makes the pulse grow from the middle.
        mBtnNext.setTransform(true);
        GROUP_HUD.addActor(mBtnNext);
    }

    /**
     * Places the region background and table at the top of the stage at BASE_SCALE, then adds the
     * score notes. Portrait also adds the opponent portrait, and the method ends by computing the
     * table anchor x.
     */
    private void addGroupTableContent() {
        mBackgroundImage = new Image(AssetsHandler.getInstance().findRegion(mRegion.toString().toLowerCase() + "_background"));
        mBackgroundImage.setScale(BASE_SCALE);
        // Pins the scaled background to the top edge. The y uses the scaled height because
        // setScale doesn't change getHeight.
        mBackgroundImage.setPosition(0, mStage.getHeight() - mBackgroundImage.getHeight() * BASE_SCALE);
        mBackgroundImage.setName("background_image");
        GROUP_TABLE.addActor(mBackgroundImage);

        TextureAtlas.AtlasRegion tableRegion = AssetsHandler.getInstance().findRegion(mRegion.toString().toLowerCase() + "_table");
        mTableImage = new Image(tableRegion);
        mTableImage.setScale(BASE_SCALE);
        mTableImage.setPosition(0, mStage.getHeight() - mTableImage.getHeight() * BASE_SCALE - Tools.getScreenPixels(90f));
        mTableImage.setName("table_image");
        GROUP_TABLE.addActor(mTableImage);

        mNotes = new Notes(mStage, GROUP_TABLE, mMatch);

        if (mIsLandscape) {

            //background de menu
            Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("background_menu"));
            bkgImage.setColor(0.4f, 0.4f, 0.4f, 1.0f);

            Image shadowImage = new Image(AssetsHandler.getInstance().findRegion("vertical_shadow"));

            bkgImage.setPosition(mBackgroundImage.getX() + mBackgroundImage.getWidth() * BASE_SCALE, 0);
            bkgImage.setTouchable(Touchable.disabled);
            shadowImage.setPosition(bkgImage.getX() - shadowImage.getWidth() + Tools.getScreenPixels(2f), 0);

            // In landscape the table is raised 95 screen pixels and stretched to 1.7 times its
            // width.
            mTableImage.setY(mTableImage.getY() + Tools.getScreenPixels(95));
            mTableImage.setScaleX(1.7f);

            bkgImage.setName("bkgImage");
            shadowImage.setName("verticalShadowImage");
        } else {
            mOpponentImage = new Opponent(mStage, GROUP_TABLE, RegionEnum.BUENOS_AIRES);
        }

        float widthTable = Tools.getScreenPixels(460);
        if (mIsLandscape) {
            widthTable = Tools.getScreenPixels(430);
        }

        // Example: a background 720 wide at scale 1 in portrait gives (720 - 460) / 2 - 135 = -5,
        // taking screen-pixel values at face value. Landscape uses a width of 430 and then adds
        // 30.
        mTableX = (mBackgroundImage.getWidth() * BASE_SCALE - widthTable) / 2 - Tools.getScreenPixels(135);

        if (mIsLandscape) {
            mTableX += Tools.getScreenPixels(30f);
        }
    }

    /**
     * Adds the opponent's avatar in a yellow frame at the top right, or at mid-width in landscape,
     * plus the hidden spine hand used for pointing. All three go into the messages group, so they
     * are layered along with the bubbles.
     */
    private void addGroupMessagesContent() {
        TextureRegion profileRegion = Tools.getAvatarRegion(mMatch.getOpponent().profile);

        Image yellowFrame = new Image(AssetsHandler.getInstance().findRegion("yellow_frame"));
        yellowFrame.setName("frame");
        yellowFrame.setScale(BASE_SCALE);
        yellowFrame.setPosition(mBackgroundImage.getWidth() * BASE_SCALE - yellowFrame.getWidth() * BASE_SCALE + Tools.getScreenPixels(8), mStage.getHeight() - yellowFrame.getHeight() * BASE_SCALE - Tools.getScreenPixels(5));
        if (mIsLandscape) {
            yellowFrame.setX(mStage.getWidth() / 2);
        }
        yellowFrame.setTouchable(Touchable.disabled);

        Image profileImage = new Image(profileRegion);
        profileImage.setScale(BASE_SCALE * 0.765f);
        profileImage.setPosition(yellowFrame.getX() + Tools.getScreenPixels(5.5f), yellowFrame.getY() + Tools.getScreenPixels(17));

        // The avatar is added before the frame, so the frame draws over its edges. The frame
        // ignores touches.
        GROUP_MESSAGES.addActor(profileImage);
        GROUP_MESSAGES.addActor(yellowFrame);

        // Spine hand at 0.35 scale, using the help atlas. Its name lets showHand, hideHand and
        // moveStaticHelp find it, and it stays hidden until a step shows it.
        SpineActor hand = new SpineActor("gfx/" + Tools.getDefFolder() + "/spine/hand-truco.json", "hand-1", Tools.getScreenPixels(0.35f), true, new TextureAtlas[]{AssetsHandler.getInstance().getTextureAtlas("help.txt")});
        hand.setName("hand_spine");
        hand.setVisible(false);
        GROUP_MESSAGES.addActor(hand);
    }

    /**
     * Shows an opponent message and schedules its voice and removal. In portrait the voice plays
     * 0.2 seconds in, after the slide-down. Unless totalTime is 0, the bubble then waits
     * totalTime, slides up and removes itself, with mMovingMessage true until then. In landscape
     * the voice plays at once and nothing here removes the bubble. Only ActionMessage instances
     * play a voice.
     */
    private void showMessage(final OpponentMessage message) {
        showMessage(message.getMessage(mMatch.getUser().profile.getFirstName()));

        DelayAction delayAction = Actions.delay(message.totalTime);
        MoveToAction move = Actions.moveTo(0, mStage.getHeight(), 0.2f);
        final Group msgGroup = (Group) GROUP_MESSAGES.findActor("message_group");
        mMovingMessage = true;
        RunnableAction runnableAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                mMovingMessage = false;
                msgGroup.remove();
            }
        });
        Action soundAction = new Action() {
            @Override
            public boolean act(float f) {
                if (message instanceof ActionMessage) {
                    SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
                }
                return true;
            }
        };
        if (mIsLandscape) {
            if (message instanceof ActionMessage) {
                SpeechUtils.playOpponentVoice(mMatch, mVoiceFile);
            }
        } else {
            if (message.totalTime == 0) {
                msgGroup.addAction(Actions.sequence(Actions.delay(0.2f), soundAction));
            } else {
                msgGroup.addAction(Actions.sequence(Actions.delay(0.2f), soundAction, delayAction, move, runnableAction));
            }
        }
    }

    /**
     * With no help showing, or no bubble on screen, the new bubble is built at once. Otherwise the
     * current one slides out and the new one is built 0.2 seconds later, matching the 0.2-second
     * slide-out, so two bubbles don't appear together.
     */
    private void showMessage(final String text) {
        final Group msgGroup = (Group) GROUP_MESSAGES.findActor("message_group");
        if (mShowingHelp && msgGroup != null) {
            hideMessage();
            RunnableAction runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {
                    doShowMessage(text);
                }
            });
            msgGroup.addAction(Actions.sequence(Actions.delay(0.2f), runnableAction));
        } else {
            doShowMessage(text);
        }
    }

    /**
     * Builds a nine-patch bubble around a wrapped label and slides it down from above the stage in
     * 0.2 seconds. mMovingMessage stays true until it lands.
     */
    private void doShowMessage(String text) {
        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");

        String imageName = "message";
        if (mIsLandscape) {
            imageName = "message_land";
        }

        NinePatch np = new NinePatch(AssetsHandler.getInstance().findRegion(imageName), (int) Tools.getScreenPixels(65f), (int) Tools.getScreenPixels(65f), (int) Tools.getScreenPixels(84f), (int) Tools.getScreenPixels(41f));

        final Image msgImage = new Image(new NinePatchDrawable(np));

        Label.LabelStyle labelStyle = new Label.LabelStyle(font, Color.DARK_GRAY);
        Label label = new Label(text, labelStyle);
        label.setAlignment(Align.center, Align.left);
        label.setWrap(true);

        // Width is 430 screen pixels, 360 on iPad, but always 550 in portrait, so the iPad value
        // only matters in landscape.
        float msgWidth = Tools.getScreenPixels(430);

        if (Tools.isIPad()) {
            msgWidth = Tools.getScreenPixels(360);
        }

        if (!mIsLandscape) {
            msgWidth = Tools.getScreenPixels(550);
        }

        label.setWidth(msgWidth);

        label.validate();

        GlyphLayout glyphLayout = label.getGlyphLayout();

        // The label is at least the chosen width and at least 90 screen pixels tall. The bubble
        // adds 40 pixels of padding on each side, so a 550 x 90 label gives a 630 x 170 bubble.
        label.setSize(Math.max(glyphLayout.width, msgWidth), Math.max(glyphLayout.height, Tools.getScreenPixels(90f)));

        float msgPaddingX = Tools.getScreenPixels(40f);
        float msgPaddingY = Tools.getScreenPixels(40f);

        label.setPosition(msgImage.getX() + msgPaddingX - Tools.getScreenPixels(15f), Tools.getScreenPixels(50f));
        if (mIsLandscape) {
            label.setX(label.getX() + Tools.getScreenPixels(25));
            label.setY(label.getY() - Tools.getScreenPixels(5f));
        }

        msgImage.setSize(label.getWidth() + msgPaddingX * 2, label.getHeight() + msgPaddingY * 2);


        final Group msgGroup = new Group();
        msgGroup.setSize(msgImage.getWidth(), msgImage.getHeight());
        msgGroup.addActor(msgImage);
        msgGroup.addActor(label);
        msgGroup.setName("message_group");
        // Starts with its bottom at the stage top, fully off screen, so the move below brings it
        // into view.
        msgGroup.setPosition(mStage.getWidth() - msgGroup.getWidth() - Tools.getScreenPixels(150f), mStage.getHeight());

        if (mIsLandscape) {
            Actor frame = GROUP_MESSAGES.findActor("frame");
            msgGroup.setX(frame.getX() + frame.getWidth() - Tools.getScreenPixels(20f));
        }
        GROUP_MESSAGES.addActor(msgGroup);

        mMovingMessage = true;
        RunnableAction runnableAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                mMovingMessage = false;
            }
        });
        MoveToAction action;
        // Portrait ends flush with the stage top at x 0. Landscape ends beside the avatar frame,
        // overlapping it by 20 screen pixels.
        if (mIsLandscape) {
            Actor frame = GROUP_MESSAGES.findActor("frame");
            action = Actions.moveTo(frame.getX() + frame.getWidth() - Tools.getScreenPixels(20f), mStage.getHeight() - msgGroup.getHeight(), 0.2f);
        } else {
            action = Actions.moveTo(0, mStage.getHeight() - msgGroup.getHeight(), 0.2f);
        }
        msgGroup.addAction(Actions.sequence(action, runnableAction));
    }

    /**
     * Handles the Next button. Steps 36 and 37 are refused outright, and a moving card, a disabled
     * button or a pending scripted call also stop the click.
     */
    private void doClickNext() {
        if (mMatch.helpIndex == 36 || mMatch.helpIndex == 37) {
            return;
        }
        // updateButtonNext resets the disabled flag every frame from the animation flags, so a
        // step's lock can only be recognised by the disabled drawable that disableButtonNext
        // installed.
        boolean isDisabled = mBtnNext.getStyle().imageUp.equals(mDisabledNextBut);
        if (mMovingCard || mBtnNext.isDisabled() || isDisabled) {
            LogUtil.i("Exit from click next!");
            return;
        }
        if (mBlockButton) {
            LogUtil.i("Rejected from block!");
            return;
        }
        clickNextHelp();
    }

    /**
     * Slides the current bubble off the top in 0.2 seconds, then removes it. If there is no bubble
     * it does nothing. When the bubble leaves at helpIndex 59, the tutorial advances on its own.
     */
    private void hideMessage() {
        final Group msgGroup = (Group) GROUP_MESSAGES.findActor("message_group");
        if (msgGroup == null) {
            return;
        }
        mMovingMessage = true;
        RunnableAction runnableAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                msgGroup.remove();

                mMovingMessage = false;
                LogUtil.i("mMatch.helpIndex in hide: " + mMatch.helpIndex);
                if (mMatch.helpIndex == 59) {
                    clickNextHelp();
                }
            }
        });
        msgGroup.addAction(Actions.sequence(Actions.moveTo(msgGroup.getX(), mStage.getHeight(), 0.2f), runnableAction));
    }

    /**
     * Creates the drag and double-tap listeners shared by all three hand cards; createCards
     * attaches them on every deal.
     */
    private void createCardListeners() {
        mDragCardListener = new DragListener() {
            float xStart;
            float yStart;

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                // Gdx.input reports window coordinates with y pointing down. unproject turns them
                // into stage coordinates so the deltas match actor positions.
                Vector3 v = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(v);
                xStart = v.x;
                yStart = v.y;
                super.dragStart(event, x, y, pointer);
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                Group dragGroup = (Group) event.getListenerActor();
                Card card = mMatch.getUser().getCardFromRegion(dragGroup);
                // Cards already played (playedInHand above 0), unknown groups and drags after the
                // round ended are ignored, so the card stays where it is.
                if (card == null || card.playedInHand > 0 || mMatch.endOfRound) {
                    return;
                }

                Vector3 v = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
                mStage.getCamera().unproject(v);
                float deltaX = v.x - xStart;
                float deltaY = v.y - yStart;
                xStart = v.x;
                yStart = v.y;
                // Moves the card by the pointer's change since the previous event, not to the
                // pointer, so the card keeps its offset from the finger.
                dragGroup.setPosition(dragGroup.getX() + deltaX, dragGroup.getY() + deltaY);
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                dragStopped(event, x, y, false);
            }
        };

        mDoubleClick = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A double tap on the player's turn plays the card as if it were dropped on the
                // table; clicked = true skips the height check in dragStopped.
                if (getTapCount() == 2 && mMatch.isUserTurn()) {
                    dragStopped(event, x, y, true);
                }
            }
        };
    }

    /**
     * Decides whether a released or double-tapped card is played or snaps back. While help is
     * showing, only the waiting steps accept a card, and some demand a rank: 56 a twelve, 87 a
     * seven, 72 and 73 a six, 26 and 57 a four, 36 a two. Steps 37, 67 and 88 accept any card.
     */
    protected void dragStopped(InputEvent event, float x, float y, boolean clicked) {
        if (mMatch.endOfRound) {
            LogUtil.i("Forcing exit in dragStopped!!!!");
            return;
        }
        Actor actor = event.getListenerActor();
        User user = mMatch.getUser();
        Group dragGroup = (Group) actor;
        Card card = user.getCardFromRegion(dragGroup);
        LogUtil.i("dragStopped index: " + mMatch.helpIndex);

        if (mShowingHelp) {
            if (mMatch.helpIndex != 26
                    && mMatch.helpIndex != 36
                    && mMatch.helpIndex != 37
                    && mMatch.helpIndex != 56
                    && mMatch.helpIndex != 57
                    && mMatch.helpIndex != 67
                    && mMatch.helpIndex != 72
                    && mMatch.helpIndex != 73
                    && mMatch.helpIndex != 87
                    && mMatch.helpIndex != 88) {
                placeCardInOriginalPosition(actor);
                return;
            } else if (mMatch.helpIndex == 56 && !CardRank.TWELVE.equals(card.rank)) {
                placeCardInOriginalPosition(actor);
                return;
            } else if (mMatch.helpIndex == 87 && !CardRank.SEVEN.equals(card.rank)) {
                placeCardInOriginalPosition(actor);
                return;
            } else if ((mMatch.helpIndex == 72 || mMatch.helpIndex == 73) && !CardRank.SIX.equals(card.rank)) {
                placeCardInOriginalPosition(actor);
                return;
            } else if (mMatch.helpIndex == 57 && !CardRank.FOUR.equals(card.rank)) {
                placeCardInOriginalPosition(actor);
                return;
            } else if (mMatch.helpIndex == 26 && !CardRank.FOUR.equals(card.rank)) {
                placeCardInOriginalPosition(actor);
                return;
            } else if (mMatch.helpIndex == 36 && !CardRank.TWO.equals(card.rank)) {
                placeCardInOriginalPosition(actor);
                return;
            }
        }

        // A card already on the table is left where it is.
        if (card.playedInHand > 0) {
            return;
        }
        // In portrait the card counts as thrown when its y plus a quarter of its scaled height
        // passes 530 screen pixels; at scale 1, a card 300 tall at y 450 reaches 525 and snaps
        // back. Landscape uses half the card height against half the stage height.
        float checkY = Tools.getScreenPixels(530);
        float cardPos = actor.getY() + actor.getHeight() * CARDS_SCALE / 4;

        if (mIsLandscape) {
            checkY = mStage.getHeight() / 2;
            cardPos = actor.getY() + actor.getHeight() * CARDS_SCALE / 2;
        }

        Vector3 v = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
        mStage.getCamera().unproject(v);
        // Besides position or double tap, a play needs the response menu closed, the player's turn
        // and a live match and round. In landscape the pointer must also be on the left half of
        // the stage.
        if ((cardPos > checkY || clicked)
                && !mResponseMenuBar.isShowing()
                && mMatch.isUserTurn()
                && !mMatch.isOver()
                && !mMatch.checkEndOfRound()
                && !mMatch.endOfRound
                && !(mIsLandscape && (mIsLandscape && !(v.x < mStage.getWidth() / 2)))) {

            //onCard played
            if (mMatch.helpIndex == 26
                    || mMatch.helpIndex == 87
                    || mMatch.helpIndex == 56
                    || mMatch.helpIndex == 57
                    || mMatch.helpIndex == 67
                    || mMatch.helpIndex == 72) {//card played
                // Only these waiting steps advance on the drop itself; the card is then moved, and
                // the hand and bubble are cleared.
                mMatch.helpIndex++;
            }

            doActionCardUser(dragGroup);
            hideHand();
            hideMessage();
        } else {
            // Any rejected drop slides back to its hand slot.
            placeCardInOriginalPosition(actor);
        }
    }

    /**
     * Matched by actor name. Actors with another name are left in place.
     */
    protected void placeCardInOriginalPosition(Actor actor) {
        if (actor.getName().equals("card_one")) {
            actor.addAction(Actions.moveTo(INITIAL_X_CARD_ONE, INITIAL_Y_CARD_ONE, 0.2f));
        } else if (actor.getName().equals("card_two")) {
            actor.addAction(Actions.moveTo(INITIAL_X_CARD_TWO, INITIAL_Y_CARD_TWO, 0.2f));
        } else if (actor.getName().equals("card_three")) {
            actor.addAction(Actions.moveTo(INITIAL_X_CARD_THREE, INITIAL_Y_CARD_THREE, 0.2f));
        }
    }

    /**
     * Starts a new round. It resets flags, resets and shows the menus, clears last round's
     * opponent cards, bumps handNumber, swaps the hand player, locks Next and deals the scripted
     * help cards before animating them in. newRound runs before dealHelpCards.
     */
    private void deal() {
        mMatch.userDisconnected = false;
        mMatch.clickedEnvido = false;
        mBaseMenuBar.init(mMatch);
        mEnvidoMenuBar.init();
        mFlorMenuBar.init();
        mBaseMenuBar.show(mMatch);
        mResponseMenuBar.hide();

        mMatch.newRound();

        mOpponentImageCards.clear();

        mMatch.handNumber++;

        mMatch.changeHandUser();

        disableButtonNext();

        Deck.getInstance().dealHelpCards(mMatch);

        doDeal();
    }

    /**
     * Animates the new hand in and decides who moves first. Cards start below the screen and slide
     * up to their slots in 0.3 seconds, with the outer two tilting to 15 and -15 degrees.
     */
    private void doDeal() {
        LogUtil.i("doDeal()");

        createCards();
        createDecks();

        MoveToAction moveActionOne = Actions.moveTo(mCardUserOne.getX(), INITIAL_Y_CARD_ONE, DEAL_SPEED);
        MoveToAction moveActionTwo = Actions.moveTo(mCardUserTwo.getX(), INITIAL_Y_CARD_TWO, DEAL_SPEED);
        MoveToAction moveActionThree = Actions.moveTo(mCardUserThree.getX(), INITIAL_Y_CARD_THREE, DEAL_SPEED);
        float rotationOne = 15;
        float rotationThree = -15;

        mCardUserOne.addAction(moveActionOne);
        mCardUserOne.addAction(Actions.rotateTo(rotationOne, DEAL_SPEED));

        mCardUserTwo.addAction(moveActionTwo);

        mCardUserThree.addAction(moveActionThree);
        mCardUserThree.addAction(Actions.rotateTo(rotationThree, DEAL_SPEED));

        mHand.show(false);

        RunnableAction runnableAction = Actions.run(new Runnable() {
            @Override
            public void run() {
                enableButtonNext();
            }
        });

        // Next comes back one second after the deal starts, after the 0.3-second slides have
        // finished.
        mStage.addAction(Actions.sequence(Actions.delay(1.0f), runnableAction));

        // Portrait only: re-stacks the table group so the opponent portrait sits between the
        // background and the table, with notes and the opponent deck above.
        if (mOpponentImage != null) {
            mOpponentImage.show();
            mBackgroundImage.toFront();
            mOpponentImage.toFront();
            mTableImage.toFront();
            mNotes.toFront();

            Image deck = (Image) mStage.getRoot().findActor("deck_opponent");
            if (deck != null) {
                deck.toFront();
            }
        }

        LogUtil.i("INDEX IN DEAL: " + mMatch.helpIndex);

        LogUtil.i("INDEX IN DEAL: " + mMatch.helpIndex);
        // If the opponent starts, hand 2 shows a help step instead of letting the CPU move, and
        // other hands let it play. If the player starts hand 3, that hand also opens with a help
        // step.
        if (!mMatch.isUserTurn()) {
            if (mMatch.handNumber == 2) {
                clickNextHelp();
            } else {
                playOpponent();
            }
        }
        if (mMatch.isUserTurn() && mMatch.handNumber == 3) {
            clickNextHelp();
        }
    }


    /**
     * Expects the user to hold at least three cards. The card actors are rebuilt on every deal,
     * each tied to its Card object and given both listeners.
     */
    private void createCards() {
        setupCardsCoordinates();
        User user = mMatch.getUser();
        mCardUserOne = new ImageCard(GROUP_CARDS, new TextureRegion(user.cards.get(0).region));
        mCardUserTwo = new ImageCard(GROUP_CARDS, new TextureRegion(user.cards.get(1).region));
        mCardUserThree = new ImageCard(GROUP_CARDS, new TextureRegion(user.cards.get(2).region));
        mCardUserOne.setObject(user.cards.get(0));
        mCardUserTwo.setObject(user.cards.get(1));
        mCardUserThree.setObject(user.cards.get(2));

        mCardUserOne.addListener(mDragCardListener);
        mCardUserTwo.addListener(mDragCardListener);
        mCardUserThree.addListener(mDragCardListener);

        mCardUserOne.addListener(mDoubleClick);
        mCardUserTwo.addListener(mDoubleClick);
        mCardUserThree.addListener(mDoubleClick);


        // The table y is the notes' y minus half a scaled card height minus 115 screen pixels, and
        // 20 more in landscape. Cards are created first because the height comes from card three.
        mTableY = mNotes.getY() - mCardUserThree.getHeight() * CARDS_SCALE / 2 - Tools.getScreenPixels(115);
        if (mIsLandscape) {
            mTableY -= Tools.getScreenPixels(20);
        }

        mCardUserOne.setName("card_one");
        mCardUserTwo.setName("card_two");
        mCardUserThree.setName("card_three");

        mCardUserOne.setScale(CARDS_SCALE);
        mCardUserTwo.setScale(CARDS_SCALE);
        mCardUserThree.setScale(CARDS_SCALE);

        // Each card starts just below the stage bottom, one scaled card height down, so doDeal's
        // move reads as sliding up.
        mCardUserOne.setPosition(INITIAL_X_CARD_ONE, -mCardUserOne.getHeight() * CARDS_SCALE);
        mCardUserTwo.setPosition(INITIAL_X_CARD_TWO, -mCardUserTwo.getHeight() * CARDS_SCALE);
        mCardUserThree.setPosition(INITIAL_X_CARD_THREE, -mCardUserThree.getHeight() * CARDS_SCALE);

        // Setting three, then two, then one to index 0 leaves one at the back and three in front
        // of it, all beneath the other actors in the cards group.
        mCardUserThree.setZIndex(0);
        mCardUserTwo.setZIndex(0);
        mCardUserOne.setZIndex(0);
    }

    /**
     * Shows the dealer's deck. When the player is hand, the opponent's deck slides in from the
     * left edge to x 30. Otherwise the player's deck is placed off the right edge, slides in, and
     * is kept hidden.
     */
    private void createDecks() {
        if (mMatch.isUserHand()) {
            Image deckOpp = new Image(AssetsHandler.getInstance().findRegion("deck_opponent"));
            float offYDeckOpp = Tools.getScreenPixels(160);
            if (mIsLandscape) {
                offYDeckOpp = Tools.getScreenPixels(50);
            }
            deckOpp.setName("deck_opponent");
            deckOpp.setPosition(-deckOpp.getWidth(), mStage.getHeight() - deckOpp.getHeight() * BASE_SCALE - offYDeckOpp);
            deckOpp.addAction(Actions.moveTo(Tools.getScreenPixels(30), deckOpp.getY(), 0.2f));
            deckOpp.setScale(BASE_SCALE);
            GROUP_TABLE.addActor(deckOpp);

        } else {

            float offsetXDeckUser = Tools.getScreenPixels(30);
            if (mIsLandscape) {
                offsetXDeckUser = Tools.getScreenPixels(50);
            }

            Image deckUser = new Image(AssetsHandler.getInstance().findRegion("deck_user"));
            deckUser.setName("deck_user");
            deckUser.setPosition(mStage.getWidth() + deckUser.getWidth() * BASE_SCALE, mBackgroundImage.getY() - Tools.getScreenPixels(100) - deckUser.getHeight() * BASE_SCALE);
            deckUser.addAction(Actions.moveTo(mBackgroundImage.getWidth() * BASE_SCALE - deckUser.getWidth() * BASE_SCALE / 2 - offsetXDeckUser, deckUser.getY(), 0.2f));
            deckUser.setScale(BASE_SCALE);
            deckUser.setVisible(false);
            GROUP_TABLE.addActor(deckUser);
        }
    }

    /**
     * Example, taking screen-pixel values at face value: background 720 and card region 200 wide
     * give posX 260 and half 100, so cards one, two and three sit at x 210, 260 and 320. Their y
     * values are 125, 170 and 175, plus 30 with ads. Everything is then multiplied by BASE_SCALE,
     * and landscape finally lowers each y by 190.
     */
    private void setupCardsCoordinates() {
        int regionWidth = Deck.getInstance().cards.get(0).region.getRegionWidth();
        float posX = (mBackgroundImage.getWidth() - regionWidth) / 2;

        float offsetY = 0;
        if (mWithAds) {
            offsetY = Tools.getScreenPixels(30);
        }

        int regionWidthHalf = regionWidth / 2;
        INITIAL_X_CARD_ONE = posX - regionWidthHalf + Tools.getScreenPixels(50);
        INITIAL_X_CARD_TWO = posX;
        INITIAL_X_CARD_THREE = posX + regionWidthHalf - Tools.getScreenPixels(40);
        INITIAL_Y_CARD_ONE = Tools.getScreenPixels(125) + offsetY;
        INITIAL_Y_CARD_TWO = Tools.getScreenPixels(170) + offsetY;
        // Copies card two's height into GameplayScreen's static field, so the two screens share
        // that value.
        GameplayScreen.INITIAL_Y_CARD_TWO = INITIAL_Y_CARD_TWO;
        INITIAL_Y_CARD_THREE = Tools.getScreenPixels(175) + offsetY;

        // Landscape without a kept aspect ratio shifts all three cards 40 screen pixels left,
        // before scaling.
        if (mIsLandscape && !Tools.keepAspectRatio()) {
            INITIAL_X_CARD_ONE -= Tools.getScreenPixels(40);
            INITIAL_X_CARD_TWO -= Tools.getScreenPixels(40);
            INITIAL_X_CARD_THREE -= Tools.getScreenPixels(40);
        }

        INITIAL_X_CARD_ONE *= BASE_SCALE;
        INITIAL_X_CARD_TWO *= BASE_SCALE;
        INITIAL_X_CARD_THREE *= BASE_SCALE;
        INITIAL_Y_CARD_ONE *= BASE_SCALE;
        INITIAL_Y_CARD_TWO *= BASE_SCALE;
        INITIAL_Y_CARD_THREE *= BASE_SCALE;

        if (mIsLandscape) {
            INITIAL_Y_CARD_ONE -= Tools.getScreenPixels(190);
            INITIAL_Y_CARD_TWO -= Tools.getScreenPixels(190);
            INITIAL_Y_CARD_THREE -= Tools.getScreenPixels(190);
        }
    }

    /**
     * Leaves the turn unchanged once the match is over.
     */
    public void changeTurns() {
        LogUtil.i("**** changeTurns() ****");
        if (mMatch.isMatchOver()) {
            LogUtil.i("DO NOT change turns. Match is over!!");
            return;
        }
        mMatch.changeTurns();
    }

    /**
     * Returns true and scores the round when Match reports the round has ended; callers stop their
     * own turn handling when it is true.
     */
    private boolean checkEndOfRound() {
        if (mMatch.checkEndOfRound()) {
            updateEndOfRoundPoints();
            return true;
        }
        return false;
    }

    /**
     * Without a truco call the round is worth one point to its winner. With truco, Match computes
     * and applies the points; if that throws, the trace is printed and no points change. The
     * opponent's total is checked first, so if both reach the limit the opponent wins. At help
     * step 40, the round end becomes a help step instead of the deal modal.
     */
    private void updateEndOfRoundPoints() {
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();
        if (!(mMatch.isActionTrucoCalled())) {
            if (mMatch.userHasWon()) {
                user.points++;
            } else {
                opp.points++;
            }
            LogUtil.i("TRUCO wasn't talked.");
        } else {
            try {
                int truncoPoints = mMatch.getTrucoPoints();
                mMatch.updatePlayersTrucoPoints(truncoPoints);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateViewPoints();

        if (opp.points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(false);
        } else if (user.points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(true);
        } else {
            if (mMatch.helpIndex == 40) {
                clickNextHelp();
                return;
            }
            showEndOfRound();
        }
    }

    /**
     * Caps both scores at totalPoints before redrawing the notes. With a limit of 15, a user score
     * of 17 is stored and shown as 15.
     */
    private void updateViewPoints() {
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();
        if (opp.points > mMatch.totalPoints) {
            opp.points = mMatch.totalPoints;
        }
        if (user.points > mMatch.totalPoints) {
            user.points = mMatch.totalPoints;
        }
        mNotes.updatePoints(mMatch);
    }

    private void showEndOfMatch(boolean userWon) {
        showEndOfMatch(userWon, false);
    }

    /**
     * At help step 88 the end-of-help dialog opens after 1.5 seconds instead. Otherwise it clears
     * saved-game state, records a loss, and skips the rest if the modal is already open. It then
     * pauses music, updates rankings, marks the match over and disables the menu.
     */
    private void showEndOfMatch(final boolean userWon, boolean omitEnvido) {

        if (mMatch.helpIndex == 88) {

            RunnableAction runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {
                    showEndOfHelp();
                }
            });
            mStage.addAction(Actions.sequence(Actions.delay(1.5f), runnableAction));
            return;
        }

        Tools.removeSavedGame();

        LocalCache.SAVED_GAME = false;

        if (!mMatch.checkIfUserWon()) {
            LocalCache.LOST = true;
        }

        if (mEofMatchModal.isShowing()) {
            return;
        }

        SoundsPlayer.getInstance().pauseGameplayMusic();

        LogUtil.i("****** END OF MATCH. ******");

        Tools.isRedis(mMatch.mode);

        RankingUtils.updateRankings(mMatch);

        if (Tools.isFriendsTourny(mMatch.mode)) {
            LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
            LocalCache.RELOAD_TOURNY_FRIENDS = true;
        }
        mMatch.endOfMatch = true;
        mBaseMenuBar.disable();
        // Waits 1 second after a card play, otherwise for the rest of the voice clip in whole
        // seconds: 1800 ms left becomes 1 second. showEnvidoCards can raise the wait to 4 seconds.
        long delayTime = 0;
        if (mMatch.isActionCard(mMatch.getLastAction())) {
            delayTime = 1;
        }
        if (delayTime == 0) {
            long voiceDiff = System.currentTimeMillis() - mVoiceTimer;
            if (voiceDiff < mVoiceLength) {
                long diff = mVoiceLength - voiceDiff;
                delayTime = diff / 1000;
            }
        }
        final long finalDelayTime = showEnvidoCards(delayTime);
        // java.util.Timer runs its task on a background thread. postRunnable moves the modal call
        // back to the render thread, where scene2d must be used.
        new java.util.Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mEofMatchModal.show(mMatch, userWon);
                    }
                });
            }
        }, finalDelayTime * 1000);
    }

    /**
     * When the opponent won an accepted envido without showing it, or called flor while holding
     * it, and nobody abandoned, the opponent talks and then shows its unplayed envido cards on the
     * table. It queues delay, talk and delay messages, places the cards after 1 second and returns
     * 4 so callers wait. Otherwise it returns the given delay.
     */
    private long showEnvidoCards(long delayTime) {
        long delay = delayTime;
        final User opp = mMatch.getOpponent();
        boolean envidoCardsShowed = mMatch.areEnvidoCardsShown();
        if ((mMatch.isEnvidoPlayedAndWanted() && !mMatch.isUserEnvidoWinner() && !envidoCardsShowed)
                || (opp.hasFlor && mMatch.isActionTalked(TrucoAction.FLOR))
                ) {
            if (!mMatch.opponentAbandoned && !mMatch.userAbandoned) {
                TalkMessage actionMsg;
                if (mMatch.isActionTalked(TrucoAction.FLOR)) {
                    actionMsg = new TalkMessage(3, CasualAction.SHOW_CARDS_FLOR, mMatch.mode);
                } else {
                    actionMsg = new TalkMessage(3, CasualAction.SHOW_CARDS_ENVIDO, opp.envido);
                }
                opp.messages.add(new DelayMessage(1));
                opp.messages.add(actionMsg);
                opp.messages.add(new DelayMessage(1));
                new java.util.Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Fills free slots from the current hand on, skipping one the
                                // opponent already used. At hand 2 with a card already played
                                // there, the first envido card goes to slot 3.
                                int handNum = mMatch.getActualHand();
                                for (Card card : opp.cards) {
                                    if (card.isPartOfEnvido && card.playedInHand == 0) {
                                        if (opp.getHandCard(handNum) != null) {
                                            handNum++;
                                        }
                                        placeOpponentCardInTable(handNum, card);
                                        handNum++;
                                    }
                                }
                            }
                        });
                    }
                }, 1000);
                delay = 4;
            }
        }

        return delay;
    }

    private void placeOpponentCardInTable(int handNum, Card opponentCard) {
        placeOpponentCardInTable(handNum, opponentCard, true);
    }

    /**
     * Flies an opponent card from above the stage into its slot for the hand and scales it to 0.9
     * of the table scale over 0.3 seconds. It records playedInHand at once, before the animation
     * ends, and appends the actor to mOpponentImageCards.
     */
    private void placeOpponentCardInTable(int handNum, final Card cpuCard, final boolean withSound) {
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();
        // Each opponent card placement also tries to advance the tutorial one step, subject to
        // clickNextHelp's guards.
        clickNextHelp();
        ImageCard card = new ImageCard(GROUP_CARDS, cpuCard.region);
        card.setDrawable(new SpriteDrawable(new CardSprite(cpuCard.region, handNum)));
        card.setName("Image cpu card");

        MoveToAction moveAction = null;

        float offsetX = Tools.getScreenPixels(10);
        if (mIsLandscape) {
            offsetX = Tools.getScreenPixels(50);
        }

        float offsetY = 0;
        if (mIsLandscape) {
            offsetY = Tools.getScreenPixels(30);
        }

        // Entry x for the card: the table's x plus half its width scaled by the table-card scale.
        float tableX = mTableImage.getX() + mTableImage.getWidth() / 2 * CARDS_TABLE_SCALE;

        switch (handNum) {
            case 1:
                card.setPosition(tableX, mStage.getHeight() + card.getHeight() * CARDS_TABLE_SCALE);
                moveAction = Actions.moveTo(mTableX + Tools.getScreenPixels(10), mTableY + Tools.getScreenPixels(100), 0.3f);
                if (mOpponentImage != null) {
                    mOpponentImage.hideCardOne();
                }
                // As in postActionCardUser, a priority value at or below the other card's counts
                // as winning. The weaker card goes behind, so the winning card of each pair is
                // drawn on top. Hand 2 settles equal priorities by the first hand's result.
                if (user.getHandCard(1) != null) {
                    if (cpuCard.priority.intValue() > user.getHandCard(1).priority.intValue()) {
                        card.getGroup().toBack();
                    } else {
                        card.getGroup().toFront();
                    }
                }
                break;
            case 2:
                card.setPosition(tableX, mStage.getHeight() + card.getHeight() * CARDS_TABLE_SCALE);
                moveAction = Actions.moveTo(card.getX() + offsetX, mTableY + Tools.getScreenPixels(100), 0.3f);
                if (mOpponentImage != null) {
                    mOpponentImage.hideCardTwo();
                }
                if (user.getHandCard(2) != null) {
                    if (cpuCard.priority.intValue() > user.getHandCard(2).priority.intValue()) {
                        card.getGroup().toBack();
                    } else if (cpuCard.priority == user.getHandCard(2).priority && user.getHandCard(1).priority.intValue() < opp.getHandCard(1).priority.intValue()) {
                        card.getGroup().toBack();
                    } else {
                        card.getGroup().toFront();
                    }
                }
                break;
            case 3:
                // The third slot is placed to the right of the second opponent card, so at least
                // two opponent cards must already be in the list. In landscape, when that card
                // sits exactly at the entry x, the slot moves 40 more screen pixels right.
                if (tableX == mOpponentImageCards.get(1).getX() && mIsLandscape) {
                    offsetY += Tools.getScreenPixels(40);
                }
                card.setPosition(tableX, mStage.getHeight() + card.getHeight() * CARDS_TABLE_SCALE);
                moveAction = Actions.moveTo(mOpponentImageCards.get(1).getX() + mOpponentImageCards.get(1).getWidth() * CARDS_TABLE_SCALE + Tools.getScreenPixels(20) + offsetY, mTableY + Tools.getScreenPixels(100), 0.3f);
                if (user.getHandCard(3) != null) {
                    if (cpuCard.priority.intValue() < user.getHandCard(3).priority.intValue() || (cpuCard.priority == user.getHandCard(3).priority && opp.getHandCard(1).priority.intValue() < user.getHandCard(1).priority.intValue())) {
                        card.getGroup().toFront();
                    } else {
                        card.getGroup().toBack();
                    }

                }
                if (mOpponentImage != null) {
                    mOpponentImage.hideCardThree();
                }
                break;
        }
        // Keeps the player's unplayed cards and the hand above the new table card.
        if (!user.cards.get(0).isPlayed()) {
            mCardUserOne.toFront();
        }
        if (!user.cards.get(1).isPlayed()) {
            mCardUserTwo.toFront();
        }
        if (!user.cards.get(2).isPlayed()) {
            mCardUserThree.toFront();
        }
        mHand.toFront();

        ParallelAction parallelAction = Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE * 0.9f, CARDS_TABLE_SCALE * 0.9f, 0.3f), moveAction);

        mMovingCard = true;
        card.addAction(Actions.sequence(parallelAction, Actions.run(new Runnable() {
            @Override
            public void run() {
                // At step 81 the card's arrival releases the Next block. Sound is chosen by
                // importance: a named sample for important cards, a special one for middling cards
                // and a regular one for the rest.
                if (mMatch.helpIndex == 81) {
                    mBlockButton = false;
                }
                mMovingCard = false;
                if (withSound) {
                    if (CardUtils.isImportantCard(cpuCard)) {
                        playFx(cpuCard.rank.toString().toLowerCase() + "_" + cpuCard.suit.toString().toLowerCase());
                    } else if (CardUtils.isMiddleImportantCard(cpuCard)) {
                        playFx("card_special");
                    } else {
                        playFx("card_regular");
                    }
                }
            }
        })));

        cpuCard.playedInHand = handNum;
        mOpponentImageCards.add(card);
    }


    /**
     * Ends the round and opens the deal modal after a delay. If the end-of-match modal is open it
     * does nothing; at help step 88 it opens the end-of-help dialog instead. Setting endOfRound
     * stops card drags, opponent moves and clickNextHelp until the next deal resets the round.
     */
    private void showEndOfRound() {
        LogUtil.i(mMatch.trucoActions);
        LogUtil.i("END OF ROUND. DEAL.");
        if (mEofMatchModal.isShowing()) {
            LogUtil.i("mEofMatchModal is showing. Avoid deal.");
            return;
        }

        if (mMatch.helpIndex == 88) {

            RunnableAction runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {
                    showEndOfHelp();
                }
            });
            mStage.addAction(Actions.sequence(Actions.delay(1.5f), runnableAction));
            return;
        }


        mMatch.endOfRound = true;

        long delayTime = 0;
        if (mMatch.isActionCard(mMatch.getLastAction())) {
            delayTime = 1;
        }

        LogUtil.i("Last action is: " + mMatch.getLastAction());
        // Unlike showEndOfMatch, the envido cards are checked before the voice wait. The voice
        // remainder only applies when neither a card play nor an envido reveal set a delay.
        delayTime = showEnvidoCards(delayTime);

        if (delayTime == 0) {
            long voiceDiff = System.currentTimeMillis() - mVoiceTimer;
            if (voiceDiff < mVoiceLength) {
                long diff = mVoiceLength - voiceDiff;
                delayTime = diff / 1000;
            }
        }
        new java.util.Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.i("Shown!");
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mDealModal.show(mMatch);
                    }
                });
            }
        }, delayTime * 1000);
    }

    /**
     * The end-of-help dialog offers play, which starts a real exhibition game, or exit, which
     * leaves through closeScreen.
     */
    private void showEndOfHelp() {
        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                mGenericModal.close();
                closeScreen();
            }
        };

        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object o) {
                mGenericModal.close();
                startExhibitionGame();
            }
        };

        mGenericModal.show(Tools.getString("end_help_title"),
                Tools.getString("end_help_body"),
                Tools.getString("play").toUpperCase(),
                Tools.getString("exit").toUpperCase());
    }

    /**
     * Picks a random region and CPU player; without a player it only shows a notice. Patagonia and
     * Mesopotamia are swapped for Cuyo and Norte before the assets are checked, and missing
     * region, card, gameplay or voice assets are queued behind a loading modal. processNewScreen
     * later closes that modal and opens the game.
     */
    private void startExhibitionGame() {
        mRegion = RegionEnum.getRandomRegion();
        mCpu = DatabaseService.getRandomPlayer(mRegion);

        if (mCpu == null) {
            new NotificationsBar(mStage).show(Tools.getString("no_player_found"), true);
            return;
        }

        mScreen = 1;

        if (RegionEnum.PATAGONIA.equals(mRegion)) {
            mRegion = RegionEnum.CUYO;
        } else if (RegionEnum.MESOPOTAMIA.equals(mRegion)) {
            mRegion = RegionEnum.NORTE;
        }

        if (!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion)
                || !AssetsHandler.getInstance().areCardsLoaded()
                || !AssetsHandler.getInstance().areGameplayAssetsLoaded()
                || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mCpu.profile.speech))
                || !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(Profile.getProfile().speech))) {

            mLoadingModal.show(Tools.getString("loading"));
            AssetsHandler.getInstance().loadRegionAssets(mRegion);
            AssetsHandler.getInstance().loadCardAssets();
            AssetsHandler.getInstance().loadGameplayGenericAssets();
            AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(mCpu.profile.speech));
            AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(Profile.getProfile().speech));
        }

        mLoadingResources = true;
    }

    /**
     * Delays the CPU move until the last voice clip has finished. With a 2500 ms clip started 1000
     * ms ago, it waits 1500 ms; the move then runs on the render thread through postRunnable.
     */
    protected void playOpponent() {
        LogUtil.i("playOpponent()");
        long voiceDiff = System.currentTimeMillis() - mVoiceTimer;
        long delay = 0;
        if (voiceDiff < mVoiceLength) {
            delay = mVoiceLength - voiceDiff;
        }
        new java.util.Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.i("Delayed opponent play");
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        doPlayOpponent();
                    }
                });
            }
        }, delay);
    }

    /**
     * Does nothing once either side has reached the limit or the round is over. The CPU first
     * chooses a spoken action; if it has none, it plays a card and the card's action is used. A
     * null card is logged and the move is dropped.
     */
    private void doPlayOpponent() {
        if (mMatch.getOpponent().points >= mMatch.totalPoints || mMatch.getUser().points >= mMatch.totalPoints) {
            LogUtil.i("Match is over. Do not play.");
            return;
        }

        if (mMatch.endOfRound) {
            LogUtil.i("Round is over. Do not play.");
            return;
        }
        CPU cpu = mMatch.getOpponent();
        TrucoAction action = cpu.executeVoiceAction(mMatch);
        if (action == null) {

            Card opponentCard = cpu.playCard(mMatch);
            if (opponentCard == null) {
                LogUtil.i("****** Played opponent card is null. ********");
                LogUtil.i("****** Played opponent card is null. ********");
                try {
                    LogUtil.i("Cards are: " + cpu.cards);
                } catch (Exception e) {

                }
                return;
            }
            action = opponentCard.getTrucoAction();
        }

        addOpponentMessage(action);
    }

    /**
     * Starts timing the voice for this action and hides the current bubble. It then queues the
     * action: a short delay first in single player or against a bot, and then the action message
     * itself. render drains the queue and applies the action once the queue is empty.
     */
    private void addOpponentMessage(TrucoAction action) {
        mVoiceTimer = System.currentTimeMillis();

        mVoiceFile = SpeechUtils.getVoice(mMatch, action, true);
        mVoiceLength = SpeechUtils.getSpeechLength(mVoiceFile);
        hideMessage();

        User opponent = mMatch.getOpponent();
        User user = mMatch.getUser();

        if (!Tools.isMultiplayer(mMatch.mode) || opponent.bot) {
            LogUtil.i("Adding delay before action");
            opponent.messages.add(new DelayMessage(1));
        }

        // Answers, folds and a flor the player can't match get a fixed 2-second bubble, or 4
        // seconds for such a flor outside fast mode and outside Malvinas. createMatch turns fast
        // mode on, so here it stays 2. Other actions use ActionMessage's own timing.
        if (TrucoAction.NOQUIERO.equals(action)
                || TrucoAction.QUIERO.equals(action)
                || TrucoAction.MAZO.equals(action)
                || (TrucoAction.FLOR.equals(action) && !user.hasFlor)) {

            float totalTime = 2;
            if (TrucoAction.FLOR.equals(action) && !user.hasFlor && !mMatch.fastMode
                    && !RegionEnum.MALVINAS.equals(mMatch.region)) {
                totalTime = 4;
            }
            opponent.messages.add(new ActionMessage(action, totalTime, mMatch));

            if (Tools.isMultiplayer(mMatch.mode) && !opponent.bot) {
                opponent.messages.add(new DelayMessage(1));
            }

        } else {
            opponent.messages.add(new ActionMessage(action, mMatch));
        }
        LogUtil.i("Adding opponent message: " + action);
    }

    /**
     * While a help step is showing, only the scripted action is accepted: 17 ENVIDO, 34 and 82
     * TRUCO, 51 FLOR, 61 RETRUCO, 67 MAZO, 75 REALENVIDO, 85 VALECUATRO. At step 8 any action just
     * advances the tutorial. Every other press is dropped. Most accepted calls also block Next and
     * clear mShowingHelp until the opponent answers.
     */
    protected void doActionMenuUser(TrucoAction action) {
        LogUtil.i("doActionMenuUser trucoAction: " + action);
        LogUtil.i("mMatch.helpIndex: " + mMatch.helpIndex);
        if (mMatch.helpIndex == 83) {
            return;
        }
        if (mShowingHelp) {
            if (mMatch.helpIndex == 8) {
                clickNextHelp();
            } else if (mMatch.helpIndex == 17 && TrucoAction.ENVIDO.equals(action)) {
                executeActionMenuUser(TrucoAction.ENVIDO);
                mBlockButton = true;
                mShowingHelp = false;
                mMatch.helpIndex++;
            } else if ((mMatch.helpIndex == 34 || mMatch.helpIndex == 82) && TrucoAction.TRUCO.equals(action)) {
                executeActionMenuUser(TrucoAction.TRUCO);
                mBlockButton = true;
                mShowingHelp = false;

                restoreZIndexes();
                hideHand();
                mMatch.helpIndex++;
            } else if (mMatch.helpIndex == 51 && TrucoAction.FLOR.equals(action)) {
                mBlockButton = true;
                executeActionMenuUser(TrucoAction.FLOR);
                mShowingHelp = false;

                restoreZIndexes();
                hideHand();
                mMatch.helpIndex++;
            } else if (mMatch.helpIndex == 61 && TrucoAction.RETRUCO.equals(action)) {
                executeActionMenuUser(TrucoAction.RETRUCO);

                mShowingHelp = false;
                mBlockButton = true;
                restoreZIndexes();
                hideHand();
                mMatch.helpIndex++;
            } else if (mMatch.helpIndex == 67 && TrucoAction.MAZO.equals(action)) {
                executeActionMenuUser(TrucoAction.MAZO);
                mMatch.helpIndex++;
            } else if (mMatch.helpIndex == 75 && TrucoAction.REALENVIDO.equals(action)) {
                executeActionMenuUser(TrucoAction.REALENVIDO);
                mBlockButton = true;
                mShowingHelp = false;

                mMatch.helpIndex++;
            } else if (mMatch.helpIndex == 85 && TrucoAction.VALECUATRO.equals(action)) {
                executeActionMenuUser(TrucoAction.VALECUATRO);
                mBlockButton = true;
                mShowingHelp = false;

                mMatch.helpIndex++;
            }
            return;
        }
        executeActionMenuUser(action);
    }

    /**
     * Plays the player's voice and records its length and start time, so the opponent's reply
     * waits for it. It logs the action in the match history, hides the bubble and applies the game
     * rules.
     */
    private void executeActionMenuUser(TrucoAction action) {
        mVoiceLength = SpeechUtils.playVoice(mMatch, action, false);
        mVoiceTimer = System.currentTimeMillis();
        mMatch.lastActionUser = mMatch.getUser();
        mMatch.trucoActions.add(action);

        hideMessage();

        postActionMenuUser(action);
    }

    private void doActionCardUser(Group cardGroup) {
        placeUserCardInTable(cardGroup);

        postActionCardUser(cardGroup);
    }

    /**
     * Records the card action and the player's remaining options, and stops if the round is over.
     * A tie when the opponent is hand passes the turn. If the opponent's last card is from this
     * hand or later and the player's card wins or ties, the player keeps the turn, and step 36
     * advances. Otherwise the turn passes, and step 37 advances instead of the CPU moving.
     */
    private void postActionCardUser(Group cardGroup) {
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();
        Card userCard = user.getCardFromRegion(cardGroup);
        mMatch.trucoActions.add(userCard.getTrucoAction());

        mMatch.updateUserPossibleCards();

        if (checkEndOfRound()) {
            return;
        }

        Card opponentLastCard = opp.getLastPlayedCard();
        LogUtil.i("postActionCardUser");
        LogUtil.i("mMatch.helpIndex: " + mMatch.helpIndex);
        if (opponentLastCard != null && userCard.priority == opponentLastCard.priority && mMatch.isOpponentHand()) {
            changeTurns();
            playOpponent();
        } else if (opponentLastCard != null && opponentLastCard.playedInHand >= userCard.playedInHand && userCard.priority.intValue() <= opponentLastCard.priority.intValue()) {
            LogUtil.i("Do not change turns. I killed the card. Move again.");
            if (mMatch.helpIndex == 36) {
                clickNextHelp();
            }
        } else {
            changeTurns();
            if (mMatch.helpIndex == 37) {
                clickNextHelp();
            } else {

                playOpponent();
            }
        }
    }

    private TrucoAction getActionCard(Card userCard) {
        return null;
    }

    /**
     * -1 tells the full overload to use the match's current hand number.
     */
    protected void placeUserCardInTable(Group cardActor) {
        placeUserCardInTable(cardActor, true, -1);
    }

    /**
     * Applies a menu call by the player. Flor may pass the turn or score at once. Quiero opens the
     * envido modal or records the truco acceptance. No quiero resolves the call. Mazo scores a
     * fold. Envido and truco calls record their starter, check for a bluff, then pass the turn so
     * the CPU answers.
     */
    private void postActionMenuUser(TrucoAction action) {
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();
        switch (action) {
        case FLOR:
        case CONTRA_FLOR:
        case CONTRA_FLOR_AL_RESTO:
            mEnvidoMenuBar.hide(mMatch);
            mResponseMenuBar.hide();
            mFlorMenuBar.hide(mMatch);
            // Flor takes its starter from a truco or envido already begun; otherwise the player
            // starts it if this is the first flor.
            if (mMatch.florStarter == null && mMatch.trucoStarter != null) {
                LogUtil.i("CPU said TRUCO and then USER said FLOR");
                mMatch.florStarter = mMatch.trucoStarter;
            } else if (mMatch.florStarter == null && mMatch.envidoStarter != null) {
                LogUtil.i("CPU said ENVIDO and then USER said FLOR");
                mMatch.florStarter = mMatch.envidoStarter;
            } else if (mMatch.countFlorActions() == 1) {
                LogUtil.i("I am the first to say FLOR.");
                mMatch.florStarter = user;
            }

            // Without an opponent flor, the player scores FLOR.winValue at once, all envido and
            // truco calls are dropped, and the tutorial advances 0.7 seconds later. If the
            // opponent had started something, the turn goes back to it.
            if (opp.hasFlor) {
                changeTurns();
                playOpponent();
            } else {
                RunnableAction runnableAction = Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mBlockButton = false;
                        clickNextHelp();
                    }
                });
                mStage.addAction(Actions.sequence(Actions.delay(0.7f), runnableAction));

                mMatch.removeAllEnvidos();
                mMatch.removeAllTrucos();
                user.points += TrucoAction.FLOR.winValue;
                updateViewPoints();
                if (user.points >= mMatch.totalPoints) {
                    mMatch.penalizeOpp = true;
                    showEndOfMatch(true);
                    return;
                }
                if (mMatch.opponentStartedEnvido() || mMatch.opponentStartedTruco() || mMatch.opponentStartedFlor()) {
                    mMatch.trucoStarter = null;
                    changeTurns();
                    playOpponent();
                }

                mMatch.florStarter = null;
            }
            if ((mMatch.isOpponentHand()) && mMatch.trucoStarter != null) {
                mMatch.trucoStarter = null;
            }
            break;
        // Quiero accepts the last envido, flor or truco call. Envido and flor open the modal with
        // the player-side callback. Truco records the player as accepter and gives the turn to the
        // CPU only if the CPU started the truco.
        case QUIERO:
            mResponseMenuBar.hide();
            mEnvidoMenuBar.update(mMatch);
            mEnvidoMenuBar.hide(mMatch);
            TrucoAction actionWanted = mMatch.getLastTrucoEnvidoFlorAction();
            if (mMatch.isActionEnvido(actionWanted)) {
                mEnvidoModal.callback = mCallbackEnvidoUser;
                mEnvidoModal.show(mMatch, true);
            } else if (mMatch.isActionFlor(actionWanted)) {
                mEnvidoModal.callback = mCallbackFlorUser;
                mEnvidoModal.show(mMatch, false);
            } else {
                mMatch.hasTrucoQuiero = user;
                LogUtil.i("Opponent started truco: " + mMatch.opponentStartedTruco());
                if (mMatch.opponentStartedTruco()) {
                    LogUtil.i("CPU started the TRUCO. Change turns.");
                    mMatch.trucoStarter = null;
                    changeTurns();
                    playOpponent();
                } else {
                    mMatch.trucoStarter = null;
                    LogUtil.i("I started the TRUCO. Dont change turns.");
                }
            }
            break;
        case NOQUIERO:
            mResponseMenuBar.hide();
            mEnvidoMenuBar.update(mMatch);
            mEnvidoMenuBar.hide(mMatch);
            actionWanted = mMatch.getLastTrucoEnvidoFlorAction();
            if (mMatch.isActionEnvido(actionWanted)) {
                doEnvidoCallbackUser(null);
            } else if (mMatch.isActionFlor(actionWanted)) {
                doFlorCallbackUser(null);
            } else {

                mMatch.trucoStarter = null;
                updateTrucoPoints();
            }
            break;
        case MAZO:
            if (mMatch.isActionTrucoCalled()) {
                updateTrucoPoints();
            } else {
                updateFoldedPoints(user);
            }
            break;
        case FALTAENVIDO:
        case REALENVIDO:
        case ENVIDO:
            mMatch.clickedEnvido = true;
            mEnvidoMenuBar.hide(mMatch);
            mResponseMenuBar.hide();
            // An envido made in reply to the CPU's truco, with the CPU being hand, takes over: the
            // truco starter becomes the envido starter and truco calls are removed, so envido is
            // played first.
            if (mMatch.isOpponentHand() && mMatch.envidoStarter == null && mMatch.trucoStarter != null) {
                LogUtil.i("CPU said TRUCO and then USER said ENVIDO");
                mMatch.envidoStarter = mMatch.trucoStarter;
                mMatch.trucoAlreadyTalked = opp;
                mMatch.removeAllTrucos();
                mMatch.trucoStarter = null;
            } else if (mMatch.countEnvidoActions() == 1) {
                LogUtil.i("I am the first to say ENVIDO.");
                mMatch.envidoStarter = user;
            }

            mMatch.checkEnvidoLie(action);
            mBlockButton = false;
            changeTurns();
            playOpponent();
            break;
        case RETRUCO:
        case VALECUATRO:
        case TRUCO:
            if (mMatch.trucoStarter == null) {
                mMatch.trucoStarter = user;
            }
            mResponseMenuBar.hide();
            mMatch.checkTrucoLie(action);
            changeTurns();
            playOpponent();
            break;
        }
    }

    /**
     * Folding in the first hand by the player who is hand, with no envido and no flor played,
     * gives the other side 2 points; otherwise 1. Example: the player is hand and folds in hand 1
     * before any envido, so the opponent gains 2. Then the match or the round is closed.
     */
    private void updateFoldedPoints(User whoUpdates) {
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();
        if (mMatch.isUser(whoUpdates)) {//wins opp
            LogUtil.i("USER FOLDED.");
            if (mMatch.isUserHand() && mMatch.getActualHand() == 1 && !mMatch.isEnvidoPlayed() && !mMatch.isActionTalked(TrucoAction.FLOR)) {
                opp.points += 2;
            } else {
                opp.points++;
            }
        } else {//wins user
            LogUtil.i("CPU FOLDED.");
            if (mMatch.isOpponentHand() && mMatch.getActualHand() == 1 && !mMatch.isEnvidoPlayed() && !mMatch.isActionTalked(TrucoAction.FLOR)) {
                user.points += 2;
            } else {
                user.points++;
            }
        }
        updateViewPoints();
        if (opp.points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(false);
        } else if (user.points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(true);
        } else {
            showEndOfRound();
        }
    }

    /**
     * Slides a played card into its table slot, straightens it and scales it to the table scale in
     * 0.2 seconds. playedInHand is set at once. Any exception is logged and the card is left where
     * it is, for example a third-hand play while fewer than two opponent cards are on the table.
     */
    protected void placeUserCardInTable(Group cardActor, final boolean withSound, int handNum) {
        try {
            User user = mMatch.getUser();
            User opp = mMatch.getOpponent();
            final Card userCard = user.getCardFromRegion(cardActor);
            if (Tools.isNationalTour(mMatch.mode)) {
                mMatch.cardsThrownUser.add(userCard.toString());
            }

            if (withSound) {
                mEnvidoMenuBar.hide(mMatch);
            }
            MoveToAction moveAction = null;
            boolean fixReLocateCard = false;
            boolean leftCard = false;
            float offsetY = Tools.getScreenPixels(15);
            if (mIsLandscape) {
                offsetY = Tools.getScreenPixels(40);
            }

            float offsetX = Tools.getScreenPixels(5);
            float offsetXLand = Tools.getScreenPixels(25);
            if (!mIsLandscape) {
                offsetXLand = Tools.getScreenPixels(5);
            } else {
                offsetXLand = Tools.getScreenPixels(25);
            }
            if (!mIsLandscape) {
                offsetX = Tools.getScreenPixels(5);
            } else {
                offsetX = Tools.getScreenPixels(10);
            }
            if (handNum == -1) {
                handNum = mMatch.getActualHand();
            }
            switch (handNum) {
            case 1:
                moveAction = Actions.moveTo(mTableX + offsetX, mTableY + offsetY, 0.2f);

                if (opp.getHandCard(1) != null) {
                    if (userCard.priority.intValue() > opp.getHandCard(1).priority.intValue()) {
                        leftCard = true;
                    } else {
                        fixReLocateCard = true;
                    }
                }
                break;
            case 2:
                // Slot 2 sits right of slot 1, one table-scaled card width plus 40 screen pixels,
                // plus 5 more in portrait or 25 in landscape.
                moveAction = Actions.moveTo(mTableX + mCardUserOne.getWidth() * CARDS_TABLE_SCALE + Tools.getScreenPixels(40) + offsetXLand, mTableY + offsetY, 0.2f);

                if (opp.getHandCard(2) != null) {
                    if (userCard.priority.intValue() > opp.getHandCard(2).priority.intValue() || (userCard.priority == opp.getHandCard(2).priority && opp.getHandCard(1).priority.intValue() < user.getHandCard(1).priority.intValue())) {
                        leftCard = true;
                    } else {
                        fixReLocateCard = true;
                    }
                }
                break;
            case 3:
                // Slot 3 is placed from the second opponent card, and the hand actor is hidden
                // because no cards remain to hold.
                moveAction = Actions.moveTo(mOpponentImageCards.get(1).getX() + mOpponentImageCards.get(1).getWidth() * CARDS_TABLE_SCALE + Tools.getScreenPixels(50) + offsetXLand, mTableY + offsetY, 0.2f);
                mHand.hide();
                if (opp.getHandCard(3) != null) {
                    if (userCard.priority.intValue() < opp.getHandCard(3).priority.intValue() || (userCard.priority == opp.getHandCard(3).priority && mMatch.getUser().getHandCard(1).priority.intValue() < opp.getHandCard(1).priority.intValue())) {
                        fixReLocateCard = true;
                    } else {
                        leftCard = true;
                    }
                }
                break;
            }

            // A winning card is raised along with the hand; a losing one goes behind the
            // opponent's card. Priority comparison follows the same rule as
            // placeOpponentCardInTable.
            if (fixReLocateCard) {
                cardActor.toFront();
                mHand.toFront();
            } else if (leftCard) {
                cardActor.toBack();
            }
            // When the player isn't hand, the player's deck is raised above the third card.
            if (!mMatch.isUserHand() && handNum == 3) {
                ((Image) mStage.getRoot().findActor("deck_user")).toFront();
            }
            mMovingCard = true;
            final int finalHandNum = handNum;
            // A single-frame action (act returns true) that runs after the slide. It clears
            // mMovingCard, plays the sound, swaps the card's drawable for a CardSprite tagged with
            // the hand number, and keeps unplayed cards and the hand on top.
            Action action = new Action() {
                @Override
                public boolean act(float delta) {
                    mMovingCard = false;
                    LogUtil.i("dragged card complete action called()");
                    if (withSound) {
                        if (CardUtils.isImportantCard(userCard)) {
                            playFx(userCard.rank.toString().toLowerCase() + "_" + userCard.suit.toString().toLowerCase());
                        } else if (CardUtils.isMiddleImportantCard(userCard)) {
                            playFx("card_special");
                        } else {
                            playFx("card_regular");
                        }
                    }
                    Image imageCard = (Image) cardActor.getChildren().get(0);
                    TextureRegionDrawable regionDrawable = (TextureRegionDrawable) imageCard.getDrawable();
                    imageCard.setDrawable(new SpriteDrawable(new CardSprite(regionDrawable.getRegion(), finalHandNum)));
                    if (!user.cards.get(0).isPlayed()) {
                        mCardUserOne.toFront();
                    }
                    if (!user.cards.get(1).isPlayed()) {
                        mCardUserTwo.toFront();
                    }
                    if (!user.cards.get(2).isPlayed()) {
                        mCardUserThree.toFront();
                    }
                    mHand.toFront();
                    return true;
                }
            };

            ParallelAction parallelAction = Actions.parallel(Actions.scaleTo(CARDS_TABLE_SCALE, CARDS_TABLE_SCALE, 0.2f), Actions.rotateTo(0f, 0.2f), moveAction);
            cardActor.addAction(Actions.sequence(parallelAction, action));
            userCard.playedInHand = handNum;
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Only a refusal or a fold as the last non-card action scores truco now; an acceptance or
     * anything else only redraws, and those points are counted at the round's end. If Match can't
     * compute points, nothing is scored. Otherwise the round ends, or the match if either side
     * reached the limit.
     */
    private void updateTrucoPoints() {
        LogUtil.i("Updating TRUCO points.");
        int pointsToUpdate;
        TrucoAction action = mMatch.getLastNonCardAction();
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();

        switch (action) {
        case NOQUIERO:
            break;
        case MAZO:
            break;
        case QUIERO:
            LogUtil.i("Answer to TRUCO is QUIERO. Wait to end of round to sum Truco points.");
            updateViewPoints();
            return;
        default:
            updateViewPoints();
            return;
        }
        try {
            pointsToUpdate = mMatch.getTrucoPoints();
        } catch (Exception e) {
            return;
        }
        mMatch.updatePlayersTrucoPoints(pointsToUpdate);

        if (opp.points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(false);
        } else if (user.points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(true);
        } else {
            showEndOfRound();
        }
        updateViewPoints();
    }

    /**
     * Restarts after the end-of-match modal: music back on, notes and match reset, scores redrawn,
     * table cleared and dealt again.
     */
    protected void doEndOfMatchCallback() {
        SoundsPlayer.getInstance().playGameplayMusic();
        mNotes.init();
        mMatch.initMatch();
        updateViewPoints();
        cleanAndDeal();
    }

    /**
     * Closes a flor resolved on the player's side. If the CPU started the flor, the turn passes to
     * it and it moves.
     */
    protected void doFlorCallbackUser(Object o) {
        mFlorMenuBar.hide(mMatch);
        updateFlorPoints();

        if (mMatch.userStartedFlor()) {
            LogUtil.i("I started the FLOR. Don't change turns.");
        } else {
            LogUtil.i("CPU started the FLOR. Change turns.");
            changeTurns();
            playOpponent();
        }
        mEnvidoModal.close();
    }

    /**
     * Mirror of the player-side version. When the CPU started the flor it moves again without a
     * turn change; otherwise the turn returns to the player.
     */
    protected void doFlorCallbackOpponent(Object o) {
        mFlorMenuBar.hide(mMatch);
        updateFlorPoints();

        if (mMatch.opponentStartedFlor()) {
            LogUtil.i("CPU started the FLOR. Don't change turns.");
            playOpponent();
        } else {
            LogUtil.i("USER started the FLOR. Change turns.");
            changeTurns();
        }
        mEnvidoModal.close();
    }

    /**
     * Closes an envido resolved on the player's side. If the player started it, the player keeps
     * the turn; otherwise the CPU gets the turn and moves.
     */
    protected void doEnvidoCallbackUser(Object o) {
        LogUtil.i("doEnvidoCallbackUser()");
        mEnvidoMenuBar.hide(mMatch);
        updateEnvidoPoints();

        if (mMatch.userStartedEnvido()) {
            LogUtil.i("I started the ENVIDO. Don't change turns.");
            if (mMatch.checkEndOfMatchDueToEnvido()) {
                LogUtil.i("checkEndOfMatchDueToEnvido is true. Do not trigger text speech");
            }
        } else {
            LogUtil.i("CPU started the ENVIDO. Change turns.");
            changeTurns();
            playOpponent();
        }
        mEnvidoModal.close();
    }

    /**
     * Closes an envido resolved on the CPU's side, then always advances the tutorial one step.
     */
    protected void doEnvidoCallbackOpponent(Object o) {
        mEnvidoMenuBar.hide(mMatch);
        updateEnvidoPoints();

        if (mMatch.opponentStartedEnvido()) {
            LogUtil.i("CPU started the ENVIDO. Don't change turns.");
            playOpponent();
        } else {
            LogUtil.i("USER started the ENVIDO. Change turns.");
            changeTurns();
        }
        mEnvidoModal.close();
        clickNextHelp();
    }

    protected void doDealCallback(Object o) {
        mDealModal.close();
        cleanAndDeal();
    }

    /**
     * Clears the table and deals again. Unplayed cards drop below the stage and played ones slide
     * off the left. Card three's sequence carries the redeal, so it starts 0.8 seconds later,
     * after the deck is refilled and the old card actors are removed. Exceptions are swallowed, so
     * a failure leaves the table as it is.
     */
    private void cleanAndDeal() {
        try {
            User user = mMatch.getUser();

            MoveToAction moveOneAction;
            if (user.getCardFromRegion(mCardUserOne.getGroup()).playedInHand == 0) {
                moveOneAction = Actions.moveTo(mCardUserOne.getX(), -mCardUserOne.getHeight() * CARDS_SCALE - Tools.getScreenPixels(50), 0.3f);
            } else {
                moveOneAction = Actions.moveTo(-mCardUserOne.getWidth() * CARDS_SCALE * 1.5f, mCardUserOne.getY(), 0.3f);
            }

            MoveToAction moveTwoAction;
            if (user.getCardFromRegion(mCardUserTwo.getGroup()).playedInHand == 0) {
                moveTwoAction = Actions.moveTo(mCardUserTwo.getX(), -mCardUserTwo.getHeight() * CARDS_SCALE, 0.3f);
            } else {
                moveTwoAction = Actions.moveTo(-mCardUserTwo.getWidth() * CARDS_SCALE * 1.5f, mCardUserTwo.getY(), 0.3f);
            }

            MoveToAction moveThreeAction;
            if (user.getCardFromRegion(mCardUserThree.getGroup()).playedInHand == 0) {
                moveThreeAction = Actions.moveTo(mCardUserThree.getX(), -mCardUserThree.getHeight() * CARDS_SCALE, 0.3f);
            } else {
                moveThreeAction = Actions.moveTo(-mCardUserThree.getWidth() * CARDS_SCALE * 1.5f, mCardUserThree.getY(), 0.3f);
            }
            mCardUserOne.addAction(moveOneAction);
            mCardUserTwo.addAction(moveTwoAction);

            RunnableAction runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {
                    Deck.returnCards(mMatch.users);
                    if (mOpponentImage != null) {
                        mOpponentImage.init();
                    }
                    mCardUserOne.remove();
                    mCardUserTwo.remove();
                    mCardUserThree.remove();
                    deal();
                }
            });
            mCardUserThree.addAction(Actions.sequence(moveThreeAction, Actions.delay(0.5f), runnableAction));
            for (ImageCard opponentCard : mOpponentImageCards) {
                opponentCard.addAction(Actions.sequence(Actions.moveTo(-mCardUserOne.getWidth() * CARDS_SCALE * 1.5f, opponentCard.getY(), 0.3f), Actions.removeActor()));
            }

            // If the player was hand but the opponent deck can't be found, the screen is closed
            // and the hide steps below are skipped.
            if (mMatch.isUserHand()) {
                Image deckOpp = (Image) mStage.getRoot().findActor("deck_opponent");

                if (deckOpp == null) {
                    closeScreen();
                    return;
                }
                deckOpp.addAction(Actions.sequence(Actions.moveTo(-deckOpp.getWidth(), deckOpp.getY(), 0.2f), Actions.removeActor()));
            } else {
                Image deckUser = (Image) mStage.getRoot().findActor("deck_user");
                if (deckUser != null) {
                    deckUser.addAction(Actions.sequence(Actions.moveTo(mStage.getWidth() + deckUser.getWidth() * BASE_SCALE, deckUser.getY(), 0.2f), Actions.removeActor()));
                }
            }

            hideMessage();
            mBaseMenuBar.hide();
            mFlorMenuBar.hide(mMatch);
            mResponseMenuBar.hideFromScreen();
            mHand.hide();
            if (mOpponentImage != null) {
                mOpponentImage.hide();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies the envido points from Match, or nothing if they can't be computed, redraws the
     * scores and ends the match if either side reached the limit. The opponent is checked first.
     */
    private void updateEnvidoPoints() {
        LogUtil.i("updateEnvidoPoints()");
        int pointsToUpdate;
        try {
            pointsToUpdate = mMatch.getEnvidoPoints();
        } catch (Exception e) {
            return;
        }
        mMatch.updatePlayersEnvidoPoints(pointsToUpdate);
        updateViewPoints();
        if (mMatch.getOpponent().points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(false);
        } else if (mMatch.getUser().points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(true);
        }
    }

    /**
     * Applies the flor points from Match and ends the match if either side reached the limit,
     * checking the opponent first.
     */
    private void updateFlorPoints() {
        int pointsToUpdate = mMatch.getFlorPoints();
        mMatch.updatePlayersFlorPoints(pointsToUpdate);
        updateViewPoints();

        if (mMatch.getOpponent().points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(false);
        } else if (mMatch.getUser().points >= mMatch.totalPoints) {
            mMatch.penalizeOpp = true;
            showEndOfMatch(true);
        }
    }

    private void playFx(String name) {
        SoundsPlayer.getInstance().playSound(name);
    }

    /**
     * Order per frame: clear the screen, advance and draw the stage, then run the opponent message
     * queue, menu enabling and Next state. Queue effects therefore show on the next frame's draw.
     */
    @Override
    public void render(float delta) {
        super.render(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        updateMessagesView(delta);
        updateMenu();
        updateButtonNext();
    }

    /**
     * Rewrites the disabled flag every frame from the three animation flags. It doesn't restore a
     * step's locked look, which is why doClickNext also checks the drawable.
     */
    private void updateButtonNext() {
        if (mMovingMessage || mMovingHand || mMovingCard) {
            mBtnNext.setDisabled(true);
        } else {
            mBtnNext.setDisabled(false);
        }
    }

    /**
     * Swaps in the disabled drawable for up and down, stops the pulse by clearing actions and
     * eases the scale back to 1 over 0.2 seconds.
     */
    private void disableButtonNext() {
        mBtnNext.setDisabled(true);
        mBtnNext.setStyle(new ImageButton.ImageButtonStyle(null, null, null, mDisabledNextBut, mDisabledNextBut, null));
        mBtnNext.clearActions();
        mBtnNext.addAction(Actions.scaleTo(1, 1, 0.2f));
    }

    /**
     * Restores the normal drawables and starts an endless pulse: up to 1.1 in 0.2 seconds, hold
     * 0.3 and back to 1 in 0.3, one cycle every 0.8 seconds.
     */
    private void enableButtonNext() {
        TextureRegionDrawable upDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("help_next"));
        TextureRegionDrawable overDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("help_next_over"));
        mBtnNext.setStyle(new ImageButton.ImageButtonStyle(null, null, null, upDrawable, overDrawable, null));
        mBtnNext.setDisabled(false);
        //scale animation
        ScaleToAction scaleUp = Actions.scaleTo(1.1f, 1.1f, 0.2f);
        ScaleToAction scaleDown = Actions.scaleTo(1f, 1f, 0.3f);

        RepeatAction repeat = Actions.repeat(RepeatAction.FOREVER, Actions.sequence(scaleUp, Actions.delay(0.3f), scaleDown));
        mBtnNext.addAction(repeat);
    }

    /**
     * Checked every frame, so the base menu can't be used outside the player's turn.
     */
    private void updateMenu() {
        if (!mMatch.isUserTurn()) {
            mBaseMenuBar.disable();
        }
    }

    /*
    * Opponent messages
     */
    private void updateMessagesView(float delta) {
        // The head message is shown once, on the frame where remainingTime still equals totalTime;
        // card actions get no bubble. Delay messages just hold the head. After an action message's
        // time runs out, it is removed and saved. Only when the whole queue is empty are the saved
        // actions applied, in order.
        if (!mMatch.getOpponent().messages.isEmpty()) {
            OpponentMessage message = mMatch.getOpponent().messages.peek();
            boolean isActionMsg = message instanceof ActionMessage;
            if (isActionMsg) {
                ActionMessage actionMsg = (ActionMessage) message;
                if (actionMsg.remainingTime == actionMsg.totalTime && !mMatch.isActionCard(actionMsg.trucoAction)) {
                    showMessage(actionMsg);
                }
            } else if (message instanceof TalkMessage) {
                TalkMessage actionMsg = (TalkMessage) message;
                if (actionMsg.remainingTime == actionMsg.totalTime) {
                    showMessage(actionMsg);
                }
            }

            if (message.remainingTime > 0) {
                message.remainingTime -= delta;
            } else {
                mMatch.getOpponent().messages.poll();
                if (isActionMsg) {
                    ActionMessage actionMsg = (ActionMessage) message;
                    mActionMessages.add(actionMsg);
                }
            }
        } else {
            if (!mActionMessages.isEmpty()) {
                LogUtil.i("Action m are: " + mActionMessages);
                for (ActionMessage message : mActionMessages) {
                    LogUtil.i("Executing Action: " + message);

                    executeOpponentVoiceAction(message);
                }
                mActionMessages.clear();
            }
        }
    }

    /**
     * Applies the CPU's action after its bubble. It marks the CPU as the last actor, opens the
     * player's response menus, resolves answers and folds, or places the chosen card. Several
     * branches wait for the remaining voice time and advance the tutorial after a fixed delay.
     */
    private void executeOpponentVoiceAction(ActionMessage actionMsg) {
        final TrucoAction action = actionMsg.trucoAction;
        User user = mMatch.getUser();
        User opp = mMatch.getOpponent();
        mMatch.lastActionUser = opp;
        LogUtil.i("ExecuteOpponentVoiceAction: " + action);
        long delay = 0;
        switch (action) {

        case FLOR:
        case CONTRA_FLOR:
        case CONTRA_FLOR_AL_RESTO:
            // If the player also has flor, the flor and response menus open and the turn passes.
            // Otherwise the CPU scores FLOR.winValue and all calls are dropped. The CPU then
            // continues unless the player had started envido or truco, in which case the turn
            // passes back.
            if (user.hasFlor) {
                mFlorMenuBar.update(mMatch);
                mResponseMenuBar.show(mMatch);
                mFlorMenuBar.show(mMatch);
                changeTurns();
            } else {
                mMatch.removeAllEnvidos();
                mMatch.removeAllTrucos();
                mEnvidoMenuBar.hide(mMatch);
                opp.points += TrucoAction.FLOR.winValue;
                updateViewPoints();

                if (opp.points >= mMatch.totalPoints) {
                    mMatch.penalizeOpp = true;
                    showEndOfMatch(false);
                    return;
                }

                mMatch.florStarter = null;

                if (mMatch.userStartedEnvido() || mMatch.userStartedTruco()) {
                    changeTurns();
                    mMatch.trucoStarter = null;
                } else {
                    playOpponent();
                }
            }
            break;
        // Quiero accepts the last call. For envido, a bluff is deducted when the player didn't
        // win, the modal opens and the tutorial advances 0.7 seconds later. For truco started by
        // the player, the tutorial advances and the turn passes once the voice ends.
        case QUIERO:
            mResponseMenuBar.hide();
            mEnvidoMenuBar.update(mMatch);
            TrucoAction actionWanted = mMatch.getLastTrucoEnvidoFlorAction();
            LogUtil.i("getLastTrucoEnvidoFlorAction: " + actionWanted);
            if (mMatch.isActionEnvido(actionWanted)) {
                if (!mMatch.isUserEnvidoWinner()) {
                    mMatch.deductEnvidoLie(mNotificationBar);
                }
                mEnvidoModal.callback = mCallbackEnvidoOpponent;
                mEnvidoModal.show(mMatch, true);

                RunnableAction runnableAction = Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        hideMessage();
                        mMovingMessage = false;
                        mBlockButton = false;
                        clickNextHelp();
                    }
                });
                mStage.addAction(Actions.sequence(Actions.delay(0.7f), runnableAction));
            } else if (mMatch.isActionFlor(actionWanted)) {
                mEnvidoModal.callback = mCallbackFlorOpponent;
                mEnvidoModal.show(mMatch, false);

            } else {
                mMatch.hasTrucoQuiero = opp;
                if (mMatch.opponentStartedTruco()) {
                    LogUtil.i("CPU started the TRUCO. Don't change turns.");
                    mMatch.trucoStarter = null;
                    playOpponent();
                } else {
                    clickNextHelp();
                    mBlockButton = false;
                    LogUtil.i("USER started the TRUCO. Change turns.");
                    mMatch.trucoStarter = null;

                    long voiceDiff = (System.currentTimeMillis() - mVoiceTimer);
                    long lDelay = 0;
                    if (voiceDiff < mVoiceLength) {
                        lDelay = (mVoiceLength - voiceDiff);
                    }
                    new java.util.Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    changeTurns();
                                }
                            });
                        }
                    }, lDelay);
                }
            }
            break;
        case NOQUIERO:
            // No quiero first settles any envido or truco bluff through the notification bar, then
            // resolves the refused call like the player-side branch.
            mMatch.sumEnvidoLie(mNotificationBar);
            mMatch.sumTrucoLie(mNotificationBar);
            mResponseMenuBar.hide();
            mEnvidoMenuBar.update(mMatch);
            actionWanted = mMatch.getLastTrucoEnvidoFlorAction();
            LogUtil.i("getLastTrucoEnvidoFlorAction: " + actionWanted);
            LogUtil.i("Got a NOQUIERO response. Truco Actions here: " + mMatch.trucoActions);
            if (mMatch.isActionEnvido(actionWanted)) {
                doEnvidoCallbackOpponent(null);
            } else if (mMatch.isActionFlor(actionWanted)) {
                doFlorCallbackOpponent(null);
            } else {
                mMatch.trucoStarter = null;
                updateTrucoPoints();
            }
            break;
        case MAZO:
            if (mMatch.isActionTrucoCalled()) {
                updateTrucoPoints();
            } else {
                updateFoldedPoints(opp);
            }
            break;
        case FALTAENVIDO:
        case REALENVIDO:
        case ENVIDO:
            // Starter bookkeeping runs only in multiplayer. An envido after the player's truco,
            // with the player as hand, makes the truco starter the envido starter.
            if (Tools.isMultiplayer(mMatch.mode)) {
                if (mMatch.isUserHand() && mMatch.envidoStarter == null && mMatch.trucoStarter != null) {
                    LogUtil.i("USER said TRUCO and then OPPONENT said ENVIDO");
                    mMatch.envidoStarter = mMatch.trucoStarter;
                    mMatch.removeAllTrucos();
                    mMatch.trucoStarter = null;
                } else if (mMatch.countEnvidoActions() == 1) {
                    LogUtil.i("OPPONENT is the first to say ENVIDO.");
                    mMatch.envidoStarter = opp;
                }
            }

            long voiceDiff = (System.currentTimeMillis() - mVoiceTimer);
            if (voiceDiff < mVoiceLength) {
                delay = (mVoiceLength - voiceDiff);
            }
            // After the voice ends, the response and envido menus open, so the player can answer
            // or raise, and the turn passes. The tutorial advances 2 seconds after the message
            // starts, on its own schedule.
            new java.util.Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("Showing delayed menu");
                            mEnvidoMenuBar.update(mMatch);
                            mResponseMenuBar.show(mMatch);

                            //let cancel this envido
                            mEnvidoMenuBar.show(mMatch, true);
                            changeTurns();
                        }
                    });
                }
            }, delay);

            RunnableAction runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {
                    hideMessage();
                    mMovingMessage = false;
                    clickNextHelp();
                }
            });
            mStage.addAction(Actions.sequence(Actions.delay(2f), runnableAction));
            break;
        case RETRUCO:
        case VALECUATRO:
        case TRUCO:
            // Shows the response menu and passes the turn once the voice ends. Two seconds in, the
            // bubble is hidden and the Next block cleared, and at step 83 the tutorial advances.
            voiceDiff = System.currentTimeMillis() - mVoiceTimer;
            delay = 0;
            if (voiceDiff < mVoiceLength) {
                delay = mVoiceLength - voiceDiff;
            }

            new java.util.Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            mResponseMenuBar.show(mMatch);
                            changeTurns();
                        }
                    });
                }
            }, delay);

            runnableAction = Actions.run(new Runnable() {
                @Override
                public void run() {
                    hideMessage();
                    if (mMatch.helpIndex == 83) {
                        mMovingMessage = false;
                        clickNextHelp();
                    }
                    mBlockButton = false;
                }
            });
            mStage.addAction(Actions.sequence(Actions.delay(2.0f), runnableAction));

            break;
        // Card actions map to the CPU's hand in order: CARD_ONE to entry 0 up to CARD_THREE to
        // entry 2.
        case CARD_ONE:
            playOpponentCard(action, opp.cards.get(0));
            break;
        case CARD_TWO:
            playOpponentCard(action, opp.cards.get(1));
            break;
        case CARD_THREE:
            playOpponentCard(action, opp.cards.get(2));
            break;
        }
    }

    /**
     * Places the CPU card, which sets its playedInHand to the current hand, logs it and stops if
     * the round is over. A tie while the player is hand passes the turn. If the card beats or ties
     * the player's card from this hand or earlier, the CPU keeps the turn: at steps 63, 78 and 79
     * it plays again and the tutorial advances; otherwise only the tutorial advances.
     */
    private void playOpponentCard(TrucoAction action, Card card) {
        final Card userLastPlayedCard = mMatch.getUser().getLastPlayedCard();

        placeOpponentCardInTable(mMatch.getActualHand(), card);
        mMatch.trucoActions.add(action);

        if (checkEndOfRound()) {
            return;
        }
        if (userLastPlayedCard != null && card.priority == userLastPlayedCard.priority && !mMatch.isOpponentHand()) {
            changeTurns();
        } else if (userLastPlayedCard != null && userLastPlayedCard.playedInHand >= card.playedInHand && card.priority.intValue() <= userLastPlayedCard.priority.intValue()) {
            if (mMatch.helpIndex == 63 || mMatch.helpIndex == 79 || mMatch.helpIndex == 78) {
                playOpponent();
                clickNextHelp();
                return;
            }
            clickNextHelp();
        } else {
            changeTurns();
        }
    }

    /**
     * The stage gets input first; this screen only receives events the stage leaves unhandled, and
     * ignores them.
     */
    @Override
    public void show() {
        ScreenManager.getHandler().showAds(mWithAds);

        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
    }

    /**
     * Called once assets have loaded after startExhibitionGame. It closes the loading modal and
     * replaces this screen with a real exhibition game against the chosen CPU and region, using a
     * new local user with id 1000.
     */
    @Override
    public void processNewScreen() {
        mLoadingModal.close();

        SoundsPlayer.getInstance().pauseMenuMusic();

        User user = new User();
        user.id = 1000;
        ScreenManager.getInstance().changeScreen(new GameplayScreen(user, mCpu, Mode.EXHIBITION, mRegion, true));
    }

    private void stopEffects() {
    }

    private void showExitDialog() {
    }

    /**
     * Every InputProcessor method returns false, so this screen consumes no key, touch, mouse or
     * scroll event.
     */
    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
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
     * Friend and tournament requests that arrive while the tutorial is open are ignored.
     */
    @Override
    public void showFriendRequest(Profile profile) {

    }

    @Override
    public void showTournyFriendRequest(Profile profile) {

    }

    @Override
    public void cancelFriendRequest(Profile profile) {

    }
}
