package com.esri.rf;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.client.UserRoles;
import com.esri.rf.multipart.MultipartRequestHandler;
import com.esri.rf.util.Closer;
import com.esri.rf.util.RUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.PageContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * A server request - a light wrapper to an HttpServletRequest, its associated
 * HttpServletResponse, ServletContext, RHandler, and optional RView.
 */
public class RRequest { 

    private static final ExecutorService closers = Executors.newCachedThreadPool();

    /**
     * Name of the HttpServletRequest attribute under which the RRequest
     * instance of that request is stored.
     */
    public static final String NAME = "com.esri.rf.RRequest";

    /**
     * Format query parameter.
     */
    public static final String F = "f";
    
    /**
     * Timeout Error Message 
     */
    private static final String TIMEOUT = "timeout";
    private static final String EXCEEDED = "exceeded";
    
    
    /**
     * The default name/key for the callback function name in a JSONP response. 
     * Applications which wish to use another name/key for the callback function
     * name can modify this field.
     */
    public static String CALLBACK = "callback";
    
    /**
     * The name/key for the callback in an HTML output. Applications which wish
     * to use another name/key can modify this field.
     */
    public static String CALLBACK_HTML = "callback.html";
    
    /**
     * The default token which follows the resource single or composite name in a
     * web-service REST API URI, that identifies an operation on the resource 
     * (ex, "query" from <code>/mapserver/export/query</code>, or "find" from 
     * <code>/mapserver/export/find</code>).
     */
    public static String OPERATION_TOKEN = "operation";
    
    /**
     * Value used to identify an operation breadcrumb in the web-service REST API.
     * When the web-service REST API include an operation, one of the breadcrumbs
     * is an operation, and this value is assigned to the breadcrumb type attribute.
     */
    public static String OPERATION_BREADCRUMB = "operation";
    
    public static final String STATIC_TOKEN = "static";
    
    public static final String DIRECTORIES_TOKEN = "directories";
    
    public static final String EXCEPTION = "exception";
    
    public static final String GZIP_CONTENT_RESPONSE_REGEX="(?i).*(^|\\W)(text|amf|json|protobuf|geo+json)($|\\W).*";
    
    private final HttpServletRequest req;

    private final HttpServletResponse res;

    private final ServletContext ctx;

    private String requestID;
    
    private RFormat format;

    private RHandler handler;

    private Map<String, Object> attributes = new HashMap<String, Object>();

    private Collection<Breadcrumb> breadcrumbs = new LinkedList<Breadcrumb>();

    private Map<String, String> namedTokens = new HashMap<String, String>();
    
    private List<String> errorMessages = new LinkedList<String>();

    Stack<Map<String, Object>> includes = new Stack<Map<String, Object>>();
    
    Map<String, Object> globalIncludeAttributes = new HashMap<String, Object>();
    
    private RView view;
    
    private boolean isMultipartRequest = false;
    
    private boolean isRequestComplete = false;
    
    private boolean isSecurityEnabled = false;
    
    private String defaultWebContextUrl;
    
    private MultipartRequestHandler multipartRequestHandler;
    
    private RRequest(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) {
        this.req = req;
        this.res = res;
        this.ctx = ctx;
        this.requestID =  generateRequestId(req);
    }
    
    //  If the request contains a request id header use it, else generate one.
    private String generateRequestId(HttpServletRequest req) {
        String requestId = null;
        Enumeration<String> headerNames = req.getHeaderNames();
        while(headerNames.hasMoreElements()) {
            String header = headerNames.nextElement();
            if(header.equalsIgnoreCase("X-Esri-Request-Id")) {
                requestId = req.getHeader(header);
                break;
            }
        }
        
        if(requestId != null)
            return requestId;
        
        return UUID.randomUUID().toString();
    }
    
    public String getRequestID(){
        return this.requestID;
    }

    /**
     * Gets the object associated with the specified attribute name in the
     * {@link RRequest#attributes}.
     * @param attributeName
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String attributeName) {
        return (T) this.attributes.get(attributeName);
    }

    /**
     * Associates an object with this attribute name and sets this attribute
     * in the {@link RRequest#attributes}.
     * @param attributeName
     * @param attributeValue
     * @return
     */
    public RRequest set(String attributeName, Object attributeValue) {
        if (attributeName == null || attributeValue == null) throw new NullPointerException();
        this.attributes.put(attributeName, attributeValue);
        return this;
    }

    /**
     * Returns true if the resource URI contained the single-token operation which value 
     * matches the operationName (ignoring case).
     * <p> 
     * For example, for the resource URI "/mapserver/export", which corresponds to the  
     * web-service REST API resource "Map (single)", <code>isOperation("export")</code>
     * returns true. 
     * <p>
     * http://&lt;host&gt;:&lt;port&gt;/&lt;web-app&gt;/&lt;services|rest#&gt;/&lt;resource name&gt;/&lt;operation&gt;
     * <p>
     * @see RRequest#OPERATION_TOKEN
     * @param operationName Name of the operation (ex, "export"). Case-insensitive.
     * @return True if the last segment name of the resource URI matches the operation name
     * (ignoring case).
     */
    public boolean isOperation(String operationName) {
        String op = this.namedTokens.get(RRequest.OPERATION_TOKEN);
        return op != null && op.matches("(?i)" + operationName);
    }
    
