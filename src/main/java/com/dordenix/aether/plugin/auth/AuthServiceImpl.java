/*
 * Authenticates the app against a remote service over Volley, keeps the resulting account and
 * token, and renews the token on a timer. authenticate waits until onActivityCreated has recorded
 * the package name, version and a random device id. It then posts device info, a signed client
 * block, the requested service names and an optional identity to "/auth". Every reply goes through
 * handleAuthenticateResult. That method stores the token via onAuthenticated, registers the
 * client, or drops the saved uid and retries; otherwise it reports failure to the listeners. After
 * a success, refreshAuthentication runs every ten seconds on the main thread, and any failure
 * cancels that timer.
 */
package com.dordenix.aether.plugin.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.internal.HexConverter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the "auth" service plugin, and also acts as its own activity lifecycle callback,
 * which is how it obtains the application context.
 */
@AetherPlugin(id="auth", type=AetherPluginType.Service)
public class AuthServiceImpl extends ActivityLifecycleListener implements AuthService {
    private static final String LOG_TAG = "AetherSDK#Auth";
    private RequestQueue mRequestQueue;
    /**
     * Set only by the first onActivityCreated; reRegister and onAuthenticated dereference it, so
     * they assume an activity has already been created.
     */
    private WeakReference<Context> mAppContext;
    /**
     * Copied from the call only after a 200 or 201 reply, so renewals are signed with the last
     * credentials that worked.
     */
    private String mApiKey, mApiSecret;
    /**
     * Null until onActivityCreated runs; authenticate treats null as not ready, and the value is
     * sent as the device "id".
     */
    private String mAdvertisingID = null;
    /**
     * Package name and versionName, both mixed into the client signature; mVer stays null if the
     * package lookup fails.
     */
    private String mAppId, mVer;
    /**
     * May hold only a uid restored from preferences, with no token, until an authentication
     * succeeds.
     */
    private AetherAccount mAccount;
    /**
     * The single thread only times the renewals; the renewal itself is posted to mHandler and runs
     * on the main thread.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Non-null while renewal is scheduled; onAuthenticated uses null to tell a first login
     * (onAuthenticated) from a renewal (onAuthenticationRenewed).
     */
    private ScheduledFuture<?> mReauthTask;
    /**
     * A HashSet, so a listener registered twice is still notified once per event.
     */
    private Set<AuthService.Listener> mListeners = new HashSet<AuthService.Listener>();
    /**
     * Cleared by the first successful authentication; until then getAccount never starts the
     * renewal timer.
     */
    private boolean mFirstRun = true;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept without a trailing slash because paths such as "/auth" are appended directly.
     */
    private String endpointURL = "http://10.0.1.8:30080";


    /**
     * A null string, malformed JSON or an unknown idType all fall back to authenticating with no
     * explicit identity.
     */
    public void authenticate(final String apiKey, final String secret, final String[] services, String identityJson) {
        if (identityJson == null) {
            authenticate(apiKey, secret, services, (AetherIdentity) null);
        } else try {
            AetherIdentity ident = jsonToIdentity(new JSONObject(identityJson));
            authenticate(apiKey, secret, services, ident);
        } catch (Exception e) {
            e.printStackTrace();
            authenticate(apiKey, secret, services, (AetherIdentity) null);
        }
    }

    /**
     * Malformed JSON is reported to every listener as onLinkIdentityFailed with status 0 and
     * JSON_PARSE_ERROR, and no request is made.
     */
    public void linkIdentity(String identityJson) {
        try {
            AetherIdentity ident = jsonToIdentity(new JSONObject(identityJson));
            linkIdentity(ident);
        } catch (Exception e) {
            e.printStackTrace();
            for (AuthService.Listener listener : mListeners)
                listener.onLinkIdentityFailed(0, AuthErrorCodes.JSON_PARSE_ERROR, "", "Invalid identity.");
        }
    }

