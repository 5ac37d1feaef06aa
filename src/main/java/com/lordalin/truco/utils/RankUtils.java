/*
 * Holds a fixed table of forty ranks keyed by level and answers lookups over it: by level, by
 * points, by neighbouring level, progress within a rank, and a medal name. getRankByPoints walks
 * the table in ascending key order. getPreviousRank supplies the lower bound that
 * getCompletedeRankPercentage measures from. getMedal turns a rank's card and suit into one of
 * four names. The table is filled once in a static initializer and shared through a public static
 * map.
 */
package com.lordalin.truco.utils;

import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.model.Rank;

import java.util.SortedMap;
import java.util.TreeMap;

public class RankUtils {

    /**
     * Sorted by key, so values() yields ranks from key 1 upward, which getRankByPoints relies on.
     * Each key equals the last constructor argument of its Rank, and the neighbour lookups index
     * this map with rank.level plus or minus one.
     */
    public static SortedMap<Integer, Rank> mRanks = new TreeMap<>();

    static {

        //Stones
        mRanks.put(1, new Rank(CardSuit.CUPS, CardRank.FOUR, 500, 1));
        mRanks.put(2, new Rank(CardSuit.GOLDS, CardRank.FOUR, 1000, 2));
        mRanks.put(3, new Rank(CardSuit.CLUBS, CardRank.FOUR, 1500, 3));
        mRanks.put(4, new Rank(CardSuit.SWORDS, CardRank.FOUR, 2000, 4));
        mRanks.put(5, new Rank(CardSuit.CUPS, CardRank.FIVE, 2700, 5));
        mRanks.put(6, new Rank(CardSuit.GOLDS, CardRank.FIVE, 3500, 6));
        mRanks.put(7, new Rank(CardSuit.CLUBS, CardRank.FIVE, 4300, 7));
        mRanks.put(8, new Rank(CardSuit.SWORDS, CardRank.FIVE, 5100, 8));
        mRanks.put(9, new Rank(CardSuit.CUPS, CardRank.SIX, 6000, 9));
        mRanks.put(10, new Rank(CardSuit.GOLDS, CardRank.SIX, 6900, 10));
        mRanks.put(11, new Rank(CardSuit.CLUBS, CardRank.SIX, 7800, 11));
        mRanks.put(12, new Rank(CardSuit.SWORDS, CardRank.SIX, 9000, 12));

        //Bronze
        mRanks.put(13, new Rank(CardSuit.CUPS, CardRank.SEVEN, 10000, 13));
        mRanks.put(14, new Rank(CardSuit.CLUBS, CardRank.SEVEN, 11000, 14));
        mRanks.put(15, new Rank(CardSuit.CUPS, CardRank.TEN, 12000, 15));
        mRanks.put(16, new Rank(CardSuit.GOLDS, CardRank.TEN, 13500, 16));
        mRanks.put(17, new Rank(CardSuit.CLUBS, CardRank.TEN, 15000, 17));
        mRanks.put(18, new Rank(CardSuit.SWORDS, CardRank.TEN, 16500, 18));
        mRanks.put(19, new Rank(CardSuit.CUPS, CardRank.ELEVEN, 18000, 19));
        mRanks.put(20, new Rank(CardSuit.GOLDS, CardRank.ELEVEN, 20000, 20));
        mRanks.put(21, new Rank(CardSuit.CLUBS, CardRank.ELEVEN, 23000, 21));
        mRanks.put(22, new Rank(CardSuit.SWORDS, CardRank.ELEVEN, 26000, 22));
        mRanks.put(23, new Rank(CardSuit.CUPS, CardRank.TWELVE, 30000, 23));
        mRanks.put(24, new Rank(CardSuit.GOLDS, CardRank.TWELVE, 34000, 24));
        mRanks.put(25, new Rank(CardSuit.CLUBS, CardRank.TWELVE, 38000, 25));
        mRanks.put(26, new Rank(CardSuit.SWORDS, CardRank.TWELVE, 42000, 26));

        //Silver
        mRanks.put(27, new Rank(CardSuit.CUPS, CardRank.ONE, 46000, 27));
        mRanks.put(28, new Rank(CardSuit.GOLDS, CardRank.ONE, 50000, 28));
        mRanks.put(29, new Rank(CardSuit.CUPS, CardRank.TWO, 55000, 29));
        mRanks.put(30, new Rank(CardSuit.GOLDS, CardRank.TWO, 60000, 30));
        mRanks.put(31, new Rank(CardSuit.CLUBS, CardRank.TWO, 65000, 31));
        mRanks.put(32, new Rank(CardSuit.SWORDS, CardRank.TWO, 70000, 32));
        mRanks.put(33, new Rank(CardSuit.CUPS, CardRank.THREE, 75000, 33));
        mRanks.put(34, new Rank(CardSuit.GOLDS, CardRank.THREE, 80000, 34));
        mRanks.put(35, new Rank(CardSuit.CLUBS, CardRank.THREE, 90000, 35));
        mRanks.put(36, new Rank(CardSuit.SWORDS, CardRank.THREE, 100000, 36));

        //Gold
        mRanks.put(37, new Rank(CardSuit.GOLDS, CardRank.SEVEN, 130000, 37));
        mRanks.put(38, new Rank(CardSuit.SWORDS, CardRank.SEVEN, 160000, 38));
        mRanks.put(39, new Rank(CardSuit.CLUBS, CardRank.ONE, 250000, 39));

        //The best of the best!
        mRanks.put(40, new Rank(CardSuit.SWORDS, CardRank.ONE, 100000000, 40));

    }

