/*
 * Builds scene2d click listeners for settings toggle buttons. Each plays the generic click sound,
 * flips a setting, restyles the clicked button with images named after the new state, and then
 * applies side effects. The three sound listeners take the new state from
 * SoundsPlayer.saveNextState. The voices, chat and orejeo listeners flip a boolean in the
 * "PREFS_TRUCO" preferences and flush it. Every listener casts its listener actor to ImageButton,
 * so attaching one to another actor type throws ClassCastException on click.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.utils.SoundsPlayer.SoundsState;

public class ListenersUtil {
	
	public static ClickListener getSoundsListener(final String pBtnPrefix, final Match match) {
	    return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				// The returned state's toString text is lowercased and appended to the prefix. For
				// prefix "sound_" and a state printing as "ON", the region is "sound_on".
				final SoundsState state = SoundsPlayer.getInstance().saveNextState();
				final String prefix = pBtnPrefix + state.toString().toLowerCase();
				
				// The style sets only the up and down images and leaves the backgrounds null. This
				// listener alone uses an "_over" region for the pressed image.
				TextureRegionDrawable textureRegionDrawableUp = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				TextureRegionDrawable textureRegionDrawableDown = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix + "_over"));
				
				((ImageButton) event.getListenerActor()).setStyle(
						new ImageButtonStyle(null, null, null, textureRegionDrawableUp, 
								textureRegionDrawableDown, null));
				
				// AssetManager.get throws if the gameplay track is not loaded yet.
				if (SoundsState.ON.equals(state)) {
					SoundsPlayer.getInstance().playFadeMusic(AssetsHandler.getInstance().assetManager
							.get("mfx/gameplay_gaucho.mp3", Music.class));
				} else {
					SoundsPlayer.getInstance().pauseFadeMusic(AssetsHandler.getInstance().assetManager
							.get("mfx/gameplay_gaucho.mp3", Music.class));
				}
			}
		};
	}
	
	public static ClickListener getNotOverMenuSoundsListener(final String pBtnPrefix) {
	    return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				final SoundsState state = SoundsPlayer.getInstance().saveNextState();
				final String prefix = pBtnPrefix + state.toString().toLowerCase();
				
				// Up and pressed images share one region, so the button does not change look while
				// held.
				TextureRegionDrawable textureRegionDrawableUp = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				TextureRegionDrawable textureRegionDrawableDown = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				
				((ImageButton) event.getListenerActor()).setStyle(
						new ImageButtonStyle(null, null, null, textureRegionDrawableUp, 
								textureRegionDrawableDown, null));
				
				// Unlike the first listener, this one starts or pauses the menu music instead of
				// the gameplay track.
				if (SoundsState.ON.equals(state)) {
					SoundsPlayer.getInstance().playMenuMusicIn();
				} else {
					SoundsPlayer.getInstance().pauseMenuMusic();
				}
			}
		};
	}
	
	public static ClickListener getNotOverChatSoundsListener(final String pBtnPrefix) {
	    return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				final SoundsState state = SoundsPlayer.getInstance().saveNextState();
				final String prefix = pBtnPrefix + state.toString().toLowerCase();
				
				TextureRegionDrawable textureRegionDrawableUp = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				TextureRegionDrawable textureRegionDrawableDown = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				
				((ImageButton) event.getListenerActor()).setStyle(
						new ImageButtonStyle(null, null, null, textureRegionDrawableUp, 
								textureRegionDrawableDown, null));
				
				// Uses the gameplay music calls instead of fading a specific asset.
				if (SoundsState.ON.equals(state)) {
					SoundsPlayer.getInstance().playGameplayMusicIn();
				} else {
					SoundsPlayer.getInstance().pauseGameplayMusic();
				}
			}
		};
	}
    
	public static EventListener getVoicesListener() {
		return new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				String prefix;
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				
				// A missing preference counts as on, so the first click on a fresh install turns
				// voices off.
				if (prefs.getBoolean("prefs_voices", true)) {
					prefs.putBoolean("prefs_voices", false);
					// SpeechUtils gets the same value so speech reacts at once without rereading
					// the preferences.
					SpeechUtils.setValue(false);
					prefix = "voices_" + "off";
				} else {
					prefs.putBoolean("prefs_voices", true);
					SpeechUtils.setValue(true);
					prefix = "voices_" + "on";
				}
				
				// Writes the change to storage; without flush it may not survive a restart.
				prefs.flush();
				
				TextureRegionDrawable textureRegionDrawableUp = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				TextureRegionDrawable textureRegionDrawableDown = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				
				((ImageButton) event.getListenerActor()).setStyle(
						new ImageButtonStyle(null, null, null, textureRegionDrawableUp, 
								textureRegionDrawableDown, null));
			}
		};
	}
	
	public static EventListener getChatListener() {
		return new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				String prefix;
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				
				// Also defaults to on. Chat has no side effect here beyond the stored preference
				// and the icon.
				if (prefs.getBoolean("prefs_chat", true)) {
					prefs.putBoolean("prefs_chat", false);
					prefix = "icon_chat_" + "off";
				} else {
					prefs.putBoolean("prefs_chat", true);
					prefix = "icon_chat_" + "on";
				}
				
				prefs.flush();
				
				TextureRegionDrawable textureRegionDrawableUp = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				TextureRegionDrawable textureRegionDrawableDown = new TextureRegionDrawable(
						AssetsHandler.getInstance().findRegion(prefix));
				
				((ImageButton) event.getListenerActor()).setStyle(
						new ImageButtonStyle(null, null, null, textureRegionDrawableUp, 
								textureRegionDrawableDown, null));
			}
		};
	}
    
    public static EventListener getOrejeoListener() {
	return new ClickListener() {
	    
	    @Override
	    public void clicked(InputEvent event, float x, float y) {
		Tools.playGenericClick();

		String prefix;
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		
		// Orejeo defaults to off, unlike voices and chat, so the first click turns it on.
		if (prefs.getBoolean("prefs_orejeo", false)) {
			prefs.putBoolean("prefs_orejeo", false);
			prefix = "orejeo" + "_off";
			// The GameplayScreen static mirrors the stored value so the screen reads it without
			// the preferences.
			GameplayScreen.INIT_OREJEO = false;
		} else {
			prefs.putBoolean("prefs_orejeo", true);
			prefix = "orejeo" + "_on";
			GameplayScreen.INIT_OREJEO = true;
		}
		
		prefs.flush();
		
		TextureRegionDrawable textureRegionDrawableUp = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(prefix));
		TextureRegionDrawable textureRegionDrawableDown = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion(prefix));
		
		((ImageButton) event.getListenerActor()).setStyle(
				new ImageButtonStyle(null, null, null, textureRegionDrawableUp, 
						textureRegionDrawableDown, null));
	    }
	};
    }
}
