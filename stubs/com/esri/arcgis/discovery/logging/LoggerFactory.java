/*
 * Stand-in for the host server's logger factory. The folders are taken and not used: the
 * stand-in logger writes to the console.
 */
package com.esri.arcgis.discovery.logging;

public class LoggerFactory {

    public static Logger getRestLogger(String logDir, String etcDir, String statsDir) {
        return new Logger("rest");
    }
}
