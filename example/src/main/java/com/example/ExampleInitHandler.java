/*
 * Registers the example's framework settings once, when the servlet starts: the multipart handler
 * used for uploads, the cross-origin list taken from the comma-separated allowedOrigins init
 * parameter, and one named output directory resolved from the web app's directoryPath parameter.
 */
package com.example;

import com.esri.rf.RFactory;
import com.esri.rf.RServletInitHandler;
import com.esri.rf.multipart.DefaultMultipartRequestHandler;
import com.esri.rf.util.DirectoryFileHandler;

import jakarta.servlet.ServletConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The example's registrations, made when RServlet starts.
 */
public class ExampleInitHandler implements RServletInitHandler {

    @Override
    public void init(ServletConfig config) {
        RFactory.registerMultipartRequestHandlerClass(DefaultMultipartRequestHandler.class);
        // split(",") keeps surrounding spaces, so an entry written as " b" stays distinct from
        // "b". A missing parameter makes this line throw a NullPointerException.
        RFactory.registerAllowedOrigins(config.getInitParameter("allowedOrigins").split(","));
        try {
            // getRealPath maps the context-relative path onto disk, and getCanonicalPath then
            // resolves ".." steps and links. Its IOException is rethrown unchecked because this
            // init declares no checked exceptions.
            String path = config.getServletContext().getRealPath(config.getInitParameter("directoryPath"));
            DirectoryFileHandler.addNamedDirectory(config.getInitParameter("directoryName"),
                    new File(path).getCanonicalPath(), "OUTPUT", true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
