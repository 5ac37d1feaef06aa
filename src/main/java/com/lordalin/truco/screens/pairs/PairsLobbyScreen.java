/*
 * Runs the lobby for four-player pair matches. A background poll thread asks JedisService for all
 * tables, sleeping 500 ms between calls, and hands both the table list and incoming messages to
 * the render thread through postRunnable. From the list the user can create a table, take a seat
 * (with a password when the table has one), leave, inspect or denounce seated players, and set
 * private or public filters. When the user's table reports all seats taken, doSendACK sends
 * START_GAME to the other players' queues and a stage action checks once a second for their
 * ACK_LOBBY replies. Once every reply is in, doStartGame builds the player list and
 * processNewScreen pushes the gameplay screen; after TIMEOUT_ACK checks the user leaves the table
 * instead. Flags such as mTableGame, mUpdateList and mAvoidCloseLoading are written by both the
 * worker threads and the render thread.
 */
package com.lordalin.truco.screens.pairs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.ConnectionMode;
import com.lordalin.truco.enums.DenounceEnum;
import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.enums.Mode;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.CPU;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.TableGame;
import com.lordalin.truco.model.User;
import com.lordalin.truco.model.Wrapper;
import com.lordalin.truco.screens.BaseScreen;
import com.lordalin.truco.screens.modals.DenounceModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.screens.modals.PairsDataModal;
import com.lordalin.truco.screens.modals.PasswordModal;
import com.lordalin.truco.screens.modals.UserInfoModal;
import com.lordalin.truco.screens.modals.WaitingModal;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.GridTableList;
import com.lordalin.truco.ui.SingleTouchStage;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.SoundsPlayer;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class PairsLobbyScreen extends BaseScreen implements InputProcessor {
	
	/**
	 * Single-touch stage on the shared viewport; every modal and list in this screen is built on
	 * it.
	 */
	private Stage mStage;
	private final boolean mIsLandscape;
	private WaitingModal mWaitingModal;
	
	private NotificationsBar mNotificationsBar;
	
	private GenericModal mGenericModal;
	private LoadingModal mLoadingModal;
	
	/**
	 * While true, a table refresh must not close the loading modal. It is set while a create,
	 * join, leave or start request is still pending and cleared when that request finishes.
	 */
	private boolean mAvoidCloseLoading;
	/**
	 * loadLobbyTable starts a poll thread only when this is true and resets it to false. Each
	 * delivered table list sets it back to true, and join and leave clear it while their requests
	 * run.
	 */
	protected boolean mUpdateList;
	
	private GridTableList mGridUserList;
	/**
	 * Most recent table list from the poll, which getYourGame searches.
	 */
	protected Array<TableGame> mTableGames;
	
	private Profile mProfile;
	private Profile mSelectedProfile;
	private UserInfoModal mUserInfoModal;
	private DenounceModal mDenounceModal;
	private final PairsDataModal mPairsDataModal;
	private PasswordModal mPasswordModal;
	/**
	 * The table the user sits at, or null. Each poll recomputes it through getYourGame, and
	 * leaving or deleting the table sets it to null.
	 */
	private TableGame mTableGame;
	/**
	 * Filter flags kept in preferences. The two click handlers in addFilters never let a click
	 * leave both set.
	 */
	protected boolean mWithPrivates;
	protected boolean mWithPublic;
	protected boolean mCancelled;
	/**
	 * True from doSendACK until timeOutACK. While it is set, table lists from the poll are dropped
	 * so the start handshake is not disturbed.
	 */
	private boolean mSendingACK;
	/**
	 * Emails of players whose ACK_LOBBY message has arrived, each stored once. clearTasks empties
	 * it.
	 */
	private ArrayList<String> mAcks;
	/**
	 * Stops doStartGame from running twice; hide resets it.
	 */
	private boolean mStarting;
	private ArrayList<User> mUsers;
	private boolean mHost;
	/**
	 * Number of one-second checks the start handshake allows, so about 20 seconds in total.
	 */
	protected static final int TIMEOUT_ACK = 20;
	private int mActionCount = 0;
	private RepeatAction mRepeatAction;
	private boolean mRunThread;
	/**
	 * The poll loop runs only while it is the thread held here, so assigning a new thread makes
	 * the old loop exit after its current pass.
	 */
	private volatile Thread mTablesThread;
	protected boolean mStartingMatch;
	protected boolean mWaiting;
	private final RegionEnum mRegion;

	public PairsLobbyScreen(RegionEnum region) {
		mRegion = region;
		
		mAcks = new ArrayList<String>();
		
		mStage = new SingleTouchStage(Tools.getViewport());
		// Also exposed through the inherited stage field.
		stage = mStage;
		
		mProfile = Profile.getProfile();
		
		Tools.addMenuBackground(mStage);

		mIsLandscape = Tools.isLandscape();
		
		if (!mIsLandscape) {
			Tools.addDarkHeader(mStage, Tools.getString("lobby_pairs"));
		}
		
		// Only the portrait layout uses this bar, to place the create button.
		Image bottomBar = (Image)mStage.getRoot().findActor("bottom_bar");
		
		BitmapFont whiteFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		Label.LabelStyle whiteLabelStyle = new Label.LabelStyle(whiteFont, Color.WHITE);
		
		TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
		buttonStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button"));
		buttonStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_over"));
		buttonStyle.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("button_disabled"));
		buttonStyle.font = AssetsHandler.getInstance().findBitmapFont("button_font");
		buttonStyle.disabledFontColor = Color.GRAY;
		buttonStyle.fontColor = Color.WHITE;
		
		final TextButton createButton = new TextButton(Tools.getString("create_table"), buttonStyle);
		createButton.setName("create_button");
		
		
		createButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				Tools.playMenuClick();
				
				// Without a connection a disconnected modal is shown and no table is created or
				// left.
				if (!JedisService.isShotConnected()) {
					Tools.showDisconnectedModal(mStage);
				} else {
					doCreateButtonClick();
				}
			}
		});
		mStage.addActor(createButton);
		
		TextButton.TextButtonStyle buttonStyle2 = new TextButton.TextButtonStyle();
		buttonStyle2.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn"));
		buttonStyle2.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn_over"));
		buttonStyle2.disabled = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("tf_ch_btn_disabled"));
		buttonStyle2.disabledFontColor = new Color(0.4f, 0.4f, 0.4f, 1.0f);
		buttonStyle2.font = AssetsHandler.getInstance().findBitmapFont("yanone");
		buttonStyle2.fontColor = Color.WHITE;
		
		final TextButton rankingButton = new TextButton(Tools.getString("rankings"), buttonStyle2);
		rankingButton.setTransform(true);
		rankingButton.getLabel().setFontScale(0.8f);
		rankingButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				
				ScreenManager.getInstance().pushScreen(new PairsRankingScreen());
			}
		});
		
		// Medium and low density screens get extra bottom padding (20 and 25 scaled pixels).
		if (Tools.isMedDensity()) {
			createButton.padBottom(Tools.getScreenPixels(20));
		} else if (Tools.isLowDensity()) {
			createButton.padBottom(Tools.getScreenPixels(25));
		}
		
		if (mIsLandscape) {
			createButton.setPosition(mStage.getWidth()/2-createButton.getWidth()/2, mStage.getHeight() - createButton.getHeight() - Tools.getScreenPixels(10));
		} else {
			createButton.setPosition(mStage.getWidth()/2-createButton.getWidth()/2, bottomBar.getY() - createButton.getHeight() + Tools.getScreenPixels(10));
		}
		
		// Placed 30 scaled pixels from the right edge and centred on the create button's height.
		// In portrait it moves to the top bar instead.
		rankingButton.setPosition(mStage.getWidth() - rankingButton.getWidth() - Tools.getScreenPixels(30), createButton.getY() + createButton.getHeight()/2 - rankingButton.getHeight()/2);
		
		if (!mIsLandscape) {
			rankingButton.setY(mStage.getHeight() - rankingButton.getHeight() - Tools.getScreenPixels(40));
		}
		mStage.addActor(rankingButton);
		
		mGridUserList = new GridTableList(mStage);
		mGridUserList.callbackUser = new Callback<Object>() {
			public void onCallback(Object pCallbackValue) {
				Wrapper wrapper = (Wrapper)pCallbackValue;
				
				// Tables with a non-empty password go through the password modal first.
				if (Tools.isValidString(wrapper.tableGame.password)) {
					doTableClickPassword(wrapper);
				} else {
					doTableClick(wrapper);
				}
			}
		};
		mGridUserList.callbackTable = new Callback<Object>() {
			public void onCallback(Object pCallbackValue) {
				
			}
		};
		
		ImageButton backBtn = Tools.addIOSBackButton(mStage);
		backBtn.setY(mStage.getHeight() - backBtn.getHeight() - Tools.getScreenPixels(40));
		
		addFilters(createButton);
		
		mWaitingModal = new WaitingModal(mStage);
		
		mNotificationsBar = new NotificationsBar(mStage);
		
		mGenericModal = new GenericModal(mStage);
		
		mLoadingModal = new LoadingModal(mStage, LoadingModal.Type.MATCHES);
		
		mUserInfoModal = new UserInfoModal(mStage);
		
		mPairsDataModal = new PairsDataModal(mStage);
		
		mDenounceModal = new DenounceModal(mStage);
		// Raises the chosen denounce counter on the selected profile, tracks the event and saves
		// the profile. It then stores a per-email preference flag, which doTableClick reads to
		// hide the denounce option for that player later. Finally the new total is sent to the
		// "denounces" sorted set on a worker thread.
		mDenounceModal.positiveCallback = new Callback<Object>() {
			public void onCallback(Object pCallbackValue) {
				Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
				DenounceEnum denounce = (DenounceEnum)pCallbackValue;
				
				switch (denounce) {
					case NAME:
						mSelectedProfile.denouncesName++;
						break;
					case AVATAR:
						mSelectedProfile.denouncesAvatar++;
						break;
					case LANGUAGE:
						mSelectedProfile.denouncesLanguage++;
						break;
					case CHEAT:
						mSelectedProfile.denouncesCheat++;
						break;
					default:
						break;
				}
				
				ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.DENOUNCE.toString(), "Type", denounce.toString());
				
				mSelectedProfile.saveInRedis();
				mDenounceModal.close();
				
				// The key is built from the denounced player's email, so it is remembered once per
				// player on this device.
				prefs.putBoolean("prefs_denounce_key_" + mSelectedProfile.emailId, true);
				prefs.flush();
				
				new Thread() {
					public void run() {
						JedisService.zadd("denounces", mSelectedProfile.getTotalDenounces(), mSelectedProfile.emailId);
					};
				}.start();
				
				Tools.addDenouncer(denounce, mSelectedProfile.emailId);
			}
		};
		
		mUserInfoModal.denounceCallback = new Callback<Object>() {
			public void onCallback(Object pCallbackValue) {
				mUserInfoModal.close();
				
				// The user info modal can be reached with no selected profile, so the denounce
				// modal opens only when there is one.
				if (mSelectedProfile != null) {
					mDenounceModal.show(Tools.getFirstName(mSelectedProfile.getName()));
					mDenounceModal.toFront();
				}
			}
		};
	}

	/**
	 * Builds two checkbox groups below the create button, one for private-only and one for
	 * public-only, each starting from its saved preference. Turning one on turns the other off and
	 * saves both. For example, with private on, a click on public gives public on and private off.
	 */
	private void addFilters(final TextButton createButton) {
		Group crib = new Group();
		
		Image roundBox = new Image(AssetsHandler.getInstance().findRegion("round_box"));
		roundBox.setScaleX(0.5f);
		
		crib.addActor(roundBox);
		
		BitmapFont filterFont = AssetsHandler.getInstance().findBitmapFont("yanone");
		Label.LabelStyle filterLabelStyle = new Label.LabelStyle(filterFont, new Color(210f/255f, 208f/255f, 205f/255f, 1f));
		
		Label onlyPrivateBtn = new Label(Tools.getString("private_tables_only"), filterLabelStyle);
		onlyPrivateBtn.setWrap(true);
		onlyPrivateBtn.setAlignment(Align.center);
		// The label spans the box at its half-scaled width, starting 30 scaled pixels in.
		onlyPrivateBtn.setBounds(Tools.getScreenPixels(30), 0, roundBox.getWidth() * roundBox.getScaleX(), roundBox.getHeight());
		
		if (Tools.isLowDensity()) {
			onlyPrivateBtn.setY(onlyPrivateBtn.getY() + Tools.getScreenPixels(8));
		}
		
		crib.addActor(onlyPrivateBtn);
		
		this.mWithPrivates = Tools.getPreferenceBool("prefs_only_private_tables", false);
		
		final TextureRegion checkOffReg = AssetsHandler.getInstance().findRegion("checkbox_off");
		final TextureRegion checkOnReg = AssetsHandler.getInstance().findRegion("checkbox_on");
		final Image check = new Image (this.mWithPrivates?checkOnReg:checkOffReg);
		check.setScale(0.9f);
		check.setPosition(Tools.getScreenPixels(25), Tools.getScreenPixels(12));
		crib.addActor(check);
		
		// The private box ends 20 scaled pixels left of centre, and the public box starts 20
		// scaled pixels right of centre at the same height.
		crib.setPosition(mStage.getWidth()/2 - roundBox.getWidth() * roundBox.getScaleX() - Tools.getScreenPixels(20), createButton.getY() - roundBox.getHeight() - Tools.getScreenPixels(20));
		mStage.addActor(crib);
		
		Group cribPublic = new Group();
		
		Image roundBox2 = new Image(AssetsHandler.getInstance().findRegion("round_box"));
		roundBox2.setScaleX(roundBox.getScaleX());
		
		cribPublic.addActor(roundBox2);
		
		Label onlyPublicBtn = new Label(Tools.getString("public_tables_only"), filterLabelStyle);
		onlyPublicBtn.setWrap(true);
		onlyPublicBtn.setAlignment(Align.center);
		onlyPublicBtn.setBounds(Tools.getScreenPixels(30), 0, roundBox2.getWidth() * roundBox2.getScaleX(), roundBox2.getHeight());
		
		if (Tools.isLowDensity()) {
			onlyPublicBtn.setY(onlyPublicBtn.getY() + Tools.getScreenPixels(8));
		}
		
		cribPublic.addActor(onlyPublicBtn);
		
		this.mWithPublic = Tools.getPreferenceBool("prefs_only_public_tables", false);
		
		final Image checkPublic = new Image(this.mWithPublic?checkOnReg:checkOffReg);
		checkPublic.setScale(check.getScaleX());
		checkPublic.setPosition(check.getX(), Tools.getScreenPixels(12));
		
		ClickListener cl = new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (mWithPublic) {
					checkPublic.setDrawable(new TextureRegionDrawable(checkOffReg));
				} else {
					checkPublic.setDrawable(new TextureRegionDrawable(checkOnReg));
					
					if (mWithPrivates) {
						check.setDrawable(new TextureRegionDrawable(checkOffReg));
						Tools.setPreferenceBool("prefs_only_private_tables", false);
						mWithPrivates = false;
					}
				}
				
				mWithPublic = !mWithPublic;
				
				Tools.setPreferenceBool("prefs_only_public_tables", mWithPublic);
			}
		};
		
		ClickListener cl2 = new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (mWithPrivates) {
					check.setDrawable(new TextureRegionDrawable(checkOffReg));
				} else {
					check.setDrawable(new TextureRegionDrawable(checkOnReg));
					
					if (mWithPublic) {
						checkPublic.setDrawable(new TextureRegionDrawable(checkOffReg));
						Tools.setPreferenceBool("prefs_only_public_tables", false);
						mWithPublic = false;
					}
				}
				
				mWithPrivates = !mWithPrivates;
				
				Tools.setPreferenceBool("prefs_only_private_tables", mWithPrivates);
			}
		};
		
		crib.addListener(cl2);
		cribPublic.addListener(cl);
		
		cribPublic.addActor(checkPublic);
		
		cribPublic.setPosition(mStage.getWidth()/2 + Tools.getScreenPixels(20), crib.getY());
		mStage.addActor(cribPublic);
	}

	private void doTableClickPassword(final Wrapper wrapper) {
		// A user who already sits at a table cannot join another, so a notice naming that table is
		// shown instead.
		if (mTableGame != null) {
			Gdx.app.postRunnable(new Runnable() {
				public void run() {
					mNotificationsBar.show(Tools.getString("already_registered", mTableGame.id));
				}
			});
		} else {
			// Each click builds a new modal, and the key handler reads this field to close it.
			mPasswordModal = new PasswordModal(mStage);
			mPasswordModal.positiveCallback = new Callback<Object>() {
				public void onCallback(Object pCallbackValue) {
					mPasswordModal.close();

					// Exact match against the table's stored password. On a match, the normal seat
					// click runs.
					if (((String)pCallbackValue).equals(wrapper.tableGame.password)) {
						doTableClick(wrapper);
					} else {
						Gdx.app.postRunnable(new Runnable() {
							public void run() {
								new NotificationsBar(mStage).show(Tools.getString("passwords_do_not_match"));
							}
						});
					}
				}
			};
			mPasswordModal.negativeCallback = new Callback<Object>() {
				public void onCallback(Object pCallbackValue) {
					mPasswordModal.close();
				}
			};
			mPasswordModal.show(Tools.getString("modal_password_body_user"));
		}
	}

	private void doTableClick(Wrapper wrapper) {
		LogUtil.i("doTableClick");
		// A null profile means an empty seat was clicked, so the user tries to join it. Otherwise
		// the seated player's info is shown, with the denounce option only if that player was not
		// already denounced from this device.
		if (wrapper.profile == null) {
			if (mTableGame == null) {
				addUserToTable(wrapper);
			} else {
				mNotificationsBar.show(Tools.getString("already_registered", mTableGame.id));
			}
		} else {
			User user = new User();
			user.profile = wrapper.profile;
			mSelectedProfile = user.profile;
			
			Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
			boolean checkDenounced = prefs.getBoolean("prefs_denounce_key_" + user.profile.emailId, false);
			
			mUserInfoModal.show(user, Tools.getString("ok"), null, true, !checkDenounced);
		}
	}

	private void doCreateButtonClick() {
		if (mTableGame == null) {
			createTableGame();
		} else {
			leaveUserFromTable();
		}
	}

	/**
	 * Frees the user's seat and then, on a worker thread, either deletes the whole table or
	 * removes the user's "email:seat" entries from the table's flag list. mTableGame is set to
	 * null afterwards, and the loading modal stays up until that happens.
	 */
	protected void leaveUserFromTable() {
		if (mTableGame == null) {
			return;
		}

		// The seat index is read before removal because the same index is both reinserted and used
		// in the list entry.
		final int index = mTableGame.getIndexEmail(mProfile.emailId);

		mTableGame.playersEmails.remove(mProfile.emailId);
		// Putting null back at the old index keeps the other seats in place. For example, [a, me,
		// c, x] becomes [a, c, x] after the remove and [a, null, c, x] after the insert.
		mTableGame.playersEmails.add(index, null);

		mLoadingModal.show(Tools.getString("exiting"));
		mAvoidCloseLoading = true;
		mUpdateList = false;

		LogUtil.i("leaveUserFromTable, size:  " + mTableGame.playersEmails);
		
		// When no player is left, the table itself is deleted rather than just the user's entry.
		if (mTableGame.getPlayersSize() == 0) {
			new Thread() {
				public void run() {
					mAvoidCloseLoading = false;
					
					if (mTableGame == null) {
						return;
					}

					boolean closed = JedisService.deleteTableGame(mTableGame);
					
					if (closed) {
						LogUtil.i("Table " + mTableGame.id + " deleted. I was the only player and i left. Value: " + closed);
						mTableGame = null;
						mUpdateList = true;
					}
				};
			}.start();
		} else {
			// Same "email:seat" format that addUserToTable pushes, so lrem with count 0 removes
			// every matching entry.
			final String val = mProfile.emailId + ":" + index;
			
			LogUtil.i("leaveUserFromTable: " + val);

			new Thread() {
				public void run() {
					try {
						if (mTableGame == null) {
							return;
						}
						
						Long result = JedisService.lrem("flag_shot_" + mTableGame.getKey(), 0, val);
						
						LogUtil.i("result: " + result);
						
						mAvoidCloseLoading = false;
						
						updateCreateButton();
						
						mTableGame = null;
						mUpdateList = true;
					} catch (Exception e) {
					}
				};
			}.start();
		}
	}

	/**
	 * Pushes "email:seat" onto the table's flag list and, on the render thread, compares the
	 * returned length with totalPlayers. For a four-player table, 5 means the table is full, so
	 * the entry is removed and the user leaves. Exactly 4 shows the starting message, and anything
	 * lower releases the loading modal. A length of 0 or less changes nothing.
	 */
	protected void addUserToTable(final Wrapper wrapper) {
		mLoadingModal.show(Tools.getString("registering"));
		mAvoidCloseLoading = true;
		
		final String set = "flag_shot_" + wrapper.tableGame.getKey();
		final String val = mProfile.emailId + ":" + wrapper.posClicked;
		
		mUpdateList = false;

		new Thread() {
			public void run() {
				final Long length = JedisService.rpush(set, val);

				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						if (length > 0) {
							mUpdateList = true;
							
							LogUtil.i("TABLE PLAYERS LENGTH: " + String.valueOf(length));
							
							// A longer list means another player took the last seat first.
							if (length > wrapper.tableGame.totalPlayers) {
								showErrorMessage("table_full");
								mAvoidCloseLoading = false;
								new Thread() {
									public void run() {
										JedisService.lrem(set, 0, val);
									}
								}.start();
								leaveUserFromTable();
							} else if (length == wrapper.tableGame.totalPlayers) {
								mLoadingModal.show(Tools.getString("starting"));
							} else {
								mAvoidCloseLoading = false;
							}
						}
					}
				});
			}
		}.start();
	}

	protected void showErrorMessage(final String key) {
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				mNotificationsBar.show(Tools.getString(key));
			}
		});
	}

	protected void updateCreateButton() {
		TextButton createButton = (TextButton)mStage.getRoot().findActor("create_button");

		if (createButton == null) {
			return;
		}

		if (mTableGame == null) {
			createButton.setText(Tools.getString("create_table"));
		} else {
			createButton.setText(Tools.getString("exit"));
		}
	}

	protected void createTableGame() {
		LogUtil.i("createTableGame");
		mPairsDataModal.positiveCallback = new Callback<Object>() {
			public void onCallback(Object pCallbackValue) {
				PairsDataModal.TableData data = (PairsDataModal.TableData)pCallbackValue;
				
				final TableGame tableGame = new TableGame();
				
				tableGame.playersEmails = new ArrayList<String>();
				// Pair tables always have four seats.
				tableGame.totalPlayers = 4;
				tableGame.withFlor = data.flor;
				// Only a 30-point choice makes the match go to thirty.
				tableGame.toThirty = data.points == 30;
				tableGame.signals = data.signals;
				
				if (data.password) {
					tableGame.password = data.pwdString;
				} else {
					// An empty password keeps the table off the password path in the seat click
					// callback.
					tableGame.password = "";
				}
				
				LogUtil.i("Signals: " + tableGame.signals);
				LogUtil.i("withFlor: " + tableGame.withFlor);
				LogUtil.i("toThirty: " + tableGame.toThirty);
				LogUtil.i("Password: " + tableGame.password);
				
				// Each seat starts as the literal string "null", not a Java null.
				for (int i = 0; i < 4; i++) {
					tableGame.playersEmails.add("null");
				}
				 
				doCreateTableGame(tableGame);
			}
		};
		mPairsDataModal.show();
	}

	/**
	 * Creation runs on a worker thread. The result is handled on the render thread: a null result
	 * shows a generic error, and a table result becomes mTableGame and turns the button into exit.
	 */
	protected void doCreateTableGame(final TableGame tableGame) {
		mLoadingModal.show(Tools.getString("loading"));
		mAvoidCloseLoading = true;
		
		LogUtil.i("doCreateTableGame: " + tableGame);
		new Thread() {
			public void run() {
				JedisService.createTableGame(new Callback<Object>() {
					@Override
					public void onCallback(final Object pCallbackValue) {
						Gdx.app.postRunnable(new Runnable() {
							public void run() {
								mAvoidCloseLoading = false;
								
								if (pCallbackValue != null) {
									mTableGame = (TableGame) pCallbackValue;
									updateCreateButton();
								} else {
									mNotificationsBar.show(Tools.getString("generic_error"));
								}
							}
						});
					}
				}, tableGame);
			}
		}.start();
	}

	public void loadLobbyTable() {
		// Only one poll thread is started per enable; the table callback sets the flag again after
		// each delivery.
		if (mUpdateList) {
			mUpdateList = false;
			
			final Callback<Object> callbackMges = new Callback<Object>() {
	    		public void onCallback(Object pCallbackValue) {
	    			if (pCallbackValue == null) {
	    				return;
	    			}
	    			
	    			String mssg = (String)pCallbackValue;
	    			if (Tools.isValidString(mssg)) {
	    				LogUtil.i("GOT MESSAGE IN LOBBY: " + mssg);
	    				
	    				processMessage(mssg);
	    			}
	    		}
	    	};
	    	
			final Callback<Object> callbackTables = new Callback<Object>() {
				@Override
				public void onCallback(final Object pCallbackValue) {
					Gdx.app.postRunnable(new Runnable() {
						public void run() {
							mUpdateList = true;
							
							// Lists that arrive during the start handshake are dropped, though the
							// flag is still set above.
							if (mSendingACK) {
								return;
							}
							
			                if (pCallbackValue != null) {
			                	mTableGames = (Array<TableGame>)pCallbackValue;
			                	mTableGame = getYourGame();
			                	
			                	mGridUserList.update(mTableGames);
			                	
			                	// The loading modal closes on refresh unless a pending request
			                	// holds it.
			                	if (!mAvoidCloseLoading && mLoadingModal.isShowing()) {
			                		LogUtil.i("mLoadingModal closed 1");
			                		mLoadingModal.close();
			                	}
			                	
			                	updateCreateButton();
			                	
			                	if (mTableGame != null && mUpdateList) {
			                		// A full table starts the ack handshake once; mSendingACK
			                		// blocks repeats from later polls.
			                		if (mTableGame.getPlayersSize() == mTableGame.totalPlayers) {
			                			if (!mSendingACK) {
			                				doSendACK();
			                			}
			                		}
			                	}
			                } else {
			                	// A null list means the poll failed, so loading closes and an
			                	// error is shown.
			                	LogUtil.i("mLoadingModal closed 2");
			                	
			                	mLoadingModal.close();
			                	mNotificationsBar.show(Tools.getString("generic_error"));
			                }
						}
					});
				}
			};
			
			mTablesThread = new Thread() {
				public void run() {
					// The loop stops when pauseGame clears mRunThread or when a newer thread
					// replaces this one. Errors from a single poll are ignored and the loop
					// carries on.
					while (mRunThread && mTablesThread == this) {
						try {
			            	JedisService.getAllTableGames(callbackTables, callbackMges, mProfile.emailId);
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
				};
			};
			mTablesThread.start();
		}
	}
	
	/**
	 * Starts the start handshake: shows the starting modal, sends START_GAME to the other players'
	 * queues and schedules the checks. The stage drives them, so they only advance while render
	 * calls act.
	 */
	private void doSendACK() {
		LogUtil.i("doSendACK()");
		mSendingACK = true;
		mAvoidCloseLoading = true;
		
		mLoadingModal.show(Tools.getString("starting"));
		
		// Twenty checks, each after a one-second delay. On the twentieth tick timeOutACK runs,
		// unless doStartGame has already removed the action through clearTasks.
		mRepeatAction = Actions.repeat(TIMEOUT_ACK, Actions.delay(1, Actions.run(new Runnable() {
			@Override
			public void run() {
				checkBegginingOfGame();
				
				mActionCount++;
				if (mActionCount == TIMEOUT_ACK) {
					timeOutACK();
				}
			}
		})));
		
		mStage.addAction(mRepeatAction);
		
		sendMessage(getOpponentKeys(), GameStatus.START_GAME);
	}

	/**
	 * Gives up on the start: clears the handshake state, leaves the table and reports that the
	 * match could not start.
	 */
	protected void timeOutACK() {
		LogUtil.i("ACTION TIME OUT!");
		
		mUpdateList = true;
		mSendingACK = false;
		clearTasks();
		
		leaveUserFromTable();
		
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				mAvoidCloseLoading = false;
				mLoadingModal.close();
				LogUtil.i("mLoadingStarterModal closed 1");
				
				mNotificationsBar.show(Tools.getString("match_could_not_start"));
			}
		});
	}

	private void clearTasks() {
		try {
			// Stage.addAction attaches the action to the root, so it is removed from the root
			// here.
			mStage.getRoot().removeAction(mRepeatAction);
			mAcks.clear();
			mActionCount = 0;
			LogUtil.i("clearTasks()");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the first table whose non-null players include the user's email, or null.
	 */
	private TableGame getYourGame() {
		for (TableGame tableGame : mTableGames) {
			for (Profile player : tableGame.players) {
				if (player != null && player.emailId.equals(mProfile.emailId)) {
					return tableGame;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the match players from the table's non-null players in seat order. The first of them
	 * becomes the host, and mHost records whether that is this user.
	 */
	private void doStartGame() {
		LogUtil.i("________________ doStartGame() ________________");
		
		if (mStarting) {
			LogUtil.i("doStartGame() avoided!!!!!!!!");
			return;
		}
		
		clearTasks();
		mStarting = true;
		mUsers = new ArrayList<User>();
		mAvoidCloseLoading = false;
		mHost = false;
		
		int i = 0;
		for (Profile profile : mTableGame.players) {
			if (profile == null) {
				continue;
			}
			
			CPU cpu = new CPU();
			
			if (i == 0) {
				if (profile.emailId.equals(mProfile.emailId)) {
					LogUtil.i("I AM HOST");
					mHost = true;
				}
				cpu.host = true;
			}
			
			cpu.profile = profile;
			// Every entry is a human player (bot false) with the fixed id -10.
			cpu.id = -10;
			cpu.bot = false;
			
			i++;
			
			mUsers.add(cpu);
			
			// An unknown or missing speech name falls back by gender, and the chosen value is
			// written back so later valueOf calls succeed.
			Speech speech;
			try {
				speech = Speech.valueOf(cpu.profile.speech);
			} catch (Exception exc) {
				if (cpu.profile.isFemale()) {
					speech = Speech.FEMALE_PORTENO;
				} else {
					speech = Speech.MALE_ORIGINAL;
				}
			}
			
			cpu.profile.speech = speech.toString();
			
			if (!AssetsHandler.getInstance().isSpecificVoiceAssetsLoaded(Speech.valueOf(cpu.profile.speech))) {
				AssetsHandler.getInstance().loadSpecificVoiceAssets(speech);
			}
		}
		
		// Swaps the second and third entries, so seat order [0,1,2,3] becomes [0,2,1,3]. This
		// requires at least three players in the list.
		Collections.swap(mUsers, 1, 2);
		
		mAcks.clear();
		
		clearTasks();
		
		LogUtil.i("Starting table: " + mTableGame.getKey());
		
		LocalCache.connectionMode = ConnectionMode.REDIS;
		
		// Sets the inherited loading flag and screen value; the gameplay screen itself is pushed
		// in processNewScreen.
		mLoadingResources = true;
		mScreen = 103;
	}
	
	public void deleteTable(final TableGame tableGame) {
		if (tableGame == null) {
			return;
		}
		
		// Cleared first so a later leave call, such as the one from hide, does not act on this
		// table.
		mTableGame = null;
		
		// The Thread is invoked with run(), so the delete executes on the calling thread.
		new Thread() {
			public void run() {
				try {
					boolean success = JedisService.deleteTableGame(tableGame.getKey());

					if (success) {
						LogUtil.i("Table " + tableGame + " deleted. Game has already started.");
					}
				} catch (Exception e) {
				}
			};
		}.run();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// BACK closes the topmost open modal in the order listed. The waiting modal swallows the
		// key, and only when nothing is open does the screen exit.
		if (keycode == Keys.BACK) {
			if (mWaitingModal.isShowing()) {
				return true;
			} else if (mPairsDataModal.isShowing()) {
				mGenericModal.close();
				return true;
			} else if (mGenericModal.isShowing()) {
				mGenericModal.close();
				return true;
			} else if (mDenounceModal.isShowing()) {
				mDenounceModal.close();
				return true;
			} else if (mUserInfoModal.isFbShowing()) {
				mUserInfoModal.closeFb();
				return true;
			} else if (mUserInfoModal.isShowing()) {
				mUserInfoModal.close();
				return true;
			} else if (mPairsDataModal.isShowing()) {
				mPairsDataModal.close();
				return true;
			} else if (mPasswordModal != null && mPasswordModal.isShowing()) {
				mPasswordModal.close();
				return true;
			}
			
			exit();
			return true;
		}
		
		return false;
	}

	/**
	 * Leaves any table before popping the screen.
	 */
	private void exit() {
		leaveUserFromTable();
		
		ScreenManager.getInstance().popScreen();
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
	public void render(final float delta) {
		super.render(delta);
		
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		// Acting the stage also advances the handshake's repeat action.
		mStage.act(delta);
		mStage.draw();
		
		// The platform back flag is reset after being handled, and keyboard focus is dropped.
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			LogUtil.i("Back is pressed!");
			ScreenManager.getPlatformUtils().init();
			mStage.setKeyboardFocus(null);
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so actors get input before this screen's key
		// handling.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		
		// Clears the local gameplay queue and, on a worker thread, the user's two remote queues,
		// so earlier messages cannot count as acks.
		LocalCache.multiplayerGameplayQueue.clear();
		new Thread() {
			public void run() {
				JedisService.emptyQueue("pairs_queue_" + mProfile.emailId);
				JedisService.emptyQueue("queue_" + mProfile.emailId);
			};
		}.start();
		
		// Resets the lobby flags so a screen shown again starts polling cleanly. The loading modal
		// stays up until the first table list closes it.
		mUpdateList = true;
		mSendingACK = false;
		mAvoidCloseLoading = false;
		mActionCount = 0;
		
		mLoadingModal.show(Tools.getString("loading"));
		
		resumeGame();
		
		super.show();
	}

	@Override
	public void hide() {
		// Stops polling and leaves any table, and allows a later start again.
		pauseGame();
		mStarting = false;
	}

	@Override
	public void pause() {
		// On desktop, pausing and resuming the app does not touch polling.
		if (Tools.isDesktop()) {
			return;
		}
		
		pauseGame();
		
		super.pause();
	}
	
	public void pauseGame() {
		// The poll loop checks this flag, so it ends after its current pass.
		mRunThread = false;
		
		clearTasks();
		
		leaveUserFromTable();
	}

	@Override
	public void resume() {
		if (Tools.isDesktop()) {
			return;
		}
		
		resumeGame();
		
		super.resume();
	}
	
	private void resumeGame() {
		// Makes sure the background service runs before polling starts; loadLobbyTable polls only
		// if mUpdateList is set.
		if (!ScreenManager.getTrucoService().isRunning()) {
			ScreenManager.getTrucoService().start();
		}
		
		mRunThread = true;
		
		loadLobbyTable();
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}
	
	@Override
	public void showFriendRequest(Profile profile) {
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

	/**
	 * Handled on the render thread. The message must be JSON whose "value" names a GameStatus and
	 * whose "type" names a MessageType, otherwise the exception is logged and the message is
	 * ignored. Only ACK_LOBBY changes state, adding its sender's email once.
	 */
	private void processMessage(final String message) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					if (message == null) {
						return;
					}

					JSONObject fullJsonObj = new JSONObject(message);

					GameStatus status = GameStatus.valueOf(fullJsonObj.getString("value"));

					LogUtil.i("processMessage: " + message);

					MessageType type = MessageType.valueOf(fullJsonObj.getString("type"));
					LogUtil.i("RECEIVED ************ " + type + " ************** RECEIVED");
					switch (type) {
					case ACK_LOBBY:
						String sender = fullJsonObj.getString("player");
						
						if (!mAcks.contains(sender)) {
							mAcks.add(sender);
						}
						
						break;
					default:
						break;
					}
				} catch (Exception exc) {
					LogUtil.e(exc);
				}
			}
		});
	}
	
	private void checkBegginingOfGame() {
		LogUtil.i("ACKS: " + mAcks);
		
		LogUtil.i("mTableGame: " + mTableGame);
		
		if (mTableGame != null) {
			// Every other player must have replied: at a four-player table, three acks start the
			// game.
			if (mAcks.size() == mTableGame.getPlayersSize() - 1) {
				Gdx.app.postRunnable(new Runnable() {
					public void run() {
						doStartGame();
					};
				});
			}
		}
	}

	/**
	 * Builds an ACK_LOBBY message carrying the event name and the user's email, and pushes it to
	 * every given queue on a worker thread.
	 */
	private void sendMessage(final Array<String> opponentKeys, final GameStatus event) {
		new Thread() {
			public void run() {
				try {
					LogUtil.i("SEND ************ " + event + " ************** SEND");
					JSONObject fullJsonObj = JSONUtils.getObject(MessageType.ACK_LOBBY, event.toString());
					fullJsonObj.put("player", mProfile.emailId);
					
					JedisService.pipedRpush(opponentKeys, fullJsonObj.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}.start();
	}
	
	@Override
	public void processNewScreen() {
		mStartingMatch = false;
		mLoadingModal.close();
		
		LogUtil.i("processNewScreen");
		LogUtil.i("mCancelled: "+mCancelled);
		
		// A cancelled start stays in the lobby.
		if (mCancelled) {
			return;
		}
		
		SoundsPlayer.getInstance().pauseMenuMusic();
		
		TableGame table = mTableGame; // leaving it on hide() clears mTableGame
		ScreenManager.getInstance().pushScreen(new Gameplay2vs2Screen(mUsers, Mode.TWOVSTWO_MULTIPLAYER, mRegion, mHost, mTableGame));
		
		// Deletes the table saved above, since the game has started.
		deleteTable(table);
	}
	
	/**
	 * Collects the queue key "pairs_queue_" plus email for each seated player other than the user;
	 * show clears the user's own queue with the same key.
	 */
	private Array<String> getOpponentKeys() {
		Array<String> opponentKeys = new Array<String>();
		for (Profile opponent : mTableGame.players) {
			if (opponent != null && !mProfile.emailId.equals(opponent.emailId)) {
				opponentKeys.add("pairs_queue_" + opponent.emailId);
			}
		}
		return opponentKeys;
	}
}
