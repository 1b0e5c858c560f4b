// Stand-in for the Simility fraud-check SDK, which no registry here serves. start only
// remembers the customer id and that it was started; nothing is collected or sent anywhere.
package com.simility.sdk;

import android.content.Context;

public class Simility {

    private static String customerId;
    private static boolean started;

    public static synchronized void start(Context context, String customerId) {
        Simility.customerId = customerId;
        started = true;
    }
}
