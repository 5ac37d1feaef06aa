package com.lordalin.truco.glicko2;

/**
 * Glicko-2 rating update (Mark E. Glickman, "Example of the Glicko-2 system", steps 2 to 8).
 */
public class RatingCalculator {

	static final double DEFAULT_RATING = 1500.0;
	static final double DEFAULT_DEVIATION = 350.0;
	/** Factor between the Glicko and the Glicko-2 scales (400 / ln 10). */
	static final double SCALE = 173.7178;
	private static final double CONVERGENCE_TOLERANCE = 0.000001;

	final double defaultVolatility;
	private final double tau;

	public RatingCalculator(double initVolatility, double tau) {
		this.defaultVolatility = initVolatility;
		this.tau = tau;
	}

	/**
	 * Rates every participant of the period against the others' ratings from before it, then
	 * stores the new ratings and empties the results.
	 */
	public void updateRatings(RatingPeriodResults results) {
		for (Rating player : results.getParticipants()) {
			calculateNewRating(player, results);
		}
		for (Rating player : results.getParticipants()) {
			player.finaliseRating();
		}
		// The results are emptied, so a period is rated only once; the next period's games go into
		// the same object.
		results.clear();
	}

	private void calculateNewRating(Rating player, RatingPeriodResults results) {
		double mu = player.getGlicko2Rating();
		double phi = player.getGlicko2RatingDeviation();
		double sigma = player.getVolatility();

		// Steps 3 and 4: the estimated variance v and the improvement delta
		double vInverse = 0;
		double sum = 0;
		for (Rating[] result : results.results) {
			Rating opponent;
			double score;
			// Players are matched by identity, so one player must be the same Rating object in
			// every result. Index 0 is the winner (score 1) and index 1 the loser (score 0).
			if (result[0] == player) {
				opponent = result[1];
				score = 1.0;
			} else if (result[1] == player) {
				opponent = result[0];
				score = 0.0;
			} else {
				continue;
			}
			double muJ = opponent.getGlicko2Rating();
			double phiJ = opponent.getGlicko2RatingDeviation();
			double g = g(phiJ);
			double e = e(mu, muJ, phiJ);
			vInverse += g * g * e * (1 - e);
			sum += g * (score - e);
		}
		double v = 1 / vInverse;
		double delta = v * sum;

		// Step 5: the new volatility (Illinois iteration)
		double a = Math.log(sigma * sigma);
		// A and B bracket the root of f. A is ln(sigma^2); B is the log term when delta^2 exceeds
		// phi^2 + v, or else the first a - k*tau where f is no longer negative.
		double A = a;
		double B;
		if (delta * delta > phi * phi + v) {
			B = Math.log(delta * delta - phi * phi - v);
		} else {
			double k = 1;
			while (f(a - k * tau, delta, phi, v, a) < 0) {
				k++;
			}
			B = a - k * tau;
		}
		double fA = f(A, delta, phi, v, a);
		double fB = f(B, delta, phi, v, a);
		// Iterates until the bracket is narrower than 0.000001.
		while (Math.abs(B - A) > CONVERGENCE_TOLERANCE) {
			// False-position step. Halving fA when the sign does not change keeps the old end from
			// holding the step back.
			double C = A + (A - B) * fA / (fB - fA);
			double fC = f(C, delta, phi, v, a);
			if (fC * fB <= 0) {
				A = B;
				fA = fB;
			} else {
				fA = fA / 2;
			}
			B = C;
			fB = fC;
		}
		// A converged on ln(sigma'^2), so sigma' = exp(A / 2).
		double newSigma = Math.exp(A / 2);

		// Steps 6 and 7: the new deviation and rating
		double phiStar = Math.sqrt(phi * phi + newSigma * newSigma);
		double newPhi = 1 / Math.sqrt(1 / (phiStar * phiStar) + 1 / v);

		// mu' = mu + phi'^2 * sum, where sum is the g*(score - e) total collected in the loop.
		player.workingRating = mu + newPhi * newPhi * sum;
		player.workingRatingDeviation = newPhi;
		player.workingVolatility = newSigma;
	}

	private static double g(double phi) {
		// 1 when phi is 0, smaller as the opponent's deviation grows, so uncertain opponents weigh
		// less.
		return 1 / Math.sqrt(1 + 3 * phi * phi / (Math.PI * Math.PI));
	}

	private static double e(double mu, double muJ, double phiJ) {
		// Expected score against the opponent; 0.5 when mu equals muJ.
		return 1 / (1 + Math.exp(-g(phiJ) * (mu - muJ)));
	}

	private double f(double x, double delta, double phi, double v, double a) {
		double ex = Math.exp(x);
		double d = phi * phi + v + ex;
		// Its root is ln of the new volatility squared; a smaller tau holds the volatility closer
		// to its old value.
		return ex * (delta * delta - phi * phi - v - ex) / (2 * d * d) - (x - a) / (tau * tau);
	}
}
