package com.lordalin.trucolite.utils;

import com.lordalin.trucolite.enums.TalkAction;
import com.lordalin.trucolite.model.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static helpers for the CPU game: grouping talk actions, wrapping CPU speech, rank points and
 * drawing CPU rivals.
 */
public class GameUtils {

	/** Characters that fit on one line of the CPU speech bubble. */
	private static final int SPEECH_LINE_LENGTH = 24;

	public static boolean isActionEnvido(TalkAction action) {
		return TalkAction.ENVIDO.equals(action) || TalkAction.REALENVIDO.equals(action)
				|| TalkAction.FALTAENVIDO.equals(action);
	}

	/**
	 * Envido and real envido only; falta envido has its own check below.
	 */
	public static boolean isActionEnvidoWithoutFalta(TalkAction action) {
		return TalkAction.ENVIDO.equals(action) || TalkAction.REALENVIDO.equals(action);
	}

	public static boolean isActionFaltaEnvido(TalkAction action) {
		return TalkAction.FALTAENVIDO.equals(action);
	}

	public static boolean isActionFlor(TalkAction action) {
		return TalkAction.FLOR.equals(action) || TalkAction.CONTRA_FLOR.equals(action)
				|| TalkAction.CONTRA_FLOR_AL_RESTO.equals(action);
	}

	public static boolean isActionTruco(TalkAction action) {
		return TalkAction.TRUCO.equals(action) || TalkAction.RETRUCO.equals(action)
				|| TalkAction.VALECUATRO.equals(action);
	}

	/**
	 * Word-wraps a CPU line into one to three parts that fit the speech bubble; words beyond the
	 * third line stay on it.
	 */
	public static String[] getMessageInParts(String text) {
		List<String> parts = new ArrayList<String>();
		String line = "";
		// Trimming keeps leading blanks from giving an empty first word. An all-blank text still
		// yields one empty part.
		for (String word : text.trim().split("\\s+")) {
			if (line.length() == 0) {
				line = word;
			} else if (line.length() + 1 + word.length() <= SPEECH_LINE_LENGTH || parts.size() == 2) {
				line = line + " " + word;
			} else {
				parts.add(line);
				line = word;
			}
		}
		parts.add(line);
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Rank points at stake in a world tour match against the CPU ranked cpuRank: the higher the
	 * rival stands, the more it is worth.
	 */
	public static int applyFormula(int cpuRank) {
		// Rank 1 gives 105, rank 10 gives 60, and from rank 18 on the floor of 20 applies.
		return Math.max(20, 110 - 5 * cpuRank);
	}

	/**
	 * Rank points at stake in a simulated match between two CPUs, from the loser's rank.
	 */
	public static int applyFormulaForCpu(int loserRank) {
		// Rank 1 gives 57, rank 10 gives 30, and from rank 17 on the floor of 10 applies.
		return Math.max(10, 60 - 3 * loserRank);
	}

	/**
	 * A random CPU player other than the selected rival.
	 */
	public static Player getCPURandomPlayer(ArrayList<Player> players, Player selectedRival) {
		return getRandomCpu(players, selectedRival, null);
	}

	/**
	 * A random CPU player other than the selected rival and the first one drawn.
	 */
	public static Player getCPURandomSecondPlayer(ArrayList<Player> players, Player selectedRival,
			Player first) {
		return getRandomCpu(players, selectedRival, first);
	}

	private static Player getRandomCpu(List<Player> players, Player excludedOne, Player excludedTwo) {
		List<Player> candidates = new ArrayList<Player>();
		for (Player player : players) {
			// The user is never drawn. Exclusion goes by id, so a different object with the same
			// id is excluded too.
			if (!player.isUser() && (excludedOne == null || player.getId() != excludedOne.getId())
					&& (excludedTwo == null || player.getId() != excludedTwo.getId())) {
				candidates.add(player);
			}
		}
		// Needs at least one CPU left after the exclusions, since Random.nextInt(0) throws
		// IllegalArgumentException.
		return candidates.get(new Random().nextInt(candidates.size()));
	}
}
