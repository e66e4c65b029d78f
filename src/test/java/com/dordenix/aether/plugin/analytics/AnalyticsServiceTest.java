/*
 * Drives AnalyticsService through a started Game and then reads the state that FlurryAgent and
 * AppsFlyerLib record, such as the keys, events and customer ID, to see what the service passed
 * on. Sessions start from a map of provider name to key. Events go only to the providers the
 * filter allows, and events logged from a background thread still arrive after the weakly held
 * context is gone. A customer ID set before AppsFlyer starts is handed over when startSession
 * runs.
 */
package com.dordenix.aether.plugin.analytics;

import com.appsflyer.AppsFlyerLib;
import com.dordenix.aether.AetherSDK;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
    private Game game;
    private AnalyticsService analytics;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
        analytics = (AnalyticsService) AetherSDK.getService(AnalyticsService.ID);
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * Maps each provider name, "flurry" and "appsflyer", to its key, the form startSession reads.
     */
    private static Map<String, String> keys() {
        Map<String, String> config = new HashMap<>();
        config.put("flurry", "flurry-key");
        config.put("appsflyer", "af-key");
        return config;
    }

    @Test
    public void startSessionStartsEachProviderWithItsKey() {
        // No Flurry key is set before startSession, so the next assertions show startSession set
        // it.
        assertNull(FlurryAgent.sApiKey);
        analytics.startSession(keys());
        assertEquals("flurry-key", FlurryAgent.sApiKey);
        assertEquals("af-key", AppsFlyerLib.getInstance().mDevKey);
        assertTrue(AppsFlyerLib.getInstance().mTracking);
    }

    @Test
    public void eventsReachTheProvidersThatPassTheFilter() {
        analytics.startSession(keys());
        Map<String, String> params = new HashMap<>();
        params.put("level", "3");
        params.put("score", "2.5");
        params.put("cave", "deep");
        analytics.logEvent("level_up", params);
        assertEquals("level_up " + params, FlurryAgent.sEvents.get(0));
        // AppsFlyer receives typed values: "3" becomes the Integer 3, "2.5" the Float 2.5f, and
        // the non-numeric "deep" stays a String, while Flurry gets the string map unchanged.
        Map<String, Object> values = AppsFlyerLib.getInstance().mLastEventValues;
        assertEquals(3, values.get("level"));
        assertEquals(2.5f, values.get("score"));
        assertEquals("deep", values.get("cave"));

        // Once the filter names only Flurry, later events skip AppsFlyer, so "flurry_only" becomes
        // Flurry's second event and AppsFlyer never records it.
        analytics.setLogEventFilter(AnalyticsService.Provider_Flurry);
        analytics.logEvent("flurry_only");
        assertEquals("flurry_only", FlurryAgent.sEvents.get(1));
        assertFalse(AppsFlyerLib.getInstance().mEvents.toString().contains("flurry_only"));
    }

    @Test
    public void eventsFromAnotherThreadArriveAfterTheFirstActivityIsCollected() throws Exception {
        analytics.startSession(keys());
        // mAppContext is a WeakReference; clearing it reproduces a collected context, the state in
        // which the next logEvent calls must still deliver.
        Field context = AnalyticsServiceImpl.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        ((WeakReference<?>) context.get(analytics)).clear();

        // Both logEvent overloads run off the main thread, and delivery is asynchronous, so the
        // test waits for two Flurry events instead of checking right after join.
        Thread worker = new Thread(() -> {
            analytics.logEvent("saved");
            analytics.logEvent("synced", new HashMap<String, String>());
        });
        worker.start();
        worker.join();
        Game.waitFor(() -> FlurryAgent.sEvents.size() == 2);
        // The events keep the order in which they were logged.
        assertEquals("saved", FlurryAgent.sEvents.get(0));
    }

    @Test
    public void customerIdSetBeforeAppsFlyerStartsIsHandedOnWhenItStarts() {
        // Before startSession the ID reaches Flurry at once but not AppsFlyer; startSession then
        // passes the stored ID to AppsFlyer, and later calls update it directly.
        analytics.setCustomerID("player-9");
        assertEquals("player-9", FlurryAgent.sUserId);
        assertNull(AppsFlyerLib.getInstance().mCustomerUserId);

        analytics.startSession(keys());
        assertEquals("player-9", AppsFlyerLib.getInstance().mCustomerUserId);
        analytics.setCustomerID("player-10");
        assertEquals("player-10", AppsFlyerLib.getInstance().mCustomerUserId);
    }
}
