/*
 * Holds one class name string, for the ironsrc mediation provider, and returns the list itself
 * rather than a copy.
 */
package com.dordenix.aether.plugin.mediation.ironsrc;

import java.util.ArrayList;
import java.util.List;

//! PluginRegistry
public class PluginRegistry
{
	private List<String> plugin_registry = new ArrayList<String>();
	public PluginRegistry() { plugin_registry.add("com.dordenix.aether.plugin.mediation.ironsrc.IronsrcMediationProvider"); }

	public final List<String> getPluginClasses() {
		return plugin_registry;
	}
}
