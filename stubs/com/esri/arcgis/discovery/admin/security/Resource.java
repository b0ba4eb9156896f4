/*
 * Stand-in for the host server's secured resource: a service named by folder, name and type.
 * The sign-in stand-in authorizes every resource, so nothing of it is kept.
 */
package com.esri.arcgis.discovery.admin.security;

public class Resource {

    public Resource(String folder, String service, String type) {
    }
}
