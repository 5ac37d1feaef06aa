/*
 * Sets up a match against the CPU from the intent extras and the saved preferences, then starts
 * it. Sounds and world tour mode go both to TrucoView and to the Game it holds, while flor goes to
 * the Game only. The ranking database supplies the user and the rival, and it is closed before
 * play. The Game is dealt again once every option is set, and the main menu is loaded last.
 * Back-key and destroy events are passed on to the view.
 */
package com.lordalin.trucolite.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lordalin.trucolite.adapters.ImageAdapter;
import com.lordalin.trucolite.adapters.PlayerDbAdapter;
import com.lordalin.trucolite.model.CpuPlayer;
import com.lordalin.trucolite.model.Game;
import com.lordalin.trucolite.model.Player;
import com.lordalin.trucolite.utils.TalkUtils;
import com.lordalin.trucolite.views.TrucoView;

import java.util.ArrayList;
import java.util.Random;

/**
 * A match against the CPU: an exhibition against a random player of the ranking, or a world tour
 * match against the one chosen ("playerParam", ranked "cpuRankParam").
 */
public class TrucoActivity extends Activity {
	private TrucoView trucoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The CPU's lines name the suits through these resources.
		TalkUtils.setResources(getResources());
		setContentView(R.layout.truco);
		SharedPreferences prefs = getSharedPreferences("TrucoPrefs", 0);
		// The starting intent must carry extras; worldTour, isNumberOne, playerParam and
		// cpuRankParam are read from them, with false or 0 for a missing key.
		Bundle extras = getIntent().getExtras();
		boolean worldTour = extras.getBoolean("worldTour");
		boolean withSounds = prefs.getBoolean("withSounds", true);

		trucoView = (TrucoView) findViewById(R.id.TrucoView);
		trucoView.setActivity(this);
		trucoView.setWithSounds(withSounds);
		trucoView.setWorldTourMode(worldTour);
		int backpos = prefs.getInt("backpos", 0);
		// backpos is the index chosen in ImageAdapter, whose item is a drawable id, so 0 gives the
		// first background in its array.
		trucoView.setBackgroundResource((Integer) new ImageAdapter(this).getItem(backpos));

		Game game = trucoView.getGame();
		game.setWorldTourMode(worldTour);
		game.setNumberOneWithWin(extras.getBoolean("isNumberOne"));
		game.setWithSounds(withSounds);
		game.setWithFlor(prefs.getBoolean("withFlor", false));

		PlayerDbAdapter dbAdapter = new PlayerDbAdapter(this);
		dbAdapter.open();
		trucoView.updateUser(dbAdapter.fetchUser());
		CpuPlayer cpu;
		if (worldTour) {
			// fetchPlayer builds every row as a CpuPlayer, so this cast holds for the chosen id.
			cpu = (CpuPlayer) dbAdapter.fetchPlayer(extras.getLong("playerParam"));
			game.setCpuRank(extras.getInt("cpuRankParam"));
		} else {
			// Exhibition: any ranked player except the user, picked uniformly; nextInt needs at
			// least one such row.
			ArrayList<Player> rivals = new ArrayList<Player>();
			for (Player player : dbAdapter.fetchAllPlayers()) {
				if (!player.isUser()) {
					rivals.add(player);
				}
			}
			cpu = (CpuPlayer) rivals.get(new Random().nextInt(rivals.size()));
		}
		dbAdapter.close();
		trucoView.updateCpu(cpu);
		game.getPlayerOne().setName(prefs.getString("playerName", "Player"));
		// The face is the drawable named by the player's img, looked up in the app's package.
		trucoView.setBitmapFace(BitmapFactory.decodeResource(getResources(), getResources()
				.getIdentifier(cpu.getImg(), "drawable", "com.lordalin.trucolite.activities")));

		// The view dealt before flor was set: deal again with the match's options.
		game.initMatch(game.getPlayerOne(), game.getPlayerTwo());
		trucoView.getMenuEngine().loadMainMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While it has the focus the view hears the key itself, before the activity does.
		if (keyCode == KeyEvent.KEYCODE_BACK && !trucoView.isFocused()) {
			return trucoView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The view is stopped before its resources are released, and only then does the activity
		// finish.
		trucoView.stopAll();
		trucoView.releaseResources();
		super.onDestroy();
	}
}
