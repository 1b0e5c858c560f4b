/*
 * Shows the daily bonus campaign, read from JSON stored under KEY_DAILY_BONUS_STATE, in one of two
 * layouts. A nonzero completedTimestamp selects the congratulations layout. There it shows the
 * final reward, or, when currentDay is short of the reward count, the sum earned so far, plus a
 * rate-us block that is hidden once a rating is stored. Otherwise the in-progress layout shows the
 * days to go and checks off the days reached. thumbsUp and thumbsDown open dialogs whose positive
 * button opens the store page or the feedback screen, logs an analytics event, stores the rated
 * flag and hides the rate-us block.
 */
package com.selrevo.gigato.market;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.network.model.GetDailyBonusStatus;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.persist.StoredValues;

import java.text.DateFormatSymbols;
import java.util.Date;

import android.support.v7.app.AppCompatActivity;

/**
 * Handles showing Daily Bonus state to the user.
 *
 */
public class DailyBonusActivity extends AppCompatActivity {

    private static final String EVENT_ACTION_DAILY_BONUS_COMPLETION = "Daily Bonus Completion Screen";

    private GetDailyBonusStatus.Response dailyBonusState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no stored string, Gson returns null for a null input, and the screen closes before
        // touching any view.
        dailyBonusState = GigatoApplication.gson.fromJson(GigatoApplication.sv.getString(StoredValues.KEY_DAILY_BONUS_STATE, null), GetDailyBonusStatus.Response.class);
        if (dailyBonusState == null) {
            finish();
            return;
        }
        // Clamps the day so the reward loop and the day checks stay within the array. For example,
        // 6 rewards with currentDay 8 becomes 6.
        if (dailyBonusState.currentDay>dailyBonusState.rewards.length) {
            dailyBonusState.currentDay = dailyBonusState.rewards.length;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The last reward is shown as the total, so rewards must not be empty.
        Integer totalBonus = dailyBonusState.rewards[dailyBonusState.rewards.length - 1];

        if (dailyBonusState.completedTimestamp!=0) {
            // the daily bonus campaign has completed at least once
            setContentView(R.layout.activity_daily_bonus_congrats);
            // Date.getMonth is zero-based, which matches the index into getMonths. getDate gives
            // the day of the month.
            Date completedDate = new Date(dailyBonusState.completedTimestamp);
            DateFormatSymbols symbols = new DateFormatSymbols();
            String monthName = symbols.getMonths()[completedDate.getMonth()];
            String dayOrdinal = Utils.ordinal(completedDate.getDate());
            String monthDay = monthName + " " + dayOrdinal;

            // set the congratulations copy at the center
            ((TextView)findViewById(R.id.daily_bonus_activity_completed_center)).setText(
                    getString(R.string.daily_bonus_activity_completed_copy_center, totalBonus, monthDay));

            // fix up the trophy text below it
            if (dailyBonusState.currentDay==dailyBonusState.rewards.length) {
                ((TextView) findViewById(R.id.daily_bonus_trophy_value)).setText(totalBonus.toString());
                ((TextView) findViewById(R.id.daily_bonus_under_trophy)).setText(R.string.daily_bonus_dialog_challenge);
            } else {
                // user has not completed the campaign before but has come back
                int amountEarned = 0;
                // Sums the first currentDay rewards. For example, rewards {5, 5, 10, ...} with
                // currentDay 2 gives 10.
                for (int i=0; i<dailyBonusState.currentDay; ++i) {
                    amountEarned += dailyBonusState.rewards[i];
                }
                ((TextView) findViewById(R.id.daily_bonus_trophy_value)).setText(Integer.toString(amountEarned));
                ((TextView) findViewById(R.id.daily_bonus_under_trophy)).setText(R.string.daily_bonus_dialog_earned);
                ((TextView) findViewById(R.id.daily_bonus_activity_completed_center)).setText(
                        getString(R.string.daily_bonus_activity_abandoned_copy_center, dailyBonusState.currentDay, amountEarned));
            }

            // Set by either dialog's positive button, so the rate-us block is not offered again.
            boolean ratingGiven = GigatoApplication.sv.getBoolean(StoredValues.KEY_DAILY_BONUS_ALREADY_RATED, false);
            if (ratingGiven) {
                hideRateUs();
            }
        } else {
            // still in progress
            setContentView(R.layout.activity_daily_bonus_inprogress);
            ((TextView) findViewById(R.id.daily_bonus_days_to_go)).setText(Integer.toString(dailyBonusState.rewards.length - dailyBonusState.currentDay));
            ((TextView) findViewById(R.id.daily_bonus_trophy_value)).setText(totalBonus.toString());
            // Slot 0 is a placeholder, so i equals the day number 1 to 6. Day i is checked when i
            // <= currentDay; currentDay 3 checks days 1 to 3. Always six day views, whatever the
            // number of rewards.
            int[] tvIds = new int[] {0, R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6};
            for (int i = 1; i < tvIds.length; ++i) {
                TextView dayTv = (TextView) findViewById(tvIds[i]);
                dayTv.setCompoundDrawablesWithIntrinsicBounds(0, (i <= dailyBonusState.currentDay) ? R.drawable.ic_day_check : R.drawable.ic_day, 0, 0);
            }
            ((TextView) findViewById(R.id.daily_bonus_activity_inprogress_bottom)).setText(
                    getString(R.string.daily_bonus_dialog_inprogress_copy_center, totalBonus, dailyBonusState.rewards.length));
        }
    }

