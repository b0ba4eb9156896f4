/*
 * Stand-in for the host server's web security manager. Sign-in is not rebuilt: every request
 * goes through as anonymous.
 */
package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.admin.security.Resource;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class WebSecurityManager {

    public WebSecurityManager(HttpServletRequest req, HttpServletResponse res) {
    }

    public String getAuthenticationKeyForFasterTileValidations() {
        return null;
    }

    public void authenticate(String[] tokenCookieNames) throws WebSecurityManagerException {
    }

    public void authorize(Resource resource, String operation) throws WebSecurityManagerException {
    }

    /** The signed-in user: none, as every request is anonymous. */
    public String getUser() {
        return null;
    }
}
