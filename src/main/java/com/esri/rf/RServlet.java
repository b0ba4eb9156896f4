/*
 * Serves each REST request in a fixed order. TileHandler may claim it first; otherwise the request
 * and response are wrapped, an RRequest is built, the HTTP method is checked, the registered
 * pre-handlers run and then the resolved RHandler runs. Any Throwable is turned into an error
 * reply by handleException: a JSON body for the json, pjson or pbf formats, and the framework
 * error page otherwise. For each non-tile request the finally block records service usage and
 * clears the thread's user and log context. init reads the servlet parameters, runs each
 * RServletInitHandler found by ServiceLoader and looks up the admin user that usage statistics
 * leave out.
 */
package com.esri.rf;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogContext;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.RequestWrapper;
import com.esri.rf.util.ResponseWrapper;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;

public class RServlet extends HttpServlet {
    /**
     * Static and shared by all instances; it logs per-request timing, service usage statistics and
     * admin user lookup failures.
     */
    private static final Logger serviceLogger = LoggerFactory.getRestLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private static final long serialVersionUID = 1L;

    /**
     * Passed to every RequestWrapper; init sets it from the applyUriEncoding parameter or, when
     * that is absent, from the server info.
     */
    private boolean applyUriEncoding = false;

    /**
     * When true, the elapsed milliseconds of each successful request are logged against its URI.
     */
    private boolean logTime = false;
    private ServletContext context;
    /**
     * Static, so the last init of any instance sets it; while it is null, equalsIgnoreCase never
     * matches and no user is excluded from usage statistics.
     */
    private static String adminUser;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // First check if it's a tile request.
        if (TileHandler.handleTileRequest(req, res))
            return;

        // Timing starts after the tile check, so tile requests are not timed.
        long start = System.currentTimeMillis();

