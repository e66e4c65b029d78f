/*
 * Checks service lookup through AetherSDK.getService against a Game started in setUp and stopped
 * in tearDown. The tests find the auth, mediation, locale and analytics services by their IDs,
 * show that one analytics event reaches both analytics libraries, expect ServiceNotFoundException
 * for an unknown ID, and pin down the locale text format.
 */
package com.dordenix.aether;

import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.locale.LocaleService;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.registry.MasterRegistry;
import com.flurry.android.FlurryAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private Game game;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    @Test
    public void servicesAndTheirPluginsAreDiscoveredAndMissingModulesSkipped() throws Exception {
        assertTrue(AetherSDK.getService(AuthService.ID) instanceof AuthService);
        assertTrue(AetherSDK.getService(MediationService.ID) instanceof MediationService);
        assertTrue(AetherSDK.getService(LocaleService.ID) instanceof LocaleService);
        AnalyticsService analytics = (AnalyticsService) AetherSDK.getService(AnalyticsService.ID);

        // Both analytics plug-ins reached their service.
        analytics.logEvent("opened");
        // A single logEvent reaches FlurryAgent and AppsFlyerLib alike; AppsFlyer's entry carries
        // an empty parameter map, hence "opened {}".
        assertEquals("[opened]", FlurryAgent.sEvents.toString());
        assertTrue(com.appsflyer.AppsFlyerLib.getInstance().mEvents.contains("opened {}"));

        // The registry names modules this build lacks (tapdaq, fan, ...): the rest still loaded.
        assertTrue(new MasterRegistry().getPluginClasses().contains("com.dordenix.aether.plugin.mediation.tapdaq"));
    }

    @Test
    public void unknownServiceThrows() {
        try {
            // "billing" is not among the services, so the lookup throws; the message is the ID
            // followed by " not found.".
            AetherSDK.getService("billing");
            fail();
        } catch (ServiceNotFoundException e) {
            assertEquals("billing not found.", e.getMessage());
        }
    }

    @Test
    public void localeIsLanguageDashCountryWithUsForNoCountry() throws Exception {
        LocaleService locale = (LocaleService) AetherSDK.getService(LocaleService.ID);
        // Locale.setDefault changes the default for the whole JVM, so the old value is saved here
        // and restored in finally to leave later tests unaffected.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fr", "CA"));
            assertEquals("fr-CA", locale.getCurrentLocale());
            // A locale without a country falls back to US, so "de" gives "de-US" while "fr"/"CA"
            // gives "fr-CA".
            Locale.setDefault(new Locale("de"));
            assertEquals("de-US", locale.getCurrentLocale());
        } finally {
            Locale.setDefault(before);
        }
    }
}
