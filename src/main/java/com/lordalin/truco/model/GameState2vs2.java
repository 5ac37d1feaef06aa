/*
 * Snapshot of a two-vs-two game, with separate hand and thrown-card lists for the user, the
 * partner and the left and right opponents. It is serialized to and from JSON by libGDX Json
 * through its public fields. obtain reads "prefs_saved_game_2vs2" from the "PREFS_TRUCO"
 * preferences, so it is kept apart from the one-on-one save. Any failure in obtain or parse yields
 * null.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.truco.enums.TrucoAction;

import java.io.Serializable;
import java.util.ArrayList;

public class GameState2vs2 implements Serializable {

    public int envidoStarter, pieUser;
    public int total;

    public int currentTurn;
    public int partnerId, oppLeftId, oppRightId;
    public int lastActionUser;
    public ArrayList<String> cardsUser, cardsPartner, cardsOpponentLeft, cardsOpponentRight;
    public ArrayList<String> cardsThrownUser, cardsThrownPartner, cardsThrownOpponentLeft, cardsThrownOpponentRight;
    public ArrayList<TextMessage> textChats;
    public boolean turnUser, handUser;
    public boolean flor;
    public int pointsUser, pointsOpponent;

    public int trucoAlreadyTalked;
    public ArrayList<TrucoAction> actions;
    public int hasTrucoQuiero;

    public int florWinner;
    public int florStarter;
    public int trucoStarter;
    public String opponentAvatar;

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Null on any exception, whether from malformed JSON or a null string.
     */
    public static GameState2vs2 parse(String json) {
        try {
            Json j = new Json();
            j.setOutputType(JsonWriter.OutputType.json);
            return j.fromJson(GameState2vs2.class, json);
        } catch (Exception e) {
            return null;
        }
    }

    public static GameState2vs2 obtain() {
        try {
            Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
            // Null is the default when no 2vs2 game is stored. parse then fails and returns null.
            String content = prefs.getString("prefs_saved_game_2vs2", null);
            return parse(content);
        } catch (Exception e) {
            return null;
        }
    }

    public String toJson() {
        Json j = new Json();
        j.setOutputType(JsonWriter.OutputType.json);
        return j.toJson(this);
    }
}
