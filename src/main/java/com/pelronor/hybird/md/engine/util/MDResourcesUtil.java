/*
 * Gives code without a context of its own the app's resources, through the application context.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.res.Resources;

import com.pelronor.hybird.md.engine.context.MDApplication;

public class MDResourcesUtil {

    public static Resources getResources() {
        return MDApplication.getContext().getResources();
    }
}
