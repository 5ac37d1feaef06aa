/*
 * Builds and drives a slide-in chat panel for a match. The constructor lays out one scene2d group
 * holding backgrounds, a top bar of toggle buttons, an emoticon strip, an input field and a scroll
 * pane whose table stacks message bubbles. Outgoing text or emoticons go through sendMessage. It
 * rate-limits emoticons in multiplayer 2vs2, adds a local bubble and, in TWOVSTWO_MULTIPLAYER
 * mode, sends the message on a background thread over Bluetooth or a Redis room. Incoming messages
 * arrive through the public add*Bubble methods; several of these reuse the chater field left by
 * earlier calls to choose side and colours. A custom Keyboard feeds characters through
 * addCharacter and calls shrink or enlarge to lift the panel above it or drop it back.
 */
package com.lordalin.truco.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.Emoticon;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.Phrases22;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.RectActor;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.ListenersUtil;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import org.json.JSONObject;

/**
 * Holds the actors and state of one chat panel. menuCallback and notifCallback are invoked from
 * click handlers without a null check, so the owner assigns them before the panel is used.
 */
public class Chat22 {

    //CALLBACKS
    public Callback<Object> callback;
    /**
     * Created in addTopBar. Its callbacks route back into this class, and it also receives a
     * reference to this object through keyboard.chat.
     */
    public Keyboard keyboard;
    public Callback<Object> callbackKeyboard;
    /**
     * Invoked with null when the menu button in the top bar is clicked.
     */
    public Callback<Object> menuCallback;
    /**
     * Invoked with null, instead of toggling anything, when the chat button is pressed while the
     * language block is set in a Redis mode.
     */
    public Callback<Object> notifCallback;


    /**
     * True only when Tools.isMultiplayer accepts the match mode. It is set and read in
     * addBottomBar to decide whether the disabled hint is shown.
     */
    private boolean mChatEnabled;
    /**
     * The scroll pane's content table. Each bubble becomes its own row, and the table is aligned
     * bottom so a few messages sit at the bottom of the pane.
     */
    private Table mContainerTable;
    /**
     * The yanone font used by bubbles. Markup is switched on, so bracketed colour tags inside
     * message text are parsed as colours when rendered.
     */
    private BitmapFont bmpFontReg;
    /**
     * Time of the last emoticon attempt, including throttled ones; text messages never touch it.
     * It starts at 0, so the first emoticon always passes the 4000 ms check.
     */
    private long mLastMessageTime;
    /**
     * Holds the backgrounds, bars and input field. It sits at 0,0 inside GROUP_MAIN, so its
     * children use panel-local coordinates.
     */
    private Group GROUP_CONTAINER;
    private ScrollPane mScrollPane;
    /**
     * Stage size, swapped in portrait 2vs2 so later layout treats it as landscape. mWidth sets
     * both the resting X and the off-screen X used by hide.
     */
    private float mWidth,mHeight;
    private TextField mTextField;
    /**
     * Placeholder text over the input field. It is hidden while the field holds text that
     * Tools.isValidString accepts, and shown again after sending or enlarging.
     */
    public Label mHintLabel;
    /**
     * Resting X: the right edge of the (possibly swapped) stage minus the panel width. show slides
     * back here.
     */
    private final float mInitX;
    /**
     * Resting Y, 113 scaled pixels above the panel origin. enlarge returns here, and shrink moves
     * away from it.
     */
    private final float mInitY;
    /**
     * Author of the most recently built bubble. Overloads that take no user build their bubble for
     * this value, and getEmoticonBubbleGroup and the user-taking addUser* overloads overwrite it.
     */
    public User chater;
    /**
     * Set only by show and hide; it starts false.
     */
    private boolean mIsShowing;
    private Stage mStage;
    private Match mMatch;
    /**
     * Stage whose keyboard focus is cleared after a text send and on enlarge.
     */
    private final Stage mMainStage;
    /**
     * Root of the panel. show and hide animate its X, while shrink and enlarge animate its Y.
     */
    private Group GROUP_MAIN;
    private NotificationsBar mNotificationBar;
    /**
     * Bubble backgrounds used when getBubbleGroup is called with real set to false.
     */
    private NinePatch patchUser, patchOpponent;
    /**
     * Bubble backgrounds used when real is true, and by every emoticon bubble.
     */
    private NinePatch patchRealOpponent, patchRealUser;
    /**
     * Captured once, so a later orientation change does not re-layout the panel.
     */
    private final boolean mIsLandscape;
    /**
     * True between shrink and enlarge. hide also resets it.
     */
    private boolean mShrinked;

