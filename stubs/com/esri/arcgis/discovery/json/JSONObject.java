/*
 * Stand-in for the host server's JSON object: org.json's JSONObject does the work. It adds only
 * what the framework calls and org.json lacks or types differently.
 */
package com.esri.arcgis.discovery.json;

import java.io.Writer;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    @Override
    public JSONObject optJSONObject(String key) {
        Object value = opt(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (!(value instanceof org.json.JSONObject)) {
            return null;
        }
        // a nested object parsed from text is org.json's own type
        JSONObject json = new JSONObject(value.toString());
        put(key, json);
        return json;
    }

    @Override
    public JSONObject getJSONObject(String key) {
        JSONObject json = optJSONObject(key);
        if (json == null) {
            throw new org.json.JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
        }
        return json;
    }

    @Override
    public JSONArray optJSONArray(String key) {
        Object value = opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (!(value instanceof org.json.JSONArray)) {
            return null;
        }
        JSONArray array = new JSONArray(value.toString());
        put(key, array);
        return array;
    }

    public Writer write(Writer writer, int indentFactor) {
        return write(writer, indentFactor, 0);
    }
}
