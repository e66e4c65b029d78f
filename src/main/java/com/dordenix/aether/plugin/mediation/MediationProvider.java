/*
 * Contract each ad provider fulfils: take a listener for its callbacks, initialise from a JSON
 * config reporting success, report readiness, and preload, start or stop ads per instance ID.
 */
package com.dordenix.aether.plugin.mediation;

import android.content.Context;

import com.dordenix.aether.core.ActivityLifecycleListener;

import org.json.JSONObject;

public interface MediationProvider {
    ActivityLifecycleListener getActivityLifecycleListener();

    void setMediationListener(MediationService.Listener listener);
    boolean initWithData(Context context, JSONObject config);
    boolean isReady();
    void preload(String instanceId, JSONObject data);
    void start(String instanceId, JSONObject data);
    void stop(String instanceId);
}
