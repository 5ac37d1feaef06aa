/*
 * Builds a scaled four-slot HUD bar for envido, real envido, falta envido and a fourth slot that
 * is either flor or back. It slides the bar up into view and back below the stage, and reports
 * taps through the public callback. Each slot's enabled state is carried only by which LabelStyle
 * its label holds, and its light background is shown or hidden to match. The constructor lays out
 * and wires the actors, then calls init and updateZIndex. show, hide, update, enable, disable and
 * the enable helpers later switch those styles from Match state, and isActionValid reads them
 * back. mTouched is shared by the real envido and falta envido handlers and is cleared only by
 * hide.
 */
package com.lordalin.truco.model.menu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

public class EnvidoMenuBar {
	
	/**
	 * Stage supplies the sizes and the camera used for unprojection; the HUD group is the parent
	 * the bar is attached to.
	 */
	private Stage mStage;
	private Group mHudGroup;
	
	private Image mBaseBarImage;
	/**
	 * One highlight background per slot, left to right, hidden whenever that slot is put in the
	 * disabled style.
	 */
	private Image mLightBkgOne, mLightBkgTwo, mLightBkgThree, mLightBkgFour;
	/**
	 * Pressed overlays, one per slot, visible only between a slot's accepted touchDown and its
	 * touchUp.
	 */
	private Image mOverOne, mOverTwo, mOverThree, mOverFour;
	
	/**
	 * These two style instances act as the enabled flag: every handler and isActionValid compares
	 * a label's current style against them with equals.
	 */
	private Label.LabelStyle mLabelStyleNormal;
	private Label.LabelStyle mLabelStyleDisabled;
	
	private Label mLabelEnvido;
	private Label mLabelRealEnvido;
	private Label mLabelFaltaEnvido;
	private Label mLabelFlor;
	
	/**
	 * Container for every bar actor, so moving and scaling it moves and scales the whole bar at
	 * once.
	 */
	private Group mGroup;
	
	/**
	 * Receives the TrucoAction of a tapped enabled slot; it must be assigned before the first such
	 * tap, since a null callback throws a NullPointerException there.
	 */
	public Callback<Object> callback;
	
	/**
	 * Set by each show call; decides whether the fourth slot sends FLOR or BACK.
	 */
	private boolean mHasResponse;
	
