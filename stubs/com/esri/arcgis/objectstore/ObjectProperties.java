/*
 * Stand-in for the host server's object store properties of one object.
 */
package com.esri.arcgis.objectstore;

public class ObjectProperties {

    private final long objectSize;
    private final long lastModified;
    private final Headers headers;

    public ObjectProperties(long objectSize, long lastModified, String contentType) {
        this.objectSize = objectSize;
        this.lastModified = lastModified;
        this.headers = new Headers(contentType);
    }

    public long getObjectSize() {
        return objectSize;
    }

    public long getLastModified() {
        return lastModified;
    }

    public Headers getHeaders() {
        return headers;
    }

    /** The object's HTTP headers. */
    public static class Headers {
        private final String contentType;

        Headers(String contentType) {
            this.contentType = contentType;
        }

        public String getContentType() {
            return contentType;
        }
    }
}
