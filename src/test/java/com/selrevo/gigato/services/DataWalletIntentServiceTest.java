/*
 * Robolectric tests in which ShadowUidTrafficStats charges mobile bytes to the uid of an installed
 * sponsor app between usage polls. Each test then checks what the poll reports to the data wallet:
 * the balance, the data pack size, the wallet audit token, the bytes stored on the app's
 * DBPromoUnit and the total on the main screen. Each test reads the balance and token before the
 * usage, so the asserts are relative to the state right after sign-up. The expectations give one
 * wallet unit per 2 MB: 20 MB adds 10, and 18 MB adds 9 once it is reported.
 */
package com.selrevo.gigato.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.ShadowUidTrafficStats;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Earned data reported to the wallet (v4/addbalance) by the usage poll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class DataWalletIntentServiceTest {

    private static final String TWO = "com.example.sponsor.two";
    /**
     * The uid the shadow charges traffic to; it matches the uid given to installApp, so the usage
     * counts for TWO.
     */
    private static final int UID = 10124;
    /**
     * 1024 × 1024 bytes.
     */
    private static final long MB = 1048576L;

    @Test
    public void earnedDataReachingTheThresholdIsAddedToTheWallet() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(TWO, UID, new byte[]{0x30, 0x02});
        int balance = GigatoApplication.sv.getDataWalletBalance();
        String auditToken = GigatoApplication.sv.getAuditTokenForDataWallet();

        ShadowUidTrafficStats.useBetweenPolls(UID, 20 * MB);

        // 20 MB is enough for the poll to report, so the balance rises by 10.
        assertEquals(balance + 10, GigatoApplication.sv.getDataWalletBalance());
        assertEquals(100, GigatoApplication.sv.getDataPackSize());
        // A report changes the audit token; the second test checks that when nothing is reported
        // the token stays as it was.
        assertNotEquals(auditToken, GigatoApplication.sv.getAuditTokenForDataWallet());
        assertEquals(20 * MB, DBPromoUnit.queryByPromotionId(TWO).mobileReportedData);
        assertEquals(String.valueOf(balance + 10), ((TextView) main.findViewById(R.id.total_data_usage)).getText().toString());
    }

    @Test
    public void earnedDataBelowTheThresholdWaitsForMore() {
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(TWO, UID, new byte[]{0x30, 0x02});
        int balance = GigatoApplication.sv.getDataWalletBalance();
        String auditToken = GigatoApplication.sv.getAuditTokenForDataWallet();

        ShadowUidTrafficStats.useBetweenPolls(UID, 18 * MB);

        assertEquals(balance, GigatoApplication.sv.getDataWalletBalance());
        assertEquals(auditToken, GigatoApplication.sv.getAuditTokenForDataWallet());
        // Nothing has been reported yet, so the stored reported bytes stay at zero.
        assertEquals(0L, DBPromoUnit.queryByPromotionId(TWO).mobileReportedData);
    }

    @Test
    @Config(instrumentedPackages = "com.selrevo.gigato")
    public void resumingTheMainScreenReportsTheEarnedDataAtMostEveryTwoMinutes() {
        Device.passTime(Duration.ZERO);
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(TWO, UID, new byte[]{0x30, 0x02});
        ShadowUidTrafficStats.useBetweenPolls(UID, 18 * MB);
        int balance = GigatoApplication.sv.getDataWalletBalance();

        // At 119 seconds the resume is still inside two minutes and must not report; the next 2
        // seconds bring the wait to 121 seconds, so the second resume reports the 18 MB the poll
        // held back.
        Device.passTime(Duration.ofSeconds(119));
        resume(main);
        assertEquals(0L, DBPromoUnit.queryByPromotionId(TWO).mobileReportedData);

        Device.passTime(Duration.ofSeconds(2));
        resume(main);
        assertEquals(balance + 9, GigatoApplication.sv.getDataWalletBalance());
        assertEquals(18 * MB, DBPromoUnit.queryByPromotionId(TWO).mobileReportedData);
    }

    /**
     * Pausing first lets callActivityOnResume run onResume as on a return to the screen; settle
     * lets the work it starts finish before the asserts read the results.
     */
    private static void resume(MainActivity main) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Device.settle();
    }
}
