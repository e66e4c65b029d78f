// Stand-in for the Flurry SDK (not served by any registry): takes the key, the user id and the
// events it is given and logs them; build starts a session and tells the listener.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    public static String sApiKey;
    public static String sUserId;
    /** Each logged event as "name" followed by its parameters, e.g. "level_up {level=3}". */
    public static final List<String> sEvents = new ArrayList<>();

    public static void setUserId(String id) {
        Log.i(LOG_TAG, "user " + id);
        sUserId = id;
    }

    public static void logEvent(String eventId) {
        Log.i(LOG_TAG, "event " + eventId);
        sEvents.add(eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        String entry = eventId + " " + parameters;
        Log.i(LOG_TAG, "event " + entry);
        sEvents.add(entry);
    }

    public static class Builder {
        private FlurryAgentListener mListener;

        /**
         * This and the next three options are accepted and dropped, unlike Flurry, which applies
         * them to logging, crash capture and session length.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            mListener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(LOG_TAG, "session started " + apiKey);
            sApiKey = apiKey;
            if (mListener != null) mListener.onSessionStarted();
        }
    }
}
