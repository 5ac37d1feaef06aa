/*
 * Builds a libGDX screen that either creates a new friends tournament or edits an existing one,
 * depending on whether the constructor receives null. The constructor lays out a paper form with
 * name, flor and points toggles, a duration picker and a description, then a strip of participant
 * avatars, an email search box and, once loaded on a background thread, one row per friend, all
 * editing the FriendsTourny held in mTourny. Participants live in mParticipants and are copied
 * into mTourny.users only when the form is submitted, after name and player-count checks. Network
 * calls run on worker threads and hand results back through Gdx.app.postRunnable. A separate
 * thread started by show and resume drains a queue of Facebook avatar requests that visible friend
 * rows fill.
 */
package com.lordalin.truco.screens.tournyfriends;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.FriendsTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements InputProcessor only to handle the back key in keyUp; show puts the stage ahead of
 * this screen in an InputMultiplexer, so this screen sees a key only when the stage returns false
 * for it.
 */
public class MutliplayerTournyFriendsCreateScreen extends BaseScreen implements InputProcessor {

	private Profile mProfile;
	private boolean mIsLandscape;
	private FriendsTourny mTourny;
	/**
	 * Shared run flag for the Facebook image worker and for the friend rows' act code, which only
	 * queue images while it is true; show and resume set it, hide and pause clear it.
	 */
	private boolean mRunThread;
	/**
	 * Identifies the current image worker; each worker loops only while it is still this value, so
	 * a later processFacebookImages call makes an older worker exit after its current pass.
	 */
	private volatile Thread mFacebookImagesThread;
	/**
	 * Filled on the loader thread from the server and, for Facebook profiles, again from the
	 * Facebook callback; read on the render thread by updateViewFriends and validateActualFriends.
	 */
	private ArrayList<User> mFriends;
	private TextField mTextFieldSearch;
	/**
	 * Written by the search worker thread, then read by the posted runnable, the modal's add
	 * callback and addFriend.
	 */
	private User mSearchedUser;
	private Label mSearchString;
	/**
	 * Current selection shown in the avatar strip; mTourny.users is replaced from it only in
	 * doCreateTourny, after validation.
	 */
	private Array<User> mParticipants;
	private Table playersTable;
	/**
	 * True when the constructor got null; selects header and button text, hint visibility, and
	 * create versus update in doCreateTourny.
	 */
	private boolean mCreate;
	private Table mMainTable;
	private ScrollPane mPanel;
	private LabelStyle lblStyleEnabled;
	private LabelStyle lblStyleRegular;
	private Label hintLabel;
	private TextField textFieldName;
	private Label mLabelDays;
	/**
	 * Duration options in days, cycled by the arrows; mDaysIndex always indexes this list because
	 * getDaysIndex falls back to 0.
	 */
	private ArrayList<Integer> mDays;
	private int mDaysIndex;
	private Label mSuggestDesc;
	private TextArea textFieldDesc;
	private NotificationsBar mNotificationsBar;
	private UserInfoModal mUserInfoModal;
	/**
	 * Duration at entry in edit mode; doCreateTourny tells the update call whether the chosen
	 * duration differs from it. Stays 0 in create mode, where it is not read.
	 */
	private int mPrevDays;
	/** Loading modal */
	private LoadingModal mLoadingModal;

	/** Queue to handle facebook images */
	private Queue<FacebookData> facebookQueue = new ConcurrentLinkedQueue<FacebookData>();
	private static final int MIN_NAME_LENGTH = 4;
	/**
	 * Checked against mParticipants.size, which includes the admin entry, so a minimum of 3 means
	 * the admin plus two invited users.
	 */
	private static final int MIN_PLAYERS_LENGTH = 3;
	private static final int MAX_PLAYERS_LENGTH = 99;

	/**
	 * Maximum characters for both the tournament name field and the email search field; the
	 * description uses MAX_LENGTH_DESC instead.
	 */
	private static final int MAX_LENGTH = 40;
	private static final int MAX_LENGTH_DESC = 140;