    public static Rank getRank(Integer level) {
        return mRanks.get(level);
    }

    /**
     * Returns the first rank in key order whose limit is greater than points, so points exactly
     * equal to a limit already count toward the following entry. When points reach or pass every
     * limit, the loop finds nothing and the key-1 entry is returned.
     */
    public static Rank getRankByPoints(int points) {
        for (Rank rank : mRanks.values()) {
            if (points < rank.limit) {
                return rank;
            }
        }
        return mRanks.get(1);
    }

    /**
     * Returns null for level 40 or above. For a level of -1 or lower the next key is absent, and a
     * fresh Rank built with the same arguments as the key-1 entry is returned instead.
     */
    public static Rank getNextRank(Rank rank) {
        int nextLevel = rank.level + 1;
        if (nextLevel > 40) {
            return null;
        }
        Rank nextRank = mRanks.get(nextLevel);
        if (nextRank == null) {
            return new Rank(CardSuit.CUPS, CardRank.FOUR, 500, 1);
        }
        return nextRank;
    }

    /**
     * Returns null only when the level is exactly 1; any other level maps to the entry one below,
     * which is itself null when that key is absent.
     */
    public static Rank getPreviousRank(Rank rank) {
        int previousLevel = rank.level - 1;
        if (previousLevel == 0) {
            return null;
        }
        return mRanks.get(previousLevel);
    }

    /**
     * Progress is the points above the previous rank's limit divided by the span between the two
     * limits, using 0 as the lower bound for level 1. Both operands are ints, so the division
     * truncates before Math.round sees it: with a previous limit of 500, a limit of 1000 and 749
     * points, (249 * 100) / 500 gives 49.
     */
    public static int getCompletedeRankPercentage(int points) {
        Rank rank = getRankByPoints(points);
        Rank previousRank = getPreviousRank(rank);
        int previousLimit;
        if (previousRank == null) {
            previousLimit = 0;
        } else {
            previousLimit = previousRank.limit;
        }
        return Math.round(((points - previousLimit) * 100) / (rank.limit - previousLimit));
    }

    /**
     * Fours, fives and sixes are stone; sevens are gold in swords or golds and bronze otherwise;
     * tens, elevens and twelves are bronze; ones are gold in swords or clubs and silver otherwise;
     * twos and threes are silver. A null rank and any other card rank give stone.
     */
    public static String getMedal(Rank nRank) {
        if (nRank == null) {
            return "stone";
        }
        switch (nRank.cardRank) {
            case FOUR: {
                return "stone";
            }
            case FIVE: {
                return "stone";
            }
            case SIX: {
                return "stone";
            }
            case SEVEN: {
                if (CardSuit.SWORDS.equals(nRank.cardSuit) || CardSuit.GOLDS.equals(nRank.cardSuit)) {
                    return "gold";
                }
                return "bronze";
            }
            case TEN: {
                return "bronze";
            }
            case ELEVEN: {
                return "bronze";
            }
            case TWELVE: {
                return "bronze";
            }
            case ONE: {
                if (CardSuit.SWORDS.equals(nRank.cardSuit) || CardSuit.CLUBS.equals(nRank.cardSuit)) {
                    return "gold";
                } else {
                    return "silver";
                }
            }
            case TWO: {
                return "silver";
            }
            case THREE: {
                return "silver";
            }
            default: {
                return "stone";
            }
        }
    }

}
