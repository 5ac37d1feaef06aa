/*
 * Models one playing card by suit and rank, plus per-game data it carries: a priority, an envido
 * value, a screen position and a played flag. Small and large images are built through CardFactory
 * on first request and then cached. The large image also sets the clickable area in hasClicked, so
 * a card's large image must be fetched or set before the card can be clicked.
 */
package com.lordalin.trucolite.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lordalin.trucolite.enums.CardRank;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.enums.EnvidoEnum;
import com.lordalin.trucolite.utils.CardFactory;

public class Card {
   private CardRank rank;
   private CardSuit suit;
   private Integer priority;
   private int x;
   private int y;
   private Bitmap smallBitmap;
   private Bitmap largeBitmap;
   /**
    * Once true, hasClicked always returns false for this card.
    */
   private boolean played = false;
   private EnvidoEnum envido;

   public Card(CardSuit suit, CardRank rank) {
      this.rank = rank;
      this.suit = suit;
   }

   public Integer getPriority() {
      return priority;
   }

   public EnvidoEnum getEnvido() {
      return envido;
   }

   public void setEnvido(EnvidoEnum envido) {
      this.envido = envido;
   }

   public void setPriority(Integer priority) {
      this.priority = priority;
   }

   public int getX() {
      return x;
   }

   public void setX(int x) {
      this.x = x;
   }

   public int getY() {
      return y;
   }

   public void setY(int y) {
      this.y = y;
   }

   public boolean isPlayed() {
      return played;
   }

   public void setPlayed(boolean played) {
      this.played = played;
   }

   @Override
   public String toString() {
      return rank + " " + suit;
   }

   public Bitmap getSmallImg(Context context) {
      // Only the first call builds the image; later calls return the cached one until
      // setSmallBitmap replaces it.
      if (smallBitmap == null) {
         smallBitmap = CardFactory.getSmallBitmap(this);
      }
      return smallBitmap;
   }

   public Bitmap getLargeImg(Context context) {
      if (largeBitmap == null) {
         largeBitmap = CardFactory.getLargeBitmap(this);
      }
      return largeBitmap;
   }

   public void setSmallBitmap(Bitmap smallBitmap) {
      this.smallBitmap = smallBitmap;
   }

   public void setLargeBitmap(Bitmap largeBitmap) {
      this.largeBitmap = largeBitmap;
   }

   public CardRank getRank() {
      return rank;
   }

   public CardSuit getSuit() {
      return suit;
   }

   /**
    * Tests the point against the large image's rectangle at (x, y); e.g. a card at (10, 20) with a
    * 100x150 image accepts (10, 20) but not (110, 170), because Rect.contains excludes the right
    * and bottom edges.
    */
   public boolean hasClicked(int x, int y) {
      boolean result = false;
      if (!played && largeBitmap != null) {
         int left = this.x;
         int top = this.y;
         int right = this.x + largeBitmap.getWidth();
         int bottom = this.y + largeBitmap.getHeight();
         Rect rectangle = new Rect(left, top, right, bottom);
         if (rectangle.contains(x, y)) {
            result = true;
         }
      }
      return result;
   }

   @Override
   public boolean equals(Object o) {
      // Priority, position, envido and played state are ignored, so two cards with the same rank
      // and suit are equal.
      Card c = (Card) o;
      return rank.equals(c.getRank()) && suit.equals(c.getSuit());
   }
}
