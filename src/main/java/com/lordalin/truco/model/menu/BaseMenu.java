package com.lordalin.truco.model.menu;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

/**
 * El menú es el encargado de mostrar las opciones de gameplay al usuario
 * Podrá realizar las siguientes acciones : Truco, Envido y Mazo
 */
public abstract class BaseMenu {

    /**
     * Velocidad en la que se mueve la acción del menú al mostrarse
     */
    static public final float SPEED = 0.2f;

    /**
     * Static and shared by every menu instance; the BaseMenu constructor resets it, so the most
     * recently built menu decides the scale for all of them.
     */
    static public float BASE_MENU_SCALE;

    /**
     * Grupo del menú
     */
    protected Group mGroup;

    /**
     * Imagen base del menú
     */
    protected Image mBaseBarImage;

    /**
     * Stage principal
     */
    protected Stage mStage;

    /**
     * Imagen de botón iluminado
     */
    protected Image mLightBkgOne;
    protected Image mLightBkgTwo;
    protected Image mLightBkgThree;

    /**
     * Categorías de truco
     */
    protected Label mLabelTruco;
    protected Label mLabelEnvido;
    protected Label mLabelMazo;

    /**
     * Estilo de los labels que indican la categoría del menú
     */
    protected Label.LabelStyle mLabelStyleNormal;
    protected Label.LabelStyle mLabelStyleDisabled;

    /**
     * Posición de menú en Y
     */
    static public float BASE_Y;

    /**
     * Si mostramos el menú con publicidad
     */
    protected boolean mWithAds;

    /**
     * Callback para el resultado de una tarea
     */
    public Callback<Object> callback;

    /**
     * Actualizar el zIndex del menú
     */
    abstract public void updateZIndex();

    /**
     * Inicializar el menú
     */
    abstract public void init(Match match);

    /**
     * Actualizar el menú
     */
    abstract public void update(Match match);

    /**
     * Deshabilitar los botones del menú
     */
    abstract public void disable();

    /**
     * Consultar si una acción es valida o no
     *
     * @param action accion sobre la que se va a consultar
     * @return valor TRUE o FALSE
     */
    abstract public boolean isActionValid(TrucoAction action);

    /**
     * Consultar si una acción de envido es valida o no
     *
     * @param action accion sobre la que se va a consultar
     * @return valor TRUE o FALSE
     */
    abstract public boolean isEnvidoActionValid(TrucoAction action);

    /**
     * Obtener la posición X del menú
     *
     * @return valor X
     */
    abstract public float getX();

    /**
     * Obtener la posición Y del menú
     *
     * @return valor Y
     */
    abstract public float getY();

    /**
     * Modificar la posición del menú
     */
    abstract public void setPosition(float x, float y);

    /**
     * Obtener el width del menú
     *
     * @return float
     */
    abstract public float getWidth();

    /**
     * Constructor
     *
     * @param stage escenario
     */
    public BaseMenu(Stage stage, Match match) {
        // Reset to 1 on every construction so a previous match's landscape or 2vs2 scale never
        // carries over.
        BASE_MENU_SCALE = 1f;
        // Landscape or 2vs2 layouts shrink the bar to 82%; subclasses read this value when
        // positioning and when reporting width.
        if (Tools.isLandscape() || Tools.is2vs2(match.mode)) {
            BASE_MENU_SCALE = 0.82f;
        }
    }

    /**
     * Sets the truco button to the next step of the chain: after TRUCO it offers retruco, after
     * RETRUCO valecuatro, and after VALECUATRO it stays on valecuatro but disabled with no
     * highlight. Any envido or flor action puts the label back to truco. Other actions leave the
     * label untouched.
     */
    protected void updateTrucoOption(TrucoAction nextTrucoAction) {
        switch (nextTrucoAction) {
            case TRUCO:
                mLabelTruco.setText(LanguagesManager.getInstance().getString("retruco"));
                break;
            case RETRUCO:
                mLabelTruco.setText(LanguagesManager.getInstance().getString("valecuatro"));
                break;
            case VALECUATRO:
                mLabelTruco.setText(LanguagesManager.getInstance().getString("valecuatro"));
                mLabelTruco.setStyle(mLabelStyleDisabled);
                mLightBkgOne.setVisible(false);
                break;
            case ENVIDO:
            case FLOR:
            case CONTRA_FLOR:
            case CONTRA_FLOR_AL_RESTO:
            case REALENVIDO:
            case FALTAENVIDO:
                mLabelTruco.setText(LanguagesManager.getInstance().getString("truco"));
                break;
        }
    }

    /**
     * Mostrar el menú
     */
    public void show(Match match) {

        LogUtil.i("BaseMenu : show() ");

        float baseY;

        // With ads the bar sits above the ad strip at BASE_Y; either way it is lowered by 10
        // screen pixels.
        if (mWithAds) {
            baseY = BASE_Y - Tools.getScreenPixels(10f);
        } else {
            baseY = -Tools.getScreenPixels(10f);
        }

        // Unprojecting the screen origin gives the world position of the screen corner; only its y
        // is used, and only in portrait 2vs2, as an extra offset.
        Vector3 proxyCoord = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(proxyCoord);

        float baseX = 0f;

        if (!Tools.isLandscape()) {
            if (Tools.is2vs2(match.mode)) {
                baseX = proxyCoord.y;
            }
        }

        // Only y is animated; x is kept at the group's current value.
        MoveToAction moveToAction = Actions.moveTo(mGroup.getX(), baseX + baseY, SPEED);
        mGroup.addAction(moveToAction);
    }

    /**
     * Same offset logic as show, but baseY is an absolute target supplied by the caller, with no
     * ads adjustment and no 10 pixel drop.
     */
    public void move(Match match, final int baseY) {

        Vector3 proxyCoord = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(proxyCoord);

        float baseX = 0f;

        if (!Tools.isLandscape()) {
            if (Tools.is2vs2(match.mode)) {
                baseX = proxyCoord.y;
            }
        }

        MoveToAction moveToAction = Actions.moveTo(mGroup.getX(), baseX + baseY, SPEED);
        mGroup.addAction(moveToAction);
    }

    /**
     * Ocultar el menú
     */
    public void hide() {

        // Moves the bar down by its own unscaled height so it ends below the visible area.
        float baseY = -mBaseBarImage.getHeight();

        MoveToAction moveToAction = Actions.moveTo(mGroup.getX(), baseY, SPEED);
        mGroup.addAction(moveToAction);
    }

    /**
     * Actualizar la posición de los menú
     *
     * @param withAds si mostramos con ads
     */
    public static void updateBaseY(boolean withAds) {
        // Must be called before a menu is built or shown, because the constructor and show read
        // BASE_Y.
        if (withAds) {
            BASE_Y = Tools.getAdsHeight();
        } else {
            BASE_Y = 0f;
        }
        LogUtil.i("Base Y: " + BASE_Y);
    }
}
