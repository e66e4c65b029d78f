/*
 * Drives MediationService placements through the ad providers after Game has signed in with
 * providers, then checks the listener lines for each placement, the views added to windows, the
 * telemetry the backend receives and the intents started. The preload and show helpers wait on
 * listener lines. shown walks every window's root for a view of one type, and reflection reaches
 * into the webview provider for a placement's WebView so its client callbacks can be driven by
 * hand. setUp starts the game and signs in; tearDown stops it.
 */
package com.dordenix.aether.plugin.mediation;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordenix.aether.AetherSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import testing.Events;
import testing.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdProvidersTest {
    private Game game;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
        game.signInWithProviders();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /**
     * Keeps the lines starting with "did" whose second word is the placement; for example "didStop
     * admob_video" belongs to admob_video.
     */
    private List<String> events(String placement) {
        return game.events.startingWith("did").stream().filter(l -> l.split(" ")[1].equals(placement)).collect(
                java.util.stream.Collectors.toList());
    }

    /**
     * Any line for the placement ends the wait, a failure included, so that tests can assert
     * didFailToPreload after preloading.
     */
    private void preload(String placement) {
        game.mediation.preloadEvent(placement, null);
        Game.waitFor(() -> !events(placement).isEmpty());
    }

    /**
     * Returns only after didStop, so the ad must close itself before show returns.
     */
    private void show(String placement) {
        preload(placement);
        game.mediation.startEvent(placement, null);
        Game.waitFor(() -> game.events.has("didStop " + placement));
    }

    /** The one view of this type that the activity's windows show. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Class<T> type) throws Exception {
        // WindowManagerGlobal is hidden API and is reached by reflection; its mViews lists the
        // root view of every window added, including banners placed in windows of their own.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        // Returns the first match in window order, or null when no window holds one; the tests use
        // that null to confirm a banner was taken down.
        for (View root : (List<View>) views.get(global)) {
            T found = find(root, type);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that checks the view itself before its children.
        if (type.isInstance(v)) return (T) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void admobInterstitialsVideosAndRewardedVideos() throws Exception {
        show("admob_interstitial");
        show("admob_video");
        assertEquals("[didPreload admob_interstitial, didStart admob_interstitial, didStop admob_interstitial]",
                events("admob_interstitial").toString());
        assertEquals("[didPreload admob_video, didStart admob_video, didStop admob_video]", events("admob_video").toString());

        // Two placements wait on the one rewarded video; the one started gets the ad's reward.
        game.mediation.preloadEvent("admob_rvideo", null);
        game.mediation.preloadEvent("admob_rvideo_2", null);
        Game.waitFor(() -> game.events.has("didPreload admob_rvideo") && game.events.has("didPreload admob_rvideo_2"));
        // Both rvideo placements are preloaded but only admob_rvideo is started, and the coins=10
        // reward appears in its lines between start and stop.
        game.mediation.startEvent("admob_rvideo", null);
        Game.waitFor(() -> game.events.has("didStop admob_rvideo"));
        assertEquals("[didPreload admob_rvideo, didStart admob_rvideo, didConfirmReward admob_rvideo coins=10, didStop admob_rvideo]",
                events("admob_rvideo").toString());
        // The reward also reaches the backend as mediation:reward telemetry, carrying a list of
        // type and quantity entries.
        Game.waitFor(() -> game.backend.telemetry.toString().contains("mediation:reward"));
        assertTrue(game.backend.telemetry.toString().contains("\"r\":[{\"type\":\"coins\",\"qty\":10}]"));
    }

    @Test
    public void admobBannerShowsAtItsPositionClicksAndStops() throws Exception {
        preload("admob_banner");
        game.mediation.startEvent("admob_banner", null);
        Game.waitFor(() -> game.events.has("didStart admob_banner"));
        // The banner sits in a window of its own, whose layout params carry its position: top,
        // centred horizontally.
        AdView banner = shown(AdView.class);
        assertEquals(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP,
                ((android.view.WindowManager.LayoutParams) banner.getRootView().getLayoutParams()).gravity);

        // One click reaches the listener as didClick and the backend as mediation:click telemetry.
        banner.performClick();
        Game.waitFor(() -> game.events.has("didClick admob_banner"));
        Game.waitFor(() -> game.backend.telemetry.toString().contains("mediation:click"));
        // Back from the click, the ad reports its overlay closed: the banner stays.
        ((AdListener) field(banner, "mListener")).onAdClosed();
        Game.idleFor(100);
        assertFalse(game.events.has("didStop admob_banner"));
        // Only stopEvent ends the banner, after which no AdView is left in any window.
        game.mediation.stopEvent("admob_banner");
        Game.waitFor(() -> game.events.has("didStop admob_banner"));
        assertEquals(null, shown(AdView.class));

        // Stopped before its start has run.
        preload("admob_banner");
        // Start and stop are issued back to back, before the start's queued work runs, and a
        // second didStop is still reported.
        game.mediation.startEvent("admob_banner", null);
        game.mediation.stopEvent("admob_banner");
        Game.waitFor(() -> game.events.count("didStop admob_banner") == 2);
    }

    @Test
    public void admobLoadFailuresAndUnknownAdTypes() throws Exception {
        preload("admob_empty_unit");
        preload("admob_native");
        // The empty unit fails with status 0, code 1 and an empty message; the native placement
        // fails with "Unrecognized ad type".
        assertEquals("[didFailToPreload admob_empty_unit 0|1||]", events("admob_empty_unit").toString());
        assertEquals("[didFailToPreload admob_native 0|1||Unrecognized ad type]", events("admob_native").toString());
    }

    @Test
    public void ironsrcInterstitialAndRewardedVideos() throws Exception {
        show("ironsrc_interstitial");
        // An ironsrc interstitial reports availability true between preload and start.
        assertEquals("[didPreload ironsrc_interstitial, didChangeAvailability ironsrc_interstitial true, "
                + "didStart ironsrc_interstitial, didStop ironsrc_interstitial]", events("ironsrc_interstitial").toString());

        show("ironsrc_rvideo");
        assertTrue(events("ironsrc_rvideo").contains("didConfirmReward ironsrc_rvideo gems=5"));
        show("ironsrc_rvideo_rewards");
        // Exactly one reward line is reported, and didStart comes right after didPreload.
        assertEquals(1, events("ironsrc_rvideo_rewards").stream().filter(l -> l.startsWith("didConfirmReward")).count());
        assertTrue(events("ironsrc_rvideo_rewards").contains("didConfirmReward ironsrc_rvideo_rewards lives=2"));
        assertEquals("didStart ironsrc_rvideo_rewards", events("ironsrc_rvideo_rewards").get(1));
    }

    @Test
    public void ironsrcOfferwallCreditsAndBannerClicks() throws Exception {
        show("ironsrc_offerwall");
        // The offerwall's credits=3 is reported as a reward between start and stop.
        assertEquals("[didPreload ironsrc_offerwall, didStart ironsrc_offerwall, "
                + "didConfirmReward ironsrc_offerwall credits=3, didStop ironsrc_offerwall]", events("ironsrc_offerwall").toString());
        show("ironsrc_offerwall_rewards");
        assertTrue(events("ironsrc_offerwall_rewards").contains("didConfirmReward ironsrc_offerwall_rewards coins=15"));

        preload("ironsrc_banner");
        game.mediation.startEvent("ironsrc_banner", null);
        Game.waitFor(() -> game.events.has("didStart ironsrc_banner"));
        IronSourceBannerLayout banner = shown(IronSourceBannerLayout.class);
        // This banner is placed at the bottom left.
        assertEquals(android.view.Gravity.LEFT | android.view.Gravity.BOTTOM,
                ((android.view.WindowManager.LayoutParams) banner.getRootView().getLayoutParams()).gravity);
        banner.performClick();
        Game.waitFor(() -> game.events.has("didClick ironsrc_banner"));

        // Preloaded again while showing: the banner shown is taken down.
        game.mediation.preloadEvent("ironsrc_banner", null);
        // A second preload while the banner shows removes it from its window before didPreload is
        // reported again.
        Game.waitFor(() -> game.events.count("didPreload ironsrc_banner") == 2);
        assertFalse(banner.isAttachedToWindow());
    }

    @Test
    public void ironsrcHearsTheActivityResumeAndPause() throws Exception {
        // IronSource.sResumed follows the activity: true after resume, false after pause.
        game.controller.pause().resume();
        assertTrue(IronSource.sResumed);
        game.controller.pause();
        assertFalse(IronSource.sResumed);
    }

    /**
     * Path through private fields: the service's mProviders under "webview", then that provider's
     * mWebViews under the placement, then the entry's mWebView; it throws until the path exists.
     */
    private WebView webView(String placement) throws Exception {
        Object service = AetherSDK.getService(MediationService.ID);
        Object provider = ((Map<?, ?>) field(service, "mProviders")).get("webview");
        Object data = ((Map<?, ?>) field(provider, "mWebViews")).get(placement);
        return (WebView) field(data, "mWebView");
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void webviewLoadsShowsAndCloses() throws Exception {
        game.mediation.preloadEvent("news", null);
        Game.waitFor(() -> webViewOrNull("news") != null);
        WebView view = webView("news");
        // Preloading loads the placement's URL into a new WebView.
        assertEquals("http://127.0.0.1/news", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Robolectric's WebView loads no pages, so the test calls onPageFinished itself; that call
        // is what brings didPreload.
        client.onPageFinished(view, "http://127.0.0.1/news");
        Game.waitFor(() -> game.events.has("didPreload news"));
        // A redirect finishes loading once more: the preload is reported once.
        client.onPageFinished(view, "http://127.0.0.1/news/");
        Game.idleFor(100);
        assertEquals(1, game.events.count("didPreload news"));

        game.mediation.startEvent("news", null);
        Game.waitFor(() -> game.events.has("didStart news"));
        assertTrue(view.isShown());
        // The close button, id webview_closebtn, sits in the WebView's root view; clicking it
        // gives didStop and hides the view.
        view.getRootView().findViewById(com.dordenix.aether.plugin.mediation.webview.R.id.webview_closebtn).performClick();
        Game.waitFor(() -> game.events.has("didStop news"));
        assertFalse(view.isShown());

        // The page's own close call.
        game.mediation.preloadEvent("news", null);
        Game.waitFor(() -> webViewOrNull("news") != null);
        view = webView("news");
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1/news");
        Game.waitFor(() -> game.events.count("didPreload news") == 2);
        game.mediation.startEvent("news", null);
        Game.waitFor(() -> game.events.count("didStart news") == 2);
        // Stops are counted before closing, so the later checks count only the stop this close
        // causes.
        int stops = game.events.count("didStop news");
        Thread[] stopThread = new Thread[1];
        // The extra listener records the thread that didStop runs on.
        game.mediation.registerListener(new Events() {
            @Override
            public void didStop(Object sender, String id, JSONObject info) {
                stopThread[0] = Thread.currentThread();
            }
        });
        // The "AndroidNative" JavaScript interface object is fetched from the shadow and its
        // closePopup called by reflection.
        Object js = shadowOf(view).getJavascriptInterface("AndroidNative");
        java.lang.reflect.Method closePopup = js.getClass().getMethod("closePopup");
        closePopup.setAccessible(true);
        // Page script calls in on a thread of the WebView's own.
        Thread bridge = new Thread(() -> {
            try {
                closePopup.invoke(js);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        bridge.join();
        Game.waitFor(() -> game.events.count("didStop news") > stops);
        // Although closePopup ran on another thread, didStop is delivered on the main looper
        // thread, and exactly once.
        assertEquals(Looper.getMainLooper().getThread(), stopThread[0]);
        assertEquals(stops + 1, game.events.count("didStop news"));
    }

    @Test
    public void webviewStartedWhileItsPageLoadsShowsOnceLoaded() throws Exception {
        game.mediation.preloadEvent("news", null);
        Game.waitFor(() -> webViewOrNull("news") != null);
        // Started before the page has finished loading; the show is held back until onPageFinished
        // and then happens.
        game.mediation.startEvent("news", null);
        WebView view = webView("news");
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1/news");
        Game.waitFor(() -> game.events.has("didStart news"));
        assertTrue(view.isShown());
    }

    /**
     * Returns null while the reflection path is not yet in place.
     */
    private WebView webViewOrNull(String placement) {
        try {
            return webView(placement);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void webviewLoadErrorsAndOutsideLinks() throws Exception {
        game.mediation.preloadEvent("news", null);
        Game.waitFor(() -> webViewOrNull("news") != null);
        WebView view = webView("news");
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A URL on the page's own host stays in the WebView (false); one on another host is taken
        // over and opened with an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, request("http://127.0.0.1/news/2")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/page")));
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/page", intent.getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        facebook.applicationInfo = new android.content.pm.ApplicationInfo();
        facebook.applicationInfo.packageName = "com.facebook.katana";
        facebook.applicationInfo.enabled = true;
        shadowOf(game.activity.getPackageManager()).installPackage(facebook);
        client.shouldOverrideUrlLoading(view, request("https://www.facebook.com/aethergames"));
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/aethergames",
                shadowOf(game.activity).getNextStartedActivity().getDataString());

        // A load error becomes didFailToPreload with status 0, code 1 and the description joined
        // to the URL by ":".
        client.onReceivedError(view, -2, "host lookup", "http://127.0.0.1/news");
        Game.waitFor(() -> game.events.has("didFailToPreload news 0|1||host lookup:http://127.0.0.1/news"));
    }

    /**
     * A main-frame GET request with a user gesture, no redirect and no headers, built around the
     * given URL.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }
}
