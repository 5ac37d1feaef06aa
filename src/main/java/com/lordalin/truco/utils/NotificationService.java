/*
 * Fetches server-driven notifications and applies them. runNotificationService posts device and
 * profile details on a background thread and stores the parsed JSON reply in notificationData.
 * proccessNotificationMessage later walks that reply's "signal" array, writing "pref" entries into
 * the PREFS_TRUCO preferences and scheduling "modal" entries for the render thread.
 * showNotificationModal builds a GenericModal from an entry's title, body and options, and records
 * the entry's hash in preferences so it is not shown again unless forced.
 * proccessNotificationMessage returns early until a reply has been parsed, so the fetch has to
 * come first.
 */
package com.lordalin.truco.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.truco.model.Profile;
import com.lordalin.truco.screens.modals.GenericModal;
import com.lordalin.truco.ui.IPlatformUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService {

    /** Where the notifications come from unless the "notification.url" setting (a Java system property) says otherwise. */
    private static final String DEFAULT_URL = "http://127.0.0.1/service/notification/index.php";

    /**
     * Lazily created by getInstance and shared by every caller.
     */
    private static NotificationService instance;
    /**
     * Static and reassigned on every getInstance call, so the modal and the "generic_modal" lookup
     * use whichever stage was passed last.
     */
    private static Stage mStage;
    /**
     * Holds the last modal built by showNotificationModal; the button callbacks close it through
     * this field, and getModal exposes it.
     */
    private GenericModal modal;
    /**
     * Written from the HTTP response callback and null until a reply parses as a JSON object;
     * while null, proccessNotificationMessage does nothing.
     */
    public JSONObject notificationData;
    /**
     * Set only when a modal is actually shown, so each processing pass shows at most one; it is
     * reset at the start of every pass.
     */
    private boolean showedOneModal = false;


    public static NotificationService getInstance(Stage stage){
        mStage = stage;
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    /**
     * counter is sent as run_count. Gdx.net sends the request and calls the listener when the
     * reply arrives; an exception while gathering device data is logged, and then no request is
     * sent.
     */
    public void runNotificationService(final int counter){
        LogUtil.remark("runNotificationService");

        new Thread(){
            public void run(){
                try {
                    final IPlatformUtils mUtils = ScreenManager.getPlatformUtils();
                    boolean hasWifi = mUtils.hasWifiConnection();

                    // Stays empty when there is no profile, so phone_id and the hash are then
                    // built from an empty email.
                    String email = "";
                    if (Profile.getProfile() != null){
                        email = Profile.getProfile().emailId;
                    }
                    LogUtil.i("Phone id: " + email);

                    String key = "HASH_SALT_PLACEHOLDER";
                    // MD5 of the email followed by the fixed key, sent as "hash" except on iOS.
                    String server_hash = Tools.MD5(email + key);

                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("phone_id", email);
                    parameters.put("app_package", "com.lordalin.trucolite.activities");
                    parameters.put("provider", "" + Configuration.provider.toString().toLowerCase());
                    parameters.put("app_version", "" + mUtils.getVersionCode());
                    parameters.put("device_model", mUtils.getModel());
                    parameters.put("os_version", String.valueOf(mUtils.getSDKVersion()));
                    parameters.put("platform", Gdx.app.getType().toString());
                    parameters.put("wifi", String.valueOf(hasWifi));
                    parameters.put("carrier", mUtils.getCarrierName().toLowerCase());
                    parameters.put("language", Locale.getDefault().getLanguage());
                    parameters.put("country", Locale.getDefault().getCountry());
                    parameters.put("run_count", String.valueOf(counter));
                    parameters.put("is_xlarge", String.valueOf(Tools.isTablet()));

                    if (!Tools.isIOS()){
                        parameters.put("hash", server_hash);
                    }

                    // The request is a POST, with the parameter map form-encoded into the body by
                    // convertHttpParameters.
                    Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.POST);
                    // The notification.url system property, when set, replaces DEFAULT_URL.
                    httpGet.setUrl(System.getProperty("notification.url", DEFAULT_URL));
                    httpGet.setContent(HttpParametersUtils.convertHttpParameters(parameters));

                    Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
                        @Override
                        public void handleHttpResponse(Net.HttpResponse httpResponse) {
                            String resText = httpResponse.getResultAsString();
                            LogUtil.i("result services: " + resText);

                            try {
                                // A body that is not a JSON object throws here and leaves any
                                // earlier notificationData in place.
                                JSONObject jsonRes = new JSONObject(resText);
                                notificationData = jsonRes;
                            }catch (Exception e){
                                LogUtil.e("Could not process notification: " + e);
                            }
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            LogUtil.e("Http notification request failed: " + throwable);
                        }

                        // Cancellation is ignored, and notificationData keeps its previous value.
                        @Override
                        public void cancelled() {

                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }.start();
    }

    public void proccessNotificationMessage(){
        // Its visibility decides whether a modal may be scheduled, so a generic modal already on
        // screen suppresses notification modals for this pass.
        final Group notificationGroup = (Group) mStage.getRoot().findActor("generic_modal");

        if (notificationData == null){ return; }

        // The reset lets each call show one modal again; entries already shown are held back
        // instead by their stored hash flag.
        showedOneModal = false;
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");
        try {
            // A reply without a "signal" array lands in the outer catch, and nothing is applied.
            // Each entry has its own try, so a malformed entry is logged and skipped while the
            // rest still run.
            JSONArray list = notificationData.getJSONArray("signal");
            for (int i = 0; i < list.length(); i++) {
                try {
                    final JSONObject notification = list.getJSONObject(i);
                    String type = notification.getString("type");

                    // showedOneModal is set only inside the posted runnable, so several modal
                    // entries in one pass can each post one. The recheck in run lets the first
                    // that really shows win. Example: entries 0 and 1 are both modal, and entry
                    // 0's hash is stored false and not forced; entry 0 returns early and entry 1
                    // is shown.
                    if ("modal".equals(type) && !showedOneModal && !notificationGroup.isVisible()) {
                        // Modal creation is posted to the render thread, where scene2d actors are
                        // built and drawn.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!showedOneModal) {
                                        showNotificationModal(notification);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                    }else if ("pref".equals(type)) {
                        String key = notification.getString("key");
                        // var picks the stored type. An unknown var writes nothing but still
                        // flushes. Example: {"type":"pref","key":"k","var":"int","value":3} stores
                        // integer 3 under k.
                        String valueType = notification.getString("var");

                        if ("int".equals(valueType)){
                            prefs.putInteger(key, notification.getInt("value"));
                        }else if ("bool".equals(valueType)){
                            prefs.putBoolean(key, notification.getBoolean("value"));
                        }else if ("str".equals(valueType)){
                            prefs.putString(key, notification.getString("value"));
                        }
                        prefs.flush();
                    }
                }catch (Exception e){
                    LogUtil.i("NotificationService","Processing of Notification Sercvice failed: " + e);
                }
            }
        }catch (Exception e){
            LogUtil.i("NotificationService","Processing of Notification Sercvice failed: " + e);
        }
    }

    /**
     * Requires title, body, hash and option; a missing key throws JSONException. The hash names a
     * boolean preference that defaults to true and is set false once shown, so a notification
     * appears once per device unless forced is true.
     */
    private void showNotificationModal(JSONObject signal) throws JSONException {
        Preferences prefs = Gdx.app.getPreferences("PREFS_TRUCO");

        String title = signal.getString("title");
        String body = signal.getString("body");
        String hash = signal.getString("hash");
        // A missing forced key means false.
        final boolean forced = signal.has("forced") ? signal.getBoolean("forced") : false;

        boolean canShow = prefs.getBoolean(hash, true);

        if (!canShow && !forced) { return; }

        // The flag and preference are written before the options are read, so a failure while
        // parsing the options still counts this notification as shown.
        showedOneModal = true;
        prefs.putBoolean(hash, false);
        prefs.flush();

        modal = new GenericModal(mStage);
        modal.setBody(body);
        modal.setTitle(title);

        // Options apply in array order, so a later option for the same button replaces the earlier
        // text and callback.
        JSONArray options = signal.getJSONArray("option");

        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            String type = option.getString("type");
            String text = option.getString("label");

            // The link opens href; when forced, the modal stays open afterwards, so this button
            // cannot dismiss it.
            if ("link".equals(type)) {
                final String link = option.getString("href");
                modal.setPositiveButtonText(text);
                modal.positiveCallback = new Callback<Object>() {
                    public void onCallback(Object p_data) {
                        Gdx.net.openURI(link);
                        if (!forced){
                            modal.close();
                        }
                    }
                };
            } else if ("info".equals(type)) {
                modal.setPositiveButtonText(text);
                modal.hideNegative();
                // No callback: the only button closes the modal, and show() keeps the negative hidden.
                modal.positiveCallback = null;
            } else if ("cancel".equals(type) || "not_again".equals(type)) {
                // cancel and not_again act alike and just close; the hash was already stored false
                // above, so either one stops the notification from reappearing.
                modal.setNegativeButtonText(text);
                modal.negativeCallback = new Callback<Object>() {
                    public void onCallback(Object p_data) {
                        modal.close();
                    }
                };
            }else if ("cancelable".equals(type)){
                // Makes the modal non-cancelable and turns the negative button into a call that
                // exits the game.
                modal.setCancelable(false);
                modal.setNegativeButtonText(text);
                modal.negativeCallback = new Callback<Object>() {
                    public void onCallback(Object p_data) {
                        ScreenManager.getPlatformUtils().exitGame();
                    }
                };
            }
        }

        modal.show();
    }

    public GenericModal getModal() {
        return modal;
    }
}
