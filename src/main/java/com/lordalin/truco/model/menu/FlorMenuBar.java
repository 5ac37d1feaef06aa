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
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.TrucoAction;
import com.lordalin.truco.model.Match;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.Tools;

/**
 * Representa el menu de Flor el cual muestra las opciones Contra Flor y Contra
 * Flor al Resto.
 */
public class FlorMenuBar {

    /** The m HUD group. */
    private Group mHudGroup;

    /** The m stage. */
    private final Stage mStage;

    /**
     * Indica que debe hacerse cuando el usuario hace click/toca
     * un sector del menú.
     */
    public Callback<Object> callback;

    /** The m base bar image. */
    private Image mBaseBarImage, mLightBkgOne, mLightBkgTwo, mOverOne, mOverTwo;

    /** The m label style normal. */
    private Label.LabelStyle mLabelStyleNormal, mLabelStyleDisabled;

    /** The m label contra flor. */
    private Label mLabelContraFlor;
    
    /** The m label contra flor al resto. */
    private Label mLabelContraFlorAlResto;

    /** The m group. */
    private Group mGroup;

    /**
     * Crea una barra de menu de Flor.
     *
     * @param stage the stage
     * @param hudGroup the hud group
     * @param match the match
     */
    public FlorMenuBar(Stage stage, Group hudGroup, Match match) {
    	
    	// Obtenemos el HUD (Head-Up Display) donde añadiremos el menu y
    	// los stage principal de esta clase.
    	mHudGroup = hudGroup;
    	// The stage is kept so show() can unproject the camera origin later; the group itself is
    	// attached to hudGroup, not to the stage root.
    	mStage = stage;
    	
        // Cargamos las imagenes.
    	mBaseBarImage = new Image(AssetsHandler.getInstance()
                .findRegion("base_bar"));
    	final Image dividerImage = new Image(AssetsHandler.getInstance()
                .findRegion("divider"));
    	
    	// Two separate Image instances from the same region are needed because one actor can only
    	// sit at one position in the group.
    	mLightBkgOne = new Image(AssetsHandler.getInstance().findRegion(
                "light_bkg"));
    	mLightBkgTwo = new Image(AssetsHandler.getInstance().findRegion(
                "light_bkg"));
        
        mOverOne = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
        mOverTwo = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
        
        // Cargamos la fuente de las etiquetas de texto.
        final BitmapFont font = AssetsHandler.getInstance().findBitmapFont(
                "menu_font_small");
        
        // Creamos los estilos de los labels.
        mLabelStyleNormal = new Label.LabelStyle(font, Color.WHITE);
        // The disabled style is also the enabled/disabled flag: listeners and isActionValid
        // compare a label's current style against these instances, so styles must be swapped,
        // never recreated.
        mLabelStyleDisabled = new Label.LabelStyle(font, Color.DARK_GRAY);

        // Creamos los labels.
        mLabelContraFlor = new Label(LanguagesManager.getInstance().getString(
                "contra_flor"), mLabelStyleNormal);
        mLabelContraFlorAlResto = new Label(LanguagesManager.getInstance()
                .getString("contra_flor_al_resto"), mLabelStyleNormal);
        
        // Inicializamos el grupo principal.
        mGroup = new Group();
        
        // Calculamos correctamente la posicion con respecto a la resolucion
        // y el modo de juego.
        float correctX = 0;
        // correctX stays 0 in portrait 1vs1, so the bar starts at the left edge; otherwise it is
        // pushed right by the scaled bar width.
        if (Tools.isLandscape() || Tools.is2vs2(match.mode)) {
            if (Tools.isLandscape()) {
                correctX = stage.getWidth() - mBaseBarImage.getWidth()
                        * BaseMenu.BASE_MENU_SCALE;
            } else {
                // En portrait el calculo es distinto.
                correctX = stage.getHeight() - mBaseBarImage.getWidth()
                        * BaseMenu.BASE_MENU_SCALE;
            }
        }
        
    	// Creamos el grupo principal del menu.
    	mGroup.setHeight(mBaseBarImage.getHeight());
    	mGroup.setWidth(mBaseBarImage.getWidth());
    	
        // Unprojecting screen (0,0) gives the world X of the visible left edge, which only matters
        // when the camera has moved, as in portrait 2vs2.
        Vector3 vector = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(vector);
        float stageX = vector.x;
        
    	// The group starts one bar height below y=0, off screen, until show() slides it up.
    	mGroup.setPosition(correctX 
    			+ ((!Tools.isLandscape() && Tools.is2vs2(match.mode)) ? stageX : 0),
    			-mGroup.getHeight());
    	mBaseBarImage.setPosition(0, -Tools.getScreenPixels(10));
    	dividerImage.setPosition(mGroup.getWidth()/2,
    	        Tools.getScreenPixels(5));
    	// Centres the first highlight in the left half: with a 400-wide group and 100-wide image,
    	// x = 100 - 50 = 50.
    	mLightBkgOne.setPosition((mGroup.getWidth()/2)/2
                - mLightBkgOne.getWidth()/2, 0);
    	mLightBkgTwo.setPosition(mGroup.getWidth()/2
                + Tools.getScreenPixels(100), 0);
    	
    	mOverOne.setPosition(mLightBkgOne.getX() + Tools.getScreenPixels(5),
    	        mLightBkgOne.getY());
        mOverOne.setVisible(false);
        mOverTwo.setPosition(mLightBkgTwo.getX(),
                mLightBkgTwo.getY());
        mOverTwo.setVisible(false);

    	mLabelContraFlor.setPosition(mLightBkgOne.getX()
                + Tools.getScreenPixels(40),
    	        -Tools.getScreenPixels(9));
    	mLabelContraFlorAlResto.setPosition(mLightBkgTwo.getX()
                 - Tools.getScreenPixels(45), -Tools.getScreenPixels(9));
    	
    	// Lower densities need the labels raised further; the offsets add to the -9 set above, so
    	// reordering would change the result.
    	if (Tools.isMedDensity()) {
    	    mLabelContraFlor.setY(mLabelContraFlor.getY()
                    + Tools.getScreenPixels(5));
            mLabelContraFlorAlResto.setY(mLabelContraFlorAlResto.getY()
                    + Tools.getScreenPixels(5));
    	} else if (Tools.isLowDensity()) {
            mLabelContraFlor.setY(mLabelContraFlor.getY()
                    + Tools.getScreenPixels(10));
            mLabelContraFlorAlResto.setY(mLabelContraFlorAlResto.getY()
                    + Tools.getScreenPixels(10));
        }
    
        // Invisible hit area covering the left half of the bar; its name does not match the Contra
        // Flor action it sends.
        final Actor trucoActor = new Actor();
        trucoActor.setPosition(0, 0);
        trucoActor.setWidth(mGroup.getWidth()/2);
        trucoActor.setHeight(mGroup.getHeight()
                - Tools.getScreenPixels(20));
        trucoActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent arg0, float arg1, float arg2) {
                // A disabled option swallows the click without calling back; callback must be set
                // before any enabled click, as it is not null-checked here.
                if (mLabelContraFlor.getStyle().equals(mLabelStyleDisabled)) {
                    return;
                }
                callback.onCallback(TrucoAction.CONTRA_FLOR);
            }
        });
        
        // Returning false on a disabled option means touchUp is never delivered, so the highlight
        // cannot stick on.
        trucoActor.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelContraFlor.getStyle().equals(mLabelStyleDisabled)) {
                    return false;
                }
                mOverOne.setVisible(true);
                return true;
            }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                mOverOne.setVisible(false);
            }
        });
        
        // Hit area for the right half, sending Contra Flor al Resto.
        final Actor retrucoActor = new Actor();
        retrucoActor.setPosition(mGroup.getWidth()/2, 0);
        retrucoActor.setWidth(mGroup.getWidth()/2);
        retrucoActor.setHeight(mGroup.getHeight()
                - Tools.getScreenPixels(20));
        retrucoActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent arg0, float arg1, float arg2) {
                if (mLabelContraFlorAlResto.getStyle().equals(mLabelStyleDisabled)) {
                    return;
                }
                callback.onCallback(TrucoAction.CONTRA_FLOR_AL_RESTO);
            }
        });
        
        retrucoActor.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelContraFlorAlResto.getStyle().equals(mLabelStyleDisabled)) {
                    return false;
                }
                mOverTwo.setVisible(true);
                return true;
            }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                mOverTwo.setVisible(false);
            }
        });

    	// Centramos los label.
    	Label referenceLabel = new Label("Contra", mLabelStyleNormal);
    	mLabelContraFlor.setAlignment(Align.center);
    	mLabelContraFlor.setBounds(mLabelContraFlor.getX(),
    	        mLabelContraFlor.getY(), referenceLabel.getWidth(),
    	        mGroup.getHeight());
    	mLabelContraFlor.setWrap(true);
    	mLabelContraFlorAlResto.setAlignment(Align.center);
    	mLabelContraFlorAlResto.setBounds(mLabelContraFlorAlResto.getX(),
    	        mLabelContraFlorAlResto.getY(),
    	        Tools.getScreenPixels(300), mGroup.getHeight());
    	mLabelContraFlorAlResto.setWrap(true);
    	
    	// Agregamos todos los elementos al grupo principal.
    	mGroup.addActor(mBaseBarImage);
    	mGroup.addActor(dividerImage);
    	mGroup.addActor(mLightBkgOne);
    	mGroup.addActor(mLightBkgTwo);
    	mGroup.addActor(mOverOne);
    	mGroup.addActor(mOverTwo);
    	mGroup.addActor(mLabelContraFlor);
    	mGroup.addActor(mLabelContraFlorAlResto);
    	// Hit areas are added last so they sit above the images and labels and receive the
    	// touches.
    	mGroup.addActor(trucoActor);
    	mGroup.addActor(retrucoActor);
    	
    	// Escalamos el menu.
    	mGroup.setScale(BaseMenu.BASE_MENU_SCALE);
    	// The group is scaled after all children are positioned; child coordinates are in unscaled
    	// units.
    	mHudGroup.addActor(mGroup);
    	
    	// Ponemos en su estado inicial a todos los elementos.
    	init();
    	
    	// Seteamos el z-index.
    	updateZIndex();
    }
    
    /**
     * Establece un z-index determinado a toda la clase.
     */
    public void updateZIndex() {
        // Fixed z-index 40 keeps this bar above the response bar, which uses 30; call again after
        // other actors are added to the HUD.
        mGroup.setZIndex(40);
    }

    /**
     * Inicia el menu.
     */
    public void init() {
    	// Resets both options to enabled; update() and disable() only ever disable.
    	mLabelContraFlor.setStyle(mLabelStyleNormal);
    	mLabelContraFlorAlResto.setStyle(mLabelStyleNormal);
    	mLightBkgOne.setVisible(true);
    	mLightBkgTwo.setVisible(true);
    }

    /**
     * Muestra el menu.
     *
     * @param match the match
     */
    public void show(Match match) {
        match.florShowing = true;
        
        // Como la camara para el movimiento (top-down) si es necesaria,
        // entonces necesitamos su coordenada Y real a la hora de mover
        // el menu.
        // NOTA: Tal calculo no debe hacerse si el dispositivo esta en
        // landscape ya que en ese caso, el menu no varia en Y.
        Vector3 vector = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(vector);
        float stageY = vector.y;
        // The camera offset only applies in portrait 2vs2; elsewhere the bar rises to BASE_Y
        // alone.
        if (Tools.isLandscape() || !Tools.is2vs2(match.mode)) {
            stageY = 0;
        }
    	// Keeps the current X and animates over 0.2 seconds; the action is added without clearing
    	// earlier moves.
    	final MoveToAction action = Actions.moveTo(mGroup.getX(),
    			stageY + BaseMenu.BASE_Y, 0.2f);

    	mGroup.addAction(action);
    }

    /**
     * Oculta el menu.
     *
     * @param match the match
     */
    public void hide(Match match) {
        match.florShowing = false;
        
    	// The hide target uses GameplayScreen.BASE_SCALE rather than the menu scale used when
    	// placing the group initially.
    	final MoveToAction action = Actions.moveTo(mGroup.getX(), 
    			-mGroup.getHeight() * GameplayScreen.BASE_SCALE, 0.2f);

    	mGroup.addAction(action);
    	
		LogUtil.i("FlorMenuBar: hide()");
    }
    
    /**
     * Actualiza el menu de Flor indicando si estan habilitados o deshabilitados
     * las opciones.
     *
     * @param match the match
     */
    public void update(Match match) {
        
        // While Envido is shown both Flor options are disabled regardless of the last action.
        if (match.envidoShowing) { // Si se muestra el Envido, disable.
            disable();
            return;
        }
        
        final TrucoAction lastNonCardAction = match.getLastNonCardAction();
        // With no previous non-card action the current enabled state is left as it is.
        if (lastNonCardAction == null) {
            return; // Por ahora no sabemos que hacer, por lo tanto salimos.
        }
        
        switch (lastNonCardAction) {
            case CONTRA_FLOR:
                // Se deshabilita Contra Flor.
                mLabelContraFlor.setStyle(mLabelStyleDisabled);
                mLightBkgOne.setVisible(false);
                break;
            case CONTRA_FLOR_AL_RESTO:
                disable(); // Luego de la Contra Flor al Resto se
                           // deshabilita todo el menu.
                break;
            default:
                break;
        }
    }
    
    /**
     * Permite conocer si la accion pasada por parametro es una accion valida
     * o no.
     *
     * @param action La accion pasada por parametro.
     * @return Si la accion es valida o no.
     */
    public boolean isActionValid(TrucoAction action) {
        switch (action) {
            case CONTRA_FLOR:
                // Enabled means the label still holds the normal style instance; any action other
                // than the two Flor ones is invalid.
                return (mLabelContraFlor.getStyle().equals(mLabelStyleNormal));
            case CONTRA_FLOR_AL_RESTO:
                return (mLabelContraFlorAlResto.getStyle().equals(mLabelStyleNormal));
            default:
                break;
        }
        
        return false;
    }

    /**
     * Deshabilita todos los sectores del menu.
     */
    public void disable() {
        mLabelContraFlor.setStyle(mLabelStyleDisabled);
        mLabelContraFlorAlResto.setStyle(mLabelStyleDisabled);
        mLightBkgOne.setVisible(false);
        mLightBkgTwo.setVisible(false);
    }
}
