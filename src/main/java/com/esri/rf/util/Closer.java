/*
 * Closes one Closeable when run and logs any exception at FINEST instead of rethrowing it, so the
 * task can be handed to a thread or executor without failing there.
 */
package com.esri.rf.util;

import java.io.Closeable;
import java.util.logging.Level;

/**
 * Closes a stream or channel off the request thread
 */
public final class Closer implements Runnable {
    private final Closeable closeable;
    public Closer(Closeable closeable) {
        this.closeable = closeable;
    }
    @Override
    public void run() {
        try {
            closeable.close();
        } catch (Exception e) {
            RUtil.logger().log(Level.FINEST, "Unable to close", e);
        }
    }
}
