/*
 * Stand-in for the host server's web security error, carrying an HTTP error code.
 */
package com.esri.arcgis.discovery.security.manager;

public class WebSecurityManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public WebSecurityManagerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