        RRequest rreq = null;
        try {
            // Falls back to UTF-8 only when the client sent no encoding, and does so before any
            // parameter is read.
            if(RUtil.isEmptyString(req.getCharacterEncoding())) {
                req.setCharacterEncoding("UTF-8");
            }

            RequestWrapper reqWrapper = new RequestWrapper(req, applyUriEncoding);
            ResponseWrapper resWrapper = new ResponseWrapper(reqWrapper, res);
            // Reassigning req and res makes the rest of the method and the error path work on the
            // wrappers.
            req = reqWrapper;
            res = resWrapper;

            logRequest(req);

            rreq = RRequest.newInstance(req, res, context);
            rreq.throwHEIfHTMLandSdDisabled();
            // OPTIONS returns without calling a handler, and the finally block still runs.
            if (rreq.isOptionsMethod()) {// pre-flight CORS request
                return;
            }

            try {
                rreq.throwHEIfNotGetorPost();
            } catch (Exception ignoreHeadReq) {
                // Only HEAD gets past a failed GET/POST check, and it is then validated by
                // checkHEADRequest; any other method rethrows.
                if (!"head".equalsIgnoreCase(req.getMethod())) {
                    throw ignoreHeadReq;
                }
                rreq.checkHEADRequest(reqWrapper);
            }

            RHandler handler = rreq.getHandler();
            if (handler == null) {
                RUtil.logger().log(Level.INFO, "RHandler is null, Access to this resource is not allowed");
                RUtil.logger().log(Level.FINE, "Request uri " + req.getRequestURI());
                throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Access to this resource is not allowed");
            }

            //call handle pre handlers
            List<RPreHandler> preHandlers = RFactory.getPreHandlers();
            if (!preHandlers.isEmpty()) {
                for (RPreHandler preHandler : preHandlers) {
                    preHandler.preHandle(rreq);
                }
            }

            // A pre-handler may complete the request itself, and then the resolved handler is not
            // called.
            if(!rreq.isRequestComplete()) {
                rreq.throwInvalidUrlHE(handler == null); // we made sure it is not null above

                handler.service(rreq);
            }

            // Reached only on success; handleException calls done on its own paths.
            resWrapper.done();

            if (logTime) {
                serviceLogger.log(com.esri.arcgis.discovery.logging.Level.INFO, new LogCode.DebugLogCode(req.getRequestURI()), System.currentTimeMillis() - start, null);
            }
        } catch (Throwable e) {
            // Catching Throwable gives errors as well as exceptions a formatted reply instead of
            // letting them reach the container.
            handleException(e, req, res);
        } finally {
            // rreq is still null here when the failure came before RRequest.newInstance, and
            // logServiceUsage swallows the exception this causes.
            logServiceUsage(rreq);
            // Clearing the thread-bound user and log context keeps them from carrying over to the
            // next request served on the same thread.
            UserContext.clearUserName();
            LogContext.clearAll();
        }
    }

	/* Logs service usage statistics for requests that name a service,
     * except those made by the admin user.
    */
    private void logServiceUsage(RRequest rreq) {
        try{
	      	String folderName = rreq.getNamedToken("folderName");
			String serviceName = rreq.getNamedToken("serviceName");
			String serviceType = rreq.getNamedToken("serviceType");
			// Falls back to "anonymous" when the request carries no user name.
			String userName = !StringUtil.isEmpty(rreq.getUserName()) ? rreq.getUserName() : "anonymous";

	      	// folderName may be null, but serviceName and serviceType must both be present;
	      	// requests by the admin user, compared case-insensitively, are skipped.
	      	if(serviceName != null && serviceType != null && !userName.equalsIgnoreCase(adminUser)){
	      		String fqsn = ServiceNameBuilder.splitServiceNameAndBuildFQServiceName(folderName, serviceName, serviceType);
	      		if(!StringUtil.isEmpty(fqsn)){
	      			serviceLogger.stat(StatLogCode.SERVICE_USED, fqsn, userName);
	      		}
	      	}
		} catch (Exception e) {}
    }
	    
    private void handleException(Throwable e, HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            // reset discards buffered output and headers, so the origin header has to be written
            // again; reset throws on a committed response, which is ignored here and handled by
            // the commit check below.
            res.reset();
            RUtil.processOriginHeader(req, res);
        } catch (Exception e1) {
            // ignore errors
        }

        HttpException he = null;
        if (e instanceof HttpException) {
            he = (HttpException) e;
        } else {
            // invalid site and NumberFormatException errors are only logged at the finest level
    		if(ExceptionUtil.contains(e, InvalidSiteException.class) || ExceptionUtil.contains(e, NumberFormatException.class)) {
                RUtil.logger().log(Level.FINEST, "9003$UNABLE_TO_PROCESS_REQUEST", e);    			
    		} else {
                RUtil.logger().log(Level.WARNING, "9003$UNABLE_TO_PROCESS_REQUEST", e);
        		
    		}
            // Any other throwable becomes a 500 that keeps it as the cause and reuses its message.
            he = new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage(), e);
        }

        // The format parameter is first matched case-insensitively, then looked up through the
        // RRequest built for this request.
        String f = RUtil.getParamIgnoreCase(RRequest.F, req);
        if (RUtil.isEmptyString(f)) {
            f = RRequest.getInstance(req).param(RRequest.F);
        }

        // copy the exception's headers onto the response
        if (he.getHeaders() != null) {
            for (Map.Entry<String, Object> header : he.getHeaders().entrySet()) {
                // addHeader appends rather than replaces, and a null value is written as the text
                // "null".
                res.addHeader(header.getKey(), String.valueOf(header.getValue()));
            }
        }

        // pbf requests also get a JSON error body, and this branch runs before the commit check.
        if (f != null && ("json".equalsIgnoreCase(f)
                || "pjson".equalsIgnoreCase(f)
                || "pbf".equalsIgnoreCase(f))) {
            RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
            if (res instanceof ResponseWrapper) {
                ((ResponseWrapper) res).done();
            }
            return;
        }

        // Once the response is committed its status can no longer change, so the error is only
        // logged; a non-HttpException was already logged above.
        if (res.isCommitted()) {
            RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");
            if (e instanceof HttpException) {
                RUtil.logger().log(Level.SEVERE, "9002$EXCEPTION_AFTER_RESPONSE_COMMITTED", e);
            }
            return;
        }

        res.setStatus(he.getErrorCode());
        req.setAttribute(RRequest.EXCEPTION, he);
        // Resolves to /www/framework/common/error.jsp, which finds the exception in the request
        // attribute set just before.
        req.getRequestDispatcher(RView.frameworkFilePath("/common/error.jsp")).forward(req, res);
        if (res instanceof ResponseWrapper) {
            ((ResponseWrapper) res).done();
        }
    }

    private void logRequest(HttpServletRequest req) {
        java.util.logging.Logger logger = RUtil.logger();

        // Skips building the message when INFO is off.
        if (!logger.isLoggable(Level.INFO)) {
            return;
        }

        // do not print anything for healthcheck request
        if (req.getRequestURI().trim().toLowerCase().endsWith("rest/info/healthcheck")) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        sb.append("---- Remote addr=" + req.getRemoteAddr());

        // The URI is added only when the finer CONFIG level is also enabled.
        if (logger.isLoggable(Level.CONFIG)) {
            sb.append("\nRequest URI: " + req.getRequestURI());
        }
        RUtil.logger().info(sb.toString());
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        context = config.getServletContext();

        String applyUriEncodingParam = config.getInitParameter("applyUriEncoding");
        // Boolean.parseBoolean does not throw; any value other than "true", in any case, gives
        // false.
        if (applyUriEncodingParam != null && applyUriEncodingParam.length() > 0) {
            try {
                applyUriEncoding = Boolean.parseBoolean(applyUriEncodingParam.trim());
            } catch (Exception e) {
                // ignore wrong parameter
            }
        } else {
            String sinfo = context.getServerInfo();
            if (sinfo == null) {
                // Returning here also skips reading logTime, running the init handlers and looking
                // up the admin user.
                return;
            }

            // Lower-cased and normalized so the product names below match regardless of case.
            sinfo = StringUtil.normalize(sinfo.toLowerCase(), StringUtil.LOWER);

            // Any other server keeps the default of false.
            if (sinfo.contains("tomcat")) {
                applyUriEncoding = true;
            } else if (sinfo.contains("weblogic") || sinfo.contains("websphere")) {
                applyUriEncoding = false;
            }
        }

        String logTimeParam = config.getInitParameter("logTime");
        if (!RUtil.isEmptyString(logTimeParam)) {
            try {
                logTime = Boolean.parseBoolean(logTimeParam.trim());
            } catch (Exception e) {
                //ignore this
            }
        }

        try {
            ServiceLoader<RServletInitHandler> loader = ServiceLoader.load(RServletInitHandler.class);
            for (RServletInitHandler handler : loader) {
                handler.init(config);
            }
            // If an init handler throws, the remaining handlers and the admin user lookup are
            // skipped, and adminUser keeps its earlier value.
            adminUser = getAdminUser();
        } catch (Exception e) {
            // ignore errors
        }
    }

    private static String getAdminUser(){
	  	 try{
	  		AdminClient adminClient = new AdminClient();
		    Map<String, String> env = adminClient.getServerEnvironmentProperties();
		    // Returns null when the server environment has no AdminUser entry.
		    return env.get("AdminUser");
	  	 } catch(AdminClientException e){
	  		 serviceLogger.log(com.esri.arcgis.discovery.logging.Level.DEBUG, new LogCode.DebugLogCode("Failed to get admin user"), e);
	  	 }
	  	 // A failed lookup is logged at debug level only, and the null result leaves every user
	  	 // counted in statistics.
	  	 return null;
    }
}
