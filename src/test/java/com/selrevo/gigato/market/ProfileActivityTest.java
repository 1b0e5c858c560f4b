/*
 * Robolectric tests for the Profile screen, reached from the drawer after a simulated sign-up. The
 * first test checks the profile fields. It then runs the operator and circle update through the
 * spinners and the OK button, and checks the values kept in GigatoApplication.sv, the pack-size
 * events and the support and terms links. The second test checks that a missing choice, and then a
 * lost network, each stop the update with a snackbar, and that Cancel restores the read-only view.
 * pickByTapping opens a spinner's popup the way a touch does, and snackbar reads the newest
 * snackbar text from the window.
 */
package com.selrevo.gigato.market;

import static com.selrevo.gigato.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.events.DataPackSizeChangedEvent;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void updateChangesOperatorCircleAndPackSize() {
        // Device.signUp returns the main screen for this number, operator and circle, and
        // openFromDrawer opens the drawer entry labelled Profile from it.
        ProfileActivity profile = Device.openFromDrawer(Device.signUp("9876508004", "Alpha Mobile", "Delhi"), "Profile");
        assertEquals("9876508004", text(profile, R.id.profile_phone_number));
        assertEquals("Alpha Mobile", text(profile, R.id.profile_operator));
        assertEquals("Delhi", text(profile, R.id.profile_circle));
        assertEquals("user9876508004@example.com", text(profile, R.id.profile_email));
        // The expected text is built from the same string resource with 100, so the check follows
        // the resource's wording and tests only the pack size shown for Alpha Mobile in Delhi.
        assertEquals(profile.getString(R.string.profile_data_pack_size, 100), text(profile, R.id.profile_datapack_size));
        assertEquals("Version Name: 2.23", text(profile, R.id.profile_version_name));

        Device.tapText(profile, profile.getString(R.string.profile_update_button));
        // The email spinner is driven through its popup list rather than Device.select, so the
        // choice goes through the same item-click path a finger would use.
        pickByTapping((Spinner) profile.findViewById(R.id.profile_email_spinner), "user9876508004@example.com");
        Device.select((Spinner) profile.findViewById(R.id.profile_operator_spinner), "Gamma Cellular");
        Device.select((Spinner) profile.findViewById(R.id.profile_circle_spinner), "Mumbai");
        // The subscriber is registered only just before OK, so its count covers only the events
        // this update posts.
        PackSizeChanges changes = new PackSizeChanges();
        GigatoApplication.eventBus.register(changes);
        Device.tapText(profile, profile.getString(R.string.ok));

        // After OK the new operator and circle are stored, and the pack size moves from 100 to 150
        // for Gamma Cellular in Mumbai.
        assertEquals("Gamma Cellular", GigatoApplication.sv.getOperatorName());
        assertEquals("Mumbai", GigatoApplication.sv.getCircleName());
        assertEquals(150, GigatoApplication.sv.getDataPackSize());
        // Exactly one DataPackSizeChangedEvent must arrive for the update, not zero and not a
        // duplicate.
        assertEquals(1, changes.posted);
        // A successful update hides the edit spinners again and shows the new circle as plain
        // text.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_operator_spinner).getVisibility());
        assertEquals("Mumbai", text(profile, R.id.profile_circle));
        Device.tapText(profile, profile.getString(R.string.profile_update_button));
        // When the update form is opened a second time, the email spinner is still enabled.
        assertTrue(profile.findViewById(R.id.profile_email_spinner).isEnabled());
        Device.tapText(profile, profile.getString(R.string.cancel));

        Device.tapText(profile, profile.getString(R.string.contact_support));
        // getNextStartedActivity takes the queued intent, so each check reads only the activity
        // the preceding tap started.
        assertEquals(FeedbackActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        Device.tapText(profile, profile.getString(R.string.profile_tos_title));
        assertEquals(profile.getString(R.string.profile_tos_url), WebViewActivityTest.openedPage());
    }

    @Test
    public void missingChoiceOrNoNetworkStopsTheUpdateWithItsSnackbar() {
        // A number distinct from the first test's, giving each test its own account.
        ProfileActivity profile = Device.openFromDrawer(Device.signUp("9876508014", "Alpha Mobile", "Delhi"), "Profile");
        Device.tapText(profile, profile.getString(R.string.profile_update_button));
        // Only the operator is chosen before OK, so the update stops with the snackbar that asks
        // for the user's information.
        Device.select((Spinner) profile.findViewById(R.id.profile_operator_spinner), "Beta Telecom");
        Device.tapText(profile, profile.getString(R.string.ok));
        assertEquals(profile.getString(R.string.profile_select_user_information), snackbar(profile));

        // Clearing the active network makes the connectivity manager report no connection, and the
        // next OK shows the no-connectivity snackbar as the newest one.
        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Device.tapText(profile, profile.getString(R.string.ok));
        assertEquals(profile.getString(R.string.snackbar_no_connectivity), snackbar(profile));
        Device.tapText(profile, profile.getString(R.string.cancel));
        // Cancel brings back the operator text and hides the OK and Cancel row.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_operator).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.update_operator_and_circle_ok_and_cancel).getVisibility());
    }

    /**
     * EventBus subscriber that counts DataPackSizeChangedEvent deliveries; the test reads posted
     * directly after the update.
     */
    public static class PackSizeChanges {
        int posted;

        @Subscribe
        public void onEvent(DataPackSizeChangedEvent event) {
            posted++;
        }
    }

    /**
     * Taps the spinner as the user does and picks the item from the list it opens.
     */
    private static void pickByTapping(Spinner spinner, String item) {
        // One timestamp serves as both down time and event time. The touch lands at (1, 1), inside
        // the spinner, with no meta state.
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Settling lets the spinner's popup appear before the test looks it up.
        Device.settle();
        // The most recent list popup is the dropdown this tap just opened.
        ListView list = shadowOf(Device.app()).getLatestListPopupWindow().getListView();
        // Positions come from the spinner's adapter, and a row matches only when its item equals
        // the given string.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                // The click passes no row view, only the position and the item id from the
                // adapter, so the spinner's selection is set as if that row were tapped.
                list.performItemClick(null, i, spinner.getItemIdAtPosition(i));
                Device.settle();
                return;
            }
        }
        // Fails the test when the spinner does not list the item at all.
        throw new AssertionError(item + " is not offered");
    }

    /**
     * Scans the decor view's children from last to first, so the most recently added child that
     * contains a snackbar text wins. Returns null when no child has one.
     */
    private static String snackbar(ProfileActivity profile) {
        ViewGroup decor = (ViewGroup) profile.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            // Uses the design library's snackbar text id, searching the whole subtree of each
            // child.
            TextView text = (TextView) decor.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (text != null) return text.getText().toString();
        }
        return null;
    }
}
