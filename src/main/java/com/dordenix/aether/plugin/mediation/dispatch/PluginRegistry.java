/*
 * Holds one class name string, the dispatch mediation provider, and returns the list itself rather
 * than a copy.
 */
package com.dordenix.aether.plugin.mediation.dispatch;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
	private List<String> plugin_registry = new ArrayList<String>();
	public PluginRegistry() { plugin_registry.add("com.dordenix.aether.plugin.mediation.dispatch.DispatchMediationProvider"); }

	public final List<String> getPluginClasses() {
		return plugin_registry;
	}
}
