/*
 * Stand-in for the host server's URL helpers.
 */
package com.esri.arcgis.discovery.util;

public class URLUtil {

    public static String removeTrailingSlash(String url) {
        while (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
