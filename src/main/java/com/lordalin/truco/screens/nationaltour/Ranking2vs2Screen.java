/*
 * Shows the 2vs2 tour ranking as a scrollable list of pairs and lets the player start a challenge
 * against a listed pair. On show, getList loads every pair, swaps in the player's own pair, sorts
 * them and works out the player's rank, then posts setupRows to the render thread to build one row
 * per pair. Tapping an open rival row calls doClickOpponent, which opens a confirm modal.
 * Confirming fills mUsers and mRegion and queues any assets not yet loaded; processNewScreen then
 * reads those two fields to push the gameplay screen.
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
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Pair;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.pairs.Gameplay2vs2Screen;
import com.lordalin.truco.services.DatabaseService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.RankingUtils;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class Ranking2vs2Screen extends BaseScreen implements InputProcessor {

	private Profile mProfile;
	private Stage	mStage;
	/**
	 * True until the first setupRows pass has scrolled the list, so a rebuild does not jump the
	 * view again.
	 */
	private boolean mCreate;
	private BitmapFont mBmpFont;
	private Label.LabelStyle mLblStyleWhite;
	private Label.LabelStyle mLblStyleYellow;
	private Label.LabelStyle mLblStyleOrange;
	private float mImageScale;
	private ScrollPane mPanel;
	private Table mTable;
	/**
	 * Bottom edge of the list pane: just above the back button, or 0 when that button is hidden.
	 */
	private float initPaneY;
	/**
	 * Height of the list pane, from initPaneY up to the bottom of the top border image.
	 */
	private float initPaneTop;
	protected RegionEnum mRegion;
	protected ArrayList<User> mUsers;
	private GenericModal mGenericModal;
	private LoadingModal mLoadingModal;
	private Image mGuardaImageTop;
	/**
	 * 1-based position of the player's own pair in the sorted mPlayers, set in getList.
	 */
	private int mUserRank;
	private ArrayList<Pair> mPlayers;
	/**
	 * The player's own pair: their profile plus the partner id saved in preferences, scored with
	 * the fragata points.
	 */
	private Pair mMyPair;
	
	public Ranking2vs2Screen() {

		mProfile = Profile.getProfile();
		mStage = new SingleTouchStage(Tools.getViewport());
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
		mLblStyleWhite = new Label.LabelStyle(mBmpFont, Color.WHITE);
		mLblStyleYellow = new Label.LabelStyle(mBmpFont, new Color(1.f * 251 / 255, 1.f * 176 / 255, 1.f * 59 / 255, 1));
		mLblStyleOrange = new Label.LabelStyle(mBmpFont, new Color(1.f * 220 / 255, 1.f * 111 / 255, 1.f * 34 / 255, 1));
		mImageScale = 0.5f;

		Tools.addBaseBackground(mStage);
		Tools.addHeader(mStage, Tools.getString("fragata_libertad"));
		String guardaRegionName = Tools.isLandscape() ? "guarda_long" : "guarda";
		mGuardaImageTop = new Image(AssetsHandler.getInstance().findRegion(guardaRegionName));
		mGuardaImageTop.setTouchable(Touchable.disabled);
		mGuardaImageTop.setPosition(mStage.getWidth() / 2 - mGuardaImageTop.getWidth() / 2, mStage.getHeight() - mGuardaImageTop.getHeight() - Tools.getScreenPixels(150.f));
		mStage.addActor(mGuardaImageTop);

		Tools.addBackButton(mStage);

		TextButton backButton = (TextButton) mStage.getRoot().findActor("back_button");

		// On Android the on-screen back button is hidden, since keyUp handles the hardware BACK
		// key, so the pane can reach the bottom edge.
		if (Tools.isAndroid()) {
			backButton.setVisible(false);
			initPaneY = 0;
		} else {
			initPaneY = backButton.getY() + backButton.getHeight();
		}

		// Setting this before the pane bounds makes the pane fill exactly the gap between the back
		// button and the border image.
		initPaneTop = mGuardaImageTop.getY() - initPaneY;

		mTable = new Table();

		if (Tools.isLowDensity()) {
			mPanel = new ScrollPane(mTable);
		} else {
			mPanel = new ScrollPane(mTable, Tools.getScrollPane());
		}

		// Scrolling is allowed only on the vertical axis.
		mPanel.setScrollingDisabled(true, false);
		mPanel.setFadeScrollBars(true);
		mPanel.setBounds(0, initPaneY, mStage.getWidth(), initPaneTop);
		mPanel.setName("list_pane");
		
		mStage.addActor(mPanel);
		mPanel.setZIndex(50);
		
		mGenericModal = new GenericModal(mStage);
		// Arms the one-time auto-scroll in setupRows.
		mCreate = true;
	}
	
	private void setupRows() {
		// Clears rows from any earlier pass so pairs are not listed twice.
		mTable.reset();
		
		int fragataPoints = RankingUtils.getFragataPoints();
		float rowY = mPanel.getY();
		int rank = 0;
		
		Image lockImage;
		Image facebookAvatarImage;
		Image avatarOpponent;
		Label userNameLabel;
		Label friendNameLabel;
		Label nunberLabel;
		ImageButton rowButton;

		for (final Pair pair : mPlayers) {
			final CPU userOne = (CPU) pair.playerOne;
			final CPU userTwo = (CPU) pair.playerTwo;
			
			// Pairs with a missing profile are skipped before rank is increased, so they take no
			// rank number.
			if (userOne.profile == null || userTwo.profile == null) {
				continue;
			}
			
			rank++;
			
			try {
				boolean isNotChallengable = false;
				
				// A pair is locked when it has more points than the player and sits at least two
				// places above them. With mUserRank 5, rank 3 is locked, but rank 4 is not,
				// because 4 < 4 is false.
				if (pair.points > fragataPoints && rank < mUserRank - 1) {
					isNotChallengable = true;
				}

				String barNameSuffix = "opponent_bar_2vs2";

				// The player's own pair gets its own bar art.
				if (userOne.isRealUser()) {
					barNameSuffix = "user_bar_2vs2";
				}

				String bar = barNameSuffix;
				String barSelected = barNameSuffix + "_over";
				rowButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(bar)), new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(barSelected)));
				rowButton.setPosition(0, 0);

				// Holds the locked flag, despite its name; the listener below needs an effectively
				// final copy.
				final boolean isChallengableFinal = isNotChallengable;
				rowButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Taps do nothing on the player's own row or on locked rows.
						if (!userOne.isRealUser() && !isChallengableFinal) {
							Tools.playGenericClick();
							doClickOpponent(pair);
						}
					}
				});

				
				lockImage = new Image(AssetsHandler.getInstance().findRegion("lock_rank"));
				lockImage.setVisible(false);
				
				// Stores the shown position back on the pair itself.
				pair.rank = rank;
				
				String avatarName = userOne.profile.getAvatar();
				facebookAvatarImage = new Image(AssetsHandler.getInstance().findRegion(avatarName));
				// Marks the image as the stock avatar. The larger scale below is used only if its
				// name reads "facebook" after updateFacebookAvatar.
				facebookAvatarImage.setName("default");
				updateFacebookAvatar(userOne, facebookAvatarImage);

				avatarOpponent = new Image(AssetsHandler.getInstance().findRegion(userTwo.profile.getAvatar()));

				float avatarScale = mImageScale;

				if ("facebook".equals(facebookAvatarImage.getName())) {
					avatarScale = 0.77f;
				}

				facebookAvatarImage.setScale(avatarScale);
				avatarOpponent.setScale(avatarScale);

				facebookAvatarImage.setPosition(Tools.getScreenPixels(67.f), rowButton.getHeight() / 2 - facebookAvatarImage.getHeight() * avatarScale / 2);
				avatarOpponent.setPosition(facebookAvatarImage.getX() + facebookAvatarImage.getWidth() * avatarScale + Tools.getScreenPixels(27.f), facebookAvatarImage.getY());

				// Style precedence: white by default, orange when locked, and yellow for the
				// player's own row, since that check runs last.
				Label.LabelStyle lblStyle = mLblStyleWhite;

				if (isNotChallengable) {
					lblStyle = mLblStyleOrange;
					lockImage.setVisible(true);
				}

				if (userOne.isRealUser()) {
					lblStyle = mLblStyleYellow;
				}

				userNameLabel = new Label(userOne.profile.getName(), lblStyle);
				userNameLabel.setPosition(avatarOpponent.getX() + (facebookAvatarImage.getWidth() * avatarScale) + Tools.getScreenPixels(37.f), rowButton.getHeight() / 2 - userNameLabel.getHeight() / 2 + Tools.getScreenPixels(20.f));

				friendNameLabel = new Label(userTwo.profile.getName(), lblStyle);
				friendNameLabel.setPosition(userNameLabel.getX(), rowButton.getHeight() / 2 - userNameLabel.getHeight() / 2 - Tools.getScreenPixels(15.f));
				
				userNameLabel.setFontScale(0.7f);
				friendNameLabel.setFontScale(0.7f);
				
				nunberLabel = new Label(String.valueOf(rank), lblStyle);
				nunberLabel.setAlignment(Align.center);
				
				// The rank number fills the space left of the first avatar and is centered there.
				nunberLabel.setBounds(-Tools.getScreenPixels(2.f), 0, facebookAvatarImage.getX(), rowButton.getHeight());
				nunberLabel.setWrap(true);

				lockImage.setPosition(rowButton.getWidth() - lockImage.getWidth() - Tools.getScreenPixels(15.f), rowButton.getHeight() / 2 - lockImage.getHeight() / 2);

				Image squareRegionImage = new Image(AssetsHandler.getInstance().findRegion("points_square"));
				squareRegionImage.setPosition(lockImage.getX() - squareRegionImage.getWidth() - Tools.getScreenPixels(25.f), rowButton.getHeight() / 2 - squareRegionImage.getHeight() / 2);
				// Points colors: yellow by default, orange when the pair has more points than the
				// player, and white on the player's own row, since that check runs last.
				Label.LabelStyle lblStylePoints = mLblStyleYellow;

				if (pair.points > fragataPoints) {
					lblStylePoints = mLblStyleOrange;
				}

				if (userOne.isRealUser()) {
					lblStylePoints = mLblStyleWhite;
				}
				
				Label pointsLabel = new Label(String.valueOf(pair.points), lblStylePoints);
				pointsLabel.setAlignment(Align.center);
				pointsLabel.setBounds(squareRegionImage.getX(), squareRegionImage.getY() +  Tools.getScreenPixels(4), squareRegionImage.getWidth(), squareRegionImage.getHeight());
				pointsLabel.setWrap(true);

				// Overlays ignore touches so taps fall through to rowButton and its click
				// listener.
				facebookAvatarImage.setTouchable(Touchable.disabled);
				avatarOpponent.setTouchable(Touchable.disabled);
				userNameLabel.setTouchable(Touchable.disabled);
				friendNameLabel.setTouchable(Touchable.disabled);
				lockImage.setTouchable(Touchable.disabled);
				squareRegionImage.setTouchable(Touchable.disabled);
				pointsLabel.setTouchable(Touchable.disabled);

				Group group = new Group();
				group.setHeight(rowButton.getHeight());
				group.addActor(facebookAvatarImage);
				group.addActor(avatarOpponent);
				// Draw order follows add order, so the bar is drawn over both avatars and under
				// the labels, lock and points box.
				group.addActor(rowButton);
				group.addActor(nunberLabel);
				group.addActor(userNameLabel);
				group.addActor(friendNameLabel);
				group.addActor(lockImage);
				group.addActor(squareRegionImage);
				group.addActor(pointsLabel);

				group.setBounds(0, rowY, rowButton.getWidth(), rowButton.getHeight());
				mTable.add(group).padBottom(Tools.getScreenPixels(20.f));
				mTable.row();
				
				rowY -= group.getHeight();
			} catch (Exception e) { 
				// A row that fails to build does not take up a rank.
				rank--;
			}
		}

		// Scroll the list so the player's own pair is in view.
		if (mUserRank >= 6 && mCreate) {
			// Scroll fraction is the player's rank over the list size. For example, rank 10 of 40
			// gives 1000 / 40 = 25, then 0.25. validate must run first so the pane knows the table
			// height before the percent is applied.
			float percent = ((float) (mUserRank * 100) / mPlayers.size()) / 100.f;
			mPanel.validate();
			mPanel.setScrollPercentY(percent);
			mCreate = false;
		}
	}

	protected void doClickOpponent(Pair pair) {
		// The callback runs only when the player confirms. By then mLoadingModal has been created
		// at the end of this method, so it is safe to use.
		mGenericModal.positiveCallback = new Callback<Object>() {

			public void onCallback(Object value) {
				mGenericModal.close();
				
				User u = new User();
				u.id = 100000;
				
				// Seat order in mUsers: a new User with id 100000, the rival's first player, the
				// player's partner, then the rival's second player.
				mRegion = RegionEnum.CUYO;
				mUsers = new ArrayList<User>();
				mUsers.add(u);
				mUsers.add(pair.playerOne);
				mUsers.add(mMyPair.playerTwo);
				mUsers.add(pair.playerTwo);
				
				mScreen = 13;
				// Assets are queued only if the region, the cards, the gameplay assets or any of
				// the four players' voice assets are not loaded yet. In that case the loading
				// modal is shown while they load.
				if(!AssetsHandler.getInstance().areRegionAssetsLoaded(mRegion) || !(AssetsHandler.getInstance().areCardsLoaded()) || !(AssetsHandler.getInstance().areGameplayAssetsLoaded()) || !(AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(0).profile.speech)))||!(AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(1).profile.speech))) || !(AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(2).profile.speech))) || !(AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(mUsers.get(3).profile.speech))) ) {
					mLoadingModal.show(Tools.getString("loading"));

					AssetsHandler.getInstance().loadRegionAssets(mRegion);
					AssetsHandler.getInstance().loadCardAssets();
					AssetsHandler.getInstance().loadGameplayGenericAssets();
					
					for(User currentUser: mUsers) {
						AssetsHandler.getInstance().loadSpecificVoiceAssets(Speech.valueOf(currentUser.profile.speech));
					}
				}
				// Set whether or not loading was started.
				mLoadingResources = true;
			}
			
		};
		
		mGenericModal.negativeCallback = new Callback<Object>() {

			public void onCallback(Object value) {
				mGenericModal.close();
			}
			
		};
		
		mGenericModal.show(Tools.getString("challenge_noun"), Tools.getString("modal_2vs2_challenge_body", pair.playerOne.profile.getFirstName() + " & " + pair.playerTwo.profile.getFirstName()), LanguagesManager.getInstance().getString("start"), LanguagesManager.getInstance().getString("cancel"));
		// Created after show. Each challenge tap therefore builds a new loading modal on the
		// stage.
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
	}
	
	private void getList() {
		
		// Must run before the steps below: they replace the partner's entry, add the player's
		// pair, assign points, sort and then rank.
		mPlayers = DatabaseService.getAllPairs();
		
		CPU myProfile = new CPU();
		myProfile.profile = Profile.getProfile();
		Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		// The saved partner id defaults to -1 when no partner has been stored.
		int partnerID = prefs.getInteger("prefs_2vs2_partner", -1);
		User userTwo = DatabaseService.getPlayer(partnerID);
		
		mMyPair = new Pair();
		mMyPair.playerOne = myProfile;
		mMyPair.playerTwo = userTwo;
		mMyPair.points = RankingUtils.getFragataPoints();
		
		// Drops the partner's existing pair, so the partner appears only in the player's own pair.
		mPlayers = RankingUtils.removePair(userTwo, mPlayers);
		
		mPlayers.add(mMyPair);
		
		DatabaseService.setupPairsPoints(mPlayers);
		
		Collections.sort(mPlayers);
		
		// The rank is read from the list after sorting, so it matches the row numbers setupRows
		// assigns in that same order.
		mUserRank = RankingUtils.getFragataRank(mPlayers);

		// The rows are built in a posted Runnable, so stage changes happen on the render thread.
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				setupRows();
			}
		});
				
		
	}
	
	private void updateFacebookAvatar(CPU player, final Image image) {
		// Users can turn off remote avatars with this saved setting.
		boolean blockAvatars = Gdx.app.getPreferences("PREFS_TRUCO").getBoolean("prefs_avatar_blocked", false);

		// The stock image is replaced only for the player's own row, and only when the player has
		// Facebook linked and avatars are not blocked. The cached pixmap is cleared first so the
		// load starts fresh.
		if (mProfile.hasFacebook() && player.isRealUser() && !blockAvatars) {
			LocalCache.userFacebookPixmap = null;
			Tools.loadUserAvatarFromFacebook(image);
		}
	}
	
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		// Stage drawing comes before the notification check and BaseScreen rendering.
		checkNotificactions(delta);

		super.render(delta);
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so its widgets see input before this screen's
		// keyUp.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
				
		// A pending saved 2vs2 game makes this screen pop itself at once and clear the flag,
		// without loading the list.
		if(LocalCache.SAVED_GAME_2VS2) {
			ScreenManager.getInstance().popScreen();
			LocalCache.SAVED_GAME_2VS2 = false;
			return;
		}
		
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
		// BACK closes the topmost open layer first: the friend request modal, then the challenge
		// modal. Only when neither is showing does it leave the screen.
		if(keycode == Keys.BACK) {

			Actor friendModal = mStage.getRoot().findActor("friend_request_modal");

			if(friendModal != null && friendModal.isVisible()) {
				friendModal.setVisible(false);
				return true;
			}
			
			if(mGenericModal.isShowing()) {
				mGenericModal.close();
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
	public void showFriendRequest(Profile p) {
		Tools.showFriendRequestModal(this, mStage, null, p);
	}

	@Override
	public void showTournyFriendRequest(Profile p) {
		Tools.showTournyFriendRequestModal(this, mStage, mLoadingModal, p);
	}
	
	@Override
	public void processNewScreen() {
		// The match starts with the mUsers and mRegion filled by the confirm callback, in the 2vs2
		// tour mode.
		mLoadingModal.close();
		SoundsPlayer.getInstance().pauseMenuMusic();
		
		ScreenManager.getInstance().pushScreen(new Gameplay2vs2Screen(mUsers, Mode.TWOVSTWO_TOUR, mRegion, true, null));
		
	}

	@Override
	public void cancelFriendRequest(Profile p) {
		Tools.cancelFriendRequest(mStage, p);
	}
}
