/*
 * Exercises AuthService sign-in, renewal and identity linking against the backend a Game starts,
 * by counting the requests the backend received, reading the account that reaches listeners, and
 * checking the UID stored under "aether-uid" in the "aether" preferences. Game.start(backend)
 * restarts the SDK against the same backend, so one test can act first as a new install and then
 * as a returning one. Failures reach listeners as lines of HTTP status, error code, a 36-character
 * id and a message, separated by "|".
 */
package com.dordenix.aether.plugin.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import testing.Events;
import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    private Game game;

    @After
    public void tearDown() {
        // game stays null in tests that never start one, such as the token parsing test.
        if (game != null) game.stop();
    }

    /**
     * The same preferences file and key the service persists the UID in, read back to check what a
     * later start will use.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aether", Context.MODE_PRIVATE);
    }

    /**
     * Waits for the first failure line and returns the whole of it, so that callers can compare
     * every field.
     */
    private static String failure(Events events) {
        Game.waitFor(() -> !events.startingWith("onAuthenticationFailed").isEmpty());
        return events.startingWith("onAuthenticationFailed").get(0);
    }

    @Test
    public void newInstallRegistersTheClientAndKeepsTheUid() throws Exception {
        game = Game.start();
        // With no identity and no stored UID, the service registers a new client with exactly one
        // POST /auth/reg.
        game.auth.authenticate("new-game-key", "secret", Game.SERVICES, (AetherIdentity) null);
        Game.waitFor(() -> game.events.has("onAuthenticated"));

        assertEquals(1, game.backend.count("POST /auth/reg"));
        AetherAccount account = game.events.account;
        assertTrue(game.backend.hasAccount(account.getUID()));
        assertEquals(account.getUID(), account.getToken().getUID());
        assertTrue(account.isLoggedIn());
        // The new UID is persisted, which is what lets the next start sign in as the same account.
        assertEquals(account.getUID(), prefs().getString("aether-uid", null));
    }

    @Test
    public void returningInstallSignsInAsItsStoredUid() throws Exception {
        game = Game.start();
        game.signIn();
        String uid = game.events.account.getUID();

        // A new SDK start on the same backend signs in with the stored UID and makes no second
        // registration.
        game = Game.start(game.backend);
        game.signIn();
        assertEquals(uid, game.events.account.getUID());
        assertEquals(0, game.backend.count("POST /auth/reg"));
    }

    @Test
    public void storedUidTheBackendDoesNotKnowIsDroppedForANewAccount() throws Exception {
        // A UID unknown to the backend is planted before start; sign-in must drop it, register a
        // fresh account and store the new UID in its place.
        prefs().edit().putString("aether-uid", "ghost").commit();
        game = Game.start();
        game.signIn();

        String uid = game.events.account.getUID();
        assertNotEquals("ghost", uid);
        assertTrue(game.backend.hasAccount(uid));
        assertEquals(uid, prefs().getString("aether-uid", null));
    }

    @Test
    public void identitiesSignInToTheirOwnAccounts() throws Exception {
        game = Game.start();
        game.signIn(new UserPwIdentity("ann", "pw1"));
        String ann = game.events.account.getUID();
        game = Game.start(game.backend);
        game.signIn(new FacebookIdentity("fb-7", "fb-token"));
        String fb = game.events.account.getUID();
        assertNotEquals(ann, fb);

        // Each new process signs in with the JSON that a Unity game hands over.
        String[] json = {"{\"idType\":\"pw\",\"id\":\"ann\",\"pw\":\"pw1\"}",
                "{\"idType\":\"fb\",\"id\":\"fb-7\",\"token\":\"t2\"}",
                "{\"idType\":\"uid\",\"id\":\"" + ann + "\"}"};
        // The password JSON and the UID JSON both lead back to ann, and the facebook JSON leads to
        // fb even though its token differs from the first sign-in.
        String[] expected = {ann, fb, ann};
        for (int i = 0; i < json.length; i++) {
            // Each round restarts the SDK on the same backend and signs in through the overload
            // that takes identity JSON.
            game = Game.start(game.backend);
            game.auth.authenticate(Game.API_KEY, "s", Game.SERVICES, json[i]);
            Game.waitFor(() -> game.events.has("onAuthenticated"));
            assertEquals(expected[i], game.events.account.getUID());
        }
    }

    @Test
    public void errorAnswersAndNoServerReachFailure() throws Exception {
        game = Game.start();
        game.signIn(new UserPwIdentity("ann", "pw1"));

        game = Game.start(game.backend);
        // A wrong password is answered with 401 and code 200008, followed by the id and the
        // backend's message.
        game.auth.authenticate(Game.API_KEY, "s", Game.SERVICES, new UserPwIdentity("ann", "wrong"));
        assertTrue(failure(game.events).matches("onAuthenticationFailed 401\\|200008\\|[0-9a-f-]{36}\\|Wrong password\\."));

        game = Game.start(game.backend);
        // Nothing answers on port 1 of localhost, so the connection error reaches listeners as
        // status 0, code 1000003, an empty id and "Connection Error.".
        game.auth.overrideEndpoint("http://127.0.0.1:1/");
        game.auth.authenticate(Game.API_KEY, "s", Game.SERVICES, (AetherIdentity) null);
        assertEquals("onAuthenticationFailed 0|1000003||Connection Error.", failure(game.events));

        // A gateway's 401, whose body is no JSON.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The gateway answers every path with 401 and a plain-text body; with no JSON to read, the
        // failure carries 401, code 0, an empty id and an empty message.
        gate.createContext("/", ex -> {
            // The request body is read in full before the answer is sent.
            ex.getRequestBody().readAllBytes();
            byte[] body = "Unauthorized".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gate.start();
        try {
            game = Game.start(game.backend);
            game.auth.overrideEndpoint("http://127.0.0.1:" + gate.getAddress().getPort());
            game.auth.authenticate(Game.API_KEY, "s", Game.SERVICES, (AetherIdentity) null);
            assertEquals("onAuthenticationFailed 401|0||", failure(game.events));
        } finally {
            gate.stop(0);
        }
    }

    @Test
    public void tokensInEitherBase64AlphabetAreRead() throws Exception {
        // Runs of "~" and "?" encode to "-" and "_" in the URL-safe alphabet, "+" and "/" in the other.
        byte[] claims = new JSONObject().put("uid", "~~~~~?????").put("tk", "t").put("exp", 4102444800L)
                .put("svc", "[]").toString().getBytes(StandardCharsets.UTF_8);
        // The same claims are encoded in both alphabets; the header and signature are single
        // letters, so the result depends only on the claims segment.
        String urlSafe = Base64.encodeToString(claims, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String standard = Base64.encodeToString(claims, Base64.NO_WRAP);
        // Guards that the URL-safe text really holds "-" and "_"; without them both forms would be
        // identical and the test would prove nothing.
        assertTrue(urlSafe.contains("-") && urlSafe.contains("_"));
        assertEquals("~~~~~?????", AetherToken.fromJWT("h." + urlSafe + ".s").getUID());
        assertEquals("~~~~~?????", AetherToken.fromJWT("h." + standard + ".s").getUID());
    }

    @Test
    public void renewalBringsALaterExpiry() throws Exception {
        game = Game.start();
        // With a lifetime of 35 the test expects one renewal, a single PUT /auth, within 25000 ms,
        // and the expiry after it to be later than the first.
        game.backend.setTokenLifetime(35);
        game.signIn();
        long firstExpiry = game.events.account.getToken().getExpiry().getTime();

        Game.waitFor(() -> game.events.has("onAuthenticationRenewed"), 25000);
        assertEquals(1, game.backend.count("PUT /auth"));
        assertTrue(game.events.account.getToken().getExpiry().getTime() > firstExpiry);
    }

    @Test
    public void anExpiredTokenIsReplacedByASignInEachTime() throws Exception {
        game = Game.start();
        // A lifetime of 1 leaves the token expired at every check, so the first sign-in plus two
        // re-sign-ins add up to three POST /auth within 30000 ms.
        game.backend.setTokenLifetime(1);
        game.signIn();

        // Checked every 10 s: each check finds the token expired and signs in again.
        Game.waitFor(() -> game.backend.count("POST /auth") == 3, 30000);
    }

    @Test
    public void linkIdentity() throws Exception {
        game = Game.start();
        // Linking before any sign-in fails synchronously, with no request sent: the line is
        // asserted without waiting, with status 0 and code 200009.
        game.auth.linkIdentity(new UserPwIdentity("early", "pw"));
        assertEquals("[onAuthenticationFailed 0|200009||Please login before linking identity.]", game.events.lines.toString());

        // "taken" is linked to this first account; clearing the preferences makes the next start
        // register a second account, whose later attempt to link "taken" meets a conflict.
        game.signIn(new UserPwIdentity("taken", "pw"));
        prefs().edit().clear().commit();
        game = Game.start(game.backend);
        game.signIn();
        game.auth.linkIdentity(new UserPwIdentity("cat", "pw"));
        Game.waitFor(() -> game.events.has("onLinkIdentity"));
        game.auth.linkIdentity("{\"idType\":\"custom\",\"id\":\"c-1\"}");
        Game.waitFor(() -> game.events.count("onLinkIdentity") == 2);
        // Identities are listed in link order: the password identity "cat" first, then the custom
        // one given as JSON.
        List<AetherIdentity> ids = game.auth.getAccount().getIdentities();
        assertEquals("cat", ids.get(0).getId());
        assertEquals(AetherIdentityType.CUSTOM, ids.get(1).getType());

        game.auth.linkIdentity(new UserPwIdentity("taken", "pw"));
        Game.waitFor(() -> !game.events.startingWith("onLinkIdentityFailed").isEmpty());
        // A conflicting link is answered with 409 and code 200003.
        assertTrue(game.events.startingWith("onLinkIdentityFailed").get(0)
                .matches("onLinkIdentityFailed 409\\|200003\\|[0-9a-f-]{36}\\|Identity is linked to another account\\."));
    }

    @Test
    public void removedAndClearedListenersHearNothing() throws Exception {
        game = Game.start();
        Events removed = new Events();
        Events cleared = new Events();
        game.auth.registerListener(removed);
        // A listener removed before sign-in hears nothing from it.
        game.auth.removeListener(removed);
        game.signIn();
        assertTrue(removed.lines.isEmpty());

        game.auth.registerListener(cleared);
        // clearListeners drops every listener, game.events included, so even the successful link
        // goes unheard; the test waits for the backend to see PUT /auth/link and then idles 300 ms
        // before checking.
        game.auth.clearListeners();
        game.auth.linkIdentity(new UserPwIdentity("dan", "pw"));
        Game.waitFor(() -> game.backend.count("PUT /auth/link") == 1);
        Game.idleFor(300);
        assertTrue(cleared.lines.isEmpty());
        assertFalse(game.events.has("onLinkIdentity"));
    }
}
