/*
 * Shows a short toast using the application context, so callers need no activity.
 */
package com.pelronor;

import android.widget.Toast;

import com.pelronor.hybird.md.engine.context.MDApplication;

public class ToastUtils {

    public static void show(String text) {
        Toast.makeText(MDApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
