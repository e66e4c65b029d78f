/*
 * Merges string key/value pairs from one callback into the attribution map it was built with,
 * turns that map into JSON and passes it, keyed "deeplinkAttribution", to AppsFlyerLib together
 * with a context held only weakly. The other callback sends the same map unchanged and reports the
 * message to onAttributionFailure on AppsFlyerLib.ͺ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibClosure implements p.a {
    private AppsFlyerLib appsFlyerLib;
    private Map attributionData;
    private WeakReference contextRef;
    
    AppsFlyerLibClosure(final AppsFlyerLib appsFlyerLib, final Map attributionData, final WeakReference contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = attributionData;
        this.contextRef = contextRef;
    }
    
    @Override
    public final void ˎ(final Map<String, String> map) {
        // Incoming entries overwrite existing values with the same key, so the later source wins
        // for shared keys.
        for (final String s : map.keySet()) {
            this.attributionData.put(s, map.get(s));
        }
        this.sendDeeplinkAttribution(this.attributionData);
        AppsFlyerLib.access$7500(this.attributionData);
    }
    
    @Override
    public final void ˋ(final String s) {
        // When this field is null the method returns before anything is sent, so the stored map is
        // not written either.
        if (AppsFlyerLib.ͺ == null) {
            return;
        }
        this.sendDeeplinkAttribution(this.attributionData);
        AppsFlyerLib.ͺ.onAttributionFailure(s);
    }
    
    // Stores the collected attribution data as JSON while the context is still alive.
    private void sendDeeplinkAttribution(final Map<String, String> map) {
        final Context context = (Context)this.contextRef.get();
        // Once the context has been garbage-collected nothing is written, and no error is raised.
        if (context == null) {
            return;
        }
        final String string = new JSONObject(map).toString();
        AppsFlyerLib.access$7100(context, "deeplinkAttribution", string);
    }
}
