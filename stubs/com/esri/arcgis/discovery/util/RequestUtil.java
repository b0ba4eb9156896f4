/*
 * Stand-in for the host server's request helpers.
 */
package com.esri.arcgis.discovery.util;

public class RequestUtil {

    /** An origin is allowed when the list holds it, ignoring case, or holds "*". */
    public static boolean isOriginAllowed(String[] origins, String origin) {
        if (origins == null || origin == null) {
            return false;
        }
        for (String allowed : origins) {
            if ("*".equals(allowed) || origin.equalsIgnoreCase(allowed)) {
                return true;
            }
        }
        return false;
    }
}
