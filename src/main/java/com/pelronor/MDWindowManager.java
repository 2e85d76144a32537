/*
 * Process-wide singleton that remembers the most recently registered MDActivity through a weak
 * reference and wraps windows in holders. Each registration replaces the previous activity, so
 * getActivity returns only the last one registered, or null before any registration and once that
 * activity has been garbage collected.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.lang.ref.WeakReference;

/**
 * Knows the host activity (the one created last) and hands out windows.
 */
public class MDWindowManager {

    private static final MDWindowManager INSTANCE = new MDWindowManager();

    private WeakReference<MDActivity> activity = new WeakReference<>(null);

    public static MDWindowManager getInstance() {
        return INSTANCE;
    }

    public void registerActivity(MDActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public MDActivity getActivity() {
        return activity.get();
    }

    /**
     * Makes a new holder on each call; holders are neither cached nor shared.
     */
    public WindowHolder getWindowHolder(MDWindow window) {
        return new WindowHolder(window);
    }

    public static class WindowHolder {
        private final MDWindow window;

        WindowHolder(MDWindow window) {
            this.window = window;
        }

        public MDWindow getWindow() {
            return window;
        }
    }
}
