// Stand-in for the ironSource SDK: the integration check, which only logs.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    /**
     * Validates nothing; only logs the activity class.
     */
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "validateIntegration " + activity.getClass().getName());
    }
}