    /**
     * Returns true if the resource URI contained the single-token operation which value
     * matches any of the operationNames (ignoring case).
     * <p> 
     * For example, for the resource URI "/mapserver/export", which corresponds to the  
     * web-service REST API resource "Map (single)", <code>isOperation(["project", "export"])</code>
     * returns true. 
     * <p>
     * http://&lt;host&gt;:&lt;port&gt;/&lt;web-app&gt;/&lt;services|rest#&gt;/&lt;resource name&gt;/&lt;operation&gt;
     * <p>
     * @see RRequest#OPERATION_TOKEN
     * @param operationNames An array of operation names (ex, ["project", "export"]). Case-insensitive.
     * @return True if the last segment name of the resource URI matches the operation name
     * (ignoring case).
     */
    public boolean isOperationInList(String[] operationNames) {
        String op = this.namedTokens.get(RRequest.OPERATION_TOKEN);
        if(op == null || operationNames == null || operationNames.length == 0) return false;

        for (String operationName : operationNames) {
            if(op.matches("(?i)" + operationName))
                return true;
        }
        
        return false;
    }
    
    /**
     * Includes the given jsp, making includeAttributes available to it.
     * 
     * @param pageContext jsp page context object
     * @param jsp to include
     * @param includeAttributes attributes and values
     * @throws ServletException
     * @throws IOException
     */
    public void include(PageContext pageContext, String jsp, Map<String, Object> includeAttributes) throws ServletException,
    IOException {
        this.include(pageContext, jsp, includeAttributes, null);
    }
    
    /**
     * Includes the given jsp, making includeAttributes and globalIncludeAttributes available to it.
     * 
     * @param pageContext jsp page context object
     * @param jsp to include
     * @param includeAttributes attributes and values
     * @param globalIncludeAttributes attributes and values to be carried down into nested include calls. 
     * The values in includeAttributes take precedence over the values in globalIncludeAttributes.
     * @throws ServletException
     * @throws IOException
     */
    public void include(PageContext pageContext, String jsp, Map<String, Object> includeAttributes,  Map<String, Object> globalIncludeAttributes) throws ServletException,
    IOException {
      
        if(null == includeAttributes)
        	includeAttributes = Collections.emptyMap();
        
        this.includes.push(includeAttributes);
        if(globalIncludeAttributes != null)
        	this.globalIncludeAttributes.putAll(globalIncludeAttributes);
        pageContext.include(jsp);
        this.includes.pop();
        if(this.includes.isEmpty())
        	this.globalIncludeAttributes.clear();
    }
    
    /**
     * Get the object associated with attributeName in the include map, if any. If there is no include
     * map or an attribute with that key, then get the object associated with attributeName in the global
     * include map.
     *      
     * @param includeAttributeName
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T> T includeGet(String includeAttributeName) {
    	
    	Map<String, Object> iattributes = this.includes.isEmpty() ? null : this.includes.peek();
    	T value = iattributes == null ? null : (T) iattributes.get(includeAttributeName);
    	if(value == null)
    		value = (T) this.globalIncludeAttributes.get(includeAttributeName);
    	return value;
    }

    /**
     * Adds a new resource breadcrumb to this {@link #breadcrumbs}.
     * <p>
     * Breadcrumbs are used by the rest-framework to construct the URLs
     * in a href (or src for images) that the end-user clicks on to navigate
     * into a folder, resource, or operation in the web-service REST API.
     * <p>
     * Breadcrumbs should be added for each segment of a resource URL (has a context
     * relative URL), such as [/services, /SampleWorldCities, /MapServer],
     * so that links for each resource segment in the URL can be constructed.
     * @param url context relative url of this resource (ex, '/services/SampleWorldCities')  
     * @param name name of this resource (ex, 'myfolder', 'SampleWorldCities', 'MapServer').
     * @return
     */
    public Breadcrumb addResourceBreadcrumb(String url, String name) {
        if (url == null) throw new NullPointerException();
        Breadcrumb breadcrumb = Breadcrumb.newResourceInstance(url, name);
        this.breadcrumbs.add(breadcrumb);
        return breadcrumb;
    }
    
    /**
     * Adds a new operation breadcrumb to this {@link #breadcrumbs}.
     * <p>
     * Breadcrumbs are used by the rest-framework to construct the URLs
     * in a href (or src for images) that the end-user clicks on to navigate
     * into a folder, resource, or operation in the web-service REST API.
     * <p>
     * Breadcrumbs should be added for each segment of a resource URL (has a context
     * relative URL), such as [/services, /SampleWorldCities, /MapServer],
     * so that links for each resource segment in the URL can be constructed.
     * @param url context relative url of this operation  
     * @param name name of this operation
     * @return
     */
    public Breadcrumb addOperationBreadcrumb(String url, String name) {
        if (url == null) throw new NullPointerException();
        Breadcrumb breadcrumb = Breadcrumb.newOperationInstance(url, name);
        this.breadcrumbs.add(breadcrumb);
        return breadcrumb;
    }
    
