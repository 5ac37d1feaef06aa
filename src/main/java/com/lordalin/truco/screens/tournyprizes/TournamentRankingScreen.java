/*
 * Builds a scene2d screen for a prize tournament's ranking. A fixed box at the bottom shows the
 * tournament name and the player's rank and points, and a vertically scrolling table above it
 * holds one row per ranking entry. The constructor lays out every actor once. show() installs
 * input and calls getList(), which fetches data on a background thread and passes the results to
 * the render thread through postRunnable, where the labels are filled and setupRows() rebuilds the
 * table. mTournys, mUserRank and mPts are written by that thread and read in the posted runnable.
 */
package com.lordalin.truco.screens.tournyprizes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.PrizeTourny;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.LoadingModal.Type;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class TournamentRankingScreen extends BaseScreen implements
		InputProcessor {

	private Stage mStage;
	private boolean mIsLandscape;
	private BitmapFont mBmpFont;
	private Profile mProfile;

	private Label.LabelStyle mLblStyleOrange;
	private LoadingModal mLoadingModal;
	private UserInfoModal mUserInfoModal;

	private TextButton mButtonPlayImage;
	private Group mGroupBottomBox;
	private Image mImageAvatar;
	private Label mRankingLabel;
	private Label mPtsLabelDyn;

	/**
	 * Bottom edge of the scroll pane: the top of the bottom box.
	 */
	private float mInitPaneY;
	/**
	 * Used as the pane's height, not a y coordinate: the space from mInitPaneY up to the play
	 * button or the stage top, less 10 screen pixels.
	 */
	private float mFinalPaneY;
	private ScrollPane mPanel;
	private Table mTable;
	/**
	 * Replaced on each getList() call and read by setupRows() to build one row per entry, in list
	 * order.
	 */
	protected ArrayList<PrizeTourny> mTournys;
	private Queue<FacebookData> facebookQueue;
	/**
	 * One-based rank shown in the bottom box, or -1 if the rank query failed.
	 */
	private Long mUserRank;
	private double mPts;
	private PrizeTourny mTourny;

	public TournamentRankingScreen(PrizeTourny tourny) {
		mTourny = tourny;
		mIsLandscape = Tools.isLandscape();
		mProfile = Profile.getProfile();

		mStage = new SingleTouchStage(Tools.getViewport());
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");

		facebookQueue = new LinkedList<FacebookData>();

		mLblStyleOrange = new LabelStyle(mBmpFont, new Color(0xdc6f22ff));

		BitmapFont buttonFont = AssetsHandler.getInstance().findBitmapFont(
				"button_font");
		buttonFont.getData().ascent = Tools.isHighDensity() ? 3f : -1f;
		if (Tools.isLowDensity())
			buttonFont.getData().ascent = 0f;

		TextButtonStyle textButtonStyle = new TextButtonStyle();
		textButtonStyle.up = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("small_button"));
		textButtonStyle.down = new TextureRegionDrawable(AssetsHandler
				.getInstance().findRegion("small_button_over"));
		textButtonStyle.font = buttonFont;

		mButtonPlayImage = new TextButton(Tools.getString("play"),
				textButtonStyle);
		// The button's bottom edge sits at the stage height. In portrait this y is also the upper
		// limit used for the pane height further down.
		mButtonPlayImage.setPosition(
				mStage.getWidth() / 2 - mButtonPlayImage.getWidth() / 2,
				mStage.getHeight());

		mButtonPlayImage.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
			}
		});

		if (mIsLandscape) {
		}

		Tools.addBaseBackground(mStage);
		mStage.addActor(mButtonPlayImage);

		/**
		 * Group that contains the avatar and the ranking info box
		 */
		Image bottomBoxImage = new Image(AssetsHandler.getInstance()
				.findRegion("big_box"));
		// The group's width and height below use the same 1.074 and 1.15 factors, so the group
		// encloses the scaled box image.
		bottomBoxImage.setScaleY(1.15f);
		bottomBoxImage.setScaleX(1.074f);
		mGroupBottomBox = new Group();
		mGroupBottomBox.setWidth(bottomBoxImage.getWidth() * 1.074f);
		mGroupBottomBox.setHeight(bottomBoxImage.getHeight() * 1.15f);
		// Centres the scaled box horizontally, then shifts it 5.5 screen pixels left; landscape
		// overrides this x just below.
		mGroupBottomBox.setPosition(
				(mStage.getWidth() - bottomBoxImage.getWidth() * 1.074f) / 2
						- Tools.getScreenPixels(5.5f), 0);

		if (mIsLandscape) {
			mGroupBottomBox.setX(Tools.getScreenPixels(20));
		}

		/* AVATAR UI ============================================== */

		Image avatarFrameImage = new Image(
				AssetsHandler.getInstance().findRegion("picture_frame_square"));
		avatarFrameImage.setRotation(-3.5f);
		avatarFrameImage.setScale(0.83f);
		avatarFrameImage.setPosition(0, Tools.getScreenPixels(8));

		// Starts with the profile's local avatar region; for Facebook profiles the next call loads
		// a picture into the same Image.
		mImageAvatar = new Image(Tools.getAvatarRegion(mProfile));
		mImageAvatar.setScale(0.7f);
		mImageAvatar
				.setPosition(avatarFrameImage.getX()
						+ Tools.getScreenPixels(10), avatarFrameImage.getY());

		if (mProfile.hasFacebook()) {
			Tools.loadUserAvatarFromFacebook(mImageAvatar);
		}

		BitmapFont infoFont = AssetsHandler.getInstance().findBitmapFont(
				"yanone");

		Label.LabelStyle mLblNameStyleWhite = new LabelStyle(infoFont,
				Color.WHITE);
		Label.LabelStyle mLblStyleGold = new LabelStyle(infoFont, new Color(
				0xbfc671ff));

		// Shows the tournament name in gold at the top of the box, in the place a user name would
		// take.
		Label userNameLabel = new Label(mTourny.name, mLblStyleGold);

		// RANKING ==============================================
		// Caption ---
		Label gamesWonLabel = new Label(Tools.getString("ranking_short") + ":",
				mLblNameStyleWhite);
		// Placed to the right of the avatar's scaled width, 20 screen pixels above the box's
		// bottom edge. The rank and points labels are chained off this position.
		gamesWonLabel
				.setPosition(
						mImageAvatar.getX() + mImageAvatar.getWidth()
								* mImageAvatar.getScaleX()
								+ Tools.getScreenPixels(50), mGroupBottomBox
								.getY() + Tools.getScreenPixels(20));

		userNameLabel.setPosition(gamesWonLabel.getX(),
				mGroupBottomBox.getY() + mGroupBottomBox.getHeight()
						- userNameLabel.getHeight()
						- Tools.getScreenPixels(15));
		userNameLabel.setWidth(Tools.getScreenPixels(400));
		if (Tools.isLowDensity())
			userNameLabel.setY(userNameLabel.getY() + Tools.getScreenPixels(10));

		// Dynamic text
		mRankingLabel = new Label("-", mLblStyleGold);
		mRankingLabel.setPosition(gamesWonLabel.getX()
				+ gamesWonLabel.getWidth() + Tools.getScreenPixels(8),
				gamesWonLabel.getY());
		mRankingLabel.setWidth(Tools.getScreenPixels(100));

		// Caption ---
		Label ptsLabel = new Label(Tools.getString("pts_caps") + ":",
				mLblNameStyleWhite);
		ptsLabel.setPosition(
				mRankingLabel.getX() + Tools.getScreenPixels(150),
				mRankingLabel.getY());

		// Dynamic text
		mPtsLabelDyn = new Label("" + mTourny.points,
				mLblStyleGold);
		mPtsLabelDyn.setPosition(
				ptsLabel.getX() + ptsLabel.getWidth()
						+ Tools.getScreenPixels(8), ptsLabel.getY());
		mPtsLabelDyn.setWidth(Tools.getScreenPixels(100));

		/* BUILD UI ============================================== */

		mGroupBottomBox.addActor(bottomBoxImage);
		mGroupBottomBox.addActor(mImageAvatar);
		mGroupBottomBox.addActor(avatarFrameImage);
		mGroupBottomBox.addActor(userNameLabel);
		mGroupBottomBox.addActor(gamesWonLabel);
		mGroupBottomBox.addActor(ptsLabel);
		mGroupBottomBox.addActor(mPtsLabelDyn);
		mGroupBottomBox.addActor(mRankingLabel);

		mStage.addActor(mGroupBottomBox);
		Tools.addBackButton(mStage);

		// Looks up the button added by Tools.addBackButton under the name "back_button". The cast
		// assumes that actor is a TextButton.
		TextButton backButton = (TextButton) mStage.getRoot().findActor(
				"back_button");

		if (mIsLandscape) {
			backButton
					.setX(mStage.getWidth() - backButton.getWidth()
							- Tools.getScreenPixels(20));
		}

		// On desktop and iOS in portrait, the bottom box is lifted to sit 20 screen pixels above
		// the back button.
		if ((Tools.isDesktop() || Tools.isIOS()) && !mIsLandscape) {
			mGroupBottomBox.setY(backButton.getY() + backButton.getHeight()
					+ Tools.getScreenPixels(20));
		}

		// Must follow every change to the box's y, because the pane's bottom and height both
		// derive from it.
		mInitPaneY = mGroupBottomBox.getY() + mGroupBottomBox.getHeight();

		if (Tools.isAndroid()) {
			backButton.setVisible(false);
			if (mIsLandscape)
				mFinalPaneY = mStage.getHeight() - mInitPaneY;
			else
				mFinalPaneY = mButtonPlayImage.getY() - mInitPaneY;
		} else {
			if (mIsLandscape)
				mFinalPaneY = mStage.getHeight() - mInitPaneY;
			else
				mFinalPaneY = mButtonPlayImage.getY() - mInitPaneY;
		}

		mFinalPaneY -= Tools.getScreenPixels(10);

		mTable = new Table();

		if (Tools.isLowDensity()) {
			mPanel = new ScrollPane(mTable);
		} else {
			mPanel = new ScrollPane(mTable, Tools.getScrollPane());
		}
		// Horizontal scrolling is disabled and vertical scrolling stays enabled.
		mPanel.setScrollingDisabled(true, false);

		float panelWidth = mStage.getWidth();
		if (mIsLandscape) {
			// In landscape the list takes half the stage plus 150 screen pixels, leaving the rest
			// of the width free.
			panelWidth = mStage.getWidth() / 2 + Tools.getScreenPixels(150);
		}
		mPanel.setBounds(0, mInitPaneY, panelWidth, mFinalPaneY);
		mStage.addActor(mPanel);

		mLoadingModal = new LoadingModal(mStage, Type.MATCHES);

		mUserInfoModal = new UserInfoModal(mStage);
		// The modal's positive action only closes the modal.
		mUserInfoModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object param) {
				mUserInfoModal.close();
			}
		};
	}

	/**
	 * Clears the table and adds one row per entry in mTournys, numbering ranks from 1 in list
	 * order. The reset keeps repeated calls from stacking rows. Each row is a Group holding a bar
	 * button, an avatar, a rank number, a name and a points box.
	 */
	private void setupRows() {

		mTable.reset();
		mTable.align(Align.top);

		if (mIsLandscape) {
			// Table.align replaces the previous value, so in landscape the rows are left-aligned
			// rather than top-aligned.
			mTable.align(Align.left);
			mPanel.setX(Tools.getScreenPixels(20));
		}

		float initialY = mStage.getHeight() - Tools.getScreenPixels(219);

		int i = 0;
		for (PrizeTourny entry : mTournys) {

			ImageButton rowImage = new ImageButton(
					new TextureRegionDrawable(AssetsHandler.getInstance()
							.findRegion("opponent_bar")),
					new TextureRegionDrawable(AssetsHandler.getInstance()
							.findRegion("opponent_bar_over")));
			rowImage.setPosition(0, 0);

			Image avatar = new Image(AssetsHandler.getInstance().findRegion(
					"default_man"));
			// The y offset uses half the avatar height because the 0.5 scale is applied after
			// positioning, with its origin at the bottom-left. This centres the scaled avatar in
			// the bar.
			avatar.setPosition(Tools.getScreenPixels(70), rowImage.getHeight()
					/ 2 - avatar.getHeight() * 0.5f / 2);
			avatar.setScale(0.5f);

			Label.LabelStyle mLblStyleGold = mLblStyleOrange;
			Label nameLabel1 = new Label(entry.name, mLblStyleGold);
			nameLabel1.setPosition(
					avatar.getX() + avatar.getWidth() * 0.5f
							+ Tools.getScreenPixels(35),
					rowImage.getHeight() / 2 - nameLabel1.getHeight() / 2);

			// The pre-increment makes the first entry show "1".
			Label rankingNumber = new Label(String.valueOf(++i),
					mLblStyleGold);
			rankingNumber.setAlignment(Align.center);
			rankingNumber.setBounds(-Tools.getScreenPixels(10), 0, avatar.getWidth() * 0.5f, rowImage.getHeight());
			rankingNumber.setWrap(true);

			// Ranks of three digits or more, such as 100, use a smaller font so they fit the fixed
			// cell width.
			if (i>99)
				rankingNumber.setFontScale(0.8f);

			Image pointsSquare = new Image(AssetsHandler.getInstance()
					.findRegion("points_square"));
			pointsSquare.setPosition(rowImage.getX() + rowImage.getWidth()
					- pointsSquare.getWidth() - Tools.getScreenPixels(25),
					rowImage.getHeight() / 2 - pointsSquare.getHeight() / 2);

			Label pointsLabel = new Label(entry.points + "",
					mLblStyleOrange);
			pointsLabel.setAlignment(Align.center);
			pointsLabel.setBounds(pointsSquare.getX(), pointsSquare.getY()
					+ Tools.getScreenPixels(4), pointsSquare.getWidth(),
					pointsSquare.getHeight());
			pointsLabel.setWrap(true);

			// With these children untouchable, touches fall through to the bar button, so its
			// pressed image still shows.
			avatar.setTouchable(Touchable.disabled);
			nameLabel1.setTouchable(Touchable.disabled);
			pointsSquare.setTouchable(Touchable.disabled);
			pointsLabel.setTouchable(Touchable.disabled);

			Group group = new Group();
			group.setHeight(rowImage.getHeight());
			group.addActor(avatar);
			group.addActor(rowImage);
			group.addActor(rankingNumber);
			group.addActor(nameLabel1);
			group.addActor(pointsSquare);
			group.addActor(pointsLabel);

			// A plain Group has no preferred size of its own, so the table sizes the cell from the
			// width and height set here.
			group.setBounds(0, initialY, rowImage.getWidth(),
					rowImage.getHeight());
			mTable.add(group).padBottom(Tools.getScreenPixels(20));
			mTable.padRight(Tools.getScreenPixels(10));
			mTable.row();
			initialY -= group.getHeight();
		}
	}

	/**
	 * Shows the loading modal and starts a thread that fetches the ranking list and the player's
	 * rank and points. It then posts a runnable to the render thread, which updates the labels,
	 * rebuilds the rows, scrolls to the top and closes the modal.
	 */
	private void getList() {
		mLoadingModal.show(Tools.getString("loading"));

		facebookQueue.clear();

		Thread queryProfiles = new Thread() {
			@Override
			public void run() {
				// Starts from an empty list, so if the query throws, setupRows() builds no rows
				// instead of reusing an old list.
				mTournys = new ArrayList<PrizeTourny>();

				mUserRank = -1L;
				try {
					mTournys = JedisService.getTorunamentRanking();

					// Element 0 is read as a Long rank and element 1 as a Double score. A thrown
					// exception skips the rest of the block, leaving mUserRank at -1 and mPts at
					// its last value.
					Object[] ranks = JedisService.getRanks("prize_tourny_ranking_quarantine", mTourny.email);
					mUserRank = (Long) ranks[0];
					// Converts the stored rank to the one shown, so a stored 0 is displayed as #1.
					mUserRank++;
					mPts = (Double)ranks[1];
					// Negative scores are shown as 0.
					if (mPts<0)
						mPts = 0;

				} catch (Exception e) {
					LogUtil.e(e);
				}

				// The UI update runs on the render thread via postRunnable, after the fields above
				// have been set.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {

						// A player with zero points shows "-" instead of a rank number, even if a
						// rank was returned.
						if (mPts>0) {
							mRankingLabel.setText("#" + String.valueOf(mUserRank));
						} else {
							mRankingLabel.setText("-");
						}
						

						mPtsLabelDyn.setText(String.valueOf((int) mPts));

						setupRows();
						mPanel.setScrollPercentY(0);

						mLoadingModal.close();
					}
				});

			}
		};

		queryProfiles.start();
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		// Runs after the stage is drawn each frame, before the base class render.
		checkNotificactions(delta);

		super.render(delta);
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
		// The stage receives events first, so this screen's keyUp only sees keys that no stage
		// actor handled.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		// The list is fetched again every time the screen is shown.
		getList();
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

		mStage.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// The back key closes one layer per press: a visible friend request modal first, then the
		// user info modal, and otherwise leaves the screen. Back is always reported as handled.
		if (keycode == Keys.BACK) {

			Actor reqActor = mStage.getRoot()
					.findActor("friend_request_modal");

			if (reqActor != null && reqActor.isVisible()) {
				reqActor.setVisible(false);
				return true;
			} else if (mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				return true;
			}

			ScreenManager.getInstance().popScreen();
			return true;
		}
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

	@Override
	public void processNewScreen() {
	}

	@Override
	public void showFriendRequest(Profile profile) {
		// Friend request handling is passed to Tools along with this screen's stage and loading
		// modal.
		Tools.showFriendRequestModal(this, mStage, mLoadingModal, profile);
	}

	@Override
	public void showTournyFriendRequest(Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, profile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}
}
