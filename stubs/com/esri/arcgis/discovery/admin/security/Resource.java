/*
 * Stand-in for the host server's secured resource: a service named by folder, name and type.
 */
package com.esri.arcgis.discovery.admin.security;

public class Resource {

    private final String folder;
    private final String service;
    private final String type;

    public Resource(String folder, String service, String type) {
        this.folder = folder;
        this.service = service;
        this.type = type;
    }

    @Override
    public String toString() {
        return (folder == null ? "" : folder + "/") + service + "." + type;
    }
}
