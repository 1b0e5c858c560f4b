/*
 * Exercises MainActivity end to end: the three-tab pager and its strip, the New apps and My apps
 * promotion lists with pull-to-refresh and the app-info overlay, the navigation drawer, back
 * handling, deep links, a restore retried after a failed fetch, the daily-bonus swipe dialog,
 * network warnings and account dialogs. Every test starts from signUp(), after which the three
 * sponsor packages are on offer; install() makes one present and launchable. Tests share static
 * state on GigatoApplication, and those that swap serverCall put the saved one back before
 * checking recovery. Helpers find views each time by walking the pager, drawer, overlay and dialog
 * parent.
 */
package com.selrevo.gigato.market;

import static com.selrevo.gigato.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.ShadowUidTrafficStats;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.events.PromotionListUpdateEvent;
import com.selrevo.gigato.events.UserConfigUpdateEvent;
import com.selrevo.gigato.network.RetroFitNetworkCalls;
import com.selrevo.gigato.network.model.UserConfig;
import com.selrevo.gigato.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class MainActivityTest {

    /**
     * Package names of the three sponsor apps on offer; New apps lists them as ONE, THREE, TWO.
     */
    private static final String ONE = "com.example.sponsor.one";
    private static final String TWO = "com.example.sponsor.two";
    private static final String THREE = "com.example.sponsor.three";

    @Test
    public void tabsInOrderRecolourAndWalletShowsRechargesSnackbar() {
        signUp();
        redeem("GIFT50");
        redeem("ALPHA25");
        MainActivity main = Device.open(MainActivity.class);
        // The strip is the first child of the tabs view, and each of its children is one tab's
        // TextView.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.tab_names)), texts(strip));
        // Pages are compared by position on screen, not by child order.
        assertEquals(Arrays.asList(NewAppsTab.class, EarnTab.class, RechargeTab.class), pagesLeftToRight(pager));
        assertTabColours(strip, 0);

        // Clicking the third tab both moves the pager and recolours the strip.
        strip.getChildAt(2).performClick();
        Device.settle();
        assertEquals(2, pager.getCurrentItem());
        assertTabColours(strip, 2);
        // After the two redemptions, the Recharge tab's snackbar reports one recharge.
        assertEquals("1 recharge available", text(page(main, RechargeTab.class), android.support.design.R.id.snackbar_text));

        // Moving the pager directly, not through the strip, also recolours it and removes the
        // snackbar.
        pager.setCurrentItem(1);
        Device.settle();
        assertTabColours(strip, 1);
        assertNull(page(main, RechargeTab.class).findViewById(android.support.design.R.id.snackbar_text));
    }

    @Test
    public void pullOnEitherPromotionTabRefreshesBothFromTheServer() {
        MainActivity main = signUp();
        NewAppsTab newApps = page(main, NewAppsTab.class);
        EarnTab earn = page(main, EarnTab.class);
        assertEquals(Arrays.asList(ONE, THREE, TWO), rows(newApps));

        // An empty promotion list: a placeholder on both tabs.
        DBPromotion.deleteAll();
        // BOTH makes each tab reload from the now empty table.
        GigatoApplication.eventBus.post(PromotionListUpdateEvent.BOTH);
        assertEquals("No new apps right now. Pull down to check again.", text(newApps, R.id.row_empty_promotion_body_text));
        assertEquals("You haven't signed up for any promotions yet.", text(earn, R.id.row_empty_promotion_body_text));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // The pull goes to the My apps tab, made current just above, yet both spinners start and
        // both lists refresh.
        pull(earn);
        assertTrue(spinner(newApps).isRefreshing());
        assertTrue(spinner(earn).isRefreshing());
        // Settling lets the refresh finish; both spinners then stop and the table holds three
        // promotions again.
        Device.settle();
        assertFalse(spinner(newApps).isRefreshing());
        assertFalse(spinner(earn).isRefreshing());
        assertEquals(3, DBPromotion.queryAll().size());
        assertEquals(Arrays.asList(ONE, THREE, TWO), rows(newApps));
    }

    @Test
    public void resetAndRestoreRefillsBothTablesAndTabs() {
        signUp();
        install(ONE);
        // Both tables are emptied and the first-run flag cleared, so opening MainActivity has to
        // rebuild them.
        DBPromotion.deleteAll();
        DBPromoUnit.deleteAll();
        GigatoApplication.sv.setFtueCompleted(false);

        MainActivity main = Device.open(MainActivity.class);
        // The rebuild also restores the promo unit for the installed ONE, which decides its tab:
        // apps not installed go to New apps, installed ones to My apps.
        assertEquals(3, DBPromotion.queryAll().size());
        assertNotNull(DBPromoUnit.queryByPromotionId(ONE));
        assertEquals(Arrays.asList(THREE, TWO), rows(page(main, NewAppsTab.class)));
        assertEquals(Arrays.asList(ONE), rows(page(main, EarnTab.class)));
    }

    @Test
    public void appInfoOverlayInstallsFromNewAppsAndMyAppsRowLaunchesTheApp() {
        signUp();
        install(ONE);
        MainActivity main = Device.open(MainActivity.class);
        NewAppsTab newApps = page(main, NewAppsTab.class);
        EarnTab earn = page(main, EarnTab.class);
        // Installed versus not installed.
        assertEquals(Arrays.asList(THREE, TWO), rows(newApps));
        assertEquals(Arrays.asList(ONE), rows(earn));
        assertEquals("Earn 10 MB", text(row(earn, ONE), R.id.row_info_text_line_3));
        assertEquals(View.VISIBLE, row(earn, ONE).findViewById(R.id.started_banner_image).getVisibility());
        assertEquals(main.getString(R.string.install_reward_received_today, 5), text(row(earn, ONE), R.id.install_reward_status));

        // The info icon opens the overlay; for an installed app the install button is hidden.
        row(earn, ONE).findViewById(R.id.row_app_info_icon).performClick();
        assertEquals("Sponsor One", text(overlay(main), R.id.app_name));
        assertEquals("A news reader.", text(overlay(main), R.id.app_description));
        assertEquals(View.GONE, overlay(main).findViewById(R.id.button_install).getVisibility());
        overlay(main).findViewById(R.id.button_dismiss).performClick();
        // Once dismissed the overlay view is gone from the window, so the lookup gives null.
        assertNull(overlay(main));

        // Tapping a whole New apps row opens the same overlay, here with the offer details and
        // install.
        row(newApps, TWO).performClick();
        assertEquals("Use 50 MB in Sponsor Two to earn 25 MB.", text(overlay(main), R.id.offer_details));
        overlay(main).findViewById(R.id.button_install).performClick();
        assertNull(overlay(main));
        // Install closes the overlay and starts an ACTION_VIEW intent for TWO's store page.
        Intent store = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/apps/" + TWO, store.getDataString());

        // A My apps row launches the app itself; this resolves only because install() registered a
        // launcher activity.
        row(earn, ONE).performClick();
        assertEquals(ONE, shadowOf(Device.app()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void emptyMyAppsPlaceholderGoesToNewApps() {
        MainActivity main = signUp();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // With nothing installed, My apps holds only its placeholder, and tapping it must send the
        // pager back to New apps at item 0.
        pager.setCurrentItem(1);
        ((ViewGroup) page(main, EarnTab.class).findViewById(R.id.promotion_list)).getChildAt(0).performClick();
        Device.settle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void drawerOpensByToggleAndCircleAndEachItemOpensItsScreen() {
        MainActivity main = signUp();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View pane = main.findViewById(R.id.drawer_pane);
        // The home menu item is the drawer toggle; drawFrames runs the slide so isDrawerOpen
        // reflects its end.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        drawFrames(main);
        assertTrue(drawer.isDrawerOpen(pane));
        drawer.closeDrawer(pane);
        drawFrames(main);
        // The total-usage circle is a second way to open the drawer.
        main.findViewById(R.id.total_data_usage_layout).performClick();
        drawFrames(main);
        assertTrue(drawer.isDrawerOpen(pane));

        ListView list = (ListView) main.findViewById(R.id.drawer_list);
        // All seven items appear only while a daily-bonus status and an active referral code
        // exist; the end of the test removes both.
        assertEquals(Arrays.asList("Recharge", "Redeem", "Daily bonus", "Share", "Profile", "Feedback", "Help"), drawerTitles(list));
        assertTrue(Device.openFromDrawer(main, "Redeem") instanceof RedeemActivity);
        assertTrue(Device.openFromDrawer(main, "Daily bonus") instanceof DailyBonusActivity);
        assertTrue(Device.openFromDrawer(main, "Share") instanceof ShareActivity);
        assertTrue(Device.openFromDrawer(main, "Profile") instanceof ProfileActivity);
        assertTrue(Device.openFromDrawer(main, "Feedback") instanceof FeedbackActivity);
        assertTrue(Device.openFromDrawer(main, "Help") instanceof WebViewActivity);
        // Item 0, Recharge, opens no screen: it closes the drawer and selects pager item 2.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        drawFrames(main);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertFalse(drawer.isDrawerOpen(pane));

        // Without a daily-bonus status and an active referral code, neither item is listed.
        GigatoApplication.sv.remove("dbs");
        // The update event makes the drawer rebuild its list from this config, now without Daily
        // bonus and Share.
        GigatoApplication.sv.updateUserConfig(new UserConfig(10, "", "", "", "", null, false, null, null, null, null, null));
        GigatoApplication.eventBus.post(new UserConfigUpdateEvent());
        assertEquals(Arrays.asList("Recharge", "Redeem", "Profile", "Feedback", "Help"), drawerTitles(list));
    }

    @Test
    public void backClosesDrawerThenOverlayThenAsksOnceBeforeLeaving() {
        MainActivity main = signUp();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View pane = main.findViewById(R.id.drawer_pane);
        // Builds both layers: the overlay for TWO first, then the drawer over it.
        row(page(main, NewAppsTab.class), TWO).performClick();
        drawer.openDrawer(pane);
        drawFrames(main);

        // Back closes the topmost layer first, the drawer, and leaves the overlay showing.
        main.onBackPressed();
        drawFrames(main);
        assertFalse(drawer.isDrawerOpen(pane));
        assertNotNull(overlay(main));
        main.onBackPressed();
        assertNull(overlay(main));
        // Clearing here means the null check below sees only what this press started.
        shadowOf(Device.app()).clearNextStartedActivities();
        main.onBackPressed();
        // With nothing open the first back only warns; the second starts a home-category intent.
        assertEquals("Press the back button once again to close the application.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        main.onBackPressed();
        assertTrue(shadowOf(Device.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void deepLinksInOnCreateAndOnNewIntent() {
        signUp();
        install(ONE);
        shadowOf(Device.app()).clearNextStartedActivities();

        // A deep link given at creation is handled in onCreate; install/ with a package not yet
        // installed opens its overlay with install shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, deeplink("install/" + TWO)).setup().get();
        Device.settle();
        assertEquals("Sponsor Two", text(overlay(main), R.id.app_name));
        assertEquals(View.VISIBLE, overlay(main).findViewById(R.id.button_install).getVisibility());
        main.onBackPressed();

        // An installed app gets no overlay.
        main.onNewIntent(deeplink("install/" + ONE));
        assertNull(overlay(main));

        // referrals opens ShareActivity.
        main.onNewIntent(deeplink("referrals"));
        assertEquals(ShareActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());

        // web/ takes a title segment, then the rest of the path as the address; they arrive as the
        // extras t and u.
        main.onNewIntent(deeplink("web/Offers/https://example.com/offers"));
        Intent web = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Offers", web.getStringExtra("t"));
        assertEquals("https://example.com/offers", web.getStringExtra("u"));

        // Only the app's own web pages open from a link.
        main.onNewIntent(deeplink("web/Offers/https://pages.example/offers"));
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }

    @Test
    public void aRestoreThatCouldNotFetchTheUserStateRunsAgainAtTheNextStart() {
        signUp();
        install(ONE);
        // The balance before the failed restore, to check that the retry leaves it unchanged.
        int balance = GigatoApplication.sv.getDataWalletBalance();
        // Makes getuserstate calls fail and keeps the ServerCall that failCalls returns, which is
        // put back before the retry.
        RetroFitNetworkCalls.ServerCall serverCall = Device.failCalls("getuserstate");
        GigatoService.startResetAndRestoreState(Device.app());
        Device.settle();
        // The restore wiped the promo unit and could not refill it, and the flag stays set so the
        // next start retries.
        assertNull(DBPromoUnit.queryByPromotionId(ONE));
        assertTrue(GigatoApplication.sv.getResetRestoreHappening());

        GigatoApplication.serverCall = serverCall;
        // Opening EntryActivity is that next start; it reruns the restore against a working
        // server.
        Device.open(EntryActivity.class);

        assertNotNull(DBPromoUnit.queryByPromotionId(ONE));
        assertFalse(GigatoApplication.sv.getResetRestoreHappening());
        assertEquals(balance, GigatoApplication.sv.getDataWalletBalance());
    }

    @Test
    public void dailyBonusDialogOnEachNewDayUntilCompleted() {
        MainActivity main = signUp();
        // One day of seven is done straight after sign-up: 6 left and day 1 checked.
        assertEquals("6", text(swipeDialog(main), R.id.daily_bonus_dialog_days_left));
        assertChecked(swipeDialog(main), 1);
        View dialog = swipeDialog(main);
        long t = SystemClock.uptimeMillis();
        // A horizontal drag of 290 pixels, from x 10 to x 300 in three events, dismisses the
        // dialog.
        dialog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 10, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 10, 0));
        assertEquals(View.GONE, main.findViewById(R.id.swipe_to_dismiss_parent).getVisibility());

        Clock clock = Clock.systemDefaultZone();
        for (int day = 2; day <= 7; day++) {
            // Each pass moves the server's clock one more day ahead, so a fresh MainActivity sees
            // a new day.
            Device.server().setClock(Clock.offset(clock, Duration.ofDays(day - 1)));
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View content = main.findViewById(R.id.content);
            // Until the status call completes, a snackbar says the bonus is being checked; settle
            // removes it.
            assertEquals("Checking your daily bonus...", text(content, android.support.design.R.id.snackbar_text));
            Device.settle();
            assertNull(content.findViewById(android.support.design.R.id.snackbar_text));
            // Days 2 to 6 show the days left and the checks up to that day; for day 4, 3 left and
            // days 1 to 4 checked.
            if (day < 7) {
                assertEquals(Integer.toString(7 - day), text(swipeDialog(main), R.id.daily_bonus_dialog_days_left));
                assertChecked(swipeDialog(main), day);
            }
        }
        // On day 7 the dialog switches to the completed layout with the 50 MB trophy.
        assertNotNull(swipeDialog(main).findViewById(R.id.daily_bonus_dialog_completed_bottom_1));
        assertEquals("50", text(swipeDialog(main), R.id.daily_bonus_dialog_trophy_value));
    }

    @Test
    public void dailyBonusWithoutNetworkAsksToConnectAndRetriesWhenConnected() {
        signUp();
        // One day ahead, so the dialog has a new day to fetch.
        Device.server().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1)));
        // No network: the server cannot be reached and the phone reports no connection.
        RetroFitNetworkCalls.ServerCall online = GigatoApplication.serverCall;
        // Points the client at an unreachable base URL, with the working one saved for later.
        GigatoApplication.serverCall = GigatoApplication.retrofit.newBuilder().baseUrl("http://127.0.0.1:1/")
                .build().create(RetroFitNetworkCalls.ServerCall.class);
        connectivity().setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, false));

        MainActivity main = Device.open(MainActivity.class);
        // The dialog's first child carries the no-connection notice.
        assertEquals("No connection", ((TextView) ((ViewGroup) swipeDialog(main)).getChildAt(0)).getText().toString());

        GigatoApplication.serverCall = online;
        connectivity().setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        // The connectivity broadcast to the manifest receiver brings the retry; with the clock one
        // day ahead that is day 2, so 7 - 2 = 5 left.
        Device.broadcastToManifest(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("5", text(swipeDialog(main), R.id.daily_bonus_dialog_days_left));
    }

    @Test
    public void myAppsWarnsOnWifiAndWithoutPerUidCounters() {
        MainActivity main = signUp();
        // On the default network both warnings stay hidden.
        assertEquals(View.GONE, page(main, EarnTab.class).findViewById(R.id.wifi_or_unsupported43_warning).getVisibility());

        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, true);
        connectivity().setActiveNetworkInfo(wifi);
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The reopened screen sees wifi: its warning shows with a toast, while the per-uid warning
        // stays hidden.
        main = Device.open(MainActivity.class);
        EarnTab earn = page(main, EarnTab.class);
        assertEquals(View.VISIBLE, earn.findViewById(R.id.wifi_warning).getVisibility());
        assertEquals(View.GONE, earn.findViewById(R.id.unsupported_43bug_warning).getVisibility());
        assertEquals(main.getString(R.string.wifi_warning_message), ShadowToast.getTextOfLatestToast());

        // With per-uid counters unsupported, a promo refresh swaps the warnings: the unsupported
        // one shows and the wifi one hides, though wifi is still active.
        ShadowUidTrafficStats.setSupported(false);
        GigatoService.startActionRefreshPromos(main, false);
        Device.settle();
        assertEquals(View.GONE, earn.findViewById(R.id.wifi_warning).getVisibility());
        assertEquals(View.VISIBLE, earn.findViewById(R.id.unsupported_43bug_warning).getVisibility());
    }

    @Test
    public void returningUserWelcomedOnceAndDisabledDeviceAsksToActivate() {
        signUp();
        GigatoApplication.sv.setReturningUser(true);
        Device.open(MainActivity.class);
        // A returning user gets the welcome-back dialog on the first open only; after the reset, a
        // second open shows none.
        assertEquals(Device.app().getString(R.string.welcome_back_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.reset();
        MainActivity main = Device.open(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Disabling the device raises a dialog on the live screen; confirming clears the user id
        // and the disabled flag, starts WelcomeActivity and finishes MainActivity.
        Utils.setDeviceDisabledAndBroadcast(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(GigatoApplication.sv.getUserId());
        assertFalse(GigatoApplication.sv.getIsDeviceDisabled());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    private static MainActivity signUp() {
        // Fixed sign-up values shared by every test in this class.
        return Device.signUp("9876543210", "Alpha Mobile", "Delhi");
    }

    private static void redeem(String code) {
        RedeemActivity redeem = Device.open(RedeemActivity.class);
        ((TextView) redeem.findViewById(R.id.redeem_code)).setText(code);
        // Calls attemptRedemption directly rather than tapping a button, then settles so the
        // server's answer is applied.
        redeem.attemptRedemption();
        Device.settle();
    }

    /** Installs a sponsor app that has a launcher activity; Android broadcasts PACKAGE_ADDED. */
    private static void install(String packageName) {
        Device.installApp(packageName, 10123, new byte[]{1, 2, 3});
        // A MAIN/LAUNCHER filter on a named activity lets the package manager resolve a launch
        // intent for the package, which the My apps row tap needs.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    private static Intent deeplink(String path) {
        // Every deep link shares this scheme and host; tests vary only the path.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("gigato://deeplink/" + path));
    }

    private static ShadowConnectivityManager connectivity() {
        // The Robolectric shadow lets tests choose which networks the manager reports.
        return shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Builds a NetworkInfo of the given type with subtype 0 and availability true; connected
        // picks CONNECTED or DISCONNECTED for both the state and the detailed state.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T page(MainActivity main, Class<T> cls) {
        // Only pages the pager holds as children at that moment can be found; asking for another
        // fails the test with an AssertionError.
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (cls.isInstance(pager.getChildAt(i))) return (T) pager.getChildAt(i);
        }
        throw new AssertionError(cls.getSimpleName() + " is not a page");
    }

    private static List<Class<?>> pagesLeftToRight(ViewPager pager) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        // Sorting by left edge puts the pages in screen order whatever order the pager added them
        // in.
        pages.sort((a, b) -> a.getLeft() - b.getLeft());
        List<Class<?>> classes = new ArrayList<>();
        for (View page : pages) classes.add(page.getClass());
        return classes;
    }

    private static List<Object> rows(PromotionTab tab) {
        ViewGroup list = (ViewGroup) tab.findViewById(R.id.promotion_list);
        List<Object> tags = new ArrayList<>();
        // Rows are identified by tag, compared with package names, which row() also relies on.
        for (int i = 0; i < list.getChildCount(); i++) tags.add(list.getChildAt(i).getTag());
        return tags;
    }

    private static View row(PromotionTab tab, String packageName) {
        // Gives null when no row carries that package's tag.
        return tab.findViewById(R.id.promotion_list).findViewWithTag(packageName);
    }

    private static SwipeRefreshLayout spinner(PromotionTab tab) {
        return (SwipeRefreshLayout) tab.findViewById(R.id.swipeRefreshPromotionLayout);
    }

    /**
     * Drags the list down well past the refresh distance, as a finger would. The spinner then
     * settles; Robolectric never draws that animation to its end, so its end is called here.
     */
    private static void pull(PromotionTab tab) {
        SwipeRefreshLayout swipe = spinner(tab);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves of 60 pixels each, down to y 1200, take the drag far past the refresh
        // distance.
        for (int y = 60; y <= 1200; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        // A second on the main looper lets the release start the spinner before its animation end
        // is forced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < swipe.getChildCount(); i++) {
                // Only the child whose simple class name is CircleImageView gets the call; if the
                // method cannot be found, the test fails.
                if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(swipe.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the screen frame by frame for a second, which runs the drawer's slide. */
    private static void drawFrames(Activity activity) {
        // An off-screen 480 by 800 bitmap gives draw a target; 60 frames of 17 ms cover about one
        // second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static View overlay(MainActivity main) {
        return main.getWindow().getDecorView().findViewById(R.id.overlay_body);
    }

    private static View swipeDialog(MainActivity main) {
        ViewGroup parent = (ViewGroup) main.findViewById(R.id.swipe_to_dismiss_parent);
        // The dialog parent must be visible, and the dialog is taken as its last child.
        assertEquals(View.VISIBLE, parent.getVisibility());
        return parent.getChildAt(parent.getChildCount() - 1);
    }

    private static void assertChecked(View dialog, int currentDay) {
        int[] days = {R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7};
        for (int day = 1; day <= 7; day++) {
            // Days up to currentDay must show the checked notecard, later ones the plain one; for
            // currentDay 3, days 1 to 3 checked and 4 to 7 plain.
            int drawable = day <= currentDay ? R.drawable.ic_day_notecard_check : R.drawable.ic_day_notecard;
            TextView view = (TextView) dialog.findViewById(days[day - 1]);
            // The day number in the message names the day that failed.
            assertEquals("day " + day, drawable, shadowOf(view.getCompoundDrawables()[1]).getCreatedFromResId());
        }
    }

    private static List<String> drawerTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Each row is built through the adapter instead of being read from the ListView's
        // children, so rows that are not laid out still count.
        for (int i = 0; i < list.getCount(); i++) titles.add(text(list.getAdapter().getView(i, null, list), R.id.title));
        return titles;
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Every strip child is cast to TextView, so a child of another type fails the test.
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    private static void assertTabColours(ViewGroup strip, int selected) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            // The selected tab's text is opaque white and the others are white at alpha 0xB2,
            // about 70 percent opacity.
            assertEquals("tab " + i, i == selected ? 0xFFFFFFFF : 0xB2FFFFFF, ((TextView) strip.getChildAt(i)).getCurrentTextColor());
        }
    }
}
