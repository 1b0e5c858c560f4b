/*
 * Checks the GCM token lifecycle. Sign-up reports the current token, and a refresh started through
 * GcmInstanceIDListenerService fetches a new token and stores it in the "id" preferences under
 * "t". startActionReportGcmTokenToServer records the token as reported only after a call the
 * server accepts. Once the token is reported, a further start sends no second refreshgcmid
 * request.
 */
package com.selrevo.gigato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.selrevo.gigato.Device;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.network.RetroFitNetworkCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcmTokenTest {

    @Test
    public void aRefreshedTokenIsStoredAndReportedOnce() {
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        String reported = GigatoApplication.sv.getReportedGcmToken();
        assertEquals(GcmRegistrationIntentService.getToken(), reported);
        // The number of refreshgcmid requests so far, so the end can check that exactly one more
        // was sent.
        int reports = Device.server().storedRequests("refreshgcmid").size();

        // InstanceID drops the old token and asks the app to fetch a new one.
        Device.app().getSharedPreferences("com.google.android.gms.iid.tokens", Context.MODE_PRIVATE).edit().clear().commit();
        Device.app().startService(new Intent("com.google.android.gms.iid.InstanceID")
                .setClass(Device.app(), GcmInstanceIDListenerService.class));
        Device.settle();
        String token = GcmRegistrationIntentService.getToken();
        assertNotEquals(reported, token);
        assertEquals(token, Device.app().getSharedPreferences("id", Context.MODE_PRIVATE).getString("t", null));

        // A server that answers with an error status has not taken the token.
        RetroFitNetworkCalls.ServerCall serverCall = GigatoApplication.serverCall;
        // A client built from the app's Retrofit setup with only the base URL changed, so every
        // call goes to the "moved/" path of the same test server.
        GigatoApplication.serverCall = GigatoApplication.retrofit.newBuilder().baseUrl(Device.server().url() + "moved/").build()
                .create(RetroFitNetworkCalls.ServerCall.class);
        GigatoService.startActionReportGcmTokenToServer(Device.app());
        Device.settle();
        assertEquals(reported, GigatoApplication.sv.getReportedGcmToken());

        GigatoApplication.serverCall = serverCall;
        // The first report with the working client sends the new token; the second finds it
        // already reported and must send nothing, which the reports + 1 count below checks.
        GigatoService.startActionReportGcmTokenToServer(Device.app());
        Device.settle();
        GigatoService.startActionReportGcmTokenToServer(Device.app());
        Device.settle();

        assertEquals(token, GigatoApplication.sv.getReportedGcmToken());
        assertEquals(reports + 1, Device.server().storedRequests("refreshgcmid").size());
        // Index reports is the first request sent after the count was taken, that is, the one new
        // report.
        assertTrue(Device.server().storedRequests("refreshgcmid").get(reports).contains(token));
    }
}
