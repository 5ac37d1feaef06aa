/*
 * Models a friends tournament: its players, the matches played between pairs of them, and who is
 * admin and winner. Scoring runs through setUserPointsData, which collects each player's matches
 * with getUserMatches and scores them with getMatchResult, writing the totals onto each User.
 * order then sorts users with User's FRIENDS_TOURNY comparator and moves the winner to the top.
 * Progress counts compare the match list against a round robin over alive users only. A static
 * comparator orders tournaments by their two ended flags.
 */
package com.lordalin.truco.model;

import com.lordalin.truco.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FriendsTourny {

    //#region Properties
    public long id;
    public long creationDate;
    public long endDate;
    public String name;
    public String description;
    public int duration;

    public boolean withFlor;
    public boolean toThirty;

    public ArrayList<User> users;
    public ArrayList<MatchData> matches;

    public String admin;
    public String winner;
    public boolean hasEnded;
    public boolean hasEndedForYou;
    //#endregion

    @Override
    public String toString() {
        return id + " - " + users;
    }

    /**
     * Key built from the id, e.g. id 42 gives "friends_tourny_42".
     */
    public String getKey() {
        return "friends_tourny_" + id;
    }

    public enum SortParameter {
        STATUS;
    }

    /**
     * A null admin gives false instead of throwing.
     */
    public boolean isAdmin(String emailId) {
        if (admin == null) return false;
        else return this.admin.equals(emailId);
    }

    /**
     * Matches the admin email against each profile's emailId and returns null when none matches;
     * users must be non-null.
     */
    public User getAdmin() {
        for (User user : users) {
            if (user.profile.emailId.equals(admin)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns 1 for a win, 0 for a loss or a tie, and -1 when emailId played neither side.
     * Example: emailId is userTwo, ptsOne 20, ptsTwo 30, so yours is 30 and the result is 1.
     */
    public int getMatchResult(String emailId, MatchData matchData) {
        int yourPoints, opponentPoints;
        if (emailId.equals(matchData.userOne)) {
            yourPoints = matchData.ptsOne;
            opponentPoints = matchData.ptsTwo;
        } else if (emailId.equals(matchData.userTwo)) {
            yourPoints = matchData.ptsTwo;
            opponentPoints = matchData.ptsOne;
        } else {
            return -1;
        }

        if (yourPoints > opponentPoints) return 1;
        else return 0;
    }

    /**
     * Returns 0 for a non-player, which looks the same as a real score of 0.
     */
    public int getYourPoints(String emailId, MatchData matchData) {
        if (emailId.equals(matchData.userOne)) {
            return matchData.ptsOne;
        } else if (emailId.equals(matchData.userTwo)) {
            return matchData.ptsTwo;
        } else {
            return 0;
        }
    }

    public int getOpponentPoints(String emailId, MatchData matchData) {
        if (emailId.equals(matchData.userOne)) {
            return matchData.ptsTwo;
        } else if (emailId.equals(matchData.userTwo)) {
            return matchData.ptsOne;
        } else {
            return 0;
        }
    }

    public boolean isUserMatch(String emailId, MatchData match) {
        return emailId.equals(match.userOne) || emailId.equals(match.userTwo);
    }

    /**
     * Builds a new list rather than handing out matches. A match is left out, and logged, when
     * either of its players is not in users.
     */
    public ArrayList<MatchData> getUserMatches(String emailId) {
        ArrayList<MatchData> matchesCopy = new ArrayList<>();
        if (matches == null || matches.isEmpty()) return matchesCopy;

        for (MatchData matchData : matches) {
            if (isUserMatch(emailId, matchData)) {
                User u1 = getUser(matchData.userOne);
                User u2 = getUser(matchData.userTwo);
                if (u1 == null || u2 == null) {
                    LogUtil.i("matchData not added: " + matchData);
                } else {
                    matchesCopy.add(matchData);
                }
            }
        }

        return matchesCopy;
    }

    /**
     * Finds a match with the two players in either order and returns the first one in list order.
     */
    public MatchData getMatch(String userOne, String userTwo) {
        if (matches == null || matches.isEmpty()) return null;
        for (MatchData matchData : matches) {
            if (userOne.equals(matchData.userOne) && userTwo.equals(matchData.userTwo)) {
                return matchData;
            } else if (userTwo.equals(matchData.userOne) && userOne.equals(matchData.userTwo)) {
                return matchData;
            }
        }
        return null;
    }

    /**
     * Null when myEmail played neither side or the opponent is not in users.
     */
    public User getOpponent(String myEmail, MatchData matchData) {
        User opponent = null;
        if (myEmail.equals(matchData.userOne)) {
            opponent = getUser(matchData.userTwo);
        } else if (myEmail.equals(matchData.userTwo)) {
            opponent = getUser(matchData.userOne);
        }
        return opponent;
    }

    public User getUser(String emailId) {
        for (User user : users) {
            if (user.profile.emailId.equals(emailId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Per user: each win adds 3 points and the margin, each loss subtracts the margin. Example: a
     * 30-20 win and a 15-30 loss give tourPoints 3 and diff 10-15 = -5. A tie counts as result 0
     * but subtracts a margin of 0. played counts every match getUserMatches kept.
     */
    public void setUserPointsData() {
        for (User user : users) {
            ArrayList<MatchData> matchesData = getUserMatches(user.profile.emailId);
            int points = 0, score = 0;
            for (MatchData matchData : matchesData) {
                int result = getMatchResult(user.profile.emailId, matchData);
                if (result == 1) {
                    points += 3;
                    score += Math.abs(matchData.ptsOne - matchData.ptsTwo);
                } else if (result == 0) { //lose
                    score -= Math.abs(matchData.ptsOne - matchData.ptsTwo);
                }
            }
            user.tourPoints = points;
            user.diff = score;
            user.played = matchesData.size();
        }
    }

    /**
     * The 1-based position in users, meaningful once order() has sorted the list. An unknown email
     * gives users.size()+1.
     */
    public int getUserRanking(String emailId) {
        int position = 1;
        for (User user : users) {
            if (user.profile.emailId.equals(emailId)) {
                return position;
            } else {
                position++;
            }
        }
        return position;
    }

    public int getUserRanking(String emailId, ArrayList<User> users) {
        int position = 1;
        for (User user : users) {
            if (user.profile.emailId.equals(emailId)) {
                return position;
            } else {
                position++;
            }
        }
        return position;
    }

    /**
     * Counts only users whose alive flag is set.
     */
    public int getTotalUsers() {
        int tot = 0;
        for (User user : users) {
            if (user.alive) tot++;
        }
        return tot;
    }

    /**
     * Each pair of alive users meets once: 5 users give 5*4/2 = 10. With 0 or 1 users the result
     * is 0.
     */
    public int getMaximumMatches() {
        int totalUsers = getTotalUsers();
        return (totalUsers * (totalUsers - 1)) / 2;
    }

    /**
     * A null list is never complete. With 0 or 1 alive users, any non-null list counts as
     * complete.
     */
    public boolean isTourneyCompleted() {
        return matches != null && matches.size() >= getMaximumMatches();
    }

    /**
     * Each player faces every other alive player once: 5 alive and 2 played give 5-2-1 = 2.
     */
    public int getPendingMatches(String emailId) {
        int playedMatches = getUserMatches(emailId).size();
        return getTotalUsers() - playedMatches - 1;
    }

    //#region For listing purposes :)
    public static Comparator<FriendsTourny> getComparator(SortParameter sortParameter) {
        return new TournyComparator(sortParameter);
    }

    private static class TournyComparator implements Comparator<FriendsTourny> {
        private SortParameter sort;

        private TournyComparator(SortParameter sort) {
            this.sort = sort;
        }

        @Override
        public int compare(FriendsTourny o1, FriendsTourny o2) {
            switch (sort) {
                case STATUS:
                    // Each tournament scores 0, 1 or 2 by its ended flags, so ascending order puts
                    // running tournaments first and fully ended ones last.
                    return (o1.hasEnded ? 1 : 0) + (o1.hasEndedForYou ? 1 : 0) - (o2.hasEnded ? 1 : 0) - (o2.hasEndedForYou ? 1 : 0);
            }
            return 0;
        }
    }
    //#endregion

    public void order() {
        // Recomputes the values stored on each User before the sort reads the list.
        setUserPointsData();
        Collections.sort(users, User.getComparator(User.SortParameter.FRIENDS_TOURNY));

        //swap based on winner
        if (winner != null) {
            User usr = getUser(winner);
            int index = users.indexOf(usr);
            // The swap exchanges two slots, so whoever the sort put first moves to the winner's
            // old position. An unknown winner gives -1 and keeps the sorted order.
            if (index >= 0) Collections.swap(users, index, 0);
        }
    }

    //#region Parse Classes
    public static class MatchData {
        public String userOne, userTwo;
        public int ptsOne, ptsTwo;

        @Override
        public String toString() {
            return userOne + " " + ptsOne + " - " + userTwo + " " + ptsTwo;
        }
    }
    //#endregion
}
