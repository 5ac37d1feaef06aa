/*
 * Builds and hands out the cards of a match from one shared deck. loadDeck fills the list with one
 * card per suit and rank pair. dealCards then picks one way to fill every player's hand: a
 * test-mode card string, hands preloaded from a saved tour state, or a random draw. Each way ends
 * by recomputing the player's flor, envido and truco values. dealHelpCards and the static
 * getHardcoded methods instead set fixed hands.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.CardSuit;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.CardUtils;
import com.lordalin.truco.utils.Configuration;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class Deck {

	/**
	 * Master list of cards. loadDeck fills it, parseCards removes cards from it, and the random
	 * deal reads from it without removing anything.
	 */
	public List<Card> cards;
	/**
	 * Shared deck used by getInstance. The constructor is public, so other Deck objects can still
	 * exist alongside it.
	 */
	public static Deck instance;
	
	public Deck(){
		this.cards = new ArrayList<Card>();
	}
	
	/**
	 * Drops both the list and the shared instance, so the next getInstance call builds a new,
	 * empty Deck that needs loadDeck before it can deal.
	 */
	public void clear(){
		this.cards = null;
		instance = null;
	}
	

	
	/**
	 * Creates the shared deck lazily on first use. The new deck starts empty, not loaded.
	 */
	public static Deck getInstance(){
		if(instance == null){
			instance = new Deck();
		}
		return instance;
	}
	
	/**
	 * Yields exactly one card per suit and rank combination, in enum declaration order.
	 */
	public void loadDeck(){
		// On a reload the old list is emptied and then replaced, so cards already held by players
		// are no longer in the deck.
		if(!this.cards.isEmpty()){
			LogUtil.i("Cards already loaded. Clear them and reload.");
			this.cards.clear();
			this.cards = new ArrayList<Card>();
		}else {
			LogUtil.i("Loading Deck...");
		}
		for(CardSuit cs : CardSuit.values()){
			for(CardRank cr: CardRank.values())	{
				Card card = getCard(cs, cr);
				this.cards.add(card);
			}
		}
	}
	
	
	/**
	 * Builds a fresh card with its texture region and reset play state. It does not set the envido
	 * value, unlike initCard.
	 */
	public static Card getCard(CardSuit cs, CardRank cr){
		Card card = new Card(cs, cr);
		// The region name is "card-", then the lowercased suit name, then "-" and the rank value;
		// for example, swords gives "card-swords-" followed by the rank value.
		card.region = AssetsHandler.getInstance().findRegion("card-"+card.suit.toString().toLowerCase()+"-"+card.rank.value);
		card.isPartOfEnvido = false;
		card.playedInHand = 0;
		return card;
	}
	
	
	/**
	 * Linear search by rank and suit. It returns the first match, or logs the whole deck and
	 * returns null when the card is absent.
	 */
	public Card findCard(CardSuit cs, CardRank cr){
		for(Card card: cards){
			if( cr.equals(card.rank) && cs.equals(card.suit) ){
				return card;
			}
		}
		LogUtil.i(cr+" of "+cs+" could not be found in deck.");
		LogUtil.i("------ Deck is: --------");
		LogUtil.i(cards);
		return  null;
	}
	
	/**
	 * Chooses exactly one dealing path, checked in this order: test-mode hardcoded string,
	 * National Tour saved state, 2vs2 Tour saved state, then a random deal. A restored match skips
	 * both tour paths and is dealt randomly.
	 */
	public void dealCards(Match match)
	{
		// Cards are hardcoded?
		if( Tools.isValidString(LocalCache.cards) && Configuration.testMode ){
			LogUtil.i("HARDCODING CARDS FOR USER: "+LocalCache.cards);
			this.getInstance().parseCards(match);
		} else
		
		// If match is from National Tour, the cards are preloaded
		if(Tools.isNationalTour(match.mode) && match.gameState != null && !match.restoredState){
			match.getUser().parseCardsFromStrings(match.gameState.cardsUser, match);
			match.getOpponent().parseCardsFromStrings(match.gameState.cardsOpponent, match);
		}else
			
		// If match is from 2vs2 Tour, the cards are preloaded
		if(Tools.is2vs2Tour(match.mode) && match.gameState2vs2 != null && !match.restoredState){
			match.getUser().parseCardsFromStrings(match.gameState2vs2.cardsUser, match);
			match.getPartner().parseCardsFromStrings(match.gameState2vs2.cardsPartner, match);
			match.getPlayer(1).parseCardsFromStrings(match.gameState2vs2.cardsOpponentRight, match);
			match.getPlayer(3).parseCardsFromStrings(match.gameState2vs2.cardsOpponentLeft, match);
		}else
		
		// Otherwise deal random cards to every user
		{
			// One dealtCards list is shared by every user, so no card goes to two players. The
			// deck list itself is left intact for the next deal.
			ArrayList<User> usersInTable = match.users;
			ArrayList<Card> dealtCards = new ArrayList<Card>();
			for(User user: usersInTable){
				user.cards.clear();
				dealCardsToUser(user, dealtCards);
			}
			dealtCards.clear();
		}
	}
	
	/**
	 * Reads LocalCache.cards as comma-separated SUIT_RANK entries, with each name matching the
	 * enum constant. The entries go in seat order, three per player: 0 to 2 for the user, 3 to 5
	 * for the next seat, and so on. Any parse error is logged and stops the deal, so hands filled
	 * before the error stay partly dealt.
	 */
	private void parseCards(Match match){
		try{
			// The string must hold at least 6 entries for 2 players or 12 for 4; fewer throws
			// inside the loop and ends in the catch below.
			String[] cacheCards = LocalCache.cards.split(",");
			Card card;
			LogUtil.i("parseCards()");
			// Only table sizes of 2 and 4 are handled; any other size deals nothing.
			if(match.users.size() == 2){
				User user = match.getUser();
				// 3 Cards for Current User
				for(int i = 0; i < 3 ; i++){
					// The part before "_" is the suit and the part after is the rank, for example
					// "SWORDS_SEVEN".
					String[] val = cacheCards[i].split("_");
					CardSuit cs = CardSuit.valueOf(val[0]);
					CardRank cr = CardRank.valueOf(val[1]);
					// Takes the card out of the deck when it is present. If it was already
					// removed, for example by a repeated entry, a new card is built instead.
					card = findDeckCard( cs, cr);
					switch(i){
						case 0:
							card.cardNumber = "card_one";
							break;
						case 1:
							card.cardNumber = "card_two";
							break;
						case 2:
							card.cardNumber = "card_three";
							break;
					}
					card.playedInHand = 0;
					card.isPartOfEnvido = false;
					// Removing the card keeps a later entry or a later findDeckCard call from
					// reusing the same object.
					cards.remove(card);
					user.cards.add(card);
				}
				// Scores are computed only after all three cards are in the hand.
				user.calculateFlor();
				user.calculateEnvido();
				user.calculateTruco();
				// 3 Cards for Current Opponent User
				User opp = match.getOpponent();
				for(int i = 3 ; i < 6 ; i++){
					String[] val = cacheCards[i].split("_");
					CardSuit cs = CardSuit.valueOf(val[0]);
					CardRank cr = CardRank.valueOf(val[1]);
					card = findDeckCard( cs, cr);
					switch(i){
						case 3:
							card.cardNumber = "card_one";
							break;
						case 4:
							card.cardNumber = "card_two";
							break;
						case 5:
							card.cardNumber = "card_three";
							break;
					}
					card.playedInHand = 0;
					card.isPartOfEnvido = false;
					cards.remove(card);
					opp.cards.add(card);
				}
				opp.calculateFlor();
				opp.calculateEnvido();
				opp.calculateTruco();
			}else
			if(match.users.size() == 4){
				// for Game Mode 2vs2
				User user = match.getUser();
				// 3 Cards for Current User
				for(int i = 0; i < 3 ; i++){
					// In 2vs2 the seat order of the string is user, seat 1, seat 2 (partner), then
					// seat 3.
					String[] val = cacheCards[i].split("_");
					CardSuit cs = CardSuit.valueOf(val[0]);
					CardRank cr = CardRank.valueOf(val[1]);
					card = findDeckCard( cs, cr);
					switch(i){
						case 0:
							card.cardNumber = "card_one";
							break;
						case 1:
							card.cardNumber = "card_two";
							break;
						case 2:
							card.cardNumber = "card_three";
							break;
					}
					card.playedInHand = 0;
					card.isPartOfEnvido = false;
					cards.remove(card);
					user.cards.add(card);
				}
				user.calculateFlor();
				user.calculateEnvido();
				user.calculateTruco();


				// 3 Cards for Current Opponent Right User
				User opp = match.getPlayer(1);
				// Entries 3 to 5 go to seat 1.
				for(int i = 3 ; i < 6 ; i++){
					String[] val = cacheCards[i].split("_");
					CardSuit cs = CardSuit.valueOf(val[0]);
					CardRank cr = CardRank.valueOf(val[1]);
					card = findDeckCard( cs, cr);
					switch(i){
						case 3:
							card.cardNumber = "card_one";
							break;
						case 4:
							card.cardNumber = "card_two";
							break;
						case 5:
							card.cardNumber = "card_three";
							break;
					}
					card.playedInHand = 0;
					card.isPartOfEnvido = false;
					cards.remove(card);
					opp.cards.add(card);
				}
				opp.calculateFlor();
				opp.calculateEnvido();
				opp.calculateTruco();

				// 3 Cards for Current Partner User
				User partner = match.getPlayer(2);
				// Entries 6 to 8 go to seat 2, the partner.
				for(int i = 6 ; i < 9 ; i++){
					String[] val = cacheCards[i].split("_");
					CardSuit cs = CardSuit.valueOf(val[0]);
					CardRank cr = CardRank.valueOf(val[1]);
					card = findDeckCard( cs, cr);
					switch(i){
						case 6:
							card.cardNumber = "card_one";
							break;
						case 7:
							card.cardNumber = "card_two";
							break;
						case 8:
							card.cardNumber = "card_three";
							break;
					}
					card.playedInHand = 0;
					card.isPartOfEnvido = false;
					cards.remove(card);
					partner.cards.add(card);
				}
				partner.calculateFlor();
				partner.calculateEnvido();
				partner.calculateTruco();

				// 3 Cards for Current Opponent Left User
				User oppLeft = match.getPlayer(3);
				// Entries 9 to 11 go to seat 3.
				for(int i = 9 ; i < 12 ; i++){
					String[] val = cacheCards[i].split("_");
					CardSuit cs = CardSuit.valueOf(val[0]);
					CardRank cr = CardRank.valueOf(val[1]);
					card = findDeckCard( cs, cr);
					switch(i){
						case 9:
							card.cardNumber = "card_one";
							break;
						case 10:
							card.cardNumber = "card_two";
							break;
						case 11:
							card.cardNumber = "card_three";
							break;
					}
					card.playedInHand = 0;
					card.isPartOfEnvido = false;
					cards.remove(card);
					oppLeft.cards.add(card);
				}
				oppLeft.calculateFlor();
				oppLeft.calculateEnvido();
				oppLeft.calculateTruco();

			}

		}catch(Exception ex){
			// A parse error is logged with the raw string, and the exception is not passed on.
			LogUtil.i("Could not parse cards, cards string cache is: "+LocalCache.cards);
			LogUtil.e(ex);
		}
	}
	
	
	/**
	 * Returns the deck's own card object when present; otherwise it falls back to a new card from
	 * getCard, so it never returns null.
	 */
	public Card findDeckCard(CardSuit cs, CardRank cr){
		for(Card card: cards){
			if( cr.equals(card.rank) && cs.equals(card.suit) ){
				return card;
			}
		}
		return getCard(cs, cr);
	}
	
	
	/**
	 * Adds three random cards to the user's hand and records each one in dealtCards, which is
	 * shared across users.
	 */
	private void dealCardsToUser(User user, ArrayList<Card> dealtCards)
	{
		// Slot names card_one to card_three follow the draw order.
		for(int i = 0; i < 3 ; i++){			
			Card card = getNonDealedCard(dealtCards);
			switch(i){
				case 0:
					card.cardNumber = "card_one";
					break;
				case 1:
					card.cardNumber = "card_two";
					break;
				case 2:
					card.cardNumber = "card_three";
					break;
			}
			card.playedInHand = 0;
			card.isPartOfEnvido = false;
			user.cards.add(card);
			// Recording the card here is what keeps getNonDealedCard from giving it to a later
			// player.
			dealtCards.add(card);
		}
		user.calculateFlor();
		user.calculateEnvido();
		user.calculateTruco();
	}
	
	
	/**
	 * Draws a random index and draws again, recursively, while the card is already dealt. It needs
	 * the deck to hold more cards than dealtCards, or it never returns.
	 */
	private Card getNonDealedCard(ArrayList<Card> dealtCards){
		// MathUtils.random(int) includes both ends, so size-1 keeps the index in range; for 40
		// cards that is 0..39.
		int ran = MathUtils.random(cards.size()-1);
		Card card = cards.get(ran);
		if(dealtCards.contains(card)) 
			return getNonDealedCard(dealtCards);
		return card;
	}
	
	///////////////////////////////////////
	// Harcoded Cards
	///////////////////////////////////////
	public static void getHardcodedCardsOpponent(User player){
		// Hardcode Cards
		Card cOne = new Card(CardSuit.SWORDS, CardRank.SEVEN);
		// The fixed hand is built from new card objects rather than taken from the deck list.
		cOne.cardNumber = "card_one";
		initCard(cOne);
		Card cTwo = new Card(CardSuit.SWORDS, CardRank.ONE);
		cTwo.cardNumber = "card_two";
		initCard(cTwo);
		Card cThree = new Card(CardSuit.CLUBS, CardRank.TWELVE);
		cThree.cardNumber = "card_three";
		initCard(cThree);
		
		ArrayList<Card> gatos = new ArrayList<Card>();
		gatos.add(cOne);
		gatos.add(cTwo);
		gatos.add(cThree);
		// The player's list is replaced, not cleared, so any other holder of the old list keeps
		// its old contents.
		player.cards = null;
		player.cards = gatos;
		player.calculateFlor();
		player.calculateEnvido();
		player.calculateTruco();
	}
	
	
	public static void getHardcodedCardsUser(User player){
		// Hardcode Cards
		Card cOne = new Card(CardSuit.CLUBS, CardRank.ONE);
		cOne.cardNumber = "card_one";
		initCard(cOne);
		
		Card cTwo = new Card(CardSuit.CLUBS, CardRank.SEVEN);
		cTwo.cardNumber = "card_two";
		initCard(cTwo);
		
		Card cThree = new Card(CardSuit.SWORDS, CardRank.ELEVEN);
		cThree.cardNumber = "card_three";
		initCard(cThree);

		ArrayList<Card> gatos = new ArrayList<Card>();
		gatos.add(cOne);
		gatos.add(cTwo);
		gatos.add(cThree);
		player.cards = null;
		player.cards = gatos;
		player.calculateFlor();
		player.calculateEnvido();
		player.calculateTruco();
	}
	
	public static void getHardcodedCardsPartner(User player){
		// Hardcode Cards
		Card cOne = new Card(CardSuit.GOLDS, CardRank.FOUR);
		cOne.cardNumber = "card_one";
		initCard(cOne);
		
		Card cTwo = new Card(CardSuit.GOLDS, CardRank.FIVE);
		cTwo.cardNumber = "card_two";
		initCard(cTwo);
		
		Card cThree = new Card(CardSuit.GOLDS, CardRank.TEN);
		cThree.cardNumber = "card_three";
		initCard(cThree);

		ArrayList<Card> gatos = new ArrayList<Card>();
		gatos.add(cOne);
		gatos.add(cTwo);
		gatos.add(cThree);
		player.cards = null;
		player.cards = gatos;
		player.calculateFlor();
		player.calculateEnvido();
		player.calculateTruco();
	}

	public static void getHardcodedCardsOppOne(User player){
		// Hardcode Cards
		Card cOne = new Card(CardSuit.CUPS, CardRank.FIVE);
		cOne.cardNumber = "card_one";
		initCard(cOne);

		Card cTwo = new Card(CardSuit.CUPS, CardRank.TEN);
		cTwo.cardNumber = "card_two";
		initCard(cTwo);

		Card cThree = new Card(CardSuit.GOLDS, CardRank.SIX);
		cThree.cardNumber = "card_three";
		initCard(cThree);

		ArrayList<Card> gatos = new ArrayList<Card>();
		gatos.add(cOne);
		gatos.add(cTwo);
		gatos.add(cThree);
		player.cards = null;
		player.cards = gatos;
		player.calculateFlor();
		player.calculateEnvido();
		player.calculateTruco();
	}

	public static void getHardcodedCardsOppTwo(User player){
		// Hardcode Cards
		Card cOne = new Card(CardSuit.SWORDS, CardRank.FIVE);
		cOne.cardNumber = "card_one";
		initCard(cOne);

		Card cTwo = new Card(CardSuit.SWORDS, CardRank.TWELVE);
		cTwo.cardNumber = "card_two";
		initCard(cTwo);

		Card cThree = new Card(CardSuit.GOLDS, CardRank.FOUR);
		cThree.cardNumber = "card_three";
		initCard(cThree);

		ArrayList<Card> gatos = new ArrayList<Card>();
		gatos.add(cOne);
		gatos.add(cTwo);
		gatos.add(cThree);
		player.cards = null;
		player.cards = gatos;
		player.calculateFlor();
		player.calculateEnvido();
		player.calculateTruco();
	}

	/**
	 * Unlike getCard, this also sets the envido value through CardUtils. It leaves playedInHand
	 * untouched.
	 */
	private static void initCard(Card card){
		CardUtils.setEnvidoValue(card);
		card.region = AssetsHandler.getInstance().findRegion("card-"+card.suit.toString().toLowerCase()+"-"+card.rank.value); 
		card.isPartOfEnvido = false;
	}
	
	/**
	 * Clears the cards of every user in the table
	 * @param usersInTable
	 */
	public static void returnCards(ArrayList<User> usersInTable){
		// Clear cards from players
		for(User user: usersInTable){
			// Each hand is emptied in place; the cards are not put back into the deck list.
			user.cards.clear();
		}
	}
	
	
	//////////////////////////////////////////////////
	//    Help Cards
	//////////////////////////////////////////////////
	public void dealHelpCards(Match match){
		// Sets fixed hands for the user and the opponent, chosen by match.handNumber 1 to 3, using
		// the deck's own card objects found through findCard. Any other hand number adds no cards
		// but still recomputes the scores.
		ArrayList<User> usersInTable = match.users;
		Card cOne, cTwo, cThree;
		
		ArrayList<Card> dealtCards = new ArrayList<Card>();
		User user = match.getUser();
		User opp = match.getOpponent();
		// Clear cards from user
		user.cards.clear();

		
		switch(match.handNumber){
		
			case 1:
				// You
				cOne = findCard(CardSuit.SWORDS, CardRank.SEVEN); 
				// Each card's play state is reset and its slot name is set before it joins a hand.
				cOne.playedInHand = 0;
				cOne.isPartOfEnvido = false;
				cOne.cardNumber = "card_one";
				
				cTwo = findCard(CardSuit.SWORDS, CardRank.FOUR); 
				cTwo.playedInHand = 0;
				cTwo.isPartOfEnvido = false;
				cTwo.cardNumber = "card_two";
				
				cThree = findCard(CardSuit.CUPS, CardRank.TWO); 
				cThree.playedInHand = 0;
				cThree.isPartOfEnvido = false;
				cThree.cardNumber = "card_three";
				
				user.cards.add(cOne);
				user.cards.add(cTwo);
				user.cards.add(cThree);
				
				
				// Opponent
				cOne = findCard(CardSuit.CLUBS, CardRank.FIVE); 
				cOne.playedInHand = 0;
				cOne.isPartOfEnvido = false;
				cOne.cardNumber = "card_one";
				
				cTwo = findCard(CardSuit.GOLDS, CardRank.TEN); 
				cTwo.playedInHand = 0;
				cTwo.isPartOfEnvido = false;
				cTwo.cardNumber = "card_two";
				
				cThree = findCard(CardSuit.GOLDS, CardRank.SEVEN); 
				cThree.playedInHand = 0;
				cThree.isPartOfEnvido = false;
				cThree.cardNumber = "card_three";
				
				opp.cards.add(cOne);
				opp.cards.add(cTwo);
				opp.cards.add(cThree);
			break;
			case 2:
				// You
				cOne = findCard(CardSuit.GOLDS, CardRank.THREE); 
				cOne.playedInHand = 0;
				cOne.isPartOfEnvido = false;
				cOne.cardNumber = "card_one";
				
				cTwo = findCard(CardSuit.GOLDS, CardRank.TWELVE); 
				cTwo.playedInHand = 0;
				cTwo.isPartOfEnvido = false;
				cTwo.cardNumber = "card_two";
				
				cThree = findCard(CardSuit.GOLDS, CardRank.FOUR); 
				cThree.playedInHand = 0;
				cThree.isPartOfEnvido = false;
				cThree.cardNumber = "card_three";
				
				user.cards.add(cOne);
				user.cards.add(cTwo);
				user.cards.add(cThree);
				
				
				// Opponent
				cOne = findCard(CardSuit.CLUBS, CardRank.FIVE); 
				cOne.playedInHand = 0;
				cOne.isPartOfEnvido = false;
				cOne.cardNumber = "card_one";
				
				cTwo = findCard(CardSuit.CUPS, CardRank.TWO); 
				cTwo.playedInHand = 0;
				cTwo.isPartOfEnvido = false;
				cTwo.cardNumber = "card_two";
				
				cThree = findCard(CardSuit.SWORDS, CardRank.ONE); 
				cThree.playedInHand = 0;
				cThree.isPartOfEnvido = false;
				cThree.cardNumber = "card_three";
				
				opp.cards.add(cOne);
				opp.cards.add(cTwo);
				opp.cards.add(cThree);
			break;
			case 3:
				// You
				cOne = findCard(CardSuit.GOLDS, CardRank.SEVEN); 
				cOne.playedInHand = 0;
				cOne.isPartOfEnvido = false;
				cOne.cardNumber = "card_one";
				
				cTwo = findCard(CardSuit.GOLDS, CardRank.SIX); 
				cTwo.playedInHand = 0;
				cTwo.isPartOfEnvido = false;
				cTwo.cardNumber = "card_two";
				
				cThree = findCard(CardSuit.CLUBS, CardRank.ONE); 
				cThree.playedInHand = 0;
				cThree.isPartOfEnvido = false;
				cThree.cardNumber = "card_three";
				
				user.cards.add(cOne);
				user.cards.add(cTwo);
				user.cards.add(cThree);
				
				
				// Opponent
				cOne = findCard(CardSuit.CLUBS, CardRank.THREE); 
				cOne.playedInHand = 0;
				cOne.isPartOfEnvido = false;
				cOne.cardNumber = "card_one";
				
				cTwo = findCard(CardSuit.CLUBS, CardRank.FIVE); 
				cTwo.playedInHand = 0;
				cTwo.isPartOfEnvido = false;
				cTwo.cardNumber = "card_two";
				
				cThree = findCard(CardSuit.SWORDS, CardRank.SEVEN); 
				cThree.playedInHand = 0;
				cThree.isPartOfEnvido = false;
				cThree.cardNumber = "card_three";
				
				opp.cards.add(cOne);
				opp.cards.add(cTwo);
				opp.cards.add(cThree);
			break;
		}			

		
		// Scores are recomputed for both players after their three cards are set.
		user.calculateFlor();
		user.calculateEnvido();
		user.calculateTruco();
				
		opp.calculateFlor();
		opp.calculateEnvido();
		opp.calculateTruco();
	}

	
}
