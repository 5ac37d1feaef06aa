package com.lordalin.trucolite.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A player of the match (the user, or the base of the CPU) and a row of the world tour ranking.
 * Players are compared by identity; an intelligence of -1 marks the user.
 */
public class Player {
	private long id;
	private String name;
	private String img;
	private String description;
	private int age;
	private int wins;
	private int losses;
	private int rankPoints;
	private int intelligence;

	private List<Card> cards = new ArrayList<Card>();
	/**
	 * Boxed, so getPoints callers unbox it; setPoints stores an int.
	 */
	private Integer points = 0;
	private Message message;
	private Card handOneCard;
	private Card handTwoCard;
	private Card handThreeCard;
	private Card playedCardOne;
	private Card playedCardTwo;
	private Card playedCardThree;
	/**
	 * Protected so a subclass can set envido and truco directly.
	 */
	protected int envido;
	protected int truco;
	private int flor;
	private boolean hasFlor;

	/**
	 * Envido of the current three cards: 20 plus the two best values of one suit, else the best
	 * single value. Playing with flor, three cards of one suit give the flor instead.
	 */
	public void calculateEnvido(boolean withFlor) {
		// The flor is computed even without flor play, so getFlor stays current.
		flor = sumFlor();
		if (withFlor && flor > 0) {
			envido = flor;
			return;
		}
		int best = 0;
		for (int i = 0; i < cards.size(); i++) {
			Card one = cards.get(i);
			best = Math.max(best, one.getEnvido().getValue());
			for (int j = i + 1; j < cards.size(); j++) {
				Card two = cards.get(j);
				if (one.getSuit().equals(two.getSuit())) {
					// For example, 7 and 5 of swords make 20 + 7 + 5 = 32; two figures of one suit
					// make 20.
					best = Math.max(best, 20 + one.getEnvido().getValue() + two.getEnvido().getValue());
				}
			}
		}
		// With no pair, the best single value wins: a 7, a 3 and a 12 of different suits give 7.
		envido = best;
	}

	/**
	 * 20 plus the envido values of the three cards when all share a suit, else 0.
	 */
	private int sumFlor() {
		// Any count other than three, or mixed suits, gives 0.
		if (cards.size() != 3 || !cards.get(0).getSuit().equals(cards.get(1).getSuit())
				|| !cards.get(0).getSuit().equals(cards.get(2).getSuit())) {
			return 0;
		}
		// For example, 1, 2 and 3 of golds give 20 + 1 + 2 + 3 = 26.
		int total = 20;
		for (Card card : cards) {
			total += card.getEnvido().getValue();
		}
		return total;
	}

	/**
	 * Sum of the priorities of the current cards; the lower, the stronger the hand.
	 */
	public void calculateTruco() {
		int total = 0;
		for (Card card : cards) {
			// Three cards range from 1 + 2 + 3 = 6 to 14 + 14 + 14 = 42.
			total += card.getPriority().intValue();
		}
		truco = total;
	}

	/**
	 * Given whether the match is played with flor, records whether these cards make one.
	 */
	public void setHasFlor(boolean withFlor) {
		flor = sumFlor();
		hasFlor = withFlor && flor > 0;
	}

	public boolean isHasFlor() {
		return hasFlor;
	}

	public int getFlor() {
		return flor;
	}

	public int getEnvido() {
		return envido;
	}

	public int getTruco() {
		return truco;
	}

	public boolean isUser() {
		// -1 is the same mark PlayerDbAdapter stores for the user row.
		return intelligence == -1;
	}

	public List<Card> getCards() {
		return cards;
	}

	public void setCards(List<Card> cards) {
		this.cards = cards;
	}

	public Integer getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Card getHandOneCard() {
		return handOneCard;
	}

	public void setHandOneCard(Card handOneCard) {
		this.handOneCard = handOneCard;
	}

	public Card getHandTwoCard() {
		return handTwoCard;
	}

	public void setHandTwoCard(Card handTwoCard) {
		this.handTwoCard = handTwoCard;
	}

	public Card getHandThreeCard() {
		return handThreeCard;
	}

	public void setHandThreeCard(Card handThreeCard) {
		this.handThreeCard = handThreeCard;
	}

	public Card getPlayedCardOne() {
		return playedCardOne;
	}

	public void setPlayedCardOne(Card playedCardOne) {
		this.playedCardOne = playedCardOne;
	}

	public Card getPlayedCardTwo() {
		return playedCardTwo;
	}

	public void setPlayedCardTwo(Card playedCardTwo) {
		this.playedCardTwo = playedCardTwo;
	}

	public Card getPlayedCardThree() {
		return playedCardThree;
	}

	public void setPlayedCardThree(Card playedCardThree) {
		this.playedCardThree = playedCardThree;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getWins() {
		return wins;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public int getLosses() {
		return losses;
	}

	public void setLosses(int losses) {
		this.losses = losses;
	}

	public int getRankPoints() {
		return rankPoints;
	}

	public void setRankPoints(int rankPoints) {
		this.rankPoints = rankPoints;
	}

	public int getIntelligence() {
		return intelligence;
	}

	public void setIntelligence(int intelligence) {
		this.intelligence = intelligence;
	}
}
