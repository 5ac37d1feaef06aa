package com.lordalin.truco.model;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.Action2vs2;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.CasualAction;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.SoundsPlayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Player model for a Truco match: hand of cards, computed envido, flor and truco totals, lie
 * counters, social and tournament data, and a queue of pending chat messages.
 */
public class User implements Comparable<User> {

	/* ==================VARIABLES==================== */
	public static enum SortParameter {
		POINTS, STATUS, FRIENDS_TOURNY, FRIENDS_TOURNY_ENDED
	}

	public int id;
	public Rank rank;
	public int tempRanking;
	public Profile profile;
	public boolean alive;
	// 2vs2 variables
	public boolean mazo;
	public boolean playing;
	public boolean connected;
	public boolean host;
	public double tournamentPosition;
	public TextureRegionDrawable avatarTextureRegion;
	public boolean isLyingTruco, isLyingEnvido, isLyingRealEnvido, isLyingFaltaEnvido;
	public ArrayList<Action2vs2> specialActions;
	public int trucoLies, envidoLies, realEnvidoLies, faltaEnvidoLies;
	public int totalTrucoLies, totalEnvidoLies, totalRealEnvidoLies, totalFaltaEnvidoLies;
	public ArrayList<Card> cards;
	// For invitations
	public boolean checked;
	public String name; // Used when the user is a Facebook user
	public String facebookId;
	public boolean facebookFriend; // Facebook friend
	public boolean isFriend; // In-game friend
	// Trucoya variables
	public String frame;
	public String description;
	public int age;
	public int trophies;
	public int envido, flor, truco; // The total sum of corresponding actions, if the player lies this does not change
	public boolean hasFlor; // Used to store when the user actually has flor
	public boolean alreadySaidFlor;
	public boolean bot;
	public boolean admin;
	public int points;
	public int tourPoints;
	public int played;
	public int diff;
	public double glickoRanking;
	public double weeklyPosition;
	public Queue<OpponentMessage> messages;
	public String pictureUrl;

	/* ==================CONSTRUCTORS==================== */

	public User(String facebookId) {
		this.facebookId = facebookId;
	}

	/**
	 * Only this constructor and the bot one create cards and messages; users built from a name or
	 * facebookId alone hold null lists, so card or message methods on them throw.
	 */
	public User() {
		profile = Profile.getProfile();
		cards = new ArrayList<Card>();
		messages = new LinkedList<OpponentMessage>();
	}

	public User(String name, String facebookId) {
		this.name = name;
		this.facebookId = facebookId;
	}

	public User(boolean bot) {
		cards = new ArrayList<Card>();
		messages = new LinkedList<OpponentMessage>();
	}

	/* ==================FUNCTIONS==================== */

	/** Used to order users according to name */
	@Override
	public int compareTo(User other) {
		// Users with a null name compare as equal to everyone, so sorting keeps their relative
		// order but they do not group together.
		if (this.name != null && other.name != null) {
			return this.name.compareTo(other.name);
		}
		return 0;
	}

	@Override
	public String toString() {
		if (this.profile == null) {
			return this.facebookId;
		} else {
			return this.profile.name;
		}
	}

	public static Comparator<User> getComparator(final SortParameter parameter) {
		return new UserComparator(parameter);
	}

	public ArrayList<Card> getNonPlayedCards() {
		ArrayList<Card> nonPlayedCards = new ArrayList<Card>();
		for (Card card : cards) {
			if (!card.isPlayed()) {
				nonPlayedCards.add(card);
			}
		}
		return nonPlayedCards;
	}

	public Card getCardFromRegion(Group clickedZone) {
		for (Card card : cards) {
			if (card.isAssociatedCard(clickedZone)) {
				return card;
			}
		}
		return null;
	}

	public Card getHandCard(int hand) {
		for (Card card : cards) {
			if (card.playedInHand == hand) {
				return card;
			}
		}
		return null;
	}

	/** Returns the card of this user played in the latest hand */
	public Card getLastPlayedCard() {
		Card temp = null;
		for (Card card : cards) {
			// Cards with playedInHand 0 are still in the hand, so they are skipped; the card with
			// the largest hand index wins.
			if (temp == null && card.playedInHand > 0 || temp != null && card.playedInHand > temp.playedInHand && card.playedInHand > 0) {
				temp = card;
			}
		}
		return temp;
	}

