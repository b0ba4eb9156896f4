package com.esri.rf;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Handler called before the parsing of a request from the factory has occurred.
 * There may be many such handlers that will be called in the order 
 * added to the factory {@link RFactory#registerPreHandler(com.esri.rf.RPreHandler)}.
 */
public interface RPreHandler {

    /**
     * Performs operations on the RRequest when it is initialized
     * and before the parsing of a services request.
     * @param rreq the request instance
     * @throws IOException an I/O related exception
     * @throws ServletException a servlet related exception
     */
    void preHandle(RRequest rreq) throws IOException, ServletException;

}
