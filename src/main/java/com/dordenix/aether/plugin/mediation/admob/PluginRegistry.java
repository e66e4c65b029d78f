/*
 * Lists the fully qualified name of this package's single plugin class, AdmobMediationProvider.
 */
package com.dordenix.aether.plugin.mediation.admob;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
	private List<String> registry = new ArrayList<String>();

	public PluginRegistry(){
		registry.add("com.dordenix.aether.plugin.mediation.admob.AdmobMediationProvider");
	}

	public final List<String> getPluginClasses() {
		return registry;
	}
}
