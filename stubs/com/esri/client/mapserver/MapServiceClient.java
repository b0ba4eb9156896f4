/*
 * Stand-in for the host server's MapServer client: it holds the service name.
 */
package com.esri.client.mapserver;

public class MapServiceClient {

    private final String serviceName;

    public MapServiceClient(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
