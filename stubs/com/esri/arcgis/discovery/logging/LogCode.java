/*
 * Stand-in for the host server's log codes: a code carries the text of a log line.
 */
package com.esri.arcgis.discovery.logging;

public class LogCode {

    private final String message;

    public LogCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** A free-text debug code. */
    public static class DebugLogCode extends LogCode {
        public DebugLogCode(String message) {
            super(message);
        }
    }
}
