/*
 * Drives MediationServiceImpl end to end against the backend that Game starts, and records every
 * callback in game.events as lines such as "didPreload level_end". Each test starts its own Game,
 * and some call Game.start(game.backend) again to act as a new process that shares the same
 * backend, files and preferences. Provider lists and placement answers are cached as files in the
 * app's files dir, and interval counts are kept in the "aether" preferences. For that reason the
 * tests check those files and keys along with the order of events and the backend's request
 * counts. Callbacks arrive asynchronously, so each step polls with Game.waitFor before asserting.
 */
package com.dordenix.aether.plugin.mediation;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;

import com.unity3d.player.UnityPlayerActivity;

import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediationServiceTest {
    private Game game;

    @After
    public void tearDown() {
        game.stop();
    }

    private SharedPreferences prefs() {
        return game.activity.getSharedPreferences("aether", Context.MODE_PRIVATE);
    }

    private void preload(String placement) {
        // The count is taken before the call, so the wait ends on one new line whether the preload
        // succeeds or fails.
        int before = game.events.lines.size();
        game.mediation.preloadEvent(placement, null);
        Game.waitFor(() -> game.events.lines.size() > before);
    }

    @Test
    public void providersAreFetchedCachedAndInitialised() throws Exception {
        game = Game.start();
        game.signInWithProviders();

        // Signing in fetched the provider list exactly once.
        assertEquals(1, game.backend.count("POST /mediation providers"));
        // The cached providers.json keeps the response's status along with its providers array,
        // which has four entries here.
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(
                new File(game.activity.getFilesDir(), "providers.json").toPath())));
        assertEquals(200, cached.getInt("status"));
        assertEquals(4, cached.getJSONArray("providers").length());
        // This shows the IronSource provider was set up with the app key that came from the
        // fetched list.
        assertEquals("ironsrc-demo-key", IronSource.sAppKey);
        preload("level_end");
        // The whole log must hold exactly these two lines in this order, so any extra callback
        // fails the test.
        assertEquals("[onAuthenticated, didPreload level_end]", game.events.lines.toString());
    }

    @Test
    public void providerListFailureIsRetriedThreeTimesThenReported() throws Exception {
        game = Game.start();
        game.backend.setFailProviders(true);
        game.signIn();
        // The longer timeout covers the delays between the retries.
        Game.waitFor(() -> !game.events.startingWith("didFailToInit").isEmpty(), 15000);

        // Four requests are the first attempt plus three retries.
        assertEquals(4, game.backend.count("POST /mediation providers"));
        // An init failure is reported once, as status|code|refId|msg with an empty refId.
        assertEquals("[didFailToInit 503|1000003||A network error occurred.]",
                game.events.startingWith("didFailToInit").toString());
    }

    @Test
    public void preloadFallsThroughProvidersAndReportsWhatIsLeft() throws Exception {
        game = Game.start();
        game.signInWithProviders();

        preload("fallback");
        // Index 0 is onAuthenticated, so each preload's line sits at the next index.
        assertEquals("didPreload fallback", game.events.lines.get(1));
        // The "d" value in the info shows which provider entry served the placement after the
        // earlier ones fell through.
        assertEquals("d-fallback-dispatch", game.events.dataOf("didPreload fallback").getString("d"));

        preload("admob_empty_unit");
        // Once every provider has fallen through, the failure carries status 0, code 1 and an
        // empty refId and message.
        assertEquals("didFailToPreload admob_empty_unit 0|1||", game.events.lines.get(2));

        preload("nope");
        // For an unknown placement the 404 is passed through, and its refId is a 36-character
        // hex-and-dash id, so a regex matches it.
        assertTrue(game.events.lines.get(3).matches(
                "didFailToPreload nope 404\\|4\\|[0-9a-f-]{36}\\|Unknown placement nope\\."));
    }

    @Test
    public void startMergesOptDataAndReportsStartThenStop() throws Exception {
        game = Game.start();
        game.signInWithProviders();
        preload("level_end");

        // The opt object given to start comes back under "opt" in the didStart info.
        game.mediation.startEvent("level_end", new JSONObject().put("level", 3));
        // Waiting for didStop means start and stop have both been logged before the full log is
        // compared.
        Game.waitFor(() -> game.events.has("didStop level_end"));
        assertEquals("[onAuthenticated, didPreload level_end, didStart level_end, didStop level_end]",
                game.events.lines.toString());
        assertEquals(3, game.events.dataOf("didStart level_end").getJSONObject("opt").getInt("level"));
    }

    @Test
    public void startBeforePreloadLoadsThenStartsUnlessSuppressed() throws Exception {
        game = Game.start();
        game.signInWithProviders();

        // While events are suppressed, a start without a preload only loads the placement and does
        // not start it.
        game.mediation.suppressEvents(true);
        game.mediation.startEvent("admob_interstitial", null);
        Game.waitFor(() -> game.events.has("didPreload admob_interstitial"));
        // The idle gives any late didStart time to show up before its absence is checked.
        Game.idleFor(200);
        assertFalse(game.events.has("didStart admob_interstitial"));

        game.mediation.suppressEvents(false);
        game.mediation.startEvent("level_end", null);
        Game.waitFor(() -> game.events.has("didStop level_end"));
        // Among the lines starting with "did", index 0 is the suppressed placement's didPreload,
        // so subList(1, 4) takes the three lines for level_end.
        assertEquals("[didPreload level_end, didStart level_end, didStop level_end]",
                game.events.startingWith("did").subList(1, 4).toString());
    }

    /** Preloads so many times, showing each one served: "x" a served preload, "." one held back. */
    private String served(String placement, int preloads) {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < preloads; i++) {
            // The count before the call tells whether this preload added a didPreload, which marks
            // it as served.
            int before = game.events.count("didPreload " + placement);
            game.mediation.preloadEvent(placement, null);
            // The answer is cached once it has been acted on.
            Game.waitFor(() -> new File(game.activity.getFilesDir(), "placement_" + placement + ".json").exists());
            if (game.events.count("didPreload " + placement) > before) {
                pattern.append('x');
                int stops = game.events.count("didStop " + placement);
                // Each served preload is started and run to didStop, so the next preload begins
                // with nothing loaded.
                game.mediation.startEvent(placement, null);
                Game.waitFor(() -> game.events.count("didStop " + placement) > stops);
            } else {
                pattern.append('.');
            }
        }
        return pattern.toString();
    }

    @Test
    public void intervalRuleServesOnePreloadInEachPeriod() throws Exception {
        game = Game.start();
        game.signInWithProviders();
        // With a period of three, seven preloads serve the 1st, 4th and 7th.
        assertEquals("x..x..x", served("every_third", 7));
        // A start of the preload held back fails.
        game.mediation.preloadEvent("every_third", null);
        game.mediation.startEvent("every_third", null);
        Game.waitFor(() -> game.events.has("didFailToStart every_third 0|300003||Placement is not loaded."));

        // A kept count starts at 1 and lives on in the preferences, into the next process.
        assertEquals("..x.", served("every_third_kept", 4));
        // The count is stored under "INTERVAL_" plus the placement; the default of -1 makes a
        // missing key fail the assertion.
        assertEquals(2, prefs().getInt("INTERVAL_every_third_kept", -1));
        // A new Game on the same backend acts as a new process; ".x" continues the stored count,
        // giving "..x..x" across both runs.
        game = Game.start(game.backend);
        game.signInWithProviders();
        assertEquals(".x", served("every_third_kept", 2));

        // A drawn period lies between min-period and max-period.
        String drawn = served("drawn_period", 9);
        // The pattern allows one to three held-back preloads between the first two served ones,
        // whatever period was drawn.
        assertTrue(drawn, drawn.matches("x\\.{1,3}x.*"));
    }

    @Test
    public void freshCacheIsServedAndOfflineModeServesWhatWasCached() throws Exception {
        game = Game.start();
        game.signInWithProviders();
        // After the first preload, the placement's answer is cached to file.
        preload("level_end");
        assertTrue(new File(game.activity.getFilesDir(), "placement_level_end.json").exists());
        preload("level_end");
        assertEquals(2, game.events.count("didPreload level_end"));
        // The second preload was served from the fresh cache, since the backend saw only one
        // request for level_end.
        assertEquals(1, game.backend.count("POST /mediation level_end"));

        // A new process whose sign-in fails goes offline with the saved URLs and the cache.
        game = Game.start(game.backend);
        // Pointing auth at an unreachable local port makes sign-in fail.
        game.auth.overrideEndpoint("http://127.0.0.1:1");
        game.auth.authenticate(Game.API_KEY, "s", Game.SERVICES, (AetherIdentity) null);
        Game.waitFor(() -> !game.events.startingWith("onAuthenticationFailed").isEmpty());
        // With the backend stopped, only the saved URLs and the cached answer can serve the next
        // preload.
        game.backend.stop();
        preload("level_end");
        // Index 0 is onAuthenticationFailed, so a served preload is the next line.
        assertEquals("didPreload level_end", game.events.lines.get(1));
    }

    @Test
    public void telemetryIsPostedWhileSignedIn() throws Exception {
        game = Game.start();
        game.signInWithProviders();
        preload("level_end");
        game.mediation.startEvent("level_end", new JSONObject().put("level", 3));
        // One telemetry post is sent for the start and one for the stop.
        Game.waitFor(() -> game.backend.telemetry.size() == 2);

        JSONObject start = game.backend.telemetry.get(0);
        // Each post has the key under "k" and the values under "v": placement "p", "d", provider
        // "prv" and the caller's "opt".
        assertEquals("mediation:start", start.getString("k"));
        JSONObject v = start.getJSONObject("v");
        assertEquals("level_end", v.getString("p"));
        assertEquals("d-level-end", v.getString("d"));
        assertEquals("dispatch", v.getString("prv"));
        assertEquals(3, v.getJSONObject("opt").getInt("level"));
        assertEquals("mediation:stop", game.backend.telemetry.get(1).getString("k"));
    }

    @Test
    public void withNoAccountPreloadRetriesTenTimesThenFails() throws Exception {
        game = Game.start();
        // No sign-in happens at all, so there is no account to fetch mediation data with.
        game.mediation.preloadEvent("level_end", null);
        Game.waitFor(() -> !game.events.lines.isEmpty(), 15000);
        // The failure is the only line, so no partial success was reported during the retries.
        assertEquals("[didFailToPreload level_end 0|1||Unable to fetch mediation data.]", game.events.lines.toString());
    }

    @Test
    public void returningUsersStaleDispatchPlacementIsServedOnceSignInSetsUpProviders() throws Exception {
        game = Game.start();
        game.signInWithProviders();
        preload("level_end");
        // Backdating the cached answer by three minutes makes it stale for the next process.
        new File(game.activity.getFilesDir(), "placement_level_end.json")
                .setLastModified(System.currentTimeMillis() - 3 * 60 * 1000);

        game = Game.start(game.backend);
        // The preload is asked for in the new process before any sign-in.
        game.mediation.preloadEvent("level_end", new JSONObject().put("level", 3));
        Game.idleFor(1500);
        // During the 1.5 s idle nothing is served, because no providers are set up yet.
        assertFalse(game.events.has("didPreload level_end"));
        // Signing in sets up the providers, and the pending preload is then served.
        game.signIn();
        Game.waitFor(() -> game.events.has("didPreload level_end"));
        // The caller's opt data comes through the retries as it was given.
        assertEquals("{\"level\":3}", game.events.dataOf("didPreload level_end").getJSONObject("opt").toString());
    }

    @Test
    public void placementsStillLoadAfterTheFirstActivityIsCollected() throws Exception {
        game = Game.start();
        game.signInWithProviders();
        // The first activity is run through pause, stop and destroy.
        game.controller.pause().stop().destroy();
        // Clearing the service's WeakReference by reflection acts as if the first activity's
        // context had been garbage-collected.
        Field context = MediationServiceImpl.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        ((WeakReference<?>) context.get(game.mediation)).clear();

        // A new activity is set up, and the preload must still succeed with the old reference
        // gone.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        preload("level_end");
        assertEquals("didPreload level_end", game.events.lines.get(1));
    }

    @Test
    public void placementWhoseProviderIsNotSetUpFailsAfterTenAttempts() throws Exception {
        game = Game.start();
        game.backend.setFailProviders(true);
        game.signIn();
        // With the provider list failing, the placement's provider is never set up.
        game.mediation.preloadEvent("level_end", null);
        Game.waitFor(() -> !game.events.startingWith("didFailToPreload").isEmpty(), 15000);

        assertEquals("[didFailToPreload level_end 0|1||No eligible providers are ready.]",
                game.events.startingWith("didFailToPreload").toString());
        // The placement is retried ten times, one log line per reschedule under this tag, before
        // it fails.
        assertEquals(10, ShadowLog.getLogsForTag("AetherSDK#Mediation").stream()
                .filter(log -> log.msg.equals("Provider dispatch Not ready. Rescheduling")).count());
    }
}
