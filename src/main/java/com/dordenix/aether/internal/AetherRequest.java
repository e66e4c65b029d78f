/*
 * Wraps a JSON payload as a Volley request whose body is sent as UTF-8 JSON and whose reply
 * becomes an AetherResponse. The constructors turn the payload into text once, getBody encodes
 * that text, and getHeaders hands Volley the map built by addHeader. parseNetworkResponse decodes
 * the reply body with the charset from its headers, tries the JSON forms in turn and attaches any
 * user data set by setUserData. deliverResponse then passes the result to the listener.
 */
package com.dordenix.aether.internal;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherRequest extends Request<AetherResponse> {

    private final static String LOG_TAG = "aether";

    /**
     * Headers added before the request is dispatched are sent, because getHeaders returns this
     * same map.
     */
    private Map<String, String> mHeaders = new HashMap<>();
    private Response.Listener<AetherResponse> mResponseListener;
    private String mRequestBody;
    /**
     * Attached as the same object to every parsed response, whatever the body shape; stays null
     * unless setUserData is called.
     */
    private JSONObject mUserData = null;

    public AetherRequest(int method, String url, JSONArray payload, Response.Listener<AetherResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // The payload becomes text here, so later changes to the JSONArray are not sent.
        mRequestBody = payload.toString();
        mResponseListener = listener;
    }

    public AetherRequest(int method, String url, JSONObject payload, Response.Listener<AetherResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mRequestBody = payload.toString();
        mResponseListener = listener;
    }

    /**
     * A second call with the same key replaces the earlier value, so each header name carries one
     * value.
     */
    public void addHeader(String k, String v) {
        if(mHeaders.containsKey(k)) {
            mHeaders.remove(k);
        }
        mHeaders.put(k, v);
    }

    public void setUserData(JSONObject userData) {
        mUserData = userData;
    }

    @Override
    protected Response<AetherResponse> parseNetworkResponse(NetworkResponse response) {
        Response responseObj = null;
        try{
            // Bytes are decoded with the charset named by the response headers; a charset name
            // Java cannot resolve throws UnsupportedEncodingException, which becomes an error
            // response below.
            String bodyStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsObject;

            // Try an object first, then an array; anything else yields an empty object.
            try {
                jsObject = new JSONObject(bodyStr);
                AetherResponse r =  new AetherResponse(response.statusCode, response.headers, jsObject);

                if(mUserData != null) {
                    r.setUserData(mUserData);
                }

                // The cache entry parsed from the response headers lets Volley cache the reply
                // whatever the body shape.
                responseObj = Response.success(r, HttpHeaderParser.parseCacheHeaders(response));
            }catch(JSONException e) {
                JSONArray jsArr;
                try {
                    jsArr = new JSONArray(bodyStr);
                    AetherResponse r = new AetherResponse(response.statusCode, response.headers, jsArr);

                    if (mUserData != null) {
                        r.setUserData(mUserData);
                    }

                    responseObj = Response.success(r, HttpHeaderParser.parseCacheHeaders(response));
                }catch(JSONException e1) {
                    // A body that is neither, such as plain text or HTML, still succeeds, keeping
                    // the HTTP status and headers.
                    AetherResponse r = new AetherResponse(response.statusCode, response.headers, new JSONObject());
                    if(mUserData != null) {
                        r.setUserData(mUserData);
                    }

                    responseObj = Response.success(r, HttpHeaderParser.parseCacheHeaders(response));
                }
            }
        } catch (UnsupportedEncodingException e) {
            responseObj =  Response.error(new VolleyError(e));
        }

        return responseObj;
    }

    @Override
    protected void deliverResponse(AetherResponse response) {
        // With no listener the parsed response is dropped without notice.
        if(mResponseListener != null) {
            mResponseListener.onResponse(response);
        }
    }


    @Override
    public byte[] getBody(){
        byte[] body = null;

        try{
            if(mRequestBody != null) {
                // The content type declared below names utf-8, matching this encoding.
                body = mRequestBody.getBytes(Charset.forName("UTF-8"));
            }
        }catch(UnsupportedCharsetException e) {
            Log.e(LOG_TAG, "Unsupported charset.", e);
        }
        return body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }
}
