/*
 * Stand-in for the host server's map tile renderer, which is not rebuilt: it serves the file
 * <rf.tileDir>/<service name>/<level>/<row>/<col>, and answers 404 when there is none.
 */
package com.esri.client.app.mapserver;

import com.esri.client.mapserver.MapServiceClient;
import com.esri.rf.RRequest;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;

public class MapTileHandler {

    protected final int level;
    protected final long row;
    protected final long col;

    public MapTileHandler(int level, long row, long col) {
        this.level = level;
        this.row = row;
        this.col = col;
    }

    public void tile(RRequest rreq, MapServiceClient client) throws IOException {
        writeTile(rreq, client.getServiceName());
    }

    protected void writeTile(RRequest rreq, String serviceName) throws IOException {
        File tile = new File(System.getProperty("rf.tileDir", "tiles"),
                serviceName + "/" + level + "/" + row + "/" + col);
        if (!tile.isFile()) {
            rreq.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        InputStream in = new BufferedInputStream(new FileInputStream(tile));
        String contentType = URLConnection.guessContentTypeFromStream(in);
        rreq.writeTileResponse(in, Collections.<String, Object>singletonMap("Content-Type",
                contentType == null ? "application/octet-stream" : contentType));
    }
}
