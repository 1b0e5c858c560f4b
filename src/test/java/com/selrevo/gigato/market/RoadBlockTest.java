/*
 * Tests for the screens that block the app and for the one-device dialog. The tests cover a
 * mismatched build, a permanent ban answered to a data report, a server minimum version above the
 * app's, and an account bound to another Android id. ShadowUidTrafficStats stands in for the
 * platform's per-app traffic counters so the ban test can report usage. assertRoadBlock opens the
 * activity the app started, checks its class and texts, and checks that the store button opens the
 * app's store page or is hidden.
 */
package com.selrevo.gigato.market;

import static com.selrevo.gigato.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.ShadowUidTrafficStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class RoadBlockTest {

    /**
     * One number shared by the tests that sign up.
     */
    private static final String PHONE = "9876543210";

    /** Opens the road block the app started and checks its texts and store button. */
    private static void assertRoadBlock(Class<? extends RoadBlockActivity> expected, int title, int message, int button) {
        RoadBlockActivity screen = Device.openStartedActivity();
        assertEquals(expected, screen.getClass());
        assertEquals(screen.getString(title), text(screen, R.id.road_block_title));
        assertEquals(screen.getString(message), text(screen, R.id.road_block_message));
        View store = screen.findViewById(R.id.road_block_button);
        // A button id of 0 means the screen must hide its store button.
        if (button == 0) {
            assertEquals(View.GONE, store.getVisibility());
            return;
        }
        assertEquals(screen.getString(button), text(screen, R.id.road_block_button));
        store.performClick();
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The store button opens the app's own market page.
        assertEquals("market://details?id=com.gigato.market", opened.getDataString());
    }

    @Test
    public void anotherBuildOfTheAppStopsAtTheVersionMismatchScreen() {
        // The package manager now reports version code 22200 for the app's own package before the
        // entry screen opens.
        shadowOf(Device.app().getPackageManager()).getInternalMutablePackageInfo("com.gigato.market").versionCode = 22200;

        Device.open(EntryActivity.class);

        assertRoadBlock(VersionMismatchActivity.class, R.string.version_mismatch_title,
                R.string.version_mismatch_message, R.string.road_block_install_button);
    }

    @Test
    public void aPermanentBanOnADataReportStopsAtTheBannedScreen() {
        Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        Device.server().banPermanently(PHONE);
        int uid = 10123;
        // Installs a sponsor app under uid 10123 so traffic can be reported for that uid.
        Device.installApp("com.example.sponsor.one", uid, new byte[]{0x30, 0x01, 0x02});

        // 20 × 1048576 bytes is 20 MB used by that uid between polls; the report that results
        // meets the server's permanent ban, and the app stores the ban flag.
        ShadowUidTrafficStats.useBetweenPolls(uid, 20 * 1048576L);
        assertTrue(GigatoApplication.sv.getIsPermanentBanned());

        Device.open(EntryActivity.class);
        assertRoadBlock(PermanentBannedActivity.class, R.string.permanent_banned_title,
                R.string.permanent_banned_message, 0);
    }

    @Test
    public void aHigherMinimumVersionStopsTheMainScreenAtTheUpdateScreen() {
        Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        // The refresh alarm fetches the new minimum version 22301, and opening the main screen
        // then leads to the update road block.
        Device.server().setMinimumAcceptableVersion(22301);

        Device.fireAlarms(GigatoService.ACTION_REFRESH_DATA);
        assertEquals(22301, GigatoApplication.sv.getMinimumAcceptableVersion());

        Device.open(MainActivity.class);
        assertRoadBlock(UpdateNeededRoadBlockActivity.class, R.string.update_needed_title,
                R.string.update_needed_message, R.string.road_block_update_button);
    }

    @Test
    public void aPhoneTheAccountIsNotBoundToShowsTheOneDeviceDialog() {
        Settings.Secure.putString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID, "first-phone");
        Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        // The app's data is restored onto another phone: the same account, another Android id.
        Settings.Secure.putString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID, "second-phone");

        MainActivity main = Device.open(MainActivity.class);

        assertTrue(GigatoApplication.sv.getIsDeviceDisabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.one_device_title),
                ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString());

        // Confirming the dialog starts the welcome screen and clears the stored user id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, GigatoApplication.sv.getUserId());
    }
}
