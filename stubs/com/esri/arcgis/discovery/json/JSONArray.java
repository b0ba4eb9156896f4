/*
 * Stand-in for the host server's JSON array: org.json's JSONArray does the work.
 */
package com.esri.arcgis.discovery.json;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super(source);
    }
}
