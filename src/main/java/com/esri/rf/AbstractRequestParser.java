package com.esri.rf;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.client.util.ClientUtil;
import com.esri.rf.util.CloudManagedObjectStoreHandler;
import com.esri.rf.util.DirectoryFileHandler;
import com.esri.rf.util.ObjectStoreFileHandler;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.StaticFileHandler;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base implementation of a parser. This class should be extended by users
 * of the RequestFactory framework to build their specific parser.
 */
public abstract class AbstractRequestParser implements RRequestParser {
    
    protected RRequest rreq;
    protected List<String> tokens;
    protected String token;

    public final RHandler parseRequest(RRequest rreq, List<String> uriTokens) {
        String defaultWebContextUrl = (String) ClientUtil.passThruCache("WebContextURL", new Callable<String>() {
           public String call() throws Exception { 
               String absoluteContextUrl = "";
               SystemProperties discoverySystemProperties = null;
               try {
                   AdminClient adminClient = new AdminClient();
                   discoverySystemProperties = adminClient.getSystemProperties();
               } catch (Exception e) {
                   //ignore
               }
                if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
                    absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
                    if (absoluteContextUrl.endsWith("/")) {
                        absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
                    }
                }
                return absoluteContextUrl;
           }
        });
        rreq.setDefaultWebContextUrl(defaultWebContextUrl);
        this.rreq = rreq;
        tokens = uriTokens;
        if (!tokens.isEmpty()) {
            String testToken = tokens.get(0);
            if (testToken.matches("(?i)" + RRequest.DIRECTORIES_TOKEN)) {
                tokens.remove(0);
                return directoryFile();
            } else if (testToken.matches("(?i)" + RRequest.STATIC_TOKEN)) {
                tokens.remove(0);
                return staticFile();
            }
        }
        return doParseRequest();
    }

    /**
     * This method handles the specific request. The implementor could have
     * this call sub-methods if appropriate.
     * @return an instance of an RHandler implementation appropriate for
     * handling this request.
     */
    protected abstract RHandler doParseRequest();
    
    private RHandler directoryFile() {
        rreq.throwInvalidUrlHE(tokens.size() < 2);
        String directoryName = nextToken();
        if (RFactory.isDirectoriesSecurityEnabled() && "CACHE".equalsIgnoreCase(DirectoryFileHandler.getDirectoryType(directoryName))) {
            throw new HttpException(403, 53, "Cache is not accessible when directory security is enabled.");
        }
        String relativeFilePath = RUtil.joinStrings(tokens, "/");
        try {
            int serviceTypeIndex = getServiceTypeIndex();
            if (serviceTypeIndex >= 0) {
                String folderName = "";
                String serviceName = "";
                String serviceType = "";
                String serviceNameAndType = tokens.get(serviceTypeIndex--);
                rreq.throwInvalidUrlHE(!serviceNameAndType.contains("_"));
                serviceName = serviceNameAndType.substring(0, serviceNameAndType.lastIndexOf("_"));
                serviceType = serviceNameAndType.substring(serviceNameAndType.lastIndexOf("_") + 1);
                if (serviceTypeIndex == 0) {
                    folderName = tokens.get(serviceTypeIndex);
                }
                rreq.setNamedToken("folderName", folderName);
                rreq.setNamedToken("serviceName", serviceName);
                rreq.setNamedToken("serviceType", serviceType);
            }
        } catch (Exception e) {
            //ignore; the service name tokens are optional
        }

        tokens.clear();
        if (SiteManager.getInstance().isCloudNativeObjectStoreUsed()) {
            return new CloudManagedObjectStoreHandler(directoryName, relativeFilePath);
        } else if (DirectoryFileHandler.getDirectoryType(directoryName) == null
                && ObjectStoreUtils.isObjectStoreBucket(directoryName)) {
            return new ObjectStoreFileHandler(directoryName, relativeFilePath);
        } else {
            return new DirectoryFileHandler(directoryName, relativeFilePath);
        }
    }
    
    private RHandler staticFile() {
        String relativePath = RUtil.joinStrings(tokens, "/");
        tokens.clear();
        return new StaticFileHandler(relativePath);
    }
    
    /**
     * Utility method to perform a case-insensitive match on a token.
     * @param testTokens one or more tokens to test against the current token
     * @return true if the current token matches any of the test tokens;
     * otherwise false.
     */
    protected boolean tokenMatches(String... testTokens) {
        for (String s : testTokens) {
            if (token.matches("(?i)" + s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Utility method to determine whether or not a token matches a known
     * pattern and that subsequent token exist
     * @param testToken a known token pattern
     * @return true if the token matches the pattern and subsequent token exist; 
     * otherwise false.
     */
    protected boolean tokenMatchesAndMustHaveSubsequentToken(String testToken) {
        if (tokenMatches(testToken)) {
            if (!tokens.isEmpty()) {
                nextToken();
                return true;
            } else {
                rreq.throwInvalidUrlHE(true);
            }
        }
        return false;
    }
    
    /**
     * Utility method to remove the first token and set it as the current token
     * @return the next token after it is removed from the list
     */
    protected String nextToken() {
        token = tokens.remove(0);
        return token;
    }
    
    /**
     * Utility method to set the operation token and add an operation breadcrumb
     * @param operationName the name of the operation
     * @param url the URL to add as a breadcrumb. It is ok to pass null,
     * if no breadcrumb is to be added.
     */
    protected void setOperationTokenAndBreadcrumb(String operationName, String url) {
        rreq.setNamedToken(RRequest.OPERATION_TOKEN, operationName);
        if (url != null) {
            rreq.addOperationBreadcrumb(url, operationName);
        }
    }
    
    private int getServiceTypeIndex() {
        int numTokens = tokens == null ? 0 : tokens.size();
        int serviceTypeIndex = -1;
        if (numTokens > 1 && tokens.get(1).matches("(?i).+Server$")) {
            serviceTypeIndex = 1;
        } else if (tokens.get(0).matches("(?i).+Server$")) {
            serviceTypeIndex = 0;
        }
        return serviceTypeIndex;
    }

    public void checkUriTokens() {
        if (tokens == null || tokens.size() < 2){
            return;
        }
        int size = tokens.size();
        String lastToken = tokens.get(size - 1);
        if (!RUtil.isEmptyString(lastToken) && lastToken.contains(".")) {
            if ((RUtil.listContains(tokens, "resources", true))
                || (RUtil.listContains(tokens, "tile", true))
                || (RUtil.listContains(tokens, "sceneserver", true))
                || (RUtil.listContains(tokens, "3dtilesserver", true))
                || (RUtil.listContains(tokens, "GeoEnrichmentServer", true))
                || (RUtil.listContains(tokens, "WMserver", true))
                || RUtil.listContains(tokens, "wmtscapabilities.xml", true)
                || lastToken.toLowerCase().endsWith(".kmz")) {
                return;
            } else {
                rreq.throwInvalidUrlHE(true);
            }
        }
    }
}
