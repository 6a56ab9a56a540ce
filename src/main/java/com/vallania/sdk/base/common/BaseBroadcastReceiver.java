/*
 * Sends and receives in-process broadcasts through LocalBroadcastManager. A sender tags every
 * Intent with a long identifier and a copy of a data map. A receiver listens for the seven
 * AdActivity lifecycle actions and hands a broadcast to its listener only when the identifier
 * matches its own. register and unregister must be called with a Context whose
 * LocalBroadcastManager is the one that sends the broadcasts.
 */
package com.vallania.sdk.base.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * In-process broadcasts between an ad and its AdActivity. A receiver is made for one broadcast
 * identifier and passes on only the broadcasts sent for that identifier.
 */
public class BaseBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_IDENTIFIER = "broadcastIdentifier";
    private static final String EXTRA_DATA = "broadcastData";

    /**
     * Only these actions are registered, so a broadcastAction with any other action reaches no
     * receiver of this class.
     */
    private static final String[] AD_ACTIVITY_ACTIONS = {
            "com.maticoo.action.adactivity.created",
            "com.maticoo.action.adactivity.started",
            "com.maticoo.action.adactivity.resumed",
            "com.maticoo.action.adactivity.paused",
            "com.maticoo.action.adactivity.stopped",
            "com.maticoo.action.adactivity.destroyed",
            "com.maticoo.action.adactivity.configurationChanged"
    };

    public interface BroadcastListener {
        void onBroadcast(String action, Map<String, Object> data);
    }

    private final long broadcastIdentifier;
    private final BroadcastListener listener;

    public BaseBroadcastReceiver(long broadcastIdentifier, BroadcastListener listener) {
        this.broadcastIdentifier = broadcastIdentifier;
        this.listener = listener;
    }

    /**
     * data must not be null, because it is copied into a new HashMap; a HashMap is Serializable,
     * which lets it go in as an Intent extra.
     */
    public static void broadcastAction(Context context, long broadcastIdentifier, String action, Map<String, Object> data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_IDENTIFIER, broadcastIdentifier);
        // The broadcast stays in this process, so the map is handed over as it is, not parcelled.
        intent.putExtra(EXTRA_DATA, new HashMap<>(data));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Each call adds this receiver with the full filter; call unregister once it should stop
     * getting broadcasts.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : AD_ACTIVITY_ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the identifier extra reads as -1, so it reaches only a receiver made
        // for -1.
        if (intent.getLongExtra(EXTRA_IDENTIFIER, -1L) != broadcastIdentifier) return;
        listener.onBroadcast(intent.getAction(), (Map<String, Object>) intent.getSerializableExtra(EXTRA_DATA));
    }
}
