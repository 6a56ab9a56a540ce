/*
 * Receives Firebase push messages and routes them. Data payloads that CleverTap recognizes as its
 * own are rendered as CleverTap notifications. Everything else, including messages with no data,
 * is handed to the Firebase Unity forwarding service. Any exception during routing is logged at
 * debug level and the message is dropped.
 */
package com.velvilin.ufm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.MessageForwardingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class UFMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            if (remoteMessage.getData().size() > 0) {
                // CleverTap reads a Bundle, so each data key and value is copied across as a
                // string.
                Bundle ctPushBundle = new Bundle();
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    ctPushBundle.putString(entry.getKey(), entry.getValue());
                }

                if (CleverTapAPI.getNotificationInfo(ctPushBundle).fromCleverTap) {
                    CleverTapAPI.createNotification(getApplicationContext(), ctPushBundle);
                } else {
                    forwardToUnityFirebaseDefaultFlow(remoteMessage);
                }
            } else {
                forwardToUnityFirebaseDefaultFlow(remoteMessage);
            }
        } catch (Exception ex) {
            Log.d("UFMMessagingService", "Error parsing FCM message", ex);
        }
    }

    private void forwardToUnityFirebaseDefaultFlow(RemoteMessage remoteMessage) {
        // Rebuilds the standard receive intent with the message's extras and data, so the
        // forwarding service handles it as if it had been delivered directly.
        Intent fcmDefaultHandlerIntent = new Intent(this, MessageForwardingService.class);

        fcmDefaultHandlerIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        if (remoteMessage.toIntent() != null && remoteMessage.toIntent().getExtras() != null) {
            fcmDefaultHandlerIntent.putExtras(remoteMessage.toIntent().getExtras());
        }
        fcmDefaultHandlerIntent.setData(remoteMessage.toIntent().getData());
        MessageForwardingService.enqueueWork(this, fcmDefaultHandlerIntent);
        Log.i("UFMMessagingService", "Forwarded message to Unity Firebase default flow");
    }
}
