// Stand-in for the Urban Airship push SDK, which no registry here serves. Base of the factories
// that PushManager.setNotificationFactory takes; it holds the context they were made with.
package com.urbanairship.push.notifications;

import android.content.Context;

public abstract class NotificationFactory {

    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }
}
