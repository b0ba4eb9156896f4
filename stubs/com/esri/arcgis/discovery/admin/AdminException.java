/*
 * Stand-in for the host server's AdminException.
 */
package com.esri.arcgis.discovery.admin;

public class AdminException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdminException(String message) {
        super(message);
    }
}
