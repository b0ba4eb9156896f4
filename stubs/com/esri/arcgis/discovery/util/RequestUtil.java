/*
 * Stand-in for the host server's request helpers.
 */
package com.esri.arcgis.discovery.util;

import java.util.Arrays;

public class RequestUtil {

    /**
     * An origin is allowed when the list, which RFactory keeps sorted case-insensitively, holds
     * it, ignoring case, or holds "*". A null list allows none.
     */
    public static boolean isOriginAllowed(String[] origins, String origin) {
        return origins != null
                && (Arrays.binarySearch(origins, origin, String.CASE_INSENSITIVE_ORDER) >= 0
                        || Arrays.binarySearch(origins, "*", String.CASE_INSENSITIVE_ORDER) >= 0);
    }
}
