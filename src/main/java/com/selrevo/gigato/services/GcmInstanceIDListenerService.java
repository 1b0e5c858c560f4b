/*
 * When the instance ID token is refreshed, starts GcmRegistrationIntentService to fetch and save a
 * new token.
 */
package com.selrevo.gigato.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