    /**
     * Returns an unmodifiable collection of the breadcrumbs associated with this
     * request (ex, ["services", "SampleWorldCities", "MapServer", "10"]).
     * <p>
     * Breadcrumbs are used to construct URLs in a href (or src for images) that 
     * the end-user clicks on to navigate into a folder, resource, or operation 
     * in the web-service REST API.
     * <p>
     * Breadcrumbs should be added for each segment of a resource URL (has a context
     * relative URL), such as [/services, /SampleWorldCities, /MapServer],
     * so that links for each resource segment in the URL can be constructed.
     * @return
     */
    public Collection<Breadcrumb> getBreadcrumbs() {
        return Collections.unmodifiableCollection(this.breadcrumbs);
    }
    
    /**
     * A named token is a token in the resource URI (usually one that follows the
     * single resource name or composite resource name) that has some special meaning.
     * For example, the "addFeatures" token in the URI 
     * <code>/rest/directories/yourfolder/FeatureService/addFeatures</code> has special
     * meaning in that it indicates a Feature Service operation.
     * <p>
     * Named tokens may be found in arbitrary position in the resource URI.
     * Applications can discover named tokens found in the resource (if any)
     * in the RRequest instance by name.
     * <p>
     * @param name name of the token.
     * @param value value of the token.
     * @return
     */
    public RRequest setNamedToken(String name, String value) {
        this.namedTokens.put(name, value);
        return this;
    }
    
    /**
     * A named token is a token in the resource URI (usually one that follows the
     * single resource name or composite resource name) that has some special meaning.
     * For example, the "addFeatures" token in the URI 
     * <code>/rest/directories/yourfolder/FeatureService/addFeatures</code> has special
     * meaning in that it indicates a Feature Service operation.
     * <p>
     * Named tokens may be found in arbitrary position in the resource URI.
     * Applications can discover named tokens found in the resource (if any)
     * in the RRequest instance by name.
     * <p>
     * @param name name of the token.
     * @return
     */
    public String getNamedToken(String name) {
        return this.namedTokens.get(name);
    }
    
    /**
     * Add the error message to the list of error messages.
     * @param msg the error message to add
     * @return this request and message message added.
     */
    public RRequest addErrorMessage(String msg) {
    	this.errorMessages.add(msg);
    	return this;
    }
    
    /**
     * Provides read only access to the list of error messages.
     * @return an unmodifiable collection view of the request's error messages.
     */
    public Collection<String> getErrorMessages() {
    	return Collections.unmodifiableCollection(this.errorMessages);
    }
    
    /**
     * Extracts the message and the array of detail messages from an error object
     * and adds those messages to the list of this instance's error messages.
     * @param errorJson the error response
     */
    public void toErrorMessages(JSONObject errorJson){
    	if(errorJson == null) return;
    	JSONObject error = errorJson.optJSONObject("error");
    	if(error == null) return;
    	
		String msg = error.optString("message");
		if(msg != null)
		    addErrorMessage(msg);
		
		JSONArray details = error.optJSONArray("details");
		int numDetails = details == null ? 0 : details.length();
		for(int i = 0; i < numDetails; i++){
		    String detail = details.optString(i, null);
		    if(detail != null)
		        addErrorMessage(detail);
		}
    }    
    
