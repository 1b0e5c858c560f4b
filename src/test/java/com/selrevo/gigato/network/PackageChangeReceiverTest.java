/*
 * Signs up, installs and removes sponsor apps through Device, which broadcasts the package changes
 * to the manifest receiver. It checks the promo unit the fake server grants, the promotion row in
 * the app's database and the row shown on the Earn and New Apps tabs. Usage is fed per uid with
 * ShadowUidTrafficStats and counted when the data-usage alarm fires, and the pause and per-user
 * limit are reached by moving the phone's or the server's clock.
 */
package com.selrevo.gigato.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.ShadowUidTrafficStats;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.market.EarnTab;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.market.NewAppsTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Clock;
import java.time.Duration;

/**
 * Sponsor apps installed and removed, as Android broadcasts it to the manifest's package receiver,
 * and the promo unit answers of the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class PackageChangeReceiverTest {

    /**
     * Package names the fake server promotes; THREE is marked inauthentic when installed with
     * CERTIFICATE.
     */
    private static final String ONE = "com.example.sponsor.one";
    private static final String TWO = "com.example.sponsor.two";
    private static final String THREE = "com.example.sponsor.three";
    /**
     * The uid each install is given, except where a test needs two apps counted apart.
     */
    private static final int UID = 10123;
    /**
     * Passed with every install; the same bytes go to all three packages.
     */
    private static final byte[] CERTIFICATE = {0x30, 0x01, 0x02};
    /**
     * One MB in bytes, 1024 × 1024, so 20 * MB is the usage a 20 MB quota needs.
     */
    private static final long MB = 1048576L;

    @Test
    public void anInstalledSponsorAppGetsAUnitInMyAppsAndItsRemovalClearsIt() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");

        Device.installApp(ONE, UID, CERTIFICATE);

        DBPromoUnit unit = DBPromoUnit.queryByPromotionId(ONE);
        // The server's answer for ONE: 20 MB to use and 10 MB to earn.
        assertEquals(20, unit.promoUnitUseQuotaInMb);
        assertEquals(10, unit.promoUnitEarnQuotaInMb);
        // The uid from the install broadcast is stored on the promotion; removal sets it to -1
        // below.
        assertEquals(UID, DBPromotion.query(ONE).appUid);
        assertTrue(GigatoApplication.sv.getEncryptedStringList("al2fp").isEmpty());
        // An installed app's row moves from New Apps to Earn, and removal moves it back.
        assertNotNull(Device.promotionRow(main, EarnTab.class, ONE));
        assertNull(Device.promotionRow(main, NewAppsTab.class, ONE));

        Device.removeApp(ONE);

        assertNull(DBPromoUnit.queryByPromotionId(ONE));
        assertEquals(-1, DBPromotion.query(ONE).appUid);
        assertNull(Device.promotionRow(main, EarnTab.class, ONE));
        assertNotNull(Device.promotionRow(main, NewAppsTab.class, ONE));
    }

    @Test
    public void anAppSignedByAnotherKeyIsMarkedInauthentic() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");

        // THREE installs with the same certificate bytes as ONE, yet is marked inauthentic and
        // gets no unit.
        Device.installApp(THREE, UID, CERTIFICATE);

        assertTrue(DBPromotion.query(THREE).inauthentic);
        assertNull(DBPromoUnit.queryByPromotionId(THREE));
        assertTrue(GigatoApplication.sv.getEncryptedStringList("al2fp").isEmpty());
        assertEquals(main.getString(R.string.inauthentic_apps_promotion_row_line_2_text),
                ((TextView) Device.promotionRow(main, EarnTab.class, THREE).findViewById(R.id.row_info_text_line_2)).getText().toString());

        // Each usage poll updates the row again; it keeps one label.
        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        ViewGroup details = (ViewGroup) Device.promotionRow(main, EarnTab.class, THREE).findViewById(R.id.promo_item_section_promodetails);
        int labels = 0;
        for (int i = 0; i < details.getChildCount(); i++) {
            if (details.getChildAt(i) instanceof TextView && main.getString(R.string.inauthentic_apps_promotion_row_line_3_text)
                    .equals(((TextView) details.getChildAt(i)).getText().toString())) labels++;
        }
        assertEquals(1, labels);
    }

    @Test
    public void reinstallingDuringThePauseAfterAUnitWaitsForTheServersRetryTime() {
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        Device.installApp(ONE, UID, CERTIFICATE);
        // 20 MB matches ONE's 20 MB use quota, so this poll completes the unit and sets
        // promoCompletedAtTime.
        ShadowUidTrafficStats.useBetweenPolls(UID, 20 * MB);
        long completedAt = DBPromotion.query(ONE).promoCompletedAtTime;

        Device.removeApp(ONE);
        // Reinstalling at once falls in the pause after that unit: no new unit is made and the
        // completion time moves forward.
        Device.installApp(ONE, UID, CERTIFICATE);

        assertNull(DBPromoUnit.queryByPromotionId(ONE));
        long pushedBy = DBPromotion.query(ONE).promoCompletedAtTime - completedAt;
        // The push must lie between 59 and 60 minutes, 3,540,000 to 3,600,000 ms, leaving room for
        // time spent while the test runs.
        assertTrue("pushed by " + pushedBy, pushedBy > 59 * 60000L && pushedBy <= 60 * 60000L);
        assertTrue(GigatoApplication.sv.getEncryptedStringList("al2fp").isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "com.selrevo.gigato")
    public void theLastUnitOfAnAppKeptInstalledTakesItsRowOffMyApps() {
        Device.passTime(Duration.ZERO);
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        // ONE gets a different uid so the 50 MB charged to UID counts only for TWO.
        Device.installApp(ONE, UID + 1, CERTIFICATE);
        Device.installApp(TWO, UID, CERTIFICATE);
        // Three rounds of 50 MB, each followed by 121 minutes and a usage poll, use up TWO's units
        // while it stays installed; its row is checked before each round.
        for (int unit = 1; unit <= 3; unit++) {
            assertNotNull(Device.promotionRow(main, EarnTab.class, TWO));
            ShadowUidTrafficStats.useBetweenPolls(UID, 50 * MB);
            Device.passTime(Duration.ofMinutes(121));
            Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        }

        // TWO's promotion leaves the database and the Earn tab, while ONE, given no usage, keeps
        // its row.
        assertNull(DBPromotion.query(TWO));
        assertNull(Device.promotionRow(main, EarnTab.class, TWO));
        assertNotNull(Device.promotionRow(main, EarnTab.class, ONE));
    }

    @Test
    public void theLastUnitAUserMayEarnEndsThePromotion() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        // Each round installs, uses 50 MB and removes the app, then sets the server's clock 3, 6
        // and 9 hours ahead of the system clock for the next round.
        for (int unit = 1; unit <= 3; unit++) {
            Device.installApp(TWO, UID, CERTIFICATE);
            ShadowUidTrafficStats.useBetweenPolls(UID, 50 * MB);
            Device.removeApp(TWO);
            Device.server().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofHours(3 * unit)));
        }

        // A fourth install after the last unit the user may earn ends the promotion instead of
        // granting another unit.
        Device.installApp(TWO, UID, CERTIFICATE);

        assertNull(DBPromotion.query(TWO));
        assertNull(Device.promotionRow(main, EarnTab.class, TWO));
        assertTrue(GigatoApplication.sv.getEncryptedStringList("al2fp").isEmpty());
    }
}
