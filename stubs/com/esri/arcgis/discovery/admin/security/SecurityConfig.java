/*
 * Stand-in for the host server's security configuration. Settings: rf.authTier,
 * rf.allowInternetCORS, rf.contentSecurityPolicy.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class SecurityConfig {

    public AuthenticationTier getAuthTier() {
        return AuthenticationTier.valueOf(System.getProperty("rf.authTier", "WEB_ADAPTOR"));
    }

    public boolean isAllowInternetCORS() {
        return Boolean.parseBoolean(System.getProperty("rf.allowInternetCORS", "true"));
    }

    public JSONObject toJSON() {
        JSONObject csp = new JSONObject();
        csp.put("rest", System.getProperty("rf.contentSecurityPolicy", "script-src 'self';"));
        JSONObject json = new JSONObject();
        json.put("contentSecurityPolicy", csp);
        return json;
    }
}
