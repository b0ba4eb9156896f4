package com.esri.rf.util;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Output stream that gzips the response
 */
public final class GZipResponseStream extends ServletOutputStream {
    GZIPOutputStream gzipStream;
    public GZipResponseStream(OutputStream origStream, int bufferSize) throws IOException {
        gzipStream = new GZIPOutputStream(origStream, bufferSize);
    }
    @Override
    public void write(int b) throws IOException {
        gzipStream.write(b);
    }
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        gzipStream.write(b, off, len);
    }
    public boolean isReady() {
        // stub implementation
        return true;
    }
    public void setWriteListener(WriteListener writeListener) {
        // stub implementation
    }
    /**
     * Finish the gzip body and close the orig stream
     * @throws java.io.IOException when unable to close
     */
    @Override
    public void close() throws IOException {
        gzipStream.close();
        super.close();
    }
    /**
     * Flush the gzip stream and super
     * @throws java.io.IOException when unable to flush
     */
    @Override
    public void flush() throws IOException {
        gzipStream.flush();
        super.flush();
    }
}
