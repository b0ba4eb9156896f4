package com.esri.rf.multipart;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.RException;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

/**
 * Apache FileUpload multi-part request handler.
 * 
 */
public class DefaultMultipartRequestHandler implements MultipartRequestHandler
{
  /** The RRequest reference. */
  private RRequest rreq;
  /** The parsed multipart items. */
  private List<FileItem> multipartItems;
  /** The DiskFileItemFactory used for upload processing. */
  private static DiskFileItemFactory _fileItemFactory;
  
  public void parseRequest(RRequest rreq)
  {
    this.rreq = rreq;
    
    JakartaServletFileUpload upload = new JakartaServletFileUpload(getFileItemFactory());
    upload.setHeaderCharset(Charset.forName("utf-8"));
    
    try {
      List<FileItem> items = upload.parseRequest(rreq.getRequest());
      
      if(items != null) {
        multipartItems = items;
      } else {
        multipartItems = Collections.emptyList();
      }
    } catch(Exception e) {
      throw new RException("Error parsing multi-part request", e);
    }
  }

  public String getParamIgnoreCase(String paramName)
  {
    RUtil.throwNPEIfNull(paramName);
    
    FileItem fileItem = getFileItem(paramName);

    if(fileItem == null || !fileItem.isFormField()) {
      return null;
    }
    
    try {
      Charset charset = Charset.forName(rreq.getRequest().getCharacterEncoding());
      return fileItem.getString(charset);
    } catch(Exception e) {
      RUtil.logger().log(Level.WARNING, "9022$ERROR_GETTING_VALUE_FOR_PARAM ", new Object[] { paramName });
    }
    
    return null;
  }

  public UploadedFile getUploadedFile(String paramName)
  {
    FileItem fileItem = getFileItem(paramName);
    return fileItem == null ? null : createUploadedFile(fileItem);
  }

  public JSONObject paramsToJson()
  {
    JSONObject json = new JSONObject();
    String charEncoding = rreq.getRequest().getCharacterEncoding();
    Charset charset = Charset.forName(charEncoding);
    String paramName;
    
    for(FileItem fileItem : multipartItems) {
      paramName = fileItem.getFieldName();
      String regex = "(?i)^f|"+RRequest.CALLBACK +"|"+ Matcher.quoteReplacement(RRequest.CALLBACK_HTML) +"$";
      
      if(paramName.matches(regex)) {
        //skip format and callback params
        continue;
      }
      
      if(fileItem.isFormField()) {
        String strVal = null;
        
        try {
          strVal = fileItem.getString(charset);
        } catch(Exception e) {
          RUtil.logger().log(Level.WARNING, "9022$ERROR_GETTING_VALUE_FOR_PARAM ", new Object[] { paramName });
          continue;
        }
        
        Object value = RUtil.toJsonValue(strVal);
        
        if(value != null) {
          json.put(paramName, value);
        }
      } else { //a file upload
        UploadedFile uploadedFile = createUploadedFile(fileItem);
        
        if(uploadedFile != null) {
          json.put(paramName, uploadedFile.toJson());
        }
      }
    }
    
    return json;
  }
  
  /**
   * Registers a directory for multi-part uploads.
   * <br/><br/>
   * <strong>Note:</strong> This MUST be called before the first request is
   * processed.  Otherwise one will be created in the application server's
   * temporary directory.  If <code>_fileItemFactory</code> has already been
   * created then an <code>IllegalStateException</code> will be thrown.
   * <br/><br/>
   * This method is not synchronized.  It should only be called once during
   * application startup.
   * 
   * @param uploadsDir the uploads directory
   */
  public static void registerUploadsDirectory(String uploadsDir)
  {
    RUtil.throwNPEIfNull(uploadsDir);
    
    if(_fileItemFactory != null) {
      throw new IllegalStateException("An uploads directory has already been configured");
    }
    /*
     Provide a size threshold under which uploads are held in RAM.  If the
     threshold is exceeded then a temporary file is created in the uploads
     directory to complete the upload.
     */
    int thresholdSize = 10 * 1024;
    
    _fileItemFactory = DiskFileItemFactory.builder()
    .setPath(new File(uploadsDir).toPath())
    .setBufferSize(thresholdSize)
    .get();
  }
  
  /**
   * Returns the <code>FileItemFactory</code> used for upload processing.
   * 
   * @return the <code>FileItemFactory</code>; never null
   */
  private static DiskFileItemFactory getFileItemFactory()
  {
    DiskFileItemFactory factory = _fileItemFactory;
    
    if(factory != null) {
      return factory;
    }
    
    String uploadsDir = System.getProperty("java.io.tmpdir");
    
    factory =  _fileItemFactory = DiskFileItemFactory.builder()
        .setPath(new File(uploadsDir).toPath())
        .setBufferSize(1024 * 10)
        .get();
    
    return factory;
  }
  
  /**
   * Gets the <code>FileItem</code> for the given param name.
   * 
   * @param paramName the param name to identify the right <code>FileItem</code>
   * @return the <code>FileItem</code>, or null if not found.
   */
  private FileItem getFileItem(String paramName)
  {
    for(FileItem fileItem : multipartItems) {
      if(paramName.equalsIgnoreCase(fileItem.getFieldName())) {
        return fileItem;
      }
    }
    
    return null;
  }
  
  /**
   * Creates an <code>UploadFile</code> instance from an Apache FileUpload
   * <code>FileItem</code> instance.
   * 
   * @param fileItem the <code>FileItem</code> instance
   * @return the <code>UploadedFile</code> instance; null if no upload file 
   *         specified for a file upload (e.g., the param does not appear in 
   *         multi part request or it did not contain any value)
   */
  private UploadedFile createUploadedFile(FileItem fileItem)
  {
    String clientFileName = fileItem.getName();

    if(fileItem.isFormField() || RUtil.isEmptyString(clientFileName)) {
      return null; //no file upload specified
    }

    /*
     Write the upload to a randomly named file in the uploads directory so
     that it is kept after the request processing is done.
     */
    int dotIndex = clientFileName.lastIndexOf(".");
    String extension = dotIndex < 0 ? "upload" : clientFileName.substring(dotIndex + 1);
    String uploadedFilePath = String.valueOf(randomFilePath(extension));

    try {
      RUtil.logger().finer("Writing uploaded file " + clientFileName + " to " + uploadedFilePath);
      fileItem.write(new File(uploadedFilePath).toPath());
    } catch(Exception e) {
      throw new RException("Error writing uploaded file to the uploads folder", e);
    }
    
    UploadedFile.Builder builder = new UploadedFile.Builder(uploadedFilePath);
    builder.clientFileName(clientFileName);
    String value = fileItem.getContentType();
    
    if(value != null) {
      builder.contentType(value);
    }
    
    builder.fileSize(fileItem.getSize());
    
    return builder.build();
  }
  
  /**
   * Creates a random file path for uploaded file writing.
   * 
   * @param extension the file extension excluding the dot
   * @return the <code>Path</code> object
   */
  private Path randomFilePath(String extension)
  {
    String fileName = UUID.randomUUID().toString().replaceAll("\\W", "") + "." + extension;
    return getFileItemFactory().getRepository().resolve(fileName);
  }
}
