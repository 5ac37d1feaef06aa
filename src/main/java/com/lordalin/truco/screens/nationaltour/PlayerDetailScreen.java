/*
 * Builds a libGDX scene2d stage that shows one CPU opponent's national-tour profile: portrait,
 * name, a scrollable description, points, ranking and efficiency, and three trait meters. All
 * layout is computed once in the constructor, with separate landscape and portrait branches.
 * Screen density and the aspect-ratio setting also change padding, text and offsets. The challenge
 * button opens a shared GenericModal; its confirm callback queues any missing assets and raises
 * the inherited mScreen and mLoadingResources flags. processNewScreen then closes the loading
 * modal and replaces this screen with a GameplayScreen for the same opponent and region.
 */
package com.lordalin.truco.screens.nationaltour;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.gameplay.GameplayScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.LoadingModal.Type;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

/**
 * Also acts as an InputProcessor placed behind the stage in show(), so it only sees events the
 * stage leaves unhandled; of those, only keyUp reacts.
 */
public class PlayerDetailScreen extends BaseScreen implements InputProcessor {
  /**
   * Kept so the challenge callback and processNewScreen can start the match against this opponent.
   */
  private CPU mOpponent;
  private Stage mStage;
  /**
   * Read once at construction; resize does not recompute the layout.
   */
  private boolean mIsLandscape;
  /**
   * Decides which region assets are checked and loaded before the match and which region the
   * GameplayScreen receives.
   */
  private RegionEnum mRegion;
  
  private GenericModal mGenericModal;
  private LoadingModal mLoadingModal;
  
