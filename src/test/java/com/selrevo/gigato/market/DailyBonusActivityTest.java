/*
 * Drives the daily-bonus screen through three streak states: one in progress straight after
 * sign-up, one completed on its seventh day and one that ended early. The last two write a status
 * under the key dbs before opening the screen, so what the screen shows comes from that status and
 * not from the sign-up answer. Both ended states finish by tapping a thumb, confirming the dialog
 * through confirm(), then checking the screen that starts and that the thumb row is hidden.
 */
package com.selrevo.gigato.market;

import static com.selrevo.gigato.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyBonusActivityTest {

    @Test
    public void streakInProgressShowsTheDaysToGoAndTicksTheDaysDone() {
        // The first day's bonus came with the sign-up: day 1 of the server's 7.
        DailyBonusActivity bonus = Device.openFromDrawer(Device.signUp("9876508003", "Alpha Mobile", "Delhi"), "Daily bonus");

        // Seven days less the one already earned leaves 6 to go, and only day 1's icon carries the
        // check.
        assertEquals("6", text(bonus, R.id.daily_bonus_days_to_go));
        assertEquals("50", text(bonus, R.id.daily_bonus_trophy_value));
        assertEquals(R.drawable.ic_day_check, dayIcon(bonus, R.id.day_1));
        assertEquals(R.drawable.ic_day, dayIcon(bonus, R.id.day_2));
    }

    @Test
    public void completedStreakCongratulatesAndThumbsUpOpensTheStorePage() {
        MainActivity main = Device.signUp("9876508013", "Alpha Mobile", "Delhi");
        storeStatus(7);
        DailyBonusActivity bonus = Device.openFromDrawer(main, "Daily bonus");

        // With currentDay 7 the streak counts as completed: the copy gets the 50 MB final reward
        // and the completion day that storeStatus sets.
        assertEquals(bonus.getString(R.string.daily_bonus_activity_completed_copy_center, 50, "March 3rd"),
                text(bonus, R.id.daily_bonus_activity_completed_center));
        assertEquals("50", text(bonus, R.id.daily_bonus_trophy_value));
        assertEquals(bonus.getString(R.string.daily_bonus_dialog_challenge), text(bonus, R.id.daily_bonus_under_trophy));

        Device.tapText(bonus, bonus.getString(R.string.daily_bonus_thumbs_up));
        Intent store = confirm();
        // The thumbs-up answer leads to the app's own store listing.
        assertEquals("market://details?id=com.gigato.market", store.getDataString());
        // Once an answer is given, the thumb row is hidden.
        assertEquals(View.GONE, bonus.findViewById(R.id.daily_bonus_activity_completed_thumbs).getVisibility());
    }

    @Test
    public void abandonedStreakShowsWhatWasEarnedAndThumbsDownOpensFeedbackOnce() {
        MainActivity main = Device.signUp("9876508023", "Alpha Mobile", "Delhi");
        storeStatus(3);
        DailyBonusActivity bonus = Device.openFromDrawer(main, "Daily bonus");

        // 5 + 5 + 10 MB for the three days reached.
        assertEquals(bonus.getString(R.string.daily_bonus_activity_abandoned_copy_center, 3, 20),
                text(bonus, R.id.daily_bonus_activity_completed_center));
        // The trophy shows the 20 MB earned instead of the 50 MB final reward, and the caption
        // under it changes from the challenge text to the earned text.
        assertEquals("20", text(bonus, R.id.daily_bonus_trophy_value));
        assertEquals(bonus.getString(R.string.daily_bonus_dialog_earned), text(bonus, R.id.daily_bonus_under_trophy));

        Device.tapText(bonus, bonus.getString(R.string.daily_bonus_thumbs_down));
        assertEquals(FeedbackActivity.class.getName(), confirm().getComponent().getClassName());
        // Reopening from the drawer shows the thumbs still hidden, so the answer outlives the
        // screen that took it; this is the "once" in the test's name.
        bonus = Device.openFromDrawer(main, "Daily bonus");
        assertEquals(View.GONE, bonus.findViewById(R.id.daily_bonus_activity_completed_thumbs).getVisibility());
    }

    // The status the server gives for a streak that ended on day currentDay, on 3 March.
    private static void storeStatus(int currentDay) {
        // Calendar.set with year to minute leaves seconds and milliseconds at the current time's
        // values, so only the rendered day is compared, never the exact timestamp.
        Calendar completed = Calendar.getInstance();
        completed.set(2024, Calendar.MARCH, 3, 12, 0);
        // The abandoned test expects the first currentDay rewards summed: for 3 that is 5 + 5 + 10
        // = 20.
        GigatoApplication.sv.setString("dbs", "{\"completedTimestamp\":" + completed.getTimeInMillis()
                + ",\"currentDay\":" + currentDay + ",\"rewards\":[5,5,10,10,15,15,50]}");
    }

    // Confirms the dialog the tap opened; returns the screen it starts.
    private static Intent confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the positive button is what records the answer, so dbar must read true
        // afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(GigatoApplication.sv.getBoolean("dbar", false));
        // Settle runs the click's work first, so the next started activity is the one the answer
        // opened.
        return shadowOf(Device.app()).getNextStartedActivity();
    }

    private static int dayIcon(DailyBonusActivity bonus, int id) {
        // Index 1 of getCompoundDrawables is the top drawable; Robolectric's shadow reports the
        // resource it came from, so icons are compared by resource id rather than by bitmap.
        return shadowOf(((TextView) bonus.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
    }
}
