package com.esri.rf.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Servlet request wrapper class
 */
public final class RequestWrapper extends HttpServletRequestWrapper {
    HttpServletRequest origReq;
    HashMap<String,String[]> params;
    String requestURI;
    StringBuffer requestURL;

    public RequestWrapper(HttpServletRequest origReq, boolean applyUriEncoding) {
        super(origReq);
        this.origReq = origReq;
        applyUriEncoding(applyUriEncoding);
        //Collapse repeated slashes in the request URI
        requestURI = origReq.getRequestURI().replaceAll("[\\/]+","/");
        //Collapse repeated slashes in the request URL, keeping the "://" after the scheme
        String reqUrlStr = origReq.getRequestURL().toString();
        int idx = reqUrlStr.indexOf("://");
        String path = reqUrlStr.substring(idx + 3).replaceAll("[\\/]+","/");
        requestURL = new StringBuffer(reqUrlStr.substring(0, idx) + "://" + path);
    }

    @Override
    public String getParameter(String name) {
        if (params == null)
            return origReq.getParameter(name);
        String[] vals = params.get(name);
        //return first value of array as service handler will use this method for getting params
        return (vals != null && vals.length > 0) ? vals[0] : null;
    }

    @Override
    public Map getParameterMap() {
        return params == null ? origReq.getParameterMap() : params;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return params == null ? origReq.getParameterNames() : Collections.enumeration(params.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return params == null ? origReq.getParameterValues(name) : params.get(name);
    }

    /**
     * Re-decodes GET parameter names and values from ISO-8859-1 using the request character encoding
     *
     * @param applyUriEncoding Whether to re-decode the parameters
     */
    private void applyUriEncoding(boolean applyUriEncoding) {
        String encoding = origReq.getCharacterEncoding();
        String method = origReq.getMethod();
        if (!applyUriEncoding || encoding == null || !"get".equalsIgnoreCase(method))
            return;
        String iso8859 = "ISO-8859-1";
        HashMap<String,String[]> tempParams = new HashMap<String,String[]>(origReq.getParameterMap());
        //reset params map
        params = new HashMap<String,String[]>();
        for (String p : tempParams.keySet())
        {
            String[] ovals = tempParams.get(p);
            int len = 0;
            if (p == null || ovals == null || (len = ovals.length) <= 0) continue;
            //decode key
            String key = p;
            try {
                key = new String(p.getBytes(iso8859),encoding);
            } catch (Exception e) {
                RUtil.logger().log(
                        Level.SEVERE,"9005$UNABLE_TO_DECODE_ENCODING",
                        new Object[]{p,iso8859,encoding});
            }
            //decode values
            String[] vals = new String[len];
            for (int i=0;i < len;i++) {
                try {
                    vals[i] = new String(ovals[i].getBytes(iso8859),encoding);
                } catch (Exception e) {
                    RUtil.logger().log(
                            Level.SEVERE,"9005$UNABLE_TO_DECODE_ENCODING",
                            new Object[]{ovals[i],iso8859,encoding});
                    vals[i] = ovals[i];
                }
            }
            params.put(key,vals);
        }
    }
    /**
     * Get request URI
     *
     * @return Request URI
     */
    @Override
    public String getRequestURI() {
        return requestURI;
    }
    /**
     * Retrieve request URL
     *
     * @return Request URL
     */
    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer(requestURL);
    }
}
