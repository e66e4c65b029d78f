// The game's part, and no more: what a Unity game's Application and C# script do with the SDK,
// run under Robolectric against the backend stand-in. Run it with the README's example command.
import android.app.Activity;
import android.os.Looper;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.plugin.analytics.AnalyticsService;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aethersdkbridgeandroid.AetherSDKBridge;
import com.dordenix.aethersdkbridgeandroid.AuthServiceJniListener;
import com.dordenix.aethersdkbridgeandroid.AuthServiceListener;
import com.dordenix.aethersdkbridgeandroid.MediationServiceJniListener;
import com.dordenix.aethersdkbridgeandroid.MediationServiceListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.vellano.notification.NotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.BackendServer;
import standin.ShadowAuthServiceJniListener;
import standin.ShadowMediationServiceJniListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * Instrumenting the bridge package lets the two listed shadows take the place of the JNI listener
 * classes that the script registers below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dordenix.aethersdkbridgeandroid",
        shadows = {ShadowAuthServiceJniListener.class, ShadowMediationServiceJniListener.class})
public class GameExample {
    @Test
    public void play() throws Exception {
        // The backend is built from the stubs file, stopped on the last line, and its URL replaces
        // the auth endpoint before sign-in.
        BackendServer backend = new BackendServer("stubs/backend.json");

        // Application.onCreate, then the Unity activity.
        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume before the script runs; its
        // files directory is where the sign-in wait looks for providers.json.
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // The C# script.
        AetherSDKBridge.setGameObjectName("AetherSDK");
        AuthServiceImpl auth = (AuthServiceImpl) AetherSDK.getService("auth");
        MediationService mediation = (MediationService) AetherSDK.getService("mediation");
        // Each service gets a plain listener and a JNI listener; the JNI ones are the classes the
        // shadows in @Config replace.
        auth.registerListener(new AuthServiceListener());
        auth.registerListener(new AuthServiceJniListener());
        mediation.registerListener(new MediationServiceListener());
        mediation.registerListener(new MediationServiceJniListener());
        // The endpoint must be overridden before authenticate, or the sign-in request would not go
        // to the local backend.
        auth.overrideEndpoint(backend.getUrl());
        // The null identity is cast to String to select the overload that takes identity JSON
        // rather than the one that takes an AetherIdentity.
        auth.authenticate("demo-app-key", "demo-secret", new String[]{"mediation", "telemetry"}, (String) null);
        // Sign-in completes asynchronously; providers.json appearing in the files directory marks
        // the point where mediation can be used.
        runUntil(() -> new File(activity.getFilesDir(), "providers.json").exists());

        // Each step waits on the message recorded in UnityPlayer.sMessages, so the ad has loaded,
        // been shown and closed before analytics runs.
        mediation.preloadEvent("level_end", null);
        runUntil(() -> UnityPlayer.sMessages.toString().contains("didPreload#level_end"));
        mediation.startEvent("level_end", null);
        runUntil(() -> UnityPlayer.sMessages.toString().contains("didStop#level_end"));

        ((AnalyticsService) AetherSDK.getService("analytics")).logEvent("level_complete");
        NotificationPlugin.Instance().AcceptSendNotificationRequest(1, "Lives refilled", "Come back and play!", 60);

        System.out.println("--- reached Unity ---");
        // Prints every message that reached Unity, in the order recorded.
        for (String message : UnityPlayer.sMessages) System.out.println(message);
        backend.stop();
    }

    /** Runs the main looper, where answers and callbacks land, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds, each running 10 ms of main-looper time and then sleeping 10 ms of
        // real time so that background threads can answer; a condition that already holds skips
        // the loop.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so work done in the last round still
        // counts.
        if (!condition.getAsBoolean()) throw new AssertionError("the game waited in vain");
    }
}
