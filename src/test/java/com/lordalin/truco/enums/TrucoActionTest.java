/*
 * Pins TrucoAction to the lite TalkAction enum: three fixed ordinals, and for each TalkAction a
 * TrucoAction of the same name with the same ordinal, win value and fold value.
 */
package com.lordalin.truco.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.lordalin.trucolite.enums.TalkAction;

public class TrucoActionTest {

	@Test
	public void ordinalsTheSwitchesReadAndTheScoringValuesMatchTheLiteActions() {
		assertEquals(6, TrucoAction.QUIERO.ordinal());
		assertEquals(7, TrucoAction.NOQUIERO.ordinal());
		assertEquals(17, TrucoAction.MAZO.ordinal());
		for (TalkAction lite : TalkAction.values()) {
			// valueOf throws when a lite name has no TrucoAction counterpart, which fails the
			// test.
			TrucoAction action = TrucoAction.valueOf(lite.name());
			assertEquals(lite.name(), lite.ordinal(), action.ordinal());
			assertEquals(lite.name(), lite.getWinValue(), action.winValue);
			assertEquals(lite.name(), lite.getFoldValue(), action.foldValue);
		}
	}
}
