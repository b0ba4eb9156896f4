/*
 * Streams one object from the bucket named at construction as an HTTP response, with no check on
 * which bucket or path is asked for. Range requests go to RangeUtil; otherwise the object
 * properties supply the content type, length and last-modified time for caching headers and an
 * ETag check before the object stream is written.
 */
package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.objectstore.ObjectProperties;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;

public class ObjectStoreFileHandler implements RHandler
{
  /** The bucket name. */
  private String bucketName;
  /** The object name of blob store. */
  private String objectName;
  
  /**
   * Constructor
   * 
   * @param bucketName the bucket name of blob store
   * @param objectName the object/blob name of blob store
   */
  public ObjectStoreFileHandler(String bucketName, String objectName)
  {
    if(RUtil.isEmptyString(bucketName) || RUtil.isEmptyString(objectName)) {
      throw new IllegalArgumentException("Invalid parameters");
    }

    // The bucket name is lower-cased once here; the object name keeps its case.
    this.bucketName = bucketName.toLowerCase();
    this.objectName = objectName;
  }
  
  public void service(RRequest rreq) throws IOException, ServletException
  {
    try {
      // Partial-content requests are handled wholly by RangeUtil and skip the ETag and header
      // steps below.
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
        // Falls back to the generic stream type only when properties exist; with null properties
        // the Content-Type stays null.
        if(RUtil.isEmptyString(contentType)) {
          contentType = RUtil.STREAM_CONTENT_TYPE;
        }
        contentLength = props.getObjectSize();
        lastModified = props.getLastModified();
      }
      
      // The hex last-modified time is the ETag, e.g. 255 gives ff; on a match nothing is streamed.
      if(rreq.etagMatch(Long.toHexString(lastModified))) {
        return;
      }
      
      Map<String, Object> headers = RUtil.toMap(
          "Cache-Control", "max-age=86400",
          "Content-Type", contentType);
      
      if(contentLength > 0) {
        headers.put("Content-Length", String.valueOf(contentLength));
      }
      headers.put("Accept-Ranges", "bytes");
      InputStream stream = ObjectStoreUtils.getObjectAsInputStream(bucketName, objectName);
      rreq.writeResponse(stream, headers);
    } catch (Exception e) {
      RUtil.logger().log(Level.WARNING, e.getMessage());
      throw new ServletException(e.getMessage(), e);
    }
  }
  
}
