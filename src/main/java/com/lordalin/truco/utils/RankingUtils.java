/*
 * Turns a finished match into score and ranking updates. updateRankings picks one routine per
 * match mode. Most routines first drop matches judged too short, then call
 * calculatePlayerMatchPoints to build winner and loser point lists and sum them with
 * getTotalPoints. The results are written to the in-memory profile, local preferences,
 * DatabaseService and Redis sorted sets through JedisService. Many Redis writes run on new
 * background threads, so callers return before those writes finish. Static fields
 * (TOTAL_2VS2_POINTS and several LocalCache flags) carry results to other code. The rank helpers
 * sort candidate lists and return a 1-based position.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.PointType;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.TournamentRound;
import com.lordalin.truco.glicko2.Rating;
import com.lordalin.truco.glicko2.RatingCalculator;
import com.lordalin.truco.glicko2.RatingPeriodResults;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Point;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.ProfileExtraData;
import com.lordalin.truco.model.TournamentData;
import com.lordalin.truco.model.User;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.services.JedisService;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class RankingUtils {
	
	/**
	 * Fixed part of the penalty for abandoning. getAbandonedPoints adds twice the match target, so
	 * a 30-point match costs 30*2+50 = 110 points.
	 */
	private static final int BASE_ABANDONED_POINTS = 50;
	
	/**
	 * Shared mutable result, overwritten by both 2 vs 2 routines with the total they last
	 * computed. In doTwoVsTwoRankings it holds a positive amount even on a loss.
	 */
	public static int TOTAL_2VS2_POINTS = 0;

	/**
	 * Modes not listed in this switch fall through and change nothing. EXHIBITION only logs.
	 */
	public static void updateRankings(Match match) {

		switch (match.mode) {
		case NATIONAL_TOUR:
			doNationalRankings(match);
			break;
		case TOURNAMENT:
			doTournamentRankings(match);
			break;
		case TWOVSTWO_TOUR:
			doTwoVsTwoRankings(match);
			break;
		case TWOVSTWO_MULTIPLAYER:
			doTwoVsTwoMultiplayerRankings(match);
			break;						
		case MULTIPLAYER:
			doMultiplayerRankings(match);
			break;
		case TOURNY:
			doTournyRankings(match);
			break;		
		case FRIENDS_TOURNY:
			doFriendsTournyRankings(match);
			break;					
		case EXHIBITION:
			LogUtil.i("Exhibition mode. Ignore points and rankings.");
			break;
		}
	}
	
	/**
	 * Writes only when the user's team won and the match was long enough. Only the win list is
	 * summed, because a loss returns before that point.
	 */
	private static void doTwoVsTwoMultiplayerRankings(Match match){
		//Check that match wasnt too short.
		if(match.isMatchTooShort2vs2()){
			LogUtil.i("Match was too short. Avoid rankings.");
			return;
		}
		
		LogUtil.remark("doTwoVsTwoMultiplayerRankings");
		
		boolean won = match.checkIfUserWon();
		if(!won){
			LogUtil.i("We didnt win. Avoid rankings");
			return;
		}
		
		ArrayList<Point> pointsWin = new ArrayList<Point>();
		ArrayList<Point> pointsLoss = new ArrayList<Point>();
		
		calculatePlayerMatchPoints(match, pointsWin, pointsLoss);
		
		final int totalPoints = RankingUtils.getTotalPoints(pointsWin);
		// Published before the position check below, so it is set even when this client skips the
		// Redis writes.
		TOTAL_2VS2_POINTS = totalPoints;
		
		for(User user : match.originalUsers){
			LogUtil.i("User  " + user.profile.emailId + " points: " + user.points);			
		}
		
		LogUtil.i("TEAM WON: " + won);
		LogUtil.i("Total points: " + totalPoints);
		
		final User user = match.getUser();
		final User partner = match.getPartner();		
				
		//Handle two vs two rankings in redis
		int originalPosition = match.getUserOriginalPosition(user);
		LogUtil.i("MY ORIGINAL POSITION: " + originalPosition);
		
		//Add overall points only if you started in positon 1 by 2.
		if(originalPosition <= 1){
			new Thread() {
				
				public void run() {
					// A pair can be stored as "user/partner" or "partner/user", so both orders are
					// looked up before deciding which member to increment.
					String key = user.profile.emailId + "/" + partner.profile.emailId;
					String invertedKey = partner.profile.emailId + "/" + user.profile.emailId;
					
					//Update partners rankings
					double score = JedisService.zscore("ranking_pairs", key);
					LogUtil.i("Score for key " + key + ", is: " + score);
					
					double invertedScore = JedisService.zscore("ranking_pairs", invertedKey);
					LogUtil.i("Score for invertedKey " + invertedKey + ", is: " + invertedScore);
					
					// A score of 0 or below counts as no entry. If the user-first key has a
					// positive score it grows. Otherwise the partner-first key grows if it is
					// positive. Failing both, a new entry is made under the user-first key.
					if(score > 0){
						JedisService.zincrby("ranking_pairs", totalPoints, key);
					}else if(invertedScore > 0){
						JedisService.zincrby("ranking_pairs", totalPoints, invertedKey);
					}else{
						JedisService.zincrby("ranking_pairs", totalPoints, key);
					}
					
					String myPartnerRankingKey = "player_ranking_pairs_" + user.profile.emailId;
					String partnerRankingKey = "player_ranking_pairs_" + partner.profile.emailId;
					
					//Update user and partner individual ranking
					JedisService.zincrby(myPartnerRankingKey, totalPoints, key);
					JedisService.zincrby(partnerRankingKey, totalPoints, invertedKey);
										
					//Remove extra objects for 50 limit in my ranking 
					long myPartnersRankings = JedisService.zcard(myPartnerRankingKey);					
					// Keeps the 50 highest scores. zremrangebyrank removes ranks 0..n-51
					// inclusive, the lowest scores. For example, 53 entries removes ranks 0..2,
					// three members, leaving 50.
					if(myPartnersRankings > 50){
						JedisService.zremrangebyrank(myPartnerRankingKey, 0, (int) Math.abs(myPartnersRankings - 51));
					}
					
					//Remove extra objects for 50 limit in partner ranking 
					long partnersRankings = JedisService.zcard(partnerRankingKey);					
					if(partnersRankings > 50){
						JedisService.zremrangebyrank(partnerRankingKey, 0, (int) Math.abs(partnersRankings - 51));
					}
					
					// Each player's running total across all partners, keyed by email alone.
					JedisService.zincrby("individual_ranking_pairs", totalPoints, user.profile.emailId);
					JedisService.zincrby("individual_ranking_pairs", totalPoints, partner.profile.emailId);					
				};
			}.start();
		}else{
			LogUtil.i("My position is 3 or 4. Avoid rankings.");
		}
	}

	private static void doFriendsTournyRankings(Match pMatch){
		// Records a friends-tournament result in Redis and signals the opponent. A match too short
		// to count is ignored entirely.
		LogUtil.remark("doFriendsTournyRankings");
		//Check that match wasnt too short.
		if(pMatch.isMatchTooShort()){
			LogUtil.i("Match was too short. Avoid rankings.");
			return;
		}
		
		//Check if I won or lost.
		boolean won = pMatch.checkIfUserWon();
		// A loss against a human sets LocalCache.LOST and records nothing. A loss against a bot
		// still records the match, with the bot as userOne.
		if(!won && !pMatch.getOpponent().bot){
			LogUtil.i("I didnt win. Exit friends tourny rankings.");
			
			//I lost
			LocalCache.LOST = true;
			
			return;
		}		
		
		// userOne is always the winner and is credited with the full target (30 or 15 from
		// toThirty). userTwo is the loser with the points actually scored.
		final FriendsTourny.MatchData d = new FriendsTourny.MatchData();
		if(won){
			int score = LocalCache.friendsTourny.toThirty ? 30 : 15;
			
			d.userOne = pMatch.getUser().profile.emailId;
			d.userTwo = pMatch.getOpponent().profile.emailId;
			d.ptsOne	= score;
			d.ptsTwo	= pMatch.getOpponent().points;
		}else{
			int score = LocalCache.friendsTourny.toThirty ? 30 : 15;
			
			d.userOne = pMatch.getOpponent().profile.emailId;
			d.userTwo = pMatch.getUser().profile.emailId;
			d.ptsOne	= score;
			d.ptsTwo	= pMatch.getUser().points;						
		}
		
		new Thread(){
			public void run() {
				// Reloads the shared LocalCache.friendsTourny from Redis before appending, so the
				// match is added to current data. This reassigns the cache from the background
				// thread.
				LocalCache.friendsTourny = JedisService.getFriendsTourny(LocalCache.friendsTourny.getKey());
				JedisService.addMatchToFriendsTourny(LocalCache.friendsTourny, d);
				
				JSONObject obj = JSONUtils.getObject(MessageType.ACK, "");
				// The ACK pushed onto the opponent's queue list is sent only after the match has
				// been added.
				JedisService.rpush("queue_" + pMatch.getOpponent().profile.emailId, obj.toString());
			};
		}.start();		
	}
	
	/**
	 * Moves the user's fragata points up by the win-list total on a win, or down by a fixed
	 * penalty on a loss.
	 */
	private static void doTwoVsTwoRankings(Match match){
		
		//Check that match wasnt too short.
		if(match.isMatchTooShort2vs2()){
			LogUtil.i("Match was too short in 2 vs 2. Avoid rankings.");
			return;
		}
		
		ArrayList<Point> pointsWin = new ArrayList<Point>();
		ArrayList<Point> pointsLoss = new ArrayList<Point>();
		
		calculatePlayerMatchPoints(match, pointsWin, pointsLoss);
		
		int totalPointsWon = RankingUtils.getTotalPoints(pointsWin);
		LogUtil.i("**Total winner points: " + totalPointsWon);
		
		// The loss penalty ignores the loss list and is three times the target. For example, a
		// 30-point match costs 90.
		int totalPointsLost = match.totalPoints * 3;
		LogUtil.i("**Total loser points: " + totalPointsLost);
				
		
		int myFragataPoints = Tools.getPreferences().getInteger("prefs_points_fragata", 0);
		LogUtil.i("**Points fragata BEFORE: " + myFragataPoints);
		
		boolean won = match.checkIfUserWon();
		
		int totalPoints = totalPointsWon;
		int pointsToAdd = totalPoints;
		// On a loss, pointsToAdd becomes negative (for example -90) while totalPoints stays
		// positive (90) for TOTAL_2VS2_POINTS.
		if(!won){
			pointsToAdd = 0;
			pointsToAdd -= totalPointsLost;
			totalPoints = totalPointsLost;
		}
				
		TOTAL_2VS2_POINTS = totalPoints;
		
		//Add points to pair.
		addPointsToFragata(match.getUser().profile, pointsToAdd);

		myFragataPoints = Tools.getPreferences().getInteger("prefs_points_fragata", 0);
		LogUtil.i("**Points fragata AFTER: " + myFragataPoints);
	}
	
	/********************************************************************************************
	 ********************************** TOURNY FUNCTIONS ******************************************
	 ******************************************************************************************** */
	private static void doTournyRankings(Match match){
		// Handles a knockout-tournament match. LocalCache.WON is set on the calling thread before
		// the Redis work starts on a background thread.
		LogUtil.remark("******doTouryRankings()******");
		
		//Check that match wasnt too short.
		if(match.isMatchTooShort()){
			LogUtil.i("Match was too short. Avoid rankings.");
			return;
		}
		
		final User opponent = match.getOpponent();
		final User user = match.getUser();
		
		boolean won = match.checkIfUserWon();
		LocalCache.WON = won;
		
		final boolean userWon = won;
		new Thread(){
			@Override
			public void run() {
				
				// The winner advances its own tournament record. The loser resets its own record
				// through updateTournyLost, which fetches the record again if the one passed in is
				// null.
				if(userWon){
					updateTournyWon(user, opponent);
				}else{
					TournamentData userTournament =  JedisService.getTournament(Tools.getTournamentString() + user.profile.emailId);					
					updateTournyLost(userTournament, user.profile);
				}
				
				// The ACK is pushed only after the tournament record was updated, so the opponent
				// hears of the result once the record is saved.
				JSONObject obj = JSONUtils.getObject(MessageType.ACK, "");
				JedisService.rpush("queue_" + opponent.profile.emailId, obj.toString());
			}
			
		}.start();				
	}
	
	/**
	 * Does nothing when no tournament record exists for the user. Otherwise it advances
	 * currentRound one step with getNextRound. On reaching CHAMPION it sets LocalCache.CHAMPION,
	 * adds 1 to the rank set and increments the played and wins fields. It also appends the beaten
	 * opponent to draw, creating the list first if null, and saves the record.
	 */
	public static void updateTournyWon(User user, User opponent){
		LogUtil.i("updateTournyWon");
		//Move me to next round.
		TournamentData userTournament =  JedisService.getTournament(Tools.getTournamentString() + user.profile.emailId);
		LogUtil.i("Current tourny data, before update in user: " + userTournament);
		if(userTournament != null){
			String tournyKey = Tools.getTournamentString() + user.profile.emailId;									
			userTournament.currentRound = userTournament.currentRound.getNextRound(); 
			
			if(TournamentRound.CHAMPION == userTournament.currentRound){
				//Select champion
				LocalCache.CHAMPION = true;
				JedisService.zincrby(Tools.getTournamentRankString(), 1, user.profile.emailId);
				
				Array<String> fields = new Array<String>();
				fields.add("played");
				fields.add("wins");
				
				JedisService.incrFieldsTournament(tournyKey, fields);
			}
			
			if(userTournament.draw == null){
				userTournament.draw = new Array<String>();
			}
							
			userTournament.draw.add(opponent.profile.emailId);
			
			LogUtil.i("***** USER TOURNAMENT AFTER UPDATE*****");
			LogUtil.i(userTournament);
						
			JedisService.updateDrawRoundTournament(userTournament, Tools.getTournamentString() + user.profile.emailId);			
		}
		
	}
	
	/**
	 * Counts the lost match under played and, when the loss came in a quarterfinal, semifinal or
	 * final, under that round's field too. It then empties draw and sets the round to NO_START.
	 * Returns true only when both the field increment and the save succeed, and false when no
	 * record can be found.
	 */
	public static boolean updateTournyLost(TournamentData oppTournament, Profile profile){
		LogUtil.i("updateTournyLost");
		
		if(oppTournament == null){
			//Look for it again.
			oppTournament =  JedisService.getTournament(Tools.getTournamentString() + profile.emailId);
		}
		
		boolean opponentSuccess = false;
		boolean tournaments = false;
		if(oppTournament != null){
			LogUtil.i("Current tourny data, before update in opponent: " + oppTournament);
			
			Array<String> fields = new Array<String>();
			fields.add("played");
			
			if(TournamentRound.FINAL == oppTournament.currentRound){
				fields.add("finals");
			}
			
			else if(TournamentRound.SEMIFINAL == oppTournament.currentRound){
				fields.add("semifinals");
			}
			
			else if(TournamentRound.QUARTERFINAL == oppTournament.currentRound){
				fields.add("quarterfinals");
			}
			
			boolean updated = JedisService.incrFieldsTournament(Tools.getTournamentString() + profile.emailId, fields);
						
			//Opponent lost the match.
			if(oppTournament.draw != null){
				oppTournament.draw.clear();
			}
			
			//Remove me from the game.
			oppTournament.currentRound = TournamentRound.NO_START;																		
			
			LogUtil.i("***** OPPONENT TOURNAMENT *****");
			LogUtil.i(oppTournament);
			
			opponentSuccess = JedisService.updateDrawRoundTournament(oppTournament, Tools.getTournamentString() + profile.emailId);
			LogUtil.i("TOURNAMENT saved: " + opponentSuccess);
			tournaments = opponentSuccess && updated;
		}else{
			LogUtil.i("TOURNAMENT opp data WAS NULL, ERROR!!!");
		}
		
		return tournaments;
	}
	
	/**
	 * LocalCache.ranksUpdated goes false here and true only at the end of the thread, so other
	 * code can poll it for completion.
	 */
	public static void doTournamentRankings(Match pMatch){
		LogUtil.i("doTournamentRankings()");
		
		//Check that match wasnt too short.
		if(pMatch.isMatchTooShort()){
			LogUtil.i("Match was too short. Avoid rankings.");
			return;
		}
				
		LocalCache.ranksUpdated = false;
		
		new Thread(){
			@Override
			public void run() {	
				
				boolean won = pMatch.checkIfUserWon();

				// played grows for every counted match. points and won grow only on a win, by the
				// win-list total.
				LocalCache.prizeTourny.played++;
				
				if(won){
					ArrayList<Point> pointsWin = new ArrayList<Point>();
					ArrayList<Point> pointsLoss = new ArrayList<Point>();
					
					RankingUtils.calculatePlayerMatchPoints(pMatch, pointsWin, pointsLoss);
					int pts = RankingUtils.getTotalPoints(pointsWin);
					
					LocalCache.prizeTourny.points += pts;
					LocalCache.prizeTourny.won++;
					
					//Save the points in Redis for the Ranking.					
					LogUtil.i("Tournament Prize points : " + pts);						
					
					// Win points go to a "quarantine" sorted set, keyed by the prize tournament's
					// email rather than the match user's email.
					JedisService.zincrby("prize_tourny_ranking_quarantine", pts, LocalCache.prizeTourny.email);
					
					//Actualize Prize Tournament Ranking 
					LogUtil.i("Tournament Prize Rankings updated!");				
				}
				
				// The prize tournament is saved after every counted match, win or loss, so the
				// played count is always written.
				boolean saved = JedisService.savePrizeTourny(LocalCache.prizeTourny);
				LogUtil.i("Prize tourny saved: " + saved);
				
				LocalCache.ranksUpdated = true;
			}						
			
		}.start();	
		
	}

	/********************************************************************************************
	 ********************************************************************************************
	 ********************************** NATIONAL Rankings *************************************** 
	 ******************************************************************************************** 
	 ******************************************************************************************** */
	private static void doNationalRankings(Match match){
		// Unlike the other modes, "too short" here means both players still have 0 points.
		User opponent = match.getOpponent();
		User user = match.getUser();
		
		if(user.points == 0 && opponent.points == 0){
			LogUtil.i("Match was too short. Avoid rankings.");
			return;
		}
		
		ArrayList<Point> pointsWin = new ArrayList<Point>();
		ArrayList<Point> pointsLoss = new ArrayList<Point>();
		
		calculatePlayerMatchPoints(match, pointsWin, pointsLoss);
		
		int totalPointsWon = RankingUtils.getTotalPoints(pointsWin);
		LogUtil.i("**Total winner points: " + totalPointsWon);
		
		int totalPointsLost = RankingUtils.getTotalPoints(pointsLoss);
		LogUtil.i("**Total loser points: " + totalPointsLost);
		
		// The region change is the winner total on a win, and the loser total on a loss. An
		// abandoned match makes the loser total negative (-110 for a 30-point match).
		int regionRanking = 0;
		boolean won = match.checkIfUserWon();
		if(won){
			regionRanking = totalPointsWon;			
		}else{
			regionRanking = totalPointsLost;
		}								
				
		user.profile.singleTotalPlayed++;				
		opponent.profile.singleTotalPlayed++;
		
		// On a loss, the opponent gains the winner total as tourPoints and one more win. Only the
		// opponent goes to DatabaseService, while the user's profile is saved locally and in
		// Redis.
		if(won){
			user.profile.singleTotalWon++;			
		}else{
			opponent.tourPoints += totalPointsWon;
			opponent.profile.singleTotalWon++;			
		}				
		
		addLocalPointsToRegion(match, regionRanking);
		
		DatabaseService.updatePlayer(opponent);
		user.profile.saveLocal();
		user.profile.saveInRedis();
	}

	/***********************************************************************************************
	 ** MULTIPLAYER
	 ***********************************************************************************************/
	private static void doMultiplayerRankings(Match match){
		// Only the REDIS connection mode changes multiplayer rankings. Group play and Bluetooth
		// only log.
		switch (LocalCache.connectionMode) {
		case GROUP_PLAY:
			LogUtil.i("Mode is Group Play. Ignore rankings.");
			break;
		case BLUETOOTH:
			LogUtil.i("Mode is Bluetooth. Ignore rankings.");
			break;
		case REDIS:
		
			ArrayList<Point> pointsWin = new ArrayList<Point>();
			ArrayList<Point> pointsLoss = new ArrayList<Point>();
					
			//Check that match wasnt too short.
			if(match.isMatchTooShort()){
				LogUtil.i("Match was too short. Avoid rankings.");
				return;
			}
			
			final User user = match.getUser();
			
			calculatePlayerMatchPoints(match, pointsWin, pointsLoss);			
			
			boolean won = match.checkIfUserWon();
			LogUtil.i("I WON: " + won);
			
			int winnerPoints = RankingUtils.getTotalPoints(pointsWin);
			LogUtil.i("Total winner points: " + winnerPoints);
			
			int loserPoints = RankingUtils.getTotalPoints(pointsLoss);
			LogUtil.i("Total loser points: " + loserPoints);
			
			// On a loss the loser total is used. It can be negative after an abandonment, which
			// lowers multiplayerTotalPts, clamped at 0 below.
			int totalPoints = winnerPoints;
			if(!won){
				totalPoints = loserPoints;
			}															
			
			user.profile.multiplayerTotalPlayed++;
			user.profile.multiplayerTotalPts += totalPoints;
												
			if(won){
				user.profile.multiplayerTotalWon++;
			}	
			if(match.userAbandoned){
				user.profile.multiplayerAbandoned++;
			}
			
			if(user.profile.multiplayerTotalPts < 0){
				user.profile.multiplayerTotalPts = 0; 
			}
			
			user.profile.saveLocal();
			user.profile.saveInRedis();		
			
			LogUtil.i("Total points won: " + totalPoints);
			
			final int totalPts = totalPoints;
			
			new Thread(){
				public void run() {
					try{
						// "ranking" is set to the clamped cumulative total, while "weekly_ranking"
						// is incremented by this match's amount, which is not clamped and can be
						// negative.
						JedisService.zadd("ranking", user.profile.multiplayerTotalPts, user.profile.emailId);						
						JedisService.zincrby("weekly_ranking", totalPts, user.profile.emailId);
						LogUtil.i("Rankings updated!");						
					}catch(Exception e){
						LogUtil.e(e);
					}
				};
			}.start();
			
			break;
		}
	}
	
	/**
	 * Applies one Glicko-2 rating period in which the current user is always recorded as beating
	 * the opponent. The user's new rating is always saved and ranked. The opponent's is saved only
	 * when penalizeOpp is set.
	 */
	protected static void updateGlicko(Match match){
		//Manage new ratings
		LogUtil.i("********** updateGlicko() ***********");
		LogUtil.i("********** updateGlicko() ***********");
		LogUtil.i("********** updateGlicko() ***********");

		RatingCalculator calculator = new RatingCalculator(0.06, 0.5);
		
		// Create a rating period to store the results 
		RatingPeriodResults results = new RatingPeriodResults();
																
		ProfileExtraData currentUserExtraData = JedisService.getProfileExtraData("profiles_extra_" + match.getUser().profile.emailId);
		ProfileExtraData opponentUserExtraData = JedisService.getProfileExtraData("profiles_extra_" + match.getOpponent().profile.emailId);
		
		// A missing record starts at rating 1100, deviation 350, volatility 0.06. A stored
		// deviation of 0 gets the same deviation and volatility reset.
		if(currentUserExtraData == null){
			currentUserExtraData = new ProfileExtraData();
			currentUserExtraData.pointsFragata = 0;
			currentUserExtraData.partner = -1;
			currentUserExtraData.glicko = 1100;
			currentUserExtraData.deviation = 350;
			currentUserExtraData.volatility = 0.06;
		}else if(currentUserExtraData.deviation == 0){
			currentUserExtraData.deviation = 350;
			currentUserExtraData.volatility = 0.06;
		}
		
		if(opponentUserExtraData == null){
			opponentUserExtraData = new ProfileExtraData();
			opponentUserExtraData.pointsFragata = 0;
			opponentUserExtraData.partner = -1;
			opponentUserExtraData.glicko = 1100;
			opponentUserExtraData.deviation = 350;
			opponentUserExtraData.volatility = 0.06;
		}else{
			if(opponentUserExtraData.glicko == 0){
				opponentUserExtraData.glicko = 1100;
			}
			
			opponentUserExtraData.deviation = 350;
			opponentUserExtraData.volatility = 0.06;
		}		
		
		Rating currentUserRating = new Rating(match.getUser().profile.emailId, calculator);
		Rating opponentUserRating = new Rating(match.getOpponent().profile.emailId, calculator);
		
		currentUserRating.setRating(currentUserExtraData.glicko);
		currentUserRating.setRatingDeviation(currentUserExtraData.deviation);
		currentUserRating.setVolatility(currentUserExtraData.volatility);
		
		opponentUserRating.setRating(opponentUserExtraData.glicko);
		opponentUserRating.setRatingDeviation(opponentUserExtraData.deviation);
		opponentUserRating.setVolatility(opponentUserExtraData.volatility);
				
		//Winner first, loser second
		results.addResult(currentUserRating, opponentUserRating);
		
		// Update your ratings after the rating period has ended 
		calculator.updateRatings(results);

		LogUtil.i("Multi OLD Glicko Winner Rating: " + currentUserExtraData.glicko);
		LogUtil.i("Multi NEW Glicko Winner Rating: " + currentUserRating.getRating());
		LogUtil.i("Multi OLD Glicko Loser Rating: " + opponentUserExtraData.glicko);
		LogUtil.i("Multi NEW Glicko Loser Rating: " + opponentUserRating.getRating());
		
		// Rating and deviation are truncated to int when stored. Volatility keeps its double
		// value.
		currentUserExtraData.glicko = (int) currentUserRating.getRating();
		currentUserExtraData.deviation = (int) currentUserRating.getRatingDeviation();
		currentUserExtraData.volatility = currentUserRating.getVolatility();
		
		opponentUserExtraData.glicko = (int) opponentUserRating.getRating();
		opponentUserExtraData.deviation = (int) opponentUserRating.getRatingDeviation();
		opponentUserExtraData.volatility = opponentUserRating.getVolatility();		
		
		JedisService.saveProfileExtraData(currentUserExtraData, "profiles_extra_" + match.getUser().profile.emailId);
		
		if(match.penalizeOpp){
			JedisService.saveProfileExtraData(opponentUserExtraData, "profiles_extra_" + match.getOpponent().profile.emailId);
		}
		
		JedisService.zadd("glicko_ranking", currentUserExtraData.glicko, match.getUser().profile.emailId);
		if(match.penalizeOpp){
			JedisService.zadd("glicko_ranking", opponentUserExtraData.glicko, match.getOpponent().profile.emailId);	
		}		
	}

	
	/***********************************************************************************************
	 ** CALCULATE POINTS
	 ***********************************************************************************************/
	public static void calculatePlayerMatchPoints(Match match, ArrayList<Point> pointsWin, ArrayList<Point> pointsLoss) {
		// Fills the caller's two lists for one match and adds the user's side to match.userPoints.
		// Both scores are first capped at the target, which changes the User objects. Example for
		// a 30-point match where the winner has 30 and the loser 10, with one envido lie and no
		// abandonment, outside tour and Redis modes: the win list is 30 current + 15 completed +
		// 30 duerme afuera + 2 envido + 30 won = 107, and the loss list is 10 + 15 = 25.
		User opponent = match.getOpponent();
		User user = match.getUser();
		
		//Set points back to 15 or 30 if he has more.Security
		if(user.points > match.totalPoints){
			user.points = match.totalPoints;
		}
		
		if(opponent.points > match.totalPoints){
			opponent.points = match.totalPoints;
		}		
		
		boolean won = match.checkIfUserWon();
		// The roles are chosen from the user's point of view: the opponent is the winner unless
		// the user won.
		User winner = opponent;
		User loser = user;
		if (won) {
			winner = user;
			loser = opponent;
		}		

		LogUtil.i("Winner is: " + winner.profile.name);
		if (winner.points > 0) {			
			pointsWin.add(new Point(PointType.CURRENT_POINTS, winner.points));
		}
		
		// The loser always gets a CURRENT_POINTS entry, even when the value is 0. The winner's
		// entry is added only when positive.
		pointsLoss.add(new Point(PointType.CURRENT_POINTS, loser.points));		

		//Check if he completed the game.
		if(winner.points == match.totalPoints){
			pointsWin.add(new Point(PointType.COMPLETED_GAME, match.totalPoints / 2));
			pointsLoss.add(new Point(PointType.COMPLETED_GAME, match.totalPoints / 2));
		}
		
		if(match.totalPoints == 30){
			if(loser.points < 15){
				pointsWin.add(new Point(PointType.DUERME_AFUERA, match.totalPoints));
			}
		}			
		
		//Check if he lied in envido..
		int envidoLies = 0;
		// Envido lies are weighted 2, 4 and 6 by bet type. Truco lies below are worth 5 each.
		envidoLies += winner.totalEnvidoLies * 2;
		envidoLies += winner.totalRealEnvidoLies * 4;
		envidoLies += winner.totalFaltaEnvidoLies * 6;
		if(envidoLies > 0){
			pointsWin.add(new Point(PointType.ENVIDO_LIES, envidoLies));
		}
		
		//Check if he lied in truco.
		if(winner.totalTrucoLies > 0){
			pointsWin.add(new Point(PointType.TRUCO_LIES, winner.totalTrucoLies * 5));
		}
		
		//Check if he has ranking higher than mine
		if(Tools.isNationalTour(match.mode) || Tools.is2vs2Tour(match.mode)){
			int myRanking = getRegionRank(match.region);
			
			// In tour modes the opponent must be a CPU instance. A lower rank number is better, so
			// the bonus goes to a win against someone placed above the user in the region.
			CPU cpu = (CPU) opponent;
			if(won){
				if(cpu.tourRanking < myRanking){
					pointsWin.add(new Point(PointType.BETTER_RANKING, match.totalPoints));
				}
			}
		}

		//If he won, add points.
		pointsWin.add(new Point(PointType.WON, match.totalPoints));
				
		//Check if he won and we werent 0
		if(loser.points == 0 && winner.points == match.totalPoints && !Mode.MULTIPLAYER.equals(match.mode)){
			pointsWin.add(new Point(PointType.ZAPATERO, match.totalPoints * 2));
		}
				
		if(Tools.isRedis(match.mode))
			if(winner.points == match.totalPoints){
				LogUtil.i("Add extra points for finishing and winning the match in Multiplayer.");
				pointsWin.add(new Point(PointType.MULTIPLAYER_MODE, match.totalPoints));
			}
		
		//If anyone abandoned the match.
		if(match.userAbandoned || match.opponentAbandoned){
			LogUtil.i("Someone has abandoned, he doesn't win any points. In fact, he loses points.");
			pointsLoss.clear();
			pointsLoss.add(new Point(PointType.CURRENT_POINTS, getAbandonedPoints(match) * -1));
		}
		
		// Only the user's side is stored. Because values add up by type, calling this twice on the
		// same match doubles the entries already in match.userPoints.
		if(match.checkIfUserWon()){
			addFinalPointsToMatch(match, pointsWin);
		}else{
			addFinalPointsToMatch(match, pointsLoss);
		}		
	}
	
	/**
	 * Merges by point type. An existing entry of the same type gets the value added. Otherwise the
	 * Point object itself is appended, so the caller's list and match.userPoints then share it.
	 */
	private static void addFinalPointsToMatch(Match match, ArrayList<Point> finalPoints){
		if(match.userPoints == null){
			match.userPoints = new ArrayList<Point>();
		}
		
		for(Point p : finalPoints){
			Point matchPoint = findPoint(match.userPoints, p);
			if(matchPoint == null){
				match.userPoints.add(p);
			}else{
				matchPoint.value += p.value;
			}
		}
		
		LogUtil.i("*******************");
		LogUtil.i("Total user points: " + match.userPoints);
		LogUtil.i("*******************");
	}
	
	private static Point findPoint(ArrayList<Point> points, Point point){
		// Returns the first entry with an equal type, or null when none matches.
		Point result = null;
		for(Point p : points){
			if(p.type.equals(point.type)){
				result = p;
				break;
			}
		}
		
		return result;
	}
	
	/***********************************************************************************************
	 ** GET TOTAL POINTS
	 ***********************************************************************************************/
	public static int getTotalPoints(ArrayList<Point> points){
		// Plain sum that logs each point. An empty list gives 0, and negative abandonment
		// penalties reduce the total.
		int total = 0;
		
		for(Point p : points){
			total += p.value;
			LogUtil.i(p);
		}
		
		return total;
	}
	
	/***********************************************************************************************
	 ** GET PUNISHED POINT VALUE FOR ABANDONING A MATCH
	 ***********************************************************************************************/	
	public static int getAbandonedPoints(Match match){
		return (match.totalPoints * 2) + BASE_ABANDONED_POINTS;
	}
	
	/***********************************************************************************************
	 ** ADD POINTS TO FRAGATA RANKING
	 ***********************************************************************************************/
	public static void addPointsToFragata(final Profile profile, final int pts){
		//Save the points in preferences locally
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		int points = prefs.getInteger("prefs_points_fragata", 0);
		points += pts;
		
		if(points < 0){
			points = 0;
		}
		
		prefs.putInteger("prefs_points_fragata", points);
		prefs.flush();
		
		//Update fragata points in Redis
		new Thread(){
			public void run() {
				try{
					String keys = "profiles_extra_" + profile.emailId;
					ProfileExtraData currentUserExtraData = JedisService.getProfileExtraData(keys);
					// With no Redis record nothing is written there. Any exception in this thread
					// is caught and dropped.
					if(currentUserExtraData != null){
						LogUtil.i("**currentUserExtraData BEFORE, fragata points: " + currentUserExtraData.pointsFragata);
						currentUserExtraData.pointsFragata += pts;
						
						if(currentUserExtraData.pointsFragata < 0){
							currentUserExtraData.pointsFragata = 0;
						}
						
						JedisService.saveProfileExtraData(currentUserExtraData, keys);
						
						currentUserExtraData = JedisService.getProfileExtraData(keys);
						if(currentUserExtraData != null){
							LogUtil.i("**currentUserExtraData AFTER, fragata points: " + currentUserExtraData.pointsFragata);	
						}
					}
				}catch(Exception e){
					
				}
			};
		}.start();
	}
	
	/***********************************************************************************************
	 ** ADD POINTS TO REGION RANKING
	 ***********************************************************************************************/
	public static void addLocalPointsToRegion(Match match, final int points){
		// Changes only the in-memory profile, and regions missing from the switch are left
		// unchanged. Callers must save the profile afterwards.
		User user = match.getUser();
		
		//Add points to the user's region, never below 0.
		switch(match.region){
		case BUENOS_AIRES:			
			user.profile.ptsBuenosAires += points;
			
			if(user.profile.ptsBuenosAires < 0){
				user.profile.ptsBuenosAires = 0;
			}			
			break;
		case CUYO:
			user.profile.ptsCuyo += points;
			
			if(user.profile.ptsCuyo < 0){
				user.profile.ptsCuyo = 0;
			}						
			break;
		case PATAGONIA:
			user.profile.ptsPatagonia += points;
			
			if(user.profile.ptsPatagonia < 0){
				user.profile.ptsPatagonia = 0;
			}					
			break;
		case MESOPOTAMIA:
			user.profile.ptsMesopotamia += points;
			
			if(user.profile.ptsMesopotamia < 0){
				user.profile.ptsMesopotamia = 0;
			}					
			break;
		case NORTE:
			user.profile.ptsNorte += points;
			
			if(user.profile.ptsNorte < 0){
				user.profile.ptsNorte = 0;
			}						
			break;
		case MALVINAS:
			user.profile.ptsMalvinas += points;
			
			if(user.profile.ptsMalvinas < 0){
				user.profile.ptsMalvinas = 0;
			}						
			break;
		}		
	}
	
	/***********************************************************************************************
	 ** GET REGION POINTS
	 ***********************************************************************************************/
	public static int getRegionPoints(Profile profile, RegionEnum re){
		// Gives 0 for a null profile or a region missing from the switch.
		if(profile == null){
			return 0;
		}
		
		switch(re){
		case BUENOS_AIRES:
			return profile.ptsBuenosAires;
		case CUYO:
			return profile.ptsCuyo;
		case PATAGONIA:
			return profile.ptsPatagonia;
		case MESOPOTAMIA:
			return profile.ptsMesopotamia;
		case NORTE:
			return profile.ptsNorte;
		case MALVINAS:
			return profile.ptsMalvinas;
		}
		
		return 0;
	}
	
	/***********************************************************************************************
	 ** GET USER RANK
	 ***********************************************************************************************/	
	public static int getUserRank(ArrayList<CPU> users, String username){
		// 1-based position of the first entry whose email matches. When there is no match, or an
		// exception occurs while scanning, it returns the list size, ranking the player last.
		try{
			int x = 0;
			for(CPU user : users){
				x++;
				if(user.profile.emailId.equals(username)){
					return x;
				}
			}
		}catch(Exception e){}
		
		return users.size();
	}
		
	public static int getPlayerRank(ArrayList<CPU> users,int id){
		// Same 1-based search by numeric id. When there is no match it gives the list size.
		int x = 0;
		for(CPU user: users){
			x++;
			if(user.id == id){
				return x;
			}
		}
		
		return users.size();
	}
	
	/***********************************************************************************************
	 ** GET USER RANK IN REGION
	 ***********************************************************************************************/	
	public static int getUserRank(RegionEnum re){
		// Null entries are skipped and not counted. The result is the 1-based position of the
		// first real user, or the full list size (nulls included) when none is found.
		ArrayList<CPU> users = DatabaseService.getPlayersByRegionWithMe(re);
		
		int x = 0;
		for(CPU user : users){
			if(user == null){
				continue;
			}
			
			x++;
			if(user.isRealUser()){
				return x;
			}
		}
		
		return users.size();
	}
	
	/***********************************************************************************************
	 ** GET REGION RANK
	 ***********************************************************************************************/	
	public static int getRegionRank(RegionEnum re){
		// Adds a CPU wrapper for the stored profile, holding its points in this region, to the
		// loaded players. It then sorts by points and returns the wrapper's 1-based position. The
		// list from DatabaseService is changed by the add.
		final ArrayList<CPU> cpus = DatabaseService.getPlayersByRegion(re);
		CPU user = new CPU();
		user.profile = Profile.getProfile();
		user.tourPoints = getRegionPoints(user.profile, re);			
		
		cpus.add(user);		
		
		Collections.sort(cpus, User.getComparator(User.SortParameter.POINTS));
		final int pos = getUserRank(cpus, user.profile.emailId);
		
		return pos;		
	}
	
	/***********************************************************************************************
	 ** GET REGION RANK
	 ***********************************************************************************************/	
	public static int getRegionRank(RegionEnum re, Profile profile){
		// Same as above for a given profile. The profile must not be null, because its email is
		// read for the lookup.
		final ArrayList<CPU> cpus = DatabaseService.getPlayersByRegion(re);
		CPU user = new CPU();
		user.profile = profile;
		user.tourPoints = getRegionPoints(user.profile, re);			
		
		cpus.add(user);		
		
		Collections.sort(cpus, User.getComparator(User.SortParameter.POINTS));
		final int pos = getUserRank(cpus, profile.emailId);
		
		return pos;		
	}
	
	/***********************************************************************************************
	 ** GET FRAGATA POINTS
	 ***********************************************************************************************/	
	public static int getFragataPoints(){
		
		// Reads the locally stored fragata total that addPointsToFragata keeps.
		return Tools.getPreferenceInt("prefs_points_fragata");
	}
	
	/***********************************************************************************************
	 ** GET FRAGATA RANK
	 ***********************************************************************************************/	
	public static int getFragataRank(){
		// Ranks the user's pair among all pairs. With no partner found it returns the total pair
		// count.
		ArrayList<Pair> pairs = DatabaseService.getAllPairs();		
		
		CPU cpu = new CPU();
		cpu.profile = Profile.getProfile();
		
		//Search for partner.
		User partner = getPartner();		
		if(partner == null){
			return pairs.size();
		}
		
		Pair currentRank = new Pair();
		currentRank.playerOne = cpu;
		currentRank.playerTwo = partner;
		// The current pair's points come from local preferences. Every stored pair that contains
		// the partner is dropped before this pair is added, so the pair is not counted twice.
		currentRank.points = getFragataPoints();
		
		//Remove from pairs
		ArrayList<Pair> pairsRemoved = removePair(partner, pairs);		
		
		//Add current pair to rank.
		pairsRemoved.add(currentRank);
				
		//Setup points for Pairs
		DatabaseService.setupPairsPoints(pairsRemoved);
		
		//Sort by points.
		Collections.sort(pairsRemoved);
		
		//Return pair rank.
		int rank = getFragataRank(pairsRemoved);
		
		return rank;
	}
	
	private static User getPartner(){
		Preferences preferences = Gdx.app.getPreferences("PREFS_TRUCO");
		// -1 is the default when no partner was ever saved.
		int partner = preferences.getInteger("prefs_2vs2_partner", -1);
		return DatabaseService.getPlayer(partner);
	}
	
	/**
	 * 1-based position of the first pair whose first player is the real user. Unlike the other
	 * rank helpers, it returns 0 when none is found.
	 */
	public static int getFragataRank(ArrayList<Pair> pairs){
		int x = 0;
		for(Pair pair: pairs){
			x++;
			if(pair.playerOne.isRealUser()){
				return x;
			}
		}
		
		return 0;
	}
	
	/**
	 * Builds a new list without any pair that has the partner in either slot. The input list is
	 * not modified.
	 */
	public static ArrayList<Pair> removePair(User partner, ArrayList<Pair> pairs){
		ArrayList<Pair> ranks = new ArrayList<Pair>();
		for(Pair pair : pairs){
			if(pair.playerOne.id == partner.id || pair.playerTwo.id == partner.id){
				LogUtil.i("Removed: " + pair);
				continue;
			}
									
			ranks.add(pair);
		}
		
		return ranks;
	}
}