	/** Returns the lowest value card of this user, the card has not been played */
	public Card getLowestCard() {
		Card temp = null;
		for (Card card : cards) {
			if (card.playedInHand == 0) {
				// A lower priority number means a stronger card, so the lowest card is the one
				// with the largest priority value.
				if (temp == null || card.priority.intValue() > temp.priority.intValue()) {
					temp = card;
				}
			}
		}
		return temp;
	}

	/** Returns the highest value card of this user, the card has not been played */
	public Card getHighestCard() {
		Card temp = null;
		for (Card card : cards) {
			if (card.playedInHand == 0) {
				if (temp == null || card.priority.intValue() < temp.priority.intValue()) {
					temp = card;
				}
			}
		}
		return temp;
	}

	/** Returns a two or three card of this user, the card has not been played */
	public Card getTwoOrThree() {
		for (Card card : cards) {
			if (card.playedInHand == 0) {
				if (CardRank.TWO.equals(card.rank) || CardRank.THREE.equals(card.rank)) {
					return card;
				}
			}
		}
		return null;
	}

	/** Returns a 7 of swords or gold if available, otherwise returns the best card, the card has not been played */
	public Card getSeven() {
		for (Card card : cards) {
			if (card.playedInHand == 0) {
				if (CardRank.SEVEN.equals(card.rank) && (CardSuit.SWORDS.equals(card.suit) || CardSuit.GOLDS.equals(card.suit))) {
					return card;
				}
			}
		}
		return getHighestCard();
	}

	/** Returns the card with the same value as the one passed as parameter */
	public Card getParda(Card sameRank) {
		if (sameRank == null) {
			return null;
		}

		for (Card card : cards) {
			// Priorities are compared by reference, not with equals; two equal Integer objects
			// outside the cached range would not match. The search covers played cards as well.
			if (card.priority == sameRank.priority) {
				return card;
			}
		}
		return null;
	}

	/** Returns the sum of the hand cards */
	public int sumRemainingCards() {
		int sum = 0;
		for (Card card : cards) {
			if (card.playedInHand == 0) {
				sum = sum + card.priority.intValue();
			}
		}
		return sum;
	}

	/** Returns true if this user has one of the best two cards */
	public boolean hasBestCards() {
		for (Card card : cards) {
			// Priorities 1 and 2 are the two strongest cards; played cards also count.
			if (card.priority.intValue() == 1 || card.priority.intValue() == 2) {
				return true;
			}
		}
		return false;
	}

	/** Returns the first non played card of the hand */
	public Card getFirstUnplayedCard() {
		for (Card card : cards) {
			if (card.playedInHand == 0) {
				return card;
			}
		}
		return null;
	}

	/** Returns the last non played card of the hand */
	public Card getLastUnplayedCard() {
		Card temp = null;
		for (Card card : cards) {
			if (card.playedInHand == 0) {
				temp = card;
			}
		}
		return temp;
	}

	/** Returns the non played card of the hand with the next lower priority number */
	public Card getNextLowestCard(Card c) {
		Card temp = null;
		// A null c or a card with null priority ends the search early and returns whatever was
		// found so far.
		try {
			for (Card card : cards) {
				if (card.playedInHand == 0 && card.priority.intValue() < c.priority.intValue()) {
					if (temp == null || card.priority.intValue() > temp.priority.intValue()) {
						temp = card;
					}
				}
			}
		} catch (Exception e) {
			return temp;
		}
		return temp;
	}

