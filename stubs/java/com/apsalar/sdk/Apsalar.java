// Stand-in for the Apsalar attribution SDK, which no registry here serves. It keeps whether a
// session is open and the context the open session was started with; nothing is sent anywhere.
package com.apsalar.sdk;

import android.content.Context;

public class Apsalar {

    private static boolean sessionOpen;
    private static Context sessionContext;

    /** Opens a session for the given account; an open session is replaced. */
    public static synchronized void startSession(Context context, String apiKeyName, String secret) {
        sessionContext = context;
        sessionOpen = true;
    }

    public static synchronized void endSession() {
        sessionOpen = false;
    }

    /** Lets go of the context the last session was started with. */
    public static synchronized void unregisterApsalarReceiver() {
        sessionContext = null;
    }
}
