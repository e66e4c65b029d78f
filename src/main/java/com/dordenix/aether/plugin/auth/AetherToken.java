/*
 * Turns a JWT into a session token with the payload's uid, tk, exp and svc claims, plus expiry
 * checks. fromJWT returns null when the payload JSON is malformed or a required claim is missing.
 * A string without exactly three dot-separated parts throws IllegalArgumentException instead.
 */
package com.dordenix.aether.plugin.auth;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AetherToken {

    private static final String LOG_TAG = "Aether";

    private final String mUID;
    private final String mToken;
    private final Date mExpires;
    private final List<AetherServiceInfo> mServices;
    private final String mJWT;

    public AetherToken(String uid, String tk, Date expires, ArrayList<AetherServiceInfo> services, String jwt)
    {
        mUID = uid;
        mToken = tk;
        mExpires = expires;
        mServices = services;
        mJWT = jwt;
    }

    public static AetherToken fromJWT(String jwt)
    {
        AetherToken token = null;

        try {
            JSONObject obj = decodeJWT(jwt);
            // exp is in seconds, and multiplying by 1000 gives the milliseconds that Date expects.
            Date exp = new Date(obj.getLong("exp") * 1000L);
            // The svc claim is a JSON array stored as a string, so it is parsed a second time.
            String svc = obj.getString("svc");

            JSONArray elements = new JSONArray(svc);
            ArrayList<AetherServiceInfo> services = new ArrayList<AetherServiceInfo>();
            for (int i = 0; i < elements.length(); i++) {
                JSONObject o = elements.getJSONObject(i);
                // Entries that lack any of svc, uid or url are skipped without an error.
                if (o.has("svc") && o.has("uid") && o.has("url")) {
                    services.add(new AetherServiceInfo(o.getString("uid"), o.getString("svc"), o.getString("url")));
                }
            }

            token = new AetherToken(obj.getString("uid"), obj.getString("tk"), exp, services, jwt);
        }
        catch (JSONException e) {
            Log.e(LOG_TAG, "Error decoding JWT", e);
        }

        return token;
    }

    public String getUID()
    {
        return mUID;
    }

    public String getToken()
    {
        return mToken;
    }

    public Date getExpiry()
    {
        return mExpires;
    }

    public String getJWT()
    {
        return mJWT;
    }

    /**
     * Copies the list into a new array, which is empty when there are no services.
     */
    public AetherServiceInfo[] getServices() {
        AetherServiceInfo[] svc = new AetherServiceInfo[0];
        return mServices.toArray(svc);
    }

    public boolean isExpired() {
        Date now = new Date();
        return now.after(mExpires);
    }

    /**
     * Turns true 30 seconds before expiry, leaving time to renew. For example, 20 s before expiry
     * shouldReauth is true while isExpired is still false.
     */
    public boolean shouldReauth() {
        Date now = new Date();
        now.setTime(now.getTime() + 30000);
        return now.after(mExpires);
    }

    private static JSONObject decodeJWT(String jwt) throws JSONException
    {
        // The regex escapes the dot to split header, payload and signature.
        String[] split = jwt.split("\\.");
        if (split.length != 3) {
            throw new IllegalArgumentException("Invalid session token format");
        }

        // Pad the string to make it a multiple of 4.
        String payload = split[1];
        // Base64url drops padding. A length-10 payload has 10 % 4 = 2, so two "=" are added to
        // reach 12.
        while (payload.length() % 4 > 0) {
            payload += "=";
        }

        // Base64.DEFAULT is the standard alphabet; the URL-safe "-" and "_" that JWTs use are
        // mapped onto it first.
        byte[] decoded = Base64.decode(payload.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
        String decodedStr = new String(decoded, Charset.forName("UTF-8"));
        return new JSONObject(decodedStr);
    }
}
