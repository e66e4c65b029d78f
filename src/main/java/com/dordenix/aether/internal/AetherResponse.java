/*
 * Holds one parsed HTTP reply: the status code, the header map as given, and a body that is either
 * a JSON object or a JSON array, plus optional user data attached by AetherRequest. Each
 * constructor sets one body field and leaves the other null, so callers check both getters.
 */
package com.dordenix.aether.internal;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AetherResponse {
    final int mStatusCode;
    final JSONObject mResponseObj;
    final JSONArray  mResponseArr;
    final Map<String, String> mResponseHeaders;

    /**
     * Null until setUserData is called.
     */
    JSONObject mUserData = null;

    public AetherResponse(int statusCode, Map<String,String> headers, JSONArray arr) {
        mStatusCode = statusCode;
        mResponseHeaders = headers;
        mResponseObj = null;
        mResponseArr = arr;
    }

    public AetherResponse(int statusCode, Map<String,String> headers, JSONObject obj) {
        mStatusCode = statusCode;
        mResponseHeaders = headers;
        mResponseObj = obj;
        mResponseArr = null;
    }

    public void setUserData(JSONObject userData) {
        mUserData = userData;
    }

    public JSONObject getUserData() {
        return mUserData;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public JSONObject getJSONObject() {
        return mResponseObj;
    }

    public JSONArray getJSONArray() {
        return mResponseArr;
    }
}
