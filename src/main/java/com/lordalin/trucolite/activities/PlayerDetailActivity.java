/*
 * Shows one player's photo, name, rank, wins, losses, description and rank points, loaded from the
 * database by the id in the intent, along with the CPU and user ranks passed with it. A single
 * button either challenges that player or, on the user's own entry, resets the tour data after a
 * confirmation dialog. A challenge starts TrucoActivity for a result with the player id, a tour
 * flag, the CPU rank and whether a win would make the user number one. onActivityResult maps the
 * match results to codes for the calling screen and closes this one. Music is paused on pause
 * unless Back was pressed.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.utils.GameUtils;
import com.lordalin.trucolite.utils.MusicManager;
import com.lordalin.trucolite.utils.TrucoUtils;

public class PlayerDetailActivity extends Activity {
	private PlayerDbAdapter playerAdapter;
	private Player player;
	private SharedPreferences prefs;
	private AlertDialog.Builder builder;
	/**
	 * willPlay gates both the button click and the dialog's start action; isNumberOneWithWin is
	 * computed once in onCreate.
	 */
	private boolean willPlay, continueMusic, soundOn, isNumberOneWithWin;
	private int userRank, cpuRank;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("TrucoPrefs", 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playerdetail);
		AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		boolean withSounds = prefs.getBoolean("withSounds", true);
		if (withSounds && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			soundOn = true;
		}
		// Extras must hold playerParam as a Long and both ranks as Integers; a missing or
		// differently typed value makes these casts throw.
		long id = (Long) getIntent().getExtras().get("playerParam");
		cpuRank = (Integer) getIntent().getExtras().get("cpuRankParam");
		userRank = (Integer) getIntent().getExtras().get("userRankParam");
		playerAdapter = new PlayerDbAdapter(this);
		playerAdapter.open();
		// The adapter is opened only around each query; the reset dialog and checkIfIsNumberOne
		// reopen it later.
		player = playerAdapter.fetchPlayer(id);
		playerAdapter.close();

		Button challengeButton = (Button) findViewById(R.id.DetailChallengeButton);
		ImageView detailImg = (ImageView) findViewById(R.id.DetailImg);
		// getIdentifier maps the player's image name to a drawable id in the app package,
		// returning 0 when there is no match.
		int imgId = getResources().getIdentifier(player.getImg(), "drawable",
				"com.lordalin.trucolite.activities");
		Bitmap bitmap = null;

		if (player.isUser()) {
			String playerPath = prefs.getString("avatarFilePath", "");
			try {
				// A failed avatar load leaves bitmap null, and the face_user drawable is shown
				// below instead.
				bitmap = TrucoUtils.createBitmapResized(playerPath);
			} catch (Exception e) {
			}
		} else {
			bitmap = BitmapFactory.decodeResource(getResources(), imgId);
		}

		builder = new AlertDialog.Builder(this);
		String warning = "";
		// Only players up to three positions above the user can be challenged,
		// unless the user is number one
		if (userRank - 1 == cpuRank || userRank - 2 == cpuRank || userRank - 3 == cpuRank
				|| userRank == 1) {
			// Example: with userRank 7, only cpuRank 4, 5 or 6 passes, while 3 or 8 does not; with
			// userRank 1, any player passes.
			warning = getResources().getString(R.string.tourWarning);
			willPlay = true;
		} else {
			willPlay = false;
			// Disabled challenges keep an empty warning and a button that does nothing when
			// clicked.
			challengeButton.setEnabled(false);
		}

		isNumberOneWithWin = checkIfIsNumberOne(userRank);

		if (player.isUser()) {
			// If the user wants to reset the progress
			challengeButton.setEnabled(true);
			// On the user's own entry cpuRank equals userRank, so the rank check above fails
			// unless the user is first, and the button has to be enabled here.
			builder.setTitle(getResources().getString(R.string.initTourTitle));
			builder.setIcon(R.drawable.info);
			builder.setMessage(getResources().getString(R.string.initTourMge));
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							playerAdapter.open();
							playerAdapter.initializeDb();
							playerAdapter.close();
							Intent resultIntent = new Intent();
							// Result 144 tells the caller that the tour data was reset.
							PlayerDetailActivity.this.setResult(144, resultIntent);
							PlayerDetailActivity.this.finish();
						}
					});

			builder.setNegativeButton(getResources().getString(R.string.cancel),
					null);
			challengeButton.setText(getResources().getString(
					R.string.btnInitialize));
			challengeButton.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.restart), null,
					null, null);

			challengeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					builder.show();
				}
			});

		} else {
			builder.setTitle(getResources().getString(R.string.challenge));
			builder.setIcon(imgId);
			builder.setMessage(warning);
			builder.setNegativeButton(getResources().getString(R.string.cancel),
					null);
			builder.setPositiveButton(getResources().getString(R.string.start),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Checked again inside the dialog as well as on the button click.
							if (willPlay) {
								Intent intent = new Intent(PlayerDetailActivity.this, TrucoActivity.class);
								intent.putExtra("playerParam", player.getId());
								intent.putExtra("worldTour", true);
								intent.putExtra("isNumberOne", isNumberOneWithWin);
								intent.putExtra("cpuRankParam", cpuRank);
								// The request code is not checked on return; onActivityResult
								// branches only on resultCode.
								startActivityForResult(intent, 100);
							}
						}
					});

			challengeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (willPlay) {
						builder.show();
					}
				}
			});
		}

		if (bitmap != null) {
			detailImg.setImageBitmap(bitmap);
		} else {
			detailImg.setImageResource(R.drawable.face_user);
		}
		TextView detailName = (TextView) findViewById(R.id.DetailName);
		if (player.isUser()) {
			// The user's name comes from preferences, defaulting to "Player", rather than from the
			// database row.
			detailName.setText(prefs.getString("playerName", "Player"));
		} else {
			detailName.setText(player.getName());
		}
		TextView detailRanking = (TextView) findViewById(R.id.DetailRanking);
		// The rank shown is the cpuRank passed in the intent, not a value read from the player
		// row.
		detailRanking.setText("#" + String.valueOf(cpuRank));
		TextView detailWins = (TextView) findViewById(R.id.DetailWins);
		detailWins.setText(String.valueOf(player.getWins()));
		TextView detailLosses = (TextView) findViewById(R.id.DetailLosses);
		detailLosses.setText(String.valueOf(player.getLosses()));
		TextView detailDescription = (TextView) findViewById(R.id.DetailDescription);
		detailDescription.setText(player.getDescription());
		TextView detailRankPoints = (TextView) findViewById(R.id.DetailRankPoints);
		detailRankPoints.setText(String.valueOf(player.getRankPoints()));
	}

	/* Check if the user would become number one with a win:
	 		-If the user rank is 1 or >2 -> false
	 		-If the rank is 2 -> true when the user rank points plus the
	 			points of this match exceed the player rank points minus them*/
	private boolean checkIfIsNumberOne(int position) {
		boolean isNumberOne = false;
		int rankPoints = 0;
		if (position == 1) {
			isNumberOne = false;
		} else {
			// Ranks above 2 still fetch the user but always return false.
			rankPoints = GameUtils.applyFormula(cpuRank);
			playerAdapter.open();
			Player user = playerAdapter.fetchUser();
			playerAdapter.close();
			if (position == 2) {
				// Example: user 100 points, shown player 130, formula 20: 100 + 20 = 120 > 130 -
				// 20 = 110, so a win would make the user number one.
				if (user.getRankPoints() + rankPoints > player.getRankPoints() - rankPoints) {
					isNumberOne = true;
				}
			}
		}
		return isNumberOne;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/*
		 * -The source will be Truco Activity -If the user lost or the user
		 * reseted the data, the previous activity should be refreshed
		 */
		if (200 == resultCode || 20 == resultCode) {
			// Codes 200 and 20 are both passed back as 200, which asks the caller to refresh; any
			// other code leaves this activity open.
			Intent returnActivity = new Intent();
			this.setResult(200, returnActivity);
			finish();
		} else if (100 == resultCode || 300 == resultCode) {
			// 300 (the tour won) goes on to the ranking, which then closes too
			Intent returnActivity = new Intent();
			this.setResult(resultCode, returnActivity);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onPause() {
		super.onPause();
		// continueMusic is set only by the Back key, so leaving by other means pauses the music.
		if (!continueMusic) {
			MusicManager.pause();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		continueMusic = false;
		evaluateMusic();
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			continueMusic = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void evaluateMusic() {
		try {
			// Unlike the menu, the music is not released when sound is off; it is only left
			// unstarted.
			if (soundOn) {
				MusicManager.start(this, 0);
			}
		} catch (Exception e) {
		}
	}
}
