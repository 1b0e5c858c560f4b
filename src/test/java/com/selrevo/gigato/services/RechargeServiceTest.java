/*
 * Robolectric tests of a recharge after the user confirms it on the Wallet tab. The test server
 * moves the request on with each advanceRecharges call, and the app learns the outcome either by
 * polling when the CHECK_RECHARGE_STATUS alarm fires or from a status push delivered by
 * deliverOutbox. A final status clears the saved recharge requests. It shows the success or error
 * overlay on a resumed main screen, or a notification while the screen is paused, with the overlay
 * waiting for the next resume. After a single advance the request is still open and the alarm
 * stays scheduled; overlays close through a Dismiss action-bar item, which dismiss checks.
 */
package com.selrevo.gigato.services;

import static com.selrevo.gigato.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The status of a requested recharge: polled by RechargeService on the CHECK_RECHARGE_STATUS
 * alarm, or pushed by the server, and shown on the main screen or as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeServiceTest {
    /**
     * Menu item id of the Dismiss action; dismiss checks its title before clicking it.
     */
    private static final int DISMISS = 101;

    @Test
    public void successfulRechargeShowsOverlayAndRefreshesWallet() {
        MainActivity main = pendingRecharge();
        // Two advances take the request to a final status; pendingOrInProgressStatusPollsAgain
        // shows that one advance still leaves it open.
        Device.server().advanceRecharges();
        Device.server().advanceRecharges();
        Device.fireAlarms("CHECK_RECHARGE_STATUS");

        // No request is left to poll once the success is read.
        assertNull(GigatoApplication.sv.getRechargeRequests());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recharge_success_overlay).getVisibility());
        assertEquals("100", text(main, R.id.recharged_amount));
        // The wallet total after the refresh.
        assertEquals("10", text(main, R.id.total_data_usage));
        // Child 0 of the wallet list must be the recharge entry, so the newest item is at the top.
        TextView newest = (TextView) ((android.support.v7.widget.RecyclerView) main.findViewById(R.id.recycler))
                .getChildAt(0).findViewById(R.id.wallet_item_line1);
        assertEquals("Recharged 100 MB", newest.getText().toString());

        Device.tapText(main, "Rate the app");
        // "Rate the app" opens the store details page of the app's own package.
        assertTrue(shadowOf(Device.app()).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.gigato.market&"));
        dismiss(main, R.id.recharge_success_overlay);
    }

    @Test
    public void failedRechargeNotifiesWhileAwayAndShowsErrorOnReturn() {
        // A limit of 0 makes the server fail the recharge.
        Device.server().setDailyRechargeLimit(0);
        MainActivity main = pendingRecharge();
        String id = GigatoApplication.sv.getRechargeRequests().get(0);
        // Paused before the result arrives, so the failure must go to a notification instead of
        // the overlay.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Device.server().advanceRecharges();
        Device.server().advanceRecharges();
        Device.fireAlarms("CHECK_RECHARGE_STATUS");

        List<Notification> shown = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Recharge failed", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The error overlay is not shown until the screen resumes.
        assertEquals(View.GONE, main.findViewById(R.id.error_overlay).getVisibility());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Device.settle();
        assertEquals("Recharge Failed", text(main, R.id.error_text_top));
        assertEquals("You have reached the daily recharge limit\n\nID: " + id + "/6", text(main, R.id.error_text_bottom));
        dismiss(main, R.id.error_overlay);
    }

    @Test
    public void pendingOrInProgressStatusPollsAgain() {
        MainActivity main = pendingRecharge();
        // The first poll comes before any advance, so it finds the request still open.
        Device.fireAlarms("CHECK_RECHARGE_STATUS");
        Device.server().advanceRecharges();
        Device.fireAlarms("CHECK_RECHARGE_STATUS");

        assertEquals(1, GigatoApplication.sv.getRechargeRequests().size());
        // Polling is scheduled again while the status is not final.
        assertNotNull(alarm("CHECK_RECHARGE_STATUS"));
        assertEquals(View.GONE, main.findViewById(R.id.recharge_success_overlay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.error_overlay).getVisibility());
        assertEquals("Your recharge is on its way.", text(main, R.id.recharges_available));
    }

    @Test
    public void pushedStatusShowsResultAndEndsPolling() {
        MainActivity main = pendingRecharge();
        Device.server().advanceRecharges();
        Device.server().advanceRecharges();
        // The status push alone ends the request, with no alarm fired.
        Device.deliverOutbox();

        assertNull(GigatoApplication.sv.getRechargeRequests());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recharge_success_overlay).getVisibility());
        Device.fireAlarms("CHECK_RECHARGE_STATUS");
        // Firing the alarm finds nothing to poll, so no new alarm is scheduled.
        assertNull(alarm("CHECK_RECHARGE_STATUS"));
    }

    /**
     * A signed-up user whose wallet held one pack has confirmed a recharge on the Wallet tab; the
     * gateway has not moved it yet.
     */
    private static MainActivity pendingRecharge() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.redeemCodes(main, "GIFT50", "ALPHA25");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        main.findViewById(R.id.recharge_button).performClick();
        Device.settle();
        // Confirms the recharge in the dialog the button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        return main;
    }

    /** The action bar offers Dismiss while the overlay shows; choosing it hides the overlay. */
    private static void dismiss(MainActivity main, int overlay) {
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("Dismiss", menu.findItem(DISMISS).getTitle().toString());
        shadowOf(main).clickMenuItem(DISMISS);
        Device.settle();
        assertEquals(View.GONE, main.findViewById(overlay).getVisibility());
        // The Dismiss item is gone once the overlay hides.
        assertNull(shadowOf(main).getOptionsMenu().findItem(DISMISS));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matched by the action of the intent inside the alarm's PendingIntent; returns the
            // first match, or null when none matches.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
