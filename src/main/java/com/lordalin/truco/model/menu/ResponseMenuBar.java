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
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.Tools;

/**
 * Representa el menu de respuesta, el cual muestra las opciones "Quiero" y
 * "No Quiero".
 */
public class ResponseMenuBar {

    
    /** The m hud group. */
    private Group mHudGroup;
    
    /** The m stage. */
    private Stage mStage;
    
    /** The m is landscape. */
    private boolean mIsLandscape;

    /**
     * Indica que debe hacerse cuando el usuario hace click/toca
     * un sector del menú.
     */
    public Callback<Object> callback;

    /** The m base bar image. */
    private Image mBaseBarImage;

    /** The m label style enabled. */
    private Label.LabelStyle mLabelStyleEnabled;
    
    /** The m label style disabled. */
    private Label.LabelStyle mLabelStyleDisabled;

    /** The m label quiero. */
    private Label mLabelQuiero;

    /** The m label no quiero. */
    private Label mLabelNoQuiero;
    
    /** The m over one. */
    private Image mOverOne;
    
    /** The m over two. */
    private Image mOverTwo;
    
    /** The m group. */
    private Group mGroup;
    
    /** The m showing. */
    private boolean mShowing;

    /**
     * Crea un menu de respuesta.
     *
     * @param stage the stage
     * @param hudGroup the hud group
     * @param match the match
     */
    public ResponseMenuBar(Stage stage, Group hudGroup, Match match) {
        
        mHudGroup = hudGroup;
        mStage = stage;
        
        // Detectamos si estamos en landscape o no.
        mIsLandscape = Tools.isLandscape();
        
        // Only a scale factor is applied to the ResponseMenuBar group, so the bar image keeps its
        // own size inside it.
        mBaseBarImage = new Image(AssetsHandler.getInstance().findRegion(
                "response_bar"));

        // Configuramos la fuente usada.
        final BitmapFont font = AssetsHandler.getInstance().findBitmapFont(
                "menu_font_small");
        // The font is shared through AssetsHandler, so changing its line spacing here also affects
        // every other user of menu_font_small.
        final float downFactor = (Tools.isHighDensity()) ? 50 : 25;
        font.getData().down = -downFactor;
        font.getData().down = -downFactor;
        // Low density overrides the value set just above with a smaller line step.
        if (Tools.isLowDensity()) {
            font.getData().down = -12;
        }
        
        mLabelStyleEnabled = new Label.LabelStyle(font, Color.WHITE);
        mLabelStyleDisabled = new Label.LabelStyle(font, Color.DARK_GRAY);
        
        mLabelQuiero = new Label(LanguagesManager.getInstance()
                .getString("quiero"), mLabelStyleEnabled);
        mLabelNoQuiero = new Label(LanguagesManager.getInstance()
                .getString("no_quiero"), mLabelStyleEnabled);
        
        mOverOne = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
        mOverTwo = new Image(AssetsHandler.getInstance().findRegion("menu_over"));
        
        // Centramos el menu.
        Image image = (Image) mStage.getRoot().findActor(
                "background_image");
        float scale = GameplayScreen.BASE_SCALE;
        if (Tools.is2vs2(match.mode)) {
            scale = Gameplay2vs2Screen.BASE_SCALE;
        }
        
        float imageWidth = image.getWidth() * scale;
        // Centres the scaled bar on the scaled background: background 800 wide at scale 1 and bar
        // 300 at menu scale 1 give 400 - 150 = 250.
        float correctX = imageWidth / 2 - mBaseBarImage.getWidth()
                * BaseMenu.BASE_MENU_SCALE / 2;
        if (Tools.is2vs2(match.mode)) {
            if (Tools.isLandscape()) {
                correctX += Tools.getScreenPixels(30);
            } else {
                correctX += Tools.getScreenPixels(70);
                // Without kept aspect ratio portrait 2vs2 shifts 70 - 40 = 30 screen pixels, the
                // same as landscape.
                if (!Tools.keepAspectRatio()) {
                    correctX -= Tools.getScreenPixels(40);
                }
            }
        }
        
        mGroup = new Group();
        // Group height is already multiplied by the menu scale, and show() uses it as the Y offset
        // outside landscape/2vs2.
        mGroup.setHeight((mBaseBarImage.getHeight()
                - Tools.getScreenPixels(25)) * BaseMenu.BASE_MENU_SCALE);
        
        // Configuramos las acciones de cada boton.
        final Actor quieroActor = new Actor();
        quieroActor.setPosition(0, -Tools.getScreenPixels(10));
        quieroActor.setWidth(mBaseBarImage.getWidth() / 2);
        quieroActor.setHeight(mBaseBarImage.getHeight()
                - Tools.getScreenPixels(20));
        
        // Click Listener.
        quieroActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent arg0, float arg1, float arg2) {
                if (mLabelQuiero.getStyle().equals(mLabelStyleDisabled)) {
                    return;
                }
                callback.onCallback(TrucoAction.QUIERO);
            }
        });
        
        // Touch Listener.
        quieroActor.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelQuiero.getStyle().equals(mLabelStyleDisabled)) {
                    return false;
                }
                mOverOne.setVisible(true);
                return true;
            }
            // Unlike the Flor bar, touchUp returns early when disabled, so a highlight shown
            // before disable() stays visible.
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelQuiero.getStyle().equals(mLabelStyleDisabled)) {
                    return;
                }
                mOverOne.setVisible(false);
            }
        });

        
        final Actor noQuieroActor = new Actor();
        noQuieroActor.setPosition(mBaseBarImage.getWidth() / 2,
                -Tools.getScreenPixels(10));
        noQuieroActor.setWidth(mBaseBarImage.getWidth() / 2);
        noQuieroActor.setHeight(mBaseBarImage.getHeight()
                - Tools.getScreenPixels(20));

        // Click Listener.
        noQuieroActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent arg0, float arg1, float arg2) {
                if (mLabelNoQuiero.getStyle().equals(mLabelStyleDisabled)) {
                    return;
                }
                callback.onCallback(TrucoAction.NOQUIERO);
            }
        });
        
        // Touch Listener.
        noQuieroActor.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelNoQuiero.getStyle().equals(mLabelStyleDisabled)) {
                    return false;
                }
                mOverTwo.setVisible(true);
                return true;
            }
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (mLabelNoQuiero.getStyle().equals(mLabelStyleDisabled)) {
                    return;
                }
                mOverTwo.setVisible(false);
            }
        });
        
        // Seteamos la posicion del label quiero.
        mLabelQuiero.setPosition(Tools.getScreenPixels(50),
                Tools.getScreenPixels(50));
        
        // Seteamos la posicion del label no quiero.
        mLabelNoQuiero.setPosition(Tools.getScreenPixels(267), 0);
        mLabelNoQuiero.setAlignment(Align.center);
        // The No Quiero label box takes its width from the Quiero label so both options wrap to
        // similar widths.
        mLabelNoQuiero.setBounds(mLabelNoQuiero.getX() - Tools.getScreenPixels(20),
                mLabelNoQuiero.getY() + Tools.getScreenPixels(10), 
                mLabelQuiero.getWidth() + Tools.getScreenPixels(20),
                mBaseBarImage.getHeight());
        mLabelNoQuiero.setWrap(true);
        
        if (!Tools.isHighDensity()) {
            mLabelNoQuiero.setY(mLabelNoQuiero.getY()
                    + Tools.getScreenPixels(5));
        }
        
        mOverOne.setPosition(mLabelQuiero.getX()
                - Tools.getScreenPixels(30), mLabelQuiero.getY()
                - Tools.getScreenPixels(30));
        mOverOne.setVisible(false);
        
        mOverTwo.setPosition(mLabelNoQuiero.getX()
                - Tools.getScreenPixels(20), mLabelNoQuiero.getY());
        mOverTwo.setVisible(false);
        
        // Agregamos todos los elementos al menu principal.
        mGroup.addActor(mBaseBarImage);
        mGroup.addActor(mLabelQuiero);
        mGroup.addActor(mLabelNoQuiero);
        mGroup.addActor(quieroActor);
        mGroup.addActor(noQuieroActor);
        // Highlights are added after the hit areas, so they draw on top of them.
        mGroup.addActor(mOverOne);
        mGroup.addActor(mOverTwo);
       
        Vector3 vector = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(vector);
        float stageX = vector.x;
        
        // Lo ubicamos en su posicion inicial y lo escalamos.
        mGroup.setPosition(((Tools.isLandscape()
                || !Tools.is2vs2(match.mode)) ? 0 : stageX) + correctX,
                -mGroup.getHeight());
        mGroup.setScale(BaseMenu.BASE_MENU_SCALE);
        
        mHudGroup.addActor(mGroup);
        updateZIndex();
    }

    /**
     * Muestra el menu de respuesta con sus opciones.
     *
     * @param match the match
     */
    public void show(Match match) {
        float y = mGroup.getHeight();
        
        // Landscape or 2vs2 puts the bar just below BASE_Y; otherwise it rises by its own height
        // above BASE_Y.
        if (mIsLandscape || Tools.is2vs2(match.mode)) {
            y = -Tools.getScreenPixels(5);
        }
        
        // Como la camara para el movimiento (top-down) si es necesaria,
        // entonces necesitamos su coordenada Y real a la hora de mover
        // el menu.
        // NOTA: Tal calculo no debe hacerse si el dispositivo esta en
        // landscape ya que en ese caso, el menu no varia en Y.
        Vector3 vector = new Vector3(0, 0, 0);
        mStage.getCamera().unproject(vector);
        float stageY = vector.y;
        if (mIsLandscape || !Tools.is2vs2(match.mode)) {
            stageY = 0;
        }
        
        // If building or adding the action throws, the bar is placed at the target Y at once so
        // mShowing still matches its position.
        try {
            final MoveToAction action = Actions.moveTo(mGroup.getX(),
                    BaseMenu.BASE_Y + stageY + y, 0.2f);
            mGroup.addAction(action);
        } catch (Exception e) {
            mGroup.setY(stageY + BaseMenu.BASE_Y + y);
        }
        
        mShowing = true;
    }
        
    /**
     * Establece un z-index determinado a toda la clase.
     */
    public void updateZIndex() {
        mGroup.setZIndex(30);
    }

    /**
     * Oculta el menu de respuesta.
     */
    public void hide() {    
        // The hide target is the unscaled bar height below zero, not the group height used at
        // construction.
        try {
            final MoveToAction action = Actions.moveTo(mGroup.getX(),
                    -mBaseBarImage.getHeight(), 0.2f);
            mGroup.addAction(action);
        } catch (Exception e) {
            mGroup.setY(-mBaseBarImage.getHeight());
        }
        
        mShowing = false;
    }
    
    /**
     * Obtiene si el menu esta mostrado o no.
     *
     * @return Si el menu esta mostrado o no.
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Mueve el menu fuera de la pantalla sin cambiar su estado.
     */
    public void hideFromScreen() {
        // Leaves mShowing untouched so a later showInScreen() can restore a bar that is logically
        // still showing.
        final MoveToAction action = Actions.moveTo(mGroup.getX(),
                -mBaseBarImage.getHeight(), 0.2f);
        mGroup.addAction(action);
    }
    
    /**
     * Mueve el menu a su posicion base sin cambiar su estado.
     */
    public void showInScreen() {
        // Moves to BASE_Y only, ignoring the camera and orientation offsets that show() applies.
        final MoveToAction action = Actions.moveTo(mGroup.getX(),
                BaseMenu.BASE_Y, 0.2f);
        mGroup.addAction(action);
    }
    
    /**
     * Obtiene la coordenada X para el grupo de menu.
     *
     * @return the x
     */
    public float getX() {
        return mGroup.getX();
    }
    
    /**
     * Obtiene la coordenada Y para el grupo de menu.
     *
     * @return the y
     */
    public float getY() {
        return mGroup.getY();
    }
    
    /**
     * Establece la posicion del menu.
     *
     * @param x the x
     * @param y the y
     */
    public void setPosition(float x, float y) {
        mGroup.setPosition(x, y);
    }
    
    /**
     * Habilita todas las opciones.
     */
    public void enable() {
        mLabelQuiero.setStyle(mLabelStyleEnabled);
        mLabelNoQuiero.setStyle(mLabelStyleEnabled);
    }
    
    /**
     * Deshabilita todas las opciones.
     */
    public void disable() {
        mLabelQuiero.setStyle(mLabelStyleDisabled);
        mLabelNoQuiero.setStyle(mLabelStyleDisabled);
    }

    /**
     * To back.
     */
    public void toBack() {
        // Sends the whole bar below its HUD siblings; updateZIndex() puts it back at 30.
        mGroup.toBack();
    }
}