  public PlayerDetailScreen(final CPU pOpponent, final RegionEnum pRegion) {
    mRegion = pRegion;
    mOpponent = pOpponent;
    mStage = new SingleTouchStage(Tools.getViewport());
    
    BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
    BitmapFont buttonFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
    
    mIsLandscape = Tools.isLandscape();
    
    Group group = new Group();
    Image bgPaper = new Image(AssetsHandler.getInstance().findRegion("paper_background"));
    // Portrait leaves a larger top margin for the header added further down; landscape has no
    // header, so it uses only 10 scaled pixels.
    float yMargin = Tools.getScreenPixels(165);
    float widthMultiplier = 1;
    float heightMultiplier = 1;
    if (mIsLandscape) {
      heightMultiplier = 0.67f;
      widthMultiplier = 1.7f;
      yMargin = Tools.getScreenPixels(10);
      
      if (!Tools.keepAspectRatio()) {
        widthMultiplier = 1.5f;
      }
    }
    // Scaling an Image does not change its reported width and height, so the group size and
    // position below multiply by the same factors by hand. For example, in landscape with the
    // aspect ratio kept, a 600-wide paper gives a 1020-wide group.
    bgPaper.setScaleY(heightMultiplier);
    bgPaper.setScaleX(widthMultiplier);    
    
    group.addActor(bgPaper);
    
    group.setWidth(bgPaper.getWidth() * widthMultiplier);
    group.setHeight(bgPaper.getHeight() * heightMultiplier);
    
    // Centres the paper horizontally and pins its top edge yMargin below the top of the stage.
    group.setPosition((mStage.getWidth() - bgPaper.getWidth() * widthMultiplier) / 2,
                      mStage.getHeight() - bgPaper.getHeight() * heightMultiplier - yMargin);
    
    Image separator = new Image(AssetsHandler.getInstance().findRegion("separator"));
    separator.setScaleX(1.5f);
    // The rotation makes the separator stand upright as the divider between the two landscape
    // columns; portrait hides it.
    separator.setRotation(90);
    
    separator.setPosition(group.getWidth() / 2 - separator.getHeight() / 2 + Tools.getScreenPixels(60), Tools.getScreenPixels(25));
    
    if (!mIsLandscape) {
      separator.setVisible(false);
    }
    
    Color labelColor = new Color(220f / 255f, 111f / 255f, 34f / 255f, 1);
    LabelStyle labelStyle = new LabelStyle(buttonFont, labelColor);
    Label name = new Label(pOpponent.profile.name, labelStyle);      
    // Label sizes are taken before this 1.3 scale applies, so the bounds below multiply the height
    // by 1.3 and centre the name vertically on the avatar.
    name.setFontScale(1.3f);
    
    Image framePicture = new Image(AssetsHandler.getInstance().findRegion("picture_frame"));
    framePicture.setPosition(Tools.getScreenPixels(10), group.getHeight() - framePicture.getHeight() + Tools.getScreenPixels(5));
    
    Image avatarFrame = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
    avatarFrame.setPosition(framePicture.getX() + Tools.getScreenPixels(21), framePicture.getY() + Tools.getScreenPixels(35));
    
    Image avatar = new Image(AssetsHandler.getInstance().findRegion(pOpponent.profile.getAvatar()));
    avatar.setPosition(avatarFrame.getX() + Tools.getScreenPixels(14), avatarFrame.getY() + Tools.getScreenPixels(5));
    avatar.setRotation(4);
    avatar.setScale(0.82f);
    
    name.setAlignment(Align.center);
    
    if (mIsLandscape) {
      name.setBounds(Tools.getScreenPixels(100),
                      avatar.getY() + (avatar.getHeight() - name.getHeight() * 1.3f) / 2,
                      group.getWidth() / 2,
                      name.getHeight() * 1.3f);
    } else {
      name.setBounds(Tools.getScreenPixels(70),
                      avatar.getY() + (avatar.getHeight() - name.getHeight() * 1.3f) / 2,
                      group.getWidth(),
                      name.getHeight() * 1.3f);
    }
    // Wrapping keeps long names inside the given width, which is half the group in landscape so
    // the name stays in the left column.
    name.setWrap(true);
    
    Image detailsSquare = new Image(AssetsHandler.getInstance().findRegion("details_square"));
    // In portrait the details box sits at the right edge of the paper, 50 scaled pixels below the
    // avatar; landscape moves it to end just past the centre line.
    detailsSquare.setPosition(group.getWidth() - detailsSquare.getWidth() - Tools.getScreenPixels(50),
                              avatar.getY() - detailsSquare.getHeight() - Tools.getScreenPixels(50));
    
    if (mIsLandscape) {
      detailsSquare.setX(group.getWidth() / 2 - detailsSquare.getWidth() + Tools.getScreenPixels(30));
    }    
    
    Image firulet = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
    // The flip is applied to a separate TextureRegion copy, so the region drawn by the unflipped
    // ornament is left as it is.
    TextureRegion firuletTR = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
    firuletTR.flip(false, true);
    Image firuletFlipped = new Image(firuletTR);
    
    firuletFlipped.setScale(0.6f);
    firulet.setScale(0.6f);
    
    // Both ornaments use the same region, so the flipped one's height equals this one's. Each size
    // is multiplied by 0.6 because setScale does not change getWidth or getHeight.
    firulet.setPosition((group.getWidth() - firulet.getWidth() * 0.6f) / 2, detailsSquare.getY() - firuletFlipped.getHeight() * 0.6f - Tools.getScreenPixels(20));
    
    firuletFlipped.setPosition((group.getWidth() - firulet.getWidth() * 0.6f) / 2, Tools.getScreenPixels(40));
    
    if (mIsLandscape) {
      firulet.setPosition(separator.getX() + Tools.getScreenPixels(170), group.getHeight() - firulet.getHeight() - Tools.getScreenPixels(40));
      firuletFlipped.setPosition(firulet.getX(), Tools.getScreenPixels(40));      
    }
    
    Color descriptionColor = new Color(66f / 255f, 36f / 255f, 11f / 255f, 1);
    LabelStyle descriptionLabelStyle = new LabelStyle(font, descriptionColor);
    
    Label description = new Label(pOpponent.description, descriptionLabelStyle);
    description.setAlignment(Align.center, Align.left);
    description.setWrap(true);
    
    ScrollPane scroll = null;
    
    // Low-density screens use the pane constructor that takes no style; the others get their style
    // from Tools.getScrollPane().
    if (Tools.isLowDensity()) {
      scroll = new ScrollPane(description);
    } else {
      scroll = new ScrollPane(description, Tools.getScrollPane());
    }
    // Horizontal scrolling is off so the wrapped description scrolls only vertically.
    scroll.setScrollingDisabled(true, false);
    scroll.setFadeScrollBars(true);
    
    if (mIsLandscape) {
      scroll.setBounds(group.getWidth() / 2 + Tools.getScreenPixels(90), Tools.getScreenPixels(80),
                       group.getWidth() / 2 - Tools.getScreenPixels(150), group.getHeight() - Tools.getScreenPixels(180));
    } else {
      // In portrait the pane's height is the gap between the lower edge of the upper ornament and
      // the top of the flipped one, minus 10 scaled pixels.
      scroll.setBounds(Tools.getScreenPixels(30), firulet.getY() - Tools.getScreenPixels(360),
                       group.getWidth() - Tools.getScreenPixels(60), firulet.getY() - firuletFlipped.getY() - firuletFlipped.getHeight() - Tools.getScreenPixels(10));
    }
    
    BitmapFont font50 = AssetsHandler.getInstance().findBitmapFont("yanone_50");
    Color colorGrey = new Color(158f / 255f, 119f / 255f, 67f / 255f, 1);
    LabelStyle greyLabelStyle = new LabelStyle(font50, colorGrey);
    String pointsString = Tools.getString("points");
    // Shorter caption keys are used when the aspect ratio is not kept, so the text fits the
    // narrower paper. The ranking and efficiency captions below follow the same rule.
    if (!Tools.keepAspectRatio()) {
      pointsString = Tools.getString("points_short");
    }
    Label pointsLabel = new Label(pointsString + ":", greyLabelStyle);
    pointsLabel.setAlignment(Align.left);
    pointsLabel.setPosition(Tools.getScreenPixels(50), detailsSquare.getY() + detailsSquare.getHeight() - Tools.getScreenPixels(70));
    
    // Only high-density screens keep the original offset; the others raise the first row by 10
    // scaled pixels.
    if (!Tools.isHighDensity()) {
      pointsLabel.setY(pointsLabel.getY() + Tools.getScreenPixels(10));
    }
    
    Color colorOrange = new Color(222f / 255f, 123f / 255f, 60f / 255f, 1);
    LabelStyle orangeLabelStyle = new LabelStyle(font50, colorOrange);
    Label pointsValue = new Label(String.valueOf(pOpponent.tourPoints), orangeLabelStyle);
    // Each value starts 10 scaled pixels after its caption, using the caption's width measured at
    // construction. Each later row sits one label height plus 10 scaled pixels below the row
    // above.
    pointsValue.setPosition(pointsLabel.getX() + pointsLabel.getWidth() + Tools.getScreenPixels(10), pointsLabel.getY());
    
    String rankingString = Tools.getString("ranking");
    if (!Tools.keepAspectRatio()) {
      rankingString = Tools.getString("ranking_short");
    }
    Label rankingLabel = new Label(rankingString + ":", greyLabelStyle);
    rankingLabel.setAlignment(Align.left);
    rankingLabel.setPosition(pointsLabel.getX(), pointsLabel.getY() - pointsLabel.getHeight() - Tools.getScreenPixels(10));
    
    Label rankingValue = new Label(String.valueOf(pOpponent.tourRanking), orangeLabelStyle);
    rankingValue.setPosition(rankingLabel.getX() + rankingLabel.getWidth() + Tools.getScreenPixels(10), rankingLabel.getY());
    
    String efficiencyString = Tools.getString("efficiency");
    if (!Tools.keepAspectRatio()) {
      efficiencyString = Tools.getString("efficiency_shorter");
    }
    
    Label efficiencyLabel = new Label(efficiencyString + ":", greyLabelStyle);
    efficiencyLabel.setAlignment(Align.left);
    efficiencyLabel.setPosition(rankingLabel.getX(), rankingLabel.getY() - rankingLabel.getHeight() - Tools.getScreenPixels(10));
    
    Label efficiencyValue = new Label(String.valueOf(pOpponent.profile.getLocalEficciency()) + "%", orangeLabelStyle);
    efficiencyValue.setPosition(efficiencyLabel.getX() + efficiencyLabel.getWidth() + Tools.getScreenPixels(10), efficiencyLabel.getY());
    
    
    // The string key is the prefix plus the lowercased profile gender, so each gender value needs
    // matching lier_, fisher_ and aggresive_ keys.
    Label lierLabel = new Label(Tools.getString("lier_" + pOpponent.profile.gender.toLowerCase()) + ":", greyLabelStyle);
    lierLabel.setAlignment(Align.left);
    lierLabel.setPosition(detailsSquare.getX() + Tools.getScreenPixels(20), pointsLabel.getY());
    
    Label fisherLabel = new Label(Tools.getString("fisher_" + pOpponent.profile.gender.toLowerCase()) + ":", greyLabelStyle);
    fisherLabel.setAlignment(Align.left);
    fisherLabel.setPosition(lierLabel.getX(), lierLabel.getY() - lierLabel.getHeight() - Tools.getScreenPixels(10));
    
    Label aggressiveLabel = new Label(Tools.getString("aggresive_" + pOpponent.profile.gender.toLowerCase()) + ":", greyLabelStyle);
    aggressiveLabel.setAlignment(Align.left);
    aggressiveLabel.setPosition(fisherLabel.getX(), fisherLabel.getY() - fisherLabel.getHeight() - Tools.getScreenPixels(10));
    
    // The envido and truco values are averaged, for example 40 and 60 give 50. Tools then maps the
    // average to the number that picks a squares-N meter image.
    int lierNumber = Tools.getNumberFromPercentage((pOpponent.lierEnvido + pOpponent.lierTruco) / 2);
    Image lierImg = new Image(AssetsHandler.getInstance().findRegion("squares-" + lierNumber));
    lierImg.setPosition(lierLabel.getX() + lierLabel.getWidth() + Tools.getScreenPixels(20), lierLabel.getY());
    
    int fisherNumber = Tools.getNumberFromPercentage((pOpponent.fishingEnvido + pOpponent.fishingTruco) / 2);
    Image fisherImg = new Image(AssetsHandler.getInstance().findRegion("squares-" + fisherNumber));
    fisherImg.setPosition(lierImg.getX(), fisherLabel.getY());
    
    // Aggressiveness uses the opponent's play style instead of a percentage average.
    int aggressiveNumber = Tools.getNumberFromStyle(pOpponent.style);
    Image aggressiveImg = new Image(AssetsHandler.getInstance().findRegion("squares-" + aggressiveNumber));
    aggressiveImg.setPosition(lierImg.getX(), aggressiveLabel.getY());    
    
    TextButtonStyle buttonStyle = new TextButtonStyle();
    buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button"));
    buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_button_over"));
    buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("button_font");
    
    TextButton backButton = new TextButton(Tools.getString("back"), buttonStyle);
    backButton.getLabel().setFontScale(0.85f);
    
    // Leaves the detail screen by popping it from the ScreenManager stack.
    backButton.addListener(new ClickListener() { 
      public void clicked(InputEvent event, float x, float y) {
        Tools.playMenuClick();
        ScreenManager.getInstance().popScreen();
      };
      
    });
    backButton.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(20));
    
