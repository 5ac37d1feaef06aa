/*
 * Shows one region's tour ranking as a scrollable list of clickable rows, and can simulate a news
 * match between two CPU players. getList loads the region's CPU players from the database, adds
 * the current profile and, when logged in outside guest mode, friends with points, sorts them with
 * the points comparator, then calls setupRows to rebuild the table. show either pops the screen
 * after a saved game, or builds the list and then may open the avatar help modal and the match
 * news modal, which writes results to the database and rebuilds the list. Input goes to the stage
 * first, and then to this screen's key handling.
 */
package com.lordalin.truco.screens.nationaltour;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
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
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.UserRankTourInfoModal;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RankingScreen extends BaseScreen implements InputProcessor {
	private Stage mStage;
	private BitmapFont mBmpFont;
	private LabelStyle mLblStyleWhite;
	private LabelStyle mLblStyleYellow;
	private LabelStyle mLblStyleOrange;
	private float mImageScale;
	private float initPaneY;
	/**
	 * Despite the name, this holds the pane's height, which is the distance from initPaneY up to
	 * the bottom of the guard image; it is passed as the height to setBounds.
	 */
	private float initPaneTop;
	private RegionEnum mRegion;
	private Image mGuardaImageTop;
	private Table mTable;
	private ScrollPane mPanel;
	private GenericModal mGenericModal;
	private UserRankTourInfoModal mUserRankModal;
	private Profile mProfile;
	private ArrayList<CPU> mPlayers;
	/**
	 * The current user's rank from the last setupRows; it drives the one-time auto-scroll and the
	 * avatar help threshold, so setupRows must run before checkAvatarsModal.
	 */
	private int mUserRank;
	/**
	 * True until the first auto-scroll, so later rebuilds from show or the match simulation keep
	 * the user's scroll position.
	 */
	private boolean mCreate;

	public RankingScreen(RegionEnum region) {
		mProfile = Profile.getProfile();
		mRegion = region;

		mStage = new SingleTouchStage(Tools.getViewport());
		mBmpFont = AssetsHandler.getInstance().findBitmapFont(
				"yanone_50");
		mLblStyleWhite = new LabelStyle(mBmpFont, Color.WHITE);
		mLblStyleYellow = new LabelStyle(mBmpFont, new Color(251f / 255f,
				176f / 255f, 59f / 255f, 1f));
		mLblStyleOrange = new LabelStyle(mBmpFont, new Color(220f / 255f,
				111f / 255f, 34f / 255f, 1f));
		mImageScale = .5f;

		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		// Records in preferences that this region has been opened; the flush writes it to storage.
		prefs.putBoolean("prefs_region_" + region, true);
		prefs.flush();

		Tools.addBaseBackground(mStage);
		Tools.addHeader(mStage, region.text);
		
		String guardaName = Tools.isLandscape() ? "guarda_long" : "guarda"; 
		mGuardaImageTop = new Image(AssetsHandler.getInstance().findRegion(
				guardaName));

		mGuardaImageTop.setTouchable(Touchable.disabled);
		// Centers the guard horizontally and puts its top 150 screen pixels below the stage top.
		mGuardaImageTop.setPosition(mStage.getWidth()
				/ 2f - mGuardaImageTop.getWidth() / 2f, mStage.getHeight()
				- mGuardaImageTop.getHeight() - Tools.getScreenPixels(150f));
		mStage.addActor(mGuardaImageTop);
		Tools.addBackButton(mStage);

		TextButton backButton = (TextButton) mStage.getRoot().findActor(
				"back_button");
		// On Android the hardware back key replaces the on-screen button, so the button is hidden
		// and the pane can start at the bottom edge.
		if (Tools.isAndroid()) {
			backButton.setVisible(false);
			initPaneY = 0f;
		} else {
			initPaneY = backButton.getY() + backButton.getHeight();
		}
		initPaneTop = mGuardaImageTop.getY() - initPaneY;

		mTable = new Table();
		if (Tools.isLowDensity()) {
			mPanel = new ScrollPane(mTable);
		} else {
			mPanel = new ScrollPane(mTable, Tools.getScrollPane());
		}
		// Allows vertical scrolling only.
		mPanel.setScrollingDisabled(true, false);
		mPanel.setFadeScrollBars(true);
		mPanel.setBounds(0f, initPaneY, mStage.getWidth(), initPaneTop);
		mPanel.setName("list_pane");

		mStage.addActor(mPanel);
		// An index past the child count moves the pane to the end of the draw order, drawing it
		// above the background, header and guard added earlier.
		mPanel.setZIndex(50);

		mGenericModal = new GenericModal(mStage);
		mUserRankModal = new UserRankTourInfoModal(mStage);
		mCreate = true;
		
		// The Malvinas warning flag is cleared and flushed before the modal opens, so the warning
		// appears only the first time.
		if (RegionEnum.MALVINAS.equals(region)) {
			boolean showMalvinasWarning = prefs.getBoolean("prefs_warning_malvinas", true);
			if (showMalvinasWarning) {
				prefs.putBoolean("prefs_warning_malvinas", false);
				prefs.flush();
				mGenericModal.show(Tools.getString("modal_warn_malvinas_title"), Tools.getString("modal_warn_malvinas_body"), Tools.getString("ok"));
			}
		}
	}

	/**
	 * Clears the table and adds one row per entry of mPlayers in list order, so the shown rank is
	 * the 1-based list position, which is also written back into each player's tourRanking.
	 */
	private void setupRows() {


		mTable.reset();
		mProfile = Profile.getProfile();
		int points = RankingUtils.getRegionPoints(mProfile, mRegion);
		mUserRank = RankingUtils.getUserRank(mPlayers, mProfile.emailId);
		float y = mPanel.getY();

		// Walk up from the bottom until the first CPU player with more points than the user
		int firstRank = mPlayers.size();
		// Example with the user at 500 points and CPU points 900, 700, 400, 300: 300 and 400 each
		// decrement firstRank from 4 to 2, then 700 breaks the loop, so firstRank 2 is the 1-based
		// position of the nearest CPU above the user. If no CPU has more points, firstRank ends at
		// 0 and matches no row.
		for (int i = mPlayers.size() - 1; i >= 0; i--) {
			User player = mPlayers.get(i);
			if (!player.isRealUser() && player.tourPoints > points) {
				break;
			}

			firstRank--;
		}

		
		LogUtil.i("First rank to challenge is: " + firstRank);
		int i = 0;
		for (final CPU user : mPlayers) {
			i++;
			boolean isChallengable;

			// A row is challengeable when its points do not exceed the user's, or when it is the
			// single row at firstRank; every other row with more points is locked.
			if (user.tourPoints > points && i != firstRank) {
				isChallengable = false;
			} else {
				isChallengable = true;
			}

			// The asset is opponent_bar, user_bar or you_user_bar, and the pressed image uses the
			// same name with _over appended.
			String bar = "opponent_bar";
			if (user.isRealUser()) {
				bar = "user_bar";

				// Current user
				if (mProfile.emailId.equals(user.profile.emailId)) {
					bar = "you_" + bar;
				}
			}
			
			ImageButton row = new ImageButton(
					new TextureRegionDrawable(AssetsHandler.getInstance()
							.findRegion(bar)),
					new TextureRegionDrawable(AssetsHandler.getInstance()
							.findRegion(bar + "_over")));
			row.setPosition(0f, 0f);

			// Set green color to remark real users other than the current one
			if (user.isRealUser()
					&& !mProfile.emailId.equals(user.profile.emailId)) {
				row.setColor(Color.GREEN);
			}

			// A challengeable CPU opens its detail screen. Another real user who is not
			// challengeable opens the info modal. Clicks on any other row do nothing.
			row.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (!user.isRealUser() && isChallengable) {
						Tools.playGenericClick();						
						ScreenManager.getInstance().pushScreen(
								new PlayerDetailScreen(user, mRegion));
					} else if (user.isRealUser()
							&& !mProfile.emailId.equals(user.profile.emailId)
							&& !isChallengable) {
						mUserRankModal.show(
								user,
								Tools.getString("ok"),
								null,
								LocalCache.imagesCache);
					}
				}

			});

			Image lockImage = new Image(AssetsHandler.getInstance()
					.findRegion("lock_rank"));
			lockImage.setVisible(false);
			user.tourRanking = i;

			// The avatar name starts as default; the scale check below gives 0.77 to an avatar
			// named facebook and the field's 0.5 scale otherwise.
			Image avatar = new Image(
					Tools.getAvatarRegion(user.profile));
			avatar.setName("default");
			updateFacebookAvatar(user, avatar);

			float mImageScale = this.mImageScale; 
			if ("facebook".equals(avatar.getName())) {
				mImageScale = 0.77f;
			}
			
			avatar.setScale(mImageScale);
			// setScale does not change getHeight, so the scaled height is computed by hand to
			// center the avatar vertically in the row.
			avatar.setPosition(
					Tools.getScreenPixels(67f),
					row.getHeight() / 2f - ((avatar.getHeight() * mImageScale) / 2f));

			LabelStyle style = mLblStyleWhite;

			// Locked CPU rows use orange text and show the lock. Real users always use yellow
			// because that check comes last.
			if (!isChallengable && !user.isRealUser()) {
				style = mLblStyleOrange;
				lockImage.setVisible(true);
			}
			
			if (user.isRealUser()) {
				style = mLblStyleYellow;
			}

			Label nameLabel = new Label(user.profile.getName(), style);
			nameLabel.setPosition(avatar.getX() + avatar.getWidth()
					* mImageScale + Tools.getScreenPixels(35f), row.getHeight() / 2f
					- nameLabel.getHeight() / 2f);

			Label rankLabel = new Label(String.valueOf(i), style);
			// Centered
			rankLabel.setAlignment(1);
			// The label spans from the row's left edge to the avatar's x, so centered alignment
			// puts the rank number in the gap left of the avatar.
			rankLabel.setBounds(-Tools.getScreenPixels(2f), 0, avatar.getX(), row.getHeight());
			rankLabel.setWrap(true);
			
			lockImage.setPosition(
					row.getWidth() - lockImage.getWidth()
							- Tools.getScreenPixels(15f),
					row.getHeight() / 2f - lockImage.getHeight() / 2f);

			Image squareImage = new Image(AssetsHandler.getInstance()
					.findRegion("points_square"));
			// The points square is placed from the lock's position whether or not the lock is
			// visible, so the points column lines up on every row.
			squareImage
					.setPosition(
							lockImage.getX() - squareImage.getWidth()
									- Tools.getScreenPixels(25f),
							row.getHeight() / 2f - squareImage.getHeight() / 2f);

			// Points are yellow when the user can match them, orange when they are higher, and
			// white on any real user's row.
			LabelStyle pointsStyle = mLblStyleYellow;

			if (user.tourPoints > points) {
				pointsStyle = mLblStyleOrange;
			}
			
			if (user.isRealUser()) {
				pointsStyle = mLblStyleWhite;
			}			
			
			Label pointsLabel = new Label(String.valueOf(user.tourPoints),
					pointsStyle);
			// Centered
			pointsLabel.setAlignment(1);
			pointsLabel.setBounds(squareImage.getX(),
					squareImage.getY() + Tools.getScreenPixels(4f), squareImage.getWidth(),
					squareImage.getHeight());
			pointsLabel.setWrap(true);

			
			// On low-density screens the three labels are raised by 10 screen pixels.
			if (Tools.isLowDensity()) {
				pointsLabel.setY(pointsLabel.getY() + Tools.getScreenPixels(10f));
				nameLabel.setY(nameLabel.getY() + Tools.getScreenPixels(10f));
				rankLabel.setY(rankLabel.getY() + Tools.getScreenPixels(10f));
			}			
			
			// These actors are drawn over the row button; disabling their touch lets clicks reach
			// the button's listener.
			avatar.setTouchable(Touchable.disabled);
			nameLabel.setTouchable(Touchable.disabled);
			lockImage.setTouchable(Touchable.disabled);
			squareImage.setTouchable(Touchable.disabled);
			pointsLabel.setTouchable(Touchable.disabled);

			// The group is sized to the row so that the table cell gets a fixed height, while the
			// children keep coordinates relative to the group.
			Group group = new Group();
			group.setHeight(row.getHeight());
			group.addActor(avatar);
			group.addActor(row);
			group.addActor(rankLabel);
			group.addActor(nameLabel);
			group.addActor(lockImage);
			group.addActor(squareImage);
			group.addActor(pointsLabel);
			group.setBounds(0, y, row.getWidth(), row.getHeight());
			mTable.add(group).padBottom(Tools.getScreenPixels(20f));
			mTable.row();

			y -= group.getHeight();
		}

		if (mUserRank >= 6 && mCreate) {
			// Example: rank 10 of 40 players gives 10 * 100 / 40 / 100 = 0.25. validate lays out
			// the pane first so that the percent applies to the real content height.
			float perc = mUserRank * 100f / mPlayers.size() / 100f;
			mPanel.validate();
			mPanel.setScrollPercentY(perc);
			mCreate = false;
		}
	}

	/**
	 * mPlayers is replaced on every call, so each rebuild starts from the database list. The user
	 * is always added, while friends are added only with more than 0 points in this region.
	 */
	private void getList() {

		mPlayers = DatabaseService.getPlayersByRegion(mRegion);

		CPU me = new CPU();
		me.profile = Profile.getProfile();
		me.tourPoints = RankingUtils.getRegionPoints(me.profile,
				mRegion);

		mPlayers.add(me);

		if (LocalCache.friends != null && Tools.isLoggedIn() && !Tools.isGuestLoginMode()) {
			for (User friend : LocalCache.friends) {
				CPU user = new CPU();
				user.profile = friend.profile;
				user.tourPoints = RankingUtils.getRegionPoints(
						user.profile, mRegion);

				if (user.tourPoints > 0) {
					mPlayers.add(user);
				}
			}
		}

		Comparator<User> comparator = User.getComparator(User.SortParameter.POINTS);
		Collections.sort(mPlayers, comparator);

		setupRows();

	}

	/**
	 * Only real users with Facebook get a download, which runs on a new thread and targets the
	 * given image and the shared image cache.
	 */
	private void updateFacebookAvatar(final CPU user, final Image image) {
		if (user.profile.hasFacebook() && user.isRealUser()) {
			new Thread() {
				public void run() {
					Tools.loadFixedSizeFacebookImage(user.profile.facebookId, image, LocalCache.imagesCache);
				}
			}.start();
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void render(float delta) {
		// Clears the frame before the stage acts and draws, then runs the notification check and
		// the base render.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();

		// Check for notifications
		checkNotificactions(delta);

		super.render(delta);
	}

	@Override
	public void show() {
		// The stage is first in the multiplexer, so UI widgets get input before this screen's key
		// handling.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		// After a saved game the screen pops itself and clears the flag, so the list is not built.
		if (LocalCache.SAVED_GAME) {
			ScreenManager.getInstance().popScreen();
			LocalCache.SAVED_GAME = false;
		} else {
			getList();

			// Check for modals
			checkAvatarsModal();
			if (LocalCache.ENDED_MATCH_NATIONAL_TOUR) {
				showOpponentsMatchModal();
			}
		}
	}

	/**
	 * The flag is cleared first, so each ended match triggers at most one news modal.
	 */
	private void showOpponentsMatchModal() {
		LocalCache.ENDED_MATCH_NATIONAL_TOUR = false;

		CPU challenger = DatabaseService.getRandomPlayer(mRegion);
		if (challenger == null) {
			return;
		}
		CPU defiant = DatabaseService
				.getRandomPlayer(mRegion, challenger);

		int challengerRank = RankingUtils.getPlayerRank(mPlayers, challenger.id);
		int defiantRank = RankingUtils.getPlayerRank(mPlayers, defiant.id);
		int diff = Math.abs(challengerRank - defiantRank);
		// MathUtils.random(100) returns 0 to 100 inclusive. An upset needs a higher value as the
		// rank gap grows, and a gap above 30 never gives an upset. Example: ranks 3 and 12 differ
		// by 9, so a value above 70 makes the rank-12 player win.
		int chance = MathUtils.random(100);

		CPU winner;
		CPU loser;
		if ((diff >= 0 && diff <= 5 && chance > 60)
				|| (diff > 5 && diff <= 10 && chance > 70)
				|| (diff > 10 && diff <= 20 && chance > 80)
				|| (diff > 20 && diff <= 30 && chance > 90)) {
			// The lower ranked player wins
			winner = challengerRank < defiantRank ? defiant : challenger;
			loser = challengerRank < defiantRank ? challenger : defiant;
		} else {
			winner = challengerRank < defiantRank ? challenger : defiant;
			loser = challengerRank < defiantRank ? defiant : challenger;
		}
		
		// Ranks before the match
		int winnerRank = winner.id == challenger.id ? challengerRank : defiantRank;
		int loserRank = loser.id == challenger.id ? challengerRank : defiantRank;
		
		// The match length follows the profile setting, and points, 0 to totalPoints - 1, is the
		// loser's score shown in the message.
		int totalPoints = 30;
		if (!mProfile.toThirty) {
			totalPoints = 15;
		}
		int points = MathUtils.random(totalPoints - 1);

		winner.profile.singleTotalWon++;
		winner.profile.singleTotalPlayed++;
		loser.profile.singleTotalPlayed++;

		// Only the winner gains points, 100 to 350 inclusive; the loser's points stay the same and
		// only its played count rises.
		int earned = MathUtils.random(100, 350);

		winner.tourPoints += earned;
		DatabaseService.updatePlayer(winner);
		DatabaseService.updatePlayer(loser);

		// The list is rebuilt from the database so the winner's new rank can be measured. climbed
		// is the old rank minus the new rank, and it picks the singular, zero or general message.
		getList();

		int climbed = winnerRank - RankingUtils.getPlayerRank(mPlayers, winner.id);

		String key = "news_body";
		if (climbed == 1) {
			key = "news_body_single";
		} else if (climbed == 0) {
			key = "news_body_cero";
		}

		String message = Tools.getString(key,
				winner.profile.name,
				winnerRank,
				loser.profile.name,
				loserRank,
				totalPoints,
				points,
				earned,
				climbed);

		// Show modal
		mGenericModal.show(Tools.getString("news"), message,
				Tools.getString("ok"));
	}

	private void checkAvatarsModal() {
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		boolean checkAvatarModal = prefs.getBoolean("prefs_avatar_modal", true);

		// Shown once, while the user ranks better than 24th and has no Facebook link; the flag is
		// cleared before the modal opens.
		if (mUserRank < 24 && checkAvatarModal && !mProfile.hasFacebook()) {
			prefs.putBoolean("prefs_avatar_modal", false);
			prefs.flush();

			mGenericModal.show(LanguagesManager.getInstance().getString(
					"modal_help_avatars_title"),
					LanguagesManager.getInstance().getString(
							"modal_help_avatars_body"),
					LanguagesManager.getInstance().getString("ok"));
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		boolean hasConsumed = false;

		// Back first closes a visible friend request modal, then an open generic modal, and only
		// then pops the screen; each case consumes the key.
		if (keycode == Keys.BACK) {
			LogUtil.i("BACK TOUCHED IN RANKING SCREEN");

			// Check if friend request modal is visible
			final Actor modal = mStage.getRoot().findActor("friend_request_modal");
			if (modal != null && modal.isVisible()) {
				modal.setVisible(false);
				hasConsumed = true;
			} else if (mGenericModal.isShowing()) {
				mGenericModal.close();
				hasConsumed = true;
			} else {
				ScreenManager.getInstance().popScreen();
				hasConsumed = true;
			}
		}

		return hasConsumed;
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
		// Only the stage is disposed here.
		mStage.dispose();
	}

	@Override
	public void showFriendRequest(Profile profile) {
		// Friend request handling is passed to Tools with this screen's stage.
		Tools.showFriendRequestModal(this, mStage, null, profile);
	}

	@Override
	public void showTournyFriendRequest(Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, null, profile);
	}	
	
	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

}
