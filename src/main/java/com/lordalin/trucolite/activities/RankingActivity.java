/*
 * Shows every player in ranking order from the player database and marks the user's row, which is
 * the player whose intelligence is -1. Clicking a row highlights it and opens PlayerDetailActivity
 * with that player's id and both ranks. The result code that comes back decides what happens next:
 * the list is reloaded, the screen closes, or a match between two CPU players is simulated, its
 * points are saved and it is announced in a dialog. The adapter, the click handler and the
 * simulation all share the players list and userRanking, so prepareListView must refresh both
 * after each database change. A back press keeps the music playing; any other pause stops it.
 */
package com.lordalin.trucolite.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.utils.GameUtils;
import com.lordalin.trucolite.utils.MusicManager;
import com.lordalin.trucolite.utils.TrucoUtils;

import java.util.ArrayList;
import java.util.Random;

/**
 * The ranking list of every player.
 */
public class RankingActivity extends ListActivity {

	private PlayerAdapter adapter;
	private PlayerDbAdapter playerDbAdapter;
	private SharedPreferences prefs;
	private ArrayList<Player> players;
	/**
	 * 1-based rank of the user row, or 0 when no player has intelligence -1; it is set by
	 * prepareListView.
	 */
	private int userRanking;
	private Bitmap userAvatar;
	/**
	 * The row clicked last, whose highlight is undone when the detail screen returns.
	 */
	private View row = null;
	/**
	 * True when the clicked row is a CPU player rather than the user; it decides which colour the
	 * row gets back.
	 */
	private boolean userSelected = false;
	private ListView listView;
	private String playerName;
	/**
	 * The player clicked last, passed to GameUtils when the two players of a simulated match are
	 * picked.
	 */
	private Player selectedRival;
	private AlertDialog.Builder builder;
	/**
	 * Set only here in onCreate, and only when the withSounds preference is on and the ringer is
	 * in normal mode.
	 */
	private boolean soundOn;
	/**
	 * Set by a back press so onPause leaves the music running; onResume clears it again.
	 */
	private boolean continueMusic;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("TrucoPrefs", Context.MODE_PRIVATE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.ranking);
		playerDbAdapter = new PlayerDbAdapter(this);
		listView = this.getListView();
		playerName = prefs.getString("playerName", "Player");
		// Must run before setSelection below, because getUserListPos reads the userRanking that
		// this computes.
		prepareListView();

		String filePath = prefs.getString("avatarFilePath", "");
		userAvatar = null;
		// If the load fails, userAvatar stays null and the user row shows the default face.
		try{
			userAvatar = TrucoUtils.createBitmapResized(filePath);
		}
		catch(Exception e){
		} //In case it couldn't be loaded.
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Player player = players.get(position);

				// The highlight stays until onActivityResult repaints this view with its normal
				// colour.
				v.setBackgroundColor(Color.parseColor("#FF8C00"));
				row = v;

				if (player.getIntelligence() != -1)
					userSelected = true;
				else
					userSelected = false;