	/**
	 * Builds the whole UI at once; order matters because later widgets are positioned from earlier
	 * ones' coordinates and because lblStyleEnabled is assigned before addParticipants reads it.
	 * It ends by showing the loading modal, which updateViewFriends closes once the friend rows
	 * exist.
	 */
	public MutliplayerTournyFriendsCreateScreen(FriendsTourny tourny) {
		stage = new SingleTouchStage(Tools.getViewport());
		Tools.addBaseBackground(stage);
		mProfile = Profile.getProfile();
		mIsLandscape = Tools.isLandscape();

		mParticipants = new Array<User>();

		// Any non-null argument is edited in place, so every toggle and keystroke changes the
		// caller's object immediately, before anything is saved.
		mCreate = tourny == null;

		if (mCreate) {
			Tools.addDarkHeader(stage, Tools.getString("new_tourny"));
		} else {
			Tools.addDarkHeader(stage, Tools.getString("update_tourny"));
		}

		// A new tournament starts with flor on, 15 points, 3 days and the current profile as its
		// only user, flagged admin; that admin entry reaches mParticipants later through
		// updateViewFriends.
		if (mCreate) {
			mTourny = new FriendsTourny();
			mTourny.withFlor = true;
			mTourny.toThirty = false;
			mTourny.duration = 3;
			mTourny.users = new ArrayList<User>();
			mTourny.name = "";
			mTourny.description = "";

			User admin = new User();
			admin.profile = mProfile;
			admin.admin = true;

			mTourny.users.add(admin);
		} else {
			// The existing tournament's admin entry is flagged so updateParticipants draws it with
			// the badge, no remove icon and a frame that ignores taps.
			mTourny = tourny;
			// flag the admin user
			mTourny.getAdmin().admin = true;

			// just in case
			if (mTourny.name == null) {
				mTourny.name = "";
			}
			if (mTourny.description == null) {
				mTourny.description = "";
			}

			mPrevDays = mTourny.duration;
		}

		// create button
		TextButtonStyle textButtonStyle = new TextButtonStyle();
		textButtonStyle.up = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("small_button"));
		textButtonStyle.down = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("small_button_over"));
		textButtonStyle.disabled = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("button_disabled"));
		textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont(
				"button_font");
		String buttonText = Tools.getString("create");
		if (!mCreate) {
			buttonText = Tools.getString("update");
		}
		TextButton buttonCreateTourny = new TextButton(buttonText,
				textButtonStyle);
		buttonCreateTourny.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();

				doCreateTourny();
			}
		});
		// Centred horizontally near the bottom; the scrolling panel's position is computed from
		// this button's top edge, so the button must be placed first.
		buttonCreateTourny.setPosition(
				stage.getWidth() / 2 - buttonCreateTourny.getWidth() / 2,
				Tools.getScreenPixels(20f));
		stage.addActor(buttonCreateTourny);

		if (Tools.isMedDensity()) {
			buttonCreateTourny.padBottom(Tools.getScreenPixels(20f));
		} else if (Tools.isLowDensity()) {
			buttonCreateTourny.padBottom(Tools.getScreenPixels(25f));
		}

		// An ended tournament keeps the whole form visible, but the submit button cannot be
		// pressed.
		if (mTourny.hasEnded) {
			buttonCreateTourny.setDisabled(true);
			buttonCreateTourny.setTouchable(Touchable.disabled);
		}

		// Main panel
		float y = buttonCreateTourny.getY() + buttonCreateTourny.getHeight()
				+ Tools.getScreenPixels(20f);
		// The panel runs from 20 above the button up to getScreenPixels(220f) below the stage top,
		// so its height follows the stage size.
		float height = stage.getHeight() - y - Tools.getScreenPixels(220f);
		mMainTable = new Table();
		mMainTable.align(Align.center | Align.top);
		// On low-density devices the ScrollPane gets no style, so no scroll bar drawables are
		// shown.
		if (Tools.isLowDensity()) {
			mPanel = new ScrollPane(mMainTable);
		} else {
			mPanel = new ScrollPane(mMainTable, Tools.getScrollPane());
		}
		stage.addActor(mPanel);
		mPanel.setScrollingDisabled(true, false);
		mPanel.setFadeScrollBars(true);
		mPanel.setBounds(0, y, stage.getWidth(), height);

		Group groupPaper = new Group();
		groupPaper.setName("groupPaper");

		Image paperBackground = new Image(AssetsHandler.getInstance().findRegion("paper_background"));
		paperBackground.setTouchable(Touchable.disabled);
		// The background is drawn at 80% height and the group's height is set to match, so the
		// table row reserves only the visible part.
		paperBackground.setScaleY(0.8f);
		groupPaper.addActor(paperBackground);
		groupPaper.setWidth(paperBackground.getWidth());
		groupPaper.setHeight(paperBackground.getHeight() * 0.8f);
		mMainTable.add(groupPaper);
		mMainTable.row();

		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
		BitmapFont fontSmall = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");
		// Brown style for static captions and the unselected side of each toggle; lblStyleEnabled,
		// white, marks the selected side.
		LabelStyle lblStyleDisabled = new LabelStyle(fontSmall, new Color(
				86f / 255f, 69f / 255f, 52f / 255f, 1));
		lblStyleEnabled = new LabelStyle(fontSmall, Color.WHITE);
		BitmapFont fontRegular = AssetsHandler.getInstance().findBitmapFont("yanone");
		lblStyleRegular = new LabelStyle(fontRegular, Color.WHITE);

		Image profileBackground = new Image(AssetsHandler.getInstance().findRegion("profile_input"));
		profileBackground.setPosition(groupPaper.getWidth()/2 - profileBackground.getWidth()/2 + Tools.getScreenPixels(70), groupPaper.getHeight() - profileBackground.getHeight() - Tools.getScreenPixels(50));
		groupPaper.addActor(profileBackground);
		profileBackground.setTouchable(Touchable.disabled);

		Label nameLabel = new Label(Tools.getString("name").toUpperCase() + ":", lblStyleDisabled);
		nameLabel.setFontScale(1.3f);
		// Right-aligns the caption 40 left of the input box, multiplying by the font scale because
		// the label's size was taken at construction, before the 1.3 scale was set.
		nameLabel.setPosition(profileBackground.getX() - (nameLabel.getWidth() * nameLabel.getFontScaleX()) - Tools.getScreenPixels(40), profileBackground.getY() + profileBackground.getHeight()/2 - (nameLabel.getHeight() * nameLabel.getFontScaleY())/2 + Tools.getScreenPixels(5));
		nameLabel.setTouchable(Touchable.disabled);
		groupPaper.addActor(nameLabel);

		hintLabel = new Label(Tools.getString("tourny_hint"), lblStyleDisabled);
		hintLabel.setAlignment(Align.left);
		hintLabel.setEllipsis(true);
		hintLabel.setTouchable(Touchable.disabled);
		// Starts fully transparent; Actions.alpha without a duration jumps to 0.5 on the first
		// act, giving a half-faded placeholder. In edit mode it starts hidden, and keyTyped or the
		// back handling shows it again when the name is empty.
		hintLabel.setColor(1f, 1f, 1f, 0f);
		hintLabel.addAction(Actions.alpha(0.5f));
		if (!mCreate) {
			hintLabel.setVisible(false);
		}

		TextFieldStyle style = new TextFieldStyle();
		style.font = font;
		style.fontColor = new Color(220f/255f, 111f/255f, 34f/255f, 1);
		style.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

		// Starts from mTourny.name, which the constructor has already replaced with "" when it was
		// null.
		textFieldName = new TextField(mTourny.name, style);
		textFieldName.setName("name");
		textFieldName.setWidth(profileBackground.getWidth() - Tools.getScreenPixels(40));
		textFieldName.setHeight(profileBackground.getHeight());
		textFieldName.setPosition(profileBackground.getX() + Tools.getScreenPixels(20), profileBackground.getY());
		textFieldName.setMaxLength(MAX_LENGTH);
		textFieldName.addListener(new ClickListener () {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				hintLabel.setVisible(false);
			}
		});
		textFieldName.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char key) {
				// Trimmed text is what gets stored, so doCreateTourny counts trimmed characters:
				// typing "  ab " stores "ab", length 2, which fails the minimum of 4.
				String fieldText = textField.getText().trim();

				if ("".equals(fieldText)) {
					hintLabel.setVisible(true);
				} else {
					hintLabel.setVisible(false);
				}

				mTourny.name = fieldText;
			}
		});

		// Positioned after the field is sized and added after it, so the hint draws over the field
		// while ignoring touches.
		hintLabel.setBounds(profileBackground.getX() + Tools.getScreenPixels(25), textFieldName.getY() + Tools.getScreenPixels(-5), profileBackground.getWidth(), profileBackground.getHeight());

		groupPaper.addActor(textFieldName);
		groupPaper.addActor(hintLabel);

		Label florLabel = new Label(Tools.getString("flor").toUpperCase() + ":", lblStyleDisabled);
		florLabel.setFontScale(1.3f);
		florLabel.setPosition(nameLabel.getX(), nameLabel.getY() - (florLabel.getHeight() * florLabel.getFontScaleY()) - Tools.getScreenPixels(40));
		florLabel.setTouchable(Touchable.disabled);

		final Label labelFlorOn = new Label(Tools.getString("yes"), lblStyleDisabled);
		final Label labelFlorOff = new Label(Tools.getString("no"), lblStyleEnabled);

		Image toggleFlor = new Image(AssetsHandler.getInstance().findRegion("base_small"));
		toggleFlor.setPosition(florLabel.getX() + (florLabel.getWidth() * florLabel.getFontScaleX()) + Tools.getScreenPixels(90), florLabel.getY() - Tools.getScreenPixels(10));

		final Image buttonLeftFlorImage = new Image(AssetsHandler.getInstance().findRegion("button_left"));
		final Image buttonRightFlorImage = new Image(AssetsHandler.getInstance().findRegion("button_right"));

		buttonLeftFlorImage.setPosition(toggleFlor.getX() + Tools.getScreenPixels(8), toggleFlor.getY() + Tools.getScreenPixels(5));
		buttonRightFlorImage.setPosition(toggleFlor.getX() + toggleFlor.getWidth() - buttonRightFlorImage.getWidth() - Tools.getScreenPixels(8), toggleFlor.getY() + Tools.getScreenPixels(5));

		labelFlorOn.setWrap(true);
		labelFlorOn.setAlignment(Align.center);
		labelFlorOn.setBounds(buttonLeftFlorImage.getX(), buttonLeftFlorImage.getY(), buttonLeftFlorImage.getWidth(), buttonLeftFlorImage.getHeight());

		labelFlorOff.setWrap(true);
		labelFlorOff.setAlignment(Align.center);
		labelFlorOff.setBounds(buttonRightFlorImage.getX(), buttonRightFlorImage.getY(), buttonRightFlorImage.getWidth(), buttonRightFlorImage.getHeight());

		labelFlorOn.setTouchable(Touchable.disabled);
		labelFlorOff.setTouchable(Touchable.disabled);

		//On by default
		buttonRightFlorImage.setVisible(false);
		buttonLeftFlorImage.setVisible(true);
		labelFlorOn.setStyle(lblStyleEnabled);
		labelFlorOff.setStyle(lblStyleDisabled);

		// Re-applies the toggle from mTourny.withFlor, replacing the default just set; in edit
		// mode a tournament without flor shows the right half active.
		if (mTourny.withFlor) {
			buttonRightFlorImage.setVisible(false);
			buttonLeftFlorImage.setVisible(true);
			labelFlorOn.setStyle(lblStyleEnabled);
			labelFlorOff.setStyle(lblStyleDisabled);
		}
		else {
			buttonRightFlorImage.setVisible(true);
			buttonLeftFlorImage.setVisible(false);
			labelFlorOn.setStyle(lblStyleDisabled);
			labelFlorOff.setStyle(lblStyleEnabled);
		}

		// Each tap flips withFlor on the tournament object, then swaps which half image is visible
		// and which label gets the white style.
		toggleFlor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mTourny.withFlor = !mTourny.withFlor;

				if (mTourny.withFlor) {
					buttonRightFlorImage.setVisible(false);
					buttonLeftFlorImage.setVisible(true);
					labelFlorOn.setStyle(lblStyleEnabled);
					labelFlorOff.setStyle(lblStyleDisabled);
				}
				else {
					buttonRightFlorImage.setVisible(true);
					buttonLeftFlorImage.setVisible(false);
					labelFlorOn.setStyle(lblStyleDisabled);
					labelFlorOff.setStyle(lblStyleEnabled);
				}
			}
		});

		groupPaper.addActor(florLabel);
		groupPaper.addActor(toggleFlor);
		groupPaper.addActor(buttonLeftFlorImage);
		groupPaper.addActor(buttonRightFlorImage);
		groupPaper.addActor(labelFlorOn);
		groupPaper.addActor(labelFlorOff);

		Label pointsLabel = new Label(Tools.getString("points").toUpperCase() + ":", lblStyleDisabled);
		pointsLabel.setFontScale(1.3f);
		pointsLabel.setPosition(florLabel.getX(), florLabel.getY() - (pointsLabel.getHeight() * pointsLabel.getFontScaleY()) - Tools.getScreenPixels(20));

		Image togglePoints = new Image(AssetsHandler.getInstance().findRegion("base_small"));
		togglePoints.setPosition(toggleFlor.getX(), toggleFlor.getY() - toggleFlor.getHeight() - Tools.getScreenPixels(15));

		final Image buttonLeftPointsImage = new Image(AssetsHandler.getInstance().findRegion("button_left"));
		final Image buttonRightPointsImage = new Image(AssetsHandler.getInstance().findRegion("button_right"));

		buttonLeftPointsImage.setPosition(togglePoints.getX() + Tools.getScreenPixels(8), togglePoints.getY() + Tools.getScreenPixels(5));
		buttonRightPointsImage.setPosition(togglePoints.getX() + togglePoints.getWidth() - buttonRightPointsImage.getWidth() - Tools.getScreenPixels(8), togglePoints.getY() + Tools.getScreenPixels(5));

		buttonLeftPointsImage.setTouchable(Touchable.disabled);
		buttonRightPointsImage.setTouchable(Touchable.disabled);

		final Label labelFifteen = new Label(Tools.getString("to") + " 15", lblStyleDisabled);
		final Label labelThirty = new Label(Tools.getString("to") + " 30", lblStyleEnabled);

		labelFifteen.setWrap(true);
		labelFifteen.setAlignment(Align.center);
		labelFifteen.setBounds(buttonLeftPointsImage.getX(), buttonLeftPointsImage.getY(), buttonLeftPointsImage.getWidth(), buttonLeftPointsImage.getHeight());

		labelThirty.setWrap(true);
		labelThirty.setAlignment(Align.center);
		labelThirty.setBounds(buttonRightPointsImage.getX(), buttonRightPointsImage.getY(), buttonRightPointsImage.getWidth(), buttonRightPointsImage.getHeight());

		labelFifteen.setTouchable(Touchable.disabled);
		labelThirty.setTouchable(Touchable.disabled);

		// Shows the left half for 15 points and the right half for 30, from the tournament's
		// current toThirty value.
		if (mTourny.toThirty) {
			buttonRightPointsImage.setVisible(true);
			buttonLeftPointsImage.setVisible(false);
			labelThirty.setStyle(lblStyleEnabled);
			labelFifteen.setStyle(lblStyleDisabled);
		}
		else {
			buttonRightPointsImage.setVisible(false);
			buttonLeftPointsImage.setVisible(true);
			labelThirty.setStyle(lblStyleDisabled);
			labelFifteen.setStyle(lblStyleEnabled);
		}

		// Flips toThirty on the tournament, mirrors it in the images and label styles, then sends
		// a tracking event.
		togglePoints.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mTourny.toThirty = !mTourny.toThirty;

				if (mTourny.toThirty) {
					buttonRightPointsImage.setVisible(true);
					buttonLeftPointsImage.setVisible(false);
					labelThirty.setStyle(lblStyleEnabled);
					labelFifteen.setStyle(lblStyleDisabled);
				}
				else {
					buttonRightPointsImage.setVisible(false);
					buttonLeftPointsImage.setVisible(true);
					labelThirty.setStyle(lblStyleDisabled);
					labelFifteen.setStyle(lblStyleEnabled);
				}

				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.PROFILE.toString(), "To Thirty", String.valueOf(mProfile.toThirty));
			}
		});

		groupPaper.addActor(pointsLabel);
		groupPaper.addActor(togglePoints);
		groupPaper.addActor(buttonLeftPointsImage);
		groupPaper.addActor(buttonRightPointsImage);
		groupPaper.addActor(labelFifteen);
		groupPaper.addActor(labelThirty);

		Label durationLabel = new Label(Tools.getString("duration").toUpperCase() + ":", lblStyleDisabled);
		durationLabel.setFontScale(1.3f);
		durationLabel.setPosition(florLabel.getX(), pointsLabel.getY() - (durationLabel.getHeight() * durationLabel.getFontScaleY()) - Tools.getScreenPixels(20));

		Image toggleDays = new Image(AssetsHandler.getInstance().findRegion("base_small"));
		toggleDays.setPosition(toggleFlor.getX(), togglePoints.getY() - toggleDays.getHeight() - Tools.getScreenPixels(15));
		// The frame ignores touches; only the two arrow buttons change the duration.
		toggleDays.setTouchable(Touchable.disabled);

		ImageButton leftArrow = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("left_arrow")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("left_arrow_over")));
		leftArrow.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				doDaysClick(false);
			}
		});
		leftArrow.setPosition(
				toggleDays.getX() + Tools.getScreenPixels(7),
				toggleDays.getY() + Tools.getScreenPixels(5));

		ImageButton rightArrow = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("right_arrow")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("right_arrow_over")));
		rightArrow.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();

				doDaysClick(true);
			}
		});
		rightArrow.setPosition(
				toggleDays.getX() + toggleDays.getWidth()
						- rightArrow.getWidth()
						- Tools.getScreenPixels(7),
				toggleDays.getY() + Tools.getScreenPixels(5));

		mLabelDays = new Label("", lblStyleDisabled);
		mLabelDays.setFontScale(1.3f);
		mLabelDays.setWrap(true);
		mLabelDays.setAlignment(Align.center);
		mLabelDays.setBounds(toggleDays.getX(), toggleDays.getY() + Tools.getScreenPixels(3), toggleDays.getWidth(), toggleDays.getHeight());

		mLabelDays.setTouchable(Touchable.disabled);

		Label labelInDays = new Label(Tools.getString("in_days"), lblStyleDisabled);
		labelInDays.setPosition(toggleDays.getX() + toggleDays.getWidth() + Tools.getScreenPixels(20), toggleDays.getY() + Tools.getScreenPixels(10));

		// Fixed duration choices in days; index order is the order the right arrow steps through.
		mDays = new ArrayList<Integer>();
		mDays.add(1);
		mDays.add(3);
		mDays.add(5);
		mDays.add(10);
		mDays.add(15);
		mDays.add(30);
		// Maps the stored duration to its list position; an unlisted duration such as 7 falls back
		// to index 0, so the label shows 1 while mTourny.duration keeps 7 until an arrow is
		// pressed.
		mDaysIndex = getDaysIndex(mTourny.duration);
		mLabelDays.setText(mDays.get(mDaysIndex) + "");

		groupPaper.addActor(durationLabel);
		groupPaper.addActor(toggleDays);
		groupPaper.addActor(leftArrow);
		groupPaper.addActor(rightArrow);
		groupPaper.addActor(mLabelDays);
		groupPaper.addActor(labelInDays);

		Label descLabel = new Label(Tools.getString("description").toUpperCase() + ":", lblStyleDisabled);
		descLabel.setFontScale(1.3f);
		descLabel.setPosition(florLabel.getX(), durationLabel.getY() - (descLabel.getHeight() * descLabel.getFontScaleY()) - Tools.getScreenPixels(20));

		Image textAreaBackground = new Image(AssetsHandler.getInstance().findRegion("tf_textarea"));
		textAreaBackground.setPosition(descLabel.getX(), descLabel.getY() - textAreaBackground.getHeight() - Tools.getScreenPixels(10));
		textAreaBackground.setTouchable(Touchable.disabled);

		mSuggestDesc = new Label(Tools.getString("tourny_hint_desc"), lblStyleDisabled);
		mSuggestDesc.setWrap(true);
		mSuggestDesc.setAlignment(Align.top | Align.left);
		// The placeholder and the text area below use the same bounds, so the half-faded hint sits
		// exactly where typed text appears.
		mSuggestDesc.setBounds(textAreaBackground.getX() + Tools.getScreenPixels(30), textAreaBackground.getY() - Tools.getScreenPixels(20), textAreaBackground.getWidth() - Tools.getScreenPixels(60), textAreaBackground.getHeight());
		mSuggestDesc.setColor(1f, 1f, 1f, 0f);
		mSuggestDesc.addAction(Actions.alpha(0.5f));
		mSuggestDesc.setTouchable(Touchable.disabled);
		// The placeholder starts hidden only when Tools.isValidString accepts the existing
		// description.
		if (Tools.isValidString(mTourny.description)) {
			mSuggestDesc.setVisible(false);
		}

		textFieldDesc = new TextArea(mTourny.description, style);
		textFieldDesc.setAlignment(Align.top | Align.left);
		textFieldDesc.setBounds(textAreaBackground.getX() + Tools.getScreenPixels(30), textAreaBackground.getY() - Tools.getScreenPixels(20), textAreaBackground.getWidth() - Tools.getScreenPixels(60), textAreaBackground.getHeight() - Tools.getScreenPixels(0));

		// This call replaces the top-left alignment set a few lines above with top only.
		textFieldDesc.setAlignment(Align.top);
		textFieldDesc.setMaxLength(MAX_LENGTH_DESC);
		textFieldDesc.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mSuggestDesc.setVisible(false);
				// Focus is set explicitly so typing goes to the description right after the tap.
				stage.setKeyboardFocus(textFieldDesc);
			}
		});
		textFieldDesc.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char key) {
				// Enter or carriage return sets the platform's enter flag; when it reads back true
				// the platform init() is called, the same call doSearch and the back handling in
				// render make before dropping focus.
				boolean isKeyEnter = key == '\n' || key == '\r';
				ScreenManager.getPlatformUtils().setKeyEnterPressed(isKeyEnter);

				if (ScreenManager.getPlatformUtils().isKeyEnterPressed()) {
					ScreenManager.getPlatformUtils().init();
				}

				if ("".equals(textField.getText())) {
					mSuggestDesc.setVisible(true);
				} else {
					mSuggestDesc.setVisible(false);
				}

				// Unlike the name, the description is stored untrimmed.
				mTourny.description = textField.getText();
			}
		});

		groupPaper.addActor(descLabel);
		groupPaper.addActor(textAreaBackground);
		groupPaper.addActor(textFieldDesc);
		groupPaper.addActor(mSuggestDesc);

		// Each call appends rows to mMainTable below the paper form, in this order: participant
		// strip, search box, then a separator under which loadFriends' thread later adds the
		// friend rows.
		addParticipants();
		addSearch();
		addFriendsList();

		// back button
		ImageButton backImage = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("back")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("back_over")));
		backImage.setPosition(Tools.getScreenPixels(20f),
				Tools.getScreenPixels(50f));
		stage.addActor(backImage);
		// On Android the on-screen back image is hidden; the hardware back key is handled by keyUp
		// and the back flag polled in render.
		if (Tools.isAndroid()) {
			backImage.setVisible(false);
		}
		backImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();

				// Leaving without saving clears the reload flag, whereas a successful submit sets
				// it together with POP_DETAIL_TOURNY_FRIENDS.
				LocalCache.RELOAD_TOURNY_FRIENDS = false;
				ScreenManager.getInstance().popScreen();
			}
		});

		mNotificationsBar = new NotificationsBar(stage);
		mUserInfoModal = new UserInfoModal(stage);
		// Shown immediately and closed by updateViewFriends once the friend rows are built.
		mLoadingModal = new LoadingModal(stage, LoadingModal.Type.MATCHES);
		mLoadingModal.show(Tools.getString("loading"));
	}

	/**
	 * Linear search comparing by value, since the Integer is unboxed for ==; returns the first
	 * match or 0 when the days are not listed. Example: 10 gives index 3.
	 */
	private int getDaysIndex(int days) {
		int index = 0;
		for (Integer day : mDays) {
			if (day == days) {
				return index;
			}
			index++;
		}
		return 0;
	}

	/**
	 * Adds a separator, a caption and a fixed-size box whose inner table scrolls sideways and
	 * holds one avatar per participant; playersTable is kept so updateParticipants can rebuild it.
	 */
	private void addParticipants() {
		Image separator = new Image(AssetsHandler.getInstance().findRegion("tf_separator"));
		separator.setHeight(Tools.getScreenPixels(8));

		mMainTable.add(separator).padBottom(Tools.getScreenPixels(20)).padTop(Tools.getScreenPixels(25));
		mMainTable.row();

		Label labelIntegrants = new Label(Tools.getString("integrants").toUpperCase() + ":", lblStyleEnabled);
		labelIntegrants.setFontScale(1.2f);
		Cell cell = mMainTable.add(labelIntegrants).expandX().left();
		cell.padLeft(Tools.getScreenPixels(55));
		cell.padBottom(Tools.getScreenPixels(10));
		// In landscape this later padLeft replaces the 55 set above, moving the caption further
		// right.
		if (mIsLandscape) {
			cell.padLeft(Tools.getScreenPixels(320));
		}
		mMainTable.row();

		Group playersGroup = new Group();
		Image playersBoxImage = new Image(AssetsHandler.getInstance().findRegion("tf_players_box"));
		playersGroup.setSize(playersBoxImage.getWidth(), playersBoxImage.getHeight());
		playersGroup.addActor(playersBoxImage);

		playersTable = new Table();
		playersTable.align(Align.left);
		playersTable.setWidth(playersGroup.getWidth());
		playersTable.setHeight(playersGroup.getHeight());

		ScrollPane panel = new ScrollPane(playersTable, Tools.getScrollPane());
		// Only horizontal scrolling, with bars always shown, because the avatars are laid out in a
		// single row.
		panel.setScrollingDisabled(false, true);
		panel.setFadeScrollBars(false);
		panel.setBounds(Tools.getScreenPixels(10), -Tools.getScreenPixels(15), playersGroup.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(153));

		playersGroup.addActor(panel);

		updateParticipants();

		mMainTable.add(playersGroup).padBottom(Tools.getScreenPixels(30));
		mMainTable.row();
	}

	/**
	 * Clears and rebuilds every avatar from mParticipants on each add or remove, so the strip
	 * always follows the list's order; each listener captures its own user.
	 */
	private void updateParticipants() {
		playersTable.clear();

		for (int i=0; i<mParticipants.size; i++) {
			final User user = mParticipants.get(i);

			final ImageButton avatar = new ImageButton(new TextureRegionDrawable(
					AssetsHandler.getInstance().findRegion("tf_avatar_frame_offline")),
					new TextureRegionDrawable(AssetsHandler.getInstance()
							.findRegion("tf_avatar_frame_over")));
			avatar.setTransform(true);
			avatar.setScale(1.25f);
			avatar.setY(Tools.getScreenPixels(2));
			avatar.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Tapping an avatar: the admin cannot be removed, and old-version users only
					// get a notice. Otherwise doRemoveUser runs, which may refuse for users with
					// matches, and when a friend row with that email exists the tap also goes
					// through doFriendListClick for that user.
					if (user.admin) {
						return;
					}

					if (hasUserOldVersion(user)) {
						return;
					}

					doRemoveUser(user);
					user.checked = false;

					Tools.playGenericClick();
					if (stage.getRoot().findActor("check_" + user.profile.emailId) != null) {
						doFriendListClick(user);
					}
				}
			});

			Image avatarImage = new Image(Tools.getAvatarRegion(user.profile));
			avatarImage.setSize(Tools.getScreenPixels(107), Tools.getScreenPixels(107));
			avatarImage.setTouchable(Touchable.disabled);

			// Centres the 107-sized portrait on the frame using the frame's scaled size, because
			// setScale(1.25f) leaves the actor's width and height unchanged.
			avatarImage.setPosition(
					avatar.getX()
							+ ((avatar.getWidth() * avatar.getScaleX()) / 2f)
							- (avatarImage.getWidth() / 2f), avatar.getY()
							+ ((avatar.getHeight() * avatar.getScaleY()) / 2f)
							- (avatarImage.getHeight() / 2f));

			// Facebook users get their picture loaded through the shared image cache; others keep
			// the region from getAvatarRegion.
			if (user.profile.hasFacebook()) {
				Tools.loadFacebookImage(user.profile.facebookId, avatarImage,
						LocalCache.imagesCache);
			}

			Image imageRemove = new Image(AssetsHandler.getInstance().findRegion("tf_remove"));
			imageRemove.setTouchable(Touchable.disabled);
			imageRemove.setPosition(
					(avatar.getWidth() * avatar.getScaleX()) - imageRemove.getWidth() + Tools.getScreenPixels(5),
					(avatar.getHeight() * avatar.getScaleY()) - imageRemove.getHeight() + Tools.getScreenPixels(5));

			Image imageBottom = new Image(AssetsHandler.getInstance().findRegion("tf_bottom_frame"));
			imageBottom.setTouchable(Touchable.disabled);
			imageBottom.setPosition(
					(avatar.getWidth() * avatar.getScaleX()) / 2f - imageBottom.getWidth() / 2f, 0);

			Label labelName = new Label(user.profile.getFirstName(), lblStyleRegular);
			labelName.setFontScale(0.6f);
			labelName.setEllipsis(true);
			labelName.setAlignment(Align.center);
			labelName.setBounds(imageBottom.getX() + Tools.getScreenPixels(5), imageBottom.getY() + Tools.getScreenPixels(1), imageBottom.getWidth() - Tools.getScreenPixels(10), imageBottom.getHeight());

			Group g = new Group();
			g.setSize(avatar.getWidth(), avatar.getHeight());
			g.addActor(avatarImage);
			g.addActor(avatar);
			g.addActor(imageRemove);
			g.addActor(imageBottom);
			g.addActor(labelName);

			// The admin gets a badge, no remove icon and a frame that ignores touches.
			if (user.admin) {
				Image adminImage = new Image(AssetsHandler.getInstance().findRegion("tf_admin"));
				adminImage.setPosition(Tools.getScreenPixels(12), (avatar.getHeight() * avatar.getScaleY()) - adminImage.getHeight() - Tools.getScreenPixels(4));
				g.addActor(adminImage);

				imageRemove.setVisible(false);
				avatar.setTouchable(Touchable.disabled);
			}

			Cell c = playersTable.add(g);
			c.expandY();
			c.center();
			c.padRight(Tools.getScreenPixels(35));
		}
	}

	/**
	 * A placeholder label sits over the search field until the field is tapped; the button passes
	 * the raw field text to doSearch with old-email redirection enabled.
	 */
	private void addSearch() {
		Image separator = new Image(AssetsHandler.getInstance().findRegion("tf_separator"));
		separator.setHeight(Tools.getScreenPixels(8));

		mMainTable.add(separator).padTop(Tools.getScreenPixels(5));
		mMainTable.row();

		BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone");
		LabelStyle labelStyle = new LabelStyle(font, new Color(112f/255f, 112f/255f, 112f/255f, 1));
		Group groupSearchInput = new Group();

		TextureAtlas.AtlasRegion inputImageRegion = AssetsHandler.getInstance().findRegion("input_search");
		Image searchImage = new Image(inputImageRegion);
		searchImage.setX(Tools.getScreenPixels(70));

		groupSearchInput.setSize(stage.getWidth(), inputImageRegion.getRegionHeight());

		mSearchString = new Label(Tools.getString("type_email") + "...", labelStyle);
		mSearchString.setPosition(searchImage.getX() + Tools.getScreenPixels(20), searchImage.getY() + searchImage.getHeight()/2 - mSearchString.getHeight()/2);
		mSearchString.setTouchable(Touchable.disabled);

		TextFieldStyle textfieldStyle = new TextFieldStyle();
		textfieldStyle.font = font;
		textfieldStyle.fontColor = Color.WHITE;
		textfieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));

		float width = inputImageRegion.getRegionWidth();
		float height = inputImageRegion.getRegionHeight();
		// Search textfield
		mTextFieldSearch = new TextField("", textfieldStyle);
		mTextFieldSearch.setName("search_input");
		mTextFieldSearch.setWidth(width - Tools.getScreenPixels(40));
		mTextFieldSearch.setHeight(height);
		mTextFieldSearch.setPosition(searchImage.getX() + Tools.getScreenPixels(20), searchImage.getY());
		mTextFieldSearch.setMaxLength(MAX_LENGTH);
		mTextFieldSearch.addListener(new ClickListener () {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				mSearchString.setVisible(false);
			}
		});
		// Typing does nothing here; only a tap hides the placeholder, and closing the user modal
		// shows it again.
		mTextFieldSearch.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char key) {
			}
		});

		TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
		textButtonStyle.up = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("button_search"));
		textButtonStyle.down = new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("button_search_over"));
		textButtonStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");

		final TextButton searchButton = new TextButton(Tools.getString("search").toUpperCase(), textButtonStyle);
		searchButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				String searchString = mTextFieldSearch.getText();

				doSearch(searchString, true);
			}
		});
		searchButton.setPosition(searchImage.getX() + searchImage.getWidth() + Tools.getScreenPixels(20), searchImage.getY() + searchImage.getHeight()/2 - searchButton.getHeight()/2);

		groupSearchInput.addActor(searchImage);
		groupSearchInput.addActor(mSearchString);
		groupSearchInput.addActor(mTextFieldSearch);
		groupSearchInput.addActor(searchButton);

		Cell cell = mMainTable.add(groupSearchInput);
		cell.padBottom(Tools.getScreenPixels(20)).padTop(Tools.getScreenPixels(25));
		// In landscape the whole search group is shifted right by a fixed left padding.
		if (mIsLandscape) {
			cell.padLeft(Tools.getScreenPixels(500));
		}

		mMainTable.row();
	}

	private void addFriendsList() {
		Image separator = new Image(AssetsHandler.getInstance().findRegion("tf_separator"));
		separator.setHeight(Tools.getScreenPixels(8));

		mMainTable.add(separator).padBottom(Tools.getScreenPixels(40)).padTop(Tools.getScreenPixels(5));
		mMainTable.row();

		// Created here so loadFriends can clear and fill it; the rows themselves are added later
		// by updateViewFriends.
		mFriends = new ArrayList<User>();

		loadFriends();
	}

	/**
	 * Loads friends off the render thread: server friends first; for Facebook profiles, Facebook
	 * friends are then marked facebookFriend, sorted, appended after them and also stored in
	 * LocalCache.friends. updateViewFriends runs from whichever branch finishes, the plain one or
	 * the Facebook callback.
	 */
	protected void loadFriends() {
		mFriends.clear();

		Thread thread = new Thread() {
			public void run() {
				// Get friends from server
				LogUtil.i("Loading friends...");
				ArrayList<User> friends = JedisService.getOrderedFriends("friends_" + mProfile.emailId);
				mFriends.addAll(friends);

				if (!mProfile.hasFacebook()) {
					LogUtil.i("Done! Updating view now...");
					updateViewFriends();

					return;
				}

				// Get facebook friends
				Tools.getFacebookFriends(new Callback<Object>() {
					@Override
					public void onCallback(Object data) {
						@SuppressWarnings("unchecked")
						ArrayList<User> friends = (ArrayList<User>) data;

						for (User user : friends) {
							user.facebookFriend = true;
						}

						Collections.sort(friends);

						mFriends.addAll(friends);
						LocalCache.friends = mFriends;

						updateViewFriends();
					}
				});

			}
		};
		thread.start();
	}

	/**
	 * Posts to the render thread so rows are created there rather than on the loader thread. After
	 * building the rows and closing the modal, each current member is reselected: checked is
	 * reset, then the member is added either directly or through doFriendListClick, which ticks
	 * its row or, when there is no row, just adds it.
	 */
	private void updateViewFriends() {
		//Update UI thread, add friends one by one
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				for (User friend : mFriends) {
					addFriendRow(friend);
				}

				mLoadingModal.close();

				// Example in create mode: mTourny.users holds only the admin; when no row is named
				// for the admin's email, doFriendListClick falls through to doAddUser and the
				// strip shows just the admin.
				for (User user : mTourny.users) {
					user.checked = false;
					// Members below the version gate of doFriendListClick are kept and added directly.
					if ((user.profile.isIOS() && user.profile.version < 6000) || (!user.profile.isIOS() && user.profile.version < 340)) {
						// Both the drawable and the Boolean user object are set, because
						// doFriendListClick reads the user object, not the image, as the checked
						// state.
						Image imageCheck = (Image) stage.getRoot().findActor("check_" + user.profile.emailId);
						if (imageCheck != null) {
							imageCheck.setDrawable(new TextureRegionDrawable(AssetsHandler
									.getInstance().findRegion("tf_checkbox_on")));
							imageCheck.setUserObject(true);
						}
						doAddUser(user);
						continue;
					}
					doFriendListClick(user);
				}
			}

		});
	}

	/**
	 * Builds one friend row and appends it to mMainTable, skipping users without a profile. The
	 * checkbox is named "check_" plus the email id, which is how doFriendListClick,
	 * updateViewFriends and the avatar strip find a user's row, and its Boolean user object holds
	 * the checked state.
	 */
	private void addFriendRow(final User user) {
		if (user.profile == null) {
			return;
		}

		ImageButton friendBar = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("tf_friend_bar")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("tf_friend_bar_over")));

		//create avatar
		final ImageButton avatar = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.getInstance().findRegion("tf_avatar_frame_offline")),
				new TextureRegionDrawable(AssetsHandler.getInstance()
						.findRegion("tf_avatar_frame_over")));
		avatar.setTransform(true);
		avatar.setTouchable(Touchable.disabled);
		avatar.setScale(0.8f);
		// Scaled to 0.8 and vertically centred on the bar using the scaled height.
		avatar.setPosition(-Tools.getScreenPixels(4), (friendBar.getHeight()/2f) - ((avatar.getHeight() * avatar.getScaleY())/2f));

		Image avatarImage = new Image(Tools.getAvatarRegion(user.profile));
		avatarImage.setSize(Tools.getScreenPixels(69), Tools.getScreenPixels(69));
		avatarImage.setTouchable(Touchable.disabled);

		avatarImage.setPosition(
				avatar.getX()
						+ ((avatar.getWidth() * avatar.getScaleX())/ 2f)
						- (avatarImage.getWidth() / 2f), avatar.getY()
						+ ((avatar.getHeight() * avatar.getScaleY()) / 2f)
						- (avatarImage.getHeight() / 2f));

		// Name
		Label labelName = new Label(user.profile.name, lblStyleEnabled);
		labelName.setPosition(avatar.getX() + (avatar.getWidth() * avatar.getScaleX()) + Tools.getScreenPixels(20), (friendBar.getHeight()/2f) - labelName.getHeight()/2);
		labelName.setTouchable(Touchable.disabled);

		Image imageBox = new Image(AssetsHandler.getInstance().findRegion("tf_checkbox_off"));
		// The checkbox sits 18 to the right of the bar, outside it, which is why the group width
		// adds the checkbox width plus 18.
		imageBox.setPosition(friendBar.getX() + friendBar.getWidth() + Tools.getScreenPixels(18), 0);
		imageBox.setName("check_" + user.profile.emailId);
		if (user.checked) {
			imageBox.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_checkbox_on")));
		}
		imageBox.setUserObject(user.checked);

		// add click event
		ClickListener listener = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {

				if (hasUserOldVersion(user)) {
					return;
				}

				Tools.playGenericClick();
				doFriendListClick(user);
			}
		};

		imageBox.addListener(listener);
		friendBar.addListener(listener);

		// Update FB image
		Group g = new Group() {
			private int counter;
			private boolean updated;
			private boolean cached;

			@Override
			public void act(float delta) {
				super.act(delta);

				FacebookData data = (FacebookData) this.getUserObject();

				// Verify if must be updated
				float x = this.getWidth()/2;
				// Builds the test point from half the row width and the sum of the table's and the
				// row's Y plus half the row height.
				float y = this.getParent().getY() + this.getY() + this.getHeight()/2;
				// Tests that point against the stage camera's frustum to decide whether this frame
				// counts as visible.
				boolean render = this.getStage().getCamera().frustum.pointInFrustum(x, y, 0);

				try {
					// queue the image only after it has been visible for some frames
					if (render && data != null && mRunThread
							&& data.user.profile.hasFacebook() && !updated) {
						counter++;
						if (counter >= 50) {
							updated = true;
							facebookQueue.add(data);
						}
					}

					// verify is already cached
					if (LocalCache.imagesCache != null
							&& data.user != null
							&& data.user.profile != null
							&& data.user.profile.facebookId != null
							&& LocalCache.imagesCache
									.containsKey(data.user.profile.facebookId)
							&& !cached) {
						Tools.loadFacebookImage(data.user.profile.facebookId,
								data.image, LocalCache.imagesCache);
						cached = true;
					}

				} catch (Exception e) {
					LogUtil.e(e);
					LogUtil.e("List: " + facebookQueue);
				}
			}

		};
		// Pairs the user with the portrait Image that the worker or the cache branch above fills.
		FacebookData data = new FacebookData(user, avatarImage);
		// Height is 80% of the bar's; width covers the bar, the 18 gap and the checkbox.
		g.setSize(friendBar.getWidth() + imageBox.getWidth() + Tools.getScreenPixels(18), friendBar.getHeight() * 0.8f);
		g.setUserObject(data);

		g.addActor(friendBar);
		g.addActor(avatarImage);
		g.addActor(avatar);
		g.addActor(labelName);
		g.addActor(imageBox);

		mMainTable.add(g).padBottom(Tools.getScreenPixels(40));
		mMainTable.row();

	}

	/**
	 * Toggles a user's selection through the row checkbox found by email. Below the stricter
	 * version gate, iOS under 6000 or others under 340, it only shows a notice. With no row it
	 * just adds the user. Otherwise the Boolean user object decides: true unticks and calls
	 * doRemoveUser, false ticks and calls doAddUser.
	 */
	protected void doFriendListClick(User user) {

		// Minimun version options
		if ((user.profile.isIOS() && user.profile.version < 6000) || (!user.profile.isIOS() && user.profile.version < 340)) {
			String msg = Tools.getString("friend_tourny_old_version", user.profile.getFirstName());
			mNotificationsBar.show(msg);
			return;
		}

		// Validate if is checked already
		Image imageCheck = (Image) stage.getRoot().findActor(
				"check_" + user.profile.emailId);

		if (imageCheck == null) {
			doAddUser(user);
			return;
		}

		// addFriendRow stores user.checked here when the row is created, and every later toggle
		// writes a Boolean back.
		boolean isChecked = (Boolean) imageCheck.getUserObject();
		if (isChecked) {
			// uncheck it
			imageCheck.setUserObject(false);
			imageCheck.setDrawable(new TextureRegionDrawable(AssetsHandler
					.getInstance().findRegion("tf_checkbox_off")));

			// Do delete friend
			doRemoveUser(user);
		} else {
			// check it
			imageCheck.setDrawable(new TextureRegionDrawable(AssetsHandler
					.getInstance().findRegion("tf_checkbox_on")));
			imageCheck.setUserObject(true);

			// Do add friend
			doAddUser(user);
		}
	}

	/**
	 * Looser gate used by tap handlers: iOS below 5500 or other platforms below 305 show a notice
	 * and return true. An iOS user at 5800 passes here but is still refused by doFriendListClick's
	 * 6000 gate.
	 */
	private boolean hasUserOldVersion(User user) {
		//iOS
		if (user.profile.isIOS() && user.profile.version < 5500) {
			String msg = Tools.getString("friend_tourny_old_version", user.profile.getFirstName());
			mNotificationsBar.show(msg);

			return true;
			//Android
		} else if (user.profile.version < 305
				&& !user.profile.isIOS()) {
			String msg = Tools.getString("friend_tourny_old_version", user.profile.getFirstName());
			mNotificationsBar.show(msg);

			return true;
		}

		return false;
	}

	/**
	 * Appends without checking for duplicates, then rebuilds the whole avatar strip.
	 */
	protected void doAddUser(User user) {
		mParticipants.add(user);
		updateParticipants();
	}

	/**
	 * Refuses with a notice when the tournament already has matches for this email. Otherwise
	 * removes the first participant with the same email id, comparing by email because the strip,
	 * the friend rows and the tournament can hold different User objects for one person; with no
	 * match the strip is only rebuilt.
	 */
	protected void doRemoveUser(User user) {
		int id = -1;

		// Verify if he has matches
		if (mTourny.getUserMatches(user.profile.emailId).size() > 0) {
			String msg = Tools.getString("cannot_remove_user");
			mNotificationsBar.show(msg);

			return;
		}

		LogUtil.i("doRemoveUser: " + user);

		int index = 0;
		for (User participant : mParticipants) {
			if (participant.profile.emailId.equals(user.profile.emailId)) {
				id = index;
				break;
			}
			index++;
		}

		LogUtil.i("mParticipants before remove: " + mParticipants);

		user.id = -10;
		if (id >= 0) {
			mParticipants.removeIndex(id);
		}
		updateParticipants();

		LogUtil.i("mParticipants after remove: " + mParticipants);
	}

	/**
	 * Looks up a profile by exact email on a worker thread. An empty string shows a validation
	 * notice. Null ends silently.
	 */
	protected void doSearch(final String searchString, final boolean checkNewEmail) {
		if ("".equals(searchString)) {
			String msg = Tools.getString("field_validation_blank");
			mNotificationsBar.show(msg);

			return;
		}

		// This null check runs after the empty check.
		if (searchString == null) {
			return;
		}

		// Hide keyboard
		ScreenManager.getPlatformUtils().init();
		Gdx.input.setOnscreenKeyboardVisible(false);
		stage.setKeyboardFocus(null);

		// Check if already friend
		User friend = validateActualFriends(searchString);
		if (friend != null) {
			String msg = Tools.getString("user_is_already_friend", friend.profile.getFirstName());
			mNotificationsBar.show(msg);

			return;
		}

		// Do search
		mLoadingModal.show(Tools.getString("searching"));

		Thread t = new Thread() {
			public void run() {
				// Runs on the worker; a null result means no profile is stored under that email.
				final String value = JedisService.getProfile(searchString);

				if (value == null) {
					// Check the old e-mail
					if (checkNewEmail) {
						final String newEmail = JedisService.hget("new_old_emails", searchString);
						if (newEmail != null) {
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									mLoadingModal.close();
									doSearch(newEmail, false);
								}
							});

							return;
						}
					}
				} else {
					// The profile is parsed on the worker, and the avatar load into the user-info
					// modal's image starts before the modal is shown.
					mSearchedUser = new User();
					mSearchedUser.profile = Profile.toProfile(value);

					if (mSearchedUser.profile.hasFacebook()) {
						Tools.loadFacebookImage(mSearchedUser.profile.facebookId, mUserInfoModal.mImageAvatar, LocalCache.imagesCache);
					}
				}

				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mLoadingModal.close();

						if (value == null) {
							String msg = LanguagesManager.getInstance().getString("no_user_found");
							mNotificationsBar.show(msg);
						} else {
							// Check for himself
							if (mSearchedUser.profile.emailId.equals(mProfile.emailId)) {
								String msg = LanguagesManager.getInstance().getString("cannot_add_yourself");
								mNotificationsBar.show(msg);

								return;
							}

							// Both callbacks close the modal and reset the search box and its
							// placeholder; only the positive one calls addFriend, which reads
							// mSearchedUser.
							mUserInfoModal.positiveCallback = new Callback<Object>() {
								@Override
								public void onCallback(Object data) {
									mUserInfoModal.close();
									mTextFieldSearch.setText("");
									mSearchString.setVisible(true);

									addFriend();
								}
							};

							mUserInfoModal.negativeCallback = new Callback<Object>() {
								@Override
								public void onCallback(Object data) {
									mUserInfoModal.close();
									mTextFieldSearch.setText("");
									mSearchString.setVisible(true);
								}
							};

							mUserInfoModal.show(mSearchedUser, Tools.getString("add"), Tools.getString("cancel"), true, false, LocalCache.imagesCache);
						}
					}
				});
			};
		};
		t.start();
	}


	/**
	 * Saves the friendship on a worker and marks the user checked, so addFriendRow draws a ticked
	 * box with a true user object; then, on the render thread, appends the row, adds the user to
	 * the participants and scrolls to the bottom. validate runs first so the scroll percentage
	 * uses the height including the new row.
	 */
	private void addFriend() {
		mLoadingModal.show(Tools.getString("loading"));

		Thread t = new Thread() {
			public void run() {
				JedisService.addFriend(mProfile.emailId, mSearchedUser.profile.emailId);
				mSearchedUser.checked = true;

				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						addFriendRow(mSearchedUser);
						doAddUser(mSearchedUser);

						mLoadingModal.close();

						mPanel.validate();
						mPanel.setScrollPercentY(1);
					}
				});
			};
		};
		t.start();
	}

	/**
	 * Linear scan of mFriends by exact email; returns the first match, or null when none.
	 */
	private User validateActualFriends(String email) {
		for (User user : mFriends) {
			if (user.profile.emailId.equals(email))
				return user;
		}

		return null;
	}

	/**
	 * Starts a new image worker and makes it the current one. The worker polls one FacebookData
	 * every 100 ms and loads that picture through the shared cache, only sleeping when the queue
	 * is empty. It ends when mRunThread is cleared or when a later call replaces
	 * mFacebookImagesThread.
	 */
	private void processFacebookImages() {
		mRunThread = true;
		mFacebookImagesThread = new Thread() {
			public void run() {
				LogUtil.i("Processing fb images..");
				while (mRunThread && mFacebookImagesThread == this) {
					try {
						FacebookData data = facebookQueue.poll();

						if (data != null) {
							Tools.loadFacebookImage(data.user.profile.facebookId, data.image, LocalCache.imagesCache);
						}

						// Exceptions from a load or from the sleep are swallowed, so one failure
						// does not end the loop.
						Thread.sleep(100);
					} catch (Exception ex) {
					}
				}
				LogUtil.i("Fb thread stopped.");
			};
		};
		mFacebookImagesThread.start();

	}

	/**
	 * Steps through mDays with wraparound and writes the chosen value to both the label and
	 * mTourny.duration. Example: from index 5 (30) right goes to 0 (1); from 0 left goes to 5
	 * (30).
	 */
	protected void doDaysClick(boolean isRight) {
		if (isRight) {
			// The >= test also sends an out-of-range index back to 0.
			if (mDaysIndex == mDays.size() - 1 || mDaysIndex >= mDays.size()) {
				mDaysIndex = 0;
			} else {
				mDaysIndex++;
			}
		} else {
			if (mDaysIndex == 0) {
				mDaysIndex = mDays.size() - 1;
			} else {
				mDaysIndex--;
			}
		}

		Integer days = mDays.get(mDaysIndex);
		mLabelDays.setText(days + "");
		mTourny.duration = days;
	}

	/**
	 * Validates, copies the selection into the tournament, then saves it on a worker. A trimmed
	 * name shorter than 4 such as "abc", fewer than 3 participants, or more than 99 each show a
	 * notice and stop with nothing saved. Only after these checks is mTourny.users replaced by
	 * mParticipants, in strip order.
	 */
	public void doCreateTourny() {
		// Validate name
		if (mTourny.name.length() < MIN_NAME_LENGTH) {
			String msg = Tools.getString("nt_name_min", MIN_NAME_LENGTH);
			mNotificationsBar.show(msg);

			return;
		}

		// Validate at least two players
		LogUtil.i("PARTICIPANTS: " + mParticipants);
		// Example: the admin plus one invited friend gives size 2, which is refused.
		if (mParticipants.size < MIN_PLAYERS_LENGTH) {
			String msg = Tools.getString("nt_players_min", 2);
			mNotificationsBar.show(msg);

			return;
		}

		// Validate maximum players
		if (mParticipants.size > MAX_PLAYERS_LENGTH) {
			String msg = Tools.getString("nt_players_max", 3);
			mNotificationsBar.show(msg);

			return;
		}

		mTourny.users.clear();
		for (User u : mParticipants) {
			mTourny.users.add(u);
		}

		// Show loading modal
		mLoadingModal.show(Tools.getString("loading"));

		Thread t = new Thread() {
			public void run() {
				// Create or update tourny
				boolean result;
				// Create mode saves, then sends the push notifications on the same worker whatever
				// the save returned; update mode passes whether the duration differs from the one
				// at entry and records a tracking event.
				if (mCreate) {
					result = JedisService.createFriendsTourny(mTourny);

					// Send GCM notification messages
					sendNotificationMessages();

				} else {
					// Check if update matches
					boolean hasChanged = mPrevDays != mTourny.duration;

					result = JedisService.updateFriendsTourny(mTourny, hasChanged);

					ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.FRIENDS_TOURNY.toString(), "CREATE_TOURNY", "");
				}

				// Copied into a final local so the posted runnable can read it; the modal is
				// closed on the render thread before either outcome.
				final boolean success = result;
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						mLoadingModal.close();

						// Success sets both LocalCache flags and pops this screen; failure keeps
						// the form with its entries and shows a generic error.
						if (success) {
							LocalCache.RELOAD_TOURNY_FRIENDS = true;
							LocalCache.POP_DETAIL_TOURNY_FRIENDS = true;
							ScreenManager.getInstance().popScreen();
						} else {
							String msg = Tools.getString("generic_error");
							mNotificationsBar.show(msg);
						}
					}
				});
			};
		};
		t.start();
	}

	/**
	 * Messages every member other than the creator whose profile is not iOS, passing the
	 * tournament key; iOS members get nothing here. An exception ends the loop for all remaining
	 * members and is only logged.
	 */
	protected void sendNotificationMessages() {
		try {
			for (User user : mTourny.users) {
				if (!user.profile.emailId.equals(mProfile.emailId)
						&& !user.profile.isIOS()) {
					LogUtil.i("Sending notif to: " + user.profile.emailId);

					String title = Tools.getString("notif_new_tourny_title");
					String body = Tools.getString("notif_new_tourny_body", mProfile.name);
					Tools.sendGcmMessage("open_fl",
							user.profile.registrationId, mProfile.emailId,
							user.profile.emailId, title, body, mTourny.getKey());
				}
			}
		} catch (Exception ex) {
			LogUtil.e(ex);
		}
	}

	/**
	 * Each frame clears, steps and draws the stage, lets BaseScreen render, then handles a pending
	 * platform back press and the notification check.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		stage.act(delta);
		stage.draw();

		super.render(delta);

		// Back key handling: drop focus and restore hints
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			LogUtil.i("Back is pressed!");
			ScreenManager.getPlatformUtils().init();
			stage.setKeyboardFocus(null);

			if (mSearchString.getText().equals("")) {
				mSuggestDesc.setVisible(true);
			}

			if (textFieldDesc.getText().equals("")) {
				mSuggestDesc.setVisible(true);
			}

			if (textFieldName.getText().equals("")) {
				hintLabel.setVisible(true);
			}
		}

		checkNotificactions(delta);
	}

	/**
	 * BACK first hides a visible friend request modal found by name; otherwise it leaves without
	 * saving and clears the reload flag. Returns true in both cases, so the key stops here.
	 */
	@Override
	public boolean keyUp(int keycode) {
		if (keycode == Input.Keys.BACK) {
			// Clear receive modal
			Actor actor = stage.getRoot().findActor("friend_request_modal");
			if (actor != null && actor.isVisible()) {
				actor.setVisible(false);

				return true;
			}

			LocalCache.RELOAD_TOURNY_FRIENDS = false;
			ScreenManager.getInstance().popScreen();

			return true;
		}
		return false;
	}

	/**
	 * The remaining InputProcessor callbacks return false, so those events are left unhandled by
	 * this screen.
	 */
	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amount) {
		return false;
	}

	/**
	 * Empty: the layout is computed once in the constructor and is not redone on resize.
	 */
	@Override
	public void resize(int width, int height) {
	}

	/**
	 * Puts the stage ahead of this screen for input and starts the image worker before
	 * BaseScreen's show.
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(stage, this));

		processFacebookImages();

		super.show();
	}

	/**
	 * Only stops the image worker; the stage and the queued requests stay, and a later show starts
	 * a new worker over the same queue.
	 */
	@Override
	public void hide() {
		mRunThread = false;
	}

	/**
	 * Stops the image worker through the run flag; resume starts a new one.
	 */
	@Override
	public void pause() {
		mRunThread = false;
		super.pause();
	}

	@Override
	public void resume() {
		super.resume();

		processFacebookImages();
	}

	/**
	 * Releases only the stage; the image worker is stopped through mRunThread by hide or pause,
	 * not here.
	 */
	@Override
	public void dispose() {
		stage.dispose();
	}

	@Override
	public void processNewScreen() {
	}

	/**
	 * The friend request callbacks delegate to Tools with this screen's stage; only the tournament
	 * request variant also receives the loading modal.
	 */
	@Override
	public void showFriendRequest(Profile profile) {
		Tools.showFriendRequestModal(this, stage, null, profile);
	}

	@Override
	public void showTournyFriendRequest(Profile profile) {
		Tools.showTournyFriendRequestModal(this, stage, mLoadingModal, profile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(stage, profile);
	}

}
