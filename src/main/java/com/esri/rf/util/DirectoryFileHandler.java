package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;

import jakarta.servlet.ServletException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves up files from the local file system when the "/directories" path is requested.
 * To use this handler the location path of the base directory must be registered
 * with <code>addNamedDirectory</code> method. If the requested directory path has not 
 * been registered, an invalid URL error is raised.
 */
public class DirectoryFileHandler implements RHandler
{
  /** Map of the local file system directories that may be accessed through the /directory interface.
   * Each entry maps a directory name to its path in the local file system. */
  private static final Map<String, String> namedDirectories;
  /** Map of directories indicating if directory browsing is allowed or forbidden. */
  private static final Map<String, Boolean> directoryBrowsingMap;
  /** Map of directory name and type pair. Stores all available directories in the site. */
  private static final Map<String, String> directoryTypeMap;
  /** The folder name as seen by clients. */
  private String directoryName;
  /** The path relative to named folder. */
  private String relativeFilePath;
  
  
  static {
    namedDirectories = new HashMap<String, String>();
    directoryBrowsingMap = new HashMap<String, Boolean>();
    directoryTypeMap = new HashMap<String, String>();
  }
  
  /**
   * Creates DirectoryFileHandler object.
   * 
   * @param directoryName the folder name as seen by clients
   * @param relativeFilePath the path relative to named folder
   * 
   */
  public DirectoryFileHandler(String directoryName, String relativeFilePath)
  {
    if(RUtil.isEmptyString(directoryName) || RUtil.isEmptyString(relativeFilePath)) {
      throw new IllegalArgumentException("Invalid parameters");
    }

    this.directoryName = directoryName.toLowerCase();
    this.relativeFilePath = relativeFilePath;
  }
  
  public void service(RRequest rreq) throws IOException, ServletException
  {
    String directoryPath = namedDirectories.get(directoryName);
    rreq.throwInvalidUrlHE(directoryPath == null);
    String filePath = directoryPath + '/' + relativeFilePath;
    filePath = getTrueFilepath(filePath);
    
    if (!new File(filePath).getCanonicalPath().toLowerCase(Locale.ENGLISH).startsWith(directoryPath.toLowerCase(Locale.ENGLISH))) {
      RUtil.logger().warning("A request for a /directories file was attempted to navigate outside that folder using relative path syntax.");
      rreq.throwNotFoundHE(true);
    }
    
    File file = new File(filePath);
    rreq.throwInvalidUrlHE(!file.exists());
    
    if(file.isDirectory()) { 
      rreq.throwInvalidUrlHE(!directoryBrowsingMap.get(directoryName) && !isCacheExportDirectory(directoryName, filePath));
      subDirectory(rreq, file);
    } else {
      directoryFile(rreq, file, filePath);
    }
  }
  
  /**
   * Handles the file request in the sub-directory.
   * 
   * @param rreq the RRequest object
   * @param file the File object
   * @param filePath the absolute path to the file
   */
  private void directoryFile(RRequest rreq, File file, String filePath) throws IOException, ServletException
  {
    String rangeHeader = RUtil.getHeaderIgnoreCase("Range", rreq.getRequest());
    if(!RUtil.isEmptyString(rangeHeader)) {
      RangeUtil.writeRangeResponse(rreq, rangeHeader, file, filePath);
      return;
    }

    if(rreq.etagMatch(Long.toHexString(file.lastModified()))) {
      return;
    }
    
    String contentType = rreq.getContext().getMimeType(filePath);
    long contentLength = file.length();
    
    if(RUtil.isEmptyString(contentType)) {
     //try the file name in lower case
      contentType = rreq.getContext().getMimeType(filePath.toLowerCase());
      if(RUtil.isEmptyString(contentType)) {
       contentType = RUtil.STREAM_CONTENT_TYPE;
      }
    }

    Map<String, Object> headers = RUtil.toMap(
        "Cache-Control", "max-age=86400",
        "Content-Type", contentType);
    
    if(contentLength > 0) {
      headers.put("Content-Length", String.valueOf(contentLength));
    }
    headers.put("Accept-Ranges", "bytes");
    rreq.writeResponse(new FileInputStream(file), headers);
  }
  
