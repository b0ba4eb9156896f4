/*
 * Stand-in for the host server's per-thread log context: it holds the request id that
 * Logger.setRequestID sets.
 */
package com.esri.arcgis.discovery.logging;

public class LogContext {

    static final ThreadLocal<String> requestID = new ThreadLocal<String>();

    public static void clearAll() {
        requestID.remove();
    }
}
