// Stand-in for the Google Cloud Messaging client SDK (play-services-gcm), which no registry here
// serves. A push reaches the app the way GCM hands it over: the listener service is started with
// the message's extras ("from" = sender id, the rest = the message data) and passes them to
// onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    private static final String EXTRA_FROM = "from";

    /**
     * Called once per message, on the thread that started the service. Subclasses override it;
     * the base has nothing to do with a message.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            Bundle data = extras == null ? new Bundle() : new Bundle(extras);
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
