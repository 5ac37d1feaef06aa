/*
 * Builds an on-screen keyboard as one scene2d Group added to the stage: a translucent background,
 * a block of phrase buttons, 27 letter keys, and control keys (phrases toggle, shift, backspace,
 * symbols, space, "?", enter, close). Keys never edit text themselves; they pass values out
 * through the public callbacks, so the owner must assign them, and chat, before any click or
 * show(boolean) call. Letter buttons are found again by name ("but_" + letter), and shift() and
 * changeKeyboard() relabel them in place, so the names set in the constructor must stay in step
 * with those lookups. The group rests below the stage at mOutY, and show()/hide() slide it between
 * there and y = 0.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.Phrases22;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

public class Keyboard implements TextField.OnscreenKeyboard {

	public static final int MAX = 75;

	/**
	 * Array order sets the layout: rows break after "p" (10 keys) and "ñ" (10 keys), leaving 7
	 * keys for the last row. symbols[i] replaces letters[i] in symbol mode, so both arrays must
	 * keep the same length of 27.
	 */
	private String[] letters = new String[] { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f", "g", "h", "j", "k", "l", "ñ", "z", "x", "c", "v", "b", "n", "m" };
	private String[] symbols = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "@", "#", "$", "_", "&", "-", "+", "(", ")", "/", "*", "\"", ",", ":", ";", "!", "ç" };

	/**
	 * Hidden y position. The constructor sets it to the group height plus the scaled close-button
	 * height below zero, so the close button sticking out above the panel is hidden too.
	 */
	private final float mOutY;
	private boolean mShift;
	private boolean mSymbols;
	private boolean mIsShowing;
	/**
	 * Flipped only by the phrases button; show() reapplies it so the panel reopens in the mode it
	 * was closed in.
	 */
	private boolean showingPhrases;

	private final Group mGroup;
	private final Stage mStage;

	/**
	 * The listeners call these directly, so each must be set before its button can be clicked.
	 * callbackLeter gets key text, "<" for backspace or " " for space, callbackPhrase gets a
	 * Phrases22 value, callbackEnter gets true and callbackShow gets true or false.
	 */
	public Callback<Object> callbackPhrase;
	public Callback<Object> callbackLeter;
	public Callback<Object> callbackText;
	public Callback<Object> callbackShow;
	public Callback<Object> callbackEnter;

	public Chat22 chat;

	public Keyboard(Stage stage) {
		mStage = stage;
		mGroup = new Group();

		// add background to the keyboard
		Vector3 mVector = new Vector3(0, 0, 0);
		// Maps the screen's top-left corner into stage coordinates. In portrait, its y sets the
		// background height and its x sets the panel's left edge.
		mStage.getCamera().unproject(mVector);
		float initX = mVector.x;
		float initY = mVector.y;
		float width = 0;
		float offset = Tools.getScreenPixels(440);

		// Landscape spans the full stage width from x = 0 and zeroes initY, so the background
		// height is just the offset. Portrait takes its width from the stage height.
		if (Tools.isLandscape()) {
			width = mStage.getWidth();
			initX = 0;
			initY = 0;
		} else {
			width = mStage.getHeight();
		}

		// The group takes its size from this background, so every later position is relative to
		// the background's width and height.
		RectActor r = new RectActor(width, initY + offset);
		r.setColor(new Color(0.13333334f, 0.13333334f, 0.13333334f, 0.84f));
		mGroup.setSize(r.getWidth(), r.getHeight());
		mGroup.addActor(r);
		// A provisional off-screen position; the constructor replaces it with mOutY at the end.
		mGroup.setPosition(initX, -mGroup.getHeight() - Tools.getScreenPixels(55));

		// prevent click outside
		mGroup.addListener(new ClickListener() {
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {};
		});

		float margin = Tools.getScreenPixels(7);
		float gutter = Tools.getScreenPixels(8);
		// Shared scale factor for keys. Some buttons set it to another value for one axis, so it
		// is reset to 1.09 before the next key uses it.
		float adjust = 1.09f;

		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		// generate button
		TextButton.TextButtonStyle mStyle = new TextButton.TextButtonStyle();
		mStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_small"));
		mStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_small_over"));
		mStyle.font = font;

		// generate phrases
		BitmapFont phrasesF = AssetsHandler.getInstance().findBitmapFont("yanone");
		TextButton.TextButtonStyle phraseStyle = new TextButton.TextButtonStyle();
		phraseStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_phrase"));
		phraseStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_phrase_over"));
		phraseStyle.font = phrasesF;

		float g = Tools.getScreenPixels(20);
		float m = margin;
		float w = (AssetsHandler.getInstance().findRegion("k_but_phrase").getRegionWidth());
		// Centers a row of six phrase buttons with gap g. For example, group width 1080, w = 150
		// and g = 20 give a row of 1020 and a start x of 30.
		float phrasesX = mGroup.getWidth() / 2 - (g * 6 + w * 6) / 2;
		float x = phrasesX;
		float yy = mGroup.getHeight() - Tools.getScreenPixels(105);

		// Phrases are placed in enum declaration order. After PHRASE_6 and PHRASE_12 the next
		// button drops one row. After PHRASE_12 the new row starts at PHRASE_8's x, so PHRASE_8
		// must already have been added by then.
		for (final Phrases22 p : Phrases22.values()) {
			final TextButton b = new TextButton(Tools.getString(p.toString().toLowerCase()), phraseStyle);
			b.setPosition(x, yy);
			// showPhrases() and hidePhrases() look buttons up by this name.
			b.setName("but_" + p);
			b.addListener(new ClickListener() {
				@Override
				public void clicked (com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					// Sends the enum constant itself, not its translated label.
					callbackPhrase.onCallback(p);
				}
			});
			mGroup.addActor(b);

			x += b.getWidth() + g;

			if (Phrases22.PHRASE_6.equals(p) || Phrases22.PHRASE_12.equals(p)) {

				if (Phrases22.PHRASE_12.equals(p)) {
					x = mGroup.findActor("but_" + Phrases22.PHRASE_8).getX();
				} else {
					x = phrasesX;
				}

				yy -= b.getHeight() + Tools.getScreenPixels(13);
			}
		}

		x = m;
		yy = mGroup.getHeight() - Tools.getScreenPixels(110);

		// add the letters
		for (final String l : letters) {

			// Each letter key sits in its own Group named "gr_but_" + letter. The group is sized
			// to the scaled button plus the gutter, so the gap between keys also registers a
			// click. The group carries the listener, and it is what the phrase toggle hides.
			final Group gr = new Group();
			final TextButton but = new TextButton(l, mStyle);
			but.setName("but_" + l);
			but.setTransform(true);
			but.setScale(adjust);
			but.padBottom(Tools.getScreenPixels(5));
			gr.setPosition(x, yy);
			gr.setName("gr_but_" + l);
			gr.setSize(but.getWidth() * adjust + gutter, but.getHeight() * adjust);
			gr.addListener(new ClickListener() {

				@Override
				public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
					LogUtil.i("clicked");
					// Reads the label at click time, so shift or symbol mode delivers the
					// uppercase letter or symbol currently shown.
					callbackLeter.onCallback(but.getText().toString());
				};
			});

			gr.addActor(but);
			mGroup.addActor(gr);

			x += but.getWidth() * adjust + gutter;

			// Ends a row after "p" and after "ñ". Only the "ñ" row puts the phrases and shift
			// buttons ahead of the next row's letters.
			if ("p".equals(l) || "ñ".equals(l)) {
				yy = yy - but.getHeight() * adjust - gutter;

				if ("ñ".equals(l)) {

					x = m;

					// add phrases button
					ImageButton ibp = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_phrases")),
							new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_phrases_over")));
					ibp.setName("but_phrases");
					ibp.addListener(new ClickListener() {
						@Override
						public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {

							if (showingPhrases) {
								hidePhrases();
							} else {
								showPhrases();
							}

							showingPhrases = !showingPhrases;
						}
					});
					// The phrases button gets a narrower X scale; adjust goes back to 1.09 at once
					// so the Y scale and later keys keep the default.
					adjust = 1.0355f;
					ibp.setTransform(true);
					ibp.setScaleX(adjust);
					adjust = 1.09f;
					ibp.setScaleY(adjust);
					ibp.setPosition(x, yy);

					// The next x is the phrases button's right edge plus half a gutter, where the
					// shift button starts.
					x = ibp.getWidth() * ibp.getScaleX() + gutter / 2 + m;
					mGroup.addActor(ibp);

					// add shift button
					ImageButton imageButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance()
							.findRegion("k_but_shift")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_shift_over")));
					imageButton.setName("but_shift");
					imageButton.setTransform(true);
					imageButton.setScaleX(ibp.getScaleX());
					adjust = 1.09f;
					imageButton.setScaleX(ibp.getScaleX() * adjust);
					imageButton.setScaleY(adjust);
					imageButton.addListener(new ClickListener() {
						@Override
						public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
							// Shift is ignored in symbol or phrase mode, so letter case only
							// changes while the letters are shown.
							if (mSymbols || showingPhrases)
								return;

							mShift = !mShift;
							shift();
						}
					});
					imageButton.setPosition(x, yy);

					// Moves x past the shift button's scaled width, where "z" starts.
					x += imageButton.getWidth() * adjust * ibp.getScaleX() + gutter;

					mGroup.addActor(imageButton);
				} else {
					x = m;
				}
			} else if ("m".equals(l)) {
				// add backspace button
				ImageButton imageButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("k_but_backspace")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_backspace_over")));
				imageButton.setName("but_backspace");
				imageButton.addListener(new ClickListener() {
					@Override
					public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
						callbackLeter.onCallback("<");
					}
				});
				imageButton.setPosition(x, yy);
				imageButton.setTransform(true);

				adjust = 1.09f;
				imageButton.setScaleY(adjust);
				adjust = 1.03f;
				imageButton.setScaleX(adjust);
				mGroup.addActor(imageButton);
			}
		}

		// set symbols button
		mSymbols = false;
		ImageButton imageButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_symbols")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_symbols_over")));
		imageButton.setName("but_symbols");
		imageButton.setTransform(true);
		adjust = 1.09f;
		imageButton.setScale(adjust);
		imageButton.addListener(new ClickListener() {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				mSymbols = !mSymbols;
				changeKeyboard();
			}
		});
		// set position
		yy = yy - imageButton.getHeight() * adjust - gutter;
		imageButton.setPosition(m, yy);
		mGroup.addActor(imageButton);

		// add space button
		ImageButton spaceButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_space")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_space_over")));
		spaceButton.addListener(new ClickListener() {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				callbackLeter.onCallback(" ");
			}
		});
		// sxl is the running x for the bottom row. Space, "?" and enter each start at the previous
		// key's scaled right edge plus a gutter.
		float sxl = m + (imageButton.getWidth() * adjust) + gutter;
		adjust = 1.055f;
		spaceButton.setTransform(true);
		spaceButton.setScaleX(adjust);
		adjust = 1.09f;
		spaceButton.setScaleY(adjust);
		spaceButton.setPosition(sxl, yy);
		mGroup.addActor(spaceButton);

		// add question mark button
		TextButton questionButton = new TextButton("?", mStyle);
		adjust = 1.09f;
		questionButton.setScale(adjust);
		questionButton.setTransform(true);
		questionButton.addListener(new ClickListener() {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				callbackLeter.onCallback("?");
			}
		});
		sxl += (spaceButton.getWidth() * spaceButton.getScaleX()) + gutter;

		questionButton.setPosition(sxl, yy);
		mGroup.addActor(questionButton);

		// add enter button
		ImageButton enterButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_enter")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_enter_over")));
		adjust = 1.09f;
		enterButton.setScaleY(adjust);
		adjust = 1.03f;
		enterButton.setScaleX(adjust);
		enterButton.setTransform(true);
		enterButton.addListener(new ClickListener() {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				callbackEnter.onCallback(true);
			}
		});
		sxl += (questionButton.getWidth() * questionButton.getScaleX()) + gutter;
		enterButton.setPosition(sxl, yy);
		mGroup.addActor(enterButton);

		// add close button
		ImageButton closeButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_close")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_close_over")));
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				// Closing goes through callbackShow(false) instead of hide(), so the owner decides
				// how to close.
				callbackShow.onCallback(false);
			}
		});
		closeButton.setTransform(true);
		closeButton.setScale(0.60f);
		// x is half the width minus the button's full unscaled width. y is almost the panel
		// height, so the button sits on top of the panel.
		closeButton.setPosition(mGroup.getWidth() / 2 - closeButton.getWidth(), mGroup.getHeight() - Tools.getScreenPixels(2));
		mGroup.addActor(closeButton);

		mOutY = -mGroup.getHeight() - closeButton.getHeight() * closeButton.getScaleX();
		mGroup.setY(mOutY);
		mStage.addActor(mGroup);
	}

	/**
	 * Changes the case of every letter label and swaps the shift icon to its "on" or normal
	 * textures. It runs only while symbols are off because of the guard in the shift listener.
	 */
	private void shift() {
		for (String l : letters) {
			TextButton b = (TextButton) mGroup.findActor("but_" + l);
			if (mShift) {
				b.setText(l.toUpperCase());
			} else {
				b.setText(l.toLowerCase());
			}
		}

		ImageButton button = (ImageButton) mGroup.findActor("but_shift");
		if (mShift)
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null, new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_shift_on")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_shift_on_over")), null));
		else
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null, new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_shift")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_shift_over")), null));
	}

	/**
	 * Pairs letters[i] with symbols[i] by index. Leaving symbol mode restores letters in the case
	 * set by mShift.
	 */
	private void changeKeyboard() {
		int i = 0;
		for (String l : letters) {
			TextButton b = (TextButton) mGroup.findActor("but_" + l);
			if (mSymbols)
				b.setText(symbols[i]);
			else if (mShift)
				b.setText(l.toUpperCase());
			else
				b.setText(l);
			i++;
		}

		ImageButton button = (ImageButton) mGroup.findActor("but_symbols");
		if (mSymbols)
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null, new TextureRegionDrawable(AssetsHandler.getInstance()
					.findRegion("k_but_letters")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_letters_over")), null));
		else
			button.setStyle(new ImageButton.ImageButtonStyle(null, null, null, new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_symbols")),
					new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("k_but_symbols_over")), null));

	}

	/**
	 * Slides to y = 0 in 0.3 s, keeping x, and makes the phrase or letter keys visible again to
	 * match showingPhrases.
	 */
	public void show() {
		mIsShowing = true;

		MoveToAction mTo = Actions.moveTo(mGroup.getX(), 0, 0.3f);
		mGroup.addAction(mTo);

		if (showingPhrases) {
			showPhrases();
		} else {
			hidePhrases();
		}
	}

	/**
	 * mIsShowing turns false at once, before the 0.3 s slide down to mOutY finishes.
	 */
	public void hide() {
		mIsShowing = false;

		MoveToAction mTo = Actions.moveTo(mGroup.getX(), mOutY, 0.3f);
		mGroup.addAction(mTo);
	}

	public float getHeight() {
		return mGroup.getHeight();
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public float getWidth() {
		return mGroup.getWidth();
	}

	/**
	 * Only the letter groups are hidden; control keys stay. It leaves showingPhrases alone; the
	 * toggle button flips that after calling.
	 */
	public void showPhrases() {
		for (String p : letters) {
			mGroup.findActor("gr_but_" + p).setVisible(false);
		}

		for (Phrases22 p : Phrases22.values()) {
			mGroup.findActor("but_" + p).setVisible(true);
		}
	}

	public void hidePhrases() {
		for (Phrases22 p : Phrases22.values()) {
			mGroup.findActor("but_" + p).setVisible(false);
		}

		for (String p : letters) {
			mGroup.findActor("gr_but_" + p).setVisible(true);
		}
	}

	@Override
	public void show(boolean show) {
		if (show) {
			callbackShow.onCallback(true);
			chat.mHintLabel.setVisible(false);
			chat.callback.onCallback(null);
		} else {
			hide();
		}
	}

}
