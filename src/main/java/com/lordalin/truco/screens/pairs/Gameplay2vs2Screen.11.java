package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.ConnectionType;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Sign;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.AvatarSign;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Chat22;
import com.lordalin.truco.model.Deck;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.EndOfMatchModal;
import com.lordalin.truco.screens.modals.EnvidoModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import java.util.ArrayList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gameplay2vs2Screen extends BaseScreen implements InputProcessor {

    private Stage mStage;
    private Group GROUP_HUD;
    private Match mMatch;
    private EnvidoModal mEnvidoModal;
    private EndOfMatchModal mEofMatchModal;
    private LoadingModal mLoadingModal;
    private NotificationsBar mNotificationsBar;
    private GenericModal mGenericModal;
    public Queue<String> mLocalCardsCache;
    private Timer mDealingTimer;
    private boolean mWaitingCards;
    private boolean mUpdatingDealing;
    private int mRemainingDealingTime;
    private boolean mMatchCoulntStart;
    private boolean mCheckingMessages; // true while the gameplay message thread runs
    private boolean mSentChatDisabled;
    private String ROOM_NAME;
    private User mUser;

    private Chat22 mChat;

    private void doUserSignal(JSONObject object) {
        LogUtil.i("doUserSignal");
        LogUtil.i("object: " + object);
        try {
            User sender = mMatch.getPlayerFromEmail(object.getString("from"));
            Sign sign = Sign.valueOf(object.getString("value"));
            int i = mMatch.getPlayerPosition(sender);
            AvatarSign img = (AvatarSign) GROUP_HUD.findActor("avatar_image_" + i);
            img.doSign(sign);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private void processGameMessage(String event) {
        if (mLoadingModal.isShowing()) {
            mLoadingModal.close();
        }
        if (mNotificationsBar.isFixed()) {
            mNotificationsBar.close();
        }
        TrucoAction action = TrucoAction.valueOf(event);
        addOpponentMessage(action);
    }

    private void processConnectionMessage(String event, final User sender) {
        ConnectionType type = ConnectionType.valueOf(event);

        switch (type) {
            case ABANDONED:
            case ENDED_WIN:
                mMatch.opponentAbandoned = true;
                showEndOfMatch(true);
                break;
            case ENDED_LOST:
                mMatch.userAbandoned = true;
                showEndOfMatch(false);
                break;
            case BOT:
                if (mWaitingCards) {
                    LogUtil.i("Got BOT message while dealing. Ignore.");
                    return;
                }

                LogUtil.remark("bot");
                User partner = mMatch.getPartner(sender);
                if (partner.bot) { // both members of that pair are bots now
                    LogUtil.i("User partner is already a bot. Lose match.");
                    mMatch.userAbandoned = false;
                    mMatch.opponentAbandoned = true;
                    showEndOfMatch(true);
                } else {
                    LogUtil.i("GOT NEW BOT MESSAGE, bot now is: " + sender);
                    sender.bot = true;
                    updateUserToBot(sender);
                    mNotificationsBar.close();
                    mNotificationsBar.show(Tools.getString("user_is_bot", sender.profile.getFirstName()));
                    sendBotCardsMessage(sender);
                    // if it is the new bot's turn, let the CPU play
                    User current = mMatch.getCurrentPlayer();
                    if (sender.equals(current)) {
                        RunnableAction ra = Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.i("WARINING MESSAGE");
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtil.i("playCPU in BOT action");
                                        playCPU();
                                    }
                                });
                            }
                        });
                        mStage.addAction(Actions.sequence(Actions.delay(3), ra));
                    }
                }

                break;
            case HOST:
                for (User u : mMatch.originalUsers) {
                    u.host = false;
                }
                LogUtil.i("GOT NEW HOST MESSAGE, host now is: " + sender);
                sender.host = true;
                if (mMatch.isUser(sender)) {
                    LogUtil.remark("I AM HOST!!!!!");
                    mMatch.iAmHost = true;
                }
                break;
            case FRIEND_REQUEST:
                showIngameFriendRequest(sender);
                break;
            case FRIEND_ACCEPTED:
                sender.isFriend = true;
                mNotificationsBar.show(Tools.getString("friend_request_accepted", sender.profile.getFirstName()));
                break;
            case FRIEND_DENIED:
                mNotificationsBar.show(Tools.getString("friend_request_denied", sender.profile.getFirstName()));
                break;
            case ALIVE:
                JSONObject obj = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.ALIVE_RESPONSE.toString());
                try {
                    obj.put("player", mUser.profile.emailId);
                    obj.put("from", mUser.profile.emailId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // answer the alive check
                sendPrivateMessage(obj, sender.profile.emailId);

                break;
            case ALIVE_RESPONSE:
                // response from bot check
                User u = mMatch.getPlayerFromEmail(sender.profile.emailId);
                LogUtil.i("Updated user " + u + " to non bot.");
                u.bot = false;
                break;
        }

    }

    private void sendBotCardsMessage(User player) {
        if (!mMatch.isPartner(player)) {
            return;
        }
        if (mMatch.getAliveUsers() <= 1) {
            return;
        }

        LogUtil.remark("sendBotCardsMessage");

        // tell cards left
        int t = player.countLeftCards();
        String[] replacements = new String[3];
        int i = 0;
        for (Card c : player.getNonPlayedCards()) {
            LogUtil.i("Card: " + c + ", isPlayed: " + c.isPlayed());
            if (c == null) {
                continue;
            }
            replacements[i] = c.rank.value + " " + Tools.getString("of") + " " + c.suit.text;
            LogUtil.i("params[i]: " + replacements[i]);
            i++;
        }
        LogUtil.i("T: " + t);

        if (t > 0) {
            mChat.chater = player;
            String msg = Tools.getString("cards_left_" + t, replacements);
            mChat.addUserRealBubble(msg);
        }
    }

    private void showIngameFriendRequest(final User user) {
        mGenericModal.positiveCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object result) {
                mGenericModal.close();
                // add as a friend
                new Thread() {
                    @Override
                    public void run() {
                        // add as friend to redis
                        boolean ok = JedisService.addFriend(mUser.profile.emailId, user.profile.emailId);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                if (ok) {
                                    mNotificationsBar.show(LanguagesManager.getInstance().getString("friend_added", user.profile.getFirstName()));
                                }
                            }
                        });
                    }
                }.start();
                // send accept message to friend
                try {
                    JSONObject obj = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_ACCEPTED.toString());
                    obj.put("player", mUser.profile.emailId);
                    obj.put("from", mUser.profile.emailId);

                    sendPrivateMessage(obj, user.profile.emailId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };

        mGenericModal.negativeCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object obj) {
                mGenericModal.close();
                // send reject message to friend
                try {
                    JSONObject obj2 = JSONUtils.getObject(MessageType.CONNECTION, ConnectionType.FRIEND_DENIED.toString());
                    obj2.put("player", mMatch.getUser().profile.emailId);
                    obj2.put("from", mUser.profile.emailId);

                    sendPrivateMessage(obj2, user.profile.emailId);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        };

        mGenericModal.show(Tools.getString("modal_request_friend_title"), Tools.getString("modal_request_friend_body", user.profile.getFirstName()), Tools.getString("ok"), Tools.getString("reject"));

    }

    private void processChatMessage(String message, User sender) {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        boolean play_chat = prefs.getBoolean("prefs_chat", true);
        if (play_chat) {
            playFx("message_received");

            mChat.chater = sender;
            mChat.addOpponentRealBubble(message);
        } else if (!mSentChatDisabled) {
            JSONObject obj = JSONUtils.getObject(MessageType.CHAT, Tools.getString("chat_disabled_opp"));
            try {
                obj.put("player", mUser.profile.emailId);
                obj.put("from", mUser.profile.emailId);
                sendRoomMessage(obj);
            } catch (Exception e) {
            }
            mSentChatDisabled = true;
        }
    }

    private void turnOffTimers() {
    }

    /*** DEALING **/
    // send cards to mate
    private void dealMultiplayerCards() {
        LogUtil.remark("deal Multiplayer Cards");
        turnOffTimers();
        mWaitingCards = true;
        mUpdatingDealing = true;
        mLoadingModal.show(Tools.getString("dealing"));
        // start the dealing timeout
        startDealingTimer();
        if (mMatch.iAmHost) {
            LogUtil.i("User is HOST");
            LogUtil.i("User is dealing...");
            Deck.getInstance().dealCards(mMatch);
            logCards();
            // deal to everyone
            final Array<JSONObject> l = new Array<JSONObject>();
            for (User u : mMatch.originalUsers) {
                try {
                    JSONObject obj = getJsonObjectCards(u.cards);
                    obj.put("player", u.profile.emailId);
                    l.add(obj);
                } catch (Exception e) {

                }
            }
            // send cards to users
            LogUtil.i("Sending ALL cards to users. Sender is: " + mUser.profile.emailId);
            for (JSONObject obj : l) {
                sendRoomMessage(obj);
            }
            mRemainingDealingTime = mRemainingDealingTime + 5;

        } else {
            LogUtil.i("User is NOT HOST");
            LogUtil.i("User is NOT dealing.");
        }
    }

    private void processMultiplayerCards() {
        LogUtil.i("processMultiplayerCards()");
        try {
            // host never executes this code
            if (!mMatch.iAmHost){

                for (String msg : mLocalCardsCache){
                    JSONObject json = new JSONObject(msg);
                    processGameCards(json);
                }

                // send ok message to host
                LogUtil.i("Got cards!!");
                JSONObject okMessage = JSONUtils.getObject(MessageType.CARDS_OK, "");
                okMessage.put("from", mMatch.getUser().profile.emailId);
                sendPrivateMessage(okMessage, getHost().profile.emailId);
            }
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    mMatchCoulntStart = false;
                    mUpdatingDealing = false;
                    mWaitingCards = false;
                    mDealingTimer.stop();
                    mLoadingModal.close();

                    doDeal();
                }
            });
        } catch (Exception e) {
            LogUtil.i(e);
            mMatchCoulntStart = false;
            mDealingTimer.stop();
            mLoadingModal.close();
        }

    }

    // invoked from Multiplayer
    private void processGameCards(JSONObject object) throws JSONException {
        JSONArray ja = new JSONArray(object.getString("value"));
        ArrayList<Card> cards = new ArrayList<Card>();
        Card card;
        for (int i = 0; i < ja.length(); i++) {
            if (i <= 2) { // only the first three cards are taken
                String card_name = ja.getString(i);
                String[] split = card_name.split("_");
                card = Deck.getInstance().findCard(CardSuit.valueOf(split[0]), CardRank.valueOf(split[1]));
                card.playedInHand = 0;
                card.isPartOfEnvido = false;
                switch (i) {
                    case 0:
                        card.cardNumber = "card_one";
                        break;
                    case 1:
                        card.cardNumber = "card_two";
                        break;
                    case 2:
                        card.cardNumber = "card_three";
                        break;
                }
                cards.add(card);
            }
        }
        // find player and add cards
        User player = mMatch.getPlayerFromEmail(object.getString("player"));
        LogUtil.i("processGameCards for: " + player.profile.emailId);
        player.cards = cards;
        player.calculateFlor();
        player.calculateEnvido();
        player.calculateTruco();

    }

    /**
     * Starts timer to check if cards were received.
     */
    private void startDealingTimer() {
        LogUtil.i("************** startDealingTimer() **************");
        mMatch.matchCoulntStart = false;
        mRemainingDealingTime = 30;
        mDealingTimer = new Timer();
        Timer.Task task = new Timer.Task() {
            @Override
            public void run() {
                LogUtil.i("mRemainingDealingTime: " + mRemainingDealingTime);
                /* if cards were dealt, stop */
                if (!mWaitingCards) {
                    mDealingTimer.clear();
                    return;
                }

                if (mRemainingDealingTime == 0 || mRemainingDealingTime == -10) {
                    dealingTimeIsOver();
                }

                mRemainingDealingTime--;
            }
        };
        mDealingTimer.scheduleTask(task, 0, 1);
    }

    private void dealingTimeIsOver() {
        LogUtil.i("dealingTimeIsOver()");
        // for clients, check if we can seguir
        if (!mMatch.iAmHost) {
            if (mRemainingDealingTime == 0) {
                checkOpponentsAlive();
            }
            if (mRemainingDealingTime == -10) {
                finalizeAliveChecks(true);
            }
            return;
        }
        // for host, end timer and send messages
        mDealingTimer.stop();
        mDealingTimer.clear();
        if (mNotificationsBar.isShowing()) {
            mNotificationsBar.close();
        }
        if (mGenericModal.isShowing() || mEofMatchModal.isShowing()) {
            LogUtil.i("Modals are showing. Ignore dealing time over.");
            mLoadingModal.close();
            return;
        }
        mMatch.matchCoulntStart = true;
        if (JedisService.isShotConnected()) {
            mLoadingModal.close();
            mMatch.userAbandoned = false;
        } else {
            mMatch.userAbandoned = true;
        }
        mLoadingModal.close();
        sendAbandonMessages();
        showEndOfMatch(true);
    }

    public void runMainThread() {
        if (mCheckingMessages) {
            LogUtil.i("******** Already running main gameplay thread. Avoid start of thread.");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                LogUtil.i("Gameplay thread started.");
                mCheckingMessages = true;
                try {
                    if (!mEnvidoModal.isShowing() && !LocalCache.multiplayerGameplayQueue.isEmpty()) {
                        final String value = LocalCache.multiplayerGameplayQueue.poll();

                        /**
                         * If the envido modal is showing, or a MAZO comes in while folding before the envidos,
                         * wait before processing the message.
                         * */
                        if (mEnvidoModal.isShowing()) {
                            LogUtil.i("SLEEEEEEEEEEEEEEEPING 1");
                            Thread.sleep(4000);
                        } else {
                            JSONObject obj = new JSONObject(value);
                            MessageType type = MessageType.valueOf(obj.getString("type"));
                            if (MessageType.GAME.equals(type)) {
                                TrucoAction action = TrucoAction.valueOf(obj.getString("value"));
                                if (TrucoAction.MAZO.equals(action) && mMatch.isFoldBeforeEnvidos()) {
                                    LogUtil.i("SLEEEEEEEEEEEEEEEPING 2");
                                    Thread.sleep(4000);
                                    LogUtil.i("End sleeeping 2. Procesing MAZO now...");
                                }
                            }
                        }
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                processMessage("", value);
                            }
                        });
                    }
                    Thread.sleep(500);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                if (!ScreenManager.getTrucoService().isRunning()) {
                    LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
                    ScreenManager.getTrucoService().start();
                }
                mCheckingMessages = false;
                LogUtil.i("######### Gameplay thread stopped.");
            }
        }.start();
    }

    private void sendPrivateMessage(JSONObject object, String player) {
        // to json object
        try {
            JsonObject obj = Json.object();
            obj.set("type", object.getString("type"));
            obj.set("value", object.getString("value"));
            if (object.has("data")) {
                obj.set("data", object.getString("data"));
            }
            if (object.has("from")) {
                obj.set("from", object.getString("from"));
            }
            if (object.has("player")) {
                obj.set("player", object.getString("player"));
            }
            JedisService.shot.userSend(player, obj);
        } catch (Exception e) {
        }

    }

    private void sendRoomMessage(JSONObject object) {
        LogUtil.i("sendRoomMessage()");
        LogUtil.i("object: " + object);
        // to json object
        try {
            JsonObject obj = Json.object();
            obj.set("type", object.getString("type"));
            obj.set("value", object.getString("value"));
            if (object.has("data")) {
                obj.set("data", object.getString("data"));
            }
            if (object.has("from")) {
                obj.set("from", object.getString("from"));
            }
            if (object.has("player")) {
                obj.set("player", object.getString("player"));
            }
            if (object.has("bot")) {
                obj.set("bot", object.getString("bot"));
            }

            JedisService.shot.roomSend(ROOM_NAME, obj);

        } catch (Exception e) {
            LogUtil.i("ERROR: " + e);
        }

    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public void showFriendRequest(Profile opponent) {
    }

    @Override
    public void showTournyFriendRequest(Profile opponent) {
    }

    @Override
    public void cancelFriendRequest(Profile opponent) {
    }

    @Override
    public void resize(int w, int h) {
    }

    @Override
    public boolean keyTyped(char character) {
        return true;
    }
}
