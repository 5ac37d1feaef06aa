/*
 * Builds a libGDX scene2d modal that shows a player's multiplayer statistics taken from a game
 * JSON and offers three buttons, each of which calls one of the public callbacks. The constructor
 * lays out every actor once and adds the modal to the stage hidden: a half-transparent full-stage
 * overlay, then a scaled group holding the body image, text labels, ornaments, buttons and four
 * value labels. show() fills the value labels and makes the modal visible, close() hides it again,
 * and dispose() detaches it from the stage. The callbacks must be assigned before a button is
 * clicked, because the listeners call them without a null check.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.OldVersionUtils;
import com.lordalin.truco.utils.Tools;

import org.json.JSONObject;

public class TransferInfoModal
{
  /**
   * Set by show() and cleared by close(); isShowing() reports it.
   */
  private boolean mIsShowing;
  /**
   * Outer group holding the overlay and the modal; it is the unit that is shown, hidden, removed
   * and z-ordered.
   */
  private Group	mModalGroup;
  private Group	mModal;
  private Label	mLabelTitle;
  /**
   * The four value labels start as "-" and are only filled in by show().
   */
  private Label	mPointsDynapicLabel;
  private Label	mPlayedDynapicLabel;
  private Label	mWonDynamicLabel;
  private Label	mAbandonedDynamicLabel;
  private Label	mLabelBody;
  private Stage mStage;

  /**
   * Each callback is invoked with a null argument from its button's click listener; if it is
   * unassigned, the click throws a NullPointerException.
   */
  public Callback<Object>	positiveCallback;
  public Callback<Object>	negativeCallback;
  public Callback<Object>	neverCallback;

  public TransferInfoModal(Stage stage)
  {
    this.mStage = stage;

    Image	bodyImage = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
    Image	firuletImage = new Image(AssetsHandler.getInstance().findRegion("modal_firulet"));
    TextureRegion	firuletRegion = new TextureRegion(AssetsHandler.getInstance().findRegion("modal_firulet"));
    Image flipedFiruletImage;
    float	scale;

    // Flips a copy of the ornament region vertically, so the second ornament mirrors the first
    // below the statistics while firuletImage keeps the unflipped region.
    firuletRegion.flip(false,  true);
    flipedFiruletImage = new Image(firuletRegion);

    // In landscape the whole modal is drawn at 80% size.
    if (Tools.isLandscape())
      scale = 0.8f;
    else
      scale = 1.0f;


    mModalGroup = new Group();
    OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0,0,0,0.5f));
    // Centering uses the scaled size because scene2d scales around the default origin (0,0). For
    // example, a 1080-wide stage, a 900-wide body and scale 0.8 give x = 540 - 360 = 180.
    float x = mStage.getWidth() / 2f - ( bodyImage.getWidth() * scale ) / 2;
    float y = mStage.getHeight() / 2f - ( bodyImage.getHeight() * scale ) / 2;

    mModal = new Group();
    mModal.setPosition(x, y);
    mModal.setWidth(bodyImage.getWidth());
    mModal.setHeight(bodyImage.getWidth());

    BitmapFont titleFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
    BitmapFont bodyFont = AssetsHandler.getInstance().findBitmapFont("yanone_bold");
    LabelStyle style;
    LabelStyle titleStyle;
    float offset;

    // Changes the line spacing on the returned font object, so any other holder of that same
    // object also gets the new spacing.
    bodyFont.getData().down = -Tools.getScreenPixels(95);

    style = new LabelStyle(titleFont, Color.WHITE);
    // titleStyle draws in the bold font in light gray and is used only by the title, while style
    // (the 50 font in white) is used for the descriptive and caption labels.
    titleStyle = new LabelStyle(bodyFont, Color.LIGHT_GRAY);

    mLabelTitle = new Label(LanguagesManager.getInstance().getString("modal_transfer_title"), titleStyle);
    mLabelTitle.setAlignment(Align.top, Align.center);
    // The title wraps to the modal width, with its top edge placed 140 screen pixels higher than
    // the modal's own top.
    mLabelTitle.setBounds(0, Tools.getScreenPixels(140), mModal.getWidth(), mModal.getHeight());
    mLabelTitle.setWrap(true);
    mLabelTitle.setTouchable(Touchable.disabled);

    Label labelDesc = new Label(LanguagesManager.getInstance().getString("modal_transfer_body_1"), style);
    labelDesc.setAlignment(Align.top, Align.left);
    labelDesc.setBounds(Tools.getScreenPixels(50), Tools.getScreenPixels(20), mModal.getWidth() - Tools.getScreenPixels(100), mModal.getHeight() - Tools.getScreenPixels(10));
    labelDesc.setWrap(true);
    labelDesc.setTouchable(Touchable.disabled);


    // Captions form a two-by-two grid: points and won on the upper row, played and abandoned
    // below. The left column starts 75 px in and the right column starts at the modal's horizontal
    // middle.
    offset = Tools.getScreenPixels(75);
    Label labelUserNamePoints = new Label(LanguagesManager.getInstance().getString("points") + ":", style);
    labelUserNamePoints.setPosition(offset, mModal.getHeight() / 2 + Tools.getScreenPixels(70));
    Label labelUserPlayed = new Label(LanguagesManager.getInstance().getString("played")+ ":", style);
    // The played row sits exactly one label height below the points row.
    labelUserPlayed.setPosition(labelUserNamePoints.getX(), labelUserNamePoints.getY() - labelUserPlayed.getHeight());
    Label labelUserNameGames = new Label(LanguagesManager.getInstance().getString("won") + ":", style);
    labelUserNameGames.setAlignment(Align.left);
    labelUserNameGames.setPosition(mModal.getWidth() / 2, labelUserNamePoints.getY());
    Label labelUserNameGamesAbandoned = new Label(LanguagesManager.getInstance().getString("abandoned") + ":", style);
    labelUserNameGamesAbandoned.setAlignment(Align.left);
    labelUserNameGamesAbandoned.setPosition(labelUserNameGames.getX(), labelUserPlayed.getY());

    // Orange with RGB 222, 123, 60, fully opaque, used for the filled-in numbers.
    LabelStyle playerDataStyle = new LabelStyle(titleFont, new Color(222.0f/255.0f, 123.0f / 255.0f, 60.f / 255.0f, 1));
    mPointsDynapicLabel = new Label("-", playerDataStyle);
    // Each value label starts 10 px to the right of its caption's measured width and is 100 px
    // wide.
    mPointsDynapicLabel.setPosition(labelUserNamePoints.getX() + labelUserNamePoints.getWidth() + Tools.getScreenPixels(10), labelUserNamePoints.getY());
    mPointsDynapicLabel.setWidth(Tools.getScreenPixels(100));
    mPlayedDynapicLabel = new Label("-", playerDataStyle);
    mPlayedDynapicLabel.setPosition(labelUserPlayed.getX() + labelUserPlayed.getWidth() + Tools.getScreenPixels(10), labelUserPlayed.getY());
    mPlayedDynapicLabel.setWidth(Tools.getScreenPixels(100));
    mWonDynamicLabel = new Label("-", playerDataStyle);
    mWonDynamicLabel.setPosition(labelUserNameGames.getX() + labelUserNameGames.getWidth() + Tools.getScreenPixels(10), labelUserNameGames.getY());
    mWonDynamicLabel.setWidth(Tools.getScreenPixels(100));
    mAbandonedDynamicLabel = new Label("-", playerDataStyle);
    mAbandonedDynamicLabel.setPosition(labelUserNameGamesAbandoned.getX() + labelUserNameGamesAbandoned.getWidth() + Tools.getScreenPixels(10), labelUserNameGamesAbandoned.getY());
    mAbandonedDynamicLabel.setWidth(Tools.getScreenPixels(100));

    mLabelBody = new Label(LanguagesManager.getInstance().getString("modal_transfer_body_2"), style);
    // Bottom alignment within bounds that start 180 px up keeps this text above the button row at
    // 65 px.
    mLabelBody.setAlignment(Align.bottom, Align.left);
    mLabelBody.setBounds(Tools.getScreenPixels(30), Tools.getScreenPixels(180), mModal.getWidth() - Tools.getScreenPixels(100), mModal.getHeight());
    mLabelBody.setWrap(true);
    mLabelBody.setTouchable(Touchable.disabled);

    mModal.addActor(bodyImage);
    mModal.addActor(mLabelTitle);
    mModal.addActor(mLabelBody);

    TextButtonStyle textStyle = new TextButtonStyle();
    textStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_modal_button"));
    textStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("small_modal_button_over"));
    textStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");

    TextButton	transferBtn = new TextButton(LanguagesManager.getInstance().getString("transfer"), textStyle);
    transferBtn.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        positiveCallback.onCallback(null);
      }
    });

    TextButton	notNowBtn = new TextButton(LanguagesManager.getInstance().getString("not_now"), textStyle);
    notNowBtn.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        negativeCallback.onCallback(null);
      }
    });

    TextButton	neverBtn = new TextButton(LanguagesManager.getInstance().getString("never"), textStyle);
    neverBtn.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        neverCallback.onCallback(null);
      }
    });


    transferBtn.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));
    // All three buttons share the same baseline: "transfer" is inset from the left, "not now" is
    // centered and "never" is inset from the right by the same 65 px.
    notNowBtn.setPosition(mModal.getWidth() / 2 - notNowBtn.getWidth() / 2, Tools.getScreenPixels(65));
    neverBtn.setPosition(mModal.getWidth() - neverBtn.getWidth() - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

    // The ornaments frame the statistics grid, 20 px above the points row and 20 px below the
    // played row. Both are centered using firuletImage's width, since both images come from the
    // same region.
    firuletImage.setPosition(mModal.getWidth() / 2 - firuletImage.getWidth() / 2, labelUserNamePoints.getY() + labelUserNamePoints.getHeight() + Tools.getScreenPixels(20));
    flipedFiruletImage.setPosition(mModal.getWidth() / 2 - firuletImage.getWidth() / 2, labelUserPlayed.getY() - flipedFiruletImage.getHeight() - Tools.getScreenPixels(20));

    // Add order is draw order; because bodyImage was added first, it stays behind everything added
    // after it.
    mModal.addActor(firuletImage);
    mModal.addActor(flipedFiruletImage);
    mModal.addActor(transferBtn);
    mModal.addActor(notNowBtn);
    mModal.addActor(neverBtn);
    mModal.addActor(labelDesc);
    mModal.addActor(labelUserNamePoints);
    mModal.addActor(labelUserPlayed);
    mModal.addActor(labelUserNameGames);
    mModal.addActor(labelUserNameGamesAbandoned);

    mModal.addActor(mPointsDynapicLabel);
    mModal.addActor(mPlayedDynapicLabel);
    mModal.addActor(mWonDynamicLabel);
    mModal.addActor(mAbandonedDynamicLabel);

    // Scaling is applied after layout, so all positions above are in unscaled modal coordinates.
    mModal.setScale(scale);

    // The overlay is added first so it lies beneath the modal and dims the whole stage while the
    // modal is visible.
    mModalGroup.addActor(overlayerActor);
    mModalGroup.addActor(mModal);
    mModalGroup.setVisible(false);
    mModalGroup.setName("generic_modal");
    mStage.addActor(mModalGroup);
    // libGDX clamps a z-index past the last child to the end, so 300 places the modal above the
    // stage's existing actors.
    mModalGroup.setZIndex(300);
  }

  public void show(JSONObject gameJson)
  {
    // Index 0 of result feeds points, 1 won and 3 abandoned, and played is the sum of 1 and 2. For
    // example {120, 7, 3, 2} shows 120 points, 7 won, 2 abandoned and 10 played.
    int[] result = OldVersionUtils.getMultiplayaerData(gameJson);
    int playedGames = result[1] + result[2];


    mPointsDynapicLabel.setText(result[0] + "");
    mWonDynamicLabel.setText(result[1] + "");
    mAbandonedDynamicLabel.setText(result[3] + "");
    mPlayedDynapicLabel.setText(playedGames + "");

    // show() only rewrites the texts, so calling it again while visible just refreshes the
    // numbers.
    mIsShowing = true;
    mModalGroup.setVisible(true);
  }

  public void close()
  {
    // Hiding keeps every actor on the stage, so the same instance can be shown again.
    mIsShowing = false;
    mModalGroup.setVisible(false);
  }

  public void dispose()
  {
    // Once removed from the stage, the group no longer appears even if show() sets it visible.
    mModalGroup.remove();
  }

  public boolean isShowing()
  {
    return mIsShowing;
  }

  public void setZIndex(int index)
  {
    // Lets callers move the modal above or below stage actors added after construction.
    mModalGroup.setZIndex(index);
  }
}
