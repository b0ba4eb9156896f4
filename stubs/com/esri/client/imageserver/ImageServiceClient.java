/*
 * Stand-in for the host server's ImageServer client: it holds the service name.
 */
package com.esri.client.imageserver;

public class ImageServiceClient {

    private final String serviceName;

    public ImageServiceClient(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
