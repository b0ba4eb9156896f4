/*
 * Stand-in for the host server's image tile renderer, which is not rebuilt: it serves tiles from
 * the same folder as MapTileHandler.
 */
package com.esri.client.app.imageserver;

import com.esri.client.app.mapserver.MapTileHandler;
import com.esri.client.imageserver.ImageServiceClient;
import com.esri.rf.RRequest;

import java.io.IOException;

public class ImageTileHandler extends MapTileHandler {

    public ImageTileHandler(int level, long row, long col) {
        super(level, row, col);
    }

    public void tile(RRequest rreq, ImageServiceClient client) throws IOException {
        writeTile(rreq, client.getServiceName());
    }
}
