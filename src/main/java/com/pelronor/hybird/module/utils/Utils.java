/*
 * Encodes a bitmap as a JPEG at quality 100 and returns the bytes as one Base64 string without
 * line breaks.
 */
package com.pelronor.hybird.module.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Utils {

    public static String bitmapToBase64(Bitmap bitmap) {
        // A null bitmap gives null rather than an empty string.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
