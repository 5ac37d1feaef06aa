/*
 * Plays sound effects, voices and music for the whole app through one shared instance, gated by a
 * three-way sound setting that is stored in preferences and cached after the first read. Effects
 * play unless the setting is OFF, while music plays only when the requested state equals the
 * current one, and this class's own calls always request ON. Fades run on a private TweenManager,
 * so updateTween must be called every frame for fades to progress and for a fade-out to pause its
 * track. Gameplay music is a shuffled three-track playlist that initGameplayMusic must set up
 * before playGameplayMusic chains the tracks.
 */
package com.lordalin.truco.utils;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.model.FadeMusic;

public class SoundsPlayer {

    private static String PREF_STATE = "sounds_state";
    private static SoundsPlayer instance;
    /**
     * Stays null until getState or a save fills it; after that, getState no longer re-reads the
     * preferences.
     */
    private SoundsState mSoundState;
    private Music mMenuMusic;
    private Music mGameplayMusic;

    private TweenManager mTweenManager = new TweenManager();

    private Array<Integer> mPlaylist;
    private int mIndex;

    private SoundsPlayer() {
    }

    public static SoundsPlayer getInstance() {
        if (instance == null) {
            instance = new SoundsPlayer();
        }
        return instance;
    }

    public SoundsState getState() {
        if (mSoundState == null) {
            mSoundState = getStateFromPrefs();
        }
        return mSoundState;
    }

    /**
     * Defaults to ON when nothing is stored. A stored string that isn't an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    public SoundsState getStateFromPrefs() {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        String state = prefs.getString(PREF_STATE, SoundsState.ON.toString());
        return SoundsState.valueOf(state);
    }

    public void saveState(SoundsState soundState) {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        prefs.putString(PREF_STATE, soundState.toString());
        prefs.flush();
        mSoundState = soundState;
    }

    /**
     * Cycles ON to FX to OFF and back to ON, starting from the stored value rather than the cached
     * one, then stores and caches the result.
     */
    public SoundsState saveNextState() {

        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");

        SoundsState state = SoundsState.valueOf(prefs.getString(PREF_STATE, SoundsState.ON.toString()));
        if (state == SoundsState.ON) {
            state = SoundsState.FX;
        } else if (state == SoundsState.FX) {
            state = SoundsState.OFF;
        } else if (state == SoundsState.OFF) {
            state = SoundsState.ON;
        }

        prefs.putString(PREF_STATE, state.toString());
        prefs.flush();

        mSoundState = state;
        return state;
    }

    public void playSound(String s) {
        playSound(AssetsHandler.getInstance().assetManager.get("sfx/" + s + ".mp3", Sound.class));
    }

    public void playSound(String s, float volume, boolean loopable) {
        playSound(AssetsHandler.getInstance().assetManager.get("sfx/" + s + ".mp3", Sound.class), volume, loopable);
    }

    public void stopSound(String s) {
        stopSound(AssetsHandler.getInstance().assetManager.get("sfx/" + s + ".mp3", Sound.class));
    }

    public void stopSound(Sound sound) {
        stopSound(sound, SoundsState.ON);
    }

    public void playPitchedSound(Sound sound) {
        playPitchedSound(sound, SoundsState.ON, false);
    }

    public void playPitchedSound(Sound sound, boolean loopable) {
        playPitchedSound(sound, SoundsState.ON, loopable);
    }

    /**
     * Plays at full volume with pitch 1.1 and centre pan. Passing loopable as true lets it play
     * even when the setting is OFF, and any exception from play is swallowed.
     */
    public void playPitchedSound(Sound sound, SoundsState state, boolean loopable) {
        if (getState() != SoundsState.OFF || loopable) {
            try {
                sound.play(1.0f, 1.1f, 0.0f);
            } catch (Exception e) {
            }
        }
    }

    public void playSound(Sound sound, boolean loopable) {
        playSound(sound, SoundsState.ON, loopable);
    }

