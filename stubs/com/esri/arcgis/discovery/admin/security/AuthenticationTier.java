/*
 * Stand-in for the host server's authentication tiers.
 */
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationTier {
    WEB_ADAPTOR, ARCGIS_PORTAL
}
