/*
 * Picks a random phrase for a TalkAction from a map of phrase lists and fills its placeholders.
 * The static Resources must be set through setResources before suit names are looked up or before
 * getTalk has to load the phrases itself.
 */
package com.lordalin.trucolite.utils;

import android.content.res.Resources;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.enums.TalkAction;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class TalkUtils {
	private static Resources resources;

	public static Resources getResources() {
		return resources;
	}

	public static void setResources(Resources resources) {
		TalkUtils.resources = resources;
	}


	/**
	 * A null action gives "". A null or empty map loads TrucoUtils.talks from the stored resources
	 * and uses that, without changing the caller's map. Every "${name}" is replaced; the action
	 * must map to a non-empty list, since nextInt(0) throws.
	 */
	public static String getTalk(HashMap<TalkAction, List<String>> talks, TalkAction talkAction, String name){		
		String sb;
		if (talkAction == null){
			return "";
		}else{

			if (talks == null || talks.isEmpty()){
				TrucoUtils.initTalkResources(resources);
				talks = TrucoUtils.talks;
			}

			List<String> possibleTalks = talks.get(talkAction);

			Random r = new Random();
			int result = r.nextInt(possibleTalks.size());
			sb = possibleTalks.get(result).replace("${name}", name);		
			return sb;			
		}		
	}

	/**
	 * No fallback load here: talks must be non-null and hold a non-empty list for the action.
	 * Every "${number}" becomes value and every "${suit}" the localized suit name, for example
	 * value 7 with GOLDS gives "7" plus the golds string; a null cardSuit throws in the switch.
	 */
	public static String getPossibleTalk(HashMap<TalkAction, List<String>> talks, TalkAction talkAction, int value, CardSuit cardSuit){		
		List<String> possibleTalks = talks.get(talkAction);

		Random r = new Random();
		int result = r.nextInt(possibleTalks.size());
		String sb = possibleTalks.get(result);

		String suit = "";

		switch(cardSuit){
		case CLUBS:suit = resources.getString(R.string.clubs);break;
		case CUPS:suit = resources.getString(R.string.cups);break;
		case GOLDS:suit = resources.getString(R.string.golds);break;
		case SWORDS:suit = resources.getString(R.string.swords);break;
		}

		sb = sb.replace("${number}", String.valueOf(value));			
		sb = sb.replace("${suit}", suit);			

		return sb;			

	}

}
