/*
 * Keeps the current request's ETag, and whether its response may be compressed, in static
 * per-thread slots; threads started from the request thread inherit both values.
 */
package com.esri.rf;

import com.esri.rf.util.RUtil;

public class RequestContext {

    /**
     * Starts as an empty string on each thread that has not set or inherited a value.
     */
    private static ThreadLocal<String> _requestETag = new InheritableThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return "";
        }
    };

    /**
     * Compression is on by default.
     */
    private static ThreadLocal<Boolean> _compressedResponse = new InheritableThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.TRUE;
        }
    };

    public static void setRequestEtag(String requestETag) {
        // Stored with its quotes removed by RUtil.getUnQuotedETag.
        _requestETag.set(RUtil.getUnQuotedETag(requestETag));
    }

    public static String getRequestEtag() {
        return _requestETag.get();
    }

    public static Boolean isCompressedResponse() {
        return _compressedResponse.get();
    }

    public static void setCompressedResponse(Boolean compressedResponse) {
        _compressedResponse.set(compressedResponse);
    }
}
