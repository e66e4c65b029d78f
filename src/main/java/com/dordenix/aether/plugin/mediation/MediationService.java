/*
 * Service plugin contract, under ID "mediation", that runs ad events by name and reports outcomes
 * to registered listeners. Listener callbacks name the provider object and instance ID and, on
 * success, a JSON object wrapping the provider instance; failures carry a MediationError instead.
 */
package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.core.AetherServicePlugin;

import java.util.List;

import org.json.JSONObject;

public interface MediationService extends AetherServicePlugin {
    public static final String ID = "mediation";

    public interface Listener {
        void didChangeAvailability(Object adProvider, String instanceId, JSONObject wrappedProviderInstance, Boolean isAvailable);

        void didClick(Object adProvider, String instanceId, JSONObject wrappedProviderInstance);

        void didConfirmReward(Object adProvider, String instanceId, JSONObject wrappedProviderInstance, List<RewardItem> rewards);
        void didFailReward(Object adProvider, String instanceId, MediationError error);

        /**
         * Init failures carry no instance ID, only the provider and the error.
         */
        void didFailToInit(Object adProvider, MediationError error);
        void didFailToPreload(Object adProvider, String instanceId, MediationError error);
        void didFailToStart(Object adProvider, String instanceId, MediationError error);
        void didPreload(Object adProvider, String instanceId, JSONObject wrappedProviderInstance);
        void didStart(Object adProvider, String instanceId, JSONObject wrappedProviderInstance);
        void didStop(Object adProvider, String instanceId, JSONObject wrappedProviderInstance);
    }

    void registerListener(Listener l);
    void removeListener(Listener l);

    /**
     * Events are addressed by name with JSON arguments; stopping needs only the name.
     */
    void preloadEvent(String eventName, JSONObject args);
    void startEvent(String eventName, JSONObject args);
    void stopEvent(String eventName);
    void suppressEvents(Boolean suppress);
}