    TextButton challengeButton = new TextButton(LanguagesManager.getInstance().getString("challenge"), buttonStyle);
    challengeButton.getLabel().setFontScale(0.85f);
    
    challengeButton.addListener(new ClickListener() {
      public void clicked(InputEvent event, float x, float y) {
        Tools.playMenuClick();
        
        showChallengeModal(pOpponent, pRegion);
      };
    });
    
    // Medium- and low-density screens add bottom padding to both buttons; high density adds none.
    if (Tools.isMedDensity()) {
      challengeButton.padBottom(Tools.getScreenPixels(20));
      backButton.padBottom(Tools.getScreenPixels(20));
    } else if (Tools.isLowDensity()) {
      challengeButton.padBottom(Tools.getScreenPixels(25));
      backButton.padBottom(Tools.getScreenPixels(25));
    }
    
    challengeButton.setPosition(mStage.getWidth() - challengeButton.getWidth() - Tools.getScreenPixels(20),
                              Tools.getScreenPixels(20));
    
    // On Android the back button is hidden, because keyUp handles the system back key, and the
    // challenge button is centred.
    if (Tools.isAndroid()) {
      backButton.setVisible(false);
      challengeButton.setX((mStage.getWidth() - challengeButton.getWidth()) / 2);
    }
    
