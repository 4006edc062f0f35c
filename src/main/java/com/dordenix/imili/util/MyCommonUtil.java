package com.dordenix.imili.util;

import java.util.regex.Pattern;

public class MyCommonUtil {

    /**
     * The n-th piece (counting from 1) of text split at separator, or null when there is none:
     * ("room1@conference.localhost/1001", "/", 2) gives "1001".
     */
    public static String subStr(String text, String separator, int n) {
        if (text == null) {
            return null;
        }
        String[] pieces = text.split(Pattern.quote(separator));
        return n >= 1 && n <= pieces.length ? pieces[n - 1] : null;
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }
}