	/** Returns the card that is no the biggest and not the smallest */
	public Card getMiddleCard() {
		// Assumes exactly three cards. When two priorities tie, no card is strictly in the middle
		// and the weakest unplayed card is returned instead.
		if (this.cards.get(0).priority.intValue() < this.cards.get(1).priority.intValue()
				&& this.cards.get(0).priority.intValue() > this.cards.get(2).priority.intValue()) {
			return this.cards.get(0);
		} else if (this.cards.get(0).priority.intValue() < this.cards.get(2).priority.intValue()
				&& this.cards.get(0).priority.intValue() > this.cards.get(1).priority.intValue()) {
			return this.cards.get(0);
		} else if (this.cards.get(1).priority.intValue() < this.cards.get(0).priority.intValue()
				&& this.cards.get(1).priority.intValue() > this.cards.get(2).priority.intValue()) {
			return this.cards.get(1);
		} else if (this.cards.get(1).priority.intValue() < this.cards.get(2).priority.intValue()
				&& this.cards.get(1).priority.intValue() > this.cards.get(0).priority.intValue()) {
			return this.cards.get(1);
		} else if (this.cards.get(2).priority.intValue() < this.cards.get(1).priority.intValue()
				&& this.cards.get(2).priority.intValue() > this.cards.get(0).priority.intValue()) {
			return this.cards.get(2);
		} else if (this.cards.get(2).priority.intValue() < this.cards.get(0).priority.intValue()
				&& this.cards.get(2).priority.intValue() > this.cards.get(1).priority.intValue()) {
			return this.cards.get(2);
		} else {
			return this.getLowestCard();
		}
	}

	public void calculateFlor() {
		// Flor needs all three cards of one suit; a hand of any other size gives -1 from
		// checkSuitedCards and so no flor.
		hasFlor = (checkSuitedCards() == 3);
		if (hasFlor) {
			flor = sumFlor();
		} else {
			flor = 0;
		}
	}

	/** Called when we know that the 3 cards are of the same suit */
	private int sumFlor() {
		int totalFlor = 0;
		for (Card card : this.cards) {
			card.isPartOfEnvido = true;
			totalFlor = totalFlor + card.envido.value;
		}
		// Example: suited envido values 7, 5 and 0 give a flor of 7 + 5 + 0 + 20 = 32.
		return totalFlor + 20;
	}

	public void calculateTruco() {
		if (cards == null) {
			return;
		}

		int totalTruco = 0;
		for (Card card : cards) {
			totalTruco = totalTruco + card.priority.intValue();
		}
		truco = totalTruco;
	}

	public void calculateEnvido() {
		int numSameSuitedCards = checkSuitedCards();

		// A count of -1 (hand not of three cards) falls through to envido 0.
		if (numSameSuitedCards == 1) {
			// No envido available
			envido = CardUtils.highestEnvidoValue(this.cards);
		} else if (numSameSuitedCards == 2) {
			// One combination of envido available, sum the highest
			envido = sumCards();
		} else if (numSameSuitedCards == 3) {
			// All three are of the same suit, remove the one with less value
			envido = sumCardsWithoutFlor();
		} else {
			envido = 0;
		}
	}

	/** Compares all the cards among them to see how many are of the same suit */
	private int checkSuitedCards() {
		// -1 marks a hand that cannot be scored; callers treat it as no flor and envido 0.
		if (this.cards == null || this.cards.size() != 3) {
			return -1;
		}

		int sameSuitedCards = 1;
		// If 0-1 or 1-2 match, the count is 2; a further 0-2 match means all three share the suit
		// and the count becomes 3. A lone 0-2 match gives 1 + 1 = 2 as well.
		if (this.cards.get(0).suit.value.equals(this.cards.get(1).suit.value)
				|| this.cards.get(1).suit.value.equals(this.cards.get(2).suit.value)) {
			// Any two of the cards are the same suit
			sameSuitedCards = 2;
		}
		if (this.cards.get(0).suit.value.equals(this.cards.get(2).suit.value)) {
			// First and last card share the suit as well
			sameSuitedCards++;
		}
		return sameSuitedCards;
	}

	/** Called when we know that only two cards are of the same suit */
	private int sumCards() {
		// 1 and 2 are of the same suit
		if (this.cards.get(0).suit.value.equals(this.cards.get(1).suit.value)) {
			this.cards.get(0).isPartOfEnvido = true;
			this.cards.get(1).isPartOfEnvido = true;
			// Both branches return the same sum here; two zero-value cards give 20 either way.
			// Example: 6 and 7 give 6 + 20 + 7 = 33.
			if (this.cards.get(0).envido.value == 0 && this.cards.get(1).envido.value == 0) {
				return 20;
			} else {
				return this.cards.get(0).envido.value + 20 + this.cards.get(1).envido.value;
			}
		} else if (this.cards.get(0).suit.value.equals(this.cards.get(2).suit.value)) {
			// 1 and 3 are of the same suit
			this.cards.get(0).isPartOfEnvido = true;
			this.cards.get(2).isPartOfEnvido = true;
			if (this.cards.get(0).envido.value == 0 && this.cards.get(2).envido.value == 0) {
				return 20;
			} else {
				return this.cards.get(0).envido.value + 20 + this.cards.get(2).envido.value;
			}
		} else if (this.cards.get(1).suit.value.equals(this.cards.get(2).suit.value)) {
			// 2 and 3 are of the same suit
			this.cards.get(1).isPartOfEnvido = true;
			this.cards.get(2).isPartOfEnvido = true;
			if (this.cards.get(1).envido.value == 0 && this.cards.get(2).envido.value == 0) {
				return 20;
			} else {
				return this.cards.get(1).envido.value + 20 + this.cards.get(2).envido.value;
			}
		}
		return 0;
	}

