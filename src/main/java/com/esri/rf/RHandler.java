package com.esri.rf;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * RHandler is the primary handler for a request and performs operations on it. It could
 * be invoked when a request is parsed successfully, or when an error occurs during post processing
 * of the response or post processing of the request.  
 */
public interface RHandler {
    
    /**
     * Performs operations on the request and populates the response
     * @param rreq the request instance
     * @throws IOException an I/O related exception
     * @throws ServletException a servlet related exception
     */
    void service(RRequest rreq) throws IOException, ServletException;

}
