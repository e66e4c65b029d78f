/*
 * Checks AetherSDKBridge's two ways of passing auth and mediation events out of Java. One sends
 * UnityPlayer messages to a named game object; the other calls native listener methods, which the
 * Shadow classes record in place of real JNI. The Config instruments the bridge package so
 * Robolectric applies those shadows to its classes. Both event tests run playLevelEnd, so the
 * expected order is didPreload, didFailToPreload for an unknown placement, didStart and then
 * didStop. A third test calls the bridge's static helpers for accounts, errors and JSON directly.
 */
package com.dordenix.aethersdkbridgeandroid;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.FacebookIdentity;
import com.dordenix.aether.plugin.auth.UserPwIdentity;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowAuthServiceJniListener;
import standin.ShadowMediationServiceJniListener;
import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dordenix.aethersdkbridgeandroid",
        shadows = {ShadowAuthServiceJniListener.class, ShadowMediationServiceJniListener.class})
public class BridgeTest {
    private Game game;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new Game, which tearDown stops.
        game = Game.start();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    private void playLevelEnd() {
        // Waiting after each call keeps the events in a fixed order for the index-based checks.
        game.mediation.preloadEvent("level_end", null);
        Game.waitFor(() -> game.events.has("didPreload level_end"));
        // "nope" is not a known placement, so this preload always fails.
        game.mediation.preloadEvent("nope", null);
        Game.waitFor(() -> !game.events.startingWith("didFailToPreload nope").isEmpty());
        game.mediation.startEvent("level_end", null);
        Game.waitFor(() -> game.events.has("didStop level_end"));
    }

    @Test
    public void unityReceivesEveryEventOnceItsGameObjectIsNamed() throws Exception {
        game.auth.registerListener(new AuthServiceListener());
        game.mediation.registerListener(new MediationServiceListener());
        game.signInWithProviders();
        // Signing in sent nothing because no game object is named yet; that onAuthenticated is not
        // sent later either, since index 0 below is didPreload.
        assertTrue(UnityPlayer.sMessages.isEmpty());

        AetherSDKBridge.setGameObjectName("Aether");
        playLevelEnd();
        String uid = game.events.account.getUID();
        game.auth.linkIdentity(new UserPwIdentity("eve", "pw"));
        Game.waitFor(() -> game.events.has("onLinkIdentity"));

        // The info is sent as JSON holding "d", "retries" and "placementId".
        String d = "{\"d\":\"d-level-end\",\"retries\":1,\"placementId\":\"level_end\"}";
        assertEquals("Aether|dispatch|mediation://didPreload#level_end|" + d, UnityPlayer.sMessages.get(0));
        assertTrue(UnityPlayer.sMessages.get(1).matches(
                "Aether\\|dispatch\\|mediation://didFailToPreload#nope\\|404\\|4\\|[0-9a-f-]{36}\\|Unknown placement nope\\."));
        assertEquals("Aether|dispatch|mediation://didStart#level_end|" + d, UnityPlayer.sMessages.get(2));
        assertEquals("Aether|dispatch|mediation://didStop#level_end|" + d, UnityPlayer.sMessages.get(3));
        // onLinkIdentity carries nothing after the URL.
        assertEquals("Aether|dispatch|auth://onLinkIdentity", UnityPlayer.sMessages.get(4));

        // The new Game starts with an empty message list, so index 0 is the new sign-in's message;
        // the name is set before sign-in so that message is sent.
        game = Game.start(game.backend);
        AetherSDKBridge.setGameObjectName("Aether");
        game.auth.registerListener(new AuthServiceListener());
        game.signIn();
        // The account goes out as JSON with its uid and an "ids" array; the uid matches the first
        // run's account.
        assertEquals("Aether|dispatch|auth://onAuthenticated#{\"uid\":\"" + uid + "\",\"ids\":[]}",
                UnityPlayer.sMessages.get(0));
    }

    @Test
    public void nativeCodeReceivesEveryEvent() {
        // These listeners go through the native methods, which the shadows record instead.
        game.auth.registerListener(new AuthServiceJniListener());
        game.mediation.registerListener(new MediationServiceJniListener());
        game.signInWithProviders();
        playLevelEnd();

        String uid = game.events.account.getUID();
        String d = "{\"d\":\"d-level-end\",\"retries\":1,\"placementId\":\"level_end\"}";
        // Both shadows record into ShadowAuthServiceJniListener.sCalls, as "method [args]", so
        // auth and mediation calls share one ordered list.
        assertEquals("Aether_Auth_onAuthenticated [{\"uid\":\"" + uid + "\",\"ids\":[]}]", ShadowAuthServiceJniListener.sCalls.get(0));
        assertEquals("Aether_Med_didPreload [level_end, " + d + "]", ShadowAuthServiceJniListener.sCalls.get(1));
        // Over JNI the error parts are separate arguments instead of one packed string.
        assertTrue(ShadowAuthServiceJniListener.sCalls.get(2).matches(
                "Aether_Med_didFailToPreload \\[nope, 404, 4, [0-9a-f-]{36}, Unknown placement nope\\.\\]"));
        assertEquals("Aether_Med_didStart [level_end, " + d + "]", ShadowAuthServiceJniListener.sCalls.get(3));
        assertEquals("Aether_Med_didStop [level_end, " + d + "]", ShadowAuthServiceJniListener.sCalls.get(4));
    }

    @Test
    public void helpersSerializeAccountsErrorsAndJson() throws Exception {
        AetherAccount account = new AetherAccount();
        account.setUID("u-1");
        account.addIdentity(new UserPwIdentity("ann", "pw1"));
        account.addIdentity(new FacebookIdentity("fb-7", "tok"));
        JSONObject json = new JSONObject(AetherSDKBridge.serializeAccount(account));
        assertEquals("u-1", json.getString("uid"));
        // Each identity is written with an "idType" tag and its own fields, password identities
        // with "pw" and Facebook ones with "token", in the order they were added.
        assertEquals("{\"idType\":\"pw\",\"uid\":\"ann\",\"pw\":\"pw1\"}", json.getJSONArray("ids").get(0).toString());
        assertEquals("{\"idType\":\"fb\",\"uid\":\"fb-7\",\"token\":\"tok\"}", json.getJSONArray("ids").get(1).toString());

        // Fields are packed in the constructor's order, joined with "|", and null strings become
        // empty.
        assertEquals("2|404||", AetherSDKBridge.packMediationError(new MediationError(2, 404, null, null)));
        assertEquals("0|7|r-1|late", AetherSDKBridge.packMediationError(new MediationError(0, 7, "r-1", "late")));

        // stringToJSONObject gives null for both null input and text that is not JSON, instead of
        // throwing.
        assertNull(AetherSDKBridge.stringToJSONObject(null));
        assertNull(AetherSDKBridge.stringToJSONObject("not json"));
        assertEquals(1, AetherSDKBridge.stringToJSONObject("{\"a\":1}").getInt("a"));
    }
}
