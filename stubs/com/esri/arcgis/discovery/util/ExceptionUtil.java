/*
 * Stand-in for the host server's exception helpers.
 */
package com.esri.arcgis.discovery.util;

public class ExceptionUtil {

    /** Walks the cause chain of t looking for an instance of type. */
    public static boolean contains(Throwable t, Class<? extends Throwable> type) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }
}
