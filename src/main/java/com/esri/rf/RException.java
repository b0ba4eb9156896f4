package com.esri.rf;

/**
 * The unchecked base of the framework's exceptions.
 */
public class RException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RException(String message) {
        super(message);
    }

    public RException(String message, Throwable cause) {
        super(message, cause);
    }
}
