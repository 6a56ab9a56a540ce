package com.vallania.sdk.base.common;

import android.content.Context;

/**
 * Holds the application Context that the SDK was started with.
 */
public final class AppContextHolder {

    private static final AppContextHolder INSTANCE = new AppContextHolder();

    /**
     * Volatile so that a Context set on one thread is seen by reads on any other thread; it stays
     * null until setContext runs, and setContext(null) clears it.
     */
    private volatile Context context;

    private AppContextHolder() {}

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
