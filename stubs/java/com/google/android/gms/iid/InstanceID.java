// Stand-in for the Google InstanceID client SDK (play-services-iid), which no registry here
// serves. getToken makes a random token once per authorized entity and scope and keeps it in the
// stand-in's own SharedPreferences, so the same token comes back on later calls and runs.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.iid.tokens";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        return new InstanceID(appContext != null ? appContext : context);
    }

    /**
     * Returns the token for this entity and scope, making and storing one on the first call.
     * The extras are not used here.
     *
     * @throws IOException when a new token cannot be written to storage
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String key = authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("could not store the token for " + key);
                }
            }
            return token;
        }
    }
}
