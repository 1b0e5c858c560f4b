/*
 * Robolectric tests that feed GCM data messages through Device.push and check the notification
 * each one leaves in the NotificationManager and the activity its tap or dismiss intent starts.
 * Two message shapes are covered: a "type"/"id" pair with a JSON "params" string, and flat keys
 * such as "notificationTapIntent" or "eFTUEDailyBonusTapIntent" with the fields beside them.
 * Notifications of one kind share an id, so a later push replaces an earlier one under
 * GENERIC_NOTIFICATION_ID. The recharge push also updates the saved recharge requests and raises
 * the notification tier, which a dismiss lowers again.
 */
package com.selrevo.gigato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.InformationActivity;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.util.GigatoNotificationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GigatoGcmListenerServiceTest {

    /**
     * Shadow of the app's NotificationManager, taken after sign-up; its size() counts every
     * notification posted during the test.
     */
    private ShadowNotificationManager notifications;

    /** A signed-up user who has left the main screen. */
    @Before
    public void signUp() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        // Pausing the main screen makes each push arrive as it would while the user is away.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        notifications = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Turns alternating keys and values into a map in argument order, e.g. ("type", "1", "id",
     * "m1") gives {type=1, id=m1}; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> push(String... keysAndValues) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private Notification shown(int id) {
        Notification notification = notifications.getNotification(id);
        // Fails with the id at hand instead of a NullPointerException in a later read.
        if (notification == null) throw new AssertionError("no notification " + id);
        return notification;
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Sends the notification's tap or dismiss intent and returns the activity it started. */
    private static Intent send(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Device.settle();
        // Takes the next queued activity start, or null when the intent started no activity, as
        // the recharge dismiss expects.
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    @Test
    public void eachPushTypeGivesItsNotificationAndTapAction() {
        Device.push(push("type", "1", "id", "m1", "params",
                "{\"notificationTitle\":\"News\",\"notificationBody\":\"Short\",\"notificationExtraText\":\"The whole story\"}"));
        Notification information = shown(GigatoNotificationController.GENERIC_NOTIFICATION_ID);
        assertEquals("News", title(information));
        Intent opened = send(information.contentIntent);
        assertEquals(InformationActivity.class.getName(), opened.getComponent().getClassName());
        InformationActivity informationActivity = Robolectric.buildActivity(InformationActivity.class, opened).setup().get();
        assertEquals("The whole story", ((TextView) informationActivity.findViewById(R.id.information_body)).getText().toString());
        // An information notification leaves tier 1 present.
        assertEquals(1, GigatoApplication.sv.getNotificationTierPresent());

        // Two pending requests, so the status push for r1 can be seen to remove only r1.
        GigatoApplication.sv.setRechargeRequests(java.util.Arrays.asList("r1", "r2"));
        Device.push(push("type", "0", "id", "m2", "params",
                "{\"rechargeToken\":\"t\",\"statusCode\":0,\"statusMessage\":\"Delivered\",\"rechargeRequestId\":\"r1\"}"));
        Notification recharge = shown(GigatoNotificationController.GENERIC_NOTIFICATION_ID);
        assertEquals("Recharge done", title(recharge));
        assertEquals(java.util.Arrays.asList("r2"), GigatoApplication.sv.getRechargeRequests());
        // The handled push is kept under GCM_RECHARGE and names the request it was for.
        assertTrue(GigatoApplication.sv.getString("GCM_RECHARGE", null).contains("r1"));
        assertEquals(3, GigatoApplication.sv.getNotificationTierPresent());
        // Dismissing starts no activity but drops the tier from 3 back to 1.
        assertNull(send(recharge.deleteIntent));
        assertEquals(1, GigatoApplication.sv.getNotificationTierPresent());
        assertEquals(MainActivity.class.getName(), send(recharge.contentIntent).getComponent().getClassName());

        Device.push(push("type", "2", "id", "m3", "params", "{\"notificationTitle\":\"Day 2\",\"notificationBody\":\"Open the app\","
                + "\"uniqueIdentifierForAck\":\"a2\",\"rewardType\":\"daily\",\"currentDay\":2}"));
        // The daily bonus has its own id, so it does not replace the recharge notification.
        Notification dailyBonus = shown(GigatoNotificationController.EFTUE_NOTIFICATION_ID);
        assertEquals("Day 2", title(dailyBonus));
        assertEquals(MainActivity.class.getName(), send(dailyBonus.contentIntent).getComponent().getClassName());
    }

    @Test
    public void flatPushesGiveTheirNotificationsAndTapActions() {
        Device.push(push("eFTUEDailyBonusTapIntent", "7", "notificationTitle", "Bonus", "notificationBody", "Come back",
                "uniqueIdentifierForAck", "a1", "rewardType", "final", "currentDay", "1"));
        // The flat form carries the same fields as keys of the message itself instead of inside
        // params.
        assertEquals("Bonus", title(shown(GigatoNotificationController.EFTUE_NOTIFICATION_ID)));

        Device.push(push("notificationTapIntent", "3", "notificationTitle", "New apps", "notificationBody", "Have a look"));
        Notification launchMain = shown(GigatoNotificationController.GENERIC_NOTIFICATION_ID);
        assertEquals("New apps", title(launchMain));
        Intent opened = send(launchMain.contentIntent);
        // Null-safe, so a tap that starts nothing fails as a mismatch rather than a
        // NullPointerException.
        assertEquals(MainActivity.class.getName(), opened == null ? null : opened.getComponent().getClassName());
    }

    @Test
    public void unknownAndOutdatedPushesShowNothing() {
        // An unknown type.
        Device.push(push("type", "9", "id", "m1", "params", "{\"notificationTitle\":\"?\"}"));
        // Type 1 with no params to read the title from.
        Device.push(push("type", "1", "id", "m2"));
        // A tap intent value outside those the other tests use.
        Device.push(push("notificationTapIntent", "12", "notificationTitle", "?"));
        Device.push(push("something", "else"));
        // The daily bonus of a day the app has already seen.
        Device.push(push("type", "2", "id", "m3", "params", "{\"notificationTitle\":\"Day 1\",\"notificationBody\":\"Again\","
                + "\"uniqueIdentifierForAck\":\"a1\",\"rewardType\":\"daily\",\"currentDay\":1}"));

        // Each of the five pushes must be dropped without posting anything.
        assertEquals(0, notifications.size());
    }
}