	/** Called when we know that all the three cards are the same suit */
	private int sumCardsWithoutFlor() {
		// Get rid of the card with the lowest value
		int totalEnvido = 0;
		Card lowestCard = CardUtils.getLowestEnvidoCard(this.cards);
		for (Card card : this.cards) {
			// Relies on Card.equals; if lowestCard equals more than one card, all of those are
			// left out of the sum.
			if (!card.equals(lowestCard)) {
				// Get rid of the lowest card as it does not enter the envido combination
				card.isPartOfEnvido = true;
				totalEnvido = totalEnvido + card.envido.value;
			}
		}
		// Now add 20 as they all are the same suit
		return totalEnvido + 20;
	}

	public void add2vs2Message(Action2vs2 action, Match match) {
		// Wait a moment before displaying cantar
		try {
			// Blocks the calling thread for 1.5 s, so these methods must not run on the render
			// thread or the game freezes.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}

		// Play the "message received" sound
		SoundsPlayer.getInstance().playSound("message_received");

		// The action goes to the match's current player, not to this user.
		match.getCurrentPlayer().specialActions.add(action);

		// Show the bubble
		match.chat.chater = this;
		// The bubble always shows the generic CANTA text; the specific action is only kept in
		// specialActions.
		match.chat.addOpponentRealBubble(Action2vs2.CANTA.value);
	}

	public void add2vs2Message(String message, Match match) {
		// Wait a moment before displaying cantar
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}

		// Play the "message received" sound
		SoundsPlayer.getInstance().playSound("message_received");

		// Show the bubble
		match.chat.chater = this;
		match.chat.addOpponentRealBubble(message);
	}

	/**
	 * Unlike add2vs2Message, this leaves chat.chater unchanged, so the bubble is credited to
	 * whoever spoke last.
	 */
	public void addUser2vs2Message(String message, Match match) {
		// Wait a moment before displaying cantar
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}

		// Play the "message received" sound
		SoundsPlayer.getInstance().playSound("message_received");