    // Stage actors draw in the order they are added, so the background goes in first to stay
    // behind the paper group.
    Tools.addBaseBackground(mStage);
    
    // The header and the guarda ornament appear only in portrait. Touches on the guarda are
    // disabled so it does not catch taps over the top of the paper.
    if (!mIsLandscape) {
      Tools.addHeader(mStage, Tools.getString("detail"));
      
      Image guarda = new Image(AssetsHandler.getInstance().findRegion("guarda"));
      guarda.setTouchable(Touchable.disabled);
      guarda.setPosition(mStage.getWidth() / 2 - guarda.getWidth() / 2, 
                        group.getY() + group.getHeight() - guarda.getHeight() / 2 - Tools.getScreenPixels(20));    
      
      mStage.addActor(guarda);
    }
    
    // The order of addActor sets the draw order inside the group. avatarFrame comes after avatar
    // so the frame covers the photo's edges, and the separator comes last so it draws on top.
    group.addActor(framePicture);
    group.addActor(name);
    group.addActor(avatar);
    group.addActor(avatarFrame);
    group.addActor(detailsSquare);
    
    group.addActor(firulet);
    group.addActor(firuletFlipped);
    
    group.addActor(scroll);
    
    group.addActor(pointsLabel);
    group.addActor(pointsValue);
    
