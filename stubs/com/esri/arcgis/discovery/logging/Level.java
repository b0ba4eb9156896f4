/*
 * Stand-in for the host server's log levels, each mapped to a java.util.logging level.
 */
package com.esri.arcgis.discovery.logging;

public enum Level {
    DEBUG(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
