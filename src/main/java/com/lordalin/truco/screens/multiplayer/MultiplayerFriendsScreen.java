/*
 * Shows the player's friend list, lets them find and add other players by email, and sends friends
 * match challenges. Friend data is fetched on background threads through JedisService and, for
 * Facebook-linked profiles, through the Facebook bridge. It is handed back to the render thread
 * with Gdx.app.postRunnable before mUsers and the table are rebuilt. Once the list is drawn,
 * tag-list subscriptions mark each friend online or playing and recolour its row. A challenge
 * opens the waiting modal, and the render loop polls LocalCache.multiplayerFriendsQueue every two
 * seconds for the reply that starts the game or reports a rejection.
 */
package com.lordalin.truco.screens.multiplayer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Frustum;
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
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.shot.Shot;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Tag;
import com.lordalin.truco.model.FacebookData;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.IOSInappModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.RestorePointsModal;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class MultiplayerFriendsScreen extends BaseScreen implements InputProcessor {

	/**
	 * Added friends shown in the table, with Facebook-registered friends appended when the profile
	 * has Facebook. loadFriends replaces the whole list rather than editing it, and the status
	 * callbacks and the search duplicate check read it.
	 */
	protected ArrayList<User> mUsers;
	/**
	 * Facebook friends who can still be invited, each given a synthetic profile. It stays null
	 * when the player has no Facebook, and then updateView draws no invite section.
	 */
	private ArrayList<User> mFacebookFriends;
	/**
	 * mSearchedUser is the last search result, which addFriend adds. mSelectedUser is the friend
	 * being challenged; the waiting-modal callbacks and every send method read it, so it must be
	 * set before any of them runs.
	 */
	private User mSearchedUser, mSelectedUser;
	private Profile mProfile;
	/**
	 * Name colours by state: red for playing, green for connected, gray for offline and white for
	 * invite rows. mLblStyle is only for the search placeholder.
	 */
	private Label.LabelStyle mLblStyleRed, mLblStyleGreen, mLblStyleWhite, mLblStyleGray, mLblStyle;
	private BitmapFont mBmpFont;
	private Stage mStage;
	private Label mSearchString;
	private TextField mTextFieldSearch;
	private TextButton.TextButtonStyle mButStyle;
	/**
	 * Set once updateView has run, so show() re-subscribes to status lists only when there are
	 * rows to update.
	 */
	private boolean mIsLandscape, mFriendsLoaded;
	private LoadingModal mLoadingModal;
	private GenericModal mGenericModal;
	private UserInfoModal mUserInfoModal;
	private WaitingModal mWaitingModal;
	/**
	 * True while the pending challenge went out as a push notification instead of a queue message.
	 * The close paths then also send a closure notification.
	 */
	protected boolean mSentNotification;
	private NotificationsBar mNotificationsBar;
	/**
	 * Time accumulators: deltaSum paces avatar loading at 0.5 s and deltaSumMessages paces queue
	 * polling at 2 s.
	 */
	private float deltaSum, deltaSumMessages;
	/**
	 * Rows whose avatar should be fetched. Row actors add to it from act() and
	 * processFacebookImages drains it one entry at a time.
	 */
	private Queue<FacebookData> facebookQueue = new LinkedList<>();
	/**
	 * mInitPaneY is the scroll pane's bottom edge and mFinalPaneY its height.
	 */
	private float mInitPaneY, mFinalPaneY;
	/**
	 * Content of the friends scroll pane; friend rows are found in it by the name "row_<emailId>".
	 */
	private Table mTable;

	/**
	 * Builds the static layout: header, search box, separators, scroll pane and modals. It ends
	 * with loadFriends, which fills the table asynchronously.
	 */
	public MultiplayerFriendsScreen() {
		mStage = new SingleTouchStage(Tools.getViewport());
		// Shares the stage with the inherited stage field.
		stage = mStage;
		mProfile = Profile.getProfile();
		mIsLandscape = Tools.isLandscape();
		Tools.addBaseBackground(mStage);
		String title;
		title = Tools.getString("friends");
		Tools.addHeader(mStage, title);
		Tools.addBackButton(mStage);

		mUsers = new ArrayList<User>();
		mBmpFont = AssetsHandler.getInstance().findBitmapFont("yanone_50");
		mLblStyleRed = new Label.LabelStyle(mBmpFont, new Color(0.6784314f, 0.16470589f, 0.105882354f, 1));
		mLblStyleGreen = new Label.LabelStyle(mBmpFont, new Color(0.7294118f, 0.92156863f, 0.23137255f, 1));
		mLblStyleWhite = new Label.LabelStyle(mBmpFont, new Color(1, 1, 1, 1));
		mLblStyleGray = new Label.LabelStyle(mBmpFont, new Color(0.4392157f, 0.4392157f, 0.4392157f, 1));
		// The service call runs on its own thread so screen construction does not wait on it.
		new Thread() {

			public void run() {
				JedisService.emptyQueue("queue_" + mProfile.emailId);
			};
		}.start();

		TextureAtlas.AtlasRegion region = AssetsHandler.getInstance().findRegion("input_search");
		Image image = new Image(region);
		// The search box sits 40 scaled pixels below the header ornament and is shifted 130 left
		// so the search button fits to its right. The cast needs an actor named "firulet" on the
		// stage.
		Image firulet = (Image) mStage.getRoot().findActor("firulet");
		image.setPosition(mStage.getWidth() / 2 - image.getWidth() / 2 - Tools.getScreenPixels(130), firulet.getY() - image.getHeight()
				- Tools.getScreenPixels(40));

		BitmapFont fontYanone = AssetsHandler.getInstance().findBitmapFont("yanone");
		mLblStyle = new Label.LabelStyle(fontYanone, new Color(0.4392157f, 0.4392157f, 0.4392157f, 1));
		// Placeholder drawn over the text field. It is untouchable so taps reach the field
		// beneath; it is hidden on click and shown again after a search or a back press.
		mSearchString = new Label(Tools.getString("type_email") + "...", mLblStyle);

		mSearchString.setPosition(image.getX() + Tools.getScreenPixels(20), (image.getY() + image.getHeight() / 2) - mSearchString.getHeight()
				/ 2);
		mSearchString.setTouchable(Touchable.disabled);
		// Low-density screens move the placeholder and field up 5 scaled pixels to line up with
		// the box art.
		if (Tools.isLowDensity()) {
			mSearchString.setY(mSearchString.getY() + Tools.getScreenPixels(5));
		}

		TextFieldStyle textFieldStyle = new TextFieldStyle();
		textFieldStyle.font = fontYanone;
		textFieldStyle.fontColor = Color.WHITE;
		textFieldStyle.cursor = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("cursor"));
		float wImage = region.getRegionWidth();
		float hImage = region.getRegionHeight();
		mTextFieldSearch = new TextField("", textFieldStyle);
		mTextFieldSearch.setName("search_input");
		// The field is 40 px narrower than the box art and starts 20 px in, which leaves a 20 px
		// margin on each side.
		mTextFieldSearch.setWidth(wImage - Tools.getScreenPixels(40));
		mTextFieldSearch.setHeight(hImage);
		mTextFieldSearch.setPosition(image.getX() + Tools.getScreenPixels(20), image.getY());
		if (Tools.isLowDensity()) {
			mTextFieldSearch.setY(mTextFieldSearch.getY() + Tools.getScreenPixels(5));
		}
		mTextFieldSearch.setMaxLength(40);
		mTextFieldSearch.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				mSearchString.setVisible(false);

			}

		});

		// Enter is detected two ways: through the platform utility's flag, which is reset with
		// init() after use so one press is handled once, and through libGDX's ENTER key state.
		mTextFieldSearch.setTextFieldListener(new TextFieldListener() {

			@Override
			public void keyTyped(TextField textField, char key) {
				if (ScreenManager.getPlatformUtils().isKeyEnterPressed()) {
					doSearch(textField.getText(), true);
					ScreenManager.getPlatformUtils().init();
				}
				if (Gdx.input.isKeyPressed(Keys.ENTER)) {
					doSearch(textField.getText(), true);
				}
			}
		});

		mButStyle = new TextButton.TextButtonStyle();
		mButStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_search"));
		mButStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_search_over"));
		mButStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_37");

		TextButton but_search = new TextButton(Tools.getString("search").toUpperCase(), mButStyle);
		// The field text is read when the button is clicked, not when the listener is created.
		but_search.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				String value = mTextFieldSearch.getText();
				doSearch(value, true);
			}
		});

		if (Tools.isLowDensity()) {
			but_search.padBottom(Tools.getScreenPixels(20));
		}

		// 20 px right of the box and vertically centred on it.
		but_search.setPosition(image.getX() + image.getWidth() + Tools.getScreenPixels(20), (image.getY() + image.getHeight() / 2)
				- but_search.getHeight() / 2);

		Image separator1 = new Image(AssetsHandler.getInstance().findRegion("f_separator"));
		separator1.setPosition(mStage.getWidth() / 2 - separator1.getWidth() / 2, image.getY() - Tools.getScreenPixels(30));

		Image separator2 = new Image(AssetsHandler.getInstance().findRegion("f_separator"));
		separator2.setPosition(mStage.getWidth() / 2 - separator2.getWidth() / 2, separator1.getY() - separator2.getHeight()
				- Tools.getScreenPixels(10));

		// The back button comes from Tools.addBackButton. On Android it is hidden, the hardware
		// key goes through keyUp, and the pane starts at the bottom. Elsewhere the pane starts
		// just above the button.
		TextButton backButton = (TextButton) mStage.getRoot().findActor("back_button");
		mInitPaneY = 0;
		if (Tools.isAndroid()) {
			backButton.setVisible(false);
			mInitPaneY = 0;
		} else {
			mInitPaneY = backButton.getY() + backButton.getHeight();
		}

		// Pane height is the search button's y minus the pane bottom minus a 70 px gap. For
		// example, a button at 1000 with the pane bottom at 100 gives 1000 - 100 - 70 = 830
		// (before pixel scaling).
		mFinalPaneY = but_search.getY() - mInitPaneY - Tools.getScreenPixels(70);
		mTable = new Table();

		float paneWidth = mStage.getWidth();
		// In landscape the pane is half the stage plus 150 px wide and starts 50 px left of the
		// search box. In portrait it spans the full width from x 0.
		if (mIsLandscape) {
			paneWidth = (mStage.getWidth() / 2) + Tools.getScreenPixels(150);
		}

		ScrollPane scrollPaneFriends;
		if (Tools.isLowDensity()) {
			scrollPaneFriends = new ScrollPane(mTable);
		} else {
			scrollPaneFriends = new ScrollPane(mTable, Tools.getScrollPane());
		}

		// Only vertical scrolling is allowed.
		scrollPaneFriends.setScrollingDisabled(true, false);
		scrollPaneFriends.setBounds(mIsLandscape ? image.getX() - Tools.getScreenPixels(50) : 0, mInitPaneY, paneWidth, mFinalPaneY);

		// Actors draw in the order they are added, so the search widgets and separators draw over
		// the pane.
		mStage.addActor(scrollPaneFriends);
		mStage.addActor(image);
		mStage.addActor(mTextFieldSearch);
		mStage.addActor(mSearchString);
		mStage.addActor(but_search);
		mStage.addActor(separator2);
		mStage.addActor(separator1);

		mGenericModal = new GenericModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		mUserInfoModal = new UserInfoModal(mStage);
		mWaitingModal = new WaitingModal(mStage);
		// User closed the waiting modal. closeWaitingModal() also pushes FRIEND_CANCELLED to the
		// friend's queue, and a push-sent challenge additionally gets a closure notification.
		mWaitingModal.closeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object params) {
				closeWaitingModal();
				if (mSentNotification) {
					sendClosureNotification();
				}
				mSentNotification = false;
			}
		};
		// The wait timed out. The cleanup is the same as for a manual close, plus a notice naming
		// the opponent, which relies on mSelectedUser still being set.
		mWaitingModal.completeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object params) {
				closeWaitingModal();
				LogUtil.i("TIME IS OVER FOR WAITING");
				mNotificationsBar.show(Tools.getString("opponent_no_answer_in_time", mSelectedUser.profile.getFirstName()));
				if (mSentNotification) {
					sendClosureNotification();
				}
				mSentNotification = false;
			}
		};

		// Clears the platform key flags so an earlier enter or back press is not acted on here.
		ScreenManager.getPlatformUtils().init();
		loadFriends();
	}

	/**
	 * Subscribes to the Online and Playing tag lists. Each response is a JSON object whose member
	 * names are email ids. The matching flag is rebuilt for every friend and the rows are
	 * recoloured. updateView calls this after each rebuild, and show() calls it on return; hide()
	 * leaves both lists.
	 */
	private void listenMessages() {
		LogUtil.i("FriendsScreen: listenMessages()");
		JedisService.shot.tagList(Tag.Online, new Shot.Callback() {

			@Override
			public void call(JsonValue response) {
				// Nothing to mark before the friend list has loaded; loadFriends empties mUsers
				// while it works.
				if (mUsers.isEmpty()) {
					return;
				}
				Iterator<JsonObject.Member> emailIds = response.asObject().iterator();
				ArrayList<String> connecteds = new ArrayList<>();
				while (emailIds.hasNext()) {
					connecteds.add(emailIds.next().getName());
				}

				// Every flag is cleared before matching, so friends missing from this response
				// become offline. For example, a response {a, b} with friends a and c leaves a
				// connected and c not.
				for (User user : mUsers) {
					user.connected = false;
					for (String emailId : connecteds) {
						if (user.profile.emailId.equals(emailId)) {
							user.connected = true;
						}
					}
				}
				updateStatesView();
			}

		});

		JedisService.shot.tagList(Tag.Playing, new Shot.Callback() {

			@Override
			public void call(JsonValue response) {
				Iterator<JsonObject.Member> emailIds = response.asObject().iterator();
				ArrayList<String> playings = new ArrayList<>();
				while (emailIds.hasNext()) {
					playings.add(emailIds.next().getName());
				}

				// Same reset-then-match pattern as the Online list, applied to the playing flag.
				for (User user : mUsers) {
					user.playing = false;
				}

				for (User user : mUsers) {
					for (String emailId : playings) {
						if (user.profile.emailId.equals(emailId)) {
							user.playing = true;
						}
					}
				}

				updateStatesView();
			}

		});
	}

	/**
	 * Called every 2 s from render. It takes at most one message per call, so a backlog of three
	 * messages needs about six seconds. Handling is deferred to the next frame with postRunnable.
	 * The same tick restarts the truco service if it has stopped. Any exception is logged.
	 */
	private void checkMessages() {
		try {
			if (!LocalCache.multiplayerFriendsQueue.isEmpty()) {
				LogUtil.i("Found message in friends queue!");
				final String value = LocalCache.multiplayerFriendsQueue.poll();
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						processMessage(value);

					}
				});
			}

			if (!ScreenManager.getTrucoService().isRunning()) {
				LogUtil.i("MAIN SERVICE THREAD WAS NOT RUNNING...RESTART.");
				ScreenManager.getTrucoService().start();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * The message is JSON with "value" naming a GameStatus and an optional "data" holding the
	 * opponent profile as a nested object or a string. An unknown status makes valueOf throw, and
	 * the outer catch logs it.
	 */
	private void processMessage(String message) {

		try {
			JSONObject json = new JSONObject(message);
			GameStatus status = GameStatus.valueOf(json.getString("value"));
			LogUtil.i("processMessage: " + message);
			Profile opponent = null;
			// A missing or unparsable "data" leaves opponent null, and a rejection then shows the
			// nameless message.
			try {
				Object obj = json.get("data");
				String data = null;
				if (obj instanceof JSONObject) {
					data = json.getJSONObject("data").toString();
				} else {
					data = json.getString("data");
				}
				opponent = Profile.toProfile(data);
			} catch (Exception e) {
			}

			LogUtil.i("RECEIVED ************ " + status + " ************** RECEIVED");
			switch (status) {

			// Acts only while a challenge is pending. It closes with send=false, so no
			// FRIEND_CANCELLED message goes back to the friend who rejected.
			case REJECT_GAME:
				LogUtil.i("Opponent rejected the match.");
				if (mWaitingModal.isShowing()) {
					closeWaitingModal(false);
					if (opponent == null) {
						mNotificationsBar.show(Tools.getString("match_rejected_no_name"));
					} else {
						mNotificationsBar.show(Tools.getString("match_rejected", opponent.getFirstName()));
					}
				}

				break;
			// Also guarded by the waiting modal, so a START_GAME arriving after the user cancelled
			// is ignored. The opponent profile from "data" is handed to gameplay.
			case START_GAME:
				if (mWaitingModal.isShowing()) {
					closeWaitingModalNoListener(false);
					Tools.startGameplay(this, mLoadingModal, opponent, true, 6);
				}

				break;

			default:
				break;

			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	protected void closeWaitingModal() {
		closeWaitingModal(true);
	}

	/**
	 * Stops the modal's progress action before closing it. send=true also pushes FRIEND_CANCELLED
	 * to mSelectedUser's queue.
	 */
	protected void closeWaitingModal(boolean send) {
		LogUtil.i("CLOSE WAITING MODAL");
		mWaitingModal.cancelProgressAction();
		mWaitingModal.close();

		if (send) {
			sendCancellation();
		}

	}

	/**
	 * Same steps as closeWaitingModal(boolean); START_GAME uses it with send=false.
	 */
	protected void closeWaitingModalNoListener(boolean send) {
		LogUtil.i("CLOSE WAITING MODAL");
		mWaitingModal.cancelProgressAction();
		mWaitingModal.close();
		if (send) {
			sendCancellation();
		}
	}

	/**
	 * On a background thread, builds a FRIEND_CANCELLED message carrying this player's profile
	 * JSON and appends it to queue_<friend email>. mSelectedUser is read when the thread runs, not
	 * when it is started.
	 */
	protected void sendCancellation() {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject jsonSend = JSONUtils.getObject(MessageType.FRIEND_CANCELLED, new JSONObject(mProfile.getJson()));
					JedisService.rpush("queue_" + mSelectedUser.profile.emailId, jsonSend.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}.start();
	}

	/**
	 * Validates the query, rejects current friends, then looks the profile up off the render
	 * thread and offers it in the user info modal. With tryNewEmail true, a miss triggers a lookup
	 * in the new_old_emails hash and one retry with tryNewEmail false, so the chain stops after
	 * one hop.
	 */
	protected void doSearch(final String emailSearch, final boolean tryNewEmail) {
		// An empty field gets a validation message. A null query passes this check and is stopped
		// by the next one.
		if ("".equals(emailSearch)) {
			mNotificationsBar.show(Tools.getString("field_validation_blank"));
			return;
		}

		if (emailSearch == null) {
			return;
		}

		if (emailSearch.contains("@facebook.com")) {
			String[] split = emailSearch.split("@");
			try {
				long id = Long.valueOf(split[0]);
				LogUtil.i("Facebook email is using id. Correct: " + id);
			} catch (Exception e) {
				mNotificationsBar.show(LanguagesManager.getInstance().getString("no_user_found"));
				return;
			}
		}

		// Closes the keyboard and drops focus before searching.
		ScreenManager.getPlatformUtils().init();
		Gdx.input.setOnscreenKeyboardVisible(false);
		mStage.setKeyboardFocus(null);

		// Exact email match against the loaded list.
		User actualFriend = validateActualFriends(emailSearch);
		if (actualFriend != null) {
			mNotificationsBar.show(Tools.getString("user_is_already_friend", actualFriend.profile.getFirstName()));
			return;
		}

		mLoadingModal.show(Tools.getString("searching"));
		new Thread() {
			public void run() {
				final String value = JedisService.getProfile(emailSearch);
				// A null value with tryNewEmail false falls through to the final runnable, which
				// shows "no_user_found".
				if (value == null) {

					if (tryNewEmail) {
						//No user found for email. Try search for new one.
						final String newEmail = JedisService.hget("new_old_emails", emailSearch);
						Gdx.app.postRunnable(new Runnable() {

							@Override
							public void run() {
								mLoadingModal.close();
								if (Tools.isValidString(newEmail)) {
									doSearch(newEmail, false);
								} else {
									mNotificationsBar.show(LanguagesManager.getInstance().getString("no_user_found"));
								}
							}
						});
						// Returning here keeps the second runnable below from also being queued.
						return;
					}
				} else {
					mSearchedUser = new User();
					mSearchedUser.profile = Profile.toProfile(value);
					// An unparsable profile ends the search with no message.
					if (mSearchedUser.profile == null) {
						mLoadingModal.close();
						return;
					}
					// Starts fetching the Facebook avatar into the modal's image before the modal
					// is shown.
					if (mSearchedUser.profile.hasFacebook()) {
						Tools.loadFacebookImage(mSearchedUser.profile.facebookId, mUserInfoModal.mImageAvatar, LocalCache.imagesCache);
					}
				}

				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						mLoadingModal.close();
						if (value == null) {
							mNotificationsBar.show(LanguagesManager.getInstance().getString("no_user_found"));
						} else {
							// Searching your own email is rejected only after the lookup succeeds.
							if (mSearchedUser.profile.emailId.equals(mProfile.emailId)) {
								mNotificationsBar.show(LanguagesManager.getInstance().getString("cannot_add_yourself"));
								return;
							}
							// Both buttons clear the field and restore the placeholder; only "add"
							// goes on to addFriend, which reads mSearchedUser.
							mUserInfoModal.positiveCallback = new Callback<Object>() {

								@Override
								public void onCallback(Object params) {
									mUserInfoModal.close();
									mTextFieldSearch.setText("");
									mSearchString.setVisible(true);
									addFriend();
								}
							};
							mUserInfoModal.negativeCallback = new Callback<Object>() {

								@Override
								public void onCallback(Object params) {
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
		}.start();
	}

	/**
	 * Returns the loaded friend with exactly this email, or null. Any exception during the scan,
	 * such as a friend with a null profile, is swallowed and also yields null.
	 */
	private User validateActualFriends(String email) {
		if (email == null) {
			return null;
		}

		try {
			for (User user : mUsers) {
				if (user.profile.emailId != null && user.profile.emailId.equals(email)) {
					return user;
				}
			}
		} catch (Exception e1) {
		}
		return null;
	}

	/**
	 * Stores the friendship in the background, then rebuilds the whole list through loadFriends on
	 * the render thread.
	 */
	protected void addFriend() {
		mLoadingModal.show(Tools.getString("loading"));
		new Thread() {
			public void run() {
				JedisService.addFriend(mProfile.emailId, mSearchedUser.profile.emailId);
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						loadFriends();
					}
				});
			}

		}.start();
	}

	/**
	 * Mirror of addFriend: removes the friendship in the background, then reloads the list.
	 */
	protected void removeFriend(final User user) {
		mLoadingModal.show(Tools.getString("loading"));
		new Thread() {
			public void run() {
				JedisService.removeFriend(mProfile.emailId, user.profile.emailId);
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						loadFriends();
					}
				});

			}

		}.start();
	}

	/**
	 * Empties mUsers at once, so status callbacks during loading do nothing. The stored ordered
	 * friends are copied into loaded. A player without Facebook sees only those. Otherwise three
	 * remote steps run in turn before the view updates: the Facebook friend list, the matching
	 * registered users, and the invitable friends.
	 */
	protected void loadFriends() {
		mLoadingModal.show(Tools.getString("loading"));
		mUsers = new ArrayList<User>();

		new Thread() {
			public void run() {

				LogUtil.i("Loading friends...");
				ArrayList<User> users = JedisService.getOrderedFriends("friends_" + mProfile.emailId);
				LogUtil.i("Friends from database: " + users);
				// A separate list is built off-thread and swapped into mUsers only on the render
				// thread.
				final ArrayList<User> loaded = new ArrayList<User>();
				loaded.addAll(users);

				if (!mProfile.hasFacebook()) {
					//No facebook.
					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {
							LogUtil.i("Done! Updating view now...");
							mUsers = loaded;
							updateView();
						}
					});
					return;
				}

				ScreenManager.getFacebook().loadFriends(new Callback<Object>() {

					@Override
					public void onCallback(Object params) {
						@SuppressWarnings("unchecked")
						final ArrayList<User> users = (ArrayList<User>) params;
						for (User user : users) {
							LogUtil.i("User direct: " + user.name + ", id: " + user.facebookId);
						}

						new Thread() {
							@Override
							public void run() {
								// Registered Facebook friends are flagged facebookFriend, which
								// hides their delete button. They are sorted and appended after
								// the stored friends.
								ArrayList<User> facebookUsers = JedisService.getFacebookUsers(users);
								for (User user : facebookUsers) {
									LogUtil.i("User from redis: " + user.name);
									user.facebookFriend = true;
								}
								Collections.sort(facebookUsers);
								loaded.addAll(facebookUsers);
								// The combined list is cached before the invitable friends are
								// fetched.
								LocalCache.friends = loaded;
								loadNonInvitedFacebookFriends(new Callback<Object>() {

									@Override
									public void onCallback(Object params) {
										Gdx.app.postRunnable(new Runnable() {

											@Override
											public void run() {
												LogUtil.i("Done! Updating view now...");
												mUsers = loaded;
												updateView();
											}
										});

									}
								});
							}
						}.start();
					}
				});
			};
		}.start();
	}

	private void loadNonInvitedFacebookFriends(final Callback<Object> callback) {
		Callback<Object> objectCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object params) {
				mFacebookFriends = (ArrayList<User>) params;
				for (User user : mFacebookFriends) {
					Profile p = new Profile();
					p.name = user.name;
					p.facebookId = user.facebookId;
					p.emailId = p.facebookId + "@facebook.com";
					p.avatar = "default_man";
					user.profile = p;
				}
				Collections.sort(mFacebookFriends);
				LogUtil.i("Found " + mFacebookFriends.size() + " non invited friends!");

				callback.onCallback(null);
			}
		};
		ScreenManager.getFacebook().loadInvitableFriends(objectCallback);
	}

	/**
	 * On the render thread, picks each friend's frame with playing over connected over
	 * disconnected. user.frame remembers the last frame name, so unchanged rows are skipped. The
	 * name colour follows the same priority. Rows are found by name, so only added friends are
	 * reached.
	 */
	protected void updateStatesView() {
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				for (User user : mUsers) {
					Group row = (Group) mTable.findActor("row_" + user.profile.emailId);
					if (row == null) {
						return;
					}

					Image frame = (Image) row.findActor("image_frame");
					if (frame == null) {
						return;
					}
					String newFrame = "f_disconnected";
					if (user.playing) {
						newFrame = "f_playing";
					} else if (user.connected) {
						newFrame = "f_connected";
					}

					if (user.frame != null && user.frame.equals(newFrame)) {
						continue;
					}

					user.frame = newFrame;
					frame.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(newFrame)));
					((Label) row.findActor("label_name")).setStyle(user.playing ? mLblStyleRed : user.connected ? mLblStyleGreen : mLblStyleGray);
				}
			}
		});
	}

	/**
	 * Gives entries without a profile the same synthetic Facebook profile as
	 * loadNonInvitedFacebookFriends. It then keeps only entries whose facebookId matches no loaded
	 * friend.
	 */
	protected ArrayList<User> getNonAddedFriends(ArrayList<User> total) {
		ArrayList<User> nonAdded = new ArrayList<User>();
		for (User user : total) {
			if (user.profile == null) {
				Profile p = new Profile();
				p.name = user.name;
				p.facebookId = user.facebookId;
				p.emailId = p.facebookId + "@facebook.com";
				p.avatar = "default_man";
				user.profile = p;
			}
			if (!contains(mUsers, user)) {
				nonAdded.add(user);
			}
		}
		return nonAdded;
	}

	/**
	 * Matches by facebookId only; entries without a profile or facebookId never match. The user
	 * argument must already have a profile.
	 */
	private boolean contains(ArrayList<User> mUsers2, User user) {
		for (User actual : mUsers2) {
			if (actual.profile == null) {
				continue;
			}
			if (actual.profile.facebookId == null) {
				continue;
			}
			if (actual.profile.facebookId.equals(user.profile.facebookId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears and rebuilds the table: friend rows first, then, if there are invitable friends, a
	 * header with an "invite all" button followed by their rows. Both paths close the loading
	 * modal. Status subscriptions are started here so they update the rows just built.
	 */
	private void updateView() {
		LogUtil.i("Final friends found: " + mUsers);
		listenMessages();
		mFriendsLoaded = true;
		mTable.reset();
		mTable.align(Align.top);

		// Starting height threaded through getMatchRow, which lowers it by each row's height.
		float yMatch = mStage.getHeight() - Tools.getScreenPixels(219);

		// Row index; index 0 triggers the table's top padding in getMatchRow.
		int j = -1;
		//Adding my friends
		for (User user : mUsers) {
			j++;
			yMatch = getMatchRow(user, yMatch, j, false);
		}

		if (mFacebookFriends == null || mFacebookFriends.isEmpty()) {
			mLoadingModal.close();
			return;
		}
		//Adding invite section
		Image separator = new Image(AssetsHandler.getInstance().findRegion("f_separator"));
		mTable.add(separator);
		mTable.row();

		Group group = new Group();
		Label inviteLabel = new Label(Tools.getString("invite"), mLblStyleWhite);
		inviteLabel.setFontScale(1.5f);
		inviteLabel.setY(Tools.getScreenPixels(10));

		TextButton but_invite_all = new TextButton(Tools.getString("all").toUpperCase(), mButStyle);
		but_invite_all.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				sendMultipleRequests();
			}
		});

		// The invite-all button is placed within the group from the stage width.
		but_invite_all.setPosition(mStage.getWidth() / 2 - but_invite_all.getWidth() + Tools.getScreenPixels(30), Tools.getScreenPixels(-5));

		group.addActor(inviteLabel);
		group.addActor(but_invite_all);
		group.setWidth(but_invite_all.getWidth());
		// 1.5 times the label height matches its 1.5 font scale.
		group.setHeight(inviteLabel.getHeight() * (float) 1.5);

		mTable.add(group).padBottom(Tools.getScreenPixels(10));
		mTable.row();

		separator = new Image(AssetsHandler.getInstance().findRegion("f_separator"));
		mTable.add(separator).padBottom(Tools.getScreenPixels(40));
		mTable.row();

		mLoadingModal.close();
		// Adding non added
		j = -1;
		for (User user : mFacebookFriends) {
			j++;
			yMatch = getMatchRow(user, yMatch, j, true);
		}

	}

	/**
	 * Builds one row: a background button that handles taps, the avatar at 0.55 scale, a state
	 * frame, the name and a delete button, grouped and added to the table. It returns yMatch
	 * lowered by the row height. A user without a profile adds nothing and returns yMatch
	 * unchanged.
	 */
	private float getMatchRow(final User user, float yMatch, int j, boolean nonAdded) {
		if (user.profile == null) {
			return yMatch;
		}
		ImageButton matchRow = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_bkg_bar")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_bkg_bar_over")));
		matchRow.setPosition(0, 0);

		TextureRegion avatarRegion = Tools.getAvatarRegion(user.profile);
		Image avatar = new Image(avatarRegion);

		// setScale does not change getHeight, so the scaled height is computed by hand to centre
		// the avatar.
		avatar.setPosition(Tools.getScreenPixels(00), matchRow.getHeight() / 2 - (avatar.getHeight() * 0.55f) / 2);
		avatar.setScale(0.55f);
		avatar.setTouchable(Touchable.disabled);
		user.avatarTextureRegion = new TextureRegionDrawable(avatarRegion);

		// Starts disconnected; updateStatesView swaps the drawable later by the name image_frame.
		final Image frame = new Image(AssetsHandler.getInstance().findRegion("f_disconnected"));
		frame.setPosition(avatar.getX() - Tools.getScreenPixels(13), matchRow.getHeight() / 2 - frame.getHeight() / 2);
		frame.setTouchable(Touchable.disabled);
		frame.setName("image_frame");

		matchRow.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				doClickRow(user, nonAdded);
			}

		});

		Label userNameLabel = new Label(user.profile.name, mLblStyleGray);
		userNameLabel.setName("label_name");
		// The name starts 35 px past the avatar's scaled width.
		userNameLabel.setPosition(avatar.getX() + avatar.getWidth() * 0.55f + Tools.getScreenPixels(35), matchRow.getHeight() / 2
				- userNameLabel.getHeight() / 2);

		if (Tools.isLowDensity()) {
			userNameLabel.setY(userNameLabel.getY() + Tools.getScreenPixels(5));
		}

		// Invite rows use a white name and the Facebook frame. In friend rows, playing is applied
		// after connected, so it wins when both are set.
		if (nonAdded) {
			userNameLabel.setStyle(mLblStyleWhite);
			frame.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_facebook")));
		} else {
			if (user.connected) {
				userNameLabel.setStyle(mLblStyleGreen);
				frame.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_connected")));
			}

			if (user.playing) {
				userNameLabel.setStyle(mLblStyleRed);
				frame.setDrawable(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_playing")));
			}
		}

		ImageButton deleteButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_delete")),
				new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("f_delete_over")));
		// Each click reassigns the generic modal's positive callback, so the confirmation removes
		// the row's own user.
		deleteButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				//Ask for confirmation
				mGenericModal.positiveCallback = new Callback<Object>() {

					@Override
					public void onCallback(Object params) {
						mGenericModal.close();
						removeFriend(user);

					}
				};
				mGenericModal.show(Tools.getString("modal_remove_friend_title"),
						Tools.getString("modal_remove_friend_body", user.profile.getFirstName()),
						LanguagesManager.getInstance().getString("ok"), Tools.getString("cancel"));

			}

		});

		// Right-aligned 18 px from the row's edge.
		deleteButton.setPosition(matchRow.getX() + matchRow.getWidth() - deleteButton.getWidth() - Tools.getScreenPixels(18), matchRow.getHeight()
				/ 2 - deleteButton.getWidth() / 2);

		// Hidden for invite rows and for friends that came from Facebook, so only stored friends
		// can be removed.
		if (nonAdded || user.facebookFriend) {
			deleteButton.setVisible(false);
		}

		avatar.setTouchable(Touchable.disabled);
		userNameLabel.setTouchable(Touchable.disabled);

		// Each frame, tests the row centre against the camera frustum. While visible and not yet
		// queued, it counts frames, and at 50 it queues the row's avatar once. Separately, once
		// the image cache holds the friend's facebookId, it loads the avatar a single time.
		// Exceptions are logged with the queue contents.
		Group actor = new Group() {

			private boolean updated;

			private int counter;

			private boolean cached;

			@Override
			public void act(float delta) {
				super.act(delta);
				FacebookData data = (FacebookData) getUserObject();
				float x = getWidth() / 2;
				// The parent's y is added because the row's own y is relative to the table.
				float y = getParent().getY() + getY() + getHeight() / 2;
				Frustum frustum = getStage().getCamera().frustum;
				boolean pointInFrustum = frustum.pointInFrustum(x, y, 0);

				try {
					if (pointInFrustum && data != null && data.user.profile.hasFacebook()) {
						if (!updated) {
							// Frames, not seconds: at 60 fps a row must stay visible about 0.8 s
							// before its avatar is queued.
							counter++;
							if (counter >= 50) {
								updated = true;
								facebookQueue.add(data);
							}
						}
					}

					if (LocalCache.imagesCache != null && data.user != null && data.user.profile != null && data.user.profile.facebookId != null
							&& LocalCache.imagesCache.containsKey(data.user.profile.facebookId)) {
						if (!cached) {
							loadFacebookImage(data.user, data.image);
							cached = true;
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
					LogUtil.e("List: " + facebookQueue);
				}
			}
		};
		FacebookData data = new FacebookData(user, avatar);
		if (!nonAdded) {
			// Only friend rows are named, so updateStatesView never touches invite rows.
			actor.setName("row_" + user.profile.emailId);
		}
		actor.setUserObject(data);
		actor.setHeight(matchRow.getHeight());
		actor.addActor(matchRow);
		actor.addActor(avatar);
		actor.addActor(frame);
		actor.addActor(userNameLabel);
		actor.addActor(deleteButton);

		actor.setBounds(0, yMatch, matchRow.getWidth(), matchRow.getHeight());
		mTable.add(actor).padBottom(Tools.getScreenPixels(40));
		// Both loops in updateView restart j, so the same top padding is simply set again for the
		// invite list.
		if (j == 0) {
			mTable.padTop(Tools.getScreenPixels(20));
		}
		mTable.padRight(Tools.getScreenPixels(10));
		mTable.row();

		return yMatch - actor.getHeight();
	}

	/**
	 * Loads at most one queued avatar per 0.5 s. The frame that reaches the threshold resets the
	 * timer and polls instead of adding its delta, so at 60 fps about 31 frames pass between
	 * loads. Errors are ignored.
	 */
	private void processFacebookImages(float delta) {
		if (deltaSum >= 0.5f) {
			deltaSum = 0f;
			try {
				FacebookData data = facebookQueue.poll();
				if (data == null) {
					return;
				}
				loadFacebookImage(data.user, data.image);
			} catch (Exception e) {
			}
		} else {
			deltaSum += delta;
		}

	}

	/**
	 * Invite rows send a Facebook app request. For friends, the checks run in order: playing, then
	 * too-old versions (iOS below 6000, others below 340), then offline, then online. Offline
	 * friends at 4000 or above get only a disconnected notice. From 477 to 3999 they can be
	 * challenged by push or with restored points. Below 477 they can only be challenged. For
	 * example, an offline Android friend at 500 gets the two-option modal, and one at 400 gets the
	 * challenge-only modal.
	 */
	protected void doClickRow(final User user, boolean nonAdded) {
		if (nonAdded) {
			ScreenManager.getFacebook().sendAppRequest(user.profile.facebookId);
		} else {
			if (user.playing) {
				mNotificationsBar.show(Tools.getString("friend_playing", user.profile.getFirstName()));
			} else if ((user.profile.isIOS() && user.profile.version < 6000) || (!user.profile.isIOS() && user.profile.version < 340)) {
				mNotificationsBar.show(Tools.getString("friend_old_version", user.profile.getFirstName()));
			} else {
				if (!user.connected) {

					if (user.profile.version >= 4000) {
						String key = "friend_disconnected";
						// Female profiles use the "_female" variant of the message key.
						if (user.profile.isFemale()) {
							key += "_female";
						}
						mNotificationsBar.show(Tools.getString(key, user.profile.getFirstName()));
					} else if (user.profile.version >= 477) {
						final IOSInappModal modal = new IOSInappModal(mStage);
						modal.positiveCallback = new Callback<Object>() {

							@Override
							public void onCallback(Object params) {
								mSelectedUser = user;
								mGenericModal.close();
								modal.close();
								// A plain challenge clears any points left from an earlier
								// restore.
								LocalCache.RESTORE_POINTS = null;
								sendNotificationRequest();
							}
						};

						modal.middleCallback = new Callback<Object>() {

							@Override
							public void onCallback(Object params) {
								mSelectedUser = user;
								mGenericModal.close();
								modal.close();
								showRestoreModal(true);
							}
						};

						modal.show(Tools.getString("modal_send_notif_title"),
								Tools.getString("modal_send_notif_body", user.profile.getFirstName()), Tools.getString("challenge").toUpperCase(),
								Tools.getString("restore").toUpperCase(), Tools.getString("cancel"));
					} else {
						mGenericModal.positiveCallback = new Callback<Object>() {

							@Override
							public void onCallback(Object params) {
								mSelectedUser = user;
								mGenericModal.close();
								// This path clears the stored restore-points preference before
								// sending.
								Tools.removePreference("prefs_restore_points");
								sendNotificationRequest();
							}
						};
						mGenericModal.show(Tools.getString("modal_send_notif_title"),
								Tools.getString("modal_send_notif_body", user.profile.getFirstName()), Tools.getString("challenge").toUpperCase(),
								Tools.getString("cancel"));
					}
					return;
				}

				// Online friends get the user info modal, whose challenge button sends a queue
				// request directly.
				mUserInfoModal.positiveCallback = new Callback<Object>() {

					@Override
					public void onCallback(Object params) {
						mUserInfoModal.close();
						mSelectedUser = user;
						LocalCache.RESTORE_POINTS = null;
						sendMatchRequest();
					}
				};
				// Versions 477 and up get a third button that opens the restore-points modal.
				boolean versionAllowed = (user.profile.version >= 477 || (user.profile.isIOS() && user.profile.version >= 7000));
				if (versionAllowed) {
					mUserInfoModal.middleCallback = new Callback<Object>() {

						@Override
						public void onCallback(Object params) {
							mUserInfoModal.close();
							mSelectedUser = user;
							showRestoreModal(false);
						}
					};
					mUserInfoModal.show(user, Tools.getString("challenge").toUpperCase(), Tools.getString("cancel"), true, false, LocalCache.imagesCache);
					mUserInfoModal.updateButtons(Tools.getString("challenge").toUpperCase(), Tools.getString("modal_restore_points_title")
							.toUpperCase(), Tools.getString("cancel").toUpperCase());
				} else {
					mUserInfoModal.show(user, Tools.getString("challenge").toUpperCase(), Tools.getString("cancel"), true, false, LocalCache.imagesCache);
				}
			}
		}
	}

	/**
	 * Collects a score to resume from, then sends it through a notification or a match request.
	 * params is two strings: this player's points, then the friend's. Cancelling clears
	 * mSelectedUser.
	 */
	private void showRestoreModal(final boolean sendNotif) {
		final RestorePointsModal restore = new RestorePointsModal(mStage);
		restore.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object params) {
				restore.close();
				String[] points = (String[]) params;
				final int leftPoints = Integer.valueOf(points[0]);
				final int rightPoints = Integer.valueOf(points[1]);
				// Each side must be 0 to 29.
				if (leftPoints < 0 || leftPoints >= 30 || rightPoints < 0 || rightPoints >= 30) {
					LogUtil.i("Notification error");
					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {
							mNotificationsBar.show(Tools.getString("error_points"));
						}
					});
					return;
				}

				// 15 or more on either side is allowed only when the player's profile has toThirty
				// set. For example, 20 and 5 without it shows error_points_total.
				if ((leftPoints >= 15 || rightPoints >= 15) && !mProfile.toThirty) {
					mNotificationsBar.show(Tools.getString("error_points_total"));
					return;
				}

				if (sendNotif) {
					sendNotificationRequest(points);
				} else {
					sendMatchRequest(points);
				}

			}
		};

		restore.negativeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object params) {
				restore.close();
				mSelectedUser = null;
			}
		};

		restore.show();
	}

	protected void sendMatchRequest() {
		sendMatchRequest(null);
	}

	/**
	 * Shows the waiting modal for mSelectedUser, then in the background appends a FRIEND_REQUEST
	 * with this profile to the friend's queue. With points, info_points maps emails to scores:
	 * {"12","7"} becomes {me: "12", friend: "7"}. The same map is kept in
	 * LocalCache.RESTORE_POINTS, which is cleared otherwise.
	 */
	protected void sendMatchRequest(final String[] points) {
		mWaitingModal.show(mSelectedUser.profile);
		new Thread() {

			public void run() {
				try {
					JSONObject jsonSend = JSONUtils.getObject(MessageType.FRIEND_REQUEST, new JSONObject(mProfile.getJson()));
					LocalCache.RESTORE_POINTS = null;
					if (points != null) {
						JSONObject pointsJson = new JSONObject();
						pointsJson.put(mProfile.emailId, points[0]);
						pointsJson.put(mSelectedUser.profile.emailId, points[1]);

						jsonSend.put("info_points", pointsJson);
						LocalCache.RESTORE_POINTS = pointsJson;
					}

					JedisService.rpush("queue_" + mSelectedUser.profile.emailId, jsonSend.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			};
		}.start();
	}

	protected void sendNotificationRequest() {
		sendNotificationRequest(null);
	}

	/**
	 * A null rank means the friend is not in the new_connected sorted set. That friend is reached
	 * by push notification with the points attached, and mSentNotification is set so closing later
	 * sends a closure notice. Otherwise a FRIEND_REQUEST goes to the friend's queue as in
	 * sendMatchRequest.
	 */
	protected void sendNotificationRequest(final String[] vals) {

		mWaitingModal.show(mSelectedUser.profile, 80);
		new Thread() {
			public void run() {
				try {
					Long lastTimeUsed = JedisService.zrank("new_connected", mSelectedUser.profile.emailId);
					LogUtil.i("rank: " + lastTimeUsed);
					if (lastTimeUsed == null) {
						mSentNotification = true;
						Tools.sendGcmMessage("multiplayer", mSelectedUser.profile.registrationId, mProfile.emailId, mSelectedUser.profile.emailId,
								Tools.getString("notif_multi_title"), Tools.getString("notif_multi_body", mProfile.getFirstName()), vals);
						LocalCache.RESTORE_POINTS = null;
						if (vals != null) {
							JSONObject pointsJson = new JSONObject();
							pointsJson.put(mProfile.emailId, vals[0]);
							pointsJson.put(mSelectedUser.profile.emailId, vals[1]);
							LocalCache.RESTORE_POINTS = pointsJson;
						}
					} else {
						JSONObject jsonSend = JSONUtils.getObject(MessageType.FRIEND_REQUEST, new JSONObject(mProfile.getJson()));
						JedisService.rpush("queue_" + mSelectedUser.profile.emailId, jsonSend.toString());
						mSentNotification = false;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			};
		}.start();
	}

	/**
	 * In the background, clears the flag and sends a push whose fourth argument is
	 * "close_notifications" where sendNotificationRequest passes the friend's email.
	 */
	protected void sendClosureNotification() {
		LogUtil.i("sendClosureNotification");
		new Thread() {
			public void run() {
				mSentNotification = false;
				Tools.sendGcmMessage("GCM", mSelectedUser.profile.registrationId, mProfile.emailId, "close_notifications",
						Tools.getString("notif_multi_title"), Tools.getString("notif_multi_body", mProfile.getFirstName()));
			}
		}.start();
	}

	/**
	 * Tools builds one recipient string from the invitable friends, and it is sent as a single app
	 * request.
	 */
	protected void sendMultipleRequests() {
		String ramdomFriends = Tools.getRandomFriendsAsString(mFacebookFriends);
		ScreenManager.getFacebook().sendAppRequest(ramdomFriends);
	}

	/**
	 * Skipped when the profile's denouncesAvatar count exceeds 98. Otherwise a background thread
	 * loads from pictureUrl when present, or by facebookId, into the image and the shared cache.
	 */
	private void loadFacebookImage(final User user, final Image image) {
		if (user.profile.denouncesAvatar > 98) {
			LogUtil.i("Facebook avatar forbidden. More than 20 denounces found for: " + user.profile.name);
			return;
		}

		new Thread() {
			public void run() {
				if (Tools.isValidString(user.pictureUrl)) {
					Tools.loadFacebookImageFromURL(user.profile.facebookId, user.pictureUrl, image, LocalCache.imagesCache);
				} else {
					Tools.loadFacebookImage(user.profile.facebookId, image, LocalCache.imagesCache);
				}
			};
		}.start();
	}

	@Override
	public boolean keyDown(int key) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Back closes the topmost layer in this order: the friend request modal, then the generic
	 * modal, then the user info modal. A showing waiting modal swallows the press without closing.
	 * With nothing open, the screen is popped. BACK is always consumed.
	 */
	@Override
	public boolean keyUp(int key) {

		if (key == Keys.BACK) {

			Actor actor = mStage.getRoot().findActor("friend_request_modal");
			if (actor != null && actor.isVisible()) {
				actor.setVisible(false);
				return true;
			}

			if (mWaitingModal.isShowing()) {
				return true;
			}

			if (mGenericModal.isShowing()) {
				mGenericModal.close();
				return true;
			}

			if (mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				return true;
			}

			ScreenManager.getInstance().popScreen();

			return true;

		}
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
	public void resize(int width, int height) {
	}

	@Override
	public void processNewScreen() {

	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();

		super.render(delta);

		// The platform back flag resets the search field and placeholder, and init() clears the
		// flag so it acts once.
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			LogUtil.i("Back is pressed!");
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
			mSearchString.setVisible(true);
			mTextFieldSearch.setText("");
		}

		// Example: at 60 fps about 120 frames accumulate before a poll, then the counter restarts
		// at zero.
		if (deltaSumMessages >= 2f) {
			checkMessages();
			deltaSumMessages = 0;
		} else {
			deltaSumMessages += delta;
		}

		processFacebookImages(delta);
		checkNotificactions(delta);
	}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so widgets get input before this screen's
		// keyUp.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		// On first show, updateView subscribes after loading, so this only covers returning to the
		// screen.
		if (mFriendsLoaded) {
			listenMessages();
		}
		super.show();
	}

	@Override
	public void hide() {
		// Leaves both status lists so their callbacks stop while the screen is hidden.
		if (JedisService.isShotAvailable()) {
			JedisService.shot.tagListLeave(Tag.Online, Tag.Playing);
		}
	}

	@Override
	public void pause() {
		super.pause();
		// A pending challenge is cancelled when the app pauses, and a push-sent one also gets a
		// closure notice.
		if (mWaitingModal.isShowing()) {
			closeWaitingModal();
			if (mSentNotification) {
				sendClosureNotification();
			}
		}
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
	public void showFriendRequest(Profile profile) {
		// Friend-request modals are delegated to Tools with this screen's stage; the tournament
		// variant gets no loading modal.
		Tools.showFriendRequestModal(this, mStage, mLoadingModal, profile);
	}

	@Override
	public void showTournyFriendRequest(Profile profile) {
		Tools.showTournyFriendRequestModal(this, mStage, null, profile);
	}

	@Override
	public void cancelFriendRequest(Profile profile) {
		Tools.cancelFriendRequest(mStage, profile);
	}

	/**
	 * Touch events are left unhandled so the stage processes them.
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
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}

	protected ArrayList<User> getFakeUsers() {
		ArrayList<User> list = new ArrayList<User>();
		list.add(new User("Sample Player 1", "sample.player01"));
		list.add(new User("Sample Player 2", "sample.player02"));
		list.add(new User("Sample Player 3", "sample.player03"));
		list.add(new User("Sample Player 4", "sample.player04"));
		list.add(new User("Sample Player 5", "sample.player05"));
		list.add(new User("Sample Player 6", "sample.player06"));
		list.add(new User("Sample Player 7", "sample.player07"));
		list.add(new User("Sample Player 8", "sample.player08"));
		list.add(new User("Sample Player 9", "sample.player09"));
		list.add(new User("Sample Player 10", "sample.player10"));
		list.add(new User("Sample Player 11", "sample.player11"));
		list.add(new User("Sample Player 12", "sample.player12"));
		return list;
	}

}
