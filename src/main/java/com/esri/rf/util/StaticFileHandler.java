package com.esri.rf.util;

import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

/**
 * Handler class for serving static files, e.g. HTML, CSS, JS
 */
    public class StaticFileHandler implements RHandler {
    private String filePath;
    /**
     * Constructor for the StaticFileHandler
     *
     * @param relativePath The relative path of the file under
     * the application's static directory
     */
    public StaticFileHandler(String relativePath) {
        if (RUtil.isEmptyString(relativePath))
            throw new IllegalArgumentException("relativePath");
        filePath = RView.appFilePath("/static/" + relativePath);
        RUtil.logger().finer("File Path: " + filePath);
    }
    /**
     * Serves the static file request
     *
     * @param rreq Request writer
     * @throws IOException when unable to obtain response ouptut stream
     * @throws ServletException when an error occurs while delegating response
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String contentType = rreq.getContext().getMimeType(filePath);
        if (RUtil.isEmptyString(contentType))
            contentType = RUtil.STREAM_CONTENT_TYPE;
        //cache headers for 1 day or 86400 seconds
        Map<String,Object> headers =
                RUtil.toMap(
                        "Cache-Control","max-age=86400",
                        "Content-Type",contentType);
        rreq.writeResponse(rreq.getContext().getResourceAsStream(filePath), headers);
    }
}
