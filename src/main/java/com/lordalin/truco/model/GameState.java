/*
 * Snapshot of a one-on-one game, turned to and from JSON by libGDX Json through its public fields.
 * obtain reads the string stored under "prefs_saved_game" in the "PREFS_TRUCO" preferences and
 * hands it to parse. toString returns the same JSON as toJson.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.truco.enums.TrucoAction;

import java.io.Serializable;
import java.util.ArrayList;

public class GameState implements Serializable {

    public int oppId;
    public int lastActionUser;
    public int total;
    public int pointsUser, pointsOpponent;
    public ArrayList<String> cardsUser, cardsOpponent;
    public ArrayList<String> cardsThrownUser, cardsThrownOpponent;
    public ArrayList<TextMessage> textChats;
    public boolean turnUser, handUser;
    public String region;
    public boolean flor;

    public int trucoAlreadyTalked;
    public ArrayList<TrucoAction> actions;
    public int hasTrucoQuiero;

    public int envidoStarter;
    public int florStarter;
    public int trucoStarter;
    public String opponentAvatar;

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * Any exception while reading becomes null, so malformed JSON and a missing save look the same
     * to callers.
     */
    public static GameState parse(String json) {
        try {
            Json j = new Json();
            j.setOutputType(JsonWriter.OutputType.json);
            return j.fromJson(GameState.class, json);
        } catch (Exception e) {
            return null;
        }
    }

    public static GameState obtain() {
        try {
            Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
            // The default is null when nothing is stored. The resulting parse failure is caught
            // and null is returned.
            String content = prefs.getString("prefs_saved_game", null);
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
