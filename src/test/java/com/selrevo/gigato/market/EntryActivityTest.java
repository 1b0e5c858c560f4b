/*
 * Checks where EntryActivity sends the user in each account state, and that the intro pager ends
 * at WelcomeActivity. Each routing test sets fields on GigatoApplication.sv, opens EntryActivity
 * through routeFromEntry and reads the class of the first activity it started.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void newInstallGoesToTheIntro() {
        // With nothing set, the route is the intro.
        assertEquals(IntroActivity.class, routeFromEntry());
    }

    @Test
    public void theIntroPagesLeadToWelcome() {
        IntroActivity intro = Device.open(IntroActivity.class);
        TextView next = (TextView) intro.findViewById(R.id.viewpager_next);
        // One tap on next reaches the page whose button reads intro_start; a second tap leaves for
        // WelcomeActivity.
        next.performClick();
        Device.settle();
        assertEquals(intro.getString(R.string.intro_start), next.getText().toString());
        next.performClick();
        Device.settle();
        assertEquals(WelcomeActivity.class, nextScreen());
    }

    @Test
    public void signedUpUserGoesToTheMainScreen() {
        signedUp();
        assertEquals(MainActivity.class, routeFromEntry());
    }

    @Test
    public void signedUpUserWithoutAnIdGoesToUpgrade() {
        signedUp();
        // The phone number and the completed sign-up stay; only the id is dropped.
        GigatoApplication.sv.setUserId(null);
        assertEquals(UpgradeActivity.class, routeFromEntry());
    }

    @Test
    public void userLoggingBackInWaitsAtLogIn() {
        signedUp();
        GigatoApplication.sv.setLoggingBackIn(true);
        assertEquals(LogInActivity.class, routeFromEntry());
    }

    @Test
    public void bannedUserIsStoppedAtTheBanScreen() {
        signedUp();
        GigatoApplication.sv.setIsPermanentBanned(true);
        assertEquals(PermanentBannedActivity.class, routeFromEntry());
    }

    @Test
    public void anotherInstalledVersionIsStoppedAtTheMismatchScreen() throws Exception {
        PackageInfo installed = Device.app().getPackageManager().getPackageInfo(Device.app().getPackageName(), 0);
        // A package entry one version code above the one built into the app makes the two
        // disagree.
        installed.versionCode = GigatoApplication.VERSION_CODE + 1;
        shadowOf(Device.app().getPackageManager()).installPackage(installed);
        assertEquals(VersionMismatchActivity.class, routeFromEntry());
    }

    /**
     * These three fields make a finished sign-up; each test then overrides one of them to pick
     * another route.
     */
    private static void signedUp() {
        GigatoApplication.sv.setPhoneNumber("9876500001");
        GigatoApplication.sv.setUserId("u1");
        GigatoApplication.sv.setSignUpCompleted(true);
    }

    private static Class<? extends Activity> routeFromEntry() {
        // Clearing first discards activities started by earlier steps, so nextScreen reads the one
        // EntryActivity started.
        shadowOf(Device.app()).clearNextStartedActivities();
        Device.open(EntryActivity.class);
        return nextScreen();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> nextScreen() {
        try {
            // Turns the started component's class name into its Class; if nothing was started,
            // getNextStartedActivity gives null and the call chain fails with a
            // NullPointerException.
            return (Class<? extends Activity>) Class.forName(
                    shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class that cannot be found becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
