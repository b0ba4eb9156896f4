/*
 * Stand-in for the host server's statistics codes.
 */
package com.esri.arcgis.discovery.statistics;

public enum StatLogCode {
    SERVICE_USED
}