    /**
     * Requires a match whose user and opponent have profiles, and whose user gender string names a
     * Gender constant; otherwise Gender.valueOf throws while building the emoticon buttons.
     * addBottomBar must run before addTopBar, because addTopBar's updateChatStatus and
     * setOnscreenKeyboard use mHintLabel and mTextField created there.
     */
    public Chat22(Stage stage, Stage mainStage, Group m, Match match, NotificationsBar notifBar){

        mStage = stage;
        mMainStage = mainStage;
        mMatch = match;
        mIsLandscape = Tools.isLandscape();
        Vector3 vector = new Vector3(0,0,0);

        // Converts the screen corner (0,0) to world coordinates. The result is used only in
        // portrait 2vs2 as the panel's origin offset.
        stage.getCamera().unproject(vector);

        mHeight = stage.getHeight();
        mWidth = stage.getWidth();

        float x = 0;
        float y = 0;
        // Portrait 2vs2 swaps width and height and offsets the panel by the unprojected corner.
        // Every other case keeps the stage size and an origin of 0,0.
        if(!mIsLandscape && Tools.is2vs2(match.mode)){
            //portrait
            x = vector.x;
            y = vector.y;
            mHeight = stage.getWidth();
            mWidth = stage.getHeight();
        }

        mInitY = y + Tools.getScreenPixels(113);

        // Fixed width of 330 scaled pixels. The height is the panel height minus the 113-pixel
        // lift, so the rectangle ends at the panel top.
        RectActor containerActor = new RectActor(Tools.getScreenPixels(330),  mHeight - Tools.getScreenPixels(113));
        containerActor.setColor(new Color(39f/255,39f/255,39f/255,0.95f));
        // Touches pass through the background rectangle to the controls above it.
        containerActor.setTouchable(Touchable.disabled);

        bmpFontReg = AssetsHandler.getInstance().findBitmapFont("yanone");
        bmpFontReg.getData().markupEnabled = true;

        GROUP_CONTAINER = new Group();
        GROUP_CONTAINER.addActor(containerActor);
        GROUP_CONTAINER.setSize(containerActor.getWidth(), containerActor.getHeight());
        GROUP_CONTAINER.setPosition(0, 0);

        GROUP_MAIN = new Group();
        GROUP_MAIN.setWidth(GROUP_CONTAINER.getWidth());
        GROUP_MAIN.setHeight(GROUP_CONTAINER.getHeight());
        // Example: with a panel height used as 1280 wide and a panel 330 wide (x = 0), mInitX =
        // 950, placing the panel flush against the right edge.
        mInitX = x+mWidth - GROUP_MAIN.getWidth();
        GROUP_MAIN.setPosition(mInitX, mInitY);
        containerActor.setY(0);

        mContainerTable = new Table();
        mContainerTable.align(Align.bottom | Align.center);

        mScrollPane = new ScrollPane(mContainerTable, Tools.getScrollPane());
        mScrollPane.setScrollingDisabled(true, false);
        mScrollPane.setFadeScrollBars(true);

        // The scroll pane is positioned inside GROUP_MAIN, so its X is relative to the panel
        // rather than the stage.
        x = 0;

        if(Tools.showAds()){
            y = Tools.getScreenPixels(100);
        }

        Image bkgBottom = new Image(AssetsHandler.getInstance().findRegion("bkg_bottom"));
        bkgBottom.setPosition(-Tools.getScreenPixels(25), -Tools.getScreenPixels(25));
        bkgBottom.setScale(0.75f);

        GROUP_CONTAINER.addActor(bkgBottom);

        Image chatBkg = new Image(AssetsHandler.getInstance().findRegion("chat_bkg"));
        // Places the emoticon strip background 30 scaled pixels below the top of the scaled bottom
        // background, so the two overlap.
        chatBkg.setPosition(0, bkgBottom.getY()+bkgBottom.getHeight() * bkgBottom.getScaleX()-Tools.getScreenPixels(30));
        chatBkg.setScaleY(0.6f);

        // The strip background is added only in multiplayer 2vs2, matching the emoticon buttons
        // added below.
        if(Tools.isMultiplayer2vs2(match.mode)){
            GROUP_CONTAINER.addActor(chatBkg);
        }

        // The bottom of the message area sits 20 scaled pixels above the scaled bottom background.
        float scrollTop = bkgBottom.getHeight() * bkgBottom.getScaleY() + Tools.getScreenPixels(20);
        // In other modes this bottom edge is lowered by the scaled strip height, giving messages
        // the space the emoticon strip would take.
        if(!Tools.isMultiplayer2vs2(match.mode)){
            //No chat
            scrollTop -= chatBkg.getHeight() * chatBkg.getScaleY();
        }

        // Leaves 73 scaled pixels at the top of the panel for the top bar.
        float scrollHeight = GROUP_CONTAINER.getHeight() - scrollTop - Tools.getScreenPixels(73);

        mScrollPane.setBounds(x, scrollTop, GROUP_CONTAINER.getWidth(), scrollHeight);

        addBottomBar(match);
        addTopBar(match);
        // Must run before any bubble is built, since both bubble builders read these patches.
        createBubbleStyles();

        float xPad = Tools.getScreenPixels(5);
        float yPad = chatBkg.getY()+Tools.getScreenPixels(10);

        Group buttonsGroup = new Group();

        Emoticon[] mEmos = Emoticon.values();

        // One button per Emoticon constant, laid out left to right along the strip.
        for(final Emoticon emo : mEmos){

            // The region name is built from the user's gender and the emoticon, both lower-cased,
            // as emoticon_<gender>_<emoticon>. The pressed state uses the same name with _over
            // appended.
            final String btnName = "emoticon_"+Gender.valueOf(match.getUser().profile.gender).toString().toLowerCase()+"_"+emo.toString().toLowerCase();
            ImageButton btn = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btnName)),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btnName+"_over")));

            // The click handler reads this name back and lower-cases it. The result is the text
            // passed to sendMessage, and later to getEmoticonBubbleGroup to find the image.
            btn.setName(emo.toString());
            btn.addListener(new ClickListener(){
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
                    // Clicks are ignored when the chat preference is off. An unset preference
                    // counts as on.
                    if(prefs.getBoolean("prefs_chat", true)){
                        String value = event.getListenerActor().getName().toLowerCase();
                        sendMessage(match, value);
                    }
                }
            });

            btn.setTransform(true);
            btn.setScale(0.65f);
            btn.setPosition(xPad, yPad);

            Group gBtn = new Group();

            // In other modes the button stays out of the tree, so its wrapper group is empty and
            // no emoticon is drawn. The X offset still advances.
            if(Tools.isMultiplayer2vs2(mMatch.mode)){
                gBtn.addActor(btn);
            }
            buttonsGroup.addActor(gBtn);
            // Advances by the scaled width so the next button starts where this one ends.
            xPad += btn.getWidth()*0.65f;
        }

        buttonsGroup.setPosition(0, 0);

        // Order of addition sets draw order: the container at the back, then the emoticon buttons,
        // then the scroll pane on top.
        GROUP_MAIN.addActor(GROUP_CONTAINER);
        GROUP_MAIN.addActor(buttonsGroup);
        GROUP_MAIN.addActor(mScrollPane);

        mScrollPane.debug();

        // The panel is attached to the caller's group and raised above the other children there.
        m.addActor(GROUP_MAIN);
        GROUP_MAIN.toFront();
        // Assigned last. It is used only in click handlers and sendMessage, which run after
        // construction.
        mNotificationBar = notifBar;
    }

    /**
     * Builds the top bar: menu, orejeo, chat, sound and voices buttons over a background. It then
     * creates the Keyboard, wires its callbacks and binds it to the text field.
     */
    private void addTopBar(Match match){

        Image bkgTop = new Image(AssetsHandler.getInstance().findRegion("bkg_top"));

        bkgTop.setScale(0.5f);
        // Anchors the half-scale top background to the top of the container using its scaled
        // height.
        bkgTop.setPosition(-Tools.getScreenPixels(5), GROUP_CONTAINER.getHeight() - bkgTop.getHeight() * bkgTop.getScaleY());

        GROUP_CONTAINER.addActor(bkgTop);

        final Preferences prefs = Tools.getPreferences();
        // Picks the orejeo_on or orejeo_off icon from the stored preference, which defaults to
        // off.
        final String orejeo = "orejeo_" + (prefs.getBoolean("prefs_orejeo", false) ? "on" : "off");

        // The libGDX style constructor takes up, down, checked, imageUp, imageDown and
        // imageChecked. Only the image slots are filled, with the same icon for both states.
        ImageButton.ImageButtonStyle orejeoStyle = new ImageButton.ImageButtonStyle(null,null,null,
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(orejeo)),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(orejeo)), null);

        ImageButton btnOrejeo = new ImageButton(orejeoStyle);
        btnOrejeo.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                Preferences inPrefs = Gdx.app.getPreferences("PREFS_TRUCO");
                // Reads the stored value again at click time, so the toggle follows the persisted
                // preference rather than the icon drawn at build time.
                boolean activeOrej = inPrefs.getBoolean("prefs_orejeo",false);
                String str = "";
                if (activeOrej) {
                    inPrefs.putBoolean("prefs_orejeo",false);
                    str = "orejeo_off";
                    // Mirrors the new value into the static INIT_OREJEO of the 2vs2 or the other
                    // gameplay screen class, according to the mode.
                    if(Tools.is2vs2(mMatch.mode)){
                        Gameplay2vs2Screen.INIT_OREJEO = false;
                    }else{
                        GameplayScreen.INIT_OREJEO = false;
                    }
                } else {
                    inPrefs.putBoolean("prefs_orejeo",true);
                    str = "orejeo_on";
                    if(Tools.is2vs2(mMatch.mode)){
                        Gameplay2vs2Screen.INIT_OREJEO = true;
                    }else{
                        GameplayScreen.INIT_OREJEO = true;
                    }

                    // The notification appears only when the option is switched on.
                    mNotificationBar.show(Tools.getString("orejeo_notification"), 2);
                }
                // Persists the change before the icon is swapped.
                inPrefs.flush();
                TextureRegionDrawable up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(str));
                TextureRegionDrawable over = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(str));
                ((ImageButton)event.getListenerActor()).setStyle(new ImageButton.ImageButtonStyle(null, null, null, up, over, null));
            }
        });

        btnOrejeo.setTransform(true);
        btnOrejeo.setScale(0.55f);
        // Places the orejeo button 80 scaled pixels in from the top background's left edge, scaled
        // by the button scale, and 20 above its bottom.
        btnOrejeo.setPosition(bkgTop.getX()*btnOrejeo.getScaleX()+Tools.getScreenPixels(80),
                bkgTop.getY()+Tools.getScreenPixels(20));

        // Starts from the stored chat preference, which defaults to on.
        boolean chatEnabled = prefs.getBoolean("prefs_chat", true);

        final boolean languageBlocked = prefs.getBoolean("prefs_language_blocked", false);

        // A language block in a Redis mode always shows the chat icon as off, whatever the
        // preference says.
        if(languageBlocked && Tools.isRedis(match.mode)){
            chatEnabled = false;
        }

        String btn_chat = "icon_chat_" + (chatEnabled ? "on" : "off");

        // 2vs2 modes that are not multiplayer also show the off icon.
        if(Tools.is2vs2(match.mode) && !Tools.isMultiplayer2vs2(match.mode)){
            btn_chat = "icon_chat_off";
        }

        ImageButton.ImageButtonStyle chatStyle = new ImageButton.ImageButtonStyle(null, null, null,
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btn_chat)),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btn_chat)), null);

        ImageButton btnChat = new ImageButton(chatStyle);
        btnChat.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                Tools.playGenericClick();

                // While blocked, the click hands control to notifCallback and leaves the
                // preference unchanged.
                if(languageBlocked && Tools.isRedis(mMatch.mode)){
                    notifCallback.onCallback(null);
                    return;
                }
                Preferences inPrefs = Gdx.app.getPreferences("PREFS_TRUCO");
                boolean ck = inPrefs.getBoolean("prefs_chat", true);
                String str = "";
                if (ck) {
                    inPrefs.putBoolean("prefs_chat",false);
                    str = "icon_chat_off";
                } else {
                    inPrefs.putBoolean("prefs_chat",true);
                    str = "icon_chat_on";
                }
                inPrefs.flush();
                // Refreshes the hint label text and colour after the new value is flushed.
                updateChatStatus();
                TextureRegionDrawable up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(str));
                TextureRegionDrawable over = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(str));
                ((ImageButton)event.getListenerActor()).setStyle(new ImageButton.ImageButtonStyle(null, null, null, up, over, null));
            }
        });

        btnChat.setTransform(true);
        btnChat.setScale(0.55f);
        // The following buttons are chained to the right. Each step uses the orejeo button's
        // scaled width, so all icons are laid out as if they share that width.
        btnChat.setPosition(btnOrejeo.getX()+btnOrejeo.getWidth()*btnOrejeo.getScaleX(),
                btnOrejeo.getY());

        // The sound icon name is the lower-cased SoundsPlayer state appended to btn_sound_. The
        // listener receives the same prefix.
        String effectsState = SoundsPlayer.getInstance().getState().toString().toLowerCase();

        String btn_effectsStr = "btn_sound_" + effectsState;

        ImageButton btn_effectsActor = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btn_effectsStr)),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btn_effectsStr)));

        btn_effectsActor.addListener(ListenersUtil.getNotOverChatSoundsListener("btn_sound_"));

        // The voices icon follows the prefs_voices preference, which defaults to on.
        String vocesState = prefs.getBoolean("prefs_voices", true)?"on":"off";

        String btn_voicesStr = "voices_" + vocesState;

        ImageButton btn_voicesActor = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btn_voicesStr)),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(btn_voicesStr)));

        btn_voicesActor.addListener(ListenersUtil.getVoicesListener());

        btn_effectsActor.setTransform(true);
        btn_effectsActor.setScale(0.55f);
        btn_effectsActor.setPosition(btnChat.getX()+btnOrejeo.getWidth()*btnOrejeo.getScaleX(),
                btnChat.getY());

        btn_voicesActor.setTransform(true);
        btn_voicesActor.setScale(0.55f);
        btn_voicesActor.setPosition(btn_effectsActor.getX()+btnOrejeo.getWidth()*btnOrejeo.getScaleX(),
                btn_effectsActor.getY());

        String menu = "menu_land_two";

        ImageButton.ImageButtonStyle menuStyle = new ImageButton.ImageButtonStyle(null, null, null,
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(menu)),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(menu+"_over")), null);

        ImageButton btnMenu = new ImageButton(menuStyle);
        btnMenu.setPosition(bkgTop.getX()+Tools.getScreenPixels(3), bkgTop.getY()+Tools.getScreenPixels(15));

        btnMenu.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                menuCallback.onCallback(null);
            }
        });

        // Added after the top background so the buttons draw over it.
        GROUP_CONTAINER.addActor(btnOrejeo);
        GROUP_CONTAINER.addActor(btnMenu);
        GROUP_CONTAINER.addActor(btnChat);
        GROUP_CONTAINER.addActor(btn_effectsActor);
        GROUP_CONTAINER.addActor(btn_voicesActor);

        // Created here, after addBottomBar, because the text field must already exist to be bound
        // to it below.
        keyboard = new Keyboard(mStage);

        // Receives a Boolean. True shows the keyboard and lifts the panel; false hides it and
        // returns the panel to mInitY.
        keyboard.callbackShow = new Callback<Object>() {
            @Override
            public void onCallback(Object out) {
                boolean done = (Boolean)out;
                if(done){
                    shrink();
                }else{
                    enlarge();
                }
            }
        };

        // Each key delivers a string. The "<" key is treated by addCharacter as backspace.
        keyboard.callbackLeter = new Callback<Object>() {
            @Override
            public void onCallback(Object out) {
                String character = (String)out;
                addCharacter(character);
            }
        };

        // Closes the keyboard first, then sends the field text. sendMessage drops empty or
        // whitespace-only text.
        keyboard.callbackEnter = new Callback<Object>() {
            @Override
            public void onCallback(Object out) {
                keyboard.callbackShow.onCallback(false);
                sendMessage(mMatch, mTextField.getText().toString());
            }
        };

        keyboard.callbackPhrase = new Callback<Object>() {
            @Override
            public void onCallback(Object out) {

                // The phrase constant's lower-cased name is used as a string key, and its
                // localized text is what gets sent.
                Phrases22 phrase = (Phrases22)out;
                keyboard.callbackShow.onCallback(false);
                sendMessage(mMatch, Tools.getString(phrase.toString().toLowerCase()));
            }
        };

        // Overwrites the hint text set in addBottomBar using the current preference and mode.
        updateChatStatus();

        keyboard.chat = this;

        // The field routes its on-screen keyboard requests to this Keyboard.
        mTextField.setOnscreenKeyboard(keyboard);
    }

    /**
     * Reads only prefs_chat and the match mode. Enabled chat shows white text: a generic 2vs2
     * prompt, or a prompt to the opponent's first name in guillemets. Disabled chat shows gray,
     * mode-specific text.
     */
    private void updateChatStatus(){
        boolean chatEnabled = Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_chat", true);

        // A 2vs2 mode that is not multiplayer always counts as disabled.
        if(Tools.is2vs2(mMatch.mode) && !Tools.isMultiplayer2vs2(mMatch.mode)){
            chatEnabled = false;
        }

        if(chatEnabled){

            if(Tools.is2vs2(mMatch.mode)){
                mHintLabel.setText(Tools.getString("send_22"));
            }else{
                mHintLabel.setText(Tools.getString("message_to")+" «"+Tools.getFirstName(mMatch.getOpponent().profile.getName())+"»");
            }
            mHintLabel.setColor(Color.WHITE);
        }else{
            String message = Tools.is2vs2(mMatch.mode)?"chat_disabled_2vs2":"chat_disabled";
            mHintLabel.setText(Tools.getString(message));
            mHintLabel.setColor(Color.GRAY);
        }
    }

    public void toFront() {
        GROUP_MAIN.toFront();
    }

    /**
     * Builds the input area at the bottom of the container: background, hint label and the
     * 75-character text field.
     */
    private void addBottomBar(Match match){

        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        boolean languageBlocked = prefs.getBoolean("prefs_language_blocked", false);

        // Chat counts as enabled only in multiplayer modes.
        mChatEnabled = Tools.isMultiplayer(match.mode);

        float x = 0;
        float y = 0;

        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send"));
        style.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_send_over"));
        style.font = font;
        style.fontColor = Color.WHITE;
        style.disabledFontColor = Color.GRAY;

        // Input background, scaled to 70% of its width and 75% of its height.
        Image whiteCover = new Image(AssetsHandler.getInstance().findRegion("input"));
        whiteCover.setPosition(x+GROUP_CONTAINER.getX()+Tools.getScreenPixels(5), y+Tools.getScreenPixels(15));
        whiteCover.setScaleY(0.75f);
        whiteCover.setScaleX(0.7f);
        // Swallows clicks on the input background
        whiteCover.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
            }
        });

        BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("helvetical_italic");
        // Sets the line step of this font instance to 35 scaled pixels, which sets the spacing of
        // the hint label's lines.
        bmpFont.getData().down = -Tools.getScreenPixels(35);

        Label.LabelStyle labelStyle = new Label.LabelStyle(bmpFont,
                new Color(1f,1f,1f,1f));

        // Initial hint addressed to the opponent. updateChatStatus at the end of addTopBar sets
        // the text again.
        mHintLabel = new Label(Tools.getString("message_to") +" «"+Tools.getFirstName(match.getOpponent().profile.getName())+"»", labelStyle);
        mHintLabel.setAlignment(Align.left);
        mHintLabel.setTouchable(Touchable.disabled);
        mHintLabel.setY(Tools.getScreenPixels(14));
        mHintLabel.setX(Tools.getScreenPixels(20));
        mHintLabel.setFontScale(0.8f);
        // On low-density screens the label sits 10 scaled pixels below the origin instead of 14
        // above it.
        if(Tools.isLowDensity()){
            mHintLabel.setY(Tools.getScreenPixels(-10));
        }
        if(!mChatEnabled || languageBlocked){
            disabledChat();
        }

        GROUP_CONTAINER.addActor(whiteCover);
        GROUP_CONTAINER.addActor(mHintLabel);

        TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle();
        fieldStyle.font = font;
        fieldStyle.fontColor = Color.DARK_GRAY;
        fieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

        mTextField = new TextField("", fieldStyle);
        // Fits inside the scaled background with 10 scaled pixels of margin on each side.
        mTextField.setWidth((whiteCover.getWidth()*0.7f)-Tools.getScreenPixels(20));
        mTextField.setHeight(whiteCover.getHeight());
        mTextField.setPosition(whiteCover.getX()+Tools.getScreenPixels(10), whiteCover.getY()-Tools.getScreenPixels(10));
        mTextField.setMaxLength(75);

        // In any mode other than multiplayer 2vs2, neither the background nor the field takes
        // touches, so the field cannot be focused.
        if(!Tools.isMultiplayer2vs2(mMatch.mode)){
            whiteCover.setTouchable(Touchable.disabled);
            mTextField.setTouchable(Touchable.disabled);
        }

        GROUP_CONTAINER.addActor(mTextField);
    }

    private void disabledChat(){
        mHintLabel.setText(Tools.getString("chat_disabled"));
    }

    private void enableChat(Match match){
        mHintLabel.setText(Tools.getString("send_message"));
    }

    /**
     * Builds the four bubble backgrounds with identical stretch insets: left 40, right 50, top 63
     * and bottom 35 scaled pixels, truncated to int.
     */
    private void createBubbleStyles(){
        patchUser = new NinePatch(AssetsHandler.getInstance().findRegion("bubble_user"),
                (int)Tools.getScreenPixels(40), (int)Tools.getScreenPixels(50), (int)Tools.getScreenPixels(63), (int)Tools.getScreenPixels(35));

        patchOpponent = new NinePatch(AssetsHandler.getInstance().findRegion("bubble_opponent"),
                (int)Tools.getScreenPixels(40), (int)Tools.getScreenPixels(50), (int)Tools.getScreenPixels(63), (int)Tools.getScreenPixels(35));

        patchRealOpponent = new NinePatch(AssetsHandler.getInstance().findRegion("bubble_real_opponent"),
                (int)Tools.getScreenPixels(40),(int)Tools.getScreenPixels(50), (int)Tools.getScreenPixels(63), (int)Tools.getScreenPixels(35));

        patchRealUser = new NinePatch(AssetsHandler.getInstance().findRegion("bubble_real_user"),
                (int)Tools.getScreenPixels(40), (int)Tools.getScreenPixels(50), (int)Tools.getScreenPixels(63), (int)Tools.getScreenPixels(35));

    }

    /**
     * Shows the keyboard and animates the panel's Y up to the keyboard height over 0.3 s, keeping
     * X. It then initializes the platform utilities and marks the panel shrunk.
     */
    public void shrink(){
        keyboard.show();
        GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), keyboard.getHeight(), 0.3f));
        ScreenManager.getPlatformUtils().init();
        mShrinked = true;
    }

    /**
     * Reverses shrink: hides the keyboard and animates back to mInitY. The hint returns only when
     * the field holds no valid text, and keyboard focus on the main stage is cleared.
     */
    public void enlarge(){
        keyboard.hide();
        mShrinked = false;
        GROUP_MAIN.addAction(Actions.moveTo(GROUP_MAIN.getX(), mInitY, 0.3f));
        if(!Tools.isValidString(mTextField.getText().toString())){
            mHintLabel.setVisible(true);
        }
        mMainStage.setKeyboardFocus(null);
    }

    /**
     * Runs on its own thread so network sends do not block the render thread. The payload differs
     * by connection mode: Bluetooth gets the org.json object from JSONUtils, and Redis gets a
     * minimal-json object.
     */
    private void sendMultiplayerMessage(final Match match, final String message){
        Thread sendMessageTh = new Thread() {
            public void run() {
                try {
                    JSONObject jsonMessageSent = JSONUtils.getObject(MessageType.CHAT, message);
                    switch (LocalCache.connectionMode) {
                        case BLUETOOTH:
                            ScreenManager.getBluetooth().sendMessage(jsonMessageSent.toString());
                            break;
                        case REDIS:
                            // The Redis room name is ROOM_ followed by the table id of the stored
                            // match.
                            String mRoomId = "ROOM_"+mMatch.tableGame.id;
                            // Sends only while connected and only in multiplayer 2vs2. Otherwise
                            // the message is shown locally and nothing is sent.
                            if(JedisService.isShotConnected() && Tools.isMultiplayer2vs2(mMatch.mode)){

                                JsonObject json = Json.object();
                                json.set("type", MessageType.CHAT.toString());
                                json.set("value", message);
                                // Both player and from carry the sending user's email id.
                                json.set("player", match.getUser().profile.emailId);
                                json.set("from", match.getUser().profile.emailId);
                                JedisService.shot.roomSend(mRoomId, json);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
        };
        sendMessageTh.start();
    }

    /**
     * Trims the input and returns on an empty result without touching the field. Otherwise it
     * clears the field, adds the local bubble and, when allowed, sends the message to the network.
     */
    public void sendMessage(Match match, String message){

        boolean comboEmitted = false;

        message = message.trim();
        if("".equals(message)){
            return;
        }
        mTextField.setText("");

        // Only emoticons update the timestamp, and they update it even when throttled. Example:
        // last at 0, emoticon at 10000 is sent; at 12000 the diff is 2000, so it is throttled and
        // the timestamp becomes 12000; at 15000 the diff is 3000, throttled again; at 16500 the
        // diff is 4500, so it is sent.
        long time = System.currentTimeMillis();
        long diff = time-mLastMessageTime;

        boolean isEmoticon = Tools.isEmoticon(message);

        if(isEmoticon){
            mLastMessageTime = time;
        }

        if(isEmoticon){
            // Only multiplayer 2vs2 throttles. Other modes show every emoticon at once.
            if(Tools.isMultiplayer2vs2(match.mode)){

                if(diff > 4000){
                    SoundsPlayer.getInstance().playSound("message_sent");
                    addUserEmoticonBubble(message, match.getUser());
                }else{
                    mNotificationBar.show(Tools.getString("chat_emoticon_speed"));
                    // A throttled emoticon is neither shown nor sent over the network.
                    comboEmitted = true;
                }
            }else{
                SoundsPlayer.getInstance().playSound("message_sent");
                mHintLabel.setVisible(true);
                addUserEmoticonBubble(message, match.getUser());
            }
        }else{
            SoundsPlayer.getInstance().playSound("message_sent");
            mHintLabel.setVisible(true);
            addAndClean(message, match.getUser());
            enlarge();
        }

        // Sends only in the exact TWOVSTWO_MULTIPLAYER mode and only when the emoticon was not
        // throttled.
        if(Mode.TWOVSTWO_MULTIPLAYER.equals(match.mode) && !comboEmitted){
            sendMultiplayerMessage(match, message);
        }
    }

    /**
     * Sets chater to the sender and builds a real bubble for them. It then hides the system
     * keyboard and clears focus on the main stage.
     */
    private void addAndClean(String message, User user){
        mHintLabel.setVisible(true);
        chater = user;
        addUserBubble(message, user, true);
        Gdx.input.setOnscreenKeyboardVisible(false);
        mMainStage.setKeyboardFocus(null);
    }

    /**
     * Builds the bubble for the current chater. The side is computed: right when chater is the
     * match user or their partner, left otherwise.
     */
    public void addOpponentBubble( String message, boolean real){
        addBubble(getBubbleGroup(message, chater, real),
                mMatch.isUser(chater) || mMatch.getPartner().equals(chater));
    }

    /**
     * Uses the given user without changing chater.
     */
    public void addOpponentBubble(String message, User user, boolean real){
        addBubble(getBubbleGroup(message, user, real),
                mMatch.isUser(user) || mMatch.getPartner().equals(user));
    }

    /**
     * The message is trimmed only for the emoticon test. The emoticon branch passes the untrimmed
     * text into the image name lookup.
     */
    public void addOpponentRealBubble(String message){
        if(Tools.isEmoticon(message.trim())){
            addOpponentEmoticonBubble(message);
        }else{
            addOpponentBubble(message, chater, true);
        }
    }

    /**
     * Uses the current chater, which getEmoticonBubbleGroup sets again to the same value.
     */
    public void addOpponentEmoticonBubble(String message){
        addBubble(getEmoticonBubbleGroup(message, chater),
                mMatch.isUser(chater) || mMatch.getPartner().equals(chater));
    }

    public void addUserBubble(String message, boolean real){
        addBubble(getBubbleGroup(message, chater, real),
                mMatch.isUser(chater) || mMatch.getPartner().equals(chater));
    }

    /**
     * Updates chater before building, so later calls without a user reuse this sender.
     */
    public void addUserBubble(String message, User user, boolean real){
        chater = user;
        addBubble(getBubbleGroup(message, user, real),
                mMatch.isUser(chater) || mMatch.getPartner().equals(user));
    }

    public void addUserRealBubble(String message){
        addUserBubble(message, chater, true);
    }

    /**
     * Builds the group first, which already sets chater to user, then sets it again before
     * choosing the side.
     */
    public void addUserEmoticonBubble(String message, User user){
        Group bbgroup = getEmoticonBubbleGroup(message, user);
        chater = user;
        addBubble(bbgroup, mMatch.isUser(chater) || mMatch.getPartner().equals(chater));
    }

    public void addUserEmoticonBubble(String message){
        addBubble(getEmoticonBubbleGroup(message, chater), mMatch.isUser(chater) || mMatch.getPartner().equals(chater));
    }

    /**
     * Builds an emoticon bubble of fixed width and always uses the real patches. It sets chater as
     * a side effect. Unlike getBubbleGroup it has no catch, so an unknown gender string throws to
     * the caller.
     */
    private Group getEmoticonBubbleGroup(String message, User user){

        chater = user;

        boolean isUser = mMatch.isUser(chater) || mMatch.getPartner().equals(user);

        NinePatch patch = (isUser)?patchRealUser:patchRealOpponent;

        String player_says = Tools.getString("player_says", user.profile.getFirstName());

        GlyphLayout glyph = new GlyphLayout();
        glyph.setText(bmpFontReg, player_says, Color.valueOf("ffffff"), GROUP_CONTAINER.getWidth()/2, 1, true);

        Image bubble = new Image(new NinePatchDrawable(patch));

        // The image name combines the gender and the lower-cased message, so the message must be
        // an emoticon name for the region to be found.
        String emoStr = "emoticon_"+Gender.valueOf(user.profile.gender).toString().toLowerCase()+"_"+message.toLowerCase();

        Image emoticon = new Image(AssetsHandler.getInstance().findRegion(emoStr));
        emoticon.setScale(0.65f);

        Label.LabelStyle style = new Label.LabelStyle(bmpFontReg, Color.valueOf("ffffff"));
        Label lblmessage = new Label(player_says, style);
        lblmessage.setFontScale(0.45f);
        lblmessage.setWrap(true);

        // The bubble is 180 scaled pixels wide and as tall as 50 scaled pixels plus the scaled
        // emoticon height.
        bubble.setSize(Tools.getScreenPixels(180), Tools.getScreenPixels(50) + emoticon.getHeight() * emoticon.getScaleY());

        // Centres the scaled emoticon in the bubble, then shifts it 5 left and 3 up. Opponent
        // bubbles shift it another 10 right to match their tail side.
        emoticon.setPosition((bubble.getWidth()/2)-(emoticon.getWidth()/2) * emoticon.getScaleX() - Tools.getScreenPixels(5),
                (bubble.getHeight()/2)-(emoticon.getHeight()/2) * emoticon.getScaleY() + Tools.getScreenPixels(3) );

        if(!isUser){
            emoticon.setX(emoticon.getX()+Tools.getScreenPixels(10));
        }

        lblmessage.setBounds(bubble.getX()+ Tools.getScreenPixels(20), bubble.getY()+ Tools.getScreenPixels(20), bubble.getWidth(),
                bubble.getHeight());

        // The sender caption sits top-right, pulled 32 left, on the user side, and top-left on the
        // other side.
        if(isUser){
            lblmessage.setAlignment(Align.topRight);
            lblmessage.setX(-Tools.getScreenPixels(32));
        }else{
            lblmessage.setAlignment(Align.topLeft);
        }
        Group group = new Group();
        group.setSize(bubble.getWidth(), bubble.getHeight());
        group.addActor(bubble);
        group.addActor(emoticon);
        group.addActor(lblmessage);

        return group;

    }

    /**
     * Returns null if anything throws; addBubble ignores null. The side is decided by the
     * chater parameter, as the user or as the partner.
     */
    private Group getBubbleGroup(String message, User chater, boolean real){
        // Wraps the message at 230 scaled pixels. validate then lays out the text so the glyph
        // layout reports its wrapped size.
        try{
            Color color = Color.DARK_GRAY;

            boolean isUser = mMatch.isUser(chater) || mMatch.getPartner().equals(chater);

            NinePatch patch = real ? (isUser?patchRealUser:patchRealOpponent) : (isUser?patchUser:patchOpponent);

            String player_says = Tools.getString("player_says", chater.profile.getFirstName());

            Image bubble = new Image(new NinePatchDrawable(patch));

            Label.LabelStyle style = new Label.LabelStyle(bmpFontReg, color);
            Label lblmessage = new Label(message, style);
            lblmessage.setFontScale(.7f);
            lblmessage.setAlignment(Align.center, Align.left);
            lblmessage.setWrap(true);
            lblmessage.setWidth(Tools.getScreenPixels(230));
            lblmessage.validate();
            GlyphLayout glyph = lblmessage.getGlyphLayout();

            lblmessage.setSize(Math.max(glyph.width, Tools.getScreenPixels(70)), Math.max(glyph.height, Tools.getScreenPixels(30)));

            Label.LabelStyle playerStyle = new Label.LabelStyle(bmpFontReg, Color.valueOf("ffffff"));
            Label playerName = new Label(player_says, playerStyle);
            playerName.setFontScale(0.45f);
            playerName.setWrap(true);

            float xPad = Tools.getScreenPixels(40);
            float yPad = Tools.getScreenPixels(30);

            // The message starts 35 scaled pixels from the bubble's left edge and 35 up. Opponent
            // bubbles add 10 more to the right.
            lblmessage.setPosition(bubble.getX()+ xPad - Tools.getScreenPixels(5), Tools.getScreenPixels(35));

            if(!isUser){
                lblmessage.setX(lblmessage.getX()+Tools.getScreenPixels(10));
            }

            if(Tools.isLowDensity()){
                lblmessage.setY(lblmessage.getY()+Tools.getScreenPixels(10));
            }

            // Pads the label by xPad on both sides and by yPad above and below.
            bubble.setSize(lblmessage.getWidth() + xPad*2, lblmessage.getHeight() + yPad*2);

            // The caption covers the bubble, offset 20 right and 20 up, and its alignment places
            // it in the top corner.
            playerName.setBounds(bubble.getX() + Tools.getScreenPixels(20),
                    bubble.getY()+ Tools.getScreenPixels(20), bubble.getWidth(), bubble.getHeight());

            if(isUser){
                playerName.setAlignment(Align.topRight);
                playerName.setX(-Tools.getScreenPixels(32));
            }else{
                playerName.setAlignment(Align.topLeft);
                playerName.setX(playerName.getX()+Tools.getScreenPixels(3));
            }
            Group group = new Group();
            group.setSize(bubble.getWidth(), bubble.getHeight());
            group.addActor(bubble);
            group.addActor(lblmessage);
            group.addActor(playerName);

            return group;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Appends one bubble as a new row of the message table. It does nothing for null, which
     * getBubbleGroup returns on failure.
     */
    public void addBubble(Group bubbleGroup, boolean right) {

        if(bubbleGroup == null){
            return;
        }

        Cell cell = mContainerTable.add(bubbleGroup);
        // Right-side bubbles expand the cell and hug the right edge with 20 scaled pixels of
        // padding; left-side bubbles mirror this.
        if(right){
            cell.expandX().right();
            cell.padRight(Tools.getScreenPixels(20));
        }else{
            cell.expandX().left();
            cell.padLeft(Tools.getScreenPixels(20));
        }
        cell.padBottom(Tools.getScreenPixels(10));
        cell.padTop(Tools.getScreenPixels(20));

        mContainerTable.row();
        // Validates first so the pane knows the new content height. Only then does scrolling to
        // 100% reach the newest bubble.
        mScrollPane.validate();
        mScrollPane.setScrollPercentY(100f);
    }

    /**
     * Slides the panel 200 scaled pixels past the stage's right edge over 0.2 s, keeping Y. It
     * clears the shrunk flag and does not touch the keyboard.
     */
    public void hide(){
        mIsShowing = false;

        MoveToAction action = Actions.moveTo(mWidth + Tools.getScreenPixels(200),
                GROUP_MAIN.getY(), 0.2f);
        mShrinked = false;

        GROUP_MAIN.addAction(action);
    }

    /**
     * Slides the panel back to its resting X, keeping Y, and brings it to the front.
     */
    public void show(){
        // The flag is set at once, before the 0.2 s slide finishes.
        mIsShowing = true;
        GROUP_MAIN.addAction(Actions.moveTo(mInitX, GROUP_MAIN.getY(), 0.2f));
        GROUP_MAIN.toFront();
    }

    public boolean isShowing(){
        return mIsShowing;
    }

    public boolean isShrinked(){
        return mShrinked;
    }

    /**
     * Edits the field text at the cursor. "<" deletes the character before the cursor; any other
     * string is inserted there. Example: "hola" with the cursor at 4 and "<" gives "hol" with the
     * cursor at 3; the cursor at 2 and "x" gives "hoxla" with the cursor at 3.
     */
    public void addCharacter(String character){
        String str = mTextField.getText().toString();
        StringBuilder sb = new StringBuilder(str);

        int pos = mTextField.getCursorPosition();
        boolean backPressed = false;
        LogUtil.i("POS: "+pos);

        if("<".equals(character)){
            // Backspace at position 0 or on empty text changes nothing.
            if((pos-1) == -1 || "".equals(str)){
                return;
            }

            sb.deleteCharAt(pos-1);
            backPressed = true;
            LogUtil.i("After delete: "+sb);
        }else{
            sb.insert(pos, character);
        }

        String result = sb.toString();

        // setText moves the cursor, so the position is restored explicitly afterwards.
        mTextField.setText(result);

        if(backPressed){
            mTextField.setCursorPosition(pos-1);
        }else{
            mTextField.setCursorPosition(pos+1);
        }

        // Hides the hint once the text is valid by Tools.isValidString, and shows it again when it
        // is not.
        if(Tools.isValidString(result)){
            mHintLabel.setVisible(false);
        }else{
            mHintLabel.setVisible(true);
        }
    }
}