				selectedRival = player;
				Intent i = new Intent(RankingActivity.this, PlayerDetailActivity.class);
				i.putExtra("playerParam", player.getId());
				// The rank is position + 1 because the list is in ranking order.
				i.putExtra("cpuRankParam", position + 1);
				i.putExtra("userRankParam", userRanking);
				// On return, onActivityResult checks the detail screen's result code, not this
				// request code.
				startActivityForResult(i, 200);
			}
		});

		// Built once and reused for every match announcement; prepareDialogMessage sets a new icon
		// each time.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.worldTourNews));
		builder.setPositiveButton(getResources().getString(R.string.ok), null);

		// Scrolls so the first visible row is three ranks above the user. For example, user rank
		// 10 gives position 6 (rank 7), so the challengeable ranks 7 to 9 appear first.
		listView.setSelection(getUserListPos());
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Shadows the prefs field but reads the same preferences file.
		SharedPreferences prefs = getSharedPreferences("TrucoPrefs", Context.MODE_PRIVATE);
		boolean soundsConf = prefs.getBoolean("withSounds", true);
		if (soundsConf){
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				soundOn = true;
		}
	}

	private void prepareListView() {
		playerDbAdapter.open();
		players = playerDbAdapter.fetchAllPlayers();
		playerDbAdapter.close();
		// Must be computed before the adapter is built, because getView reads userRanking to place
		// the challenge arrows.
		userRanking = getUserRanking();
		adapter = new PlayerAdapter(this, R.layout.row, players);
		setListAdapter(adapter);
	}

	/**
	 * Obtains the user ranking position.
	 * @return An int, with it's ranking.
	 */
	private int getUserRanking() {
		// Counts rows up to the first one with intelligence -1; if the list has no such row the
		// result is 0.
		int pos = 1;
		for (Player player : players) {
			if (player.getIntelligence() == -1)
				return pos;
			else
				pos++;
		}
		return 0;
	}

	/**
	 * Calculates the ranking for the Player parameter.
	 * @param p The player object.
	 * @return The ranking as an int.
	 */
	private int getPlayerRanking(Player p) {
		// Matches by intelligence, not by identity, so two players with the same intelligence both
		// get the position of the first one; returns 0 when none matches.
		int pos = 1;
		for (Player player : players) {
			if (player.getIntelligence() == p.getIntelligence())
				return pos;
			else
				pos++;
		}
		return 0;
	}

	/**
	 * Obtains the User starting list position, just before his/her ranking.
	 * @return An int, with the user's list position.
	 */
	private int getUserListPos() {
		// Clamped to 0 so that users ranked 1 to 4 start at the top of the list.
		int userListPos = userRanking - 4;
		userListPos = userListPos < 0 ? 0 : userListPos;
		return userListPos;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 200 triggers a simulated CPU match; any failure in it is swallowed so the list
		// still reloads.
		if(200 == resultCode){
			try{
				builder.setMessage(getMessageForDialog());
				builder.show();
			}
			catch(Exception e){
			}
			// The list is reloaded because updateRankings has just changed points in the database.
			prepareListView();
			listView.setSelection(getUserListPos());
		} 
		else if (100 == resultCode) {
			prepareListView();
			listView.setSelection(getUserListPos());
		}
		else if(resultCode == 144){
			prepareListView();
			listView.setSelection(getUserListPos());
		}
		else if(resultCode == 300){
			finish();
		}

		// Gives the clicked row back the colour getView uses: the CPU colour if a CPU was clicked,
		// otherwise the user-row colour.
		if(row!=null){
			if(userSelected)
				row.setBackgroundColor(Color.parseColor("#4F4F4F"));
			else
				row.setBackgroundColor(Color.parseColor("#DF9237"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prepares the message for the Dialog window.
	 * @return A String, with the message.
	 */
	private String getMessageForDialog() {
		// Both players are drawn with the clicked rival in mind, and their ranks are read from the
		// current list before any points change.
		Player p1 = GameUtils.getCPURandomPlayer(players, selectedRival);
		Player p2 = GameUtils.getCPURandomSecondPlayer(players, selectedRival, p1);

		int rankP1 = getPlayerRanking(p1);
		int rankP2 = getPlayerRanking(p2);

		Player winner;
		Player loser;
		int ranking;

		int rankDiff = rankP1 - rankP2;
		if(rankDiff < 0)
			rankDiff *= -1;
		// y is uniform over 0..99, so the lower-ranked player wins 39% of the time when the ranks
		// are at most 5 apart, 29% at 6 to 10, 19% at 11 to 20, 9% at 21 to 30, and never when
		// they are more than 30 apart.
		int y = new Random().nextInt(100);
		//If the difference of the rankings is less or equals to 5, and this probability
		//works out, the inferior player will win the match. And so on.
		if(((rankDiff >= 0 && rankDiff <= 5) && y > 60) ||
				((rankDiff > 5 && rankDiff <= 10) && y > 70) ||
				((rankDiff > 10 && rankDiff <= 20) && y > 80) ||
				((rankDiff > 20 && rankDiff <= 30) && y > 90)){
			// Upset branch: the player with the higher rank number wins, and ranking takes the
			// lower number, which is the loser's position.
			if(rankP1 < rankP2)
				winner = p2;
			else
				winner = p1;

			if(rankP1 < rankP2)
				loser = p1;
			else
				loser = p2;

			if(rankP1 < rankP2)
				ranking = rankP1;
			else
				ranking = rankP2;

		}
		else{
			// Expected branch: the better-ranked player wins and ranking takes the worse number,
			// again the loser's position. For example, ranks 3 and 8 with no upset give winner #3,
			// loser #8 and ranking 8.
			if(rankP1 < rankP2)
				winner = p1;
			else
				winner = p2;

			if(rankP1 < rankP2)
				loser = p2;
			else
				loser = p1;

			if(rankP1 < rankP2)
				ranking = rankP2;
			else
				ranking = rankP1;
		}

		int winnerRanking;
		int loserRanking;
		// Ranks are matched back to the players by intelligence, in the same way as
		// getPlayerRanking.
		winnerRanking = (winner.getIntelligence() == p1.getIntelligence()) ? rankP1 : rankP2;
		loserRanking = (loser.getIntelligence() == p1.getIntelligence()) ? rankP1 : rankP2;
		
		// Saves points and win/loss counts before the message is built; the Player objects in
		// memory keep their old values.
		int ptsGained = updateRankings(winner, loser, ranking);

		return prepareDialogMessage(winner, loser, ptsGained, winnerRanking, loserRanking);
	}

	/**
	 * Prepares the final message based on the winner, the loser, the points gained
	 * ranking positions.
	 * @param winner The winner.
	 * @param loser The loser.
	 * @param ptsGained The points gained as an int.
	 * @param winnerRanking The winner ranking.
	 * @param loserRanking The loser ranking.
	 * @return A String, with the message.
	 */
	private String prepareDialogMessage(Player winner, Player loser, int ptsGained, int winnerRanking, int loserRanking) {
		// Resolves the winner's image name to a drawable id, which becomes the dialog icon.
		int draw = getResources().getIdentifier(winner.getImg(), 
				"drawable", "com.lordalin.trucolite.activities");
		builder.setIcon(draw);
		String[] splittedWinner = winner.getName().split(" ");
		String msg = getResources().getString(R.string.newPoints);
		msg = msg.replace("${winner}", (winner.getName()+" (#"+winnerRanking+")"));
		msg = msg.replace("${loser}", (loser.getName()+ " (#"+loserRanking+")"));
		// The winner's first word, taken by splitting the name on single spaces.
		msg = msg.replace("${winFirstName}", splittedWinner[0]);
		// Adds the gain to the winner's old total from the unchanged Player object, which gives
		// the new total.
		msg = msg.replace("${points}", String.valueOf(winner.getRankPoints() + ptsGained));
		return msg;
	}

	/**
	 * Update the ranking points for both players and persists them.
	 * @param winner The winner.
	 * @param loser The loser.
	 * @param ranking The loser ranking position.
	 * @return An int, with the points gained.
	 */
	public int updateRankings(Player winner, Player loser, int ranking) {
		// The points depend only on the loser's position, which is passed in as ranking.
		int points = GameUtils.applyFormulaForCpu(ranking); //Using the loser position
		int oneWin = 1;
		int oneLoss = 1;
		int loserNewPoints = loser.getRankPoints() - points;
		// The loser never drops below 0, while the winner gains the full amount. For example, a
		// loser with 5 points losing 12 ends at 0.
		loserNewPoints = (loserNewPoints < 0 )? 0 : loserNewPoints;
		playerDbAdapter.open();
		// The new totals come from the Player objects' fields, not from a fresh database read.
		playerDbAdapter.updatePlayer(winner.getId(), winner.getRankPoints() + points, winner.getWins() + oneWin, winner.getLosses());
		playerDbAdapter.updatePlayer(loser.getId(), loserNewPoints, loser.getWins(), loser.getLosses() + oneLoss);
		playerDbAdapter.close();
		return points;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A back press sets continueMusic, so leaving with Back keeps the music playing.
		if (!continueMusic)
			MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		continueMusic = false;
		evaluateMusic();
	}

	private void evaluateMusic() {
		try{
			// Music restarts only if soundOn was set in onCreate; errors from MusicManager are
			// ignored.
			if(soundOn)				
				MusicManager.start(this, 0);
		}
		catch(Exception e){}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			continueMusic = true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Draws each ranking row with its rank and name, points and face image. The user row gets a
	 * detail icon, and the three CPU rows directly above the user get a challenge arrow.
	 */
	private class PlayerAdapter extends ArrayAdapter<Player> {

		private ArrayList<Player> items;

		public PlayerAdapter(Context context, int textViewResourceId, ArrayList<Player> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may be passed in, so every branch below sets both the icon and the
			// background to clear what the previous row left.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row, null);
			}
			// The user's Player is renamed in place, so the players list also holds the current
			// name.
			Player p = items.get(position);
			//The user's row shows the current player name
			if (p.getIntelligence() == -1)
				p.setName(playerName);

			// Arrows go on positions userRanking-4 to userRanking-2, that is ranks userRanking-3
			// to userRanking-1. For example, user rank 5 marks positions 1 to 3 (ranks 2 to 4). A
			// user at rank 1 gets no arrows, and when userRanking is 0 no position matches.
			ImageView challengeImage = (ImageView)v.findViewById(R.id.challengeImage);
			//CPU players just above the user can be challenged
			if ((userRanking-2 != position 
					&& userRanking-3 != position
					&& userRanking-4 != position 
					&& userRanking != 1) 
					|| p.getIntelligence() == -1){
				// CPU rows outside the challenge range get no icon; the user row gets the detail
				// icon and its own colour.
				if(p.getIntelligence() != -1){
					challengeImage.setImageBitmap(null);
					v.setBackgroundColor(Color.parseColor("#4F4F4F"));
				}
				else{
					Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.detail);
					challengeImage.setImageBitmap(bm);
					v.setBackgroundColor(Color.parseColor("#DF9237"));
				}
			}
			else{
				v.setBackgroundColor(Color.parseColor("#4F4F4F"));
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.challenge_arrow);
				challengeImage.setImageBitmap(bm);
			}
			ImageView iv = (ImageView) v.findViewById(R.id.faceImage);
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			if (iv != null) {
				if (p.getIntelligence() != -1){
					// CPU faces are looked up by image name; the user row shows the loaded avatar,
					// or the default face when there is none.
					int drawable = getResources().getIdentifier(p.getImg(), 
							"drawable", "com.lordalin.trucolite.activities");
					Bitmap bm = BitmapFactory.decodeResource(getResources(), drawable);
					iv.setImageBitmap(bm);
				}
				else{
					if(userAvatar != null)
						iv.setImageBitmap(userAvatar);
					else
						iv.setImageResource(R.drawable.face_user);
				}
			}
			if (tt != null) {
				tt.setText("#"+ (position+1) + " - " + p.getName());                            
			}
			if (bt != null) {
				bt.setText(p.getRankPoints()+" pts");
			}
			return v;
		}
	}
}
