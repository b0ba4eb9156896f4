package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.objectstore.ObjectProperties;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for parsing Range header and process corresponding request.<br>
 * Supports "bytes=&lt;range-start&gt;-&lt;range-end&gt;" and "bytes=&lt;range-start&gt;-&lt;range-end&gt;,&lt;range-start&gt;-&lt;range-end&gt;,&lt;...&gt;" range headers.<br>
 * Does not support "bytes=&lt;range-start&gt;-&lt;range-end&gt; ,&lt;range-start&gt;-&lt;range-end&gt;  ,  &lt;...&gt;  , &lt;range-start&gt;-&lt;range-end&gt;" range header.
 */
public class RangeUtil {
    /**
     * Writes the response including the Range header from a file
     * @param rreq The request
     * @param rangeHeader The range header from the client
     * @param file The file
     * @param filePath The file path
     * @throws IOException when unable to obtain response ouptut stream
     */
    public static void writeRangeResponse(RRequest rreq, String rangeHeader, File file, String filePath) throws IOException {
        RUtil.logger().finest("Write Range Response for " + rangeHeader);
        HttpServletRequest request = rreq.getRequest();
        HttpServletResponse response = rreq.getResponse();
        long fileLength = file.length();
        List<Range> ranges = new ArrayList<Range>();
        boolean returnFullRange = false;
        OutputStream outStream = null;
        if (!RUtil.isEmptyString(rangeHeader)) {
            if (!isRangeHeaderValid(rangeHeader)) {
                RUtil.logger().finest("Invalid range Header");
                response.setHeader("Content-Range", "bytes */" + fileLength);
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
            if (isIfRangeHeaderValid(file, request)) {
                RUtil.logger().finest("Return Full range");
                returnFullRange = true;
            }
            if (!returnFullRange) {
                String[] strRanges = rangeHeader.substring(6).split(",");
                for (String range : strRanges) {
                    long rangeStart = parseRangeValue(range, 0, range.indexOf("-"));
                    long rangeEnd = parseRangeValue(range, range.indexOf("-") + 1, range.length());
                    if (rangeStart == -1) {
                        rangeStart = Math.max(0, fileLength - rangeEnd);
                        rangeEnd = fileLength - 1;
                    } else if (rangeEnd == -1 || rangeEnd > fileLength - 1) {
                        rangeEnd = fileLength - 1;
                    }
                    if (rangeStart > rangeEnd) {
                        RUtil.logger().finest("Invalid range bytes requested");
                        response.setHeader("Content-Range", "bytes */" + fileLength);//required in 416.
                        response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }
                    ranges.add(new Range(rangeStart, rangeEnd, fileLength));
                }
            }
        }
        String contentType = rreq.getContext().getMimeType(filePath);
        if (RUtil.isEmptyString(contentType)) {
            contentType = rreq.getContext().getMimeType(StringUtil.normalize(filePath, StringUtil.LOWER));
            if (RUtil.isEmptyString(contentType)) {
                contentType = RUtil.STREAM_CONTENT_TYPE;
            }
        }
        response.reset();
        response.setBufferSize(8192);
        response.setHeader("Content-Disposition", "inline;filename=\"" + file.getName() + "\"");
        //Indicate that we accept ranges in future requests
        response.setHeader("Accept-Ranges", "bytes");
        //Last modifed time
        response.setDateHeader("Last-Modified", file.lastModified());
        //Expires after a day
        response.setDateHeader("Expires", System.currentTimeMillis() + 86400L * 1000L);
        RandomAccessFile rafInsStream = null;
        try {
            rafInsStream = new RandomAccessFile(file, "r");
            outStream = response.getOutputStream();
            if (returnFullRange) {
                //Return full file
                Range range = new Range(0, fileLength - 1, fileLength);
                response.setContentType(contentType);
                response.setHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + range.total);
                response.setHeader("Content-Length", String.valueOf(range.length));
                writeResponseBytes(rafInsStream, outStream, range.start, range.length);
            } else if (ranges.size() == 1) {
                //Return a single partial file
                Range range = ranges.get(0);
                response.setContentType(contentType);
                response.setHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + range.total);
                response.setHeader("Content-Length", String.valueOf(range.length));
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); //206
                writeResponseBytes(rafInsStream, outStream, range.start, range.length);
            } else {
                //Return multiple partial file                
                response.setContentType("multipart/byteranges; boundary=MULTIPART_BYTERANGES");
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); //206
                //Copy multi part range, here we don't write Content-Lentgh header
                ServletOutputStream servletOutStream = (ServletOutputStream)outStream;
                for (Range r : ranges) {
                    servletOutStream.println();
                    servletOutStream.println("--MULTIPART_BYTERANGES");
                    servletOutStream.println("Content-Type: " + contentType);
                    servletOutStream.println("Content-Range: bytes " + r.start + "-" + r.end + "/" + r.total);
                    servletOutStream.println();
                    writeResponseBytes(rafInsStream, outStream, r.start, r.length);
                }
                servletOutStream.println();
                servletOutStream.println("--MULTIPART_BYTERANGES--");
            }
        } finally {
            //Close streams
            try { 
                if (rafInsStream != null) rafInsStream.close(); 
            } catch (Exception ignored) {                
            }
            try { 
                if (outStream != null) outStream.close(); 
            } catch (Exception ignored) {                
            }
            rafInsStream = null;
            outStream = null;
        }
    }
    public static void writeRangeResponse(RRequest rreq, String rangeHeader, String bucketName, String objectName) throws Exception {
        ObjectProperties props = ObjectStoreUtils.getObjectProperties(bucketName, objectName);
        String contentType = null;
        long contentLength = 0;
        long lastModified = 0;
        if (props != null) {
            if (null != props.getHeaders())
                contentType = props.getHeaders().getContentType();
            if (RUtil.isEmptyString(contentType))
                contentType = RUtil.STREAM_CONTENT_TYPE;
            contentLength = props.getObjectSize();
            lastModified = props.getLastModified();
        }
        RUtil.logger().finest("Write Range Response for " + rangeHeader);
        HttpServletRequest request = rreq.getRequest();
        HttpServletResponse response = rreq.getResponse();
        List<Range> ranges = new ArrayList<Range>();
        boolean returnFullRange = false;
        InputStream rangeInsStream = null;
        OutputStream outStream = null;
        if (!RUtil.isEmptyString(rangeHeader)) {
            if (!isRangeHeaderValid(rangeHeader)) {
                RUtil.logger().finest("Invalid range Header");
                response.setHeader("Content-Range", "bytes */" + contentLength);
                response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
            if (isIfRangeHeaderValid(request, lastModified)) {
                RUtil.logger().finest("Return Full range");
                returnFullRange = true;
            }
            if (!returnFullRange) {
                String[] strRanges = rangeHeader.substring(6).split(",");
                for (String range : strRanges) {
                    long rangeStart = parseRangeValue(range, 0, range.indexOf("-"));
                    long rangeEnd = parseRangeValue(range, range.indexOf("-") + 1, range.length());
                    if (rangeStart == -1) {
                        rangeStart = Math.max(0, contentLength - rangeEnd);
                        rangeEnd = contentLength - 1;
                    } else if (rangeEnd == -1 || rangeEnd > contentLength - 1) {
                        rangeEnd = contentLength - 1;
                    }
                    if (rangeStart > rangeEnd) {
                        RUtil.logger().finest("Invalid range bytes requested");
                        response.setHeader("Content-Range", "bytes */" + contentLength);//required in 416.
                        response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                        return;
                    }
                    ranges.add(new Range(rangeStart, rangeEnd, contentLength));
                }
            }
        }
        response.reset();
        response.setBufferSize(8192);
        response.setHeader("Content-Disposition", "inline;filename=\"" + objectName + "\"");
        //Indicate that we accept ranges in future requests
        response.setHeader("Accept-Ranges", "bytes");
        //Last modifed time
        response.setDateHeader("Last-Modified", lastModified);
        //Expires after a day
        response.setDateHeader("Expires", System.currentTimeMillis() + 86400L * 1000L);
        try {
            outStream = response.getOutputStream();
            if (returnFullRange) {
                //Return full file
                Range range = new Range(0, contentLength - 1, contentLength);
                rangeInsStream = ObjectStoreUtils.getObjectAsInputStreamByRange(bucketName, objectName, range.start, range.end);
                response.setContentType(contentType);
                response.setHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + range.total);
                response.setHeader("Content-Length", String.valueOf(range.length));
                rangeInsStream.transferTo(outStream);
            } else if (ranges.size() == 1) {
                //Return a single partial file
                Range range = ranges.get(0);
                rangeInsStream = ObjectStoreUtils.getObjectAsInputStreamByRange(bucketName, objectName, range.start, range.end);
                response.setContentType(contentType);
                response.setHeader("Content-Range", "bytes " + range.start + "-" + range.end + "/" + range.total);
                response.setHeader("Content-Length", String.valueOf(range.length));
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); //206
                rangeInsStream.transferTo(outStream);
            } else {
                //Return multiple partial file                
                response.setContentType("multipart/byteranges; boundary=MULTIPART_BYTERANGES");
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); //206
                //Copy multi part range, here we don't write Content-Lentgh header
                ServletOutputStream servletOutStream = (ServletOutputStream)outStream;
                for (Range r : ranges) {
                    if (rangeInsStream != null) rangeInsStream.close();
                    rangeInsStream = ObjectStoreUtils.getObjectAsInputStreamByRange(bucketName, objectName, r.start, r.end);
                    servletOutStream.println();
                    servletOutStream.println("--MULTIPART_BYTERANGES");
                    servletOutStream.println("Content-Type: " + contentType);
                    servletOutStream.println("Content-Range: bytes " + r.start + "-" + r.end + "/" + r.total);
                    servletOutStream.println();
                    rangeInsStream.transferTo(outStream);
                }
                servletOutStream.println();
                servletOutStream.println("--MULTIPART_BYTERANGES--");
            }
        } finally {
            //Close streams
            try { 
                if (rangeInsStream != null) rangeInsStream.close(); 
            } catch (Exception ignored) { 
            }
            try { 
                if (outStream != null) outStream.close(); 
            } catch (Exception ignored) { 
            }
            rangeInsStream = null;
            outStream = null;
        }
    }

    private static void writeResponseBytes(RandomAccessFile inputStream, OutputStream outputStream, long start, long contentLength) throws IOException {
        byte[] buffer = new byte[8192];
        //requesting full file should not seek otherwise it will not give any response data
        if (inputStream.length() != contentLength) {
            inputStream.seek(start);
            long toRead = contentLength;
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                if ((toRead -= read) > 0) {
                    outputStream.write(buffer, 0, read);
                } else {
                    outputStream.write(buffer, 0, (int)(toRead + read));
                    break;
                }
            }
        } else {
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Validate range header
     * @param rangeHeader Range header value
     * @return true if valid range header; false if invalid
     */
    private static boolean isRangeHeaderValid(final String rangeHeader) {
        return rangeHeader.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$");
    }
    /**
     * Validate if range header is valid
     * @param file The file to which the request was made
     * @param request The HTTP servlet request
     * @return true if valid; false if invalid
     */
    private static boolean isIfRangeHeaderValid(final File file, final HttpServletRequest request) {
        String ifRangeHeader = RUtil.getHeaderIgnoreCase("If-Range", request);
        if (ifRangeHeader != null) {
            try {
                if (ifRangeHeader.equals(String.valueOf(file.lastModified()))) {
                    return false;
                }
                // Parse If-Range header into date and compare it with the last modified date of the file.
                long ifRangeTime = request.getDateHeader("If-Range");
                if (ifRangeTime == -1 || ifRangeTime >= file.lastModified() / 1000 * 1000) {
                    return false;
                }
                return true;
            } catch (IllegalArgumentException ignore) {
                return true;//If-Range header is in a format which cannot be parsed by request.getDateHeader()
            }
        }
        return false;
    }
    /**
     * Validate if range header is valid
     * @param request The HTTP servlet request
     * @param fileLastModified The file last modified time
     * @return true if valid; false if invalid
     */
    private static boolean isIfRangeHeaderValid(final HttpServletRequest request, long fileLastModified) {
        String ifRangeHeader = RUtil.getHeaderIgnoreCase("If-Range", request);
        if (ifRangeHeader != null) {
            try {
                if (ifRangeHeader.equals(String.valueOf(fileLastModified))) {
                    return false;
                }
                // Parse If-Range header into date and compare it with the last modified date of the file.
                long ifRangeTime = request.getDateHeader("If-Range");
                if (ifRangeTime == -1 || ifRangeTime >= fileLastModified / 1000 * 1000) {
                    return false;
                }
                return true;
            } catch (IllegalArgumentException ignore) {
                return true;//If-Range header is in a format which cannot be parsed by request.getDateHeader()
            }
        }
        return false;
    }
    /**
     * A byte range, both ends inclusive
     */
    private static class Range {
        final long start;
        final long end;
        final long length;
        final long total;
        Range(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.length = end - start + 1;
            this.total = total;
        }
    }
    /**
     * Parses the range and returns a numeric value for the range
     * @param range The range string, e.g., "bytes=" 
     * @param sIdx The start index
     * @param eIdx The end range
     * @return The range as a long or -1 if range is empty
     */
    private static long parseRangeValue(String range, int sIdx, int eIdx) {
        if (RUtil.isEmptyString(range)) return -1;
        String value = range.substring(sIdx, eIdx);
        return value.length() > 0 ? Long.parseLong(value) : -1;
    }
}
