// Stand-in for the Urban Airship push SDK, which no registry here serves. takeOff makes the
// shared instance and hands it to the callback at once; pushes reach the app through GCM, so the
// instance only holds the push settings and the device's tag set (see PushManager).
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final PushManager pushManager;

    private UAirship(Application application) {
        pushManager = new PushManager(application);
    }

    /** Makes the shared instance (a new one on each call) and calls the callback with it, if any. */
    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        UAirship airship = new UAirship(application);
        synchronized (UAirship.class) {
            sharedAirship = airship;
        }
        if (readyCallback != null) {
            readyCallback.onAirshipReady(airship);
        }
    }

    /**
     * @throws IllegalStateException before takeOff
     */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
