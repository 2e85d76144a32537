/*
 * Writes a Bitmap as JPEG at quality 100, or text as UTF-8, to dir/name, creating the directory
 * when needed. An existing file of that name is overwritten. Null input is ignored, and I/O
 * failures are logged rather than thrown, so callers cannot tell whether a write happened.
 */
package com.pingan.alivedemo.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    private static final String TAG = "FileUtils";

    public static void saveBitmap(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return;
        }
        // try-with-resources closes the file even when compress or write fails.
        try (OutputStream out = open(dir, name)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap error.", e);
        }
    }

    public static void writeTxtToFile(String text, String dir, String name) {
        if (text == null) {
            return;
        }
        try (OutputStream out = open(dir, name)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writeTxtToFile error.", e);
        }
    }

    private static OutputStream open(String dir, String name) throws IOException {
        File folder = new File(dir);
        // If dir exists as a plain file, this check passes and the FileOutputStream below fails
        // instead; both cases end in the callers' IOException handlers.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // FileOutputStream truncates any existing file rather than appending to it.
        return new FileOutputStream(new File(folder, name));
    }
}
