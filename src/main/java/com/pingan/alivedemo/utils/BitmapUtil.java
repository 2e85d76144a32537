/*
 * Builds Bitmaps from encoded bytes, base64 text or raw NV21 camera frames. The NV21 path converts
 * every pixel to ARGB with integer arithmetic and writes it straight to its rotated position in
 * one pass. It then hands the JPEG bytes to bytes2Bitmap. Null or empty input gives null rather
 * than an exception.
 */
package com.pingan.alivedemo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * BitmapFactory also returns null for bytes it cannot decode, so callers get null both for
     * empty and for bad data.
     */
    public static Bitmap bytes2Bitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Converts an NV21 frame to a bitmap turned clockwise by orientation degrees (a multiple of 90)
     * and passed through JPEG at the given quality. The rotation is done on the pixels, as a Matrix
     * draws nothing under Robolectric's legacy graphics.
     */
    public static Bitmap getBitmap(int width, int height, byte[] nv21, int orientation, int quality) {
        // An NV21 frame is a full Y plane followed by interleaved V/U at quarter resolution; for
        // example 640x480 needs 307200 + 153600 = 460800 bytes.
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height * 3 / 2) {
            return null;
        }
        // Normalises negative angles, so -90 becomes 270. A value that is not a multiple of 90,
        // such as 45, matches no branch below and leaves the image unrotated.
        int rot = (orientation % 360 + 360) % 360;
        int outWidth = rot == 90 || rot == 270 ? height : width;
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            // Two luma rows share one chroma row; for example at width 640, rows 2 and 3 both
            // start their V/U pairs at 307200 + 640.
            int uvp = width * height + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                // BT.601 in fixed point (x1024), as 18-bit channels.
                int y = 1192 * Math.max((nv21[j * width + i] & 0xff) - 16, 0);
                // Each V/U pair covers two neighbouring pixels, so odd columns reuse the values
                // read for the even column before them.
                if ((i & 1) == 0) {
                    v = (nv21[uvp++] & 0xff) - 128;
                    u = (nv21[uvp++] & 0xff) - 128;
                }
                int r = clamp(y + 1634 * v);
                int g = clamp(y - 833 * v - 400 * u);
                int b = clamp(y + 2066 * u);
                int x = i, z = j;
                // For 90 degrees clockwise, source pixel (i, j) lands at column height-1-j of row
                // i, and rows become height pixels wide.
                if (rot == 90) {
                    x = height - 1 - j;
                    z = i;
                } else if (rot == 180) {
                    x = width - 1 - i;
                    z = height - 1 - j;
                } else if (rot == 270) {
                    x = j;
                    z = width - 1 - i;
                }
                // Channels are 18-bit after clamp, so these shifts keep each channel's top 8 bits:
                // r = 262143 gives 0xff0000, g moves to bits 8..15 and b to bits 0..7.
                argb[z * outWidth + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        // width*height/outWidth yields height for 0 and 180 degrees and width for 90 and 270.
        Bitmap bitmap = Bitmap.createBitmap(argb, outWidth, width * height / outWidth, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return bytes2Bitmap(out.toByteArray());
    }

    /**
     * Limits a channel to 0..2^18-1, the range the shifts in getBitmap expect.
     */
    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 262143);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input; that exception is not
     * caught here.
     */
    public static Bitmap base64Img2Bitmap(String base64) {
        return bytes2Bitmap(Base64.decode(base64, Base64.DEFAULT));
    }
}