    /**
     * Determines if there are errors in the request. If there are errors and the
     * request's output format is HTML, the resource view is forwarded to and 
     * this method returns true. If there are errors and the request's output format 
     * is not HTML, an exception is thrown. If there are no errors in the request,
     * this method returns false.
     * 
     * @param msg a message to be used as the cause of the exception
     * @param view the resource's view
     * @return true if there are error messages in thie request. False, otherwise.
     * @throws IOException
     * @throws ServletException
     */
    public boolean hasErrorMessages(String msg, RView view) throws ServletException, IOException{
    	
    	if(this.errorMessages.isEmpty()) return false;
    	if(this.format == RFormat.HTML){
    		forward(view);
    		return true;
    	}
    	
    	throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, msg);
    }
    
    public void redirect(String url) throws IOException {
    	this.res.sendRedirect(url);
    }
    
    /**
     * Checks if a given etag, as is or with ASCII quotes added, equals the
     * If-None-Match request header. If so, a 304 is sent.
     * 
     * @param etag
     * @return
     * @throws IOException 
     */
    public boolean etagMatchTiles(String etag) throws IOException{
        if(RUtil.isEmptyString(etag)) return false;
        String ifNoneMatch = getIfNoneMatchRequestHeader();
        if (etag.equalsIgnoreCase(ifNoneMatch)) 
        {
            this.res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }
        
        ifNoneMatch =  RUtil.getQuotedETag(etag);
        if (ifNoneMatch.equalsIgnoreCase(getIfNoneMatchRequestHeader())) 
        {
            this.res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }
        else 
            return false;
    }
    
    /**
     * Sets the Cache-Control and ETag response headers, then checks if a given
     * etag, as is or with ASCII quotes added, equals the If-None-Match request
     * header. If so, a 304 is sent.
     * 
     * @param etag
     * @return
     * @throws IOException 
     */
    public boolean etagMatch(String etag) throws IOException{
    	if(RUtil.isEmptyString(etag)) return false;
    	String cacheControl = this.get("Cache-Control");
        if (cacheControl != null) {
            this.res.setHeader("Cache-Control", cacheControl);
        }

        setETagResponseHeader(etag);
        String ifNoneMatch = getIfNoneMatchRequestHeader();
    	if (etag.equalsIgnoreCase(ifNoneMatch)) 
        {
            this.res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }
        
    	ifNoneMatch =  RUtil.getQuotedETag(etag);
        if (ifNoneMatch.equalsIgnoreCase(getIfNoneMatchRequestHeader())) 
    	{
            this.res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }
    	else 
    	    return false;
    }
    
    
    /*
     * Given string is quoted by the ETag response header
     */
    public void setETagResponseHeader(String etag)
    {
        if(RUtil.isEmptyString(etag)) return;
        this.res.setHeader("ETag", RUtil.getQuotedETag(etag));
    }
    
    public String getIfNoneMatchRequestHeader()
    {
        return this.req.getHeader("If-None-Match");
    }
    
    public boolean shouldComputeETag()
    {
        return this.req.getMethod().matches("(?i)get");
    }
    
    /**
     * Perform empty query string rule only on GETs.
     * Forward to view given that the request has an empty query string and this 
     * service has a format of HTML.
     * @return true if an empty query string was detected and the view was forwarded to.
     * @throws IOException
     * @throws ServletException
     */
    public boolean emptyQueryStringHtmlForward(RView view) throws ServletException, IOException{
    	
    	if("get".equalsIgnoreCase(this.req.getMethod()))
    	    if(this.format == RFormat.HTML && RUtil.isEmptyString(this.req.getQueryString()) ){
                forward(view);
                return true;
            }
    	return false;
    }
    
    /**
     * If the output format of the request is HTML and we have a view then:
     * <ul>
     * 	<li>append an error message to the request, and</li>
     * 	<li>forward to the resource view. </li>
     * </ul>
     * Otherwise, throw an HttpException 
     * with msg and cause. If the throwable is an HttpException, just throw the
     * HttpException.
     * @param msg the detailed message
     * @param view the resource's view, or null if there is none
     * @param cause the cause, or null if there is none 
     * @throws ServletException
     * @throws IOException
     */
    public void htmlForwardElseThrowHE(String msg, RView view, Exception cause) throws ServletException, IOException{
    	
        HttpException he = null;
        if (cause != null) {
            if (cause instanceof HttpException) {
                he = (HttpException) cause;
                msg = he.getMessage();
            } else if (cause instanceof TimeoutException
                    || cause.getCause() instanceof TimeoutException) {
                he = new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, cause.getMessage(), cause);
                msg = he.getMessage();
            } else if (!RUtil.isEmptyString(cause.getMessage()) && cause.getMessage().contains(TIMEOUT)
                    && cause.getMessage().contains(EXCEEDED)) {
                he = new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, cause.getMessage(), cause);
                msg = he.getMessage();
            } else {
                RUtil.logger().log(Level.SEVERE, msg, cause);
            }
        }
    	
        if (this.format == RFormat.HTML && view != null) {
    		this.errorMessages.add(0, msg);
    		forward(view);
    	}else{
    	    if (he != null)
    	        throw he;
    	    throw cause == null ? new HttpException(msg) : new HttpException(msg, cause);
    	}
    }
    
    /**
     * Throw an HTTP 405 error if the HTTP method associated with this request 
     * is not POST.
     */
    public void throwHEIfNotPost() {
    	
    	String method = this.req.getMethod();
        if(!"post".equalsIgnoreCase(method))
        	throw new HttpException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "'" + method + "' method not supported.");
    }
   
    /**
     * Throw an HTTP 405 error if the HTTP method associated with this request 
     * is not POST or GET.
     */
    public void throwHEIfNotGetorPost() {
    	
    	String method = this.req.getMethod();
        if(!"post".equalsIgnoreCase(method) && !"get".equalsIgnoreCase(method))
        	throw new HttpException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "'" + method + "' method not supported.");
    }
    
    
    /**
     * Return true if the HTTP method associated with this request is an OPTIONS method.
     * @return
     */
    public boolean isOptionsMethod() {
    	
    	String method = this.req.getMethod();
        if("options".equalsIgnoreCase(method))
        	return true;
        return false;
    }
    
    /**
     * Throw an HTTP 503 Service Unavailable error with a Retry-After header.
     * @param retryAfterSeconds amount of time in second to wait before retrying
     * @param optMsg an optional message. If null or zero-length string, a default
     * message is returned.
     */
    public void throwServiceUnavailableError(long retryAfterSeconds, String optMsg){
        
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Retry-After", String.valueOf(retryAfterSeconds));
        
        try{
            setResponseHeaders(headers);
        }catch(IOException ignore){}
                
        if(optMsg == null || optMsg.length() == 0){
            optMsg = "The server is busy or unavailable at this time. Please try again after " + retryAfterSeconds + " seconds.";
        }
        
        HttpException he = new HttpException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, optMsg);
        he.setHeaders(headers);
        throw he;
    }
    
   /**
    * Throw an HTTP 403 forbidden error if the output format is html and
    * services directory is disabled
    */
   public void throwHEIfHTMLandSdDisabled() {
       
       // If format == HTML return error if sd is disabled.
       if(this.format == RFormat.HTML && RFactory.isServicesDirectoryDisabled() && !isHtmlExceptionRequest(req)) {
           throw new HttpException(HttpServletResponse.SC_FORBIDDEN, 8, "The administrator has disabled the Services Directory.");
       }
   }
   
   /**
    * Throw an HTTP error if the HTTP HEAD method associated with this request 
    * is not an image, tile or kmz request or a root/folder request or attachement request or operation metadata request.
    * @param req HttpServletRequest
    */

   public void checkHEADRequest(HttpServletRequest req) {
      
       String method = req.getMethod();
       if ("head".equalsIgnoreCase(method)) {
           if (isDirectoriesRequest(req) || isHtmlExceptionRequest(req)
                   || isRootServiceRequest(req)) {
               // HEAD is allowed for these requests
           } else {     	
               throw new HttpException(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "'" + method + "' method not supported.");
           }
       }
   } 
     
   /**
    * Checks whether the HTTP request URI is a directories, tile or vector tile request;
    * returns true only for such request URIs.
    * @param req HttpServletRequest
    * @return boolean isDirectoryRequest
    */
   
   public boolean isDirectoriesRequest(HttpServletRequest req) {
       
       String uri = StringUtil.normalize(req.getRequestURI(), StringUtil.LOWER).trim();
       String regex= "(.*/mapserver/tile/.*)|(.*/mapserver/vetile/.*)|(.*/rest/directories/.*)";     
       if (uri.matches(regex))
           return true; 
       
       return false;
   }
   
   
   /**
    * Return true if the HTTP request URI is image, tile, or kmz request 
    * or root/folder static file request. 
    * @param req HttpServletRequest
    * @return boolean isHeadRequest
    */
  private static boolean isHtmlExceptionRequest(HttpServletRequest req){
        
       String uri = StringUtil.normalize(req.getRequestURI(), StringUtil.LOWER).trim();
       String regex = "(.*/mapserver/tile/.*)|(.*/mapserver/vetile/.*)|(.*\\.kmz$)|(.*/mapserver/kml/.*)|(.*server/wmts.*)|" +
               "(.*/rest/directories/.*)|(.*/imageserver/kml/.*)|(.*/imageserver/\\d+/thumbnail.*)|(.*/imageserver/file.*)|" +
               "(.*/attachments/.*)|(.*/imageserver/tile.*)|(.*/.+server/\\d+/\\d+/htmlpopup)|(.*/.+server/\\d+/images/.*)|" +
               "(.*/rest/admin/(?!services).*)|(.*/info/thumbnail.*)|(.*/info/metadata.*)|(.*\\.pdf$)|(.*/sceneserver.*)|" +
               "(.*/vectortileserver.*)|(.*/rest/info/healthcheck.*)|(.*/rest/static/\\S+\\.(css|js|png))";      
        return uri.matches(regex);
   }

  
  /**
   * Checks whether the service request is root/root services or root/services/name or info request;
   * returns true only for such request URIs.
   * @param req httpservletrequest
   * @return isRootServiceRequest boolean
   */
  private boolean isRootServiceRequest(HttpServletRequest req) {
      
      String uri = StringUtil.normalize(req.getRequestURI(), StringUtil.LOWER).trim();
      String  regex = "^(?i)(.*/rest/services/.*server[^/]*)|(.*/rest/services[^/]*)|(.*/rest/info[^/]*)";
      if(uri.matches(regex))
          return true;      
      
      return false;
  }
   
  /**
   * Throw an error or exception if the requested output format is invalid.
   */
    public void throwInvalidFormatHE(String errorMsg){
        
        throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, errorMsg != null ? errorMsg : "Output format not supported.");
    }
    
    /**
     * Return a 501, Not Implemented error if this operation is not supported.
     * @param errorMsg String
     */
    public void throwNotSupportedHE(String errorMsg){
        
        throw new HttpException(HttpServletResponse.SC_NOT_IMPLEMENTED, errorMsg != null ? errorMsg : "This operation is not supported.");
    }
    
    /**
     * Throw an error or exception if the requested output format is invalid.
     */
    public void throwInvalidFormatHE(String errorMsg, RFormat first, RFormat... rest){
        
        if(!isFormatIn(first, rest))
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, errorMsg != null ? errorMsg : "Output format not supported.");
    }
    
    /**
     * Throw an error or exception if the requested output format is invalid.
     */
    public void throwInvalidFormatHE(RFormat first, RFormat... rest){
        
    	throwInvalidFormatHE(null, first, rest);
    }
    
    /**
     * Throw an error or exception if the argument is true.
     */
    public void throwInvalidUrlHE(boolean condition){
        
        if (condition)
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Invalid URL");
    }
    
    /**
     * Throw an error or exception if the argument is true.
     */
    public void throwInvalidUriHE(boolean condition){
        
        if (condition)
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, "Invalid URI");
    }
    
    /**
     * Throw an error or exception if the argument is true.
     */
    public void throwNotFoundHE(boolean condition){
        
        if (condition)
            throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Not Found");
    }
    
    /**
     * Returns true if f matches the format of this request.
     * @param f the format you are looking for
     * @return true if the format matches.
     */
    public boolean isFormatIn(RFormat f){
        return this.format.isFormatIn(f);
    }
    
    /**
     * Returns true if first, or any of the additional formats, match
     * the format of this request. 
     * @param first required
     * @param rest optional
     * @return true if any of the formats matches
     */
    public boolean isFormatIn(RFormat first, RFormat... rest){
        return this.format.isFormatIn(first, rest);
    }
    
    /**
     * Writes the contents of an InputStream to the output stream of the HttpServletResponse. 
     * This method will close in.
     * @param in - stream supplying data
     * @param headers - optional response headers to add to the response
     * @throws IOException
     * @throws NullPointerException if in is null
     */
    public void writeResponse(InputStream in, Map<String, Object> headers) throws IOException{

        if (in == null) throw new NullPointerException("in");

        setResponseHeaders(headers);

        byte[] buffer = null;
        try {
            
            buffer = new byte[1024 * 24];
            BufferedOutputStream bufferedOut = new BufferedOutputStream(this.res.getOutputStream());
            BufferedInputStream bufferedIn = new BufferedInputStream(in);
            int read = 0;
            while ((read = bufferedIn.read(buffer)) != -1) {
                bufferedOut.write(buffer, 0, read);
            }
            bufferedOut.flush();
            bufferedOut.close();
            bufferedIn.close();
            
        } finally {
            try{
                if (in != null)
                    in.close();
            }catch(Exception ignore){}
            in = null;
            buffer = null;
        } 
    }
    
    /**
     * Writes the contents of an InputStream to the output stream of the HttpServletResponse. 
     * in is closed asynchronously.
     * @param in - stream supplying data
     * @param headers - optional response headers to add to the response
     * @throws IOException
     * @throws NullPointerException if in is null
     */
    public void writeTileResponse(InputStream in, Map<String, Object> headers) throws IOException{

        if (in == null) throw new NullPointerException("in");

        setResponseHeaders(headers);

        byte[] buffer = null;
        try {
            buffer = new byte[8192];
            OutputStream out = this.res.getOutputStream();
            int read = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            
            out.flush();
            out.close();
           
        } finally {
           this.closers.submit(new Closer(in));
        } 
    }
    
    public void writeJSONFile(File filePath, Map<String, Object> headers) throws IOException{
        
        // writeResponseAsJSON calls InputStream.close, so don't do it here
        InputStream in = new FileInputStream(filePath);
        writeResponseAsJSON(in, headers);
    }
    
    
    /**
     * Reads the contents of an InputStream and writes them as a JSON response. 
     * This method will close in.
     * @param in - stream supplying data
     * @param headers - optional response headers to add to the response
     * @throws IOException
     * @throws NullPointerException if in is null
     */
    private void writeResponseAsJSON(InputStream in, Map<String, Object> headers) throws IOException{

        if (in == null) throw new NullPointerException("in");

        setResponseHeaders(headers);

        byte[] buffer = null;
        try {
            
            buffer = new byte[1024 * 24];
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            BufferedInputStream bufferedIn = new BufferedInputStream(in);
            int read = 0;
            while ((read = bufferedIn.read(buffer)) != -1) {
                byteArrayOut.write(buffer, 0, read);
            }
            byteArrayOut.flush();
            byteArrayOut.close();
            bufferedIn.close();
            jsonBytesResponse(byteArrayOut.toByteArray());
            
        } finally {
            try{
                if (in != null)
                    in.close();
            }catch(Exception ignore){}
            in = null;
            buffer = null;
        } 
    }
    
	/**
	 * Writes the contents of an File to the output stream of the HttpServletResponse.
	 * This method will close in.
	 * @param filePath to the file that server will serve
	 * @param headers - optional response headers to add to the response
	 * @throws IOException
	 */
    public void writeFile(File filePath, Map<String, Object> headers) throws IOException{
        
        // write response calls InputStream.close, so don't do it here
        InputStream in = new FileInputStream(filePath);
        writeResponse(in, headers);
    }
    
    /**
     * Writes the contents of a partial File to the output stream of the HttpServletResponse.
     * @param filePath - the file to read from
     * @param offset - file position
     * @param length - content length
     * @param headers - optional response headers to add to the response
     * @throws IOException
     * @throws NullPointerException if filePath is null
     */
    public void writeFileFragment(File filePath, long offset, long length, Map<String, Object> headers) throws IOException{
        
        if (filePath == null) throw new NullPointerException("filePath");
        if (offset < 0 || length <= 0) throw new RException("Invalid offset | length") ;
        FileChannel file = FileChannel.open(filePath.toPath(), StandardOpenOption.READ);
        writeFileFragment(file, offset, length, headers, false);
    }
    
    /**
     * Writes the contents of a partial File to the output stream of the HttpServletResponse.
     * @param file- the file to read from
     * @param offset- file position
     * @param length- content length
     * @param headers- optional response headers to add to the response
     * @param calculateFileExtensionForV2- if file type needs to be calculated
     * @throws IOException
     * @throws NullPointerException if file is null
     */
    public void writeFileFragment(FileChannel file, long offset, long length, Map<String, Object> headers, boolean calculateFileExtensionForV2) throws IOException{
        
        if (file == null) throw new NullPointerException("file");
        
        setResponseHeaders(headers);

        byte[] buffer = null;
        OutputStream outputStream = null;
        boolean firstRequest = true;
        try {
            int bufferSize = 8192;
            buffer = new byte[bufferSize];
            int bytesRead = 0;
            int totalBytesRead = 0;
            outputStream = this.res.getOutputStream();
            
            while ((bytesRead = file.read(ByteBuffer.wrap(buffer), offset+totalBytesRead)) > 0) {
                
                if(calculateFileExtensionForV2 && firstRequest){
                    this.res.setContentType(getImageType(buffer));
                    firstRequest = false;
                }
                outputStream.write(buffer, 0, (int) Math.min(bytesRead, length - totalBytesRead));
                totalBytesRead += bytesRead;
               
                if (totalBytesRead >= length)
                    break;
            }
            outputStream.flush();
            outputStream.close();
            
        } finally {
            closeFile(file);
        } 
    }   
    
    public void closeFile(Closeable file){
       
        this.closers.submit(new Closer(file));
    }
    
    /** Returns "image/png" if the tile starts with the PNG signature, "image/jpeg" otherwise.
     * @param tile
     * @return
     */
    private static String getImageType(byte[] tile)
    {
        if (tile[0] == (byte) 0x89 && tile[1] == (byte) 0x50 
            && tile[2] == (byte) 0x4e && tile[3] == (byte) 0x47) {
            return "image/png";
        }
        return "image/jpeg";
    }
  
    /**
     * Writes byte[] to the output stream of the HttpServletResponse. This method 
     * ignores the value of RFormat. That is, the byte[] will be written out
     * regardless of what the RFormat of this RRequest is set to. 
     * @param bytes the bytes to write
     * @param headers - optional response headers to add to the response
     * @throws IOException
     * @throws NullPointerException if bytes is null
     */
    public void writeByteArrayResponse(byte[] bytes, Map<String, Object> headers) 
    throws IOException{
        
        if (bytes == null) throw new NullPointerException("bytes");

        setResponseHeaders(headers);
        
        String contentType = this.res.getContentType();
        if(contentType != null && !contentType.matches(GZIP_CONTENT_RESPONSE_REGEX))
            this.res.setContentLength(bytes.length);

        this.res.getOutputStream().write(bytes);

    }
    
    /**
     * Adds the entries in headers to the response.
     * @param headers - the name and values of the headers to set.
     * @throws IOException
     */
    public void setResponseHeaders(Map<String, Object> headers) throws IOException{

        if (headers != null) {
            String headerName;
            Object value;
            for (Iterator<String> i = headers.keySet().iterator(); i.hasNext();) {
                headerName = i.next();
                value = headers.get(headerName);
                this.res.setHeader(headerName, value == null ? null : value.toString());
            }
        }
    }

    /**
     * Convenience method to write the toString() of json to the output stream of res. 
     * @param json the JSON to write to the response's OutputStream.
     * @throws IOException 
     * @throws NullPointerException if json is null
     */
    public void jsonObjectResponse(JSONObject json) throws IOException{

        if (json == null) throw new NullPointerException("json");
        RUtil.jsonObjectResponse(json, this.req, this.res);
    }
    
    public void jsonBytesResponse(byte[] json) throws IOException{
        
        if (json == null) throw new NullPointerException("json");
        RUtil.jsonBytesResponse(json, this.req, this.res);
    }
    
    /**
     * Ignores case of the paramName and returns the corresponding parameter's 
     * value, or null if there is no parameter with the name paramName.
     * @param paramName
     * @return
     */
    public String param(String paramName){
        if(isMultipartRequest){
            if(this.multipartRequestHandler == null) return null;
            return this.multipartRequestHandler.getParamIgnoreCase(paramName);
        }
        return RUtil.getParamIgnoreCase(paramName, this.req);
    }
    
    /**
     * Ignores case of the paramName and returns the corresponding parameter's 
     * value, or returnIfNullOrEmpty if the value is null or empty.
     * @param paramName
     * @return
     */
    public String param(String paramName, String returnIfNullOrEmpty){
        
        String value = param(paramName);
        return RUtil.isEmptyString(value) ? returnIfNullOrEmpty : value;
    }
    
    /**
     * Returns a JSON with attribute/value pairs from the query string
     * @return json object with query string params
     */
    public JSONObject paramsToJson(){
        if(isMultipartRequest)
            if(this.multipartRequestHandler == null) return new JSONObject();
            else return this.multipartRequestHandler.paramsToJson();
        return RUtil.paramsToJson(this.req);
    }
    
    /**
     * Ignores case of the paramName and returns an html encoded version of the corresponding 
     * parameter's value, or null if there is no parameter with the name paramName.
     * @param paramName
     * @return
     */
    public String paramEncodeHtml(String paramName){
        return RUtil.encodeHtml(param(paramName));
    }
    
	/**
	 * Connect this RRequest instance to the specified view and forward 
	 * the request to the view's template JSP.
	 * @param view the RView being sent to the server's to process.
	 * @throws IOException
	 * @throws ServletException
	 * @throws NullPointerException if view is null.
	 */
	public void forward(RView view) throws IOException, ServletException{
	    
	    if(view == null) throw new NullPointerException("view");
	    this.view = view;
	    this.req.getRequestDispatcher(view.getTemplateJsp()).forward(this.req, this.res);
	}
    
    /**
     * @param request the HttpServletRequest associated with this RRequest
     * @return the associated RRequest or null if one could not be found.
     */
    public static RRequest getInstance(HttpServletRequest request){
        return (RRequest) request.getAttribute(RRequest.NAME);
    }
    
    /**
     * Returns a new "light" instance of an RRequest. The RRequest returned is not
     * stored on the HttpServletRequest and not fully intitialized with all that
     * {@link #newInstance} would set up.
     * 
     * @param req the request
     * @param res the response
     * @param ctx the context
     * @return A new RRequest
     */
    public static RRequest newLiteInstance(HttpServletRequest req, HttpServletResponse res, ServletContext ctx){
        
        if (req == null || res == null) throw new NullPointerException();
        
        RRequest rreq = new RRequest(req, res, ctx);
        Logger.setRequestID(rreq.getRequestID());
        return rreq;
    }
    
    /**
     * Returns a new instance of an RRequest. If the RRequest.NAME attribute is
     * already set on the request, then the RRequest returned is not a new instance.
     * 
     * @param req the request
     * @param res the response
     * @param ctx the context
     * @return a new or a non-new RRequest
     */
    public static RRequest newInstance(HttpServletRequest req, HttpServletResponse res, ServletContext ctx){
        
        if (req == null || res == null || ctx == null) throw new NullPointerException();
        
       // reuse the instance already attached to the request.
       RRequest rreq = getInstance(req);
       if(rreq != null)
           return rreq;
        
        rreq = new RRequest(req, res, ctx);
        Logger.setRequestID(rreq.getRequestID());
        req.setAttribute(RRequest.NAME, rreq);
        
        // Always set header to revalidate content, this informs the browser to send an if-none-match and get a 304 instead
        // of the full content
        rreq.getResponse().setHeader("Cache-Control", "max-age=0,must-revalidate");
        
        rreq.getResponse().setHeader("Server", "");
        
        // get and save whether this is a multipart request or not.
        rreq.isMultipartRequest = RUtil.isMultipartRequest(req);
        if(rreq.isMultipartRequest){
            if(!RFactory.isMultipartRequestHandlerRegistered())
                RUtil.logger().warning("No MultipartRequestHandler request has been " +
                        "registered with the RFactory. Hence this multi-part request may " +
                        "not be properly processed.");
            else
                rreq.multipartRequestHandler = RFactory.newMultipartRequestHandler(rreq);
        }
        
        // Set the request's RFormat
        if (rreq.param(F) == null && rreq.getRequest().getHeader(F) != null) {
            String format = rreq.getRequest().getHeader(F);
            if (!format.isEmpty()) {
                rreq.format = RFormat.getFormat(format);
            }
        }else {
            rreq.format = RFormat.getFormat(rreq.param(F));
        }
        if(rreq.format == RFormat.HTML && !isHtmlExceptionRequest(req) && !RFactory.isXSSOptionsEnabled()) {
            rreq.getResponse().setHeader("X-XSS-Protection", "1; mode=block");
            rreq.getResponse().setHeader("X-Frame-Options", "SAMEORIGIN");
        }
        
        // Get the uri tokens that are used to parse the request.
        List<String> uriTokens = rreq.parseUriTokens();
        
        // Set the request's RHandler. The handler handles (potentially long-running) web-service
        // requests.
        rreq.handler = RFactory.newParser().parseRequest(rreq, uriTokens);
                
        RUtil.processOriginHeader(req, res);
        
        return rreq;
    }

    public RHandler getHandler(){
        return this.handler;
    }
    
    public RView getView(){
        return this.view;
    }

    public RFormat getFormat() {
        return this.format;
    }
    
    public void setFormat(RFormat format ){
        this.format = format;
    }
    
    public boolean isMultipartRequest(){
        return this.isMultipartRequest;
    }

    public boolean isRequestComplete() {
        return isRequestComplete;
    }

    public void setRequestComplete(boolean isRequestComplete) {
        this.isRequestComplete = isRequestComplete;
    }

    public boolean isSecurityEnabled() {
        return isSecurityEnabled;
    }

    public String getDefaultWebContextUrl() {
        return defaultWebContextUrl;
    }

    public void setDefaultWebContextUrl(String defaultWebContextUrl) {
        this.defaultWebContextUrl = defaultWebContextUrl;
    }

    public void setSecurityEnabled(boolean isSecurityEnabled) {
        this.isSecurityEnabled = isSecurityEnabled;
    }
    
    public MultipartRequestHandler getMultipartRequestHandler(){
        return this.multipartRequestHandler;
    }
    
    public HttpServletRequest getRequest(){
        return req;
    }
    
    public HttpServletResponse getResponse(){
        return res;
    }
    
    public ServletContext getContext(){
        return this.ctx;
    }
    
    private List<String> parseUriTokens(){
        String cpath = req.getContextPath();
        cpath = cpath.replaceAll("/", "/+");
        
        String uri = req.getRequestURI();
        uri = uri.replaceFirst(cpath, "");
        
        String tokens[] = RUtil.decodeUrl(uri).split("/+");
        List<String> origList = Arrays.asList(tokens);
        List<String> returnList = new ArrayList<String>(origList);
        for(String s:origList){
            if(s.length() <= 0)
                returnList.remove(s);
        }  
        return returnList;    
    }
    
    /**
     * Return user name if it exists in the reqeust.
     * @return user name or ESRI_Anonymous
     */
    public String getUserName() {
        Object roles = get("userRoles");
        if(roles instanceof UserRoles)
            return ((UserRoles) roles).getUserName();
        
        return "ESRI_Anonymous";
    }   
}
