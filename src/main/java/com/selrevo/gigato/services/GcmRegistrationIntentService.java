/*
 * Fetches a GCM registration token for the sender ID on the worker thread and keeps it in a static
 * field that mirrors the "id" preferences under key "t". The field loads at class initialization,
 * so GigatoApplication.context must already be set by then. On IOException the previous token is
 * kept.
 */
package com.selrevo.gigato.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.selrevo.gigato.market.GigatoApplication;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService {

    private final static String GOOGLE_API_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    private static String token = GcmRegistrationIntentService.readToken();
    
    private static String readToken() {
        return GigatoApplication.context.getSharedPreferences("id", Context.MODE_PRIVATE).getString("t", null);
    }

    public GcmRegistrationIntentService() {
        super("GcmRegistrationIntentService");
    }

    /**
     * @return The GCM Registration ID
     */
    public static String getToken() {
        return token;
    }

    private static void setToken(String newToken) {
        token = newToken;
        // commit() writes synchronously, which is acceptable here because it runs on the worker
        // thread.
        GigatoApplication.context.getSharedPreferences("id", Context.MODE_PRIVATE).
                edit().putString("t", token).commit();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            // using the (Sender ID) value here.
            setToken(InstanceID.getInstance(this).getToken(GOOGLE_API_PROJECT_NUMBER, "GCM", null));
        } catch (IOException ignored) {
        }
    }

}
