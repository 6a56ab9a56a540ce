package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the MessageForwardingService of Unity's Firebase Messaging plugin, which is not
 * served by any registry. Only what UFMMessagingService calls: enqueueWork hands the intent to
 * this service by starting it.
 */
public class MessageForwardingService extends Service {

    public static void enqueueWork(Context context, Intent intent) {
        // Starts directly; the plugin's version queues JobIntentService work instead.
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
