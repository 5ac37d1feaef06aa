/*
 * Wraps a Music object and remembers the last volume set, so the volume can be read back.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.audio.Music;

public class FadeMusic {

	private Music mMusic;
	private float mVolume = 1;
	
	public FadeMusic(Music music){
		this.mMusic = music;
	}
	
	public void setVolume(float volume){
		this.mVolume = volume;
		mMusic.setVolume(volume);
	}
	
	public float getVolume(){
		// Returns 1 until setVolume is first called.
		return mVolume;
	}
	
	public void play(){
		mMusic.play();
		
	}
	
	public void pause(){
		mMusic.pause();
	}
}
