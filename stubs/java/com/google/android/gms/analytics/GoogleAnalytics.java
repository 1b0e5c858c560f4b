// Stand-in for Google Analytics v4 (play-services-analytics), which no registry here serves.
// It makes trackers from a tracker XML resource (its "ga_trackingId" string) and, once auto
// activity reports are on, sends a screen view through each tracker that tracks activities
// whenever an activity starts. Hits are only logged (see Tracker.send).
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {

    private static final String TRACKING_ID_KEY = "ga_trackingId";

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Tracker> trackers = new CopyOnWriteArrayList<>();
    private boolean autoActivityReports;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application; a new application (a new process or test) gets a new one. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.context != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    /** Makes a tracker whose tracking id is the "ga_trackingId" string of the given XML resource. */
    public Tracker newTracker(int xmlRes) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && TRACKING_ID_KEY.equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("unreadable tracker configuration " + xmlRes, e);
        } finally {
            parser.close();
        }
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /** Reports each activity start to the trackers that have auto activity tracking on. */
    public synchronized void enableAutoActivityReports(Application application) {
        if (autoActivityReports) {
            return;
        }
        autoActivityReports = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                for (Tracker tracker : trackers) {
                    if (tracker.isAutoActivityTracking()) {
                        tracker.setScreenName(activity.getClass().getName());
                        tracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }
                }
            }

            // Only starts are reported.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }
}
