/*
 * Carries an HTTP status code, an optional sub-code and optional response headers alongside the
 * message and cause of an RException. Every constructor funnels into the four-argument one, where
 * status defaults to 500 when omitted and the sub-code to -1. For example, new HttpException(404,
 * "x") yields code 404 and sub-code -1.
 */
package com.esri.rf;

import java.util.Map;

/**
 * Indicates that an HttpException has occurred with a specific status code.
 */
public final class HttpException extends RException {

    private static final long serialVersionUID = 1L;
    private final int errorCode;
    /**
     * Not final and set by no constructor, so it stays null until setHeaders is called and
     * getHeaders may return null.
     */
    private Map<String, Object> headers;
    private final int errorSubCode;

    public HttpException(String message) {
        this(500, message, null);
    }

    public HttpException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public HttpException(int errorCode, int errorSubCode, String message) {
        this(errorCode, errorSubCode, message, null);
    }

    public HttpException(String message, Throwable cause) {
        this(500, message, cause);
    }

    public HttpException(int errorCode, String message, Throwable cause) {
        this(errorCode, -1, message, cause);
    }

    public HttpException(int errorCode, int errorSubCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorSubCode = errorSubCode;
    }
    
    public int getErrorCode() {
        return this.errorCode;
    }

    public String toString() {
        return this.errorCode + ": " + getMessage();
    }
    
    public int getErrorSubCode() {
        return this.errorSubCode;
    }

    public Map<String, Object> getHeaders() {
        return this.headers;
    }

    public void setHeaders(Map<String, Object> headers) {
        this.headers = headers;
    }
}