	/**
	 * Latch set by the first accepted real envido touchDown or falta envido click; while it is
	 * true, both of those handlers ignore input.
	 */
	private boolean mTouched;
	/**
	 * When true, show treats the user as holding flor even if neither the user nor the partner has
	 * it.
	 */
	public boolean forceFlor;
	
	
	public EnvidoMenuBar(Stage stage, Group hudGroup, Match match) {
		mStage = stage;
		mHudGroup = hudGroup;
		
		mBaseBarImage = new Image(AssetsHandler.getInstance().findRegion("base_bar"));
		Image dividerOne = new Image(AssetsHandler.getInstance().findRegion("divider"));
		Image dividerTwo = new Image(AssetsHandler.getInstance().findRegion("divider"));
		Image dividerThree = new Image(AssetsHandler.getInstance().findRegion("divider"));
		
		mLightBkgOne = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		mLightBkgTwo = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		mLightBkgThree = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		mLightBkgFour = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		
		mOverOne = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mOverTwo = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mOverThree = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mOverFour = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		
		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("menu_font_small");
		
		mLabelStyleNormal = new Label.LabelStyle(font, Color.WHITE);
		mLabelStyleDisabled = new Label.LabelStyle(font, Color.DARK_GRAY);

		mLabelEnvido = new Label(LanguagesManager.getInstance().getString("envido"), mLabelStyleNormal);
		mLabelRealEnvido = new Label(LanguagesManager.getInstance().getString("real_envido"), mLabelStyleNormal);
		mLabelFaltaEnvido = new Label(LanguagesManager.getInstance().getString("falta_envido"), mLabelStyleNormal);
		mLabelFlor = new Label(LanguagesManager.getInstance().getString("flor"), mLabelStyleDisabled);

		mGroup = new Group();
		
		// In landscape the bar is right-aligned using the scaled width, e.g. stage width 1280, bar
		// width 800, scale 0.5 gives 1280 - 400 = 880; in portrait 2vs2 the stage height is used
		// instead; otherwise it stays at 0.
		float groupX = 0;
		
		//Default position
		if (Tools.isLandscape() || Tools.is2vs2(match.mode)) {
			if (Tools.isLandscape()) {
				groupX = mStage.getWidth() - mBaseBarImage.getWidth() * BaseMenu.BASE_MENU_SCALE;
			} else {
				groupX = mStage.getHeight() - mBaseBarImage.getWidth() * BaseMenu.BASE_MENU_SCALE;
			}
		}
		
		mGroup.setHeight(mBaseBarImage.getHeight());
		mGroup.setWidth(mBaseBarImage.getWidth());
		
		// Unprojecting screen coordinate (0,0) gives the world x of the screen origin; it is added
		// as an offset only in portrait 2vs2.
		Vector3 pos = new Vector3(0, 0, 0);
		mStage.getCamera().unproject(pos);
		float multOne = pos.x;
		
		// Starts at y = -height, fully below the visible area, until show animates it up.
		mGroup.setPosition((Tools.isLandscape() || !Tools.is2vs2(match.mode) ? 0 : multOne) + groupX, -mGroup.getHeight());
		
		mBaseBarImage.setPosition(0, -Tools.getScreenPixels(10));
		// Dividers sit at the quarter marks of the unscaled width, e.g. width 800 puts them at
		// 200, 400 and 600.
		dividerOne.setPosition(mGroup.getWidth() / 4, Tools.getScreenPixels(5));
		dividerTwo.setPosition(mGroup.getWidth() / 4 * 2, Tools.getScreenPixels(5));
		dividerThree.setPosition(mGroup.getWidth() / 4 * 3, Tools.getScreenPixels(5));

		// Half a slot width, the centre of a slot: 800 / 4 / 2 = 100.
		float offset = (mGroup.getWidth() / 4) / 2;
		
		mLightBkgOne.setPosition(offset - mLightBkgOne.getWidth() / 2, 0);
		mLightBkgTwo.setPosition((mGroup.getWidth() / 4 * 2) - mLightBkgOne.getWidth(), 0);
		mLightBkgThree.setPosition((mGroup.getWidth() / 4 * 2) + offset - mLightBkgOne.getWidth() / 2, 0);
		mLightBkgFour.setPosition((mGroup.getWidth() / 4 * 3) + offset - mLightBkgOne.getWidth() / 2 + Tools.getScreenPixels(5), 0);

		mOverOne.setPosition(mLightBkgOne.getX() + Tools.getScreenPixels(5), mLightBkgOne.getY());
		mOverOne.setVisible(false);
		mOverTwo.setPosition(mLightBkgTwo.getX() - Tools.getScreenPixels(10), mLightBkgTwo.getY());
		mOverTwo.setVisible(false);
		mOverThree.setPosition(mLightBkgThree.getX(), mLightBkgThree.getY());
		mOverThree.setVisible(false);
		mOverFour.setPosition(mLightBkgFour.getX() - Tools.getScreenPixels(15), mLightBkgFour.getY());
		mOverFour.setVisible(false);
		
		mLabelEnvido.setPosition(mLightBkgOne.getX() + Tools.getScreenPixels(40), Tools.getScreenPixels(35));
		mLabelFlor.setPosition(mLightBkgFour.getX() + Tools.getScreenPixels(70), Tools.getScreenPixels(35));
		
		mLabelFlor.setWidth(mGroup.getWidth() / 4);
		
		// Alignment value 1 is libGDX Align.center.
		mLabelEnvido.setAlignment(1);
		mLabelRealEnvido.setAlignment(1);
		mLabelRealEnvido.setBounds(mLightBkgTwo.getX() + Tools.getScreenPixels(0), -Tools.getScreenPixels(10), Tools.getScreenPixels(182), mGroup.getHeight());
		mLabelRealEnvido.setWrap(true);
		
		mLabelFaltaEnvido.setBounds(mLightBkgThree.getX() + Tools.getScreenPixels(7), -Tools.getScreenPixels(10), Tools.getScreenPixels(182), mGroup.getHeight());
		mLabelFaltaEnvido.setWrap(false);
		mLabelFaltaEnvido.setAlignment(1);
		
		// The low-density block below runs independently of this one, so on a screen matching both
		// conditions, the real and falta label shifts add up (7 + 4).
		if (!Tools.isHighDensity()) {
			mLabelRealEnvido.setY(mLabelRealEnvido.getY() + Tools.getScreenPixels(7));
			mLabelFaltaEnvido.setY(mLabelFaltaEnvido.getY() + Tools.getScreenPixels(7));
		}
		
		if (Tools.isLowDensity()) {
			mLabelEnvido.setY(mLabelEnvido.getY() - Tools.getScreenPixels(5));
			mLabelFlor.setY(mLabelFlor.getY() - Tools.getScreenPixels(5));
			mLabelRealEnvido.setY(mLabelRealEnvido.getY() + Tools.getScreenPixels(4));
			mLabelFaltaEnvido.setY(mLabelFaltaEnvido.getY() + Tools.getScreenPixels(4));
		}
		
		// Hit areas are invisible Actors one slot wide and 20 screen pixels shorter than the
		// group, laid left to right as envido, real envido, falta envido and flor.
		Actor envidoArea = new Actor();
		envidoArea.setPosition(0, 0);
		envidoArea.setWidth(mGroup.getWidth() / 4);
		envidoArea.setHeight(mGroup.getHeight() - Tools.getScreenPixels(20));
		// Does nothing while the slot is in the disabled style; otherwise sends ENVIDO.
		envidoArea.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mLabelEnvido.getStyle().equals(mLabelStyleDisabled)) {
					return;
				}
				
