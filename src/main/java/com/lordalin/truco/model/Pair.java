/*
 * Teams two users, with points and a rank. The natural order sorts by points, highest first, and
 * getComparator sorts by points or by rank. equals and the keys use both profiles' email ids.
 */
package com.lordalin.truco.model;

import java.util.Comparator;

public class Pair implements Comparable<Pair> {
	
	public enum SortParameter {
		POINTS, RANK
	}

	public User playerOne;
	public User playerTwo;
	public int points;
	public int rank;


	@Override
	public String toString() {
		if (playerOne.profile != null) {
			return playerOne.profile.emailId + "/" + playerTwo.profile.emailId;
		}
		return playerOne.id + "_" + playerTwo.id;
	}


	@Override
	public int compareTo(Pair another) {
        // Subtracts this pair's points from the other's, so higher points sort first: 12 against 9
        // gives -3, which puts 12 ahead.
        return another.points - this.points;
	}
	
	public static Comparator<Pair> getComparator(final SortParameter sortParameter) {        
		return new PairComparator(sortParameter);
    }
	
    private static class PairComparator implements Comparator<Pair>
    {
        private SortParameter sortParameter;
 
        private PairComparator(SortParameter sortParameter)
        {
            this.sortParameter = sortParameter;
        }
 
        @Override
        public int compare(Pair o1, Pair o2)
        {
            switch(this.sortParameter)
            {
                case POINTS:
                	return o2.points - o1.points;
                case RANK:
                    // Rank sorts ascending, so rank 1 comes first.
                    return o1.rank-o2.rank;
            }
            return 0;
        }
    }

	/**
	 * The order of the players does not matter: A/B equals B/A. Any exception, such as a wrong
	 * type or a missing profile, gives false.
	 */
	@Override
	public boolean equals(Object object)
	{
		boolean result = false;
		try {
			Pair pair = (Pair)object;
			if ((playerOne.profile.emailId.equals(pair.playerOne.profile.emailId) && playerTwo.profile.emailId.equals(pair.playerTwo.profile.emailId)) ||
					(playerOne.profile.emailId.equals(pair.playerTwo.profile.emailId) && playerTwo.profile.emailId.equals(pair.playerOne.profile.emailId))) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return result;
	}

	/**
	 * Returns an empty string when either profile is missing. getInvertedKey swaps the players, so
	 * a pair can be looked up under either order.
	 */
	public String getKey() {
		if (playerOne.profile != null && playerTwo.profile != null) {
			return playerOne.profile.emailId + "/" + playerTwo.profile.emailId;
		}
		return "";
	}

	public String getInvertedKey() {
		if (playerOne.profile != null && playerTwo.profile != null) {
			return playerTwo.profile.emailId + "/" + playerOne.profile.emailId;
		}
		return "";
	}

}
