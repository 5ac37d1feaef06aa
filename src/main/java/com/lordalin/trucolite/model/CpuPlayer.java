package com.lordalin.trucolite.model;

import com.lordalin.trucolite.utils.CardUtils;

import java.util.List;
import java.util.Random;

/**
 * Computer opponent whose lier value, a percentage from 0 to 100, biases which low card it answers
 * with in the first hand.
 */
public class CpuPlayer extends Player {
   private List<Card> possibleUserCards;
   private int lier;
   private int luck;
   private int fishing;

   public List<Card> getPossibleUserCards() {
      return possibleUserCards;
   }

   public void setPossibleUserCards(List<Card> possibleUserCards) {
      this.possibleUserCards = possibleUserCards;
   }

   /**
    * Picks the card to play for the current hand (1 to 3); may return null, which callers must
    * handle.
    */
   public Card playCard(Game game) {
      CpuPlayer playerTwo = (CpuPlayer) game.getPlayerTwo();
      int actualHand = game.getActualHand();
      // Leading or answering is decided by comparing with the game's hand player.
      boolean iPlayFirst = this.equals(game.getHandPlayer());
      Card card;
      Card oponentCard;
      int random = 0;

      switch (actualHand) {
         case 1:
            if (iPlayFirst) {
               // Hold back a priority 1 or 2 card and lead with the second one
               card = getCards().get(0);
               if (card.getPriority() == 1 || card.getPriority() == 2) {
                  card = getCards().get(1);
               }
               return card;
            } else {
               // Get an nth lowest card depending on Lier
               try {
                  oponentCard = game.getLastCardPlayed();
                  // 20% chances for a parda
                  random = new Random().nextInt(100);
                  if (random < 20) {
                     card = CardUtils.getParda(getCards(), oponentCard);
                     if (card != null) {
                        return card;
                     }
                  }
                  random = new Random().nextInt(100);
                  // Check if we play the lowest card or the next lowest
                  // excepting the ones who are able to 'parda' a card
                  if (random < playerTwo.getLier()) {
                     card = CardUtils.getLowestCard(getCards());
                  } else {
                     card = CardUtils.getNextLowestCard(getCards(),
                           oponentCard);
                  }
                  // Get the lowest card able to 'parda'
                  if (card == null) {
                     card = CardUtils.getParda(getCards(), oponentCard);
                  }
                  // Fall back to the lowest card
                  if (card == null) {
                     card = CardUtils.getLowestCard(getCards());
                  }
                  return card;
               } catch (Exception e) {
                  // On error, continue with the second hand logic
                  System.out.println();
               }
            }
         // No break above: if the first-hand answer throws, execution falls into this case.
         case 2:
            // The answering branch uses getNextLowestCard and, if that gives null, falls back to
            // the first card.
            if (!iPlayFirst) {
               // Answer with the next lowest card, or the first one if there is none
               // No nos queda otra :-(
               oponentCard = game.getLastCardPlayed();
               card = CardUtils.getNextLowestCard(getCards(), oponentCard);
               if (card == null) {
                  card = getCards().get(0);
               }
               return card;
            } else {
               // I won the first hand?
               Player winner = game.getHandsWinner().get(0);
               if (winner == null) {
                  // Hand tied: put my best card without second thoughts
                  card = CardUtils.getHighestCard(getCards());
                  return card;
               } else {
                  // A null winner entry means the first hand was tied.
                  if (winner.equals(this)) {
                     // Yes: Get the lowest card possible :-D
                     card = CardUtils.getLowestCard(getCards());
                     return card;
                  } else {
                     // No, I lost the first hand
                     return null;
                  }
               }
            }
         // By the third hand only one card is expected to remain, so the first card in the list is
         // played.
         case 3:
            card = getCards().get(0);
            return card;
      }
      return null;
   }

   /**
    * Folds only when truco exceeds 37 and envido is below 20, and while adding 1 or 2 points still
    * stays under 30.
    */
   public boolean checkFold() {
      boolean result = (truco > 37 && envido < 20 && getPoints() + 1 < 30 && getPoints() + 2 < 30);
      return result;
   }

   public int getLier() {
      return lier;
   }

   public void setLier(int lier) {
      this.lier = lier;
   }

   public int getLuck() {
      return luck;
   }

   public void setLuck(int luck) {
      this.luck = luck;
   }

   public int getFishing() {
      return fishing;
   }

   public void setFishing(int fishing) {
      this.fishing = fishing;
   }

}
