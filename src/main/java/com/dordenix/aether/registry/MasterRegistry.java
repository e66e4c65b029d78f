/*
 * Keeps a fixed list of dotted names under the aether plugin namespace, filled once in the
 * constructor and returned by getPluginClasses. The list lives per instance, so each new
 * MasterRegistry starts with the same entries in the same order.
 */
package com.dordenix.aether.registry;

import java.util.ArrayList;
import java.util.List;

public class MasterRegistry {

    /**
     * Starts empty and is filled only by the constructor. Because getPluginClasses hands out this
     * same object, changes made by a caller show up in later calls on this instance.
     */
    private List<String> registry = new ArrayList<String>();

    // -------------------------------------------------
    // ctor
    // -------------------------------------------------
    public MasterRegistry(){

        // Entries are appended in exactly this sequence, so the returned list keeps it: the bare
        // mediation and analytics names sit among their sub-entries rather than first. Nothing
        // checks for duplicates.
        this.registry.add("com.dordenix.aether.plugin.mediation.admob");
        this.registry.add("com.dordenix.aether.plugin.mediation.tapdaq");
        this.registry.add("com.dordenix.aether.plugin.auth");
        this.registry.add("com.dordenix.aether.plugin.mediation.applovin");
        this.registry.add("com.dordenix.aether.plugin.locale");
        this.registry.add("com.dordenix.aether.plugin.mediation");
        this.registry.add("com.dordenix.aether.plugin.mediation.adcolony");
        this.registry.add("com.dordenix.aether.plugin.mediation.heyzap");
        this.registry.add("com.dordenix.aether.plugin.mediation.ironsrc");
        this.registry.add("com.dordenix.aether.plugin.analytics.appsflyer");
        this.registry.add("com.dordenix.aether.plugin.mediation.vungle");
        this.registry.add("com.dordenix.aether.plugin.mediation.chartboost");
        this.registry.add("com.dordenix.aether.plugin.analytics");
        this.registry.add("com.dordenix.aether.plugin.mediation.unityads");
        this.registry.add("com.dordenix.aether.plugin.analytics.flurry");
        this.registry.add("com.dordenix.aether.plugin.mediation.fan");
        this.registry.add("com.dordenix.aether.plugin.mediation.webview");
        this.registry.add("com.dordenix.aether.plugin.mediation.dispatch");


    }

    // -------------------------------------------------
    // getPluginClasses
    // -------------------------------------------------
    public final List<String> getPluginClasses(){
        // Returns the live field itself, not a copy.
        return this.registry;
    }

}
