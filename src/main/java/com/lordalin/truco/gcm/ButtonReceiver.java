/*
 * Cancels a notification when its broadcast arrives and, if the intent carries an email id, tells
 * that player the game was rejected. It builds a JSON message of type TOURNY_FRIENDS with
 * REJECT_GAME status and empty data, then right-pushes it through JedisService onto the list named
 * "queue_" plus that email.
 */
package com.lordalin.truco.gcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordalin.truco.enums.GameStatus;
import com.lordalin.truco.enums.MessageType;
import com.lordalin.truco.services.JedisService;
import com.lordalin.truco.utils.JSONUtils;
import com.lordalin.truco.utils.Tools;

import org.json.JSONObject;

public class ButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no "notificationId" extra the id defaults to 0, so id 0 is cancelled.
        int notificationId = intent.getIntExtra("notificationId", 0);
        final String emailId = intent.getStringExtra("email_id");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);

        if (Tools.isValidString(emailId)) {
            // The push is a network call, so it runs on its own thread rather than on the thread
            // that calls onReceive.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        JSONObject lobbyObject = JSONUtils.getObject(MessageType
                                        .TOURNY_FRIENDS,
                                GameStatus.REJECT_GAME.toString());
                        lobbyObject.put("data", "");
                        // Any failure building or pushing the message is ignored and nothing is
                        // retried.
                        JedisService.rpush("queue_" + emailId, lobbyObject.toString());
                    } catch (Exception ignored) {
                    }
                }
            };
            thread.start();
        }
    }

}