    /**
     * Confirms before leaving. The negative button only dismisses the dialog, and nothing is
     * recorded.
     */
    public void thumbsUp(View view) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gigato.market"));
                // Needed because the store page runs as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                // Event label "Positive" with value 1. thumbsDown logs "Negative" under the same
                // action.
                GoogAnal.TrackEvent(view.getContext(), GoogAnal.EVENT_CATEGORY_ENJOYING_GIGATO, EVENT_ACTION_DAILY_BONUS_COMPLETION, "Positive", 1l);
                GigatoApplication.sv.setBoolean(StoredValues.KEY_DAILY_BONUS_ALREADY_RATED, true);
                hideRateUs();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.daily_bonus_activity_thumbs_up_title)
                .setMessage(R.string.daily_bonus_activity_thumbs_up_message)
                .setPositiveButton(R.string.daily_bonus_activity_thumbs_up_positive, listener)
                .setNegativeButton(R.string.daily_bonus_activity_thumbs_up_negative, null)
                .show();
    }

    /**
     * Same flow as thumbsUp, but it opens the in-app feedback screen instead of the store.
     */
    public void thumbsDown(View view) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.startActivity(DailyBonusActivity.this, FeedbackActivity.class);

                GoogAnal.TrackEvent(view.getContext(), GoogAnal.EVENT_CATEGORY_ENJOYING_GIGATO, EVENT_ACTION_DAILY_BONUS_COMPLETION, "Negative", 1l);
                GigatoApplication.sv.setBoolean(StoredValues.KEY_DAILY_BONUS_ALREADY_RATED, true);
                hideRateUs();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle(R.string.daily_bonus_activity_thumbs_down_title)
                .setMessage(R.string.daily_bonus_activity_thumbs_down_message)
                .setPositiveButton(R.string.daily_bonus_activity_thumbs_down_positive, listener)
                .setNegativeButton(R.string.daily_bonus_activity_thumbs_down_negative, null)
                .show();
    }

    /**
     * Called on load when already rated and right after a rating, so the whole block goes at once.
     */
    private void hideRateUs() {
        findViewById(R.id.daily_bonus_activity_completed_separator).setVisibility(View.GONE);
        findViewById(R.id.daily_bonus_activity_completed_bottom).setVisibility(View.GONE);
        findViewById(R.id.daily_bonus_activity_completed_thumbs).setVisibility(View.GONE);
    }
}
