/*
 * Implements the platform-services interface for the Android build on top of a MainActivity. It
 * covers device and screen queries, connectivity checks, billing and analytics forwarding, a
 * contact WebView dialog, remote image download into libGDX Pixmaps, speech input and push-token
 * lookup. Work that builds UI runs through runOnUiThread, while permission and speech requests are
 * posted to the Gdx runnable queue. The key flags and the speech callback are static, so all
 * instances share them. inAppHelper is a public field the constructor leaves null, and the billing
 * methods skip or throw until a caller sets it.
 */
package com.lordalin.truco.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.truco.billing.AndroidBillingHelper;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.model.User;
import com.lordalin.truco.services.TrucoAndroidMessageService;
import com.lordalin.truco.ui.IPlatformUtils;
import com.lordalin.trucolite.activities.MainActivity;
import com.lordalin.trucolite.activities.R;
import com.google.android.gms.iid.InstanceID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class AndroidPlatformUtils implements IPlatformUtils {

	private MainActivity mContext;
	/**
	 * Static and shared by all instances; setKeyEnterPressed writes it, isKeyEnterPressed reads
	 * it, and init() resets it to false.
	 */
	public static boolean IS_KEY_ENTER_PRESSED;
	/**
	 * Starts true, so isKeyBackPressed reports true until init() clears it.
	 */
	public static boolean IS_PRE_IME_BACK_PRESSED = true;
	/**
	 * Stays null until assigned from outside. While it is null, setInAppCallback drops the
	 * callback, requestPurchase throws and exitGame skips stopping it.
	 */
	public AndroidBillingHelper inAppHelper;
	/**
	 * Passed to startActivityForResult by promptSpeechInput so the activity's result handler can
	 * tell the speech result apart from other results.
	 */
	public static final int REQ_CODE_SPEECH_INPUT = 100;

	public AndroidPlatformUtils(MainActivity context) {
		mContext = context;
	}

	@Override
	public int getVersionCode() {
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package yields version 0 instead of an exception.
			return 0;
		}
	}

	@Override
	public String getPhoneId() {
		try {

			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			return deviceId;
		} catch (Exception err) {
			// Any exception, such as a missing service or a denied permission, yields an empty
			// string rather than null.
			return "";
		}
	}

	@Override
	public String getModel() {
		return android.os.Build.MODEL;
	}

	@Override
	public int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public boolean isSamsungDevice() {
		final String samsungIdentifier = "samsung";
		final String manufacturer = android.os.Build.MANUFACTURER
				.toLowerCase();
		// The manufacturer is lowercased, so any casing of the identifier matches as a substring.
		return manufacturer.toLowerCase().contains(samsungIdentifier);
	}

	@Override
	public boolean isTablet() {

		return (isXLarge(mContext) || isLarge(mContext));
	}

	@Override
	public int getAndroidSDKNumber() {
		return android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public boolean isFroyo() {
		// Matches API level 8 exactly; every other level returns false.
		return (android.os.Build.VERSION.SDK_INT == 8);
	}

	public boolean isXLarge(Context context) {
		// screenLayout packs several fields, so the mask isolates the size bits before comparing
		// them with one size bucket.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public boolean isLarge(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public boolean hasInternetConnection() {
		ConnectivityManager activeNetwork = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = activeNetwork.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case reports
		// false.
		boolean isConnected = activeNetworkInfo != null
				&& activeNetworkInfo.isConnected();
		return isConnected;
	}

	@Override
	public boolean hasWifiConnection() {
		ConnectivityManager mWifi = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return mWifi.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected();
	}

	@Override
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// MAX_VALUE places no cap on the list. The first running service whose class name equals
		// the message service's returns true.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (TrucoAndroidMessageService.class.getName().equals(
					service.service.getClassName())) {

				LogUtil.i("Service is already running...");
				return true;
			}
		}
		LogUtil.i("Service is not running...");
		return false;
	}

	@Override
	public void setKeyEnterPressed(boolean isPressed) {
		IS_KEY_ENTER_PRESSED = isPressed;
	}

	@Override
	public boolean isKeyEnterPressed() {
		return IS_KEY_ENTER_PRESSED;
	}

	@Override
	public boolean isKeyBackPressed() {
		return IS_PRE_IME_BACK_PRESSED;
	}

	@Override
	public void showInputModal(String title, String msg,
			String button1Text, String button2Text,
			Callback<Object> posCallback,
			Callback<Object> negCallback) {
	}

	@Override
	public void init() {
		// set defaults
		IS_KEY_ENTER_PRESSED = false;
		// Resets both key flags. This is the only place the back flag leaves its initial true
		// value.
		IS_PRE_IME_BACK_PRESSED = false;
	}

	@Override
	public void setInAppCallback(final Callback<Object> inAppCallback) {
		// With no helper, the callback is dropped without any error.
		if (inAppHelper != null) {
			inAppHelper.inAppCallback = inAppCallback;
		}
	}

	@Override
	public void requestPurchase() throws Exception {
		if (inAppHelper == null) {
			// A bare Exception signals that billing was never set up, so callers must catch it.
			throw new Exception();
		}
		// The purchase flow is started on the Android UI thread.
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				inAppHelper.doInApp();

			}
		});
	}

	@Override
	public void restorePurchase() throws Exception {
	}


	@Override
	public void exitGame() {

		// The billing helper stops first, then libGDX exits and the message service stops, and
		// finally the process is killed so nothing outlives the call.
		if (this.inAppHelper != null) {
			this.inAppHelper.stop();
		}
		Gdx.app.exit();
		ScreenManager.getTrucoService().stop();
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	public boolean isBillingSupported() {
		return true;
	}

	@Override
	public void showWebViewModal(final Callback<Object> callback) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The callback gets "Success" once the dialog is shown, or null if any step
				// throws.
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							new ContextThemeWrapper(mContext,
									android.R.style.Theme_Holo_Light));

					final Profile profile = Profile.getProfile();

					// reports itself as a text editor so the soft keyboard can open
					WebView wv = new WebView(mContext) {
						public boolean onCheckIsTextEditor() {
							return true;
						}
					};

					WebSettings webSettings = wv.getSettings();

					webSettings.setJavaScriptEnabled(true);
					webSettings.setDomStorageEnabled(true);
					webSettings.setLoadWithOverviewMode(true);
					webSettings.setUseWideViewPort(true);
					webSettings.setBuiltInZoomControls(true);
					webSettings.setDisplayZoomControls(false);
					webSettings.setSupportZoom(true);

					webSettings.setDefaultTextEncodingName("utf-8");

					webSettings.setPluginState(PluginState.ON);
					webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

					wv.setFocusable(true);
					wv.requestFocus(View.FOCUS_DOWN);

					// On press or release the view takes focus if it lacks it, so page text fields
					// can receive keyboard input. Returning false lets the WebView handle the
					// touch normally.
					wv.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_UP:
								if (!v.hasFocus()) {
									v.requestFocus();
								}
								break;
							}
							return false;
						}
					});

					// The extra payload holds the platform type, the version code and the profile
					// email. It is serialized to JSON and then URL-encoded, so for example "{"
					// becomes %7B and a quote becomes %22.
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("platform", Gdx.app.getType().toString());
					jsonObj.put("version", getVersionCode());
					jsonObj.put("email", profile.getEmail());

					String extra = URLEncoder.encode(jsonObj.toString(),
							"UTF-8");
					LogUtil.i("EXTRA json: " + extra);

					String name = profile.getName();
					String email = profile.getEmail();
					// An email containing the marker substring is sent as an empty parameter, but
					// the raw email has already gone into the extra payload. A null email throws
					// here, and the catch reports null to the callback.
					email = email.contains("facebook") ? "" : email;
					// String.valueOf turns a null name into the text "null" instead of failing
					// inside encode.
					String URL = "https://contact.example/truco/contact"
							+ "?name=" + URLEncoder.encode(String.valueOf(name), "UTF-8")
							+ "&email=" + URLEncoder.encode(email, "UTF-8") + "&extra="
							+ extra;
					LogUtil.i("URL: " + URL);

					wv.loadUrl(URL);
					wv.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(
								WebView view, String url) {
							// keep navigation inside this WebView
							view.loadUrl(url);
							return true;
						}

						@Override
						public boolean shouldOverrideUrlLoading(
								WebView view, WebResourceRequest request) {
							// The request-based overload on newer API levels defers to the default
							// handling.
							return super.shouldOverrideUrlLoading(view,
									request);
						}
					});

					wv.setBackgroundColor(Color.TRANSPARENT);
					wv.setLayerType(1, null);

					wv.setWebChromeClient(new WebChromeClient() {
						private ProgressDialog mProgress;

						@Override
						public void onProgressChanged(WebView view,
								int progress) {
							// progress dialog is created lazily
							if (mProgress == null) {
								mProgress = new ProgressDialog(mContext);
								mProgress.show();
							}

							// The message combines the localized loading text with the percentage,
							// for example the loading text followed by "40%".
							mProgress.setMessage(Tools.getString("loading")
									+ String.valueOf(progress) + "%");
							// At 100 the dialog is dismissed and cleared, so a later page load
							// lazily creates a fresh one.
							if (progress == 100) {
								mProgress.dismiss();
								mProgress = null;
							}
						}
					});

					// set up alert
					alert.setView(wv);
					alert.setNegativeButton(Tools.getString("close"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});

					Dialog dialog = alert.create();
					// The no-title feature is requested before show, which the window requires.
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.show();
					callback.onCallback("Success");
				} catch (Exception e) {
					callback.onCallback(null);
				}
			}

		});
	}

	@Override
	public String getCarrierName() {
		TelephonyManager tMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr.getSimOperatorName();
	}

	@Override
	public boolean isCarrierPersonal() {
		// Exact, case-sensitive comparison with a fixed operator name; a null operator name gives
		// false.
		return "Personal".equals(this.getCarrierName());
	}

	@Override
	public void trackPageView(String activity) {

		// Forwards to the singleton tracker. If no tracker exists yet, this call creates it with
		// the current activity.
		AnalyticsTracker.getInstance(this.mContext).trackPageView(activity);
	}

	@Override
	public void trackEvent(String eventCode, String prefix, String property) {
		AnalyticsTracker.getInstance(this.mContext).trackEvent(eventCode,
				prefix, property);
	}

	@Override
	public void requestCoarseLocationPermission() {
		// Runs on the libGDX thread. Request code 1 identifies this permission request when the
		// results come back.
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				String[] permissions = {
						Manifest.permission.ACCESS_COARSE_LOCATION
				};
				int requestCode = 1;

				ActivityCompat.requestPermissions(mContext, permissions,
						requestCode);
			}
		});
	}

	@Override
	public byte[] getRemoteData(URL url) {
		Bitmap bitmap = null;
		ByteArrayOutputStream out = null;
		byte[] buffer = null;

		try {
			// The response content is decoded to a Drawable. Any non-bitmap drawable fails the
			// cast, which the catch turns into null.
			Drawable remote = Drawable.createFromStream((InputStream) url
					.getContent(), "src");

			bitmap = ((BitmapDrawable) remote).getBitmap();

			out = new ByteArrayOutputStream();

			// The bitmap is re-encoded as PNG, which is lossless, so the quality value has no
			// effect.
			bitmap.compress(CompressFormat.PNG, /* quality (100%) */100,
					out);
			buffer = out.toByteArray();

		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		} finally {
			// Recycles the bitmap after its bytes were copied and closes the stream. Any exception
			// here, such as a null bitmap after an early failure, is swallowed.
			try {
				bitmap.recycle();
				out.close();
			} catch (Exception e) {

			}
		}

		return buffer;
	}

	@Override
	public Pixmap getRemotePixmap(URL url) {
		Bitmap bitmap = null;
		ByteArrayOutputStream out = null;

		try {

			// The token is appended with "&", so the given URL must already carry a query string.
			String accessToken = ScreenManager.getFacebook().getAccessToken();
			String urlCompound = url + "&access_token=" + accessToken;

					URL url2 = new URL(
							urlCompound);

					HttpURLConnection con2 = (HttpURLConnection) url2
							.openConnection();

					// With redirects disabled, the first response's Location header can be read
					// and requested by hand. getHeaderField performs the request itself.
					con2.setInstanceFollowRedirects(false);
					con2.addRequestProperty("User-Agent", "Mozilla");

					// A response without a Location header makes the URL constructor throw, and
					// the catch returns null.
					URL url3 = new URL(con2.getHeaderField("Location"));
					HttpURLConnection con3 = (HttpURLConnection) url3
							.openConnection();
					con3.setInstanceFollowRedirects(false);
					con3.addRequestProperty("User-Agent", "Mozilla");

			bitmap = BitmapFactory
					.decodeStream((InputStream) con3.getContent());

			// The starting buffer capacity guesses 2 bytes per pixel; for example, a 100x100 image
			// starts at 20000 bytes.
			int size = bitmap.getWidth() * bitmap.getHeight()
					* 2;

			// When compress reports failure, the loop retries with 1.5 times the capacity: 20000,
			// then 30000, then 45000.
			while (true) {
				out = new ByteArrayOutputStream(size);
				if (bitmap.compress(CompressFormat.PNG, 0, out)) {
					byte[] arr = out.toByteArray();

					// libGDX decodes the PNG bytes into a new Pixmap.
					return new Pixmap(arr, 0, arr.length);
				} else
					size = size * 3 / 2;
			}

		} catch (Exception e) {
			return null;
		} finally {
			try {
				bitmap.recycle();
				out.close();
			} catch (Exception e) {

			}
		}
	}


	@Override
	public Pixmap getSingleRemotePixmap(URL url) {

        // The token is fetched outside the try block, so a failure here propagates instead of
        // returning null.
        String accessToken = ScreenManager.getFacebook().getAccessToken();
        String urlCompound = url + "&access_token=" + accessToken;
		Bitmap bitmap = null;
		ByteArrayOutputStream out = null;

		LogUtil.i("getSingleRemotePixmap: url: " + url);

		try {
					// A single request is made, letting the connection follow redirects itself.
					bitmap = BitmapFactory.decodeStream(new URL(
							urlCompound).openStream());

			int size = bitmap.getWidth() * bitmap.getHeight()
					* 2;

			while (true) {
				out = new ByteArrayOutputStream(size);
				if (bitmap.compress(CompressFormat.PNG, 0 /* ignored for PNG */,
						out)) {
					byte[] arr = out.toByteArray();

					return new Pixmap(arr, 0, arr.length);
				} else
					size = size * 3 / 2;
			}

		} catch (Exception e) {
			return null;
		} finally {
			try {
				bitmap.recycle();
				out.close();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public boolean isBigPhoneScreen() {
		// True when either dimension exceeds 900 pixels; for example, 1080x720 gives true and
		// 800x480 gives false.
		return (mContext.getResources().getDisplayMetrics().widthPixels > 900
		|| mContext.getResources().getDisplayMetrics().heightPixels > 900);

	}

	@Override
	public boolean updateServiceEmail(String emailId) {
		// Sets the static email on the message service class and always returns false.
		TrucoAndroidMessageService.mEmailId = emailId;
		return false;
	}

	public String getStringFromPrefs(String name) {
		// Both preference getters read the private "PREFS_TRUCO" file. A missing key gives null
		// here and false in the boolean getter.
		SharedPreferences settings = this.mContext.getSharedPreferences(
				"PREFS_TRUCO", Context.MODE_PRIVATE);
		return settings.getString(name, null);
	}

	public boolean getBooleanFromPrefs(String name) {
		SharedPreferences settings = this.mContext.getSharedPreferences(
				"PREFS_TRUCO", Context.MODE_PRIVATE);
		return settings.getBoolean(name, false);
	}

	/**
	 * Receiving speech input
	 * */
	public static Callback<Object> callback;

	@Override
	public boolean isKeyboardHidden() {
		return false;
	}

	@Override
	public void promptSpeechInput(final Callback<Object> callback) {

		// Stored statically so the activity's result handler can deliver the recognized text
		// later. Each new call replaces the previous callback.
		AndroidPlatformUtils.callback = callback;

		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Spanish is requested for recognition, as the preference, and as the only
				// language to return.
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es");
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
						"es");
				intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
						"es");

				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						Tools.getString("speech_prompt"));
				try {
					mContext.startActivityForResult(intent,
							REQ_CODE_SPEECH_INPUT);
				}
				catch (ActivityNotFoundException a) {
					// With no recognizer activity a toast is shown on the UI thread. The stored
					// callback is never invoked in this case.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext,
									Tools.getString("speech_not_supported"),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}

	@Override
	public List<User> getGoogleContacts() {
		return null;
	}

	@Override
	public String getRegistrationToken() {
		try {
			// The sender id comes from resources and is used with the "GCM" scope. An IOException
			// is printed and yields null, while other exceptions propagate.
			String sndId = this.mContext.getString(R.string.sender_id);
			String scope = "GCM";
			InstanceID instanceID =	InstanceID.getInstance(this.mContext);
			String token = instanceID.getToken(sndId, scope, null);

			return token;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
