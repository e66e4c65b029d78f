/*
 * Records each preloaded placement's config and, on start, reports that config straight back as a
 * start immediately followed by a stop, so a placement shows nothing and ends at once. preload
 * stores the data by placement id and reports didPreload; start reads that stored config back.
 * initWithData ignores its arguments, and readiness depends only on a listener having been set.
 */
package com.dordenix.aether.plugin.mediation.dispatch;

import android.content.Context;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationErrorCodes;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.util.HashMap;

import org.json.JSONObject;

@AetherPlugin(id = "dispatch", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class DispatchMediationProvider extends MediationProviderBase {
	private MediationService.Listener listener;
	/**
	 * Keyed by placement id; a repeated preload for the same id replaces the earlier config, and
	 * entries are only ever added, so a placement can be started again and again.
	 */
	private HashMap<String, JSONObject> requests = new HashMap<>();

	@Override
	public void setMediationListener(MediationService.Listener listener) {
		this.listener = listener;
	}

	@Override
	public boolean initWithData(Context appContext, JSONObject data) {
		return true;
	}

	@Override
	public boolean isReady() {
		return listener != null;
	}

	@Override
	public void preload(String placementId, JSONObject data) {
		requests.put(placementId, data);
		if(listener != null)
			listener.didPreload(this, placementId, data);
	}

	@Override
	public void start(String placementId, JSONObject optData) {
		// The config comes from preload, not from optData, which start never reads.
		JSONObject config = requests.get(placementId);
		if(config != null) {
			if(listener != null)
				listener.didStart(this, placementId, config);
			// Both events fire in the same call, with the listener checked before each one.
			if(listener != null)
				listener.didStop(this, placementId, config);
		} else {
			// Unknown placements report an INVALIDATED failure instead of a start.
			if(listener != null)
				listener.didFailToStart(this, placementId, new MediationError(0, MediationErrorCodes.INVALIDATED, null, "Placement not found."));
		}
	}
}
