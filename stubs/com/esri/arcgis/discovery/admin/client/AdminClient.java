/*
 * Stand-in for the host server's admin client. It reads this machine's Java system properties;
 * setting: AdminUser.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.util.HashMap;
import java.util.Map;

public class AdminClient {

    public SystemProperties getSystemProperties() {
        return new SystemProperties();
    }

    public Map<String, String> getServerEnvironmentProperties() throws AdminClientException {
        String adminUser = System.getProperty("AdminUser");
        if (adminUser == null) {
            throw new AdminClientException("AdminUser is not set");
        }
        Map<String, String> env = new HashMap<String, String>();
        env.put("AdminUser", adminUser);
        return env;
    }
}
