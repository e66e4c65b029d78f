/*
 * Default provider base that supplies no activity lifecycle listener and treats stop as a no-op.
 */
package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.ActivityLifecycleListener;

public abstract class MediationProviderBase implements MediationProvider {
    @Override
    public ActivityLifecycleListener getActivityLifecycleListener() {
        return null;
    }

    @Override
    public void stop(String instanceId) {}
}
