/*
 * Stand-in for the host server's image tile renderer, which is not rebuilt: it serves tiles from
 * the same folder as MapTileHandler.
 */
package com.esri.client.app.imageserver;

import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RRequest;

import java.io.IOException;

public class ImageTileHandler {

    private final int level;
    private final long row;
    private final long col;

    public ImageTileHandler(int level, long row, long col) {
        this.level = level;
        this.row = row;
        this.col = col;
    }

    public void tile(RRequest rreq, ImageServiceClient client) throws IOException {
        MapTileHandler.writeTile(rreq, client.getServiceName(), level, row, col);
    }
}
