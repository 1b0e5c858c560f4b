/*
 * Robolectric tests of the data usage poll, with ShadowUidTrafficStats standing in for the per-uid
 * counters. Each test signs up and installs the sponsored package under UID. It then feeds bytes
 * between two polls with useBetweenPolls and checks the stored unit and promotion, the Earn tab
 * row texts, and when nextPollDueIn says the next poll is due. One test instead starts the
 * midnight display action and checks the progress notification.
 */
package com.selrevo.gigato.datamonitor.datausage;

import static com.selrevo.gigato.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.ShadowUidTrafficStats;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.market.EarnTab;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The usage poll (UPDATE_DATA_USAGE) counting a sponsored app's mobile data from the phone's
 * per-uid counters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class DataUsageTest {

    private static final String ONE = "com.example.sponsor.one";
    private static final int UID = 10123;
    /**
     * 1,048,576 bytes, that is 1024 × 1024, so 8 * MB is 8,388,608 bytes.
     */
    private static final long MB = 1048576L;

    @Test
    public void mobileDataUsedInASponsoredAppShowsAsProgressInMyApps() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(ONE, UID, new byte[]{0x30, 0x01});

        ShadowUidTrafficStats.useBetweenPolls(UID, 8 * MB);

        // The unit stores the mobile usage in bytes, so it must match exactly the bytes fed
        // between the two polls.
        assertEquals(8 * MB, DBPromoUnit.queryByPromotionId(ONE).mobileUsedData);
        View row = Device.promotionRow(main, EarnTab.class, ONE);
        // A fresh unit's row reads 20 MB (see the last test), so 8 MB used leaves 20 − 8 = 12 MB
        // here.
        assertEquals("12 MB", text(row, R.id.row_info_text_line_2));
        assertEquals("Earn 6 MB", text(row, R.id.row_info_text_line_3));
        long due = nextPollDueIn();
        // While a unit is in use on mobile data, the next poll is expected between 25 and 30
        // seconds ahead.
        assertTrue("due in " + due, due > 25000L && due <= 30000L);
    }

    @Test
    public void usingTheWholeQuotaClosesTheUnitOnceTheServerConfirmsIt() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(ONE, UID, new byte[]{0x30, 0x01});

        ShadowUidTrafficStats.useBetweenPolls(UID, 25 * MB);

        // A single ispromovalid request shows that the server was asked once to confirm the
        // finished unit.
        assertEquals(1, Device.server().storedRequests("ispromovalid").size());
        DBPromotion promotion = DBPromotion.query(ONE);
        // A nonzero completion time, together with the promotion still being valid, means the unit
        // is closed but the promotion goes on.
        assertNotEquals(0L, promotion.promoCompletedAtTime);
        assertTrue(promotion.isPromoValid);
        assertEquals("Next Promotion", text(Device.promotionRow(main, EarnTab.class, ONE), R.id.row_info_text_line_1));
    }

    @Test
    public void onWifiTheNextPollWaitsUntilTheNextUnitMayStart() {
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(ONE, UID, new byte[]{0x30, 0x01});
        ShadowUidTrafficStats.useBetweenPolls(UID, 20 * MB);
        // The active network is switched to Wi-Fi after the unit is used up and before the next
        // poll.
        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);

        long due = nextPollDueIn();
        // The next poll is set between 59 and 60 minutes ahead, that is at most 3,600,000 ms.
        assertTrue("due in " + due, due > 59 * 60000L && due <= 60 * 60000L);
    }

    @Test
    public void theMidnightUpdateShowsTheProgressNotification() {
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");

        Device.app().startService(GigatoService.createIntent(Device.app(), GigatoService.ACTION_DATA_USAGE_DISPLAY_MIDNIGHT));
        Device.settle();

        // The progress notification is looked up by id 1001.
        Notification notification = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        int packSize = GigatoApplication.sv.getDataPackSize();
        // The remaining amount is packSize minus balance modulo packSize: with a pack size of 100
        // and a balance of 230, 230 % 100 is 30, giving "70 MB more". A balance of exactly 200
        // gives 100, not 0.
        assertEquals((packSize - GigatoApplication.sv.getDataWalletBalance() % packSize) + " MB more to your next recharge",
                shadowOf(notification).getContentText().toString());

        // A pack size of 0 is not known: no notification.
        GigatoApplication.sv.setDataPackSize(0);
        ((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Device.app().startService(GigatoService.createIntent(Device.app(), GigatoService.ACTION_DATA_USAGE_DISPLAY_MIDNIGHT));
        Device.settle();
        assertEquals(0, shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    @Config(instrumentedPackages = "com.selrevo.gigato")
    public void theNextUnitIsFetchedOnceTheWaitBetweenUnitsIsOver() {
        Device.passTime(Duration.ZERO);
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(ONE, UID, new byte[]{0x30, 0x01});
        ShadowUidTrafficStats.useBetweenPolls(UID, 25 * MB);
        long completedAt = DBPromotion.query(ONE).promoCompletedAtTime;

        // At 59 minutes the wait between units is not over yet: the completion time is unchanged
        // and the row still offers the next promotion.
        Device.passTime(Duration.ofMinutes(59));
        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        assertEquals(completedAt, DBPromotion.query(ONE).promoCompletedAtTime);
        assertEquals("Next Promotion", text(Device.promotionRow(main, EarnTab.class, ONE), R.id.row_info_text_line_1));

        // Two more minutes make 61 in all, past the hour, so this poll fetches a new unit and the
        // row shows "Use" with 20 MB.
        Device.passTime(Duration.ofMinutes(2));
        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        View row = Device.promotionRow(main, EarnTab.class, ONE);
        assertEquals("Use", text(row, R.id.row_info_text_line_1));
        assertEquals("20 MB", text(row, R.id.row_info_text_line_2));
        // Once the new unit is fetched, the encrypted string list under "al2fp" is expected to be
        // empty.
        assertTrue(GigatoApplication.sv.getEncryptedStringList("al2fp").isEmpty());
    }

    private static long nextPollDueIn() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Returns the time left until the first scheduled alarm whose intent carries the usage
            // poll action.
            if (GigatoService.ACTION_UPDATE_DATA_USAGE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.triggerAtTime - System.currentTimeMillis();
            }
        }
        // Fails the test when no usage poll alarm is scheduled.
        throw new AssertionError("no usage poll is set");
    }
}
