package com.esri.rf.util;

import com.esri.rf.RRequest;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Servlet response wrapper class
 */
    public final class ResponseWrapper extends HttpServletResponseWrapper {
    HttpServletRequest origReq;
    HttpServletResponse origRes;
    ServletOutputStream stream;
    PrintWriter writer;
    public ResponseWrapper(HttpServletRequest origReq,
                           HttpServletResponse response) {
        super(response);
        this.origReq = origReq;
        origRes = response;
    }
    /**
     * Signals that the response has ended
     */
    public void done() {
        if (writer != null) writer.close();
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }
    /**
     * Flushes the buffer
     * @throws IOException when unable to flush buffer
     */
    public void flushBuffer() throws IOException {
        if (writer != null) writer.flush();
        if (stream != null) stream.flush(); else super.flushBuffer();
    }
    /**
     * Retrieves the servlet output stream
     * @return The output stream, gzip-compressed when the client and content type allow it
     * @throws IOException when unable to create output stream
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called");
        }
        if (stream == null) {
            stream = createOutputStream(false);
        }
        return stream;
    }
    /**
     * Retrieves the servlet print writer
     * @return The print writer for the response
     * @throws IOException when unable to create writer or output stream
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer != null) {
            return writer;
        }
        if (stream != null) {
            throw new IllegalStateException("getOutputStream() has already been called");
        }
        stream = createOutputStream(true);
        writer = (stream == null) ? origRes.getWriter() : new PrintWriter(new OutputStreamWriter(stream,"UTF-8"));
        return writer;
    }
    private ServletOutputStream createOutputStream(boolean forWriter) throws IOException {
        String ae = origReq.getHeader("Accept-Encoding");
        if (ae != null && ae.matches("(?i).*gzip.*")) {
            String ctype = origRes.getContentType();
            String cEncoding = origRes.getHeader("Content-Encoding");
            if (ctype != null && ctype.matches(RRequest.GZIP_CONTENT_RESPONSE_REGEX) &&
                    (cEncoding == null || !cEncoding.matches("(?i)gzip")) &&
                    //skip compression when Content-Length is already set
                    !origRes.containsHeader("Content-Length")) {
                //common to all text types
                origRes.setHeader("Content-Encoding","gzip");
                if(ctype.matches("(?i).*(^|\\W)(html|xml)($|\\W).*")) {
                    return new TrimmedResponseStream(
                            new GZipResponseStream(
                                    origRes.getOutputStream(),
                                    origRes.getBufferSize()));
                }
                return new GZipResponseStream(origRes.getOutputStream(),
                        origRes.getBufferSize());
            }
        }
        return (forWriter) ? null : origRes.getOutputStream();
    }
}
