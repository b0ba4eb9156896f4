/*
 * Stand-in for the host server's object store: a store kept in a folder. The setting
 * rf.objectStoreDir names the root folder; each sub-folder is a bucket and each file under it
 * an object.
 */
package com.esri.arcgis.discovery.admin.dataspace.blobstore.utils;

import com.esri.arcgis.objectstore.ObjectProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

public class ObjectStoreUtils {

    private static File bucket(String bucketName) {
        String root = System.getProperty("rf.objectStoreDir");
        return root == null ? null : new File(root, bucketName);
    }

    private static File object(String bucketName, String objectName) throws IOException {
        File bucket = bucket(bucketName);
        File object = bucket == null ? null : new File(bucket, objectName);
        if (object == null || !object.isFile()) {
            throw new FileNotFoundException(bucketName + "/" + objectName);
        }
        return object;
    }

    public static boolean isObjectStoreBucket(String bucketName) {
        File bucket = bucket(bucketName);
        return bucket != null && bucket.isDirectory();
    }

    public static ObjectProperties getObjectProperties(String bucketName, String objectName) throws IOException {
        File object = object(bucketName, objectName);
        return new ObjectProperties(object.length(), object.lastModified(),
                URLConnection.guessContentTypeFromName(object.getName()));
    }

    public static InputStream getObjectAsInputStream(String bucketName, String objectName) throws IOException {
        return new FileInputStream(object(bucketName, objectName));
    }

    /** Reads the bytes from start to end, both inclusive. */
    public static InputStream getObjectAsInputStreamByRange(String bucketName, String objectName, long start, long end)
            throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(object(bucketName, objectName), "r")) {
            byte[] bytes = new byte[(int) (end - start + 1)];
            file.seek(start);
            file.readFully(bytes);
            return new ByteArrayInputStream(bytes);
        }
    }
}
