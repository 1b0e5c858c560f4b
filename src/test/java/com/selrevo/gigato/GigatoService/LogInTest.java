/*
 * Robolectric tests for logging back in after the stored user id is lost. loseUserId signs up,
 * keeps the id in a field, clears it, and fires a usage poll so that the service starts a log-in
 * and opens the log-in screen. The tests then drive the outcome in different ways: delivering the
 * server's queued verification push, letting the timeout alarm fire first, replaying a push from
 * an earlier log-in, or failing the log-in for lack of network and restoring it.
 * nextStartedActivity takes the next queued activity intent, so each call sees a later start.
 */
package com.selrevo.gigato.GigatoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.market.EntryActivity;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.LogInActivity;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.network.RetroFitNetworkCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import gigato.server.OutboxMessage;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

    private static final String PHONE = "9876543210";

    /**
     * Set by loseUserId before the id is cleared, so a test can check that logging back in
     * restores the same id.
     */
    private String userId;

    /**
     * A signed-up user whose id is gone: the next GigatoService action logs them out and the main
     * screen hands over to the log-in screen.
     */
    private LogInActivity loseUserId() {
        Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        userId = GigatoApplication.sv.getUserId();
        // A null user id is what makes the next service action treat the user as logged out.
        GigatoApplication.sv.setUserId(null);
        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        // Builds whatever activity the service started and hands it back as a LogInActivity.
        return Device.openStartedActivity();
    }

    private static String nextStartedActivity() {
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        // Robolectric removes each intent from its queue as it is returned, so null means nothing
        // else has been started since the last call.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theVerificationPushLogsTheUserBackIn() {
        LogInActivity logIn = loseUserId();
        assertTrue(GigatoApplication.sv.getLoggingBackIn());
        assertEquals(PHONE, GigatoApplication.sv.getPhoneNumber());

        // Delivers the pushes the replacement server has queued, including the verification push
        // for this log-in.
        Device.deliverOutbox();

        assertFalse(GigatoApplication.sv.getLoggingBackIn());
        assertEquals(userId, GigatoApplication.sv.getUserId());
        assertEquals("Alpha Mobile", GigatoApplication.sv.getOperatorName());
        assertEquals("Delhi", GigatoApplication.sv.getCircleName());
        assertEquals("user" + PHONE + "@example.com", GigatoApplication.sv.getEncryptedString("Preferred Email", null));
        assertEquals(100, GigatoApplication.sv.getDataPackSize());
        assertEquals(22300, GigatoApplication.sv.getMinimumAcceptableVersion());
        assertEquals("Restoring promotions...", ((TextView) logIn.findViewById(R.id.body)).getText().toString());

        // The push opens the main screen, which restores the promotions; the log-in screen then
        // opens it again and leaves.
        Device.openStartedActivity();
        assertTrue(GigatoApplication.sv.getFtueCompleted());
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        assertTrue(logIn.isFinishing());

        // Once logged in, the timeout alarm leaves the user alone.
        Device.fireAlarms(GigatoService.ACTION_LOG_IN_GCM_TIMEOUT_ALARM);
        // The phone number is still set, so the timeout alarm did not clear the app data after the
        // log-in succeeded.
        assertEquals(PHONE, GigatoApplication.sv.getPhoneNumber());
    }

    @Test
    public void withNoVerificationPushTheTimeoutClearsTheAppData() {
        LogInActivity logIn = loseUserId();

        // The timeout fires while the verification push is still queued and has not been
        // delivered.
        Device.fireAlarms(GigatoService.ACTION_LOG_IN_GCM_TIMEOUT_ALARM);

        assertNull(GigatoApplication.sv.getPhoneNumber());
        assertFalse(GigatoApplication.sv.getLoggingBackIn());
        assertEquals(EntryActivity.class.getName(), nextStartedActivity());
        assertTrue(logIn.isFinishing());
    }

    @Test
    public void aPushForAnEarlierLogInIsIgnored() {
        loseUserId();
        // takeOutbox removes the first log-in's push from the queue, so that deliverOutbox later
        // delivers only the second log-in's push, and the first one can be replayed by hand.
        List<OutboxMessage> earlier = Device.server().takeOutbox();
        // The app starts again while logging in and sends a new log-in.
        GigatoService.startActionLogIn(Device.app());
        Device.settle();

        // The stale push must change nothing: no user id, still logging in, and no screen started.
        Device.push(earlier.get(0).data);
        assertNull(GigatoApplication.sv.getUserId());
        assertTrue(GigatoApplication.sv.getLoggingBackIn());
        assertNull(nextStartedActivity());

        // The push for the current log-in is the one that completes it and opens the main screen.
        Device.deliverOutbox();
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        assertFalse(GigatoApplication.sv.getLoggingBackIn());
    }

    @Test
    public void aLogInWithoutNetworkIsSentAgainWhenTheNetworkReturns() {
        Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        GigatoApplication.sv.setUserId(null);
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The real network state and server call are kept here so they can be restored once the
        // offline attempt has been checked.
        RetroFitNetworkCalls.ServerCall serverCall = GigatoApplication.serverCall;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // Without a network no call reaches the server.
        GigatoApplication.serverCall = GigatoApplication.retrofit.newBuilder().baseUrl("http://127.0.0.1:1/apk/").build()
                .create(RetroFitNetworkCalls.ServerCall.class);

        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        // The log-in could not be sent, so the app marks it to be retried when connectivity comes
        // back.
        assertTrue(GigatoApplication.sv.getReLogInOnConnectivityRestored());
        assertTrue(Device.server().takeOutbox().isEmpty());

        GigatoApplication.serverCall = serverCall;
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network state is not enough on its own; the connectivity broadcast is what
        // makes the app resend the log-in.
        Device.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
        assertFalse(GigatoApplication.sv.getReLogInOnConnectivityRestored());

        Device.deliverOutbox();
        assertEquals(PHONE, GigatoApplication.sv.getPhoneNumber());
        assertFalse(GigatoApplication.sv.getLoggingBackIn());
        assertTrue(GigatoApplication.sv.getUserId() != null);
    }
}
