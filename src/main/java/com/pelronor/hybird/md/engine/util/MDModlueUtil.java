package com.pelronor.hybird.md.engine.util;

import android.view.View;

public class MDModlueUtil {

    /**
     * The photo browser view while one is open on the top window, else null.
     */
    public static View PHOTOBROWSER_VIEW;

    private static boolean appForeground = false;

    public static void setAppForeground(boolean foreground) {
        appForeground = foreground;
    }

    public static boolean isAppForeground() {
        return appForeground;
    }
}