    public void playSound(Sound sound) {
        playSound(sound, SoundsState.ON, false);
    }

    public void playSound(Sound sound, SoundsState state) {
        playSound(sound, state, false);
    }

    public void playSound(Sound sound, SoundsState state, boolean loopable) {
        if (getState() != SoundsState.OFF || loopable) {
            try {
                sound.play();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlike the other playSound overloads, loopable here never overrides OFF. When it is set,
     * looping is turned on only for the instance id this call started.
     */
    public void playSound(Sound sound, float volume, boolean loopable) {
        if (getState() != SoundsState.OFF) {
            long id = sound.play(volume);
            if (loopable) {
                sound.setLooping(id, loopable);
            }
        }
    }

    /**
     * Stops every playing instance of the sound, but only when the setting isn't OFF.
     */
    public void stopSound(Sound sound, SoundsState state) {
        if (getState() != SoundsState.OFF) {
            try {
                sound.stop();
            } catch (Exception e) {
            }
        }
    }

    public void playMusic(Music music) {
        playMusic(music, SoundsState.ON);
    }

    /**
     * On Android, or when no menu Music exists yet, any previous instance is disposed and a new
     * one is opened from the file; on other platforms the existing instance is reused. This is a
     * separate Music object from the asset-managed one that the fade methods use.
     */
    public void playMenuMusic() {
        if (Tools.isAndroid() || mMenuMusic == null) {
            if (mMenuMusic != null) {
                mMenuMusic.dispose();
            }
            mMenuMusic = Gdx.audio.newMusic(Gdx.files.internal("mfx/menu_theme.mp3"));
        }
        playMusic(mMenuMusic);
    }

    public void playFadeMenuMusic() {
        playFadeMusic(AssetsHandler.getInstance().assetManager.get("mfx/menu_theme.mp3", Music.class));
    }

    /**
     * Depends only on the boolean voices preference, which libGDX reads as false when unset, and
     * not on the sound setting.
     */
    public void playVoice(Sound sound) {
        if (Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_voices")) {
            sound.play();
        }
    }

    /**
     * A track that is already playing is left alone, so repeated calls don't restart it.
     */
    public void playMusic(Music music, SoundsState state) {
        if (state == getState() && music != null && !music.isPlaying()) {
            LogUtil.i("Playing!");
            music.setLooping(true);
            music.play();
        }
    }

    public void stopMusic(Music music) {
        if (music != null && music.isPlaying()) {
            music.stop();
        }
    }

    public void pauseMenuMusic() {
        if (mMenuMusic != null) {
            pauseMusic(mMenuMusic);
        }
    }

    public void stopMenuMusic() {
        if (mMenuMusic != null) {
            stopMusic(mMenuMusic);
        }
    }

    /**
     * On HTML5 the track is stopped rather than paused, so the next play starts it from the
     * beginning.
     */
    public void pauseMusic(Music music) {
        if (music != null && music.isPlaying()) {
            if (Tools.isHtml5()) {
                music.stop();
            } else {
                music.pause();
            }
        }
    }

    /**
     * Starts the track silent and tweens the wrapper's volume to 1 over half a second. The music
     * must be non-null, because isPlaying is called on it before any other check.
     */
    public void playFadeMusic(Music music) {

        if (SoundsState.ON == getState() && !music.isPlaying()) {
            FadeMusic fadeMusic = new FadeMusic(music);
            music.setLooping(true);
            fadeMusic.setVolume(0.0f);
            fadeMusic.play();
            Tween.to(fadeMusic, 0, 0.5f).target(1.0f).start(mTweenManager);
        }
    }

    public void pauseFadeMenuMusic() {
        pauseFadeMusic(AssetsHandler.getInstance().assetManager.get("mfx/menu_theme.mp3", Music.class));
    }

    /**
     * Fades the volume to 0 over half a second and pauses only when the tween completes, which
     * requires updateTween to keep running. The volume stays at 0 afterwards.
     */
    public void pauseFadeMusic(Music music) {
        if (music.isPlaying()) {
            final FadeMusic fadeMusic = new FadeMusic(music);
            Tween.to(fadeMusic, 0, 0.5f).target(0.0f).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    if ((type & TweenCallback.COMPLETE) != 0) {
                        fadeMusic.pause();
                    }
                }
            }).start(mTweenManager);
        }
    }

