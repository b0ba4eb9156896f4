/*
 * Test parser that turns the first path token into a lambda handler for the ServletTest cases,
 * together with an init handler that registers multipart uploads, the one allowed origin and three
 * named entries for one directory. Before a route is chosen, a user parameter stores userRoles for
 * that user on the request, so any route can run as that user. An empty path or an unknown first
 * token yields null.
 */
package com.esri.rf;

import com.esri.client.UserRoles;
import com.esri.rf.multipart.DefaultMultipartRequestHandler;
import com.esri.rf.util.DirectoryFileHandler;

import jakarta.servlet.ServletConfig;

/**
 * The tests' own caller part: a parser, its handlers and an init handler.
 */
public class TestParser extends AbstractRequestParser {

    public static class InitHandler implements RServletInitHandler {
        @Override
        public void init(ServletConfig config) {
            RFactory.registerMultipartRequestHandlerClass(DefaultMultipartRequestHandler.class);
            RFactory.registerAllowedOrigins(new String[] { config.getInitParameter("origin") });
            String dir = config.getInitParameter("dir");
            // All three names point at the same dir and differ only in type and the last flag, so
            // the tests compare how each setting answers the same files.
            DirectoryFileHandler.addNamedDirectory("data", dir, "OUTPUT", true);
            DirectoryFileHandler.addNamedDirectory("closed", dir, "OUTPUT", false);
            DirectoryFileHandler.addNamedDirectory("cache", dir, "CACHE", true);
        }
    }

    @Override
    protected RHandler doParseRequest() {
        if (tokens.isEmpty()) {
            return null;
        }
        if (rreq.param("user") != null) {
            rreq.set("userRoles", new UserRoles(rreq.param("user"), new String[] { "user" }));
        }
        switch (nextToken()) {
        case "json":
            return r -> r.jsonObjectResponse(r.paramsToJson());
        case "bytes":
            return r -> r.jsonBytesResponse("{\"a\":1}".getBytes());
        case "fail":
            return r -> { throw new HttpException(409, "Conflict"); };
        case "busy":
            return r -> r.throwServiceUnavailableError(30, null);
        case "html":
            return r -> {
                // The HTML is written with extra spaces and blank lines so the gzip test can see
                // them collapsed.
                r.getResponse().setContentType("text/html");
                r.getResponse().getWriter().write("<p>  a \n\n b</p>");
            };
        case "view":
            // The breadcrumb is added while parsing, before the handler runs, and htmlView reads
            // it back afterwards.
            rreq.addResourceBreadcrumb("/app/rest/view", "View");
            return r -> r.forward(RView.newInstance("/www/app/view.jsp", "A view"));
        case "services":
            rreq.setNamedToken("folderName", "");
            // services consumes two more tokens, the service name and the service type, and
            // folderName is always set to empty.
            rreq.setNamedToken("serviceName", nextToken());
            rreq.setNamedToken("serviceType", nextToken());
            return r -> r.jsonObjectResponse(r.paramsToJson());
        default:
            return null;
        }
    }
}
