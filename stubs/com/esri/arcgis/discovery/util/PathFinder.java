/*
 * Stand-in for the host server's folder finder: its log, etc and stats folders lie under
 * java.io.tmpdir.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;

public class PathFinder {

    private static String tmpDir(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name).getPath();
    }

    public static String getDefaultLogHomeDir() {
        return tmpDir("logs");
    }

    public static String getEtcDir(boolean create) {
        return tmpDir("etc");
    }

    public static String getDefaultStatsDir() {
        return tmpDir("stats");
    }
}
