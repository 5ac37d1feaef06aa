package com.lordalin.trucolite.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.lordalin.trucolite.activities.R;

/**
 * Plays the looping background music of the menu screens; one track at a time.
 */
public class MusicManager {
	private static MediaPlayer player;
	/**
	 * -1 means no track. Release resets it, so the next start always builds a new player.
	 */
	private static int currentMusic = -1;

	/**
	 * Starts (or resumes) the given track; nothing happens if it is already playing.
	 */
	public static void start(Context context, int music) {
		// Same track: a paused player resumes where it stopped instead of starting over.
		if (player != null && currentMusic == music) {
			if (!player.isPlaying()) {
				player.start();
			}
			return;
		}
		release();
		player = MediaPlayer.create(context, R.raw.menu_music);
		// MediaPlayer.create returns null when it fails, and currentMusic then stays -1.
		if (player == null) {
			return;
		}
		currentMusic = music;
		player.setLooping(true);
		player.start();
	}

	public static void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public static void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		currentMusic = -1;
	}
}
