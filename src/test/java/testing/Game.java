/*
 * Brings up one simulated game process for tests: reset clears the static state left by the
 * previous run, including the old auth service's scheduler. The constructor then bootstraps
 * AetherSDK on the Robolectric application, builds the Unity activity and fetches the auth and
 * mediation services. It hooks one Events recorder to both services and points auth at the
 * backend's local URL. Every later wait goes through waitFor, which advances the main looper in
 * step with real time until a condition holds.
 */
package testing;

import android.app.Activity;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aethersdkbridgeandroid.AetherSDKBridge;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.BackendServer;
import standin.ShadowAuthServiceJniListener;

import static org.junit.Assert.assertTrue;

/**
 * Starts the SDK as a new game process would: static state reset, backend stand-in started,
 * AetherSDK.bootstrap with the application, then the Unity activity created.
 */
public final class Game {
    public static final String API_KEY = "demo-app-key";
    public static final String[] SERVICES = {"mediation", "telemetry"};

    public final BackendServer backend;
    public final ActivityController<UnityPlayerActivity> controller;
    public final Activity activity;
    public final AuthServiceImpl auth;
    public final MediationService mediation;
    public final Events events = new Events();

    private Game(BackendServer backend) throws Exception {
        this.backend = backend;
        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        // The cast to AuthServiceImpl gives access to overrideEndpoint. It is also the class whose
        // mScheduler reset shuts down on the next start.
        auth = (AuthServiceImpl) AetherSDK.getService(AuthService.ID);
        mediation = (MediationService) AetherSDK.getService(MediationService.ID);
        auth.registerListener(events);
        mediation.registerListener(events);
        // The backend listens on a port picked by the system, so its URL is known only now and
        // must be set before any signIn.
        auth.overrideEndpoint(backend.getUrl());
    }

    public static Game start() throws Exception {
        // A fresh backend is loaded from stubs/backend.json, resolved against the working
        // directory, so no accounts or sessions carry over from earlier starts.
        return start(new BackendServer("stubs/backend.json"));
    }

    /** A new process on the same device: the backend (and stored preferences) stay. */
    public static Game start(BackendServer backend) throws Exception {
        reset();
        return new Game(backend);
    }

    public static void reset() throws Exception {
        // A null target reads the static field. A null result means no SDK instance exists in this
        // JVM yet, so there is no scheduler to shut down.
        Object old = get(AetherSDK.class, null, "_instance");
        if (old != null) {
            // The old process's renewal timer must not reach into this one.
            Object services = get(AetherSDK.class, old, "mServices");
            Object oldAuth = ((java.util.Map<?, ?>) services).get(AuthService.ID);
            ((ScheduledExecutorService) get(AuthServiceImpl.class, oldAuth, "mScheduler")).shutdownNow();
        }
        set(AetherSDK.class, "_instance", null);
        set(MobileAds.class, "sRewardedVideoAd", null);
        set(com.appsflyer.AppsFlyerLib.class, "sInstance", null);
        set(com.vellano.notification.NotificationPlugin.class, "instance", null);
        set(com.dordenix.notification.NotificationPlugin.class, "instance", null);
        // Statics outside AetherSDK are cleared too, so each start sees no bridge target, no
        // current activity and empty message, call and event logs.
        AetherSDKBridge.setGameObjectName(null);
        UnityPlayer.currentActivity = null;
        UnityPlayer.sMessages.clear();
        ShadowAuthServiceJniListener.sCalls.clear();
        FlurryAgent.sApiKey = null;
        FlurryAgent.sUserId = null;
        FlurryAgent.sEvents.clear();
    }

    public void signIn() {
        signIn(null);
    }

    public void signIn(AetherIdentity identity) {
        // Blocks for up to 20000 ms. If onAuthenticated never arrives, the call ends in the "timed
        // out" assertion rather than a specific failure.
        auth.authenticate(API_KEY, "demo-secret", SERVICES, identity);
        waitFor(() -> events.has("onAuthenticated"));
    }

    /** Signs in and waits until the providers the backend lists are initialised. */
    public void signInWithProviders() {
        signIn();
        waitFor(() -> new File(activity.getFilesDir(), "providers.json").exists());
    }

    public void stop() {
        backend.stop();
    }

    /** Runs the main looper (where Volley and the stand-ins deliver) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // For example, each pass sleeps about 5 ms and then idles the looper by the measured gap
        // (say 6 ms), so a post delayed 1000 ms runs after about 1000 ms of real waiting.
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            assertTrue("timed out", now < end);
            // The looper's clock keeps step with real time, so delayed posts come due.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Once the condition holds, one last idle runs whatever is already due, so work posted
        // alongside it is not left pending.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run for a while, for things that must not happen. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition only watches the clock, so the looper runs the whole time. ms must stay
        // under 20000, or the timeout assertion fires first.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    private static Object get(Class<?> c, Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones, so the
        // class passed must be the one that declares the field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
