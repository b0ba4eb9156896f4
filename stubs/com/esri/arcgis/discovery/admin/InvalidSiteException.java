/*
 * Stand-in for the host server's InvalidSiteException.
 */
package com.esri.arcgis.discovery.admin;

public class InvalidSiteException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSiteException(String message) {
        super(message);
    }
}
