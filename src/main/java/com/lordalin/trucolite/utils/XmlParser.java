/*
 * Reads CPU opponents from an XML resource: each start tag named "player", in any letter case,
 * becomes a CpuPlayer filled from its attributes. String attributes are null when absent and
 * integer ones default to 0; on any error the players read so far are returned.
 */
package com.lordalin.trucolite.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Player;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class XmlParser {
	public static ArrayList<Player> parseXml(Context context, int resourceId){
		ArrayList<Player> players = new ArrayList<Player>();
		XmlResourceParser xpp = context.getResources().getXml(resourceId);

		try {
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// getName() is null for text and document events; the END_TAG check counts each
				// player element once, at its start tag.
				if (xpp.getName() != null){
					if(xpp.getName().toLowerCase().equals("player")) {
						if (eventType != XmlPullParser.END_TAG){
							CpuPlayer socialCpuPlayer = new CpuPlayer();

							socialCpuPlayer.setName(xpp.getAttributeValue(null, "name"));
							socialCpuPlayer.setImg(xpp.getAttributeValue(null, "img"));
							socialCpuPlayer.setDescription(xpp.getAttributeValue(null, "description"));
							// getAttributeIntValue returns the given default 0 when the attribute
							// is missing.
							socialCpuPlayer.setAge(xpp.getAttributeIntValue(null, "age", 0));
							socialCpuPlayer.setWins(xpp.getAttributeIntValue(null, "wins", 0));
							socialCpuPlayer.setLosses(xpp.getAttributeIntValue(null, "losses", 0));
							socialCpuPlayer.setLier(xpp.getAttributeIntValue(null, "lier", 0));
							socialCpuPlayer.setLuck(xpp.getAttributeIntValue(null, "luck", 0));
							socialCpuPlayer.setIntelligence(xpp.getAttributeIntValue(null, "intelligence", 0));
							socialCpuPlayer.setFishing(xpp.getAttributeIntValue(null, "fishing", 0));
							socialCpuPlayer.setRankPoints(xpp.getAttributeIntValue(null, "rankPoints", 0));

							players.add(socialCpuPlayer);			
						}
					}
				}
				eventType = xpp.next();
			}
		}
		catch (Exception e) {
			// Only an empty line is printed; the exception itself is dropped and the partial list
			// is returned below.
			System.out.println();
		}

		return players;
	}
}
