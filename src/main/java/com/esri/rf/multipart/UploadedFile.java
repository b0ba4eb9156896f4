package com.esri.rf.multipart;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.util.RUtil;

/**
 * Specifies an uploaded file in a multi-part request.
 */
public class UploadedFile
{
  /** The path to the uploaded file on disk. */
  private String uploadedFilePath;
  /** Name of uploaded file as received from client. */
  private String clientFileName;
  /** Content-Type of uploaded file as received from browser. */
  private String contentType;
  /** Description of uploaded file used for publication. */
  private String description;
  /** Size of file in bytes. */
  private long fileSize = -1;
  
  
  /**
   * Private default constructor.
   */
  private UploadedFile() { }
  
  /**
   * Returns the path to the uploaded file on disk.
   * 
   * @return the uploaded file path (never null)
   */
  public String getUploadedFilePath()
  {
    return uploadedFilePath;
  }
  
  /**
   * Returns the file name as received from the client.
   * 
   * @return the client file name
   */
  public String getClientFileName()
  {
    return clientFileName;
  }
  
  /**
   * Returns the content type or null if not provided.
   * 
   * @return the content type or null
   */
  public String getContentType()
  {
    return contentType;
  }
  
  /**
   * Returns the file size in bytes, or -1 if not available.
   * 
   * @return the file size in bytes, or -1 if not available
   */
  public long getFileSize()
  {
    return fileSize;
  }
  
  /**
   * Converts this object to a JSONObject.  The JSONObject will have the
   * following keys:
   * <ul>
   *  <li>uploadedFilePath - {@link #uploadedFilePath}</li>
   *  <li>clientFileName - {@link #clientFileName}</li>
   *  <li>contentType - {@link #contentType}</li>
   *  <li>fileSize - {@link #fileSize}</li>
   * </ul>
   * 
   * @return the JSONObject
   */
  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    
    json.put("uploadedFilePath", uploadedFilePath);
    json.put("clientFileName", clientFileName);
    json.put("contentType", contentType);
    json.put("fileSize", fileSize);
    
    return json;
  }
  
  /**
   * Creates a <code>UploadedFile</code> object from the given JSONObject.
   * 
   * @param json the JSONObject
   * @return the <code>UploadedFile</code>
   */
  public static UploadedFile fromJson(JSONObject json)
  {
    RUtil.throwNPEIfNull(json);
    String value;
    Builder builder = new Builder(json.getString("uploadedFilePath"));
    value = json.optString("clientFileName", null);
    
    if(value != null) {
      builder.clientFileName(value);
    }
    
    value = json.optString("contentType", null);
    
    if(value != null) {
      builder.contentType(value);
    }
    
    if(json.has("fileSize")) {
      builder.fileSize(json.optLong("fileSize"));
    }
    
    return builder.build();
  }

  /**
   * toString() implementation.
   */
  public String toString()
  {
    return uploadedFilePath +", "+ clientFileName +", "+ contentType +", "+ fileSize;
  }
  
  /**
   * Sets the description of uploaded file used for publication.
   * 
   * @param description the description of uploadedFile
   */
  public void setDescription(String description)
  {
   this.description = description;
  }
  
  /**
   * Returns the description of uploaded file used for publication, or null
   * if not set.
   * 
   * @return the description of uploadedFile or null if not set
   */
  public String getDescription()
  {
    return description;
  }
  
  
  /**
   * Builder class for constructing <code>UploadedFile</code> objects.
   */
  public final static class Builder
  {
    /** The inner UploadedFile instance. */
    private final UploadedFile instance;
    /** Flag indicating if the <code>build()</code> method has run yet. */
    private boolean built = false;
    
    /**
     * Creates a <code>Builder</code> instance for a path to an uploaded file
     * on disk.
     * 
     * @param uploadedFilePath full path the file on disk.
     */
    public Builder(String uploadedFilePath)
    {
      RUtil.throwNPEIfNull(uploadedFilePath);
      instance = new UploadedFile();
      instance.uploadedFilePath = uploadedFilePath;
    }
    
    /**
     * Sets the original file name as received from the client.
     * 
     * @param clientFileName the client file name
     * @return the <code>Builder</code> instance
     */
    public Builder clientFileName(String clientFileName)
    {
      RUtil.throwNPEIfNull(clientFileName);
      instance.clientFileName = clientFileName;
      return this;
    }
    
    /**
     * Sets the content type of the uploaded file.
     * 
     * @param contentType the content type
     * @return the <code>Builder</code> instance
     */
    public Builder contentType(String contentType)
    {
      RUtil.throwNPEIfNull(contentType);
      instance.contentType = contentType;
      return this;
    }
    
    /**
     * Sets the file size in bytes.
     * 
     * @param fileSize the file size in bytes
     * @return the <code>Builder</code> instance
     */
    public Builder fileSize(long fileSize)
    {
      instance.fileSize = fileSize;
      return this;
    }
    
    /**
     * Builds the <code>UploadedFile</code> object.  It is an error to call
     * this method more than once.
     * 
     * @return the <code>UploadedFile</code> object
     */
    public UploadedFile build()
    {
      checkBuilt();
      built = true;
      return instance;
    }
    
    /**
     * Checks if the build() method has been called more than once.  If so
     * then an exception is thrown.
     */
    private void checkBuilt()
    {
      if(built) {
        throw new IllegalStateException("Cannot modify object after it has "
            + "already been built.");
      }
    }
  } //end Builder class
}
