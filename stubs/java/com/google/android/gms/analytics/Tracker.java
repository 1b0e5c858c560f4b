// Stand-in for Google Analytics v4 (play-services-analytics), which no registry here serves.
// A tracker stands in for the reporting service: each hit it is given is written to the debug
// log, together with the tracking id and the current screen name; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final String trackingId;
    private volatile String screenName;
    private volatile boolean autoActivityTracking;
    private Thread.UncaughtExceptionHandler previousHandler;
    private Thread.UncaughtExceptionHandler reportingHandler;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Logs one hit, as built by a HitBuilders builder. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        hit.putAll(params);
        Log.d(TAG, "hit " + hit);
    }

    /** The screen name goes with every later hit. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * When on, an uncaught exception is sent as a hit before the handler that was in place gets
     * it. Turning it off puts that handler back.
     */
    public synchronized void enableExceptionReporting(boolean enable) {
        if (enable && reportingHandler == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            reportingHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Map<String, String> hit = new LinkedHashMap<>();
                    hit.put("hitType", "exception");
                    hit.put("description", thread.getName() + ": " + e);
                    hit.put("fatal", "true");
                    send(hit);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            };
            previousHandler = previous;
            Thread.setDefaultUncaughtExceptionHandler(reportingHandler);
        } else if (!enable && reportingHandler != null) {
            if (Thread.getDefaultUncaughtExceptionHandler() == reportingHandler) {
                Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            }
            reportingHandler = null;
            previousHandler = null;
        }
    }

    /** When on, GoogleAnalytics' auto activity reports send a screen view here per activity start. */
    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    boolean isAutoActivityTracking() {
        return autoActivityTracking;
    }
}
