package com.zalvitro.androidreader.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvitro.androidreader.util.Logger;

/**
 * Sends app events to Firebase Analytics. Events logged before init are dropped with an error.
 */
public class AnalyticsTracker {

    private static FirebaseAnalytics analytics;

    private AnalyticsTracker() {}

    /**
     * Must run before logEvent; getInstance returns the same shared instance, so a second call
     * changes nothing.
     */
    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /** Logs the event with no parameters. */
    public static void logEvent(String event) {
        // Dropping the event keeps an early call from throwing.
        if (analytics == null) {
            Logger.error("AnalyticsTracker", "logEvent(" + event + ") called before init");
            return;
        }
        analytics.logEvent(event, null);
    }
}
