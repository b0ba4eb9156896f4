/*
 * Contract for parsing a multipart request, then reading its form fields and uploaded files,
 * singly or as JSON.
 */
package com.esri.rf.multipart;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.RRequest;

public interface MultipartRequestHandler
{
  void parseRequest(RRequest rreq);
  
  public String getParamIgnoreCase(String paramName);
  
  public UploadedFile getUploadedFile(String paramName);
  
  public JSONObject paramsToJson();
}
