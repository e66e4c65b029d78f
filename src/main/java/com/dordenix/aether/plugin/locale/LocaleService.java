/*
 * Service plugin contract, under ID "locale", for reporting the device's current locale.
 */
package com.dordenix.aether.plugin.locale;

import com.dordenix.aether.core.AetherServicePlugin;

public interface LocaleService extends AetherServicePlugin {
    public static final String ID = "locale";

    String getCurrentLocale();
}
