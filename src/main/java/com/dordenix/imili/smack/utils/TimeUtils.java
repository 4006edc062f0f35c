/*
 * Formats dates as year-month-day hour:minute:second text in the default time zone, with a new
 * formatter per call.
 */
package com.dordenix.imili.smack.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }

    public static String getNow() {
        return format(new Date());
    }
}
