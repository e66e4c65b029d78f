package com.dordenix.aether.core;

import android.app.Application;

import com.android.volley.RequestQueue;

/**
 * Interface for all Aether Service Plugins.
 */
public interface AetherServicePlugin {

    //******************************************************************
    // Mandatory methods for all plugins

    public void registerPlugin(String id, Class<?> cls, Object svc);

    /**
     * Called once, right after the service is instantiated and before any initializer runs.
     */
    public void setRequestQueue(RequestQueue queue);

    /**
     * May return null, in which case the service receives no lifecycle callbacks.
     */
    public Application.ActivityLifecycleCallbacks getActivityListener();
}
