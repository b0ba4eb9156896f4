/*
 * Stand-in for the host server's client factory: the client properties are this machine's Java
 * system properties.
 */
package com.esri.client;

import java.util.Properties;

public class ClientFactory {

    public static Properties getClientProperties() {
        return System.getProperties();
    }
}
