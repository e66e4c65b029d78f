// Stand-in for the Aether backend (auth, mediation, telemetry), which can't be had here: one small
// HTTP server on 127.0.0.1, started in-process, speaking the protocol the client code fixes. Its
// apps, providers and placements come from stubs/backend.json; it logs each telemetry event.
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer implements HttpHandler {
    private final HttpServer mServer;
    private final JSONObject mData;
    private final Set<String> mApps = new HashSet<>();
    /** uid to the identities linked to it, each {type, id, secret}. */
    private final Map<String, List<JSONObject>> mAccounts = new HashMap<>();
    /** token (the whole JWT, as the client sends it) to uid, and to its expiry. */
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, Long> mExpiries = new HashMap<>();
    private long mTokenLifetimeSeconds = 3600;
    private boolean mFailProviders = false;

    /** Every request as "METHOD path" (and " key" for mediation), every telemetry body, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> telemetry = Collections.synchronizedList(new ArrayList<>());

    public BackendServer(String dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray apps = mData.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) mApps.add(apps.getString(i));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void setTokenLifetime(long seconds) {
        mTokenLifetimeSeconds = seconds;
    }

    /** While set, the provider list answers 503. */
    public synchronized void setFailProviders(boolean fail) {
        mFailProviders = fail;
    }

    public synchronized boolean hasAccount(String uid) {
        return mAccounts.containsKey(uid);
    }

    public synchronized int count(String request) {
        int n = 0;
        for (String r : requests) if (r.equals(request)) n++;
        return n;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status;
        Object body;
        synchronized (this) {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            try {
                JSONObject req = new JSONObject(read(ex.getRequestBody()));
                requests.add(req.has("key") ? route + " " + req.getString("key") : route);
                String uid = mSessions.get(bearer(ex));
                Object[] answer;
                if (route.equals("POST /auth")) answer = signIn(req);
                else if (route.equals("POST /auth/reg")) answer = register(req);
                else if (uid == null || mExpiries.get(bearer(ex)) < System.currentTimeMillis())
                    answer = error(401, 200008, "Invalid or expired token.");
                else if (route.equals("PUT /auth")) answer = new Object[]{200, token(uid)};
                else if (route.equals("PUT /auth/link")) answer = link(uid, req);
                else if (route.equals("POST /mediation")) answer = mediation(req.getString("key"));
                else if (route.equals("POST /telemetry")) {
                    System.out.println("[backend] telemetry " + req);
                    telemetry.add(req);
                    answer = new Object[]{200, new JSONObject()};
                } else answer = error(404, 0, "No such route.");
                status = (Integer) answer[0];
                body = answer[1];
            } catch (JSONException e) {
                status = 400;
                body = error(400, 100001, "Bad request: " + e.getMessage())[1];
            }
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object[] signIn(JSONObject req) throws JSONException {
        if (!mApps.contains(req.getJSONObject("ci").optString("apiKey")))
            return error(401, 200004, "Client not registered.");
        JSONObject id = req.optJSONObject("id");
        String type = id == null ? "svc" : id.getString("type");
        if (type.equals("uid")) {
            String uid = id.getString("id");
            return mAccounts.containsKey(uid) ? new Object[]{200, token(uid)} : error(401, 200007, "Account not found.");
        }
        if (!type.equals("svc")) {
            String secret = type.equals("pw") ? id.optString("pw") : id.optString("token");
            for (Map.Entry<String, List<JSONObject>> account : mAccounts.entrySet()) {
                for (JSONObject known : account.getValue()) {
                    if (known.getString("type").equals(type) && known.getString("id").equals(id.getString("id"))) {
                        if (type.equals("pw") && !known.getString("secret").equals(secret))
                            return error(401, 200008, "Wrong password.");
                        return new Object[]{200, token(account.getKey())};
                    }
                }
            }
        }
        String uid = UUID.randomUUID().toString();
        List<JSONObject> ids = new ArrayList<>();
        if (!type.equals("svc")) ids.add(identity(type, id.getString("id"), type.equals("pw") ? id.optString("pw") : id.optString("token")));
        mAccounts.put(uid, ids);
        return new Object[]{201, token(uid)};
    }

    private Object[] register(JSONObject clientInfo) throws JSONException {
        if (!mApps.add(clientInfo.getString("apiKey"))) return error(409, 200003, "Client exists.");
        return new Object[]{201, new JSONObject()};
    }

    private Object[] link(String uid, JSONObject req) throws JSONException {
        String type = req.getString("type");
        JSONObject data = req.getJSONObject("data");
        for (Map.Entry<String, List<JSONObject>> account : mAccounts.entrySet()) {
            for (JSONObject known : account.getValue()) {
                if (known.getString("type").equals(type) && known.getString("id").equals(data.getString("id"))
                        && !account.getKey().equals(uid))
                    return error(409, 200003, "Identity is linked to another account.");
            }
        }
        mAccounts.get(uid).add(identity(type, data.getString("id"), data.optString("token")));
        return new Object[]{200, new JSONObject()};
    }

    private Object[] mediation(String key) throws JSONException {
        if (key.equals("providers"))
            return mFailProviders ? error(503, 2, "Mediation unavailable.") : new Object[]{200, mData.getJSONArray("providers")};
        JSONObject placements = mData.getJSONObject("placements");
        if (!placements.has(key)) return error(404, 4, "Unknown placement " + key + ".");
        return new Object[]{200, placements.getJSONArray(key)};
    }

    /** A JWT-shaped token: its middle part is standard Base64 of {uid, tk, exp, svc}. */
    private JSONObject token(String uid) throws JSONException {
        String tk = UUID.randomUUID().toString();
        long exp = System.currentTimeMillis() + mTokenLifetimeSeconds * 1000;
        JSONArray svc = new JSONArray()
                .put(new JSONObject().put("svc", "mediation").put("uid", uid).put("url", getUrl() + "/"))
                .put(new JSONObject().put("svc", "telemetry").put("uid", uid).put("url", getUrl() + "/telemetry"));
        JSONObject claims = new JSONObject().put("uid", uid).put("tk", tk).put("exp", exp / 1000).put("svc", svc.toString());
        String jwt = encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + "." + encode(tk);
        mSessions.put(jwt, uid);
        mExpiries.put(jwt, exp);
        return new JSONObject().put("tk", jwt);
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static JSONObject identity(String type, String id, String secret) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("secret", secret);
    }

    private static Object[] error(int status, long code, String msg) {
        try {
            return new Object[]{status, new JSONObject().put("code", code).put("refId", UUID.randomUUID().toString()).put("msg", msg)};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.toLowerCase().startsWith("bearer ") ? auth.substring(7) : "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        String s = buf.toString("UTF-8");
        return s.isEmpty() ? "{}" : s;
    }
}
