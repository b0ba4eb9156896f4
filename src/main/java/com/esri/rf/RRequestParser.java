package com.esri.rf;

import java.util.List;

/**
 * Parses the request and returns a handler that will perform processing based on the request.
 * This would be the entry point into this framework. An implementation of this interface must be passed to the factory
 * {@link RFactory#registerParserClass(java.lang.Class)}
 */
public interface RRequestParser {

    /**
     * Parses the request-> identifies the intent of the request, validates the URL, etc.
     * @param rreq the request instance
     * @param tokens the URI tokens
     * @return a handler that would process the request. This handler will perform
     * all operations to process the request, fill in data needed by the response and
     * may chose to process the request further if needed. The contract of this interface
     * mandates that an object that returns an RHandler from this interface method should
     * not do any processing.
     */
    RHandler parseRequest(RRequest rreq, List<String> tokens);
}
