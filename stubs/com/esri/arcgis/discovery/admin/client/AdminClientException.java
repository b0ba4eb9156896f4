/*
 * Stand-in for the host server's AdminClientException.
 */
package com.esri.arcgis.discovery.admin.client;

public class AdminClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdminClientException(String message) {
        super(message);
    }
}
