/*
 * Returns the current time in the default time zone as a 14-digit yyyyMMddHHmmss string; Locale.US
 * keeps the digits ASCII.
 */
package com.pingan.alivedemo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static String getNowDate() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
