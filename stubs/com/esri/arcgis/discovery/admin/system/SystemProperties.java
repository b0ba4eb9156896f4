/*
 * Stand-in for the host server's system properties: a JSONObject of this machine's Java system
 * properties.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class SystemProperties extends JSONObject {

    public SystemProperties() {
        for (String name : System.getProperties().stringPropertyNames()) {
            put(name, System.getProperty(name));
        }
    }
}