  /**
   * Handles the sub-directory request in the base directory.
   * 
   * @param rreq the RRequest object
   * @param directory the directory
   */
  private void subDirectory(RRequest rreq, File directory) throws IOException, ServletException
  {
    rreq.throwInvalidFormatHE(RFormat.JSON, RFormat.HTML);
    
    if(rreq.etagMatch(Long.toHexString(directory.lastModified()))) {
      return;
    }

    JSONArray folders = new JSONArray();
    JSONArray files = new JSONArray();
    File[] fileList = directory.listFiles();
    String absoluteBaseUrl = RUtil.absoluteBaseUrl(rreq);
    
    for(File file : fileList) {
      String fileName = file.getName();
      String filePath = getTrueFilepath(relativeFilePath);
      String fileUrl = absoluteBaseUrl + RUtil.directoryFileUrl(rreq, directoryName,
          filePath + '/' + fileName);
      JSONObject fileJson = new JSONObject();
      fileJson.put("name", fileName);
      fileJson.put("url", fileUrl);
      if(file.isDirectory()) {
        folders.put(fileJson);
      } else {
        files.put(fileJson);
      }
    }
    
    JSONObject subDirectoryResponse = new JSONObject();
    subDirectoryResponse.put("folders", folders);
    subDirectoryResponse.put("files", files);
    
    if(rreq.isFormatIn(RFormat.JSON)) {
      rreq.jsonObjectResponse(subDirectoryResponse);
    } else {
      String pathToToken = null;
      
      for(String pathToken : relativeFilePath.split("/")) {
        pathToToken = (pathToToken == null ? "" : pathToToken +"/") + pathToken;
        rreq.addResourceBreadcrumb(RUtil.directoryFileUrl(rreq, directoryName, pathToToken), pathToken);
      }
      rreq.set("subDirectoryResponse", subDirectoryResponse);
      RView view = RView.newInstanceWithDefaultJsonUrl(
          RView.frameworkFilePath("/directories/subDirectory.jsp"),
          "Sub-Directory: /"+ directoryName +"/"+ relativeFilePath);
      rreq.forward(view);
    }
  }

  /**
   * Clears the maps storing named directories related information.
   */
  public static void clearDirectoryMappings()
  {
    namedDirectories.clear();
    directoryBrowsingMap.clear();
    directoryTypeMap.clear();
  }
  
  /**
   * Stores a map of directory name and directory path as specified by clients and the physical local file system path
   * mapped to each directory. This allows clients to use a friendly name, like /data/photos, while the server path
   * may be a more complex directory like C:/Data/photos/2015.
   * 
   * Stores a map of directory/folder name with its physical file system path and the directory type. The directory type
   * is found in {@link com.esri.arcgis.discovery.admin.system.ServerDirectoryType}.
   * 
   * @param directoryName the folder name as seen by clients. Names are all lower-case.
   * @param directoryPath the folder path in the local file system
   * @param directoryType the type of server directory. See {@link com.esri.arcgis.discovery.admin.system.ServerDirectoryType}
   * @param allowDirectoryBrowsing whether browsing of the directory is allowed
   */
  public static void addNamedDirectory(String directoryName, String directoryPath, String directoryType, boolean allowDirectoryBrowsing)
  {
    if(RUtil.isEmptyString(directoryName) || RUtil.isEmptyString(directoryPath)) {
      throw new IllegalArgumentException("Invalid parameters");
    }

    String directoryNameNormalized = StringUtil.normalize(directoryName, StringUtil.LOWER).trim();
    RUtil.logger().finer("Adding named directory: " + directoryNameNormalized + " => " + directoryPath);
    namedDirectories.put(directoryNameNormalized, directoryPath);
    directoryBrowsingMap.put(directoryNameNormalized, allowDirectoryBrowsing);
    directoryTypeMap.put(directoryNameNormalized, directoryType);
  }

  /**
   * Gets the directory type of the given directory name. 
   * @param directoryName the directory name
   * @return the type of the directory
   */
  public static String getDirectoryType(String directoryName) {
    return directoryTypeMap.get(StringUtil.normalize(directoryName, StringUtil.LOWER));
  }
  
  /**
   * Checks if the given sub-directory is a cache export directory within an output directory.
   * 
   * @param directoryName the directory name
   * @param subDirectoryName the sub-directory name
   * @return true if the folder is a cache export
   */
  public static boolean isCacheExportDirectory(String directoryName, String subDirectoryName) {
    
    if(RUtil.isEmptyString(subDirectoryName) || 
       !directoryTypeMap.get(StringUtil.normalize(directoryName, StringUtil.LOWER)).equalsIgnoreCase(ServerDirectoryType.OUTPUT.name()) ||
       !(subDirectoryName.matches("(?i)^.*Server/(_ags)?LMapCache.*") || 
         subDirectoryName.matches("(?i)^.*Server/.*_ch"))) {
      return false;
    }
    return true;
  }
  
  /**
   * Strips anything from the first '?' or '&amp;' onwards from the given file path.
   * 
   * @param filePath the input filePath
   * @return the possibly modified filePath
   */
  private String getTrueFilepath(String filePath)
  {
    if (!RUtil.isEmptyString(filePath)) {
      int idx = filePath.indexOf("?");
      if (idx > 0) {
        filePath = filePath.substring(0, idx);
      }

      idx = filePath.indexOf("&");
      if (idx > 0) {
        filePath = filePath.substring(0, idx);
      }
    }
    
    return filePath;
  }
  
  
 
}
