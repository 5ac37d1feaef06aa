/*
 * Checks RatingCalculator against a worked Glicko-2 example. A player rated 1500 with deviation
 * 200 plays three opponents in one rating period, and the updated rating, deviation and volatility
 * must match within the given tolerances.
 */
package com.lordalin.truco.glicko2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RatingCalculatorTest {

	/** The worked example of Glickman's "Example of the Glicko-2 system" (tau 0.5). */
	@Test
	public void updatesThePublishedExample() {
		RatingCalculator calculator = new RatingCalculator(0.06, 0.5);
		Rating player = rating(calculator, "player", 1500, 200);
		Rating first = rating(calculator, "first", 1400, 30);
		Rating second = rating(calculator, "second", 1550, 100);
		Rating third = rating(calculator, "third", 1700, 300);

		// All three results go into one period and are applied by a single updateRatings call.
		RatingPeriodResults results = new RatingPeriodResults();
		results.addResult(player, first);
		results.addResult(second, player);
		results.addResult(third, player);
		calculator.updateRatings(results);

		assertEquals(1464.06, player.getRating(), 0.01);
		assertEquals(151.52, player.getRatingDeviation(), 0.01);
		assertEquals(0.05999, player.getVolatility(), 0.00001);
	}

	/**
	 * All four ratings start at volatility 0.06; only their rating and deviation differ.
	 */
	private static Rating rating(RatingCalculator calculator, String uid, double rating, double deviation) {
		Rating r = new Rating(uid, calculator);
		r.setRating(rating);
		r.setRatingDeviation(deviation);
		r.setVolatility(0.06);
		return r;
	}
}
