/*
 * Stand-in for the host server's system manager. Setting: rf.allowLegacyContentType.
 */
package com.esri.arcgis.discovery.admin.system;

public class SystemManager {

    public SystemProperties getProperties() {
        return new SystemProperties();
    }

    public boolean allowLegacyContentType() {
        return Boolean.getBoolean("rf.allowLegacyContentType");
    }
}
