/*
 * A single Robolectric test of the REFRESH_DATA alarm. It records an install referrer before
 * sign-up and counts the device reports already stored. It then fires the alarm, expects exactly
 * one new report carrying the user id and the referrer, and checks that the alarm is set again
 * about six hours ahead.
 */
package com.selrevo.gigato.GigatoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.market.GigatoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * The REFRESH_DATA alarm, which refreshes the wallet and the promotions every six hours and reports
 * the device (v2/senddeviceinformation).
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshDataTest {

    @Test
    public void theSixHourlyRefreshReportsTheDeviceWithItsInstallReferrer() {
        // The referrer is broadcast before sign-up so that it is already stored when the report is
        // built.
        Device.broadcastToManifest(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=friend"));
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        // Sign-up may already send reports, so their count is the baseline, and the new report is
        // at index reports.
        int reports = Device.server().storedRequests("v2/senddeviceinformation").size();

        Device.fireAlarms(GigatoService.ACTION_REFRESH_DATA);

        List<String> sent = Device.server().storedRequests("v2/senddeviceinformation");
        assertEquals(reports + 1, sent.size());
        JsonObject report = JsonParser.parseString(sent.get(reports)).getAsJsonObject();
        assertEquals(GigatoApplication.sv.getUserId(), report.get("userId").getAsString());
        assertEquals("utm_source=friend", report.get("installReferrer").getAsString());
        long due = 0;
        // If several REFRESH_DATA alarms are scheduled, the last one in the loop sets due.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (GigatoService.ACTION_REFRESH_DATA.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) due = alarm.triggerAtTime - System.currentTimeMillis();
        }
        // 21,600,000 ms is six hours; the lower bound of 21,500,000 leaves 100 seconds for the
        // time that passes between scheduling the alarm and this check.
        assertTrue("due in " + due, due > 21500000L && due <= 21600000L);
    }
}
