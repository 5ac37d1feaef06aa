/*
 * Builds one shared in-memory store of card images, so game code can get a picture for a Card
 * without decoding resources each time. initCardBitmpas decodes one drawable for each of forty
 * suit and rank pairs and stores it. It then stores a resized version under a second key, which
 * makes eighty puts into one static map. getLargeBitmap and getSmallBitmap only read that map, and
 * they rebuild the same text key from the card's suit and rank. The init method must run before
 * either getter, because the map field stays null until it does.
 */
package com.lordalin.trucolite.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lordalin.trucolite.activities.R;
import com.lordalin.trucolite.enums.CardRank;
import com.lordalin.trucolite.enums.CardSuit;
import com.lordalin.trucolite.model.Card;

import java.util.HashMap;

/**
 * Has only static members, so every caller in the process shares the same image map and no
 * instance is ever created.
 */
public class CardFactory {
	
	/**
	 * Maps a key made of suit text followed by rank text to the full decoded image, and the same
	 * key with a SMALL_ prefix to the resized image; null until initCardBitmpas runs, and replaced
	 * by a new map on each later call.
	 */
	private static HashMap<String, Bitmap> cardBitmaps;
	
	/**
	 * Needs Resources that can resolve every card drawable named below, and does all its work on
	 * the calling thread: forty decodes and forty resizes. Every block below repeats the same four
	 * steps in the same order. A new card image needs another such block with matching suit and
	 * rank constants, or both getters return null for it.
	 */
	public static void initCardBitmpas(Resources res) {
		// The field is assigned before any entry is added, so a lookup made while this method is
		// still running can return null for cards not yet loaded; a repeat call drops the earlier
		// map instead of merging into it.
		cardBitmaps = new HashMap<String, Bitmap>();
		// One reusable holder: in each block it first carries the full image into the resize call
		// and is then reassigned to the small result.
		Bitmap temp = null;
		// BitmapFactory.decodeResource returns the image at the density-scaled size the resource
		// system picks, or null if the drawable cannot be decoded.
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_1);
		// Stored under the plain key before temp is reassigned, so the map keeps the full image;
		// if the enums keep their default toString, GOLDS and ONE give the key GOLDSONE.
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.ONE.toString(), temp);
		// Resizes from the full image just decoded to a 60 by 100 dip box (width to height 3:5),
		// with each side first passed through TrucoUtils.dipToPixel; if that scales by a density
		// of 2, the target is 120 by 200 pixels.
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		// The SMALL_ prefix keeps small keys apart from large ones, for example SMALL_GOLDSONE
		// beside GOLDSONE, and it must match the literal in getSmallBitmap character for
		// character.
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.ONE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_2);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.TWO.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.TWO.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_3);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.THREE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.THREE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_4);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.FOUR.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.FOUR.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_5);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.FIVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.FIVE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_6);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.SIX.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.SIX.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_7);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.SEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.SEVEN.toString(), temp);
		
		// Each suit loads ranks ONE to SEVEN and then TEN, ELEVEN and TWELVE, ten per suit and
		// forty cards in all; a Card whose suit and rank pair is not loaded here finds no key, so
		// both getters return null for it.
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_10);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.TEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.TEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_11);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.ELEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.ELEVEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_golds_12);
		cardBitmaps.put(CardSuit.GOLDS.toString()+CardRank.TWELVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.GOLDS.toString()+CardRank.TWELVE.toString(), temp);
		
		// Clubs repeat the golds pattern with only the drawable and the CardSuit constant changed;
		// the two must name the same suit and rank, or the card shows another card's face.
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_1);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.ONE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.ONE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_2);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.TWO.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.TWO.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_3);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.THREE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.THREE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_4);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.FOUR.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.FOUR.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_5);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.FIVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.FIVE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_6);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.SIX.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.SIX.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_7);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.SEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.SEVEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_10);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.TEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.TEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_11);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.ELEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.ELEVEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_clubs_12);
		cardBitmaps.put(CardSuit.CLUBS.toString()+CardRank.TWELVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CLUBS.toString()+CardRank.TWELVE.toString(), temp);
		
		// Swords follow the same decode, store, resize, store order; swapping the two puts in any
		// block would file the small image under the large key.
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_1);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.ONE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.ONE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_2);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.TWO.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.TWO.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_3);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.THREE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.THREE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_4);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.FOUR.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.FOUR.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_5);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.FIVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.FIVE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_6);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.SIX.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.SIX.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_7);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.SEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.SEVEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_10);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.TEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.TEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_11);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.ELEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.ELEVEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_swords_12);
		cardBitmaps.put(CardSuit.SWORDS.toString()+CardRank.TWELVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.SWORDS.toString()+CardRank.TWELVE.toString(), temp);
		
		// Cups close the set; after the final put below, the map holds every large and small image
		// that the getters can return.
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_1);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.ONE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.ONE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_2);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.TWO.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.TWO.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_3);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.THREE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.THREE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_4);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.FOUR.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.FOUR.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_5);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.FIVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.FIVE.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_6);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.SIX.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.SIX.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_7);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.SEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.SEVEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_10);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.TEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.TEN.toString(), temp);
		
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_11);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.ELEVEN.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.ELEVEN.toString(), temp);
		
		// Last block: its rank constant must match the drawable's number, like every block above.
		temp = BitmapFactory.decodeResource(res,R.drawable.card_cups_12);
		cardBitmaps.put(CardSuit.CUPS.toString()+CardRank.TWELVE.toString(), temp);
		temp = CardUtils.resizeBitmap(temp, TrucoUtils.dipToPixel(60), TrucoUtils.dipToPixel(100));
		cardBitmaps.put("SMALL_"+CardSuit.CUPS.toString()+CardRank.TWELVE.toString(), temp);
		
	}
	
	/**
	 * Builds the plain key from the card's suit and rank and returns the cached full-size image;
	 * the Bitmap is the shared instance, so recycling or drawing onto it affects every later
	 * caller. Throws NullPointerException if initCardBitmpas has not run yet, or if the card, its
	 * suit or its rank is null.
	 */
	public static Bitmap getLargeBitmap(Card card) {
		return cardBitmaps.get(card.getSuit().toString()+card.getRank().toString());
	}
	
	/**
	 * Same lookup as getLargeBitmap but with the SMALL_ prefix, giving the version resized to 60
	 * by 100 dip; the same ordering and null rules apply, and it returns null for any pair init
	 * did not load.
	 */
	public static Bitmap getSmallBitmap(Card card) {
		return cardBitmaps.get("SMALL_"+card.getSuit().toString()+card.getRank().toString());
	}
	
}
