/*
 * Fetches a JSON notification payload from a server on a background thread and later applies it to
 * the app. runNotificationService posts device and app details as a form and stores the parsed
 * reply in the static notificationData field. proccessNotificationMessage walks the reply's
 * "signal" array in order, writing "pref" entries into the "TrucoPrefs" preferences and showing at
 * most one "modal" entry per call as a dialog. MD5 and convertToHex build the lowercase hex digest
 * sent as the request's "hash" field.
 */
package com.lordalin.trucolite.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordalin.trucolite.activities.R;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService {
	/** Where the news come from unless the "notificationUrl" setting says otherwise. */
	private static final String DEFAULT_URL = "http://127.0.0.1/service/notification/index.php";
	/**
	 * Written only by the background thread: set to the parsed reply when the body is non-empty
	 * and not "null", set to null on any exception, left unchanged otherwise. Callers pass it to
	 * proccessNotificationMessage themselves, and nothing here synchronizes the writing thread
	 * with readers.
	 */
	public static JSONObject notificationData;
	/**
	 * Returns at once after starting the thread; counter is sent as "run_count", and act supplies
	 * the device id, preferences and version code.
	 */
	public static void runNotificationService(final int counter, final Activity act){

		Thread thread = new Thread(){
			public void run() {
				HttpClient httpclient = null;
				try {
					String androidId = TrucoUtils.getAndroidId(act);
					if (androidId == null){
						androidId = "";					
					}
					
				// The hash is the MD5 of the device id followed by a fixed suffix; an empty id
				// gives the MD5 of the suffix alone.
				String hash = MD5(androidId + "HASH_SALT");
				httpclient = new DefaultHttpClient();
				SharedPreferences prefs = act.getSharedPreferences("TrucoPrefs", Activity.MODE_PRIVATE);
				// A "notificationUrl" string in TrucoPrefs replaces the default endpoint, and a
				// "pref" signal with that key written by proccessNotificationMessage changes where
				// later requests go.
				HttpPost httppost = new HttpPost(prefs.getString("notificationUrl", DEFAULT_URL));
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				
				nvps.add(new BasicNameValuePair("phone_id",androidId));
				nvps.add(new BasicNameValuePair("app_package","com.lordalin.trucolite.activities"));
				nvps.add(new BasicNameValuePair("app_version",String.valueOf(TrucoUtils.getVersionCode(act.getPackageManager()))));
				nvps.add(new BasicNameValuePair("device_model",android.os.Build.MODEL));
				// Build.VERSION.SDK is the API level as a string.
				nvps.add(new BasicNameValuePair("os_version",android.os.Build.VERSION.SDK));
				nvps.add(new BasicNameValuePair("platform","Android"));
				nvps.add(new BasicNameValuePair("language",Locale.getDefault().getLanguage()));
				nvps.add(new BasicNameValuePair("country",Locale.getDefault().getCountry()));
				nvps.add(new BasicNameValuePair("run_count",String.valueOf(counter)));
				nvps.add(new BasicNameValuePair("hash",hash));
				  
				  UrlEncodedFormEntity ent=new UrlEncodedFormEntity(nvps,HTTP.UTF_8);
				  httppost.setEntity(ent);
				HttpResponse response = httpclient.execute(httppost);									
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// convertStreamToString joins the lines without separators, which does not matter
				// for JSON.
				String string = TrucoUtils.convertStreamToString(is);
				
				// An empty or literal "null" body keeps whatever notificationData held before;
				// malformed JSON throws JSONException, which the catch below turns into null.
				if (string != null && !"null".equals(string) && !"".equals(string)){
					JSONObject jObject = new JSONObject(string);
					notificationData = jObject;
				}
				
				}catch(Exception ex){
					// getClass() here is the anonymous Thread subclass, so the log tag is that
					// class's name.
					Log.d(getClass().getName(), "Notification Sercvice failed: "+ex);
					notificationData = null;
				}finally{
					httpclient.getConnectionManager().shutdown();				
				}
			}			
		};

		thread.start();
	}
	
	/**
	 * Set only when showNotificationModal gets past its early return, and reset at the start of
	 * each processing call, so one call shows at most one dialog.
	 */
	private static boolean showedOneModal = false;
	
	/**
	 * Entries run in order, and an exception on any entry (missing key, wrong value type, null
	 * notificationData) is logged and stops the rest, while pref writes already committed stay.
	 * Example: [{pref a int 3}, {modal}, {modal}] stores a=3, shows the first modal if its hash is
	 * unseen and notifications are on, and skips the second.
	 */
	public static void proccessNotificationMessage(JSONObject notificationData, final Activity act){
		showedOneModal = false;
		try {
			SharedPreferences prefs = act.getSharedPreferences("TrucoPrefs", Activity.MODE_PRIVATE);
			JSONArray array = notificationData.getJSONArray("signal");
			
			for (int counter = 0; counter < array.length(); counter++){
				JSONObject message = array.getJSONObject(counter);
				String type = message.getString("type");
				
				if ("modal".equals(type)){
					// A modal that returned early (already seen or notifications off) leaves the
					// flag false, so the next modal entry still gets its turn.
					if (showedOneModal){
						continue;
					}
					showNotificationModal(message, act);					
				}else if ("pref".equals(type)){
					String key = message.getString("key");
					String varType = message.getString("var");
					
					// An unknown "var" value is ignored; each write is committed synchronously on
					// its own.
					if ("int".equals(varType)){
						int value = message.getInt("value");
						prefs.edit().putInt(key, value).commit();
					}else if ("bool".equals(varType)){
						boolean value = message.getBoolean("value");
						prefs.edit().putBoolean(key, value).commit();
					}else if ("str".equals(varType)){
						String value = message.getString("value");
						prefs.edit().putString(key, value).commit();
					}
				}
			}

		} catch (Exception e) {
			Log.d("NotificationService", "Processing of Notification Sercvice failed: "+e);	
		}
	}

	/**
	 * Each message is keyed in the preferences by its "hash" string: the first time it is shown
	 * that key is stored as false, so it never shows again; a false "showNotifications" suppresses
	 * every modal.
	 */
	private static void showNotificationModal(JSONObject messageData, final Activity act) throws JSONException{
		final SharedPreferences prefs = act.getSharedPreferences("TrucoPrefs", Activity.MODE_PRIVATE);
		String title = messageData.getString("title");
		final Spanned bodyHtml = Html.fromHtml(messageData.getString("body"));
		String hash = messageData.getString("hash");

		boolean showModal = prefs.getBoolean(hash, true);
		boolean showNotifications = prefs.getBoolean("showNotifications", true);
		if(!showModal || !showNotifications){
			return;
		}

		showedOneModal = true;
		// The message is marked seen before the dialog is built, so if building fails later (for
		// example a missing "option" array throws JSONException) it is not retried.
		prefs.edit().putBoolean(hash, false).commit();
		JSONObject checkbox = null;

		// "checkbox" is optional; without it the check box keeps the layout's own visibility and
		// text.
		try{
			checkbox = messageData.getJSONObject("checkbox");
		}catch(Exception ex){
			//Do nothing
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(act);
		final LinearLayout checkLayout = (LinearLayout) View.inflate(act,R.layout.notification_center, null);
		dialog.setView(checkLayout);

		final CheckBox checkbox2 = (CheckBox) checkLayout.findViewById(R.id.notif_check);
		TextView textMessage = (TextView) checkLayout.findViewById(R.id.notif_message);
		textMessage.setText(bodyHtml);

		if (checkbox != null){
			String label = checkbox.getString("label");
			checkbox2.setVisibility(View.VISIBLE);
			checkbox2.setText(label);
		}

		dialog.setTitle(title);

		// AlertDialog.Builder holds one button per slot, so with several options of the same type
		// the last one's label and action win.
		JSONArray options = messageData.getJSONArray("option");
		for (int counter = 0 ; counter < options.length() ; counter++){
			JSONObject option = options.getJSONObject(counter);

			final String type = option.getString("type");
			final String label = option.getString("label");

			if ("link".equals(type)){
				final String href = option.getString("href");
				dialog.setPositiveButton(label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {

							// Tapping while the box is unchecked turns off all future modals
							// through "showNotifications"; checking it keeps them on.
							if (checkbox2 != null && !checkbox2.isChecked()){
								prefs.edit().putBoolean("showNotifications", false).commit();
							}

							// The href opens with ACTION_VIEW; any failure, such as no app to
							// handle it, is swallowed after the preference write.
							final Intent intentAlarm = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
							act.startActivityForResult(intentAlarm, 0);
						} catch (Exception e) {} 
					}
				});
			}else if ("cancel".equals(type)){
				dialog.setNeutralButton(label, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						try {

							if (checkbox2 != null && !checkbox2.isChecked()){
								prefs.edit().putBoolean("showNotifications", false).commit();
							}

						} catch (Exception e) {} 
					}
				});
			}else if ("not_again".equals(type)){
				// The empty listener only closes the dialog; this message is already stored as
				// seen, so it stays hidden either way.
				dialog.setNegativeButton(label, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {


					}
				});
			}
		}
		dialog.show();
	}

	/**
	 * Returns 32 lowercase hex characters, or null if any exception occurs. ISO-8859-1 encodes one
	 * byte per character, so text.length() equals the byte count passed to update.
	 */
	public static String MD5(String text) {

	    String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] md5hash = md.digest();
			result = convertToHex(md5hash);
		} catch (Exception e) {}
	    return result;
	}
	
	/**
	 * Writes two hex digits per byte, high nibble first: byte 0xA3 (-93) gives (0xFFFFFFA3 >>> 4)
	 * & 0x0F = 0xA → 'a', then 0x03 → '3', so "a3".
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) { 
	        // The & 0x0F is needed because the byte is sign-extended to int before the shift.
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do { 
	            if ((0 <= halfbyte) && (halfbyte <= 9)) 
	                buf.append((char) ('0' + halfbyte));
	            else 
	                buf.append((char) ('a' + (halfbyte - 10)));
	            // The second pass takes the low nibble; two_halfs goes 0 then 1, so the loop body
	            // runs exactly twice.
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	}
}