		// Show the bubble
		match.chat.addOpponentRealBubble(message);
	}

	public void addTalkMessage(CasualAction action, Match match) {
		// Return if the action is disabled
		if (match.fastMode || RegionEnum.MALVINAS.equals(match.region)) {
			return;
		}

		// Add a delay, then the message, then delay again so next one is not inmediate to the mesage
		this.messages.add(new DelayMessage(1));
		this.messages.add(new TalkMessage(2, action));
		this.messages.add(new DelayMessage(1));
	}

	public void addTalkMessage(CasualAction action, Match match, Card card) {
		// Return if the action is disabled
		if (match.fastMode || RegionEnum.MALVINAS.equals(match.region) || card == null) {
			return;
		}

		// Add a delay, then the message, then delay again so next one is not inmediate to the mesage
		this.messages.add(new DelayMessage(1));
		this.messages.add(new TalkMessage(2, action, card));
		this.messages.add(new DelayMessage(1));
	}

	@Override
	public boolean equals(Object other) {
		User otherUser = (User) other;
		// An id of -10 marks a bot; bots are then matched by profile emailId because they share
		// the same id. The argument is cast with no type or null check, so passing a non-User or
		// null throws.
		if (otherUser.id == -10 && otherUser.profile != null && this.profile != null) {
			// User is BOT, compare the email ids
			return otherUser.profile.emailId.equals(this.profile.emailId);
		} else {
			return this.id == otherUser.id;
		}
	}

	public boolean isRealUser() {
		if (this.profile == null) {
			return false;
		}
		// A profile with emailId "CPU_ID" marks the computer player.
		return !"CPU_ID".equals(this.profile.emailId);
	}

	public Card getNonPlayedCard() {
		for (Card card : this.cards) {
			if (!card.isPlayed()) {
				return card;
			}
		}
		return null;
	}

	/**
	 * Builds a new list instead of removing in place, so code holding the old list does not see
	 * the change.
	 */
	public void removeAllSpecialActions(Action2vs2 action) {
		ArrayList<Action2vs2> filteredSpecialActions = new ArrayList<>();
		for (Action2vs2 specialAction : this.specialActions) {
			if (!specialAction.equals(action)) {
				filteredSpecialActions.add(specialAction);
			}
		}
		this.specialActions = filteredSpecialActions;
	}

	public void parseCardsFromStrings(ArrayList<String> cardStrings, Match match) {
		int position = 0;
		for (String cardString : cardStrings) {
			// Each string is RANK_SUIT, such as a rank name, an underscore and a suit name;
			// valueOf throws on any unknown name.
			String[] card = cardString.split("_");
			Card myCard = Deck.getInstance().findCard(CardSuit.valueOf(card[1]), CardRank.valueOf(card[0]));
			// Only the first three positions get a slot name; further cards keep their old
			// cardNumber.
			switch (position) // Card position
			{
			case 0:
				myCard.cardNumber = "card_one";
				break;
			case 1:
				myCard.cardNumber = "card_two";
				break;
			case 2:
				myCard.cardNumber = "card_three";
				break;
			}

			myCard.playedInHand = 0;
			myCard.isPartOfEnvido = false;
			// Cards are appended, not replacing the hand, so the list must be cleared before a new
			// deal or the scores see more than three cards.
			this.cards.add(myCard);
			position++;
		}

		// After populating the cards, calculate FLOR, ENVIDO and TRUCO
		calculateFlor();
		calculateEnvido();
		calculateTruco();
	}

	public ArrayList<String> getStringCards() {

		ArrayList<String> cardsStrings = new ArrayList<String>();
		for (Card card : this.cards) {
			cardsStrings.add(card.toString());
		}
		return cardsStrings;
	}

	public Card findCard(String suitCard, String rankCard) {
		for (Card card : this.cards) {
			String rank = card.rank.toString();
			String suit = card.suit.toString();
			if (rankCard.equals(rank) && suitCard.equals(suit)) {
				return card;
			}
		}
		LogUtil.i(rankCard + " of " + suitCard + " could not be found in the user cards.");
		LogUtil.i("------ Cards ARE: --------");
		LogUtil.i(this.cards);
		return null;
	}

	public int countLeftCards() {
		int numUnplayedCards = 0;
		for (Card card : this.cards) {
			if (!card.isPlayed()) {
				numUnplayedCards++;
			}
		}
		return numUnplayedCards;
	}

	private static class UserComparator implements Comparator<User> {

		private SortParameter parameter;

		private UserComparator(final SortParameter parameter) {
			this.parameter = parameter;
		}

		@Override
		public int compare(User o1, User o2) {
			switch (this.parameter) {
			case POINTS:
				// Higher tournament points come first; subtraction is fine for small point totals.
				return o2.tourPoints - o1.tourPoints;
			case STATUS:
				// Connected users come first, then playing users, then the rest.
				return Integer.compare(statusRank(o1), statusRank(o2));
			case FRIENDS_TOURNY_ENDED:
				return Boolean.compare(o2.alive, o1.alive);
			case FRIENDS_TOURNY:
				// Ties are broken by games played, then diff, both highest first, then alive
				// players ahead.
				if (o2.tourPoints == o1.tourPoints) {
					if (o2.played == o1.played) {
						if (o2.diff == o1.diff) {
							return Boolean.compare(o2.alive, o1.alive);
						} else {
							return o2.diff - o1.diff;
						}
					} else {
						return o2.played - o1.played;
					}
				}
				return o2.tourPoints - o1.tourPoints;
			}

			return 0;
		}

		private static int statusRank(User u) {
			if (u.playing) {
				return 1;
			}
			return u.connected ? 0 : 2;
		}
	}
}
