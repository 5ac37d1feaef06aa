/*
 * Builds and runs a four-section action bar (truco, envido, flor, mazo) that sits inside the HUD
 * group, and keeps each button's availability in step with the Match state. The constructor loads
 * the art, splits the bar into four equal quarters and wires an invisible hit actor per quarter to
 * the shared callback. Whether a button is enabled is recorded only in its label's style: the
 * normal style means enabled and the disabled style means disabled. The click and touch listeners,
 * isActionValid and isEnvidoActionValid all compare against those two shared style objects. init
 * resets the bar for a round, update recomputes it from the Match, and each enable method first
 * disables everything and then turns one button on.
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
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.lordalin.truco.enums.CardRank;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Card;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

public class BaseMenuFlorBar extends BaseMenu{
	
	/**
	 * HUD container that receives the bar's group. Its child ordering is adjusted through
	 * updateZIndex.
	 */
	private Group mHudGroup;
	/**
	 * Highlight behind the mazo section, shown exactly when mazo is enabled. The other three
	 * highlights are inherited fields.
	 */
	private Image mLightBkgFour;
	/**
	 * Pressed overlay for the truco section, visible only while an accepted touch is held.
	 * mOverTwo to mOverFour do the same for envido, flor and mazo.
	 */
	private Image mOverOne;
	private Image mOverTwo;
	private Image mOverThree;
	private Image mOverFour;
	/**
	 * Flor label. Its style is the flor button's enabled flag.
	 */
	private Label mLabelFlor;

	public BaseMenuFlorBar(Stage stage, Match match, Group hudGroup, boolean withAds) {
		super(stage, match);
		mHudGroup = hudGroup;
		
		BitmapFont menuFontSmall = AssetsHandler.getInstance().findBitmapFont("menu_font_small");
		// Both styles share one font and differ only in color. Code elsewhere compares these exact
		// instances with equals, so replacing either object would change every enabled check.
		mLabelStyleNormal = new Label.LabelStyle(menuFontSmall, Color.WHITE);
		mLabelStyleDisabled = new Label.LabelStyle(menuFontSmall, Color.DARK_GRAY);
		
		mStage = stage;
		mWithAds = withAds;
		mBaseBarImage = new Image(AssetsHandler.getInstance().findRegion("base_bar"));
		Image divider1 = new Image(AssetsHandler.getInstance().findRegion("divider"));
		Image divider2 = new Image(AssetsHandler.getInstance().findRegion("divider"));
		Image divider3 = new Image(AssetsHandler.getInstance().findRegion("divider"));
		mLightBkgOne = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		mLightBkgTwo = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		mLightBkgThree = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		mLightBkgFour = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
		mOverOne = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mOverTwo = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mOverThree = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mOverFour = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
		mLabelTruco = new Label(LanguagesManager.getInstance().getString("truco"), mLabelStyleNormal);
		mLabelEnvido = new Label(LanguagesManager.getInstance().getString("envido"), mLabelStyleNormal);
		mLabelFlor = new Label(LanguagesManager.getInstance().getString("flor"), mLabelStyleNormal);
		mLabelMazo = new Label(LanguagesManager.getInstance().getString("mazo"), mLabelStyleNormal);
		
		mGroup = new Group();
		float x = 0;
		float cameraX;
		// Horizontal placement. In landscape the bar is right-aligned: for stage width 1280, bar
		// width 800 and scale 0.5, x = 1280 - 400 = 880. In portrait 2vs2 the stage height is used
		// instead and then shifted by the camera offset. In every other case x stays 0.
		if (Tools.isLandscape() || Tools.is2vs2(match.mode)) {
			if (Tools.isLandscape()) {
				x = mStage.getWidth() - mBaseBarImage.getWidth()*BaseMenu.BASE_MENU_SCALE;
			} else {
				x = (mStage.getHeight() - mBaseBarImage.getWidth()*BaseMenu.BASE_MENU_SCALE);
				Vector3 vector3 = new Vector3(0,0,0);
				// Unprojecting screen point (0,0) gives the world x of the screen's left edge.
				// This is the camera offset added below.
				mStage.getCamera().unproject(vector3);
				cameraX = vector3.x;
				if (!Tools.isLandscape() && Tools.is2vs2(match.mode)) {
					x += cameraX;
				}
			}
		}
		mGroup.setPosition(x, BASE_Y-Tools.getScreenPixels(10));
		mGroup.setHeight(mBaseBarImage.getHeight());
		mGroup.setWidth(mBaseBarImage.getWidth());
		
		mBaseBarImage.setPosition(0, 0);
		// Dividers at one, two and three quarters of the unscaled width split the bar into four
		// equal sections. A width of 800 puts them at 200, 400 and 600.
		divider1.setPosition(mGroup.getWidth()/4, Tools.getScreenPixels(15));
		divider2.setPosition(mGroup.getWidth()/4*2, Tools.getScreenPixels(15));
		divider3.setPosition(mGroup.getWidth()/4*3, Tools.getScreenPixels(15));
		// Half of a quarter, used to centre backgrounds three and four. With width 800 it is 100,
		// so background three starts near 400 + 100 - bgWidth/2 - 5 px.
		float section = (mGroup.getWidth()/4)/2;
		mLightBkgOne.setPosition(Tools.getScreenPixels(3), Tools.getScreenPixels(10));
		mLightBkgTwo.setPosition(mGroup.getWidth()/4*2 - mLightBkgOne.getWidth() - Tools.getScreenPixels(10), Tools.getScreenPixels(10));
		mLightBkgThree.setPosition(mGroup.getWidth()/4*2 + section - mLightBkgOne.getWidth()/2 - Tools.getScreenPixels(5), Tools.getScreenPixels(10));
		mLightBkgFour.setPosition(mGroup.getWidth()/4*3 + section - mLightBkgOne.getWidth()/2 - Tools.getScreenPixels(10), Tools.getScreenPixels(10));
		
		// Overlays copy their background's coordinates and start hidden. Only the touch listeners
		// show them.
		mOverOne.setPosition(mLightBkgOne.getX(), mLightBkgOne.getY());
		mOverOne.setVisible(false);
		mOverTwo.setPosition(mLightBkgTwo.getX(), mLightBkgTwo.getY());
		mOverTwo.setVisible(false);
		mOverThree.setPosition(mLightBkgThree.getX(), mLightBkgThree.getY());
		mOverThree.setVisible(false);
		mOverFour.setPosition(mLightBkgFour.getX(), mLightBkgFour.getY());
		mOverFour.setVisible(false);
		
		mLabelTruco.setPosition(mLightBkgOne.getX() + Tools.getScreenPixels(18), Tools.getScreenPixels(5));
		mLabelEnvido.setPosition(mLightBkgTwo.getX() + Tools.getScreenPixels(35), Tools.getScreenPixels(5));
		mLabelFlor.setPosition(mLightBkgThree.getX() + Tools.getScreenPixels(67), Tools.getScreenPixels(5));
		mLabelMazo.setPosition(mLightBkgFour.getX() + Tools.getScreenPixels(47), Tools.getScreenPixels(5));
		// Density-specific upward nudge for the labels. init repeats the same nudge for the truco
		// label when it restores that label's position.
		if (Tools.isMedDensity()) {
			mLabelMazo.setY(mLabelMazo.getY() + Tools.getScreenPixels(5));
			mLabelFlor.setY(mLabelFlor.getY() + Tools.getScreenPixels(5));
			mLabelEnvido.setY(mLabelEnvido.getY() + Tools.getScreenPixels(5));
			mLabelTruco.setY(mLabelTruco.getY() + Tools.getScreenPixels(5));
		} else if (Tools.isLowDensity()) {
			mLabelMazo.setY(mLabelMazo.getY() + Tools.getScreenPixels(15));
			mLabelFlor.setY(mLabelFlor.getY() + Tools.getScreenPixels(15));
			mLabelEnvido.setY(mLabelEnvido.getY() + Tools.getScreenPixels(15));
			mLabelTruco.setY(mLabelTruco.getY() + Tools.getScreenPixels(15));
		}
		
		// Undrawn actor covering the first quarter at full height. It only exists to catch touches
		// for the truco button.
		Actor trucoActor = new Actor();
		trucoActor.setPosition(0, 0);
		trucoActor.setWidth(mGroup.getWidth()/4);
		trucoActor.setHeight(mGroup.getHeight());
		trucoActor.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A click on a disabled button does nothing.
				if(mLabelTruco.getStyle().equals(mLabelStyleDisabled)) return;
				// The label text picks the action sent. A localized truco text sends TRUCO, a
				// retruco text sends RETRUCO, and any other text sends VALECUATRO.
				if (mLabelTruco.getText().toString().equals(LanguagesManager.getInstance().getString("truco"))) {
					callback.onCallback(TrucoAction.TRUCO);
				} else if (mLabelTruco.getText().toString().equals(LanguagesManager.getInstance().getString("retruco"))) {
					callback.onCallback(TrucoAction.RETRUCO);
				} else {
					callback.onCallback(TrucoAction.VALECUATRO);
				}
			}
		});
		trucoActor.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Returning false means this listener does not take the touch, so the overlay
				// stays hidden and no touchUp reaches this listener. Returning true makes the
				// later touchUp hide the overlay again.
				if (mLabelTruco.getStyle().equals(mLabelStyleDisabled)) return false;
				mOverOne.setVisible(true);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverOne.setVisible(false);
			}
		});
		
		Actor envidoActor = new Actor();
		envidoActor.setPosition(mGroup.getWidth()/4, 0);
		envidoActor.setWidth(mGroup.getWidth()/4);
		envidoActor.setHeight(mGroup.getHeight());
		envidoActor.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(mLabelEnvido.getStyle().equals(mLabelStyleDisabled)) return;
				callback.onCallback(TrucoAction.ENVIDO);
			}
		});
		envidoActor.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mLabelEnvido.getStyle().equals(mLabelStyleDisabled)) return false;
				mOverTwo.setVisible(true);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverTwo.setVisible(false);
			}
		});
		
		Actor florActor = new Actor();
		florActor.setPosition(mGroup.getWidth()/4*2, 0);
		florActor.setWidth(mGroup.getWidth()/4);
		florActor.setHeight(mGroup.getHeight());
		florActor.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(mLabelFlor.getStyle().equals(mLabelStyleDisabled)) return;
				// Hides the flor overlay as soon as the click fires, before the callback runs, in
				// addition to the touchUp handler.
				mOverThree.setVisible(false);
				callback.onCallback(TrucoAction.FLOR);
			}
		});
		florActor.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mLabelFlor.getStyle().equals(mLabelStyleDisabled)) return false;
				mOverThree.setVisible(true);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverThree.setVisible(false);
			}
		});
		
		Actor mazoActor = new Actor();
		mazoActor.setPosition(mGroup.getWidth()/4*3, 0);
		mazoActor.setWidth(mGroup.getWidth()/4);
		mazoActor.setHeight(mGroup.getHeight());
		mazoActor.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(mLabelMazo.getStyle().equals(mLabelStyleDisabled)) return;
				callback.onCallback(TrucoAction.MAZO);
			}
		});
		mazoActor.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (mLabelMazo.getStyle().equals(mLabelStyleDisabled)) return false;
				mOverFour.setVisible(true);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mOverFour.setVisible(false);
			}
		});
		
		// alignment 1 = centered
		mLabelTruco.setAlignment(1);
		// Only the truco label is widened, by 50 screen pixels, and allowed to wrap, so its longer
		// raise texts fit. Every label is given the full group height so centred alignment places
		// it mid-bar.
		mLabelTruco.setBounds(mLabelTruco.getX(), mLabelTruco.getY(), mLabelTruco.getWidth()+Tools.getScreenPixels(50), mGroup.getHeight());
		mLabelTruco.setWrap(true);
		mLabelEnvido.setAlignment(1);
		mLabelEnvido.setBounds(mLabelEnvido.getX(), mLabelEnvido.getY(), mLabelEnvido.getWidth(), mGroup.getHeight());
		mLabelFlor.setAlignment(1);
		mLabelFlor.setBounds(mLabelFlor.getX(), mLabelFlor.getY(), mLabelFlor.getWidth(), mGroup.getHeight());
		mLabelMazo.setAlignment(1);
		mLabelMazo.setBounds(mLabelMazo.getX(), mLabelMazo.getY(), mLabelMazo.getWidth(), mGroup.getHeight());
		
		// Add order sets draw order: bar, dividers, highlights, overlays, then labels. The hit
		// actors come after all of them, so they are hit before anything drawn earlier.
		mGroup.addActor(mBaseBarImage);
		mGroup.addActor(divider1);
		mGroup.addActor(divider2);
		mGroup.addActor(divider3);
		mGroup.addActor(mLightBkgOne);
		mGroup.addActor(mLightBkgTwo);
		mGroup.addActor(mLightBkgThree);
		mGroup.addActor(mLightBkgFour);
		mGroup.addActor(mOverOne);
		mGroup.addActor(mOverTwo);
		mGroup.addActor(mOverThree);
		mGroup.addActor(mOverFour);
		mGroup.addActor(mLabelTruco);
		mGroup.addActor(mLabelEnvido);
		mGroup.addActor(mLabelFlor);
		mGroup.addActor(mLabelMazo);
		mGroup.addActor(trucoActor);
		mGroup.addActor(envidoActor);
		mGroup.addActor(florActor);
		mGroup.addActor(mazoActor);
		Image firulet = new Image(AssetsHandler.getInstance().findRegion("firulet"));
		// The decoration is added last and drawn on top, but it is not touchable, so touches pass
		// through to the hit actors beneath it.
		firulet.setTouchable(Touchable.disabled);
		mGroup.addActor(firulet);

		// The scale applies to the whole group. Widths computed above stay unscaled, and getWidth
		// multiplies by the same factor.
		mGroup.setScale(BASE_MENU_SCALE);
		
		mGroup.setName("base_gameplay_menu");
		
		mHudGroup.addActor(mGroup);
		
		// init sets the starting button states before the bar is first shown, and updateZIndex
		// places it in the HUD.
		init(match);
		updateZIndex();
	}
	
	@Override
	public void updateZIndex() {
		// Fixed index 35 among the HUD group's children.
		mGroup.setZIndex(35);
	}

	@Override
	public void init(Match match) {
		// Restores the round-start state, including the truco text and position that update may
		// have changed. For example, update moves the truco label to y 0 on VALECUATRO.
		mLabelTruco.setText("Truco");
		mLabelTruco.setStyle(mLabelStyleNormal);
		mLabelEnvido.setStyle(mLabelStyleNormal);
		mLabelMazo.setStyle(mLabelStyleNormal);
		// Flor starts disabled and is enabled only when the user's player reports hasFlor.
		mLabelFlor.setStyle(mLabelStyleDisabled);

		mLabelTruco.setPosition(mLightBkgOne.getX() + Tools.getScreenPixels(18), Tools.getScreenPixels(5));
		if (Tools.isMedDensity()) {
			mLabelTruco.setY(mLabelTruco.getY() + Tools.getScreenPixels(5));			
		} else if (Tools.isLowDensity()) {
			mLabelTruco.setY(mLabelTruco.getY() + Tools.getScreenPixels(15));
		}
		mLightBkgOne.setVisible(true);
		mLightBkgTwo.setVisible(true);
		mLightBkgThree.setVisible(false);
		mLightBkgFour.setVisible(true);
		if (match.getUser().hasFlor) {
			mLabelFlor.setStyle(mLabelStyleNormal);
			mLightBkgThree.setVisible(true);
		}
	}

	@Override
	public void update(Match match) {
		// At end of round or while envido is being shown, every button is disabled and nothing
		// else is evaluated.
		if(match.endOfRound || match.envidoShowing) {
			disable();
			return;
		} 
		
		// partnerHand is computed only in 2vs2. When true, it disables envido during the first
		// hand. The two resets clear it in the first hand when no envido action and no flor have
		// been talked, either because the last action is TRUCO or because the partner is a bot.
		boolean partnerHand = false;
		if(Tools.is2vs2(match.mode)) {
			partnerHand = match.checkUserHand2vs2();
			
			final TrucoAction lastAction = match.getLastAction();
			if (partnerHand && TrucoAction.TRUCO.equals(lastAction) 
					&& match.getActualHand() == 1 
					&& match.countEnvidoActions() == 0 
					&& !match.isActionTalked(TrucoAction.FLOR)) {
				partnerHand = false;
			}
			
			if (partnerHand && match.getPartner().bot 
					&& !match.isActionTalked(TrucoAction.FLOR) 
					&& match.getActualHand() == 1
					&& match.countEnvidoActions() == 0) {
				partnerHand = false;
			}

			// If getHandCard(1) is non-null for both partner and user, partnerHand is forced true,
			// overriding both resets above.
			if (match.getPartner().getHandCard(1) != null 
					&& match.getUser().getHandCard(1) != null) 
				partnerHand = true;
		}
		
		// Mazo is enabled by default. Only the TRUCO, RETRUCO and VALECUATRO branch of the switch
		// turns it off again.
		mLabelMazo.setStyle(mLabelStyleNormal);
		mLightBkgFour.setVisible(true);
		
		// Envido closes after the first hand, after any envido action, once flor was talked, or
		// once truco was accepted. Otherwise it is open only when partnerHand is false.
		if ((match.getActualHand() > 1 
				|| match.countEnvidoActions() > 0
				|| match.isActionTalked(TrucoAction.FLOR)
				|| match.isTrucoPlayedAndWanted()
				)
				) {
			mLabelEnvido.setStyle(mLabelStyleDisabled);
			mLightBkgTwo.setVisible(false);
		} else {
			if (partnerHand) {
				mLabelEnvido.setStyle(mLabelStyleDisabled);
				mLightBkgTwo.setVisible(false);
			} else {
				mLabelEnvido.setStyle(mLabelStyleNormal);
				mLightBkgTwo.setVisible(true);
			}
		}
		// A retruco or valecuatro as the latest truco action also closes envido.
		if (TrucoAction.RETRUCO.equals(match.getLastTrucoAction())
				|| TrucoAction.VALECUATRO.equals(match.getLastTrucoAction())) {
			mLabelEnvido.setStyle(mLabelStyleDisabled);
			mLightBkgTwo.setVisible(false);
		}
		
		// Because && binds tighter than ||, the last-truco term is one condition: it disables flor
		// only when a truco action exists and it is not TRUCO. In 2vs2, a partner holding flor
		// keeps flor open until two flor actions have been made, rather than one.
		if (Tools.is2vs2(match.mode)) {
			if(match.getActualHand() > 1
					|| match.countFlorActions() > 0 && !match.getPartner().hasFlor
					|| match.countFlorActions() == 2 && match.getPartner().hasFlor
					|| match.isTrucoPlayedAndWanted()
					|| match.isFlorPlayed()
					|| match.getUser().alreadySaidFlor
					|| match.isEnvidoPlayed()
					|| match.getUser().getHandCard(1) != null
					|| !TrucoAction.TRUCO.equals(match.getLastTrucoAction())
					&& match.getLastTrucoAction() != null
					|| !match.getUser().hasFlor) {

				mLabelFlor.setStyle(mLabelStyleDisabled);
				mLightBkgThree.setVisible(false);
			} else {
				mLabelFlor.setStyle(mLabelStyleNormal);
				mLightBkgThree.setVisible(true);
			}
		} else {
			if (match.getActualHand() > 1
					|| match.countFlorActions() > 0
					|| match.isTrucoPlayedAndWanted()
					|| match.isEnvidoPlayed()
					|| match.getUser().getHandCard(1) != null
					|| !TrucoAction.TRUCO.equals(match.getLastTrucoAction())
					&& match.getLastTrucoAction() != null
					|| !match.getUser().hasFlor) {

				mLabelFlor.setStyle(mLabelStyleDisabled);
				mLightBkgThree.setVisible(false);
			} else {
				mLabelFlor.setStyle(mLabelStyleNormal);
				mLightBkgThree.setVisible(true);
			}
			
		}
		
		// Truco is enabled when the user holds the quiero, or when no side holds it yet (null).
		if(match.userHasTrucoQuiero() || match.hasTrucoQuiero == null) {
			mLabelTruco.setStyle(mLabelStyleNormal);
			mLightBkgOne.setVisible(true);
		} else {
			mLabelTruco.setStyle(mLabelStyleDisabled);
			mLightBkgOne.setVisible(false);
		}

		// The opponent's card at slot 3 having rank FOUR disables truco, and nothing after this
		// point enables it again.
		final Card opponentHandCard = match.getOpponent().getHandCard(3);
		if(opponentHandCard != null && CardRank.FOUR.equals(opponentHandCard.rank)) {
			mLabelTruco.setStyle(mLabelStyleDisabled);
			mLightBkgOne.setVisible(false);
		}
		
		// With no truco actions made yet, the states set so far are final.
		if (match.trucoActions.isEmpty()) {
			return;
		}
		
		if(TrucoAction.VALECUATRO.equals(match.getLastTrucoAction())) {
			mLabelTruco.setStyle(mLabelStyleDisabled);
			mLightBkgOne.setVisible(false);
		}
		
		// The latest action that is not a card play drives the last adjustments. With none, the
		// method stops here.
		TrucoAction lastAction = match.getLastNonCardAction();
		
		if (lastAction == null) return;
		
		switch (lastAction) { 
			// After a quiero or a no quiero, mazo is enabled and updateTrucoOption is driven by
			// the last truco, envido or flor action.
			case QUIERO:
				TrucoAction lastAcceptedTruco = match.getLastTrucoEnvidoFlorAction();
				mLabelMazo.setStyle(mLabelStyleNormal);
				mLightBkgFour.setVisible(true);
				updateTrucoOption(lastAcceptedTruco);
				break;
			case NOQUIERO:
				TrucoAction lastDeniedTruco = match.getLastTrucoEnvidoFlorAction();
				mLabelMazo.setStyle(mLabelStyleNormal);
				mLightBkgFour.setVisible(true);
				updateTrucoOption(lastDeniedTruco);
				break;
			case TRUCO:
			case RETRUCO:
			case VALECUATRO:
				// On valecuatro the truco label drops to y 0 and is disabled. init restores its
				// position. Truco or retruco keeps it enabled.
				if(TrucoAction.VALECUATRO.equals(lastAction)) {
					mLabelTruco.setY(0);
					mLabelTruco.setStyle(mLabelStyleDisabled);
					mLightBkgOne.setVisible(false);
				} else {
					mLabelTruco.setStyle(mLabelStyleNormal);
					mLightBkgOne.setVisible(true);
				}
				// Envido is reconsidered only if the user's getHandCard(1) is non-null or an
				// envido starter exists. In 2vs2 it reopens during the first hand when partnerHand
				// is false; in 1vs1 it is closed.
				if (match.getUser().getHandCard(1) != null 
						|| match.envidoStarter != null) {
					if (Tools.is2vs2(match.mode)) {
						if(!partnerHand && match.getActualHand() <= 1) {
							mLabelEnvido.setStyle(mLabelStyleNormal);
							mLightBkgTwo.setVisible(true);
						} else {
							mLabelEnvido.setStyle(mLabelStyleDisabled);
							mLightBkgTwo.setVisible(false);
						}
					} else {
						mLabelEnvido.setStyle(mLabelStyleDisabled);
						mLightBkgTwo.setVisible(false);
					}
				}
				// Mazo is closed while a truco, retruco or valecuatro is the latest action.
				mLabelMazo.setStyle(mLabelStyleDisabled);
				mLightBkgFour.setVisible(false);
				updateTrucoOption(lastAction);
				break;
			case FLOR:
				mLabelMazo.setStyle(mLabelStyleNormal);
				mLightBkgFour.setVisible(true);
				updateTrucoOption(lastAction);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Leaves envido as the only enabled button. The other enable methods do the same for their own
	 * buttons.
	 */
	public void enableEnvido() {
		disable();
		mLabelEnvido.setStyle(mLabelStyleNormal);
		mLightBkgTwo.setVisible(true);
	}
	
	public void enableFlor() {
		disable();
		mLabelFlor.setStyle(mLabelStyleNormal);
		mLightBkgThree.setVisible(true);
	}
	
	public void enableTruco() {
		disable();
		mLabelTruco.setStyle(mLabelStyleNormal);
		mLightBkgOne.setVisible(true);
	}
	
	public void enableBack() {
		disable();
		mLabelMazo.setStyle(mLabelStyleNormal);
		mLightBkgFour.setVisible(true);
	}
	
	@Override
	public void disable() {
		mLabelTruco.setStyle(mLabelStyleDisabled);
		mLabelEnvido.setStyle(mLabelStyleDisabled);
		mLabelMazo.setStyle(mLabelStyleDisabled);
		mLabelFlor.setStyle(mLabelStyleDisabled);
		
		mLightBkgOne.setVisible(false);
		mLightBkgTwo.setVisible(false);
		mLightBkgThree.setVisible(false);
		mLightBkgFour.setVisible(false);
	}
	
	@Override
	public boolean isActionValid(TrucoAction action) {
		switch (action) {
			case FLOR:
				return mLabelFlor.getStyle().equals(mLabelStyleNormal);
			case TRUCO:
			case RETRUCO:
			case VALECUATRO:
				return mLabelTruco.getStyle().equals(mLabelStyleNormal);
			case ENVIDO:
				return mLabelEnvido.getStyle().equals(mLabelStyleNormal);
			case MAZO:
				return mLabelMazo.getStyle().equals(mLabelStyleNormal);
			case NOQUIERO:
			case QUIERO:
			default:
				return false;
		}
	}
	
	@Override
	public boolean isEnvidoActionValid(TrucoAction action) {
		switch (action) {
			case FLOR:
				return mLabelFlor.getStyle().equals(mLabelStyleNormal);
			case ENVIDO:
				return mLabelEnvido.getStyle().equals(mLabelStyleNormal);
			default: 
				return false;
		}
	}

	@Override
	public float getX() {
		// Returns the group's own position, which scaling does not change.
		return mGroup.getX();
	}

	@Override
	public float getY() {
		return mGroup.getY();
	}

	@Override
	public void setPosition(float x, float y) {
		mGroup.setPosition(x, y);
	}

	@Override
	public float getWidth() {
		// Scaled width: an 800 wide bar at scale 0.5 reports 400, matching the right-aligned
		// landscape placement.
		return mGroup.getWidth() * BASE_MENU_SCALE;
	}
}
