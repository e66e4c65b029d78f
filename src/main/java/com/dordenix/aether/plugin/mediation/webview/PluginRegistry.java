/*
 * Holds one class name string, the web page provider in this package, and returns the list itself
 * rather than a copy.
 */
package com.dordenix.aether.plugin.mediation.webview;

import java.util.ArrayList;
import java.util.List;

//! PluginRegistry
public class PluginRegistry
{
	private List<String> plugin_registry = new ArrayList<String>();
	public PluginRegistry() { plugin_registry.add("com.dordenix.aether.plugin.mediation.webview.WebViewProvider"); }

	public final List<String> getPluginClasses() {
		return plugin_registry;
	}
}
