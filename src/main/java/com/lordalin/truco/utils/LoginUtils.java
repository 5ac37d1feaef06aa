/*
 * Drives the login flow for Facebook, Google Play Services, email and guest accounts, keeping
 * progress in shared static fields so the flow can continue after the app returns from an external
 * sign-in. showLoginModal wires the three login buttons. Facebook and Google Play set loginMode
 * and loginAction and hand off to the platform; doResume later routes to processFacebookResponse
 * or processGooglePlayResponse once callbackInfo has stored the returned info. The guest and email
 * paths build a LoginInfo themselves, and the email path does so only after the server lists the
 * address in users_confirmed. These paths then call processFinalLogin, which fetches or creates
 * the profile on a background thread, saves it locally and in Redis, then runs saveLoginInfo and
 * the ending callback on the render thread.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.truco.enums.Gender;
import com.lordalin.truco.enums.LoginMode;
import com.lordalin.truco.enums.TrackerEnum;
import com.lordalin.truco.model.LoginInfo;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.modals.EmailModal;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.screens.modals.LoadingModal;
import com.lordalin.truco.screens.modals.LoginModal;
import com.lordalin.truco.screens.modals.NotificationsBar;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.ui.IFacebook;
import com.lordalin.truco.ui.IGooglePlayServices;

import org.json.JSONObject;

public class LoginUtils {

	/**
	 * Result of the latest sign-in. processFinalLogin reads emailId, name, facebookId and gender
	 * from it, and a null value makes the Facebook and Google Play handlers stop early.
	 */
	public static LoginInfo info;

	/**
	 * Login path in progress. Null means none was chosen, so doResume does nothing and
	 * processFinalLogin falls back to Tools.getLoginMode.
	 */
	public static LoginMode loginMode = null;

	/**
	 * Set when control is handed to Facebook or Google Play so that the next doResume processes
	 * their answer; doResume clears it after one use.
	 */
	public static boolean loginAction = false;

	/**
	 * Stage on which the email notification bars and the confirmation modal are built.
	 */
	public static Stage stage;

	/**
	 * Entry point for platform sign-in results. It only stores the info; the flow continues when
	 * doResume runs.
	 */
	public static void callbackInfo(final LoginInfo info) {
		LogUtil.i("Setting callback info: " + info);
		LoginUtils.info = info;
	}

	/**
	 * Assigns all three button callbacks before showing the modal, so each captures the same
	 * loading modal, email modal and ending callback.
	 */
	public static void showLoginModal(final LoadingModal pLoadingModal, final LoginModal pLoginModal, final EmailModal pEmailModal, final Callback<Object> endingCallback) {

		pLoginModal.facebookCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				LogUtil.i("onCallback FB");

				final IFacebook fb = ScreenManager.getFacebook();
				// When Facebook is unavailable the tap is ignored and the login modal stays open.
				if (fb.isAvailable()) {
					pLoginModal.close();
					// The session toggle runs on the render thread. A valid session is logged out
					// rather than logged in, and either result is handled later by doResume
					// through processFacebookResponse.
					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {
							if (fb.isSessionValid()) {
								fb.logout();
							} else {
								fb.login();
							}

							// for returning from login
							loginMode = LoginMode.FACEBOOK;
							loginAction = true;
						}
					});
				}
			}
		};

		pLoginModal.emailCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				final IGooglePlayServices googlePlay = ScreenManager.getGooglePlayServices();
				pLoginModal.close();
				// With Google Play available, sign-in starts on a new thread after a one-second
				// pause. loginAction is set before start so the following resume routes to
				// processGooglePlayResponse. Without it, the user types an email instead.
				if (googlePlay.isAvailable()) {
					pLoadingModal.show(Tools.getString("loading"));
					loginMode = LoginMode.GOOGLE_PLAY_SERVICES;
					new Thread() {

						public void run() {
							try {
								Thread.sleep(1000L);
								loginAction = true;
								googlePlay.start();
							} catch (Exception e) {
							}
						}
					}.start();
				} else {
					loginMode = LoginMode.EMAIL;
					LoginUtils.showEmailModal(pLoadingModal, endingCallback, pEmailModal, pLoginModal);
				}
			}
		};

		pLoginModal.guestCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				// The mode is set before loginAsGuest so that saveLoginInfo and processFinalLogin
				// record GUEST.
				loginMode = LoginMode.GUEST;
				loginAsGuest(pLoginModal, pLoadingModal, endingCallback);
				pLoginModal.close();
			}

		};

		pLoginModal.show();

	}

	/**
	 * A user who is already a guest only saves the login state and finishes at once. Otherwise a
	 * new guest identity is built from a server counter on a background thread.
	 */
	public static void loginAsGuest(final LoginModal modal, final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {
		if (Tools.isUserGuest()) {
			LogUtil.i("User is already logged in as guest.");
			saveLoginInfo();
			modal.close();
			endingCallback.onCallback(null);
		} else {
			pLoadingModal.show(Tools.getString("loading"));
			new Thread() {

				public void run() {
					try {

						Long id = JedisService.incr("identifier");
						if (id == 0L) {
							endingCallback.onCallback(null);
							return;
						}
						String guestEmail = "guest_" + id + "@truco.com";

						LoginInfo info = new LoginInfo();
						info.emailId = guestEmail;
						info.name = Tools.getNoName();
						// Gender is taken from the current local profile.
						info.gender = Gender.valueOf(Profile.getProfile().gender);

						LoginUtils.info = info;
						processFinalLogin(pLoadingModal, endingCallback);
					} catch (Exception e) {

					}
				}
			}.start();
		}
	}

	/**
	 * Clears the confirmed-email flag before asking, so a new address has to be confirmed again.
	 * The cancel button returns to the login modal.
	 */
	public static void showEmailModal(final LoadingModal pLoadingModal, final Callback<Object> endingCallback, final EmailModal pEmailModal, final LoginModal pLoginModal) {

		Preferences preferences = Gdx.app.getPreferences("PREFS_TRUCO");
		preferences.putBoolean("prefs_confirmed_email_key", false);
		preferences.flush();

		pEmailModal.positiveCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				String enteredEmail = (String) value;
				// Empty input and a badly formed address each show their own notification and
				// leave the email modal open. Only a valid address moves on.
				if (!"".equals(enteredEmail)) {
					if (Tools.isValidEmailAddress(enteredEmail)) {
						LoginUtils.processManualEmail(pLoadingModal, endingCallback, enteredEmail);
						pEmailModal.close();
					} else {
						NotificationsBar bar = new NotificationsBar(stage);
						bar.toFront();
						bar.show(Tools.getString("modal_email_valid_error_1"));
					}
				} else {
					NotificationsBar bar = new NotificationsBar(stage);
					bar.toFront();
					bar.show(Tools.getString("modal_email_valid_error_2"));
				}
				// The on-screen keyboard is hidden after every submit, whether or not the address
				// was accepted.
				Gdx.input.setOnscreenKeyboardVisible(false);
			}
		};

		pEmailModal.negativeCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				pEmailModal.close();
				showLoginModal(pLoadingModal, pLoginModal, pEmailModal, endingCallback);
			}
		};

		pEmailModal.show();

	}

	/**
	 * Queues the address for the server, then shows the confirmation prompt on the render thread.
	 */
	private static void processManualEmail(final LoadingModal pLoadingModal, final Callback<Object> endingCallback, final String email) {
		pLoadingModal.show(Tools.getString("loading"));
		new Thread() {

			public void run() {
				try {
					// first remove from confirmed set if exists there
					JedisService.srem("users_confirmed", email);
					// add to pending list to be processed by server
					JSONObject object = new JSONObject();
					// The queued entry is a JSON object holding the email and the profile
					// language.
					object.put("email", email);
					object.put("lang", Profile.getProfile().lang);

					JedisService.rpush("users_pending", object.toString());
				} catch (Exception e) {
					LogUtil.e(e);
				}

				// This runs after the try, so the prompt appears even when queueing threw and was
				// only logged.
				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						showConfirmationEmailModal(pLoadingModal, endingCallback, email);
					}
				});
			}
		}.start();
	}

	/**
	 * Asks the user to confirm the address. Retry checks the users_confirmed set on a background
	 * thread, and Cancel clears the logged-in and guest-warning flags.
	 */
	public static void showConfirmationEmailModal(final LoadingModal pLoadingModal, final Callback<Object> endingCallback, final String email) {
		pLoadingModal.close();
		final GenericModal genericModal = new GenericModal(stage);
		final Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
		Callback retryCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {
				genericModal.close();
				pLoadingModal.show(Tools.getString("retrying"));
				new Thread() {

					public void run() {

						LogUtil.i("Retrying with this email: " + email);
						// Once the address is in users_confirmed, the login info takes its name
						// from the email prefix shortened by Tools.cutName, and the final login
						// runs on the render thread.
						if (JedisService.sismember("users_confirmed", email)) {
							prefs.putBoolean("prefs_confirmed_email_key", true);
							prefs.flush();
							String name = Tools.cutName(Tools.getEmailPrefix(email));
							LoginInfo info = new LoginInfo();
							info.emailId = email;
							info.name = name;
							info.gender = Gender.valueOf(Profile.getProfile().gender);
							LoginUtils.info = info;
							Gdx.app.postRunnable(new Runnable() {

								@Override
								public void run() {
									processFinalLogin(pLoadingModal, endingCallback);
								}
							});

						} else {
							// While the address is still unconfirmed, it is queued again and the
							// same prompt reopens, so Retry can be pressed any number of times.
							try {
								JSONObject object = new JSONObject();
								object.put("email", email);
								object.put("lang", Profile.getProfile().lang);

								JedisService.rpush("users_pending", object.toString());
							} catch (Exception e) {
							}

							pLoadingModal.close();

							Gdx.app.postRunnable(new Runnable() {

								@Override
								public void run() {
									showConfirmationEmailModal(pLoadingModal, endingCallback, email);
								}
							});

						}
					}
				}.start();

			}
		};

		Callback cancelCallback = new Callback<Object>() {

			@Override
			public void onCallback(Object value) {

				genericModal.close();

				// Cancel only closes the prompt and resets flags; the ending callback is not
				// called.
				prefs.putBoolean("prefs_logged_in", false);
				prefs.putBoolean("prefs_guest_login_warning", false);
				prefs.flush();
			}
		};

		genericModal.positiveCallback = retryCallback;
		genericModal.negativeCallback = cancelCallback;

		genericModal.show(Tools.getString("modal_confirm_email_title"), Tools.getString("modal_confirm_email_body", new Object[] { email }), LanguagesManager.getInstance().getString("confirm"), LanguagesManager.getInstance().getString("cancel"));
	}

	/**
	 * The loading modal is closed first, so a cancelled or failed sign-in, seen as a null info,
	 * ends without any message.
	 */
	public static void processGooglePlayResponse(LoadingModal modal, Callback<Object> callback) {
		modal.close();
		if (info == null) {
			LogUtil.i("Google cancelled or failed");
			return;
		}
		processFinalLogin(modal, callback);
	}

	/**
	 * Continues only when info exists and its login flag is true. A logout result from the toggle
	 * in showLoginModal stops here.
	 */
	public static void processFacebookResponse(LoadingModal modal, Callback<Object> callback) {

		if (info == null) {
			LogUtil.i("processFacebookResponse: Facebook cancelled or failed");
			return;
		}

		if (info != null && !info.login) {
			LogUtil.i("processFacebookResponse: Facebook logged out");
			return;
		}
		LogUtil.i("processFinalLogin");
		processFinalLogin(modal, callback);
	}

	/**
	 * Needs info to be set. On success and on both error paths it closes the loading modal and
	 * calls endingCallback, passing "error" on failure or null on success.
	 */
	public static void processFinalLogin(final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {

		// Uses the mode from Tools.getLoginMode when no fresh choice was made in this run.
		if (loginMode == null) {
			loginMode = Tools.getLoginMode();
		}
		ScreenManager.getPlatformUtils().trackEvent(TrackerEnum.LOGIN.toString(), loginMode.toString(), "Clicked");

		LogUtil.i("processFinalLogin()");

		pLoadingModal.show(Tools.getString("loading"));
		new Thread() {

			public void run() {
				try {

					// get profile from server, by email
					String profileJson = JedisService.hgetBeta("profile", info.emailId);

					// A literal "error" reply marks a failed lookup, which is different from an
					// empty reply meaning no profile exists.
					if ("error".equals(profileJson)) {
						Gdx.app.postRunnable(new Runnable() {

							@Override
							public void run() {
								pLoadingModal.close();
								endingCallback.onCallback("error");
							}
						});
						return;
					}

					LogUtil.i("Email: " + info.emailId);
					LogUtil.i("Facebook id: " + info.facebookId);
					LogUtil.i("Login: " + info.login);
					LogUtil.i("Name: " + info.name);
					LogUtil.i("Gender: " + info.gender);

					String shortLastName = Tools.getShortLastName(info.name);

					Profile profile = Profile.getProfile();

					// Tools.getLoginMode still gives the previous mode here, so a former guest's
					// entries, keyed by the old profile email, are removed from the denounce and
					// ranking sets.
					if (LoginMode.GUEST.equals(Tools.getLoginMode())) {
						LogUtil.i("I was logged in as guest, but now changed to email. Delete guest.");
						JedisService.zrem("denounces", profile.emailId);
						JedisService.zrem("ranking", profile.emailId);
						JedisService.zrem("weekly_ranking", profile.emailId);
					}

					// determine if there was a profile found in server
					LogUtil.i("Login mode: " + loginMode);
					// With no server profile, a guest or logged-out user keeps the local profile
					// and moves it to the new email; otherwise a new profile is created. Either
					// way it is then written to the server.
					if (Tools.isEmptyString(profileJson)) {
						LogUtil.i("FIRST TIME: No redis profile found");

						// A chance for guest user to be promoted with Email
						if (LoginMode.GUEST.equals(loginMode) || LoginMode.LOGGED_OUT.equals(Tools.getLoginMode()) || LoginMode.GUEST.equals(Tools.getLoginMode())) {
							LogUtil.i("Guest is actual login. Transfer profile");
						} else {
							// if not coming from guest, then create new
							// profile
							profile = Tools.createNewProfile();
						}
						profile.name = shortLastName;
						profile.emailId = info.emailId;

						JedisService.updateProfile(profile.emailId, profile.getJson());

					} else {
						LogUtil.i("REDIS profile found! Update it to Prefs.");
						profile = Profile.toProfile(profileJson);
					}

					// Facebook overrides the id, gender and name from the platform; every other
					// mode sets an empty facebookId.
					if (LoginMode.FACEBOOK.equals(loginMode)) {
						profile.facebookId = info.facebookId;
						profile.gender = info.gender.toString();
						profile.name = shortLastName;
					} else {
						profile.facebookId = "";
					}

					// The profile is saved locally before the caches are refreshed and before the
					// Redis copy; after that, the game service is told the new email.
					profile.saveLocal();
					Tools.updateAvatarCache();
					Tools.updateExtraData();

					profile.saveInRedis();

					ScreenManager.getTrucoService().updateEmail(profile.emailId);

					// Login state is saved on the render thread only after every profile write has
					// succeeded. An exception anywhere above skips this and reports "error".
					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {
							saveLoginInfo();
							JedisService.instance();
							pLoadingModal.close();
							endingCallback.onCallback(null);
						}
					});

				} catch (Exception e) {
					LogUtil.e(e);
					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {
							pLoadingModal.close();
							endingCallback.onCallback("error");
						}
					});
				}

			}
		}.start();

	}

	/**
	 * loginMode must be non-null here, because its string form is stored as prefs_login_mode.
	 */
	public static void saveLoginInfo() {
		Preferences preferences = Gdx.app.getPreferences("PREFS_TRUCO");
		preferences.putBoolean("prefs_logged_in", true);
		preferences.putString("prefs_login_mode", loginMode.toString());
		preferences.flush();
		LogUtil.i("saveLoginInfo");
	}

	/**
	 * Called on resume. It acts only after a platform login was started, dispatches by loginMode,
	 * and clears loginAction so the same answer is never processed twice; other modes only clear
	 * the flag.
	 */
	public static void doResume(LoadingModal modal, Callback<Object> callback) {

		LogUtil.i("doResume called, login action is: " + loginAction);

		if (loginMode == null) {
			return;
		}

		if (loginAction) {
			switch (loginMode) {
			case GOOGLE_PLAY_SERVICES: {
				processGooglePlayResponse(modal, callback);
				break;
			}
			case FACEBOOK: {
				processFacebookResponse(modal, callback);
				break;
			}

			default:
				break;
			}
			loginAction = false;
		}
	}
}
