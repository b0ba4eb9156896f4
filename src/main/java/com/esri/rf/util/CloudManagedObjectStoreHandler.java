/*
 * Streams one object from the services bucket of a cloud object store as an HTTP response,
 * refusing paths outside the arcgisoutput and arcgisjobs folders. service first validates the
 * bucket and object fixed by the constructor. It then hands Range requests to RangeUtil, or reads
 * the object properties to build the headers and an ETag check before writing the stream.
 */
package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.URLUtil;
import com.esri.arcgis.objectstore.ObjectProperties;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

public class CloudManagedObjectStoreHandler implements RHandler
{
  /** The bucket name. */
  private String bucketName;
  /** The object name of cloud blob store. */
  private String objectName;
  
  /**
   * Constructor
   * 
   * @param bucketName the bucket name of blob store
   * @param objectName the object/blob name of blob store
   */
  public CloudManagedObjectStoreHandler(String bucketName, String objectName)
  {
    if(RUtil.isEmptyString(bucketName) || RUtil.isEmptyString(objectName)) {
      throw new IllegalArgumentException("Invalid parameters");
    }

    // The bucket is lower-cased once here, so every later store lookup uses that form.
    this.bucketName = bucketName.toLowerCase();
    this.objectName = objectName;
  }
  
  public void service(RRequest rreq) throws IOException, ServletException
  {
    // Runs outside the try block, so its 403 HttpException reaches the caller as is, not wrapped
    // in a ServletException.
    assertIfValidRequest();
    try {
      String rangeHeader = RUtil.getHeaderIgnoreCase("Range", rreq.getRequest());
      if(!RUtil.isEmptyString(rangeHeader)) {
        RangeUtil.writeRangeResponse(rreq, rangeHeader, bucketName, objectName);
        return;
      }
      
      ObjectProperties props = ObjectStoreUtils.getObjectProperties(bucketName, objectName);
      String contentType = null;
      long contentLength = 0;
      long lastModified = 0;

      if(props != null) {
        if(props.getHeaders() != null) {
          contentType = props.getHeaders().getContentType();
        }
        // The generic stream type applies only when properties exist; if they are null,
        // Content-Type stays null.
        if(RUtil.isEmptyString(contentType)) {
          contentType = RUtil.STREAM_CONTENT_TYPE;
        }
        contentLength = props.getObjectSize();
        lastModified = props.getLastModified();
      }
      
      // The ETag is the last-modified time in hex, e.g. 255 gives ff; on a match no body is
      // written.
      if(rreq.etagMatch(Long.toHexString(lastModified))) {
        return;
      }
      
      Map<String, Object> headers = RUtil.toMap(
          "Cache-Control", "max-age=86400",
          "Content-Type", contentType);
      
      // A zero size leaves out Content-Length rather than sending 0.
      if(contentLength > 0) {
        headers.put("Content-Length", String.valueOf(contentLength));
      }
      headers.put("Accept-Ranges", "bytes");
      InputStream stream = ObjectStoreUtils.getObjectAsInputStream(bucketName, objectName);
      rreq.writeResponse(stream, headers);
    } catch (Exception e) {
      // Every exception from the range, property or streaming steps is logged and rethrown as a
      // ServletException.
      RUtil.logger().log(Level.WARNING, e.getMessage());
      throw new ServletException(e.getMessage(), e);
    }
  }
  
  /**
   * Checks if the request is valid. Examples of invalid request paths are "/services/base/resource.ext" and 
   * "/services/_system/preview.png".
   * 
   */
  private void assertIfValidRequest()
  {
    // The bucket must be services, and no object path may contain /metadata/esriinternal, compared
    // case-insensitively.
    if(!bucketName.equalsIgnoreCase("services")) {
      throw new HttpException(403, "Unable to identify the resource");
    } else if(!StringUtil.isEmpty(objectName) && objectName.toLowerCase(Locale.ENGLISH).contains("/metadata/esriinternal")) {
      throw new HttpException(403, "Access to this resource is not allowed");
    }
    String dirPath = URLUtil.removeTrailingSlash(objectName);
    // Takes the first path segment, e.g. arcgisoutput/job1/out.png gives arcgisoutput, which
    // passes; base/resource.ext gives base and gets 403.
    String dirName = dirPath.substring(0, dirPath.indexOf('/'));
    
    if(StringUtil.isEmpty(dirName)) { 
      return;
    } else if(!dirName.equalsIgnoreCase("arcgisoutput") && !dirName.equalsIgnoreCase("arcgisjobs")) {
      throw new HttpException(403, "Access to this resource is not allowed");
    }
  }
  
}