				callback.onCallback(TrucoAction.ENVIDO);
			}
			
		});
		
		
		// Returning true from touchDown makes libGDX deliver the matching touchUp, which hides the
		// overlay again; returning false when disabled shows no overlay at all.
		envidoArea.addListener(new InputListener() {
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				boolean disabled = mLabelEnvido.getStyle().equals(mLabelStyleDisabled);
				LogUtil.i("Touched: " + mTouched);
				if (disabled) {
					return false;
				}
				
				mOverOne.setVisible(true);
				
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverOne.setVisible(false);
			}
			
			
		});


		Actor realEnvidoArea = new Actor();
		realEnvidoArea.setPosition(mGroup.getWidth() / 4, 0);
		realEnvidoArea.setWidth(mGroup.getWidth() / 4);
		realEnvidoArea.setHeight(mGroup.getHeight() - Tools.getScreenPixels(20));
		realEnvidoArea.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mLabelRealEnvido.getStyle().equals(mLabelStyleDisabled)) {
					return;
				}
				
				callback.onCallback(TrucoAction.REALENVIDO);
			}
			
		});
		
		// Besides the disabled check, this touchDown sets the shared latch on its first accepted
		// press; the ClickListener above does not read the latch.
		realEnvidoArea.addListener(new InputListener() {
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				boolean disabled = mLabelRealEnvido.getStyle().equals(mLabelStyleDisabled);
				LogUtil.i("Touched: " + mTouched);
				if (disabled || mTouched) {
					return false;
				}
				
				mTouched = true;
				
				mOverTwo.setVisible(true);
				
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverTwo.setVisible(false);
			}
			
			
		});
		
		Actor faltaEnvidoArea = new Actor();
		faltaEnvidoArea.setPosition(mGroup.getWidth() / 4 * 2, 0);
		faltaEnvidoArea.setWidth(mGroup.getWidth() / 4);
		faltaEnvidoArea.setHeight(mGroup.getHeight() - Tools.getScreenPixels(20));
		faltaEnvidoArea.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A falta envido click is accepted only while the latch is clear and then sets it,
				// so until hide runs it fires at most once, and not at all after an accepted real
				// envido press.
				boolean disabled = mLabelFaltaEnvido.getStyle().equals(mLabelStyleDisabled);
				
				LogUtil.i("Touched: " + mTouched);
				if (disabled || mTouched) {
					return;
				}
				
				mTouched = true;
				
				callback.onCallback(TrucoAction.FALTAENVIDO);
			}
			
		});
		
		
		faltaEnvidoArea.addListener(new InputListener() {
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mLabelFaltaEnvido.getStyle().equals(mLabelStyleDisabled)) {
					return false;
				}
				
				mOverThree.setVisible(true);
				
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverThree.setVisible(false);
			}
			
			
		});
		
		Actor florArea = new Actor();
		florArea.setPosition(mGroup.getWidth() / 4 * 3, 0);
		florArea.setWidth(mGroup.getWidth() / 4);
		florArea.setHeight(mGroup.getHeight() - Tools.getScreenPixels(20));
		florArea.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mLabelFlor.getStyle().equals(mLabelStyleDisabled)) {
					return;
				}
				
				// With a pending response the slot reads Flor and sends FLOR; otherwise it is
				// labelled back and sends BACK.
				if (mHasResponse) {
					callback.onCallback(TrucoAction.FLOR);
				} else {
					callback.onCallback(TrucoAction.BACK);
				}
			}
			
		});
		
		
		florArea.addListener(new InputListener() {
			
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mLabelFlor.getStyle().equals(mLabelStyleDisabled)) {
					return false;
				}
				
				mOverFour.setVisible(true);
				
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverFour.setVisible(false);
			}
			
			
		});
		
		// Add order is draw order: bar, dividers, backgrounds, labels, then overlays above the
		// labels, with the hit areas last so they are on top for hit testing.
		mGroup.addActor(mBaseBarImage);
		mGroup.addActor(dividerOne);
		mGroup.addActor(dividerTwo);
		mGroup.addActor(dividerThree);
		
		mGroup.addActor(mLightBkgOne);
		mGroup.addActor(mLightBkgTwo);
		mGroup.addActor(mLightBkgThree);
		mGroup.addActor(mLightBkgFour);
		
		mGroup.addActor(mLabelEnvido);
		mGroup.addActor(mLabelRealEnvido);
		mGroup.addActor(mLabelFaltaEnvido);
		mGroup.addActor(mLabelFlor);
		
		mGroup.addActor(mOverOne);
		mGroup.addActor(mOverTwo);
		mGroup.addActor(mOverThree);
		mGroup.addActor(mOverFour);
		
		mGroup.addActor(envidoArea);
		mGroup.addActor(realEnvidoArea);
		mGroup.addActor(faltaEnvidoArea);
		mGroup.addActor(florArea);
		
		// Scale applies to all children, so the layout above uses unscaled units while groupX uses
		// the scaled width.
		mGroup.setScale(BaseMenu.BASE_MENU_SCALE);

		mHudGroup.addActor(mGroup);
		
		// init resets the three envido labels to the normal style; flor keeps the disabled style
		// from construction until show or enable changes it.
		init();
		
		updateZIndex();
	}

	/**
	 * Re-applies z-index 40 within the HUD group, placing the bar relative to its siblings there.
	 */
	public void updateZIndex() {
		mGroup.setZIndex(40);
	}

	/**
	 * Restores the three envido slots and shows all four backgrounds; the flor label's style is
	 * left as it is.
	 */
	public void init() {
		mLabelEnvido.setStyle(mLabelStyleNormal);
		mLabelRealEnvido.setStyle(mLabelStyleNormal);
		mLabelFaltaEnvido.setStyle(mLabelStyleNormal);
		
		mLightBkgOne.setVisible(true);
		mLightBkgTwo.setVisible(true);
		mLightBkgThree.setVisible(true);
		mLightBkgFour.setVisible(true);
	}
	
	public void show(Match match, boolean hasResponse) {
		// Same unprojection as in the constructor, but here the y offset is used, and only in
		// portrait 2vs2.
		Vector3 pos = new Vector3(0, 0, 0);
		mStage.getCamera().unproject(pos);
		float multOne = pos.y;
		
		if (Tools.isLandscape() || !Tools.is2vs2(match.mode)) {
			multOne = 0;
		}
		
		try {
			mHasResponse = hasResponse;
			
			// Marks the bar as shown on the match; hide clears this flag.
			match.envidoShowing = true;
			
			// The fourth slot is repurposed: Flor shifted 50 screen pixels into its background, or
			// the localized back text shifted 20.
			if (hasResponse) {
				mLabelFlor.setPosition(mLightBkgFour.getX() + Tools.getScreenPixels(50), mLabelFlor.getY());
				mLabelFlor.setText("Flor");
			} else {
				mLabelFlor.setPosition(mLightBkgFour.getX() + Tools.getScreenPixels(20), mLabelFlor.getY());
				mLabelFlor.setText(Tools.getString("back"));
			}
			
					
				// Flor is enabled only when the match allows flor, someone on the user's side
				// holds it (or forceFlor is set), and envido was not already clicked; otherwise
				// the slot is disabled.
				if (hasResponse) {
					if (!match.withFlor) {
						mLabelFlor.setStyle(mLabelStyleDisabled);
						mLightBkgFour.setVisible(false);
					} else {
						// The partner's flor counts only in multiplayer 2vs2.
						if (match.getUser().hasFlor || (Tools.isMultiplayer2vs2(match.mode) && match.getPartner().hasFlor) || forceFlor) {
							if (match.clickedEnvido) {
								mLabelFlor.setStyle(mLabelStyleDisabled);
								mLightBkgFour.setVisible(false);
								LogUtil.i("DIJE ENVIDO, NO SE PUEDE DECIR FLOR");
							} else {
								mLabelFlor.setStyle(mLabelStyleNormal);
								mLightBkgFour.setVisible(true);
							}
						} else {
							mLabelFlor.setStyle(mLabelStyleDisabled);
							mLightBkgFour.setVisible(false);
						}
					}
				} else {
					// Without a response the slot works as back, so it is always enabled.
					mLabelFlor.setStyle(mLabelStyleNormal);
					mLightBkgFour.setVisible(true);
				}	
			
			// Slides to BASE_Y plus the offset over 0.2 seconds, keeping the current x.
			MoveToAction action = Actions.moveTo(mGroup.getX(), BaseMenu.BASE_Y + multOne, 0.2f);
			mGroup.addAction(action);
		} catch (Exception e) {
			// If anything in the block throws, the bar is placed at the target position directly,
			// without animation.
			mGroup.setPosition(mGroup.getX(), BaseMenu.BASE_Y + multOne);
		}
	}
	
	/**
	 * Clears the shared latch and slides back to the hidden position used at construction.
	 */
	public void hide(Match match) {
		match.envidoShowing = false;
		
		mTouched = false;
		
		MoveToAction action = Actions.moveTo(mGroup.getX(), -mGroup.getHeight(), 0.2f);
		mGroup.addAction(action);
	}
	
	/**
	 * Disables slots from the last non-card action: a raise disables itself and every lower bet.
	 * For example, after REALENVIDO, envido and real envido are disabled and falta envido stays
	 * usable. Nothing is re-enabled here; init or enable do that.
	 */
	public void update(Match match) {
		boolean envidoShowing = match.envidoShowing;
		TrucoAction lastNonCardAction = match.getLastNonCardAction();
		
		// No non-card action yet means nothing changes.
		if (lastNonCardAction == null) {
			return;
		}
		
		switch (lastNonCardAction) {
			case ENVIDO:
				// A single envido leaves envido available; it is disabled only when
				// areExactActionsTalked reports the ENVIDO, ENVIDO sequence.
				if (match.areExactActionsTalked(TrucoAction.ENVIDO, TrucoAction.ENVIDO)) {
					mLabelEnvido.setStyle(mLabelStyleDisabled);
					mLightBkgOne.setVisible(false);
				}
				break;
			case REALENVIDO:
				mLabelEnvido.setStyle(mLabelStyleDisabled);
				mLabelRealEnvido.setStyle(mLabelStyleDisabled);
				
				mLightBkgOne.setVisible(false);
				mLightBkgTwo.setVisible(false);
				break;
			case FALTAENVIDO:
				mLabelEnvido.setStyle(mLabelStyleDisabled);
				mLabelRealEnvido.setStyle(mLabelStyleDisabled);
				mLabelFaltaEnvido.setStyle(mLabelStyleDisabled);
				
				mLightBkgOne.setVisible(false);
				mLightBkgTwo.setVisible(false);
				mLightBkgThree.setVisible(false);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Puts all four slots in the disabled style, so every click handler and isActionValid treat
	 * them as unavailable.
	 */
	public void disable() {
		mLabelEnvido.setStyle(mLabelStyleDisabled);
		mLabelRealEnvido.setStyle(mLabelStyleDisabled);
		mLabelFaltaEnvido.setStyle(mLabelStyleDisabled);
		mLabelFlor.setStyle(mLabelStyleDisabled);
		
		mLightBkgOne.setVisible(false);
		mLightBkgTwo.setVisible(false);
		mLightBkgThree.setVisible(false);
		mLightBkgFour.setVisible(false);
	}
	
	/**
	 * Enables all four slots, then re-evaluates flor; unlike show, it checks only the user's own
	 * flor and ignores the partner and forceFlor.
	 */
	public void enable(Match match) {
		mLabelEnvido.setStyle(mLabelStyleNormal);
		mLabelRealEnvido.setStyle(mLabelStyleNormal);
		mLabelFaltaEnvido.setStyle(mLabelStyleNormal);
		mLabelFlor.setStyle(mLabelStyleNormal);
		
		mLightBkgOne.setVisible(true);
		mLightBkgTwo.setVisible(true);
		mLightBkgThree.setVisible(true);
		mLightBkgFour.setVisible(true);
		
		if (!match.withFlor) {
			mLabelFlor.setStyle(mLabelStyleDisabled);
			mLightBkgFour.setVisible(false);
		} else {
			if (match.getUser().hasFlor) {
				if (match.clickedEnvido) {
					mLabelFlor.setStyle(mLabelStyleDisabled);
					mLightBkgFour.setVisible(false);
					LogUtil.i("DIJE ENVIDO, NO SE PUEDE DECIR FLOR");
				} else {
					mLabelFlor.setStyle(mLabelStyleNormal);
					mLightBkgFour.setVisible(true);
				}
			} else {
				mLabelFlor.setStyle(mLabelStyleDisabled);
				mLightBkgFour.setVisible(false);
			}
		}
	}
	
	public float getX() {
		return mGroup.getX();
	}
	
	public float getY() {
		return mGroup.getY();
	}

	/**
	 * A MoveToAction still running from show or hide keeps updating the position afterwards,
	 * overriding this call.
	 */
	public void setPosition(float x, float y) {
		mGroup.setPosition(x, y);
	}
	
	/**
	 * Reports a slot as valid only if its label holds the normal style; BACK and any other action
	 * always return false.
	 */
	public boolean isActionValid(TrucoAction action) {
		switch (action) {
		case ENVIDO:
			return mLabelEnvido.getStyle().equals(mLabelStyleNormal);
		case REALENVIDO:
			return mLabelRealEnvido.getStyle().equals(mLabelStyleNormal);
		case FALTAENVIDO:
			return mLabelFaltaEnvido.getStyle().equals(mLabelStyleNormal);
		case FLOR:
			return mLabelFlor.getStyle().equals(mLabelStyleNormal);
		default:
			return false;
		}
	}

	/**
	 * Leaves exactly one slot enabled: everything is disabled first, including flor, then envido
	 * is restored.
	 */
	public void enableEnvido() {
		disable();
		
		mLabelEnvido.setStyle(mLabelStyleNormal);
		mLightBkgOne.setVisible(true);
	}

	/**
	 * Same pattern as enableEnvido, but only real envido remains usable.
	 */
	public void enableRealEnvido() {
		disable();
		
		mLabelRealEnvido.setStyle(mLabelStyleNormal);
		mLightBkgTwo.setVisible(true);
	}
}
