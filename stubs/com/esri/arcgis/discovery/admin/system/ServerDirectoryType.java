/*
 * Stand-in for the host server's directory types.
 */
package com.esri.arcgis.discovery.admin.system;

public enum ServerDirectoryType {
    OUTPUT, CACHE
}
