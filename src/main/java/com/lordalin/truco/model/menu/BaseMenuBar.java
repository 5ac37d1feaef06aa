/*
 * Builds the bottom gameplay bar with three equal hit areas (truco, envido, mazo) inside one
 * scene2d Group placed in the HUD group, and keeps it in step with the Match. The style assigned
 * to each label is the single record of whether a button is enabled: the click listeners, the
 * touch-down highlights and isActionValid all compare it with mLabelStyleDisabled or
 * mLabelStyleNormal, while update, init and disable write it together with the visibility of the
 * matching light image. An enabled tap is forwarded as a TrucoAction through the inherited
 * callback field, so that field must be assigned before the first tap.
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

/**
 * El menú es el encargado de mostrar las opciones de gameplay al usuario
 * Podrá realizar las siguientes acciones : Truco, Envido y Mazo
 */
public class BaseMenuBar extends BaseMenu {

    /**
     * Actor principal en donde se dibuja los elementos de Gameplay
     */
    private Group mHudGroup;

    /**
     * Pressed-state overlays, one per area; each starts hidden, is shown on touch down of an
     * enabled area and hidden again on touch up.
     */
    private Image mOverOne;
    private Image mOverTwo;
    private Image mOverThree;

    @Override
    public void updateZIndex() {
        // Sets the group's draw order among the HUD group's children; scene2d ignores setZIndex on
        // an actor with no parent, so the constructor calls this only after adding the group.
        mGroup.setZIndex(35);
    }

