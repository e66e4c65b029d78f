/*
 * Implements the locale service plugin by reading the JVM default locale; the other plugin hooks
 * do nothing and supply no activity callbacks.
 */
package com.dordenix.aether.plugin.locale;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;

import java.util.Locale;

@AetherPlugin(id = LocaleService.ID, type = AetherPluginType.Service)
public class LocaleServiceImpl implements LocaleService {
    @Override
    public String getCurrentLocale() {
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        // A locale with only a language, such as "de", has an empty country, so the result becomes
        // "de-US"; "en" with "GB" gives "en-GB".
        if (country.length() == 0) {
            country = "US";
        }
        return lang + "-" + country;
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        return null;
    }
    @Override
    public void setRequestQueue(RequestQueue queue) {}
    @Override
    public void registerPlugin(String id, Class<?> serviceClass, Object instance) {}
}
