package com.esri.rf;

import com.esri.arcgis.discovery.util.RequestUtil;
import com.esri.rf.multipart.MultipartRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * RequestFactory factory methods and miscellaneous settings
 */
public class RFactory {

    private static Class<? extends RRequestParser> parserClass;
    
    private static Class<? extends MultipartRequestHandler> handlerClass;
    
    private static List<RPreHandler> preHandlers;
    
    private static String[] allowedOrigins;

    // By default the /services resource is visible.
    private static boolean servicesDirectoryDisabled = false;

    // By default, directory security is disabled.
    private static boolean enableDirectoriesSecurity = false;

    // By default, the connector is not flagged as re-initialized.
    private static boolean connectorReInitialized = false; 

    // By default, the XSS options are disabled.
    private static boolean xssOptions = false;

    private static boolean callbackFunctionsEnabled = true;

    
    /**
     * Indicates whether the origin is one of the registered origins with the
     * server.
     * 
     * @param origin the origin in question
     * @return true if allowed, false otherwise
     */
    public static boolean isOriginAllowed(String origin) {
        return RequestUtil.isOriginAllowed(allowedOrigins, origin);
    }

    /**
     * Registers the origins used for cross-origin resource sharing. Calling the
     * method twice overwrites the list set in the previous call.
     * 
     * @param allowedOrigins the origins to be registered with the servlet
     */
    public static void registerAllowedOrigins(String[] allowedOrigins) {
        if (allowedOrigins == null) {
            RFactory.allowedOrigins = null;
        } else {
            RFactory.allowedOrigins = allowedOrigins.clone();
            Arrays.sort(RFactory.allowedOrigins, String.CASE_INSENSITIVE_ORDER);
        }
    }

    /**
     * Registers a parser class to handle requests. If another parser has already been
     * registered, this method will throw an exception.
     * @param parserClass the parser class
     */
    public static void registerParserClass(Class<? extends RRequestParser> parserClass) {
        if (RFactory.parserClass != null) {
            throw new IllegalStateException("Parser class has already been set");
        }
        RFactory.parserClass = parserClass;
    }
    
    /**
     * Registers a pre-handler. All RPreHandler instances will be invoked in the
     * order they are registered.
     * @param preHandler the pre-handler
     * @see com.esri.rf.RPreHandler
     */
    public static void registerPreHandler(RPreHandler preHandler) {
        if (preHandlers == null) {
            preHandlers = new ArrayList<RPreHandler>();
        }
        preHandlers.add(preHandler);
    }
    
    /**
     * Returns the list of pre-handlers.
     * @return the registered pre-handlers, or an empty list
     */
    public static List<RPreHandler> getPreHandlers() {
        return preHandlers == null ? Collections.<RPreHandler>emptyList() : preHandlers;
    }
    
    /**
     * creates a new RRequestParser instance based on the registered parser class.
     * @return a new parser
     */
    public static RRequestParser newParser() {
        if (parserClass == null) {
            throw new IllegalStateException("Parser class has not been set");
        }
        try {
            return parserClass.newInstance();
        } catch (Exception e) {
            throw new RException("Error instantiating parser", e);
        }
    }
    
    /**
     * Registers a handler for multi-part requests.
     * @param handlerClass the handler class
     */
    public static void registerMultipartRequestHandlerClass(Class<? extends MultipartRequestHandler> handlerClass) {
        if (RFactory.handlerClass != null) {
            throw new IllegalStateException("MultipartRequestHandler class has already been set");
        }
        RFactory.handlerClass = handlerClass;
    }
    
    /**
     * Creates an MultipartRequestHandler to handle a multi-part request.
     * @param rreq the RRequest.
     * This method will call {@link MultipartRequestHandler#parseRequest(com.esri.rf.RRequest)}
     * before returning the instance.
     * @return multi-part handler
     */
    public static MultipartRequestHandler newMultipartRequestHandler(RRequest rreq) {
        if (handlerClass == null) {
            throw new IllegalStateException("MultipartRequestHandler class has not been set");
        }
        MultipartRequestHandler handler = null;
        try {
            handler = handlerClass.newInstance();
        } catch (Exception e) {
            throw new RException("Error instantiating multi-part request handler", e);
        }
        handler.parseRequest(rreq);
        return handler;
    }
    
    /**
     * Checks if MultipartRequestHandler has been registered
     * @return true if a handler has been registered
     */
    public static boolean isMultipartRequestHandlerRegistered() {
        return (handlerClass != null);
    }

    /**
     * Determines if the display of /services in the REST resource hierarchy has been disabled.
     * By default /services is enabled.
     * @return true if /services should not be shown.
     */
    public static boolean isServicesDirectoryDisabled() {
        return RFactory.servicesDirectoryDisabled;
    }

    /**
     * Sets the display flag of the /services resource in the REST resource hierarchy.
     * By default /services resource will be enabled.
     * @param sdDisabled if true, /services resource will not be shown
     */
    public static void disableServicesDirectory(boolean sdDisabled) {
        RFactory.servicesDirectoryDisabled = sdDisabled;
    }

    /**
     * Determines if the directory security is enabled. By default directory security is disabled.
     */
    public static boolean isDirectoriesSecurityEnabled() {
        return RFactory.enableDirectoriesSecurity;
    }

    /**
     * Sets the directory security flag. By default it is disabled.
     * @param enableDirSecurity true to enable directory security
     */
    public static void enableDirectoriesSecurity(boolean enableDirSecurity) {
        RFactory.enableDirectoriesSecurity = enableDirSecurity;
    }

    /**
     * Determines if the connector has been flagged as re-initialized.
     */
    public static boolean isConnectorReInitialized() {
        return RFactory.connectorReInitialized;
    }

    /**
     * Sets the connector re-init flag.
     * @param connReInit the new flag value
     */
    public static void setConnectorReInitialized(boolean connReInit) {
        RFactory.connectorReInitialized = connReInit;
    }
    
    /**
     * Determines if the XSS options are enabled. By default it is disabled.
     */
    public static boolean isXSSOptionsEnabled() {
        return RFactory.xssOptions;
    }
    
    /**
     * Sets the XSS options flag.
     * @param xssOptions the new flag value
     */
    public static void setXSSOptions(boolean xssOptions) {
        RFactory.xssOptions = xssOptions;
    }
    
    /**
     * Determines if the callback functions are enabled. By default it is enabled.
     */
    public static boolean isCallbackFunctionsEnabled() {
        return RFactory.callbackFunctionsEnabled;
    }
    
    /**
     * Sets the callbackFunctions flag.
     * @param callbackFunctionsEnabled the new flag value
     */
    public static void setCallbackFunctionsEnabled(boolean callbackFunctionsEnabled) {
        RFactory.callbackFunctionsEnabled = callbackFunctionsEnabled;
    }    
}
