/*
 * An opponent message that carries a TrucoAction and picks the text shown for it. getMessage uses
 * a fixed "_basic" string for multiplayer, fast-mode, MALVINAS-region or 2vs2 matches. For any
 * other match it picks a random numbered phrase filled with the other player's name. The
 * constructors that take a time set the remaining and total time to the same value.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

public class ActionMessage extends OpponentMessage {
	public TrucoAction trucoAction;
	public String text;

	private Match mMatch;

	public ActionMessage(TrucoAction trucoAction)  {
		this.trucoAction = trucoAction;
		mMatch = null;
	}

	public ActionMessage(TrucoAction trucoAction, Match match)  {
		this.trucoAction = trucoAction;
		mMatch = match;
	}

	public ActionMessage(TrucoAction trucoAction, float time)  {
		this.trucoAction = trucoAction;
		this.remainingTime = time;
		this.totalTime = time;
	}

	public ActionMessage(TrucoAction trucoAction, float time, Match match)  {
		this.trucoAction = trucoAction;
		this.remainingTime = time;
		this.totalTime = time;
		mMatch = match;
	}

	// Returns the message for the action
	// sent by the opponent
	@Override
	public String getMessage(String anotherPlayer) {
		// Needs a match: instances built without a Match argument leave mMatch null.
		if(Tools.isMultiplayer(mMatch.mode) || mMatch.fastMode ||
				RegionEnum.MALVINAS.equals(mMatch.region) || Tools.is2vs2(mMatch.mode)) {
			text = getBasicPhrase(trucoAction);
		} else {
			text = getPhrase(trucoAction, anotherPlayer);
		}
		return text;
	}
	
	private String getBasicPhrase(TrucoAction action) {
        // The key is the lowercased action name followed by "_basic".
        String key = action.toString().toLowerCase() + "_basic";
        return Tools.getString(key);
    }

    /**
     * Same lookup as getBasicPhrase, for callers that have no instance.
     */
    public static String getStBasicPhrase(TrucoAction action) {
        String key = action.toString().toLowerCase() + "_basic";
        return Tools.getString(key);
    }
	
	protected String getPhrase(TrucoAction action, String anotherPlayer)  {
        // MathUtils.random(20) returns 0 to 20 inclusive, so keys run from "_0" to "_20".
        int phrase = MathUtils.random(20);
        String key = action.toString().toLowerCase() + "_" + phrase;
        LogUtil.i("Finding action key: " + key);
        String message = Tools.getString(key, anotherPlayer);
        // A returned value equal to the key is taken as a missing string, so another number is
        // drawn. At least one of the 21 keys must exist for the action, or the recursion never
        // stops.
        if(key.equals(message))
            return getPhrase(action, anotherPlayer);
		return message;
	}
	
	@Override
	public String toString()  {
		return "Action message is: " + trucoAction;
	}

}
