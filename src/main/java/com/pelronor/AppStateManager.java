package com.pelronor;

import android.app.Activity;

/**
 * Follows whether the app is in the foreground, from its activities' resume and pause.
 */
public class AppStateManager {

    private static final AppStateManager INSTANCE = new AppStateManager();

    private boolean foreground = false;

    public static AppStateManager getInstance() {
        return INSTANCE;
    }

    public void onResume() {
        foreground = true;
    }

    public void onPause(Activity activity) {
        foreground = false;
    }

    public boolean isForeground() {
        return foreground;
    }
}
