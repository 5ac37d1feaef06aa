/*
 * Handles incoming GCM pushes: it reads the title, body and match fields from the intent extras
 * and compares the push's emailId with the emailId in the profile JSON stored under
 * "prefs_profile". A push whose emailId is "close_notifications" only cancels the shown
 * notification. For the logged-in account, a push that arrives while the game is in the foreground
 * is queued in LocalCache.NOTIF_QUEUE, or dropped, instead of being shown; the exception is a
 * matchId containing "open_fl". Every other push goes to sendNotification, which builds a system
 * notification. Rejecting or dismissing that notification broadcasts to ButtonReceiver through
 * getDismissIntent.
 */
package com.lordalin.truco.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lordalin.truco.model.Content;
import com.lordalin.truco.model.Data;
import com.lordalin.truco.utils.LocalCache;
import com.lordalin.truco.utils.Tools;
import com.lordalin.trucolite.activities.MainActivity;
import com.lordalin.trucolite.activities.R;
import com.google.android.gms.gcm.GcmReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmReceiver extends GcmReceiver {

    // Logcat tag
    private static final String TAG = "Truco2";
    /**
     * One id serves every notification, so each notify replaces the one before, and
     * closeNotification and ButtonReceiver cancel it by this id.
     */
    private static int NOTIFICATION_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "Context: " + context.getPackageName());
        Log.i(TAG, "Intent: " + intent.getAction());
        Log.i(TAG, "Intent exrs: " + intent.getExtras());

        // Any exception here is only logged, so the push is dropped. This covers a missing
        // profile, a missing field or a failure while building the notification.
        try {
            Bundle bundle = intent.getExtras();
            Log.i(TAG, "bundle: " + bundle);

            String contentTitle = bundle.getString("gcm.notification.title");
            String contentBody = bundle.getString("gcm.notification.body");

            String matchId = bundle.getString("matchId");
            String oppEmailId = bundle.getString("oppEmailId");
            String emailId = bundle.getString("emailId");
            String ptsUser = bundle.getString("ptsUser");
            String ptsOpp = bundle.getString("ptsOpp");
            String key = bundle.getString("key");

            SharedPreferences pref = context.getSharedPreferences("PREFS_TRUCO", Context
                    .MODE_PRIVATE);
            String userProfile = pref.getString("prefs_profile", null);
            // The stored profile must be JSON holding "emailId"; otherwise the exception goes to
            // the catch below and nothing is shown.
            JSONObject profileObject = new JSONObject(userProfile);
            String userEmailId  = profileObject.getString("emailId");

            Log.i(TAG, "param match id: " + matchId);
            Log.i(TAG, "my email: " + emailId);
            Log.i(TAG, "opponent email: " + oppEmailId);
            Log.i(TAG, "current email: " + userEmailId);
            Log.i(TAG, "key: " + key);
            Log.i(TAG, "ptsUser: " + ptsUser);
            Log.i(TAG, "ptsOpp: " + ptsOpp);

            Log.i(TAG, "Game is on foreground: " + LocalCache.ON_FOREGROUND);
            // This control push returns before RESTORE_POINTS is cleared, so points saved by an
            // earlier push are kept.
            if ("close_notifications".equals(emailId)) {
                closeNotification(context);
                return;
            }

            // Cleared on every real push; only sendNotification sets it again, and only when
            // ptsOpp is present, so points from an older push never carry over.
            LocalCache.RESTORE_POINTS = null;

            // Pushes for an account other than the one stored in the profile are only logged.
            if(userEmailId.equals(emailId)) {
                // For example, matchId "open_fl_1" still reaches sendNotification while the game
                // is in the foreground, while "friends_1" is queued instead.
                if(LocalCache.ON_FOREGROUND &&
                        !matchId.contains("open_fl")) {
                    Content content = new Content();
                    content.title = contentTitle;
                    content.body = contentBody;
                    Data notifData = new Data();
                    notifData.emailId = emailId;
                    notifData.matchId = matchId;
                    notifData.oppEmailId = oppEmailId;
                    notifData.key = key;
                    content.data = notifData;

                    // Foreground messages whose matchId contains neither "friends" nor
                    // "multiplayer" are neither queued nor shown.
                    if(matchId.contains("friends") || matchId.contains("multiplayer")) {
                        LocalCache.NOTIF_QUEUE.add(content);
                        Log.i(TAG, "Message added to notification queue.");
                    }
                } else {
                    sendNotification(context, contentTitle, contentBody,
                            oppEmailId, userEmailId, matchId, key, ptsUser, ptsOpp);
                }
            } else {
                Log.i(TAG, "Emails didn't match. This means the user logged in to the game " +
                        "with another account.");
            }
        } catch (Exception e){
            Log.i(TAG, "Could not send notification: " + e.toString());
        }
    }

    private void closeNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Shows the notification message in the Notification Bar
     */
    private void sendNotification(Context context, String contentTitle, String
            contentBody, String oppEmailId, String emailId, String matchId, String key, String
            ptsUser, String ptsOpp)
            throws JSONException {

        Log.i(TAG, "sendNotification");

        // Prepare intent which is triggered if the
        // notification is selected
        Intent myIntent = new Intent(context, MainActivity.class);
        // The tap intent carries the match id, opponent and key; "accept" is added only when
        // matchId is exactly "multiplayer".
        Bundle extras = new Bundle();
        extras.putString("match_id", matchId);
        extras.putString("opp_id", oppEmailId);
        extras.putString("match_key", key);
        if("multiplayer".equals(matchId)) {
            extras.putString("accept", "true");
        }
        // The points are stored crosswise: the opponent's email maps to ptsUser and the user's own
        // email maps to ptsOpp. For ptsUser "12" and ptsOpp "5", that gives {opp: "12", user:
        // "5"}.
        if(Tools.isValidString(ptsOpp)) {
            JSONObject points = new JSONObject();
            points.put(oppEmailId, ptsUser);
            points.put(emailId, ptsOpp);
            LocalCache.RESTORE_POINTS = points;
            Log.i(TAG, "Data added to RESTORE POINTS: " + LocalCache.RESTORE_POINTS);
        }
        myIntent.putExtras(extras);

        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused rather than stacked
        // again.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Log.i(TAG, "opp_id is: " + oppEmailId);
        Log.i(TAG, "match_id is: " + matchId);
        Log.i(TAG, "match_key is: " + key);
        Log.i(TAG, "accept is: " + extras.getString("accept"));

        // The request code is the low 28 bits of the current time, which keeps it non-negative and
        // makes it differ between notifications, so a new PendingIntent is not matched to an
        // earlier one with old extras.
        PendingIntent pendingMyIntent = PendingIntent.getActivity(context, (int)(System.currentTimeMillis()&0xfffffff), myIntent, 0);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification);
        notificationBuilder.setContentTitle(contentTitle).setContentText(contentBody);
        notificationBuilder.setAutoCancel(true).setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingMyIntent);
        int color = 0x223b0e;
        notificationBuilder.setColor(color);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText
                (contentBody));

        // The same broadcast serves as the "Rechazar" action and as the delete intent, so swiping
        // the notification away also pushes a rejection to the opponent's queue.
        PendingIntent dismissIntent = getDismissIntent(context, oppEmailId);

        // The accept and reject buttons appear only on a plain "multiplayer" invitation.
        if("multiplayer".equals(matchId)) {
            notificationBuilder.addAction(R.drawable.ic_stat_ic_notification, "Aceptar", pendingMyIntent);
            notificationBuilder.addAction(R.drawable.ic_stat_ic_notification, "Rechazar", dismissIntent);
        }
        notificationBuilder.setDeleteIntent(dismissIntent);

        Log.i(TAG, "notify");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; creating one with an existing id again
        // keeps that channel. At IMPORTANCE_LOW it shows without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "Adding channel");
            String channelId = "channel_id";
            String channelName = "Channel human readable title";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(channelId);
        }

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL ;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the broadcast to ButtonReceiver with the shared notification id and the opponent's
     * email; that receiver cancels the notification and queues REJECT_GAME for that email.
     */
    private PendingIntent getDismissIntent(Context context, String emailId) {
        Intent intent = new Intent(context, ButtonReceiver.class);
        intent.putExtra("notificationId", NOTIFICATION_ID);
        intent.putExtra("email_id", emailId);
        // Request code 0 matches the PendingIntent of an earlier notification; FLAG_UPDATE_CURRENT
        // gives it this opponent's email.
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return dismissIntent;
    }

}
