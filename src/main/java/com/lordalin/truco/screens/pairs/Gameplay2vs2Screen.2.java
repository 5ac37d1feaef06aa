package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Sign;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.AvatarSign;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Notes;
import com.lordalin.truco.model.RectActorGameplay;
import com.lordalin.truco.model.TableGame;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.menu.BaseMenu;
import com.lordalin.truco.model.menu.EnvidoMenuBar;
import com.lordalin.truco.model.menu.SignalMenu;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.CPUInfoModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;
import java.util.Collections;
import org.json.JSONException;
import org.json.JSONObject;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {
    public static float BASE_SCALE = 1f;

    private final SignalMenu mSignMenu;
    private final TableGame mTableGame;
    private EnvidoMenuBar mEnvidoMenuBar;
    private Stage mStage;
    private float mHeight;
    private NotificationsBar mNotificationsBar;
    private User mUser;

    private Timer mDealingTimer;
    private CPUInfoModal mCPUInfoModal;
    private int mAutomaticMoves;
    private Group GROUP_HUD;
    private boolean mWithAds;
    private Image mTableImage;
    private Match mMatch;
    private Notes mNotes;
    private BaseMenu mBaseMenuBar;
    private float mDephaseX;
    private float mDephaseY;

    /**
     * Runs once the alive replies have been gathered. With more than one player alive a new host
     * is picked among the humans. When only this device is alive it becomes host and drives every
     * bot itself. pDealing says whether the interruption came during the deal.
     */
    private void finalizeAliveChecks(boolean pDealing) {
        LogUtil.remark("finalizeAliveChecks");
        LogUtil.i("Alive users: " + mMatch.getAliveUsers());
        if(mMatch.getAliveUsers() > 1) {
            //someone disconnected from server
            //show the avatar of every bot
            for (User u : mMatch.users)
                if (u.bot) updateUserToBot(u);

            // getNextHost also sets the host flag on the user it returns, so this line only
            // repeats that.
            User pUser = getNextHost();
            LogUtil.i("NEXT HOST: " + pUser.profile.emailId);
            pUser.host = true;
            //If I am the next host, then give cards to myself and play
            if(pUser.equals(mMatch.getUser())) {
                LogUtil.i("I AM NEXT HOST");
                mMatch.iAmHost = true;
                // During a deal, the pending dealing timer is stopped and cleared before dealing
                // again, so the old deal and the new one never both run.
                if (pDealing) {

                    mDealingTimer.stop();
                    mDealingTimer.clear();

                    dealMultiplayerCards();

                } else {
                    doPlayCPU();

                }
            } else {
                LogUtil.i("I AM NOT NEXT HOST");
            }
        } else {
            //ONLY I AM ALIVE!!
            mUser.host = true;
            mMatch.iAmHost = true;
            // Only the bot whose turn it is gets its warning shown, and only when not dealing.
            // Every other bot is switched silently.
            User lPlayerUser = mMatch.getCurrentPlayer();
            for(User u : mMatch.users) {
                if(u.equals(lPlayerUser) && u.bot) {
                    if (pDealing) {
                        doBotAction(u, true);
                    } else {
                        doBotAction(u, false);
                    }
                } else {
                    if(u.bot) {
                        updateUserToBot(u);
                        doBotAction(u, true);
                    }
                }
            }
            LogUtil.i("DEAL CARDS TO MYSELF");
            // Cards are dealt here only when the interruption came during the deal; otherwise play
            // goes on with the hands already held.
            if(pDealing) {
                Deck.getInstance().dealCards(mMatch);
                doDeal();
            }
        }
    }

    /**
     * Sends an ALIVE request to the room, then marks every other user as a bot right away. Only
     * users handled later go back to being treated as human.
     */
    private void checkOpponentsAlive() {
        LogUtil.remark("checkOpponentsAlive");
        mNotificationsBar.updateText(Tools.getString("verifying_players"));

        try {
            JSONObject lObject = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ALIVE.toString());
            String lEmailId = mMatch.getUser().profile.emailId;
            lObject.put("player", lEmailId);
            lObject.put("from", lEmailId);
            sendRoomMessage(lObject);
        } catch (JSONException pE) {
            pE.printStackTrace();
        }

        // Runs after the message is sent, whether or not building the JSON failed.
        for(User u : mMatch.users)
            if(!mMatch.isUser(u))
                u.bot = true;
    }

    /**
     * Handles a user who has dropped out. The current host takes over that user as a bot. Any
     * other device steps in only when the one who left was the host and this device comes next in
     * the host order.
     */
    private void doHosts(User pUser, boolean pAlive) {
        pUser.bot = true;

        if(mMatch.iAmHost) {
            doBotAction(pUser, false);
        } else {

            //if i am not the host, and the host disconnects, wait until the new host
            //plays

            boolean lDisconnectedUserIsHost = isUserHost(pUser);
            if(lDisconnectedUserIsHost) LogUtil.i("Disconnected user IS HOST");
            // pAlive makes the disconnect be handled as a host loss even when the host flag points
            // at someone else.
            lDisconnectedUserIsHost = pAlive || lDisconnectedUserIsHost;
            User pNextHost = getNextHost();
            LogUtil.i("NEXT HOST: " + pNextHost.profile.emailId);
            // The HOST message is sent before the local flags are set, so the room learns of the
            // new host first.
            if (lDisconnectedUserIsHost && pNextHost.equals(mMatch.getUser())) {
                LogUtil.i("User " + pUser + " has disconnected. I AM NOT HOST, BUT I AM NEXT HOST. CARGARSE LA PATRIA AL HOMBRO.");
                try {
                    JSONObject lObject = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.HOST.toString());
                    lObject.put("player", pNextHost.profile.emailId);
                    lObject.put("from", mUser.profile.emailId);
                    sendRoomMessage(lObject);
                } catch (JSONException pE) {
                    pE.printStackTrace();
                }
                pNextHost.host = true;
                mMatch.iAmHost = true;
                //I AM NEXT HOST
                doBotAction(pUser, false);
            } else {
                LogUtil.i("DISCONNECTED USER IS NOT THE HOST, AND I AM NEITHER NEXT. JUST WAIT.");
            }



        }
    }

    /**
     * Walks originalUsers in order, starting after the current host. Past the end it wraps to
     * index 1, not 0. Example with 4 users and the host at index 3: 3 + 1 = 4 equals the size, so
     * index 1 is tried.
     */
    private User getNextHost() {
        int lIndexOfHost = 0;
        for (User u : mMatch.originalUsers) {
            if (u.host) break;
            lIndexOfHost++;
        }
        lIndexOfHost++;
        if(mMatch.originalUsers.size() == lIndexOfHost)
            lIndexOfHost = 1;
        User pUser = mMatch.originalUsers.get(lIndexOfHost);
        // A bot cannot host. The bot is marked host for a moment so that the recursive call starts
        // searching from the slot after it.
        if(pUser.bot) {
            for (User u: mMatch.originalUsers)
                u.host = false;
            pUser.host = true;

            LogUtil.i("Next user " + pUser.profile.emailId + " is a bot. Cant be host... moving to next one");

            return getNextHost();
        } else {
            pUser.host = true;
            return pUser;
        }
    }

    /**
     * Compares against getHost, which falls back to the first original user when no host flag is
     * set.
     */
    private boolean isUserHost(User pUser) {
        return pUser.equals(getHost());
    }

    private User getHost() {
        for(User u : mMatch.originalUsers) {
            if(u.host) {
                LogUtil.i("HOST USER IS: " + u);
                return u;
            }
        }
        // With no flagged host, the first original user counts as host.
        return mMatch.originalUsers.get(0);
    }

    /**
     * Tells the room that pUser is now played as a bot. Without pSkipWarning a notice is shown.
     * After a 3 second stage delay the avatar is switched and the CPU plays.
     */
    private void doBotAction(final User pUser, final boolean pSkipWarning) {
        LogUtil.remark("doBotAction");

        JSONObject lObject = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.BOT.toString());
        try {
            lObject.put("player", pUser.profile.emailId);
            lObject.put("from", mUser.profile.emailId);
            sendRoomMessage(lObject);
        } catch (JSONException pE) {
            pE.printStackTrace();
        }

        if(!pSkipWarning) {
            mNotificationsBar.close();
            mNotificationsBar.show(Tools.getString("user_is_bot", pUser.profile.getFirstName()));
            // The stage action is added on the render thread, and playCPU is posted again so it
            // runs on the frame after the avatar swap.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    RunnableAction lAction = Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("WARINING MESSAGE");
                            updateUserToBot(pUser);
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    playCPU();
                                }
                            });
                        }
                    });

                    mStage.addAction(Actions.sequence(Actions.delay(3), lAction));
                }
            });
        }

    }

    /**
     * Relies on the avatar_image_<index> names given in setupPlayers. If no actor has that name,
     * only a log line is written.
     */
    private void updateUserToBot(User pUser) {
        int lPlayerPositionDisconnectedUser = mMatch.getPlayerPosition(pUser);
        Image lImage = (Image)GROUP_HUD.findActor("avatar_image_" + lPlayerPositionDisconnectedUser);
        if(lImage == null) {
            LogUtil.i("Could not find avatar for position: " + lPlayerPositionDisconnectedUser);
        } else {
            Drawable lDrawable = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("avatar_bot"));
            lImage.setDrawable(lDrawable);
        }
    }

    /**
     * Plays on behalf of the local user when the turn runs out. Nothing happens while the shot
     * connection is down.
     */
    private void doAutomaticMove() {
        if(!JedisService.isShotConnected()) return;

        if(mMatch.envidoShowing)
            mEnvidoMenuBar.hide(mMatch);

        //if only one user is alive, then it is me so stop counting automatic moves
        if(mMatch.getAliveUsers() > 1) {
            mAutomaticMoves++;
        }

        // The warning shows on the third automatic move. On the fourth the match ends as
        // abandoned, after that move has been played.
        if(mAutomaticMoves == 3) {
            mNotificationsBar.show(Tools.getString("next_hand_warning_22"));
        }

        TrucoAction lLastAction = mMatch.getLastAction();
        boolean lEnvido = mMatch.isActionEnvido(lLastAction);
        boolean lTruco = mMatch.isActionTruco(lLastAction);
        boolean lFlor = mMatch.florShowing;
        // A pending envido, truco or flor call is always refused rather than accepted.
        if(lEnvido || lTruco || lFlor) {
            LogUtil.i("Automatic NO_QUIERO");
            doActionMenuUser(TrucoAction.NOQUIERO);
        } else {

            Match lMatch = mMatch;
            User lUser = lMatch.getUser();
            if(lUser.cards.isEmpty()) {
                LogUtil.i("Automatic MAZO");
                doActionMenuUser(TrucoAction.MAZO);
            } else {
                // With cards held but none left unplayed, the user goes to the deck, the same as
                // with an empty hand.
                Card lCard = lUser.getNonPlayedCard();
                if(lCard == null) {
                    doActionMenuUser(TrucoAction.MAZO);
                } else {
                    Group lImageCardGroup = getImageCard(lCard).getGroup();
                    doActionCardUser(lImageCardGroup);
                }
            }
        }

        LogUtil.i("Automatic moves:" + mAutomaticMoves);

        if(mAutomaticMoves == 4) {
            sendAbandonMessages();
            mMatch.userAbandoned = true;
            showEndOfMatch(false);
            return;
        }
    }

    /**
     * Rotates users, keeping their order, until the local user sits at index 0. Example: [B, C,
     * me, D] becomes [me, D, B, C]. The HUD places index 0 at the bottom and sendSignal looks for
     * the local avatar at index 0.
     */
    private void accomodateUsers() {
        LogUtil.i("ORIGINAL USERS: " + mMatch.originalUsers);
        //We need user.get(0) to be me.
        String lFirstName = mMatch.getUser().profile.emailId;
        while (!mMatch.users.get(0).profile.emailId.equals(lFirstName)) {
            Collections.rotate(mMatch.users, 1);
        }
        LogUtil.i("ACCOMODATED USERS: " + mMatch.users);
    }

    /**
     * Builds each player's HUD in the order of users: avatar, frame, timer bar, countdown label,
     * overlay rect and name box. Index 0 is the local user at the bottom left, 1 and 3 sit at mid
     * height, and 2 sits at the top right of the notes.
     */
    private void setupPlayers() {
        //Setup user image
        BitmapFont lFont = AssetsHandler.getInstance().findBitmapFont("yanone");
        BitmapFont lBold = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37_shadow");
        Label.LabelStyle lLabelStyle;

        float lX;
        float lY;
        int lIndex = 0;
        for (final User lUser : mMatch.users) {
            Image lFrame = new Image(AssetsHandler.getInstance().findRegion("yellow_frame"));
            lFrame.setScale(BASE_SCALE);
            float lOffset = 0;
            // With ads, the bottom player is raised by the ad height.
            if(mWithAds) lOffset += Tools.getAdsHeight();
            if(lIndex == 0) {
                lX = mDephaseX + Tools.getScreenPixels(10f);
                lY = mDephaseY + lOffset;
            } else if(lIndex == 1) {
                lX = mBaseMenuBar.getX() + mBaseMenuBar.getWidth() / 2 - lFrame.getWidth() * BASE_SCALE;
                lY = mDephaseY + mTableImage.getHeight() / 2 + Tools.getScreenPixels(70);
            } else if(lIndex == 2) {
                float lTemp = mNotes.getX() + mNotes.getWidth();
                lX = lTemp + Tools.getScreenPixels(50);
                lY = mDephaseY + mHeight - lFrame.getHeight() + Tools.getScreenPixels(10);
            } else {
                lX = mDephaseX + Tools.getScreenPixels(10f);
                lY = mDephaseY + mTableImage.getHeight() / 2 + Tools.getScreenPixels(70);
            }

            lFrame.setPosition(lX, lY);

            RectActor lRect = new RectActor(lFrame.getWidth()*BASE_SCALE - Tools.getScreenPixels(15), lFrame.getHeight()*BASE_SCALE - Tools.getScreenPixels(10));
            lRect.setName("player_" + lIndex + "_rect_image");
            lRect.setColor(new Color(34f / 255, 34f / 255, 34f / 255, 0.84f));
            lRect.setPosition(lFrame.getX(), lFrame.getY() + Tools.getScreenPixels(10));
            lRect.setVisible(false);


            final Image lAvatar;
            AvatarSign lAvatarImage = null;
            // When signals are on, the avatar comes from the seat in originalUsers and the gender,
            // not from the profile picture. A seat outside 0 to 3 would leave the avatar null.
            if(Tools.isMultiplayer2vs2(mMatch.mode) && mTableGame != null && mTableGame.signals) {

                String lPrefix = lUser.profile.gender.toLowerCase();
                int lOriginalPosition = mMatch.getUserOriginalPosition(mMatch.getPlayer(lIndex));

                switch (lOriginalPosition) {
                    case 0:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_one");
                        break;
                    case 1:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_two");
                        break;
                    case 2:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_three");
                        break;
                    case 3:
                        lAvatarImage = new AvatarSign(mStage, "avatar_" + lPrefix + "_four");
                        break;
                }

                lAvatar = lAvatarImage;

            } else {
                TextureRegion lAvatarRegion = Tools.getAvatarRegion(lUser.profile);
                lAvatarImage = new AvatarSign(mStage, lAvatarRegion);
                lAvatar = lAvatarImage;
            }


            lFrame.setTouchable(Touchable.disabled);
            lFrame.setName("player_" + lIndex + "_frame_image");
            lAvatar.setName("avatar_image_" + lIndex);
            lAvatar.setScale(BASE_SCALE * 0.765f);
            lAvatar.setPosition(lFrame.getX() + Tools.getScreenPixels(5), lFrame.getY() + Tools.getScreenPixels(15));

            Image lWhiteBar = new Image(AssetsHandler.getInstance().findRegion("gp_white_bar"));
            lWhiteBar.setScale(BASE_SCALE);
            if(lIndex == 2) {
                lWhiteBar.setPosition(lFrame.getX() + lFrame.getWidth() * BASE_SCALE - Tools.getScreenPixels(7), lFrame.getY() + (lFrame.getHeight() / 2) * BASE_SCALE - lWhiteBar.getHeight() * BASE_SCALE);
            } else {
                lWhiteBar.setPosition(lFrame.getX(), lFrame.getY() + lFrame.getHeight() * BASE_SCALE - Tools.getScreenPixels(1));
            }
            Label.LabelStyle lLabelStyle1 = new Label.LabelStyle(lBold, Color.WHITE);
            final RectActorGameplay lCounter = RectActorGameplay.getInstance(lWhiteBar.getWidth() * BASE_SCALE, lWhiteBar.getHeight() * BASE_SCALE);
            lCounter.setPosition(lWhiteBar.getX(), lWhiteBar.getY());
            lCounter.setName("timer_bar_player_" + lIndex);

            // Starts showing 30. The timer widgets are hidden outside 2 vs 2 matches.
            Label lSecLabel = new Label(String.valueOf(30), lLabelStyle1);
            lSecLabel.setFontScale(BASE_SCALE);

            lSecLabel.setPosition((lWhiteBar.getX() + (lWhiteBar.getWidth() / 2) * BASE_SCALE) - lSecLabel.getWidth() * BASE_SCALE / 2, lWhiteBar.getY() + (lWhiteBar.getHeight() / 2) * BASE_SCALE - lSecLabel.getHeight() * BASE_SCALE / 2 + Tools.getScreenPixels(3));
            lSecLabel.setName("timer_label_player_" + lIndex);
            if(Tools.isMedDensity())
                lSecLabel.setY(lSecLabel.getY() - Tools.getScreenPixels(3));
            if(Tools.isLowDensity())
                lSecLabel.setY(lSecLabel.getY() + Tools.getScreenPixels(5));

            if(!Tools.isMultiplayer2vs2(mMatch.mode)) {
                lSecLabel.setVisible(false);
                lCounter.setVisible(false);
                lWhiteBar.setVisible(false);

            }

            Image lNameBkg = null;
            Label lNameLabel = null;
            if(!mMatch.isUser(lUser)) {
                lAvatar.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if(Tools.isMultiplayer2vs2(mMatch.mode)) {
                            showUserModal(lUser);
                        } else {
                            // Outside 2 vs 2 every other user is taken to be a CPU, and this cast
                            // depends on that.
                            mCPUInfoModal.show((CPU) lUser);
                            if (!Tools.isLandscape())
                                mCPUInfoModal.scale();
                        }
                    }
                });
                lNameBkg = new Image(AssetsHandler.getInstance().findRegion("name_bkg_twovstwo"));


                lNameBkg.setPosition(lAvatar.getX() - Tools.getScreenPixels(4), lFrame.getY() - lNameBkg.getHeight() + Tools.getScreenPixels(10));

                lLabelStyle = new Label.LabelStyle(lFont, Color.WHITE);
                String lUserName = Tools.getFirstName(lUser.profile.name);

                if(Tools.isMultiplayer2vs2(mMatch.mode)) {
                    // Names with more than 98 denounces are replaced by the censored text, but
                    // only in 2 vs 2.
                    if(lUser.profile.denouncesName > 98) {
                        lUserName = Tools.getString("censored");
                    }
                }

                lNameLabel = new Label(lUserName, lLabelStyle);
                lNameLabel.setFontScale(0.72f);
                lNameLabel.setAlignment(Align.center);
                lNameLabel.setBounds(lNameBkg.getX(), lNameBkg.getY(), lNameBkg.getWidth(), lNameBkg.getHeight());
                lNameLabel.setWrap(true);
                if(Tools.isLowDensity())
                    lNameLabel.setY(lNameLabel.getY() + Tools.getScreenPixels(10));

                lNameBkg.setName("name_box_player_" + lIndex);
                lNameLabel.setName("label_name_player_" + lIndex);

                GROUP_HUD.addActor(lNameBkg);
                GROUP_HUD.addActor(lNameLabel);

                int lReverse = 0;

                TextureRegion lBackCard = AssetsHandler.getInstance().findRegion("card_back");
                // Three face-down cards are drawn, from number 3 to number 1. lReverse shifts each
                // one right by one card width. Seat 2 places them next to its frame; the others
                // place them under the name box.
                for (int i = 2; i >= 0; i--) {
                    Image lCoverCard = new Image(lBackCard);
                    lCoverCard.setName("cover_card_player_" + lIndex + "_number_" + (i + 1));
                    if(lIndex == 2) {
                        lCoverCard.setPosition(lFrame.getX() + lFrame.getWidth() - Tools.getScreenPixels(25) + lReverse * lBackCard.getRegionWidth(), lFrame.getY() + lFrame.getHeight() - lCoverCard.getHeight() - Tools.getScreenPixels(20));
                    } else {
                        lCoverCard.setPosition(lNameBkg.getX() + lReverse * lBackCard.getRegionWidth(), lNameBkg.getY() - lCoverCard.getHeight() - Tools.getScreenPixels(2));

                    }
                    lReverse++;
                    GROUP_HUD.addActor(lCoverCard);
                }

                // name box and label are already in the HUD
                lNameBkg = null;
                lNameLabel = null;

            } else {
                if(Tools.isMultiplayer2vs2(mMatch.mode) && mTableGame != null && mTableGame.signals) {
                    // The signal menu starts just below the screen, to the right of the local
                    // avatar.
                    mSignMenu.setPosition(lAvatar.getX() + lAvatar.getWidth() * lAvatar.getScaleX() + Tools.getScreenPixels(8), -mSignMenu.getHeight());
                    lAvatar.addListener(new ClickListener() {
                        @Override
                        public void clicked (InputEvent event, float x, float y){
                            if(mSignMenu.isShowing()) {
                                mSignMenu.close();
                            } else {
                                mSignMenu.show(lAvatar);
                            }
                        }
                    });

                    lNameBkg = new Image(AssetsHandler.getInstance().findRegion("name_bkg_twovstwo"));
                    lNameBkg.setScale(BASE_SCALE);
                    lNameBkg.setPosition(lAvatar.getX() + Tools.getScreenPixels(2), lAvatar.getY());

                    lLabelStyle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_bold_37"), Color.WHITE);
                    lNameLabel = new Label(Tools.getString("send_signals").toUpperCase(), lLabelStyle);
                    lNameLabel.setFontScale(0.5f);
                    lNameLabel.setAlignment(Align.center);
                    lNameLabel.setBounds(lNameBkg.getX(), lNameBkg.getY(), lNameBkg.getWidth()*BASE_SCALE, lNameBkg.getHeight()*BASE_SCALE);
                    lNameLabel.setWrap(true);

                    // Not touchable, so taps pass through to the avatar's listener.
                    lNameLabel.setTouchable(Touchable.disabled);
                    lNameBkg.setTouchable(Touchable.disabled);
                }
            }
            // Facebook pictures are only loaded when signals are off, because they would replace
            // the seat avatars.
            if(lUser.profile != null && lUser.profile.hasFacebook() && mTableGame != null && !mTableGame.signals) {
                loadFacebookAvatar(lAvatar, lUser.profile);
            }
            // lIndex goes up before the actors are added. The names above already hold the old
            // index.
            ++lIndex;
            GROUP_HUD.addActor(lAvatar);
            GROUP_HUD.addActor(lWhiteBar);
            GROUP_HUD.addActor(lCounter);
            GROUP_HUD.addActor(lSecLabel);
            GROUP_HUD.addActor(lFrame);
            GROUP_HUD.addActor(lRect);
            // The local user's signal box is added after the frame, so it is drawn on top of it.
            if(lNameBkg != null) {
                GROUP_HUD.addActor(lNameBkg);
                GROUP_HUD.addActor(lNameLabel);
            }
        }
    }

    /**
     * Sends the sign to the room. Any failure in building the message is ignored, and the sign
     * still plays on the local avatar at index 0.
     */
    private void sendSignal(Sign pSign) {
        JSONObject lObject = JSONUtils.getObject(MessageType.SIGNAL, pSign.toString());
        try {
            lObject.put("player", mUser.profile.emailId);
            lObject.put("from", mUser.profile.emailId);
            sendRoomMessage(lObject);
        } catch (Exception e) {
        }
        AvatarSign lAvatar = (AvatarSign) GROUP_HUD.findActor("avatar_image_" + 0);
        lAvatar.doSign(pSign);
    }
}
