package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.res.Resources;

public class MDNativeUtils {

    /**
     * The system's navigation bar height in px, 0 where the system defines none.
     */
    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
