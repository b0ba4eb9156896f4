/*
 * Stand-in for the host server's site manager. Setting: rf.cloudNativeObjectStore.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.system.SystemManager;

public class SiteManager {

    private static final SiteManager instance = new SiteManager();

    public static SiteManager getInstance() {
        return instance;
    }

    public boolean isCloudNativeObjectStoreUsed() {
        return Boolean.getBoolean("rf.cloudNativeObjectStore");
    }

    public SystemManager getSystemManager() {
        return new SystemManager();
    }

    public SecurityManager getSecurityManager() {
        return new SecurityManager();
    }

    /** The site's security manager, which hands out the security configuration. */
    public static class SecurityManager {
        public SecurityConfig getSecurityConfig() {
            return SecurityFactory.getSecurityConfig();
        }
    }
}
