package com.lordalin.truco.glicko2;

/**
 * A player's Glicko-2 rating on the usual scale (rating, rating deviation, volatility). The
 * calculator keeps the values it computes for a rating period in the working fields until the
 * whole period is done, so every player is rated against the others' values from before it.
 */
public class Rating {

	private final String uid;
	private double rating;
	private double ratingDeviation;
	private double volatility;

	/**
	 * Glicko-2 scale results of the period being computed. Only finaliseRating moves them into the
	 * fields above, so the getters return the pre-period values until then.
	 */
	double workingRating;
	double workingRatingDeviation;
	double workingVolatility;

	/**
	 * A new player starts at 1500 with deviation 350 and the calculator's default volatility.
	 */
	public Rating(String uid, RatingCalculator calculator) {
		this.uid = uid;
		this.rating = RatingCalculator.DEFAULT_RATING;
		this.ratingDeviation = RatingCalculator.DEFAULT_DEVIATION;
		this.volatility = calculator.defaultVolatility;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public double getRatingDeviation() {
		return ratingDeviation;
	}

	public void setRatingDeviation(double ratingDeviation) {
		this.ratingDeviation = ratingDeviation;
	}

	public double getVolatility() {
		return volatility;
	}

	public void setVolatility(double volatility) {
		this.volatility = volatility;
	}

	/** mu: the rating on the Glicko-2 scale. */
	double getGlicko2Rating() {
		// Example: a rating of 1673.7178 gives mu 1.0, and 1500 gives 0.
		return (rating - RatingCalculator.DEFAULT_RATING) / RatingCalculator.SCALE;
	}

	/** phi: the rating deviation on the Glicko-2 scale. */
	double getGlicko2RatingDeviation() {
		// Example: a deviation of 350 gives a phi of about 2.015.
		return ratingDeviation / RatingCalculator.SCALE;
	}

	/** Moves the working values (Glicko-2 scale) into the rating (usual scale). */
	void finaliseRating() {
		rating = workingRating * RatingCalculator.SCALE + RatingCalculator.DEFAULT_RATING;
		ratingDeviation = workingRatingDeviation * RatingCalculator.SCALE;
		volatility = workingVolatility;
	}

	@Override
	public String toString() {
		return uid + " / " + rating + " / " + ratingDeviation + " / " + volatility;
	}
}
