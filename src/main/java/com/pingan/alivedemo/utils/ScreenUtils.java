/*
 * Records the application's original density and scaledDensity once, then rewrites an activity's
 * DisplayMetrics in place. The new density is widthPixels / 360, so a 1080-pixel-wide screen gets
 * density 3 and densityDpi 480. The user's font-scale ratio is carried over to scaledDensity.
 */
package com.pingan.alivedemo.utils;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Scales an activity's display metrics so that the screen width is 360 dp.
 */
public class ScreenUtils {

    private static final float DESIGN_WIDTH_DP = 360f;
    private static float appDensity;
    private static float appScaledDensity;

    public static void initAppDensity(Application application) {
        // Zero means not yet captured; after the first call, later changes to the system metrics
        // are not picked up.
        if (appDensity == 0) {
            DisplayMetrics dm = application.getResources().getDisplayMetrics();
            appDensity = dm.density;
            appScaledDensity = dm.scaledDensity;
        }
    }

    public static void setDefault(Activity activity) {
        initAppDensity(activity.getApplication());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float density = dm.widthPixels / DESIGN_WIDTH_DP;
        // Keeps the font scale. For example, original values of 3.0 and 3.3 (a 1.1 ratio) with a
        // new density of 2 give a scaledDensity of 2.2.
        dm.scaledDensity = density * (appScaledDensity / appDensity);
        dm.density = density;
        // 160 is Android's baseline dpi; the cast truncates, so a density of 2.999 gives 479.
        dm.densityDpi = (int) (160 * density);
    }
}