    /**
     * Constructor
     *
     * @param stage escenario
     */
    public BaseMenuBar(Stage stage, Group hudGroup, boolean withAds, Match match) {

        // The super constructor sets the static BASE_MENU_SCALE to 0.82 in landscape or 2vs2 and
        // to 1 otherwise; the position math and setScale below read it.
        super(stage, match);

        mHudGroup = hudGroup;
        BitmapFont menuFont = AssetsHandler.getInstance().findBitmapFont("menu_font");
        // Sets the font's line advance to minus 55 scaled pixels, which sets the gap between lines
        // when the wrapped truco label breaks onto two lines.
        menuFont.getData().down = -Tools.getScreenPixels(55f);

        // Button state is tested with equals on these two instances; LabelStyle does not override
        // equals, so it compares references and only these exact objects count as enabled or
        // disabled.
        mLabelStyleNormal = new Label.LabelStyle(menuFont, Color.WHITE);
        mLabelStyleDisabled = new Label.LabelStyle(menuFont, Color.DARK_GRAY);

        mStage = stage;

        // Read by show() in the base class to choose between the ads-adjusted Y and the plain
        // offset.
        mWithAds = withAds;

        // This image sets the group's size and its height is what hide() moves the group below.
        mBaseBarImage = new Image(AssetsHandler.getInstance().findRegion("base_bar"));

        Image dividerBarOne = new Image(AssetsHandler.getInstance().findRegion("divider"));
        Image dividerBarTwo = new Image(AssetsHandler.getInstance().findRegion("divider"));

        // Light backgrounds mark an option as available; update, init and disable toggle their
        // visibility alongside the label styles.
        mLightBkgOne = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
        mLightBkgTwo = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));
        mLightBkgThree = new Image(AssetsHandler.getInstance().findRegion("light_bkg"));

        mOverOne = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
        mOverTwo = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
        mOverThree = new Image(AssetsHandler.getInstance().findRegion("menu_over"));

        // The truco label's text is not only shown but also read on click to decide which truco
        // level is sent.
        mLabelTruco = new Label(LanguagesManager.getInstance().getString("truco"), mLabelStyleNormal);
        mLabelEnvido = new Label(LanguagesManager.getInstance().getString("envido"), mLabelStyleNormal);
        mLabelMazo = new Label(LanguagesManager.getInstance().getString("mazo"), mLabelStyleNormal);

        mGroup = new Group();

        // obtener posición X base en función de la orientación y del modo de juego
        float baseX = 0;
        // X stays 0 except in landscape or 2vs2. In landscape the scaled bar is right-aligned:
        // stage width 1280 and bar width 600 at scale 0.82 give 1280 - 492 = 788. Portrait 2vs2
        // uses the stage height in place of the width.
        if (Tools.isLandscape() || Tools.is2vs2(match.mode)) {
            if (Tools.isLandscape()) {
                baseX = mStage.getWidth() - mBaseBarImage.getWidth() * BASE_MENU_SCALE;
            } else {
                baseX = mStage.getHeight() - mBaseBarImage.getWidth() * BASE_MENU_SCALE;
            }
        }

        // Unprojects the screen origin into world coordinates; in portrait 2vs2 its x is added to
        // the group's X, just as show() and move() add its y to the target Y.
        Vector3 proxyCoord = new Vector3(0, 0, 0);
        stage.getCamera().unproject(proxyCoord);

        float baseY = 0f;

        if (!Tools.isLandscape()) {
            if (Tools.is2vs2(match.mode)) {
                baseY = proxyCoord.x;
            }
        }

        // BASE_Y is the static value set by updateBaseY (0 if it was never called); subtracting 10
        // scaled pixels matches the Y that show() targets when ads are on.
        mGroup.setPosition(baseX + baseY, BASE_Y - Tools.getScreenPixels(10f));
        // The group takes the unscaled bar size, so every child position below is in unscaled
        // local units and the later setScale shrinks them all at once.
        mGroup.setHeight(mBaseBarImage.getHeight());
        mGroup.setWidth(mBaseBarImage.getWidth());

        // Dividers sit at one and two thirds of the width; for a width of 600 that is 200 and 400.
        dividerBarOne.setPosition((mGroup.getWidth() / 3f), Tools.getScreenPixels(15f));
        dividerBarTwo.setPosition((mGroup.getWidth() / 3f) * 2f, Tools.getScreenPixels(15f));

        // A sixth of the width is the centre of the first third; with width 600 the first light is
        // centred at 100 and the second at 300.
        float trucoOffset = (mGroup.getWidth() / 3f) / 2f;
        mLightBkgOne.setPosition((trucoOffset) - (mLightBkgOne.getWidth() / 2f), Tools.getScreenPixels(10f));
        mLightBkgTwo.setPosition((mGroup.getWidth() / 2f) - (mLightBkgOne.getWidth() / 2f), Tools.getScreenPixels(10f));

        // Centre of the last third moved 5 scaled pixels left: with width 600 that is 100 + 400
        // minus the shift. All three lights use the first light's width because they come from the
        // same region.
        float mazoOffset = trucoOffset + ((mGroup.getWidth() / 3f) * 2f) - Tools.getScreenPixels(5f);
        mLightBkgThree.setPosition(mazoOffset - (mLightBkgOne.getWidth() / 2f), Tools.getScreenPixels(10f));

        // Each overlay is drawn exactly over its light background; the third is moved 5 scaled
        // pixels further left.
        mOverOne.setPosition(mLightBkgOne.getX(), mLightBkgOne.getY());
        mOverOne.setVisible(false);
        mOverTwo.setPosition(mLightBkgTwo.getX(), mLightBkgTwo.getY());
        mOverTwo.setVisible(false);
        mOverThree.setPosition(mLightBkgThree.getX() - Tools.getScreenPixels(5f), mLightBkgThree.getY());
        mOverThree.setVisible(false);

        // Label offsets are fixed scaled-pixel nudges from their light backgrounds; init later
        // replaces the truco label's position.
        mLabelTruco.setPosition(mLightBkgOne.getX() - Tools.getScreenPixels(23f), Tools.getScreenPixels(0f));
        mLabelEnvido.setPosition(mLightBkgTwo.getX() + Tools.getScreenPixels(20f), Tools.getScreenPixels(40f));
        mLabelMazo.setPosition(mLightBkgThree.getX() + Tools.getScreenPixels(25f), Tools.getScreenPixels(40f));

        // si la densidad es baja tenemos que bajar las labels
        if (Tools.isLowDensity()) {
            // On low-density screens the envido and mazo labels are lowered by 10 scaled pixels;
            // the truco label's Y is handled separately in init.
            mLabelMazo.setY(mLabelMazo.getY() - Tools.getScreenPixels(10f));
            mLabelEnvido.setY(mLabelEnvido.getY() - Tools.getScreenPixels(10f));
        }

        // Invisible actor covering the first third over the full height; it draws nothing and
        // exists only to receive touches.
        final Actor trucoActionArea = new Actor();
        trucoActionArea.setPosition(0, 0);
        trucoActionArea.setWidth(mGroup.getWidth() / 3f);
        trucoActionArea.setHeight(mGroup.getHeight());
        // When enabled, the action is picked from the label text: the localized "truco" sends
        // TRUCO, "retruco" sends RETRUCO and any other text sends VALECUATRO. After the opponent
        // calls TRUCO, updateTrucoOption sets the label to "retruco", so a tap here raises to
        // RETRUCO.
        trucoActionArea.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // deshabilitado
                if (mLabelTruco.getStyle().equals(mLabelStyleDisabled)) {

                    mOverOne.setVisible(false);

                    // habilitado
                } else {

                    if (mLabelTruco.getText().toString().equals(LanguagesManager.getInstance().getString("truco"))) {
                        callback.onCallback(TrucoAction.TRUCO);
                    } else if (mLabelTruco.getText().toString().equals(LanguagesManager.getInstance().getString("retruco"))) {
                        callback.onCallback(TrucoAction.RETRUCO);
                    } else {
                        callback.onCallback(TrucoAction.VALECUATRO);
                    }
                }
            }
        });

        // Middle third; a tap sends ENVIDO only while the envido label has the normal style,
        // otherwise it is ignored.
        final Actor envidoActionArea = new Actor();
        envidoActionArea.setPosition(mGroup.getWidth() / 3f, 0);
        envidoActionArea.setWidth(mGroup.getWidth() / 3f);
        envidoActionArea.setHeight(mGroup.getHeight());
        envidoActionArea.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // deshabilitado
                if (mLabelEnvido.getStyle().equals(mLabelStyleDisabled)) {

                    // habilitado
                } else {

                    callback.onCallback(TrucoAction.ENVIDO);
                }
            }
        });

        // Last third; sends MAZO under the same style check.
        final Actor mazoActionArea = new Actor();
        mazoActionArea.setPosition((mGroup.getWidth() / 3f) * 2f, 0);
        mazoActionArea.setWidth(mGroup.getWidth() / 3f);
        mazoActionArea.setHeight(mGroup.getHeight());
        mazoActionArea.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // deshabilitado
                if (mLabelMazo.getStyle().equals(mLabelStyleDisabled)) {

                    // habilitado
                } else {

                    callback.onCallback(TrucoAction.MAZO);
                }
            }
        });

        // Alignment 1 is centre; the bounds widen the label by 100 scaled pixels and give it the
        // group's height so the wrapped text stays centred.
        mLabelTruco.setAlignment(1);
        mLabelTruco.setBounds(mLabelTruco.getX(), mLabelTruco.getY(), mLabelTruco.getWidth() + Tools.getScreenPixels(100f), mGroup.getHeight());
        mLabelTruco.setWrap(true);

        // Insertion order is draw order: bar, dividers, lights, overlays, then labels. The hit
        // areas are added last so they lie on top and receive touches first.
        mGroup.addActor(mBaseBarImage);
        mGroup.addActor(dividerBarOne);
        mGroup.addActor(dividerBarTwo);
        mGroup.addActor(mLightBkgOne);
        mGroup.addActor(mLightBkgTwo);
        mGroup.addActor(mLightBkgThree);
        mGroup.addActor(mOverOne);
        mGroup.addActor(mOverTwo);
        mGroup.addActor(mOverThree);
        mGroup.addActor(mLabelTruco);
        mGroup.addActor(mLabelEnvido);
        mGroup.addActor(mLabelMazo);

        // touchDown must return true to get the matching touchUp; returning false on a disabled
        // button means the overlay never shows.
        trucoActionArea.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelTruco.getStyle().equals(mLabelStyleDisabled)) {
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

        // Same press highlight for the envido area.
        envidoActionArea.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelEnvido.getStyle().equals(mLabelStyleDisabled)) {
                    return false;
                }
                mOverTwo.setVisible(true);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                mOverTwo.setVisible(false);
            }
        });

        // Same press highlight for the mazo area.
        mazoActionArea.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelMazo.getStyle().equals(mLabelStyleDisabled)) {return false;
                }
                mOverThree.setVisible(true);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                mOverThree.setVisible(false);
            }
        });

        mGroup.addActor(trucoActionArea);
        mGroup.addActor(envidoActionArea);
        mGroup.addActor(mazoActionArea);
        mGroup.setName("base_gameplay_menu");
        // Scaling applies to the whole group around its own origin at the bottom-left, so getWidth
        // below multiplies by the same factor.
        mGroup.setScale(BASE_MENU_SCALE);

        // The group is added to the HUD group before updateZIndex so the draw order can take
        // effect.
        mHudGroup.addActor(mGroup);

        updateZIndex();
    }

    /**
     * Inicializar el menú
     */
    public void init(Match match) {

        // reiniciamos las categorías del menú
        mLabelTruco.setText(LanguagesManager.getInstance().getString("truco"));
        // Resets all three buttons to enabled; update will disable them again from the Match
        // state.
        mLabelTruco.setStyle(mLabelStyleNormal);
        mLabelEnvido.setStyle(mLabelStyleNormal);
        mLabelMazo.setStyle(mLabelStyleNormal);

        // Restores the truco label's height, which update moves below zero after a RETRUCO or
        // VALECUATRO.
        mLabelTruco.setPosition(mLightBkgOne.getX() - Tools.getScreenPixels(23f), Tools.getScreenPixels(7f));

        // Off high-density screens the truco label sits higher, at 16 scaled pixels in place of 7.
        if (!Tools.isHighDensity()) {
            mLabelTruco.setY(Tools.getScreenPixels(16f));
        }

        // reiniciamos las imágenes del menú
        mLightBkgOne.setVisible(true);
        // Lights for envido and mazo are shown again along with the truco light.
        mLightBkgTwo.setVisible(true);
        mLightBkgThree.setVisible(true);
    }

    /**
     * Actualizar el menú
     */
    public void update(Match match) {

        // al final de la ronda o mientras se muestra el envido se deshabilita todo
        if (match.endOfRound || match.envidoShowing) {
            // At round end or while the envido is being shown, every button is greyed and no other
            // rule is applied.
            disable();
            return;
        }

        // MAZO habilitado por defecto
        mLabelMazo.setStyle(mLabelStyleNormal);

        // en 2vs2 comprobamos si el envido debe quedar bloqueado
        boolean userHandActions = false;
        // In 2vs2, userHandActions true means envido stays blocked. It is cleared when the first
        // hand holds only a TRUCO with no envido and no flor, or when the partner is a bot in that
        // same first-hand state; it is forced true when both the partner and the user return a
        // card for getHandCard(1).
        if (Tools.is2vs2(match.mode)) {

            userHandActions = match.checkUserHand2vs2();

            final TrucoAction lastTrucoAction = match.getLastAction();
            if (userHandActions && TrucoAction.TRUCO.equals(lastTrucoAction) && match.getActualHand() == 1 && match.countEnvidoActions() == 0 && !match.isActionTalked(TrucoAction.FLOR)) {
                userHandActions = false;
            }

            if (userHandActions && match.getPartner().bot && !match.isActionTalked(TrucoAction.FLOR) && match.getActualHand() == 1 && match.countEnvidoActions() == 0) {
                userHandActions = false;
            }

            if (match.getPartner().getHandCard(1) != null && match.getUser().getHandCard(1) != null) {
                userHandActions = true;
            }
        }

        // ENVIDO sólo disponible al inicio de la mano
        if ((match.getActualHand() <= 1 && match.countEnvidoActions() <= 0 && !match.isActionTalked(TrucoAction.FLOR) && !match.isTrucoPlayedAndWanted()) && !TrucoAction.RETRUCO.equals(match.getLastTrucoAction()) && !TrucoAction.VALECUATRO.equals(match.getLastTrucoAction())) {
            // Envido stays open only in the first hand, before any envido or flor call, before an
            // accepted truco and when the last truco call is neither RETRUCO nor VALECUATRO; even
            // then the 2vs2 block can close it.
            if (userHandActions) {
                mLabelEnvido.setStyle(mLabelStyleDisabled);
                mLightBkgTwo.setVisible(false);
            } else {
                mLabelEnvido.setStyle(mLabelStyleNormal);
                mLightBkgTwo.setVisible(true);
            }
        } else {
            mLabelEnvido.setStyle(mLabelStyleDisabled);
            mLightBkgTwo.setVisible(false);
        }

        // A RETRUCO or VALECUATRO on the table always closes envido, whatever the branch above
        // chose.
        if (TrucoAction.RETRUCO.equals(match.getLastTrucoAction()) || TrucoAction.VALECUATRO.equals(match.getLastTrucoAction())) {
            mLabelEnvido.setStyle(mLabelStyleDisabled);
            mLightBkgTwo.setVisible(false);
        }

        // iluminar el mazo sólo al inicio de la mano
        if (match.getActualHand() <= 1 && match.countFlorActions() <= 0 && !match.isTrucoPlayedAndWanted() && !match.isEnvidoPlayed() && match.getUser().getHandCard(1) == null && (TrucoAction.TRUCO.equals(match.getLastTrucoAction()) || match.getLastTrucoAction() == null)) {
            // Only the mazo highlight depends on these checks; the mazo label was already set to
            // normal, so mazo stays tappable even without its light.
            mLightBkgThree.setVisible(true);
        } else {
            mLightBkgThree.setVisible(false);
        }

        // si la acción de truco no está activada y matchController tiene la opción de truco -> ocultar menú truco
        if (!match.userHasTrucoQuiero() && match.hasTrucoQuiero != null) {
            // Truco is greyed when the Match holds a truco quiero that the user does not own.
            mLabelTruco.setStyle(mLabelStyleDisabled);
            mLightBkgOne.setVisible(false);
            // si sí está activada la acción de truco y matchController no tiene la opción de truco -> mostrar menú truco
        } else {
            mLabelTruco.setStyle(mLabelStyleNormal);
            mLightBkgOne.setVisible(true);
        }

        // si la tercera carta del oponente es un cuatro deshabilitar truco
        Card card = match.getOpponent().getHandCard(3);
        // Truco is also greyed when the opponent's card 3 is a four.
        if (card != null && CardRank.FOUR.equals(card.rank)) {
            mLabelTruco.setStyle(mLabelStyleDisabled);
            mLightBkgOne.setVisible(false);
        }

        // update truco label
        if (match.trucoActions.isEmpty()) {
            // With no truco actions yet, the label keeps the text set by init.
            return;
        }

        if (TrucoAction.VALECUATRO.equals(match.getLastTrucoAction())) {
            mLabelTruco.setStyle(mLabelStyleDisabled);
            mLightBkgOne.setVisible(false);
        }

        // get last truco action
        TrucoAction lastTrucoAction = match.getLastNonCardAction();

        // Without a last non-card action there is nothing left to adjust.
        if (lastTrucoAction == null) {
            return;
        }

        // Only truco levels, QUIERO and NOQUIERO change the bar here; any other action leaves the
        // state set above.
        switch (lastTrucoAction) {

            case TRUCO:
            case RETRUCO:
            case VALECUATRO:

                // recolocar la etiqueta de truco
                if (TrucoAction.RETRUCO.equals(lastTrucoAction)) {
                    // After a RETRUCO or VALECUATRO the label drops to -10 scaled pixels, or -12
                    // in landscape; a plain TRUCO keeps its height.
                    mLabelTruco.setY(-Tools.getScreenPixels(10f));

                    if (Tools.isLandscape()) {
                        mLabelTruco.setY(-Tools.getScreenPixels(12f));
                    }
                }

                if (TrucoAction.VALECUATRO.equals(lastTrucoAction)) {
                    mLabelTruco.setY(-Tools.getScreenPixels(10f));

                    if (Tools.isLandscape()) {
                        mLabelTruco.setY(-Tools.getScreenPixels(12f));
                    }

                    // VALECUATRO is the top level, so truco is greyed; for TRUCO or RETRUCO the
                    // else branch enables it again, even if a check earlier in this method had
                    // greyed it.
                    mLabelTruco.setStyle(mLabelStyleDisabled);
                    mLightBkgOne.setVisible(false);

                } else {
                    mLabelTruco.setStyle(mLabelStyleNormal);
                    mLightBkgOne.setVisible(true);
                }

                // ajustar el envido según el modo de juego
                if (match.getUser().getHandCard(1) != null || match.envidoStarter != null) {
                    // Once the user returns a card for getHandCard(1) or an envido starter exists,
                    // 1vs1 closes envido, while 2vs2 reopens it only in the first hand and only
                    // when the 2vs2 block is not set.
                    if (Tools.is2vs2(match.mode)) {
                        if (!(userHandActions) && match.getActualHand() <= 1) {
                            mLabelEnvido.setStyle(mLabelStyleNormal);
                            mLightBkgTwo.setVisible(true);
                        } else {
                            mLabelEnvido.setStyle(mLabelStyleDisabled);
                            mLightBkgTwo.setVisible(false);
                        }
                    } else {
                        // deshabilitamos por 1vs1
                        mLabelEnvido.setStyle(mLabelStyleDisabled);
                        mLightBkgTwo.setVisible(false);
                    }
                }

                // deshabilitamos el mazo para obligar a aceptar o rechazar
                mLabelMazo.setStyle(mLabelStyleDisabled);

                // mostrar la skin oportuna en función del botón
                updateTrucoOption(lastTrucoAction);

                // Before this the mazo button is greyed and the truco label moves one level up:
                // TRUCO shows "retruco", RETRUCO shows "valecuatro", VALECUATRO shows "valecuatro"
                // greyed.
                break;

            // tras un quiero restauramos la opción de truco
            case QUIERO: {

                // getTrucoAction anterior
                TrucoAction lastTrucoTrucoAction = match.getLastTrucoEnvidoFlorAction();

                // After a quiero the mazo is enabled again and the truco label follows the last
                // truco, envido or flor call; any envido or flor call puts the label back to
                // "truco".
                mLabelMazo.setStyle(mLabelStyleNormal);

                // mostrar la skin oportuna en función del botón
                updateTrucoOption(lastTrucoTrucoAction);

                break;
            }

            // tras un no quiero restauramos la opción de truco
            case NOQUIERO: {

                // obtenemos la anterior getTrucoAction
                TrucoAction lastTrucoTrucoAction = match.getLastTrucoEnvidoFlorAction();

                // A no quiero restores the mazo and the truco label the same way a quiero does.
                mLabelMazo.setStyle(mLabelStyleNormal);

                // mostrar la skin oportuna en función del botón
                updateTrucoOption(lastTrucoTrucoAction);

                break;
            }
        }
    }

    /**
     * Deshabilitar los botones del menú
     */
    public void disable() {

        // Greys every label and hides every light, so every click and touch-down listener ignores
        // input until update or init enables them again.
        mLabelTruco.setStyle(mLabelStyleDisabled);
        mLabelEnvido.setStyle(mLabelStyleDisabled);
        mLabelMazo.setStyle(mLabelStyleDisabled);

        mLightBkgOne.setVisible(false);
        mLightBkgTwo.setVisible(false);
        mLightBkgThree.setVisible(false);
    }

    /**
     * Consultar si una acción es valida o no
     *
     * @param action accion sobre la que se va a consultar
     * @return valor TRUE o FALSE
     */
    public boolean isActionValid(TrucoAction action) {

        // Only TRUCO, MAZO and ENVIDO are checked against their label style; any other action
        // returns false.
        switch (action) {
            case TRUCO:
                return mLabelTruco.getStyle().equals(mLabelStyleNormal);
            case MAZO:
                return mLabelMazo.getStyle().equals(mLabelStyleNormal);
            case ENVIDO:
                return mLabelEnvido.getStyle().equals(mLabelStyleNormal);
        }

        return false;
    }

    /**
     * Consultar si una acción de envido es valida o no
     *
     * @param action accion sobre la que se va a consultar
     * @return valor TRUE o FALSE
     */
    public boolean isEnvidoActionValid(TrucoAction action) {
        // The argument is not read: every envido-family action is valid exactly when the envido
        // label is enabled.
        return mLabelEnvido.getStyle().equals(mLabelStyleNormal);
    }

    /**
     * Obtener la posición X del menú
     *
     * @return valor X
     */
    public float getX() {
        // Position of the group in unscaled units, the same value show(), move() and hide()
        // animate.
        return mGroup.getX();
    }

    /**
     * Obtener la posición Y del menú
     *
     * @return valor Y
     */
    public float getY() {
        return mGroup.getY();
    }

    /**
     * Modificar la posición del menú
     */
    public void setPosition(float x, float y) {
        // Sets the group position at once; a moveTo action already running on the group can still
        // change it afterwards.
        mGroup.setPosition(x, y);
    }

    /**
     * Obtener el width del menú
     *
     * @return float
     */
    public float getWidth() {
        // Scaled on-screen width: a 600-unit bar at scale 0.82 reports 492.
        return mGroup.getWidth() * BASE_MENU_SCALE;
    }
}
