/*
 * Robolectric tests for the install reward of a sponsored app: each test signs up, installs the
 * sponsored package through Device, and checks the reward the app records, the wallet and the
 * status line in that app's Earn tab row. The second test moves only the replacement server's
 * clock back three days, so the row shows a date instead of "today". rewardText reads the status
 * line from the row that Device.promotionRow finds.
 */
package com.selrevo.gigato.GigatoService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.market.EarnTab;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.model.InstallReward;
import com.selrevo.gigato.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * The install reward of a sponsored app (v2/appinstalled), as My Apps shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallRewardTest {

    private static final String ONE = "com.example.sponsor.one";

    @Test
    public void installingASponsoredAppPaysItsRewardShownAsReceivedToday() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        // The balance is read before the install so that the reward can be checked as a difference
        // rather than as an absolute figure.
        int balance = GigatoApplication.sv.getDataWalletBalance();

        Device.installApp(ONE, 10123, new byte[]{0x30, 0x01});

        InstallReward reward = GigatoApplication.sv.getInstallRewardMap().get(ONE);
        assertEquals(5, reward.rewardValue);
        assertTrue(reward.rewardTimestamp > 0);
        // The wallet grows by exactly the recorded reward value, so a balance of 100 becomes 105.
        assertEquals(balance + 5, GigatoApplication.sv.getDataWalletBalance());
        // After the reward is paid, the encrypted string list under "uial" is expected to hold
        // nothing.
        assertTrue(GigatoApplication.sv.getEncryptedStringList("uial").isEmpty());
        assertEquals("Install reward of 5 MB received today", rewardText(main));
    }

    @Test
    public void aRewardPaidOnAnEarlierDayShowsItsDate() {
        MainActivity main = Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        // Only the server's clock is shifted; the app keeps the real clock, so the expected paid
        // date below is also worked out as today minus three days.
        Device.server().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(-3)));

        Device.installApp(ONE, 10123, new byte[]{0x30, 0x01});

        // The expected text uses the device's default locale for the full month name, followed by
        // Utils.ordinal of the day of the month.
        LocalDate paid = LocalDate.now().minusDays(3);
        assertEquals("Install reward of 5 MB received on "
                + paid.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " "
                + Utils.ordinal(paid.getDayOfMonth()), rewardText(main));
    }

    private static String rewardText(MainActivity main) {
        // The cast assumes that the view with this id in the row is a TextView.
        return ((TextView) Device.promotionRow(main, EarnTab.class, ONE).findViewById(R.id.install_reward_status)).getText().toString();
    }
}
