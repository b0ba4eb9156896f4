/*
 * Stand-in for the host server's security factory.
 */
package com.esri.arcgis.discovery.admin.security;

public class SecurityFactory {

    public static SecurityConfig getSecurityConfig() {
        return new SecurityConfig();
    }
}
