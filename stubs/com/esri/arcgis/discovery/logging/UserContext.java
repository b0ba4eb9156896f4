/*
 * Stand-in for the host server's per-thread user context. Sign-in is not rebuilt, so nothing
 * sets a user name here and there is nothing to clear.
 */
package com.esri.arcgis.discovery.logging;

public class UserContext {

    public static void clearUserName() {
    }
}