    /**
     * Maps idType to an identity: "uid" and "custom" need "id", "pw" needs "id" and "pw", "fb"
     * needs "id" and "token". A missing key or unknown type returns null; for example
     * {"idType":"pw","id":"a"} lacks "pw", getString throws, and the result is null.
     */
    private static AetherIdentity jsonToIdentity(JSONObject identityJSON) {
        try {
            String idType = identityJSON.getString("idType");
            switch (idType) {
                case "uid":
                    return new MasterIdentity(identityJSON.getString("id"));
                case "pw":
                    return new UserPwIdentity(identityJSON.getString("id"), identityJSON.getString("pw"));
                case "fb":
                    return new FacebookIdentity(identityJSON.getString("id"), identityJSON.getString("token"));
                case "custom":
                    return new CustomIdentity(identityJSON.getString("id"));
                default:
                    Log.w(LOG_TAG, "Unrecognized identity type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void authenticate(final String apiKey, final String secret, final String[] services,
                             final AetherIdentity identity) {
        // Before any activity has been created, the same call is reposted to the main looper every
        // 1000 ms, with no limit on the number of retries.
        if(mAdvertisingID == null) {
            Log.d(LOG_TAG, "AuthService is NOT READY. Rescheduling authentication attempt...");
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    Log.d(LOG_TAG, "Retrying authentication...");
                    authenticate(apiKey, secret, services, identity);
                }
            }, 1000);
        } else {
            JSONObject payload = new JSONObject();
            try {
                payload.put("di", buildDeviceInfo());
                payload.put("ci", buildClientInfo(apiKey, secret));
                JSONArray svcsArr = new JSONArray();
                // services must not be null; an empty array sends an empty "svc" list.
                for (String svc : services) svcsArr.put(svc);
                payload.put("svc", svcsArr);

                // With no explicit identity, a known account's uid is sent as a master identity;
                // an explicit identity takes precedence, and with neither no "id" key is sent.
                if (identity == null && mAccount != null)
                    payload.put("id", buildIdentityInfo(new MasterIdentity(mAccount.getUID())));
                if (identity != null)
                    payload.put("id", buildIdentityInfo(identity));
            } catch (JSONException e) {
                // A JSON failure is only logged; the request still goes out with whatever keys
                // were added.
                Log.e(LOG_TAG, "payload error", e);
            }

            // Both the success and error paths pass the original arguments on, so a registration
            // or re-registration can repeat this same call.
            AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL + "/auth", payload,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse response) {
                            handleAuthenticateResult(response.getStatusCode(), response.getJSONObject(),
                                    apiKey, secret, services, identity);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An HTTP error body is parsed so its "code" can drive registration; no
                    // response at all becomes status 0, which is reported as a connection error.
                    if (error != null && error.networkResponse != null) {
                        try {
                            JSONObject errorData = new JSONObject(
                                    new String(error.networkResponse.data, Charset.forName("UTF-8")));
                            handleAuthenticateResult(
                                    error.networkResponse.statusCode,
                                    errorData,
                                    apiKey, secret, services, identity);
                        } catch (JSONException e) {
                            //Unable to parse JSON Data
                            handleAuthenticateResult(error.networkResponse.statusCode, null,
                                    apiKey, secret, services, identity);
                        }
                    } else
                        handleAuthenticateResult(0, null, apiKey, secret, services, identity);
                }
            });
            // mRequestQueue must already have been supplied through setRequestQueue.
            mRequestQueue.add(request);
        }
    }

    @Override
    public void linkIdentity(final AetherIdentity linkedId) {
        // Linking needs an unexpired token; otherwise listeners get onAuthenticationFailed with
        // NOT_AUTHENTICATED rather than a link failure.
        if(mAccount == null || mAccount.getToken() == null || mAccount.getToken().isExpired()) {
            for (AuthService.Listener listener : mListeners)
                listener.onAuthenticationFailed(0, AuthErrorCodes.NOT_AUTHENTICATED, "", "Please login before linking identity.");
            return;
        }

        JSONObject payload = new JSONObject();
        JSONObject id_data = new JSONObject();
        try {
            // Only non-null fields are put into "data".
            if(linkedId.getId() != null)
                id_data.put("id", linkedId.getId());
            if(linkedId.getToken() != null)
                id_data.put("token", linkedId.getToken());
            // MASTER has no case here and is sent as "unknown".
            switch(linkedId.getType()){
                case USERPW:
                    payload.put("type", "pw");
                    break;
                case CUSTOM:
                    payload.put("type", "custom");
                    break;
                case FACEBOOK:
                    payload.put("type", "fb");
                    break;
                default:
                    payload.put("type", "unknown");
                    break;
            }
            payload.put("data", id_data);

            AetherRequest request = new AetherRequest(Request.Method.PUT, endpointURL + "/auth/link",
                    payload, new Response.Listener<AetherResponse>() {
                @Override
                public void onResponse(AetherResponse response) {
                    // On success the identity is added to the local account without reading the
                    // response body.
                    mAccount.addIdentity(linkedId);
                    for (AuthService.Listener listener : mListeners) {
                        listener.onLinkIdentity();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error body is re-parsed for each listener; missing "code", "refId" and
                    // "msg" default to 0 and empty strings.
                    for (AuthService.Listener listener : mListeners) {
                        if (error != null && error.networkResponse != null) {
                            try {
                                JSONObject errorData = new JSONObject(
                                        new String(error.networkResponse.data, Charset.forName("UTF-8")));
                                int errCode = errorData.optInt("code", 0);
                                String refId = errorData.optString("refId", "");
                                String msg = errorData.optString("msg", "");
                                listener.onLinkIdentityFailed(error.networkResponse.statusCode, errCode, refId, msg);

                            } catch (JSONException e) {
                                //Unable to parse JSON Data
                                listener.onLinkIdentityFailed(error.networkResponse.statusCode, AuthErrorCodes.JSON_PARSE_ERROR, "",
                                        "Error parsing error message");
                            }
                        } else
                            listener.onLinkIdentityFailed(0, AuthErrorCodes.NETWORK_ERROR, "", "Unknown Error");
                    }
                }
            });
            request.addHeader("Authorization", "Bearer " + mAccount.getToken().getJWT());
            mRequestQueue.add(request);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "payload error", e);
        }
    }
    @Override
    public AetherAccount getAccount() {
        // A missing or expired token starts renewal, but only after a first success; the stale or
        // null account is still returned unchanged.
        if (mAccount == null || mAccount.getToken() == null || mAccount.getToken().isExpired()) {
            if (!mFirstRun)
                startReauthTask();
        }

        return mAccount;
    }

    @Override
    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void clearListeners() {
        mListeners.clear();
    }

    @Override
    public void overrideEndpoint(String url) {
        endpointURL = url;
        if(endpointURL.endsWith("/"))
            endpointURL = endpointURL.substring(0, endpointURL.length() -1);
    }

    @Override
    public void registerPlugin(String id, Class<?> cls, Object svc) {
        // NO-OP
    }

    @Override
    public android.app.Application.ActivityLifecycleCallbacks getActivityListener() {
        return this;
    }

    @Override
    public void setRequestQueue(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
    }
    /// Application Lifecycle Methods ///

    @Override
    public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        if (mAppContext == null) {
            mAppContext = new WeakReference<Context>(activity.getApplicationContext());
            try {
                mAppId = activity.getPackageName();
                // If the lookup fails, mVer stays null and string concatenation puts "null" into
                // the signed text.
                mVer = activity.getPackageManager().getPackageInfo(mAppId, PackageManager.GET_META_DATA).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Error reading package version", e);
            }
            final String k_aetherSignifier = "aether";
            final String k_uid = "aether-uid";

            // A saved uid becomes an account without a token; if no uid is saved, mAccount is
            // null.
            SharedPreferences prefs = activity.getSharedPreferences(k_aetherSignifier, Context.MODE_PRIVATE);
            if (prefs.contains(k_uid)) {
                AetherAccount acct = new AetherAccount();
                acct.setUID(prefs.getString(k_uid, null));
                mAccount = acct;
            } else {
                mAccount = null;
            }

            // The id is freshly random on each initialisation; once it is set, pending
            // authenticate retries proceed.
            mAdvertisingID = "NTRK#" + UUID.randomUUID().toString();
        }
    }

    /// Internal Methods ///

    private void handleAuthenticateResult(int status, JSONObject response, String apiKey, String secret,
                                          String[] services, AetherIdentity identity) {
        // Routing: 0 is a connection failure; 200 and 201 succeed; 401 with CLIENT_NOTFOUND
        // registers and retries; 401 with ACCOUNT_NOTFOUND forgets the uid and retries; everything
        // else fails. For example, 401 with {"code": CLIENT_NOTFOUND} leads to POST "/auth/reg",
        // and a 201 from that calls authenticate again.
        if (status == 0) {
            onAuthenticationFailed(status, null);
        } else try {
            if (status == 201 || status == 200) {
                mApiKey = apiKey;
                mApiSecret = secret;
                mFirstRun = false;
                onAuthenticated(status, response);
            } else if (status == 401) {
                if (response != null && response.has("code")) {
                    long errcode = response.getLong("code");
                    if (errcode == AuthErrorCodes.CLIENT_NOTFOUND) {
                        autoRegister(apiKey, secret, services, identity);
                    } else if (errcode == AuthErrorCodes.ACCOUNT_NOTFOUND) {
                        reRegister(apiKey, secret, services, identity);
                    } else {
                        onAuthenticationFailed(status, response);
                    }
                } else {
                    onAuthenticationFailed(status, response);
                }
            } else {
                onAuthenticationFailed(status, response);
            }
        } catch (Exception e) {
            // An exception here, such as a non-numeric "code", is only logged, and no listener is
            // told.
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Removing the stored uid and clearing mAccount means the retry sends no master identity
     * unless the caller supplied one.
     */
    private void reRegister(final String apiKey, final String secret, final String[] services,
                            final AetherIdentity identity) {
        final String k_uid = "aether-uid";
        SharedPreferences prefs = mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE);
        if (prefs.contains(k_uid))
            prefs.edit().remove(k_uid).apply();
        mAccount = null;
        this.authenticate(apiKey, secret, services, identity);
    }

    private void autoRegister(final String apiKey, final String secret, final String[] services,
                              final AetherIdentity identity) {
        // Registration sends only the signed client block; a 201 reply repeats the full
        // authentication, and any other status fails.
        JSONObject payload = buildClientInfo(apiKey, secret);
        AetherRequest request = new AetherRequest(Request.Method.POST, endpointURL + "/auth/reg", payload,
                new Response.Listener<AetherResponse>() {
                    @Override
                    public void onResponse(AetherResponse response) {
                        if (response.getStatusCode() == 201)
                            authenticate(apiKey, secret, services, identity);
                        else
                            onAuthenticationFailed(response.getStatusCode(), response.getJSONObject());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    try {
                        JSONObject errorData = new JSONObject(
                                new String(error.networkResponse.data, Charset.forName("UTF-8")));
                        onAuthenticationFailed(error.networkResponse.statusCode, errorData);
                    } catch (JSONException e) {
                        //Unable to parse JSON Data
                        onAuthenticationFailed(0, null);
                    }
                } else
                    onAuthenticationFailed(0, null);
            }
        });
        mRequestQueue.add(request);
    }

    /**
     * Called by the timer. With no account or token, it stops the timer. With an expired token, it
     * stops the timer and runs a full authenticate with the stored credentials. With a valid token
     * where shouldReauth is false, it does nothing. Otherwise it sends a PUT "/auth" renewal.
     */
    private void refreshAuthentication() {
        try {
            AetherServiceInfo[] svcs = new AetherServiceInfo[0];
            if (mAccount != null && mAccount.getToken() != null)
                svcs = mAccount.getToken().getServices();
            final List<String> svcNames = new ArrayList<String>();
            for (AetherServiceInfo svcInfo : svcs)
                svcNames.add(svcInfo.getName());

            if (mAccount != null && mAccount.getToken() != null) {
                if (!mAccount.getToken().isExpired()) {
                    if (!mAccount.getToken().shouldReauth())
                        return;
                } else {
                    // Clearing the task before authenticate lets the resulting onAuthenticated
                    // start a new timer and report onAuthenticated instead of a renewal.
                    mReauthTask.cancel(false);
                    mReauthTask = null;
                    authenticate(mApiKey, mApiSecret, svcNames.toArray(new String[svcNames.size()]), (AetherIdentity) null);
                    return;
                }
            } else {
                mReauthTask.cancel(false);
                mReauthTask = null;
                return;
            }

            // The renewal payload has no "id"; the account is identified by the token in the
            // Authorization header.
            JSONObject payload = new JSONObject();
            JSONArray svcsJS = new JSONArray(svcNames);
            payload.put("di", buildDeviceInfo());
            payload.put("ci", buildClientInfo(mApiKey, mApiSecret));
            payload.put("svc", svcsJS);
            AetherRequest request = new AetherRequest(Request.Method.PUT, endpointURL + "/auth",
                    payload, new Response.Listener<AetherResponse>() {
                @Override
                public void onResponse(AetherResponse response) {
                    // Reuses the login path; because mReauthTask is still set, listeners get
                    // onAuthenticationRenewed.
                    handleAuthenticateResult(
                            response.getStatusCode(),
                            response.getJSONObject(),
                            mApiKey, mApiSecret, svcNames.toArray(new String[svcNames.size()]), null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null && error.networkResponse != null) {
                        // Renewal errors discard the body, so listeners see code 0 and empty refId
                        // and msg.
                        onAuthenticationFailed(error.networkResponse.statusCode, null);
                    } else
                        onAuthenticationFailed(0, null);
                }
            });
            request.addHeader("Authorization", "bearer " + mAccount.getToken().getJWT());
            mRequestQueue.add(request);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Error", e);
        }
    }

    private void startReauthTask() {
        // The null check stops repeated getAccount calls from stacking timers; the first run is
        // after 10 s, then every 10 s.
        if(mReauthTask == null)
            mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Hands the work to the main-looper handler, so account state is touched on
                    // the main thread rather than the scheduler thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshAuthentication();
                        }
                    });
                }
            }, 10, 10, TimeUnit.SECONDS);
    }

    private void onAuthenticationFailed(int status, JSONObject data) {
        // Any failure stops renewal, so renewal only restarts after a later success or a
        // getAccount call.
        if (mReauthTask != null && !mReauthTask.isCancelled()) {
            mReauthTask.cancel(false);
            mReauthTask = null;
        }

        // Status 0 is always NETWORK_ERROR; otherwise the body's fields are read with defaults of
        // 0 and "", and wrongly typed fields are ignored.
        if (status == 0) {
            for (AuthService.Listener listener : mListeners) {
                listener.onAuthenticationFailed(status, AuthErrorCodes.NETWORK_ERROR, "", "Connection Error.");
            }
        } else {
            String refId = "";
            long code = 0;
            String msg = "";
            if (data != null && data.has("refId"))
                try {
                    refId = data.getString("refId");
                } catch (JSONException e) {
                }
            if (data != null && data.has("code"))
                try {
                    code = data.getLong("code");
                } catch (JSONException e) {
                }
            if (data != null && data.has("msg"))
                try {
                    msg = data.getString("msg");
                } catch (JSONException e) {
                }

            for (AuthService.Listener listener : mListeners) {
                listener.onAuthenticationFailed(status, code, refId, msg);
            }
        }
    }

    private void onAuthenticated(int status, JSONObject payload) {
        try {
            // A reply without "tk" is ignored: no listener is called and no timer is started.
            if (payload != null && payload.has("tk")) {
                AetherToken token = AetherToken.fromJWT(payload.getString("tk"));
                // An unreadable token is reported as PROTOCOL_ERROR with the original HTTP status.
                if (token == null) {
                    final JSONObject errorObj = new JSONObject();
                    errorObj.put("status", status);
                    errorObj.put("code", AuthErrorCodes.PROTOCOL_ERROR);
                    errorObj.put("msg", "Expected UserToken. Got: " + payload.getString("tk"));
                    onAuthenticationFailed(status, errorObj);
                } else {
                    // A 201 reply, a missing account or a different uid creates a new account and
                    // saves the uid under "aether-uid". The same uid on a 200 reply only swaps the
                    // token, which keeps identities added by linkIdentity.
                    if (status == 201 || mAccount == null || !token.getUID().equals(mAccount.getUID())) {
                        mAccount = new AetherAccount();
                        mAccount.setUID(token.getUID());
                        mAccount.setToken(token);

                        final String k_uid = "aether-uid";
                        mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE).edit()
                                .remove(k_uid)
                                .putString(k_uid, mAccount.getUID())
                                .apply();
                    } else {
                        mAccount.setToken(token);
                    }

                    if (mReauthTask == null) {
                        // Uses the same 10-second schedule as startReauthTask; creating it here
                        // marks this as a first login.
                        mReauthTask = mScheduler.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshAuthentication();
                                    }
                                });
                            }
                        }, 10, 10, TimeUnit.SECONDS);
                        for (AuthService.Listener listener : mListeners)
                            listener.onAuthenticated(mAccount);
                    } else {
                        for (AuthService.Listener listener : mListeners)
                            listener.onAuthenticationRenewed(mAccount);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Error", e);
        }
    }

    /**
     * The wire format differs from jsonToIdentity: CUSTOM is sent as "svc" with no id, and a
     * USERPW token is sent as "pw".
     */
    private JSONObject buildIdentityInfo(AetherIdentity identity) {
        final String k_type = "type", k_id = "id", k_pw = "pw", k_tk = "token";
        JSONObject payload = new JSONObject();
        try {
            switch (identity.getType()) {
                case MASTER:
                    payload.put(k_type, "uid");
                    payload.put(k_id, identity.getId());
                    break;
                case USERPW:
                    payload.put(k_type, "pw");
                    payload.put(k_id, identity.getId());
                    payload.put(k_pw, identity.getToken());
                    break;
                case CUSTOM:
                    payload.put(k_type, "svc");
                    Log.w(LOG_TAG, "Service Specific Identities are not yet implemented.");
                    break;
                case FACEBOOK:
                    payload.put(k_type, "fb");
                    payload.put(k_id, identity.getId());
                    payload.put(k_tk, identity.getToken());
                    break;
                default:
                    Log.w(LOG_TAG, "Service type not recognized.");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "buildIdentityInfo() error", e);
        }
        return payload;
    }

    private JSONObject buildDeviceInfo() {
        JSONObject di = new JSONObject();
        try {
            di.put("model", android.os.Build.MODEL);
            // For example, SDK_INT 30 gives "Android OS API-30".
            di.put("os", "Android OS API-" + android.os.Build.VERSION.SDK_INT);
            // The id is omitted while mAdvertisingID is null, but authenticate only builds a
            // payload after it is set.
            if (mAdvertisingID != null)
                di.put("id", mAdvertisingID);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "buildDeviceInfo() error", e);
        }
        return di;
    }

    /**
     * The signature is an HMAC-SHA1, keyed by the secret's bytes, over apiKey + appId + version +
     * salt. The salt is new on every call, so no two requests carry the same signature. If the
     * crypto setup fails, the block is returned without any keys.
     */
    private JSONObject buildClientInfo(String apiKey, String secret) {
        String salt = shortUUID();
        String toSign = apiKey + mAppId + mVer + salt;
        JSONObject ci = new JSONObject();
        try {
            final String HmacSHA1 = "HmacSHA1";
            Mac hmacSha1 = Mac.getInstance(HmacSHA1);
            SecretKeySpec ks = new SecretKeySpec(secret.getBytes(), HmacSHA1);
            hmacSha1.init(ks);
            hmacSha1.update(toSign.getBytes());
            byte[] hmacBytes = hmacSha1.doFinal();

            // SHA-1 gives 20 bytes, which become 40 lower-case hex characters.
            String sig = HexConverter.bytesToHex(hmacBytes).toLowerCase();
            ci.put("apiKey", apiKey);
            ci.put("sig", sig);
            ci.put("sdk", AetherSDK.VERSION);
            ci.put("s", salt);
            ci.put("v", mVer);
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "Can't find HmacSHA1 algorithm on this platform. " +
                    "Aether platform requires this to function.", e);
        } catch (InvalidKeyException e) {
            Log.e(LOG_TAG, "Invalid secret key.", e);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON error", e);
        }
        return ci;
    }

    /**
     * 16 bytes become 24 Base64 characters ending in "=="; stripping "=" leaves 22, and '+' and
     * '/' become '.' and ':'.
     */
    private String shortUUID() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
                .replace('+', '.').replace('/', ':').replace("=", "");
    }
}
