// Stand-in for the Urban Airship push SDK, which no registry here serves. It holds the
// notification factory and the user-notifications switch, and keeps the device's tags in the
// stand-in's own SharedPreferences so they live across runs; nothing is sent anywhere.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashSet;
import java.util.Set;

public class PushManager {

    private static final String PREFS_NAME = "com.urbanairship.push.tags";
    private static final String KEY_TAGS = "tags";

    private final SharedPreferences prefs;
    private volatile NotificationFactory notificationFactory;
    private volatile boolean userNotificationsEnabled;

    public PushManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    /** A copy of the stored tags; changes to it are kept only through setTags. */
    public synchronized Set<String> getTags() {
        return new HashSet<>(prefs.getStringSet(KEY_TAGS, new HashSet<String>()));
    }

    /** Replaces the stored tags with the given set. */
    public synchronized void setTags(Set<String> tags) {
        prefs.edit().putStringSet(KEY_TAGS, new HashSet<>(tags)).apply();
    }
}
