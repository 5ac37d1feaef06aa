/*
 * Shows a scrollable ranking of two-player pairs above a bottom box that summarizes the current
 * profile's best pair with its rank and points. The constructor builds the bottom box and the
 * scroll pane, then starts a worker thread that reads both rankings from JedisService and posts
 * the UI work back to the render thread through Gdx.app.postRunnable. Each row group adds its
 * FacebookData to a concurrent queue after it has been visible in the camera frustum for 50 act
 * calls. A second worker, started by show and resume, drains that queue and downloads Facebook
 * pictures, and again hands texture work to the render thread. The mRunThread flag, cleared by
 * hide and pause, stops both the enqueueing and the worker loop.
 */
package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.ImageUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PairsRankingScreen extends BaseScreen implements InputProcessor {

	private final boolean mIsLandscape = Tools.isLandscape();
	private final Profile mProfile = Profile.getProfile();
	private Stage mStage = new SingleTouchStage(Tools.getViewport());

	private Group mGroupBottomBox;
	private final BitmapFont mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
	private Label labelName;
	private Label mRankingLabel;
	private Label mPtsLabelDyn;
	private Pair mBestPair;
	private ArrayList<Pair> mPlayers;
	/**
	 * Row groups write to this queue on the render thread and the image worker reads from it, so
	 * it has to be a concurrent queue.
	 */
	private final Queue<FacebookData> facebookQueue = new ConcurrentLinkedQueue<FacebookData>();
	/**
	 * Cleared by hide and pause. It stops the image worker loop, and while it is false no row adds
	 * itself to the queue.
	 */
	private boolean mRunThread;
	/**
	 * Each image worker loops only while this still refers to itself. When show or resume start a
	 * new worker, the older one exits on its next check.
	 */
	private volatile Thread mFacebookImagesThread;

	private final Label.LabelStyle mLblStyleWhite;
	private final Label.LabelStyle mLblStyleYellow;
	private final Label.LabelStyle mLblStyleOrange;
	private final Table mTable;
	private final ScrollPane mPanel;
	private final LoadingModal mLoadingModal;
	private final UserInfoModal mUserInfoModal;

	public PairsRankingScreen() {
		Tools.addBaseBackground(mStage);
		mLblStyleWhite = new Label.LabelStyle(mBmpFont, Color.WHITE);
		mLblStyleYellow = new Label.LabelStyle(mBmpFont, new Color(251f / 255f, 176f / 255f, 59f / 255f, 1));
		mLblStyleOrange = new Label.LabelStyle(mBmpFont, new Color(220f / 255f, 111f / 255f, 34f / 255f, 1));

		// Has to run before the panel bounds are worked out, because panelY is read from the group
		// this call creates and positions.
		addBottomBar();

		// The list starts 20 scaled pixels above the top of the bottom box and stops 25 short of
		// the stage top. For example, a box ending at 200 with gaps that scale to 20 and 25 gives
		// panelY 220 and, on a 1280-high stage, a height of 1035.
		float panelY = mGroupBottomBox.getY() + mGroupBottomBox.getHeight() + Tools.getScreenPixels(20);
		float panelHeight = mStage.getHeight() - panelY - Tools.getScreenPixels(25);

		mTable = new Table();

		// Low-density screens get a ScrollPane with no style. Other screens use the shared style
		// from Tools.
		if (Tools.isLowDensity()) {
			mPanel = new ScrollPane(mTable);
		} else {
			mPanel = new ScrollPane(mTable, Tools.getScrollPane());
		}

		mTable.align(Align.top | Align.center);
		// Only vertical scrolling is enabled, because rows are stacked one per table row.
		mPanel.setScrollingDisabled(true, false);
		mPanel.setFadeScrollBars(true);
		mPanel.setBounds(0, panelY, mStage.getWidth(), panelHeight);
		mPanel.setName("list_pane");
		mStage.addActor(mPanel);
		mPanel.setZIndex(50);
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		mUserInfoModal = new UserInfoModal(mStage);

		// Called last because it uses mLoadingModal, and the setupRows call it posts fills mTable
		// and reads mPanel.
		getList();
	}

	/**
	 * Builds the bottom summary box: an avatar inside a tilted frame, a wrapping name label, rank
	 * and points value labels that start as "-" until loadBestPair fills them, and a button that
	 * pushes PlayerPairsRankingScreen. It also moves the back button and, on some platforms, the
	 * box itself.
	 */
	private void addBottomBar() {
		Image bigBox = new Image(AssetsHandler.getInstance().findRegion("big_box"));
		bigBox.setScaleY(1.15f);
		bigBox.setScaleX(1.074f);

		// Create the group that will hold the box.
		mGroupBottomBox = new Group();
		// Scaling an Image does not change its width or height, so the group is sized from the
		// image size multiplied by its scale.
		mGroupBottomBox.setWidth(bigBox.getWidth() * bigBox.getScaleX());
		mGroupBottomBox.setHeight(bigBox.getHeight() * bigBox.getScaleY());
		// Centres the box horizontally and nudges it 5.5 scaled pixels to the left. In landscape
		// the next step replaces this with a fixed 20-pixel left inset.
		mGroupBottomBox.setPosition(((mStage.getWidth() - bigBox.getWidth() * bigBox.getScaleX()) / 2) - Tools.getScreenPixels(5.5f),
				0);

		if (mIsLandscape) {
			mGroupBottomBox.setX(Tools.getScreenPixels(20));
		}

		Image pictureFrame = new Image(AssetsHandler.getInstance().findRegion("picture_frame_square"));
		pictureFrame.setRotation(-3.5f);
		pictureFrame.setScale(0.83f);
		pictureFrame.setPosition(0, Tools.getScreenPixels(8));

		Image avatar = new Image(Tools.getAvatarRegion(mProfile));
		avatar.setScale(0.7f);
		avatar.setPosition(pictureFrame.getX() + Tools.getScreenPixels(10), pictureFrame.getY());

		if (mProfile.hasFacebook()) {
			Tools.loadUserAvatarFromFacebook(avatar);
		}

		BitmapFont bmpFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		bmpFont.getData().markupEnabled = true;
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label.LabelStyle valueStyle = new Label.LabelStyle(bmpFont, new Color(191f / 255f, 198f / 255f, 113f / 255f, 1));

		labelName = new Label("-", lblStyle);
		Label rankingLabel = new Label(Tools.getString("ranking_short") + ":", lblStyle);
		// The x position clears the avatar's drawn width, which is its width times its 0.7 scale,
		// and adds a 32-pixel gap.
		rankingLabel.setPosition(avatar.getX() + avatar.getWidth() * 0.7f + Tools.getScreenPixels(32),
				mGroupBottomBox.getY() + Tools.getScreenPixels(9));
		rankingLabel.setFontScale(0.8f);
		labelName.setAlignment(Align.left);
		labelName.setWrap(true);
		labelName.setFontScale(0.9f);
		labelName.setBounds(avatar.getX() + avatar.getWidth() * 0.7f + Tools.getScreenPixels(30),
				Tools.getScreenPixels(22),
				mGroupBottomBox.getWidth() - Tools.getScreenPixels(310),
				mGroupBottomBox.getHeight());

		mRankingLabel = new Label("-", valueStyle);
		// The label's width still reflects the unscaled text, so 0.8 of it approximates the drawn
		// width of the caption at font scale 0.8.
		mRankingLabel.setPosition(rankingLabel.getX() + rankingLabel.getWidth() * .8f + Tools.getScreenPixels(8), rankingLabel.getY());
		mRankingLabel.setWidth(Tools.getScreenPixels(100));
		mRankingLabel.setFontScale(0.8f);

		Label ptsLabel = new Label(Tools.getString("pts_caps") + ":", lblStyle);
		ptsLabel.setPosition(mRankingLabel.getX() + Tools.getScreenPixels(150), mRankingLabel.getY());

		mPtsLabelDyn = new Label("-", valueStyle);
		mPtsLabelDyn.setPosition(ptsLabel.getX() + ptsLabel.getWidth() * .8f + Tools.getScreenPixels(8), ptsLabel.getY());
		mPtsLabelDyn.setWidth(Tools.getScreenPixels(100));

		ptsLabel.setFontScale(0.8f);
		mPtsLabelDyn.setFontScale(0.8f);

		// On low- and medium-density screens the name label is moved up by 30 and 10 scaled pixels
		// respectively.
		if (Tools.isLowDensity()) {
			labelName.setY(labelName.getY() + Tools.getScreenPixels(30));
		} else if (Tools.isMedDensity()) {
			labelName.setY(labelName.getY() + Tools.getScreenPixels(10));
		}

		mGroupBottomBox.addActor(bigBox);
		mGroupBottomBox.addActor(avatar);
		// The order of addActor sets the draw order, so the frame is drawn on top of the avatar.
		mGroupBottomBox.addActor(pictureFrame);
		mGroupBottomBox.addActor(labelName);
		mGroupBottomBox.addActor(rankingLabel);
		mGroupBottomBox.addActor(mRankingLabel);
		mGroupBottomBox.addActor(ptsLabel);
		mGroupBottomBox.addActor(mPtsLabelDyn);
		mStage.addActor(mGroupBottomBox);

		Tools.addBackButton(mStage);

		// Depends on Tools.addBackButton having named the button "back_button".
		TextButton backBtn = (TextButton) mStage.getRoot().findActor("back_button");
		if (mIsLandscape) {
			backBtn.setX(mStage.getWidth() - backBtn.getWidth() - Tools.getScreenPixels(20));
		}

		// In portrait on desktop or iOS the box sits 20 pixels above the back button instead of at
		// y 0. The panel's y is computed from the box afterwards, so the list moves up with it.
		if ((Tools.isDesktop() || Tools.isIOS()) && !mIsLandscape) {
			mGroupBottomBox.setY(backBtn.getY() + backBtn.getHeight() + Tools.getScreenPixels(20));
		}

		TextButton.TextButtonStyle styleBtn = new TextButton.TextButtonStyle();
		styleBtn.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn"));
		styleBtn.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn_over"));
		styleBtn.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn_disabled"));
		styleBtn.disabledFontColor = new Color(0.4f, 0.4f, 0.4f, 1f);
		styleBtn.font = AssetsHandler.getInstance().findBitmapFont("yanone");
		styleBtn.fontColor = Color.WHITE;

		TextButton viewMoreBtn = new TextButton(Tools.getString("view_more"), styleBtn);
		viewMoreBtn.setTransform(true);
		viewMoreBtn.getLabel().setFontScale(0.8f);
		viewMoreBtn.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new PlayerPairsRankingScreen());
			}
		});
		// Right-aligned 30 pixels inside the box and centred vertically.
		viewMoreBtn.setPosition(mGroupBottomBox.getWidth() - viewMoreBtn.getWidth() - Tools.getScreenPixels(30),
				(mGroupBottomBox.getHeight() / 2) - (viewMoreBtn.getHeight() / 2));

		mGroupBottomBox.addActor(viewMoreBtn);

	}

	/**
	 * Runs on the getList worker thread. The first entry of the profile's own pair ranking is
	 * taken as the best pair. That pair is then looked up in the global ranking under both its key
	 * and its inverted key, because it may be stored under either player order.
	 */
	private void loadBestPair() {
		ArrayList<Pair> list = JedisService.get22Ranking("player_ranking_pairs_" + mProfile.emailId);

		if (list != null && !list.isEmpty())
			mBestPair = list.get(0);

		// With no entry, only the name label gets a message, and rank and points stay at "-".
		if (mBestPair == null) {
			labelName.setText(Tools.getString("no_match_22"));
			return;
		}

		// Any failure here leaves the rank and points labels at "-". This includes a missing entry
		// or a result that is not a Double or Long.
		try {
			Object[] res = JedisService.getRanks("ranking_pairs", mBestPair.getKey());
			Object[] res2 = JedisService.getRanks("ranking_pairs", mBestPair.getInvertedKey());

			int _points = (int) (((Double) res[1]).doubleValue());
			int _points2 = (int) (((Double) res2[1]).doubleValue());
			final int points;

			// The higher score is used. Equal scores give -1, and that value is never shown. For
			// example, 1200 and 0 give 1200, but 500 and 500 give -1.
			if (_points > _points2) {
				points = _points;
			} else if (_points2 > _points) {
				points = _points2;
			} else {
				points = -1;
			}

			long rank = (Long) res[0];
			long rank2 = (Long) res2[0];

			long rArray;
			// A rank of -1 means the key is absent, so the present rank is used. When both are
			// present the smaller, better rank wins. Equal ranks give -1, which makes rankPosition
			// 0, and the label is left unchanged. For example, ranks -1 and 4 give rArray 4 and
			// the label "#5".
			if (rank == -1 && rank2 > -1) {
				rArray = rank2;
			} else if (rank2 == -1 && rank > -1) {
				rArray = rank;
			} else if (rank > rank2) {
				rArray = rank2;
			} else if (rank2 > rank) {
				rArray = rank;
			} else {
				rArray = -1;
			}
			final long rankPosition = rArray + 1;

			// Label updates are posted so that they run on the render thread.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					if (rankPosition > 0) {
						mRankingLabel.setText("#" + rankPosition);
					}
					if (points > -1) {
						String pts = Tools.getSimplifiedPoints(points);
						mPtsLabelDyn.setText(pts);
					}

					labelName.setText(Tools.getString("pair_message", mBestPair.playerTwo.profile.getName()));
				}
			});

		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the loading modal, then on a new thread fetches the full pair ranking and the best
	 * pair. Building the rows and closing the modal are posted back to the render thread.
	 */
	private void getList() {
		mLoadingModal.show(Tools.getString("loading"));

		Thread t = new Thread() {
			@Override
			public void run() {
				mPlayers = JedisService.get22Ranking("ranking_pairs");

				loadBestPair();

				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						setupRows();
						mLoadingModal.close();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Rebuilds the table from mPlayers. reset also clears the alignment, so it is applied again
	 * afterwards.
	 */
	private void setupRows() {
		mTable.reset();
		mTable.align(Align.top | Align.center);
		if (mIsLandscape) {
			mTable.align(Align.topLeft);
		}

		// i only advances after a row has been fully built, so pairs with a missing player, or
		// rows that throw, leave no gap in the numbering. For example, entries A, B with no second
		// player, and C get ranks 1 and 2.
		int i = 0;
		float y = mPanel.getY();
		for (Pair pair : mPlayers) {
			try {
				User user = pair.playerOne;
				User user2 = pair.playerTwo;

				if (user2 == null || user == null) {
					continue;
				}

				LogUtil.i("i: " + i);
				int rank = i + 1;
				final ImageButton mBtnRow = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar_2vs2")), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("opponent_bar_2vs2" + "_over")));
				mBtnRow.setPosition(0, 0);
				// Empty click listener.
				mBtnRow.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
					}
				});

				// The row bar is made untouchable, so rows do not respond to touches even though a
				// listener is attached.
				mBtnRow.setTouchable(Touchable.disabled);

				pair.rank = rank;

				String lEmail1 = user.profile.getAvatar();
				String lEmail2 = user2.profile.getAvatar();

				float lAvaScale = 0.5f;

				// Region names come from each profile's avatar field. Facebook pictures may
				// replace these drawables later through loadFacebookImage.
				Image imgAvatarOne = new Image(AssetsHandler.getInstance().findRegion(lEmail1));
				imgAvatarOne.setName("default");
				Image imgAvatarTwo = new Image(AssetsHandler.getInstance().findRegion(lEmail2));

				if ("facebook".equals(imgAvatarOne.getName()))
					lAvaScale = 0.77f;

				imgAvatarOne.setScale(lAvaScale);
				imgAvatarTwo.setScale(lAvaScale);

				// Centres the avatar vertically using its scaled height. For example, a row 100
				// high with an 80-high avatar at 0.5 gives y = 50 - 20 = 30.
				imgAvatarOne.setPosition(Tools.getScreenPixels(67), mBtnRow.getHeight() / 2 - (imgAvatarOne.getHeight() * lAvaScale / 2));
				imgAvatarTwo.setPosition(imgAvatarOne.getX() + (imgAvatarOne.getWidth() * lAvaScale) + Tools.getScreenPixels(27), imgAvatarOne.getY());

				Label.LabelStyle lblStyle = mLblStyleOrange;
				Label labelNameOne = new Label(user.profile.getName(), lblStyle);
				// The two names are stacked, the first 20 pixels above the row's centre line and
				// the second 15 pixels below it.
				labelNameOne.setPosition(imgAvatarTwo.getX() + (imgAvatarOne.getWidth() * lAvaScale) + Tools.getScreenPixels(37), mBtnRow.getHeight() / 2 - (labelNameOne.getHeight() / 2) + Tools.getScreenPixels(20));

				Label labelNameTwo = new Label(user2.profile.getName(), lblStyle);
				labelNameTwo.setPosition(labelNameOne.getX(), mBtnRow.getHeight() / 2 - (labelNameOne.getHeight() / 2) - Tools.getScreenPixels(15));

				labelNameOne.setFontScale(0.7f);
				labelNameTwo.setFontScale(0.7f);

				// number
				Label labelNumber = new Label(String.valueOf(rank), lblStyle);
				labelNumber.setAlignment(Align.center);
				// The rank number is centred in the strip between the row's left edge and the
				// first avatar.
				labelNumber.setBounds(-Tools.getScreenPixels(2), Tools.getScreenPixels(2), imgAvatarOne.getX(), mBtnRow.getHeight());
				labelNumber.setWrap(true);

				// Points.
				Image pointsSquare = new Image(AssetsHandler.getInstance().findRegion("points_square"));
				// Right-aligns the points box 25 pixels inside the row and centres it vertically.
				pointsSquare.setPosition(mBtnRow.getX() + mBtnRow.getWidth() - pointsSquare.getWidth() - Tools.getScreenPixels(25), mBtnRow.getHeight() / 2 - pointsSquare.getHeight() / 2);

				Label.LabelStyle scoreStyle = mLblStyleOrange;

				Label labelScore = new Label(String.valueOf(pair.points), scoreStyle);
				labelScore.setAlignment(Align.center);
				labelScore.setBounds(pointsSquare.getX(), pointsSquare.getY() + Tools.getScreenPixels(4), pointsSquare.getWidth(), pointsSquare.getHeight());
				labelScore.setWrap(true);


				imgAvatarOne.setTouchable(Touchable.disabled);
				imgAvatarTwo.setTouchable(Touchable.disabled);
				labelNameOne.setTouchable(Touchable.disabled);
				labelNameTwo.setTouchable(Touchable.disabled);
				pointsSquare.setTouchable(Touchable.disabled);
				labelScore.setTouchable(Touchable.disabled);


				// Each row does its own image work in act. updated makes sure the row is queued
				// only once, and cached and cachedTwo make sure a cached picture is applied at
				// most once per player.
				Group group = new Group() {
					private boolean cached;
					private boolean cachedTwo;
					private int counter;
					private boolean updated;

					@Override
					public void act(float delta) {
						super.act(delta);
						final FacebookData data = (FacebookData) getUserObject();

						float rX = this.getWidth() / 2;
						// The test point is the row's centre: half its width across, and the
						// table's y plus the row's y plus half its height up. It is checked
						// against the camera frustum to decide whether the row is on screen.
						float rY = this.getParent().getY() + this.getY() + this.getHeight() / 2;
						boolean show = getStage().getCamera().frustum.pointInFrustum(rX, rY, 0);

						try {
							if (show && data != null
									&& mRunThread
									&& (data.pair.playerOne.profile.hasFacebook() || data.pair.playerTwo.profile.hasFacebook())
									&& !updated) {
								// counter counts only the act calls in which every condition
								// holds. The row is queued on the 50th such call.
								counter++;
								if (counter >= 50) {
									facebookQueue.add(data);
									updated = true;
								}
							}

							// If the memory cache already has an entry under a player's
							// facebookId, the picture is applied directly on the render thread.
							if (LocalCache.imagesCache.containsKey(data.pair.playerOne.profile.facebookId) && !cached) {
								LogUtil.i("using cache for: " + data.pair.playerOne);
								loadFacebookImage(data.pair.playerOne, data.image);
								cached = true;
							}
							if (LocalCache.imagesCache.containsKey(data.pair.playerTwo.profile.facebookId) && !cachedTwo) {
								LogUtil.i("using cache for: " + data.pair.playerTwo);
								loadFacebookImage(data.pair.playerTwo, data.imageTwo);
								cachedTwo = true;
							}
						} catch (Exception ex) {
							LogUtil.e(ex);
							LogUtil.e("List: " + String.valueOf(facebookQueue));
						}
					}
				};
				// Carries both avatar images and the pair, so the worker knows which players to
				// fetch and which images to update.
				FacebookData facebookData = new FacebookData(null, imgAvatarOne);
				facebookData.imageTwo = imgAvatarTwo;
				facebookData.pair = pair;
				group.setUserObject(facebookData);
				group.setHeight(mBtnRow.getHeight());
				group.addActor(imgAvatarOne);
				group.addActor(imgAvatarTwo);
				group.addActor(mBtnRow);
				group.addActor(labelNumber);
				group.addActor(labelNameOne);
				group.addActor(labelNameTwo);
				group.addActor(pointsSquare);
				group.addActor(labelScore);
				group.setBounds(0, y, mBtnRow.getWidth(), mBtnRow.getHeight());

				mTable.add(group).padBottom(Tools.getScreenPixels(20));
				mTable.padLeft(Tools.getScreenPixels(30));
				mTable.row();
				// y starts at the panel's y and drops by one row height for each row added.
				y -= group.getHeight();
				i = rank;
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void render(float delta) {
		// Clears the frame, then the stage acts before it draws so that row act logic runs each
		// frame, and then the base render and notification checks run.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		super.render(delta);
		checkNotificactions(delta);
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so UI actors get input before this screen's
		// own keyUp handling.
		InputMultiplexer input = new InputMultiplexer(mStage, this);
		Gdx.input.setInputProcessor(input);
		processFacebookImages();
	}

	/**
	 * Sets the run flag and replaces the worker reference, which makes any older worker stop. The
	 * new worker polls one entry at a time and loads both players' pictures for it.
	 */
	private void processFacebookImages() {
		mRunThread = true;

		mFacebookImagesThread = new Thread() {
			@Override
			public void run() {
				LogUtil.i("Processing fb images..");
				while (mRunThread && mFacebookImagesThread == this) {
					try {
						FacebookData data = facebookQueue.poll();
						if (data != null) {
							loadFacebookImage(data.pair.playerOne, data.image);
							loadFacebookImage(data.pair.playerTwo, data.imageTwo);

						}
						// The sleep also happens after an entry is processed, so at most about ten
						// rows are handled per second.
						sleep(100);
					} catch (Exception ex) {
					}
				}
				LogUtil.i("Fb thread stopped.");
			}
		};
		mFacebookImagesThread.start();
	}

	@Override
	public void hide() {
		// Hiding stops the image worker, and rows stop queueing themselves.
		mRunThread = false;
	}

	@Override
	public void pause() {
		super.pause();
		mRunThread = false;
	}

	@Override
	public void resume() {
		super.resume();
		// Resuming starts a fresh image worker, because pause has stopped the previous one.
		processFacebookImages();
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
		// The back key closes one layer per press: first the friend-request modal, then the user
		// modal's Facebook view, then the user modal. Only when none of these is open does it
		// leave the screen.
		if (keycode == Input.Keys.BACK) {
			Actor fbRequest = mStage.getRoot().findActor("friend_request_modal");
			if (fbRequest != null && fbRequest.isVisible()) {
				fbRequest.setVisible(false);
				return true;
			}
			if (mUserInfoModal.isFbShowing()) {
				mUserInfoModal.closeFb();
				return true;
			}

			if (mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				return true;
			}

			ScreenManager.getInstance().popScreen();
			return true;
		}
		// Other keys are not consumed, and neither are the touch and mouse events below, so the
		// stage handles them.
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
	public void showFriendRequest(final Profile profile) {
		Tools.showFriendRequestModal(this, mStage, mLoadingModal, profile);
	}

	@Override
	public void showTournyFriendRequest(final Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, profile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

	/**
	 * Can be called from the image worker or from a row's act on the render thread. It does
	 * nothing on low-density screens, for profiles with more than 98 avatar denounces, or for
	 * profiles without Facebook. The cache is keyed by emailId.
	 */
	private void loadFacebookImage(final User user, final Image image) {
		try {
			if (Tools.isLowDensity()) {
				return;
			}
			if (user.profile.denouncesAvatar > 98) {
				LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + user.profile.name);
				return;
			}
			if (!user.profile.hasFacebook()) {
				return;
			}
			final TextureRegionDrawable regionCache = LocalCache.imagesCache.get(user.profile.emailId);
			if (regionCache == null) {
				// The picture URL is built from the profile's facebookId.
				String mURL = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);

				if (Tools.isIOS() || Tools.isDesktop()) {
					mURL = String.format("https://graph.facebook.com/%s/picture?type=large", user.profile.facebookId);
				}

				// The pixmap is fetched on the calling thread. Cropping and applying the drawable
				// are posted to the render thread.
				final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(new URL(mURL));
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						// Crops the picture, shows it and keeps it in the memory cache.
						if (pixmap != null) {
							// Retrieves the texture region required.
							TextureRegion textureRegion = ImageUtils.getCroppedTextureRegion(pixmap, (int) image.getWidth(), (int) image.getHeight());
							if (textureRegion != null) {
								// The pixmap is disposed only when cropping succeeded, just before
								// the region is wrapped, applied to the image and cached.
								pixmap.dispose();
								TextureRegionDrawable drawable = new TextureRegionDrawable(textureRegion);
								user.avatarTextureRegion = drawable;
								image.setDrawable(user.avatarTextureRegion);
								LocalCache.imagesCache.put(user.profile.emailId, drawable);
							}
						}
					}
				});
			} else {
				// On a cache hit the cached region is wrapped in a new drawable and set on the
				// image straight away, with no download.
				image.setDrawable(new TextureRegionDrawable(regionCache));
			}
		} catch (Exception ex) {
		}
	}
}
