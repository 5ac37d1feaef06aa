/*
 * Opponent chat bubble that turns a CasualAction into text through LanguagesManager. In
 * multiplayer mode it uses one fixed "_basic" phrase; otherwise it picks a random numbered phrase,
 * filled with a card, a number or the speaker's name. The constructors set the inherited display
 * timers and whichever extra argument the phrase needs.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;

public class TalkMessage extends OpponentMessage {

	public CasualAction casualAction;
	public Integer param;
	private Card mCard;
	private Mode mode;
	public String text;

	@Override
	public String toString() {
		// Null until getMessage has run once.
		return text;
	}

	/**
	 * Leaves the inherited timers at their defaults.
	 */
	public TalkMessage(CasualAction casualAction) {
		this.casualAction = casualAction;
	}

	public TalkMessage(float time, CasualAction casualAction) {
		this.remainingTime = time;
		this.totalTime = time;
		this.casualAction = casualAction;
		this.param = null;
	}

	public TalkMessage(float time, CasualAction casualAction, Card card) {
		this.remainingTime = time;
		this.totalTime = time;
		this.casualAction = casualAction;
		mCard = card;
		this.param = null;
	}

	public TalkMessage(float time, CasualAction casualAction, Mode mode) {
		this.remainingTime = time;
		this.totalTime = time;
		this.casualAction = casualAction;
		this.param = null;
		this.mode = mode;
	}

	public TalkMessage(float time, CasualAction casualAction, Integer param) {
		this.remainingTime = time;
		this.totalTime = time;
		this.casualAction = casualAction;
		this.param = param;
	}

	public TalkMessage(float time, CasualAction casualAction, Integer param, Mode mode) {
		this.remainingTime = time;
		this.totalTime = time;
		this.casualAction = casualAction;
		this.param = param;
		this.mode = mode;
	}

	@Override
	public String getMessage(String name) {
		// A null mode fails this check, so it gets the randomised phrase.
		if (Mode.MULTIPLAYER.equals(mode)) {
			text = getBasicPhrase();
		} else {
			text = getPhrase(name);
		}
		return text;
	}

	private String getBasicPhrase() {
		// Key is the lower-cased action name plus "_basic".
		String key = casualAction.toString().toLowerCase() + "_basic";

		return LanguagesManager.getInstance().getString(key);
	}

	protected String getPhrase(String name) {
		// Draws 0 to 20 inclusive, giving a key such as "<action>_7".
		int phraseNumber = MathUtils.random(20);
		String key = casualAction.toString().toLowerCase() + "_" + phraseNumber;

		LogUtil.i("Key is: " + key);

		String phrase;
		if (mCard != null) {
			String rankStr = mCard.rank.text;
			// A card with priority 1 or 2 is called by the "ancho" string instead of its rank
			// text.
			if (mCard.priority == 1  || mCard.priority == 2 ) {
				rankStr = LanguagesManager.getInstance().getString("ancho");
			}
			phrase = LanguagesManager.getInstance().getString(key, rankStr, mCard.suit.text);
		} else if (param == null)
			phrase = LanguagesManager.getInstance().getString(key, name);
		else
			phrase = LanguagesManager.getInstance().getString(key, String.valueOf(param));

		// no translation for this key; try another phrase number
		if (key.equals(phrase)) {
			// Draws again until a number yields a string that differs from the key.
			return getPhrase(name);
		}

		return phrase;
	}

}
