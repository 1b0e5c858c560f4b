/*
 * Tests for the Wallet tab, page 2 of the main screen's pager, run against Device's test server.
 * One pack is 100 MB. The tests cover the balance and the history rows, pull to refresh, the
 * recharge button and snackbar that appear only once a pack is available, the confirm dialog, and
 * the request it sends. They also check the new recharge token, the status-check alarm, and the
 * paths for a refused request and for no network. Helpers read the list by binding each adapter
 * row, find snackbars under snackbar_parent, call the refresh listener through reflection, and
 * post raw JSON to the server to act as another phone.
 */
package com.selrevo.gigato.market;

import static com.selrevo.gigato.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gigato.market.R;
import com.selrevo.gigato.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The Wallet tab: balance, history, pull to refresh, and asking for a recharge.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTabTest {
    /**
     * One number for every test; each test signs up with it afresh.
     */
    private static final String PHONE = "9876543210";

    @Test
    public void walletShowsBalanceAndHistoryAndRefreshesOnPull() throws Exception {
        MainActivity main = Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        openWallet(main);

        // 30 MB from sign-up with the referral code, then 5 MB of daily bonus: below one pack
        assertEquals("35", text(main, R.id.total_data_usage));
        assertEquals(Arrays.asList("30 MB added / From 1 gift code / Balance: 30 MB"), rows(main));
        // With 35 MB, below one 100 MB pack, the button is disabled, no recharge snackbar shows,
        // and tapping it opens no confirm dialog.
        assertFalse(main.findViewById(R.id.recharge_button).isEnabled());
        assertNull(snackbar(main, "1 recharge available"));
        main.findViewById(R.id.recharge_button).performClick();
        Device.settle();
        assertFalse(confirmDialogShown());

        // GIFT50 and ALPHA25 add 50 and 25 MB: 35 + 50 + 25 = 110, which holds one pack.
        Device.redeemCodes(main, "GIFT50", "ALPHA25");
        openWallet(main);
        assertEquals("110", text(main, R.id.total_data_usage));
        assertNotNull(snackbar(main, "1 recharge available"));
        // a recharge takes one pack on the server, which the app learns on the next refresh
        recharge(main);
        Device.server().advanceRecharges();
        pullToRefresh(main);

        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // After the server takes one pack the balance is 110 − 100 = 10.
        assertEquals("10", text(main, R.id.total_data_usage));
        // Rows come newest first, and each balance carries on from the row below: 30, 35, 85, 110,
        // then 10 after the recharge.
        assertEquals(Arrays.asList(
                "Recharged 100 MB / Balance: 10 MB",
                "25 MB added / From 1 gift code / Balance: 110 MB",
                "50 MB added / From 1 gift code / Balance: 85 MB",
                "5 MB added / From 0 promotions / Balance: 35 MB",
                "30 MB added / From 1 gift code / Balance: 30 MB"), rows(main));
    }

    @Test
    public void walletWithNoHistoryShowsWhatOnePackStillNeeds() {
        // With both sign-up bonuses at zero, the daily bonus is the wallet's only data.
        Device.server().setSignUpBonuses(0, 0);
        MainActivity main = Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        // the user leaves and comes back after the daily bonus brought 5 MB
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        openWallet(main);

        // One pack needs 100 MB, and the 5 MB daily bonus leaves 100 − 5 = 95 to earn.
        assertEquals("Earn 95 MB more for your first recharge.", text(main, R.id.wallet_no_data_yet));
    }

    @Test
    public void confirmedRechargeIsRequestedAndLeftPending() {
        MainActivity main = walletWithOnePack();
        // The token is kept here so the test can check it changes once the request is sent.
        String token = GigatoApplication.sv.getRechargeToken();

        // The snackbar's action opens the same confirm dialog as the Recharge button.
        snackbar(main, "1 recharge available").findViewById(R.id.snackbar_action).performClick();
        Device.settle();
        AlertDialog dialog = confirmDialog();
        // Zero recharges are left because 110 MB covers just one pack.
        assertEquals("Recharge 9876543210 (Alpha Mobile, Delhi) with 100 MB? You will have 0 more recharges left.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();

        assertEquals(1, GigatoApplication.sv.getRechargeRequests().size());
        assertNotEquals(token, GigatoApplication.sv.getRechargeToken());
        long delay = alarmDelay("CHECK_RECHARGE_STATUS");
        // alarmDelay measures from the moment it runs, so the check allows up to 10 s of elapsed
        // time below the 600000 ms (ten minute) status check.
        assertTrue(delay > 590000 && delay <= 600000);
        // While the request is pending the tab shows it on its way and keeps the button disabled.
        assertEquals("Your recharge is on its way.", text(main, R.id.recharges_available));
        assertFalse(main.findViewById(R.id.recharge_button).isEnabled());
    }

    @Test
    public void refreshShowingANewRechargeChecksItsStatus() throws Exception {
        MainActivity main = walletWithOnePack();
        recharge(main);
        // The server is advanced twice here, against once in the first test, before the refresh
        // runs.
        Device.server().advanceRecharges();
        Device.server().advanceRecharges();

        pullToRefresh(main);

        // Once the refresh finds the recharge, the pending request list is cleared to null and the
        // success overlay shows.
        assertNull(GigatoApplication.sv.getRechargeRequests());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recharge_success_overlay).getVisibility());
    }

    @Test
    public void refusedRequestShowsFailureWithTryAgain() throws IOException {
        // A fixed Android id for this phone, so it can be told apart from the "another-phone" id
        // that logInOnAnotherPhone sends.
        Settings.Secure.putString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
        MainActivity main = walletWithOnePack();
        logInOnAnotherPhone();

        recharge(main);

        // the server refuses this phone (HTTP 403) now that the account is bound to the other one
        assertTrue(GigatoApplication.sv.getIsDeviceDisabled());
        assertNull(GigatoApplication.sv.getRechargeRequests());
        View failed = snackbar(main, "The recharge request failed.");
        assertEquals("Try again", text(failed, R.id.snackbar_action));
        // Try again opens the confirm dialog once more.
        failed.findViewById(R.id.snackbar_action).performClick();
        Device.settle();
        assertTrue(confirmDialog().isShowing());
    }

    @Test
    public void withoutNetworkRechargeShowsNoConnectivity() {
        MainActivity main = walletWithOnePack();
        String token = GigatoApplication.sv.getRechargeToken();
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app sees the phone as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        main.findViewById(R.id.recharge_button).performClick();
        Device.settle();

        // The tap shows only the no-connection snackbar. No dialog opens, no request is recorded,
        // and the token stays the same.
        assertEquals("Dismiss", text(snackbar(main, "No internet connection."), R.id.snackbar_action));
        assertFalse(confirmDialogShown());
        assertNull(GigatoApplication.sv.getRechargeRequests());
        assertEquals(token, GigatoApplication.sv.getRechargeToken());
    }

    /** A signed-up user whose wallet holds one pack (110 MB of 100), on the Wallet tab. */
    private static MainActivity walletWithOnePack() {
        MainActivity main = Device.signUp(PHONE, "Alpha Mobile", "Delhi");
        Device.redeemCodes(main, "GIFT50", "ALPHA25");
        openWallet(main);
        return main;
    }

    /** Taps Recharge and confirms the dialog. */
    private static void recharge(MainActivity main) {
        // Needs the button enabled, that is, at least one pack in the wallet; otherwise no confirm
        // dialog opens and confirmDialog fails.
        main.findViewById(R.id.recharge_button).performClick();
        Device.settle();
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
    }

    private static void openWallet(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Going to page 0 first makes the move to page 2 a real page change, even when the wallet
        // is already showing.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        Device.settle();
    }

    /**
     * Pulls the wallet list down as the user does: the spinner turns on and the layout calls the
     * tab's refresh listener (Robolectric draws no frames, so the pull's own animation never ends).
     */
    private static void pullToRefresh(MainActivity main) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        // Reads the layout's private mListener field through reflection, so this helper depends on
        // that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) only turns on the spinner and does not call the listener, so the
        // listener is called directly on the next line.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Device.settle();
    }

    /** The wallet list's cards, newest first, each as its texts. */
    private static List<String> rows(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is bound into a fresh holder of view type 0, so rows that are off
            // screen are read too; this assumes the list uses a single view type.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            String row = text(holder.itemView, R.id.wallet_item_line1);
            // The second line is added only when it is visible; for example the recharge row reads
            // "Recharged 100 MB / Balance: 10 MB" with no middle part.
            if (holder.itemView.findViewById(R.id.wallet_item_line2).getVisibility() == View.VISIBLE) {
                row += " / " + text(holder.itemView, R.id.wallet_item_line2);
            }
            rows.add(row + " / " + text(holder.itemView, R.id.wallet_item_balance));
        }
        return rows;
    }

    /** The newest snackbar of the Wallet tab with this message, or null. */
    private static View snackbar(MainActivity main, String message) {
        // Children are scanned newest first, and the whole snackbar view is returned so callers
        // can reach its action button.
        ViewGroup parent = (ViewGroup) main.findViewById(R.id.snackbar_parent);
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            TextView text = (TextView) parent.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text != null && message.equals(text.getText().toString())) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    private static AlertDialog confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is the recharge confirmation.
        assertEquals("Confirm recharge", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static boolean confirmDialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns false for no dialog, a hidden dialog or another title; contentEquals compares
        // with the title as a CharSequence.
        return dialog != null && dialog.isShowing() && "Confirm recharge".contentEquals(shadowOf(dialog).getTitle());
    }

    private static long alarmDelay(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // Returns the milliseconds still left before the first scheduled alarm whose saved
                // intent has this action.
                return alarm.triggerAtTime - System.currentTimeMillis();
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    /**
     * The user logs in with the same number on another phone: the server unbinds this one, and
     * the other phone's first call binds the account to it.
     */
    private static void logInOnAnotherPhone() throws IOException {
        // A fresh random loginUuid on each call makes the login a new session for the same number.
        post("v1/login", "{\"phoneNumber\":\"" + PHONE + "\",\"loginUuid\":\"" + UUID.randomUUID() + "\"}");
        // This call carries the other phone's Android id and the current user id; per the doc
        // comment above, the account is bound to that phone by it.
        post("getallpromotions5", "{\"userId\":\"" + GigatoApplication.sv.getUserId() + "\",\"androidId\":\"another-phone\"}");
        Device.deliverOutbox();
    }

    private static void post(String endpoint, String json) throws IOException {
        // The call runs synchronously, and the response is closed without reading its body.
        new OkHttpClient().newCall(new Request.Builder().url(Device.server().url() + endpoint)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }
}
