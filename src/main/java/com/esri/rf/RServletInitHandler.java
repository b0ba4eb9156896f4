package com.esri.rf;

import jakarta.servlet.ServletConfig;

/**
 * Allows registering custom logic during servlet init event
 *
 */
public interface RServletInitHandler {
    /**
     * Called during servlet init
     * 
     * @param config servlet config
     */
    void init(ServletConfig config);
}
