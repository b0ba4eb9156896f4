/*
 * Stand-in for the host server's service logger. It writes through java.util.logging, so its
 * lines, the usage statistics among them, show in the server's console.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.statistics.StatLogCode;

import java.util.Arrays;

public class Logger {

    private final java.util.logging.Logger logger;

    Logger(String name) {
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public static void setRequestID(String requestID) {
        LogContext.requestID.set(requestID);
    }

    public void log(Level level, LogCode code, Object... args) {
        logger.log(level.julLevel, "[" + LogContext.requestID.get() + "] " + code.getMessage() + " " + Arrays.toString(args));
    }

    public void stat(StatLogCode code, String... values) {
        logger.info("[" + LogContext.requestID.get() + "] " + code + " " + String.join(" ", values));
    }
}