    group.addActor(rankingLabel);
    group.addActor(efficiencyLabel);
    
    group.addActor(rankingValue);
    group.addActor(efficiencyValue);
    
    group.addActor(lierLabel);
    group.addActor(fisherLabel);
    group.addActor(aggressiveLabel);
    group.addActor(lierImg);
    group.addActor(fisherImg);
    group.addActor(aggressiveImg);
    
    group.addActor(separator);
    
    mStage.addActor(group);
    mStage.addActor(challengeButton);    
    mStage.addActor(backButton);
    
    // Created last; showChallengeModal and keyUp both need this modal.
    mGenericModal = new GenericModal(mStage);
  }
  
  /**
   * Replaces both modal callbacks on every call, so only the latest pair runs. The LoadingModal is
   * created after the GenericModal is shown, which is fine because the positive callback reads the
   * field only when the player confirms.
   */
  protected void showChallengeModal(final CPU opponent, final RegionEnum nationalTourRegion) {
    mGenericModal.positiveCallback = new Callback<Object>() {
      @Override
      public void onCallback(Object pObject) {
        mGenericModal.close();
        // Sets the inherited screen flag before loading begins; the same callback then raises
        // mLoadingResources.
        mScreen = 7;
        
        // Five asset groups are needed: region, cards, generic gameplay, and the voices of both
        // the opponent and the player. Speech.valueOf throws IllegalArgumentException if a
        // profile's speech string names no Speech constant.
        if (!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion) ||
            !AssetsHandler.getInstance().areCardsLoaded() ||
            !AssetsHandler.getInstance().areGameplayAssetsLoaded() ||
            !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mOpponent.profile.speech)) ||
            !AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(Profile.getProfile().speech))) {
          // When any group is missing, all five loads are queued, including groups already loaded.
          mLoadingModal.show(Tools.getString("loading"));
          AssetsHandler.getInstance().loadRegionAssets(mRegion);
          AssetsHandler.getInstance().loadCardAssets();
          AssetsHandler.getInstance().loadGameplayGenericAssets();
          AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(mOpponent.profile.speech));
          AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(Profile.getProfile().speech));
        }

        // Raised whether or not loading was needed.
        mLoadingResources = true;
      }
    };
    mGenericModal.negativeCallback = new Callback<Object>() {
      @Override
      public void onCallback(Object pObject) {
        mGenericModal.close();
      }
    };
    mGenericModal.show(Tools.getString("challenge_noun"), Tools.getString("modal_challenge_body"),
                       LanguagesManager.getInstance().getString("start"),
                       LanguagesManager.getInstance().getString("cancel"));
    
    mLoadingModal = new LoadingModal(mStage, Type.MATCHES);
  }
  
  @Override
  public void render(float delta) {
    // Clears the color buffer, then advances and draws the stage, then checks notifications. The
    // base class render runs last in every frame.
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    
    mStage.act(delta);
    mStage.draw();
    
    checkNotificactions(delta);
    
    super.render(delta);
  }
  
  @Override
  public boolean keyUp(int keycode) {
    // On the back key, a visible actor named friend_request_modal is hidden first. Otherwise an
    // open challenge modal is closed, and only if neither is showing is the screen popped. The
    // back key is always consumed, and every other key passes through.
    if (keycode == Keys.BACK) {
      Actor popup = mStage.getRoot().findActor("friend_request_modal");
      
      if (popup != null && popup.isVisible()) {
        popup.setVisible(false);
        return true;
      }
      
      if (mGenericModal.isShowing()) {
        mGenericModal.close();
      } else {
        ScreenManager.getInstance().popScreen();
      }
      return true;
    }
    
    return false;
  }  
  
  @Override
  public void show() {
    // The stage comes first in the multiplexer, so widgets handle input before this screen's keyUp
    // sees it.
    InputMultiplexer multiplexer = new InputMultiplexer(mStage, this);
    Gdx.input.setInputProcessor(multiplexer);
    
    // If LocalCache.SAVED_GAME is set, the screen pops itself as soon as it is shown.
    if (LocalCache.SAVED_GAME) {
      ScreenManager.getInstance().popScreen();
    }
  }
  
  @Override
  public void hide() {
  }
  
  @Override
  public void pause() {
    super.pause();
  }
  
  @Override
  public void resume() {
    super.resume();
  }
  
  @Override
  public void dispose() {
    // Only the stage is disposed. Fonts and regions come from AssetsHandler and are left to it.
    mStage.dispose();
  }  
  
  /**
   * These input handlers all return false, so the events are not consumed here.
   */
  @Override
  public boolean touchDown(int x, int y, int pointer, int button) {
    return false;
  }
  
  @Override
  public boolean touchDragged(int x, int y, int pointer) {
    return false;
  }
  
  @Override
  public boolean mouseMoved(int x, int y) {
    return false;
  }
  
  @Override
  public boolean scrolled(float amountX, float amount) {
    return false;
  }
  
  @Override
  public boolean touchUp(int x, int y, int pointer, int button) {
    return false;
  }
  
  @Override
  public boolean keyDown(int keycode) {
    return false;
  }
  
  @Override
  public boolean keyTyped(char character) {
    return false;
  }

  @Override
  public void showFriendRequest(Profile inProfile) {
    // Passes mLoadingModal, which is assigned only in showChallengeModal, so it is null until the
    // challenge modal has been opened once.
    Tools.showFriendRequestModal(this, mStage, mLoadingModal, inProfile);
  }

  @Override
  public void cancelFriendRequest(Profile inProfile) {
    Tools.cancelFriendRequest(mStage, inProfile);
  }

  @Override
  public void processNewScreen() {
    // Requires the LoadingModal created by showChallengeModal. Menu music is paused before the
    // GameplayScreen takes over, and the GameplayScreen gets a fresh User and the stored opponent
    // and region.
    mLoadingModal.close();
    
    SoundsPlayer.getInstance().pauseMenuMusic();
    ScreenManager.getInstance().changeScreen(new GameplayScreen(new User(), mOpponent, Mode.NATIONAL_TOUR, mRegion, true));
  }

  /**
   * Left empty because the whole layout is fixed in the constructor.
   */
  @Override
  public void resize(int width, int height) {
    
  }

  @Override
  public void showTournyFriendRequest(Profile inProfile) {
    // Uses the same mLoadingModal as showFriendRequest, so the same null case applies.
    Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, inProfile);
  }
}
