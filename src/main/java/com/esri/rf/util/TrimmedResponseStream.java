package com.esri.rf.util;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that collapses runs of whitespace in the response
 */
public final class TrimmedResponseStream extends ServletOutputStream {
    OutputStream origStream;
    // assume first text as space
    boolean previousWasSpace = true;
    int numParentheses = 0;
    public TrimmedResponseStream(OutputStream origStream) {
        this.origStream = origStream;
    }
    @Override
    public void write(int ch) throws IOException {
        int NEWLINE = 0xA;
        int CARRIAGE_RETURN = 0xD;
        int SPACE = 0x20;
        int TAB = 0x9;
        //required for selective write
        boolean currentIsSpace = ((ch == NEWLINE) || (ch == CARRIAGE_RETURN) || (ch == SPACE) || (ch == TAB));
        switch(ch) {
            //the starting curly brace - {
            case 123:
                numParentheses++;
                break;
            //the terminating curly brace - }
            case 125:
                numParentheses--;
                break;
        }
        //eliminate multiple whitespaces (newline, carriage return, tab, space) and write to stream
        //do not eliminate multiple spaces (space) inside curly braces
        if (((numParentheses > 0) && (ch == SPACE)) || !(currentIsSpace && previousWasSpace)) {
            origStream.write(ch);
            // Add newline character
            if (ch == CARRIAGE_RETURN) {
                origStream.write(NEWLINE);
            }
        }
        previousWasSpace = currentIsSpace;
    }
    public boolean isReady() {
        // stub implementation
        return true;
    }
    public void setWriteListener(WriteListener writeListener) {
        // stub implementation
    }
    /**
     * Close the orig stream and super
     * @throws java.io.IOException when unable to close
     */
    @Override
    public void close() throws IOException {
        origStream.close();
        super.close();
    }
    /**
     * Flush the orig stream and super
     * @throws java.io.IOException when unable to flush
     */
    @Override
    public void flush() throws IOException {
        origStream.flush();
        super.flush();
    }
}
