/*
 * Gives services and providers an Application.ActivityLifecycleCallbacks whose every callback is
 * an empty body, so a subclass overrides only the callbacks it needs. The class keeps no state of
 * its own, so an instance registered unchanged reacts to no activity event at all.
 */
package com.dordenix.aether.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Base of every service and provider that receives activity callbacks; each callback does nothing
 * until a subclass overrides it.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
