/*
 * Stand-in for the host server's service name builder.
 */
package com.esri.arcgis.discovery.util;

public class ServiceNameBuilder {

    /** Gives folder/service.type, or service.type when the folder is empty. */
    public static String splitServiceNameAndBuildFQServiceName(String folder, String service, String type) {
        if (StringUtil.isEmpty(service) || StringUtil.isEmpty(type)) {
            return null;
        }
        return (StringUtil.isEmpty(folder) ? "" : folder + "/") + service + "." + type;
    }
}
