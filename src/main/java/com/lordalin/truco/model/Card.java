/*
 * A playing card with suit and rank; the constructor has CardUtils fill in its priority and envido
 * value. It also records which hand it was played in, its image and texture, and which of three
 * slots it occupies. The slot is held as cardNumber and matched against actor names. compareTo
 * orders cards by priority, while equals compares only rank and suit.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.enums.EnvidoEnum;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.utils.CardUtils;

public class Card implements Comparable<Card> {

    public final static String CARD_THREE = "card_three";
    public final static String CARD_TWO = "card_two";
    public final static String CARD_ONE = "card_one";

    /**
     * A value of 0 means not played yet; isPlayed tests for a value above 0.
     */
    public int playedInHand; // Number of the hand

    /**
     * compareTo unboxes this, so it relies on CardUtils.setPriority having set it.
     */
    public Integer priority;

    public EnvidoEnum envido;

    public CardSuit suit;

    public TextureAtlas.AtlasRegion region;

    public CardRank rank;

    public boolean isPartOfEnvido = false;

    public Image imageCard;

    public String cardNumber;

    public Card(CardSuit suit, CardRank rank) {
        this.rank = rank;
        this.suit = suit;
        this.playedInHand = 0;
        CardUtils.setPriority(this);
        CardUtils.setEnvidoValue(this);
    }

    public boolean isPlayed() {
        return playedInHand > 0;
    }

    @Override
    public String toString() {
        return rank + "_" + suit;
    }

    @Override
    public boolean equals(Object card) {
        // Equality ignores priority, slot and played state, so the same rank and suit are equal
        // wherever the card sits.
        Card otherCard = (Card) card;

        return rank.equals(otherCard.rank) && suit.equals(otherCard.suit);
    }

    /**
     * A group named "card_two" matches a card whose cardNumber is CARD_TWO.
     */
    public boolean isAssociatedCard(Group group) {
        return group.getName().equals(cardNumber);
    }

    public boolean isCardOne(Actor group) {
        return group.getName().equals(CARD_ONE);
    }

    public boolean isCardTwo(Actor group) {
        return group.getName().equals(CARD_TWO);
    }

    public boolean isCardThree(Actor group) {
        return group.getName().equals(CARD_THREE);
    }

    /**
     * Any cardNumber other than CARD_ONE or CARD_TWO maps to CARD_THREE.
     */
    public TrucoAction getTrucoAction() {
        if (cardNumber.equals(CARD_ONE)) {
            return TrucoAction.CARD_ONE;
        } else if (cardNumber.equals(CARD_TWO)) {
            return TrucoAction.CARD_TWO;
        } else {
            return TrucoAction.CARD_THREE;
        }
    }

    @Override
    public int compareTo(Card card) {
        // Ascending by priority: priorities 3 and 7 give -4, so the first card sorts before the
        // second.
        return priority - card.priority;
    }

    public boolean isOneOfSwords() {
        return CardSuit.SWORDS.equals(suit) && CardRank.ONE.equals(rank);
    }

    public boolean isOneOfClubs() {
        return CardSuit.CLUBS.equals(suit) && CardRank.ONE.equals(rank);
    }

    public boolean isSevenSwords() {
        return CardSuit.SWORDS.equals(suit) && CardRank.SEVEN.equals(rank);
    }

    public boolean isTwoOrThree() {
        return CardRank.TWO.equals(rank) ||
                CardRank.THREE.equals(rank);
    }

    /**
     * Ones of golds or cups; the ones of swords and clubs have their own checks.
     */
    public boolean isNonImportantOne() {
        return CardRank.ONE.equals(rank) && (CardSuit.GOLDS.equals(suit) ||
                CardSuit.CUPS.equals(suit));
    }

    /**
     * True for the seven of swords or the seven of golds.
     */
    public boolean isImportantSeven() {
        return (CardSuit.SWORDS.equals(suit) && CardRank.SEVEN.equals(rank) ||
                (CardSuit.GOLDS.equals(suit) && CardRank.SEVEN.equals(rank)));
    }
}
