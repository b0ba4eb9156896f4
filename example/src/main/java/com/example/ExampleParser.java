/*
 * Maps the request's path tokens to a handler. A lone echo token gets an echo handler. The
 * services token followed by an optional folder, then a service name and a type, records
 * breadcrumbs and named tokens and gets an echo handler titled by that service. Any other path
 * yields null.
 */
package com.example;

import com.esri.rf.AbstractRequestParser;
import com.esri.rf.RHandler;
import com.esri.rf.util.RUtil;

/**
 * The example's parser. Besides directories/ and static/, which the framework parses, it knows
 * echo (also for multipart uploads) and services/[folder/]name/Type.
 */
public class ExampleParser extends AbstractRequestParser {

    @Override
    protected RHandler doParseRequest() {
        if (tokens.isEmpty()) {
            return null;
        }
        nextToken();
        if (tokenMatches("echo") && tokens.isEmpty()) {
            return new EchoHandler("Echo");
        }
        // The token count is taken after "services" has been consumed. For example,
        // services/Maps/Roads/MapServer leaves three tokens, so folderName is Maps and the
        // breadcrumbs run Home, then Maps, then Roads (MapServer).
        if (tokenMatches("services") && (tokens.size() == 2 || tokens.size() == 3)) {
            String url = RUtil.baseUrl(rreq) + "/services";
            rreq.addResourceBreadcrumb(url, "Home");
            String folderName = tokens.size() == 3 ? nextToken() : "";
            if (!folderName.isEmpty()) {
                url += "/" + folderName;
                rreq.addResourceBreadcrumb(url, folderName);
            }
            String serviceName = nextToken();
            String serviceType = nextToken();
            rreq.addResourceBreadcrumb(url + "/" + serviceName + "/" + serviceType, serviceName + " (" + serviceType + ")");
            rreq.setNamedToken("folderName", folderName);
            rreq.setNamedToken("serviceName", serviceName);
            rreq.setNamedToken("serviceType", serviceType);
            return new EchoHandler(serviceName + " (" + serviceType + ")");
        }
        return null;
    }
}
