/*
 * Stand-in for the host server's string helpers.
 */
package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class StringUtil {

    public static final int LOWER = 1;

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String normalize(String s, int mode) {
        if (s == null) {
            return null;
        }
        return mode == LOWER ? s.toLowerCase(Locale.ENGLISH) : s;
    }
}