    public void updateTween(float delta) {
        mTweenManager.update(delta);
    }

    /**
     * Resets the playlist to the three track numbers in random order, for example [2, 0, 1], and
     * starts from its first entry.
     */
    public void initGameplayMusic() {
        mPlaylist = new Array<>();
        mPlaylist.add(0);
        mPlaylist.add(1);
        mPlaylist.add(2);
        mPlaylist.shuffle();
        mIndex = 0;
        LogUtil.i("Playlist is: " + mPlaylist);
    }

    /**
     * Disposes the previous gameplay track before opening the one at mIndex; with playlist [2, 0,
     * 1] and index 0 it loads mfx/gameplay_theme_2.mp3. Any exception is swallowed and nothing
     * plays, including the null playlist that results when initGameplayMusic hasn't run.
     */
    public void playGameplayMusic() {
        try {
            if (mGameplayMusic != null) {
                stopGameplayMusic();
                mGameplayMusic.dispose();
                mGameplayMusic = null;
            }
            String songFileName = "mfx/gameplay_theme_" + String.valueOf(mPlaylist.get(mIndex)) + ".mp3";
            LogUtil.i("Playing: " + songFileName);
            mGameplayMusic = Gdx.audio.newMusic(Gdx.files.internal(songFileName));
            mGameplayMusic.setOnCompletionListener(new Music.OnCompletionListener() {
                @Override
                public void onCompletion(Music music) {
                    LogUtil.i("GOT TO END OF MUSIC");
                    // Advances to the next playlist slot, wrapping from 2 back to 0, then loads
                    // that track; loading it disposes the track that just ended.
                    mIndex++;
                    if (mIndex == 3) {
                        mIndex = 0;
                    }
                    LogUtil.i("Index is: " + mIndex);
                    playGameplayMusic();
                }
            });
            // Looping has to stay off, or the track never reaches its end and the completion
            // listener never advances the playlist.
            this.playMusicNonLoopable(mGameplayMusic, SoundsState.ON);
        } catch (java.lang.Exception e) {
        }
    }

    public void playMusicNonLoopable(Music music, SoundsState state) {
        if (state == getState() && music != null && !music.isPlaying()) {
            LogUtil.i("Playing non loopable...");
            music.setLooping(false);
            music.play();
        }
    }

    public void playFadeGameplayMusic(String style) {
        playFadeMusic(AssetsHandler.getInstance().assetManager.get("mfx/gameplay_" + style + ".mp3", Music.class));
    }

    /**
     * Resumes the current gameplay track after a pause, but only when the setting is ON and the
     * track isn't already playing.
     */
    public void playGameplayMusicIn() {
        playMusicNonLoopable(mGameplayMusic, SoundsState.ON);
    }

    public void pauseGameplayMusic() {
        pauseMusic(mGameplayMusic);
    }

    public void stopGameplayMusic() {
        stopMusic(mGameplayMusic);
    }

    public void pauseFadeGameplayMusic(String style) {
        pauseFadeMusic(AssetsHandler.getInstance().assetManager.get("mfx/gameplay_" + style + ".mp3", Music.class));
    }

    public void playMenuMusicIn() {
        playMusic(mMenuMusic);
    }

    /**
     * ON allows music and effects. FX plays effects but not the music this class starts itself,
     * since those calls require ON. OFF silences effects except where a loopable flag overrides
     * it.
     */
    public enum SoundsState {
        ON, FX, OFF
    }
}
