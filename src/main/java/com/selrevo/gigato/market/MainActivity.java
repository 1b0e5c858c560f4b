/*
 * Hosts the app's main screen: a three-page pager (new apps, earn, recharge) under a tab strip, a
 * side drawer menu, and overlays for errors, recharge success and app details. onCreate builds the
 * tabs and drawer and registers with the app event bus and a local broadcast receiver, and
 * onDestroy undoes both registrations. onResume routes the user through ban, update and upgrade
 * checks. It then refreshes the balance, promotions, pending recharge results, the daily bonus and
 * any stored deep link. Background work is started through GigatoService and
 * DataWalletIntentService, and its results come back as bus events. The onBusEvent methods handle
 * these on the main thread and forward them to the tabs or redraw views.
 */
package com.selrevo.gigato.market;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.gigato.market.R;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.events.AppDataClearedEvent;
import com.selrevo.gigato.events.BalanceUpdateEvent;
import com.selrevo.gigato.events.ConnectivityRestoredEvent;
import com.selrevo.gigato.events.DailyBonusStatusUpdateEvent;
import com.selrevo.gigato.events.DataPackSizeChangedEvent;
import com.selrevo.gigato.events.DeviceDisabledEvent;
import com.selrevo.gigato.events.LoggedOutEvent;
import com.selrevo.gigato.events.PromotionDataChangeEvent;
import com.selrevo.gigato.events.PromotionListUpdateEvent;
import com.selrevo.gigato.events.PromotionPullToRefreshDoneEvent;
import com.selrevo.gigato.events.RechargeEvent;
import com.selrevo.gigato.events.RechargeRequestDoneEvent;
import com.selrevo.gigato.events.Result;
import com.selrevo.gigato.events.UsageBytesOkChangedEvent;
import com.selrevo.gigato.events.UserConfigUpdateEvent;
import com.selrevo.gigato.events.WalletPullToRefreshDoneEvent;
import com.selrevo.gigato.network.model.GetDailyBonusStatus;
import com.selrevo.gigato.network.model.RequestRecharge;
import com.selrevo.gigato.services.DataWalletIntentService;
import com.selrevo.gigato.util.GigatoNotificationController;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Logger;
import com.selrevo.gigato.util.SU;
import com.selrevo.gigato.util.UIUtils;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.datamonitor.helper.ORMHelper;
import com.selrevo.gigato.services.GigatoGcmListenerService;
import com.selrevo.gigato.persist.StoredValues;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBarDrawerToggle;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Action and label strings passed to GoogAnal.TrackEvent; changing them changes the names
     * under which events are recorded.
     */
    public static final String EVENT_ACTION_BACK_BUTTON = "Back Button Actions";
    public static final String EVENT_ACTION_NAV_DRAWER = "Nav Drawer Actions";
    public static final String EVENT_ACTION_ONE_DEVICE_DIALOG = "One Device Dialog Actions";
    public static final String EVENT_LABEL_ACTIVATE = "Activate Device";
    public static final String EVENT_LABEL_BACK_TO_MAIN = "Main Activity Open";
    public static final String EVENT_LABEL_COACHMARK = "Coachmarks Open";
    public static final String EVENT_LABEL_DAILY_BONUS = "Daily Bonus Open";
    public static final String EVENT_LABEL_FEEDBACK = "Feedback Open";
    public static final String EVENT_LABEL_LEAVING_APP = "Leaving Gigato";
    public static final String EVENT_LABEL_NAV_DRAWER_CLOSE = "Nav Drawer Close";
    public static final String EVENT_LABEL_NAV_DRAWER_OPEN = "Nav Drawer Open";
    public static final String EVENT_LABEL_PROFILE = "Profile Page Open";
    public static final String EVENT_LABEL_REDEEM = "Redeem Open";
    public static final String EVENT_LABEL_SHARE = "Share Open";
    /**
     * Id of the dismiss item that onPrepareOptionsMenu adds to the action bar only while the error
     * or recharge-success overlay is visible.
     */
    private static final int ACTIONBAR_MENU_ITEM_DISMISS = 101;
    /**
     * Ids carried by each DrawerItem and matched by the drawer click switch in onCreate; they are
     * not list positions, since setDrawerMenu leaves some rows out.
     */
    private static final int MENU_DAILYBONUS = 3;
    private static final int MENU_FEEDBACK = 6;
    private static final int MENU_HELP = 7;
    private static final int MENU_PROFILE = 5;
    private static final int MENU_RECHARGE = 1;
    private static final int MENU_REDEEM = 2;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TABLEVIEWER = 1001;
    private EarnTab earnTab;
    private View errorOverlay;
    private TextView errorTextBottom;
    private TextView errorTextTop;
    private DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    RelativeLayout mDrawerPane;
    private ActionBarDrawerToggle mDrawerToggle;
    private NewAppsTab newAppsTab;
    /**
     * Registered in onCreate on the local broadcast manager for actions named after
     * GigatoService's simple class name, and unregistered in onDestroy.
     */
    private RechargeEventReceiver promotionDataChangeReceiver;
    private View rechargeSuccessOverlay;
    private RechargeTab rechargeTab;
    PagerSlidingTabStrip tabStrip;
    private View unsupported43Warning;
    private ViewGroup wifiOrUnsupported43Warning;
    private View wifiWarning;
    private ViewPager viewPager = null;
    /**
     * Counts back presses made with no drawer or overlay open; the first shows a toast, the second
     * sends the user home and sets it back to 0.
     */
    private int backButtonCount = 0;
    /**
     * The app details overlay currently attached to the root view, or null when none is shown;
     * onBackPressed and the dismiss listener both test it.
     */
    private ViewGroup appInfoOverlay = null;
    ArrayList<DrawerItem> mNavItems = new ArrayList<>();
    /**
     * Wall-clock time in ms before which onResume does not ask for the daily bonus status again
     * while the bonus is incomplete; the starting value 0 lets the first resume ask.
     */
    private long checkDailyBonusTimestamp = 0;
    /**
     * Set when a daily bonus status request fails while offline, so the next
     * ConnectivityRestoredEvent retries once.
     */
    private boolean retryGetDailyBonusWhenOnline = false;
    private Snackbar checkingDailyBonusStatusSnackbar = null;
    /**
     * Container that holds swipe-to-dismiss dialogs; onPause empties and hides it.
     */
    private RelativeLayout swipeToDismissParent = null;
    /**
     * Path of a deep link from the launch intent, held until onResume has passed its redirect
     * checks and cleared after use.
     */
    private String deeplink = null;
    /**
     * Removes the overlay from the root view and clears the field; the null check makes a second
     * call do nothing, which is why other code calls it directly with a null view.
     */
    private View.OnClickListener dismissAppInfoOverlayListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (appInfoOverlay != null) {
                ((ViewGroup) mDrawerLayout.getRootView()).removeView(appInfoOverlay);
                appInfoOverlay = null;
            }
        }
    };
    /**
     * Reads the promotion stored as the install button's tag before the overlay is torn down, then
     * hands it to the new apps tab to install.
     */
    private View.OnClickListener installOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            DBPromotion promotion = (DBPromotion) view.getTag();
            dismissAppInfoOverlayListener.onClick(null);
            newAppsTab.install(promotion);
        }
    };

    /**
     * Opens the drawer when the total data usage layout is tapped.
     */
    public class circleOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            mDrawerLayout.openDrawer(mDrawerPane);
        }
    }

    // Debug actions menu, only available to admin devices
    public static class debugOnLongClickListener implements View.OnLongClickListener {
        /**
         * The dialog appears only when SU.isSU returns true, but the method always returns true so
         * the long press is consumed either way.
         */
        public boolean onLongClick(final View view) {
            if (SU.isSU(view.getContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("Admin Power!");
                // Each case number is a position in R.array.debug_actions_array, so the array
                // order and this switch must change together.
                builder.setItems(R.array.debug_actions_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                resetAndRestart();
                                return;
                            case 1:
                                Toast.makeText(view.getContext(), "Dummy Audit Token for admins!", Toast.LENGTH_SHORT).show();
                                GigatoApplication.sv.setAuditTokenForDataWallet("SUPER-DUMMY-AUDIT");
                                return;
                            case 2:
                                Toast.makeText(view.getContext(), "Dummy Recharge Token for admins!", Toast.LENGTH_SHORT).show();
                                GigatoApplication.sv.setRechargeToken("SUPER-DUMMY-RECHARGE");
                                return;
                            case 3:
                                Toast.makeText(view.getContext(), "Null UserID for admins!", Toast.LENGTH_SHORT).show();
                                GigatoApplication.sv.setUserId(null);
                                return;
                            case 4:
                                Toast.makeText(view.getContext(), "Reseting upgrade status!", Toast.LENGTH_SHORT).show();
                                GigatoApplication.sv.setDataWalletUpgradeCompleted(false);
                                return;
                            case 5:
                                // Dumps both promotion tables as JSON to the verbose log.
                                List<DBPromoUnit> dbPromoUnitList = DBPromoUnit.queryAll();
                                List<DBPromotion> dbPromotionList = DBPromotion.queryAll();
                                Logger.fverbose("[Admin Debug] dbPromotionList : %s", GigatoApplication.gson.toJson(dbPromotionList));
                                Logger.fverbose("[Admin Debug] dbPromoUnitList : %s", GigatoApplication.gson.toJson(dbPromoUnitList));
                                return;
                            case 6:
                                // Deletes the database file named by ORMHelper.DATABASE_NAME
                                // without restarting the app.
                                view.getContext().deleteDatabase(ORMHelper.DATABASE_NAME);
                                return;
                            case 7:
                                view.getContext().startActivity(new Intent(view.getContext(), UpgradeActivity.class));
                                return;
                            default:
                                return;
                        }
                    }

                    // Resets stored state, then starts EntryActivity in a fresh task; NEW_TASK
                    // with CLEAR_TASK drops every activity of the old task, this one included.
                    private void resetAndRestart() {
                        Utils.resetAppState(view.getContext());
                        Intent intent = new Intent(view.getContext(), EntryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        view.getContext().startActivity(intent);
                    }
                });
                builder.create().show();
            }
            return true;
        }
    }

    private class RechargeEventReceiver extends BroadcastReceiver {
        private RechargeEventReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            intent.getBooleanExtra("RECHARGE_EVENT", false);
        }
    }

    /**
     * Order matters here: the tabs must exist before the warning views are looked up inside
     * earnTab, the warning views before updateWarning, and the drawer views before setDrawerMenu
     * fills the list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Uri data = getIntent().getData();
        if (data != null && "gigato".equals(data.getScheme()) && "deeplink".equals(data.getHost())) {
            deeplink = data.getPath();
        }
        swipeToDismissParent = (RelativeLayout) findViewById(R.id.swipe_to_dismiss_parent);
        promotionDataChangeReceiver = new RechargeEventReceiver();
        this.earnTab = new EarnTab(this);
        this.newAppsTab = new NewAppsTab(this);
        // One query, ordered by app name, feeds both promotion tabs.
        List<DBPromotion> dbPromotionList = DBPromotion.queryAllOrderByAppName();
        this.earnTab.addPromotionsToView(dbPromotionList);
        this.newAppsTab.addPromotionsToView(dbPromotionList);
        this.rechargeTab = new RechargeTab(this);
        this.wifiOrUnsupported43Warning = (ViewGroup) this.earnTab.findViewById(R.id.wifi_or_unsupported43_warning);
        this.wifiWarning = this.wifiOrUnsupported43Warning.findViewById(R.id.wifi_warning);
        this.unsupported43Warning = this.wifiOrUnsupported43Warning.findViewById(R.id.unsupported_43bug_warning);
        updateWarning();
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        // With three pages, a limit of 2 keeps every page alive whichever one is shown, so tab
        // state survives swipes.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 2 is rechargeTab, matching the order of the tabs array below.
                if (position == 2) {
                    rechargeTab.onTabSelected();
                } else {
                    rechargeTab.onTabUnselected();
                }
                changeTabTextColor(position);
            }
        });
        // The order here fixes the page indices used elsewhere: 0 new apps, 1 earn, 2 recharge
        // (MENU_RECHARGE jumps to 2).
        View[] tabs = new View[]{this.newAppsTab, this.earnTab, this.rechargeTab};
        // Page titles come from R.array.tab_names, whose order must match this array.
        this.viewPager.setAdapter(new ViewPagerAdapter(tabs, getResources().getStringArray(R.array.tab_names)));
        this.tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        this.tabStrip.setShouldExpand(true);
        this.tabStrip.setViewPager(this.viewPager);
        // Colours the first tab as selected, since onPageSelected does not fire for the initial
        // page.
        changeTabTextColor(0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawerPane = (RelativeLayout) findViewById(R.id.drawer_pane);
        this.mDrawerList = (ListView) findViewById(R.id.drawer_list);
        setDrawerMenu();
        this.mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The switch uses the row's tag rather than the index i because optional rows
                // shift list indices; the tag must be an Integer holding a MENU_ constant or the
                // cast fails.
                int position = (Integer) view.getTag();
                // The drawer closes before any destination starts.
                mDrawerLayout.closeDrawer(mDrawerPane);
                switch (position) {
                    case MENU_RECHARGE:
                        viewPager.setCurrentItem(2);
                        return;
                    case MENU_REDEEM:
                        Utils.startActivity(MainActivity.this, RedeemActivity.class);
                        GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, EVENT_LABEL_REDEEM, 1);
                        return;
                    case MENU_DAILYBONUS:
                        Intent intent = new Intent(view.getContext(), DailyBonusActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, EVENT_LABEL_DAILY_BONUS, 1);
                        MainActivity.this.startActivity(intent);
                        return;
                    case MENU_SHARE:
                        Utils.startActivity(MainActivity.this, ShareActivity.class);
                        GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, EVENT_LABEL_SHARE, 1);
                        return;
                    case MENU_PROFILE:
                        Intent profileIntent = new Intent(view.getContext(), ProfileActivity.class);
                        GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, EVENT_LABEL_PROFILE, 1);
                        MainActivity.this.startActivity(profileIntent);
                        return;
                    case MENU_FEEDBACK:
                        Utils.startActivity(MainActivity.this, FeedbackActivity.class);
                        GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, EVENT_LABEL_FEEDBACK, 1);
                        return;
                    case MENU_HELP:
                        WebViewActivity.start(MainActivity.this, MainActivity.this.getString(R.string.title_activity_help), MainActivity.this.getString(R.string.faq_url));
                        GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, EVENT_LABEL_COACHMARK, 1);
                        return;
                    default:
                        return;
                }
            }
        });
        // Overridden to log open and close events and to invalidate the options menu, so
        // onPrepareOptionsMenu hides the menu while the drawer is open.
        this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                GoogAnal.TrackEvent(drawerView.getContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, MainActivity.EVENT_LABEL_NAV_DRAWER_OPEN, 1);
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                GoogAnal.TrackEvent(drawerView.getContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_NAV_DRAWER, MainActivity.EVENT_LABEL_NAV_DRAWER_CLOSE, 1);
                MainActivity.this.invalidateOptionsMenu();
            }
        };
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
        View totalDataUsageLayout = findViewById(R.id.total_data_usage_layout);
        // The debug long-press menu is attached only when SU.isSU holds for this context; a tap on
        // the same layout always opens the drawer.
        if (SU.isSU(this)) {
            totalDataUsageLayout.setOnLongClickListener(new debugOnLongClickListener());
        }
        totalDataUsageLayout.setOnClickListener(new circleOnClickListener());
        // Both overlays start hidden; onPrepareOptionsMenu and onOptionsItemSelected read their
        // visibility to decide on the dismiss item.
        this.errorOverlay = findViewById(R.id.error_overlay);
        this.errorOverlay.setVisibility(View.GONE);
        this.errorTextTop = (TextView) findViewById(R.id.error_text_top);
        this.errorTextBottom = (TextView) findViewById(R.id.error_text_bottom);
        this.rechargeSuccessOverlay = findViewById(R.id.recharge_success_overlay);
        this.rechargeSuccessOverlay.setVisibility(View.GONE);
        // Fills the balance and rechecks the warning now that all views are bound.
        updateViews();
        Utils.setGigatoActionAlarm(this, 0, GigatoService.ACTION_UPDATE_DATA_USAGE, -1);
        Utils.hideKeyboard(this, findViewById(android.R.id.content));
        // Both registrations are undone in onDestroy; until then, bus events reach the onBusEvent
        // methods even while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.promotionDataChangeReceiver, new IntentFilter(GigatoService.class.getSimpleName()));
        GigatoApplication.eventBus.register(this);
        // If the launch intent carries a string extra named srccdt, its text is shown in a plain
        // OK dialog.
        final String msg = getIntent().getStringExtra("srccdt");
        if (msg != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(MainActivity.this).setMessage(msg).setPositiveButton("OK", null).show();
                }
            });
        }
        GigatoService.startActionReportGcmTokenToServer(this);
    }

    /**
     * Unregisters the receiver and the bus subscriber set up in onCreate before the base class
     * tears down.
     */
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.promotionDataChangeReceiver);
        GigatoApplication.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Rebuilds the drawer list from scratch, so it can run again whenever stored state changes
     * (daily bonus status, user config). The daily bonus row appears only once
     * KEY_DAILY_BONUS_STATE is stored, and the share row only when the referral code is active and
     * present. With neither, the list holds five rows.
     */
    private void setDrawerMenu() {
        this.mNavItems.clear();
        this.mNavItems.add(new DrawerItem(MENU_RECHARGE, getString(R.string.menu_recharge_title), getString(R.string.menu_recharge_subtitle), R.drawable.ic_nav_recharge));
        this.mNavItems.add(new DrawerItem(MENU_REDEEM, getString(R.string.menu_redeem_title), getString(R.string.menu_redeem_subtitle), R.drawable.ic_nav_redeem));
        if (GigatoApplication.sv.contains(StoredValues.KEY_DAILY_BONUS_STATE)) {
            this.mNavItems.add(new DrawerItem(MENU_DAILYBONUS, getString(R.string.menu_dailybonus_title), getString(R.string.menu_dailybonus_subtitle), R.drawable.ic_nav_daily_bonus));
        }
        // Also reveals the share banner when sharing is on.
        if (GigatoApplication.sv.getUserConfig().isReferralCodeActive && GigatoApplication.sv.getUserConfig().shareReferralCode != null) {
            ((TextView) findViewById(R.id.share_tout_banner)).setVisibility(View.VISIBLE);
            this.mNavItems.add(new DrawerItem(MENU_SHARE, getString(R.string.menu_share_title), getString(R.string.menu_share_subtitle), R.drawable.ic_nav_share));
        }
        this.mNavItems.add(new DrawerItem(MENU_PROFILE, getString(R.string.menu_profile_title), getString(R.string.menu_profile_subtitle), R.drawable.ic_nav_profile));
        this.mNavItems.add(new DrawerItem(MENU_FEEDBACK, getString(R.string.menu_feedback_title), getString(R.string.menu_feedback_subtitle), R.drawable.ic_nav_feedback));
        this.mNavItems.add(new DrawerItem(MENU_HELP, getString(R.string.menu_help_title), getString(R.string.menu_help_subtitle), R.drawable.ic_nav_help));
        this.mDrawerList.setAdapter(new DrawerAdapter(this, this.mNavItems));
    }

    /**
     * Shows the error overlay with the two texts; invalidating the menu makes onPrepareOptionsMenu
     * add the dismiss item for it.
     */
    public void showError(String top, String bottom) {
        this.errorTextTop.setText(top);
        this.errorTextBottom.setText(bottom);
        this.errorOverlay.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    /**
     * Hides the error overlay and refreshes the menu, which drops the dismiss item unless the
     * recharge-success overlay is still visible.
     */
    public void dismissError() {
        this.errorOverlay.setVisibility(View.GONE);
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the stored data pack size as the recharged amount; the value is read at display time,
     * not taken from the recharge response.
     */
    public void showRechargeSuccessful() {
        ((TextView) findViewById(R.id.recharged_amount)).setText(GigatoApplication.sv.getDataPackSize() + "");
        this.rechargeSuccessOverlay.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    public void dismissRechargeSuccessful() {
        this.rechargeSuccessOverlay.setVisibility(View.GONE);
        supportInvalidateOptionsMenu();
    }

    /**
     * Called from a layout button. It tries the store app's market URI first, then the same page
     * over https in a browser, and shows a toast if neither can be opened. The analytics event is
     * logged before either attempt, so it counts taps rather than successful opens.
     */
    public void rateUs(View button) {
        String packageName = getApplicationContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dgigato%26utm_medium%3Dmarketplace_app%26utm_term%3Drate_button%26utm_content%3Dzerodata%26utm_campaign%3Drecharge_success"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GoogAnal.TrackEvent(button.getContext(), GoogAnal.EVENT_CATEGORY_LEAVING_APP, "Rating Gigato Marketplace", packageName, 1);
        try {
            button.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fallback used when no app handles the market scheme.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dgigato%26utm_medium%3Dmarketplace_app%26utm_term%3Drate_button%26utm_content%3Dzerodata%26utm_campaign%3Drecharge_success"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                button.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(button.getContext(), "Unable to redirect to playstore.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Assumes the tab strip's first child is the row of tab views. The tab at the selected
     * position turns white and all others get the other colour, so it must run on each page
     * change.
     */
    private void changeTabTextColor(int position) {
        ViewGroup vg = (ViewGroup) this.tabStrip.getChildAt(0);
        int childCount = vg.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tv = vg.getChildAt(i);
            if (tv instanceof TextView) {
                ((TextView) tv).setTextColor(i == position ? Color.WHITE : -1291845633);
            }
        }
    }

    /**
     * Checks run in a fixed order, and each redirect finishes this activity and returns. A banned
     * user goes to PermanentBannedActivity, an outdated version to UpdateNeededRoadBlockActivity,
     * and a device without a completed data wallet upgrade to UpgradeActivity. Only a completed
     * upgrade lets the screen refresh.
     */
    public void onResume() {
        super.onResume();
        // Cleared again in onPause, so the flag is true only between resume and pause.
        GigatoApplication.isMainActivityActive = true;
        // A missing user id resets app state but does not stop the checks below.
        if (GigatoApplication.sv.getUserId() == null) {
            Utils.resetAppState(this);
        }
        if (GigatoApplication.sv.getIsPermanentBanned()) {
            Intent intent = new Intent(this, PermanentBannedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        } else if (Utils.versionUpdateNeeded(this)) {
            Intent intent = new Intent(this, UpdateNeededRoadBlockActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        } else if (GigatoApplication.sv.getDataWalletUpgradeCompleted()) {
            if (!Utils.isDeviceOnMobile(this)) {
                Toast.makeText(this, getString(R.string.wifi_warning_message), Toast.LENGTH_LONG).show();
            }
            updateViews();
            // Limits the wallet report to one per 120000 ms (two minutes); a last attempt at
            // t=1,000,000 allows the next only after t=1,120,000.
            if (GigatoApplication.sv.getLastAddReportAttemptedOnAppLaunch() + 120000 < System.currentTimeMillis()) {
                GigatoApplication.sv.setLastAddReportAttemptedOnAppLaunch(System.currentTimeMillis());
                DataWalletIntentService.startActionReportDataWalletUpdateToServer(this);
            }
            GigatoService.checkQueuedPromotionsAndFetch(this);
            // A recharge result saved under GCM_RECHARGE_RESPONSE_SV_KEY while this screen was
            // away is shown now; handleRechargeEvent removes it, so it is shown once.
            if (GigatoApplication.sv.getString(GigatoGcmListenerService.GCM_RECHARGE_RESPONSE_SV_KEY, null) != null) {
                handleRechargeEvent();
            }
            // A disabled device gets the blocking dialog instead of the daily bonus check.
            if (GigatoApplication.sv.getIsDeviceDisabled()) {
                showOneDeviceAlertDialog();
            } else if (GigatoApplication.sv.getFtueCompleted()) {
                // When nothing is stored, the parse yields null and the status is fetched. A
                // stored incomplete bonus (completedTimestamp 0) is fetched again only after
                // checkDailyBonusTimestamp, which the status handler pushes past the next day.
                GetDailyBonusStatus.Response checkDailybonusResponse = GigatoApplication.gson.fromJson(GigatoApplication.sv.getString(StoredValues.KEY_DAILY_BONUS_STATE, null), GetDailyBonusStatus.Response.class);
                if (checkDailybonusResponse == null) {
                    getDailyBonusStatus();
                } else if (checkDailybonusResponse.completedTimestamp == 0 && System.currentTimeMillis() > this.checkDailyBonusTimestamp) {
                    getDailyBonusStatus();
                }
            } else {
                GigatoService.startResetAndRestoreState(this);
            }
            // Tabs are refreshed from the database on each resume, since the list may have changed
            // while paused.
            List<DBPromotion> dbPromotionList = DBPromotion.queryAllOrderByAppName();
            this.earnTab.onPromotionListUpdated(dbPromotionList);
            this.newAppsTab.onPromotionListUpdated(dbPromotionList);
            this.rechargeTab.populateData();
            // The returning-user flag is cleared before the dialog is shown, so the dialog appears
            // once.
            if (GigatoApplication.sv.getReturningUser()) {
                GigatoApplication.sv.setReturningUser(false);
                runOnUiThread(new Runnable() {
                    public void run() {
                        MainActivity.this.showWelcomeBackDialog();
                    }
                });
            }
            // The stored link is handled once and cleared, so later resumes do not repeat it.
            if (this.deeplink != null) {
                handleDeepLink(this.deeplink);
                this.deeplink = null;
                return;
            }
            return;
        } else {
            Intent intent = new Intent(this, UpgradeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
    }

    /**
     * Deep links that arrive while the activity exists are handled at once rather than stored in
     * deeplink.
     */
    public void onNewIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null && "gigato".equals(data.getScheme()) && "deeplink".equals(data.getHost())) {
            handleDeepLink(data.getPath());
        }
    }

    /**
     * Handles three path forms: /referrals opens the share screen, /install/<appId> opens the app
     * details overlay with an install button, and /web/<title>/<url> opens a web view. An install
     * link does nothing when the app is already installed or has no stored promotion, and any
     * other path is ignored.
     */
    private void handleDeepLink(String path) {
        if (path != null) {
            if (path.equals("/referrals")) {
                Utils.startActivity(this, ShareActivity.class);
                GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, EVENT_ACTION_NAV_DRAWER, EVENT_LABEL_SHARE, 1);
            } else if (path.startsWith("/install/")) {
                // For /install/com.example.app the id is com.example.app.
                String appId = path.substring("/install/".length());
                if (!Utils.isSponsorAppInstalled(this, appId)) {
                    DBPromotion promotion = DBPromotion.query(appId);
                    if (promotion != null) {
                        showAppInfoOverlay(promotion, true);
                    }
                }
            } else if (path.startsWith("/web/")) {
                // A limit of 4 keeps the URL's own slashes: /web/Help/<url>/more splits into an
                // empty string, web, Help and <url>/more.
                String[] parts = path.split("/", 4);
                // A link can come from any page or app, so only the app's own web pages open.
                Uri ownPages = Uri.parse(getString(R.string.faq_url));
                // Requires all four parts and a scheme and host equal to those of
                // R.string.faq_url; parts[2] becomes the page title.
                if (parts.length == 4 && ownPages.getScheme().equals(Uri.parse(parts[3]).getScheme())
                        && ownPages.getHost().equals(Uri.parse(parts[3]).getHost())) {
                    WebViewActivity.start(this, parts[2], parts[3]);
                }
            }
        }
    }

    private void showWelcomeBackDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.welcome_back_dialog_body).setTitle(R.string.welcome_back_dialog_title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
            }
        }).show();
    }

    /**
     * Empties the swipe-to-dismiss container so any daily bonus or connection dialog is gone when
     * the screen returns.
     */
    public void onPause() {
        super.onPause();
        this.swipeToDismissParent.removeAllViews();
        this.swipeToDismissParent.setVisibility(View.GONE);
        GigatoApplication.isMainActivityActive = false;
    }

    /**
     * Back closes the drawer first, then the app details overlay. Only when neither is open does
     * it count presses: the first shows a toast and the second launches the home screen rather
     * than finishing the activity.
     */
    public void onBackPressed() {
        if (this.mDrawerLayout.isDrawerOpen(this.mDrawerPane)) {
            this.mDrawerLayout.closeDrawer(this.mDrawerPane);
        } else if (this.appInfoOverlay != null) {
            this.dismissAppInfoOverlayListener.onClick(null);
        } else if (this.backButtonCount >= 1) {
            this.backButtonCount = 0;
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GoogAnal.TrackEvent(this, GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, EVENT_ACTION_BACK_BUTTON, EVENT_LABEL_LEAVING_APP, 1);
            startActivity(startMain);
        } else {
            Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
            this.backButtonCount++;
        }
    }

    /**
     * Syncs the drawer indicator with the drawer's state once the layout is restored.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.mDrawerToggle.syncState();
    }

    /**
     * The drawer toggle gets first claim on the home button. The dismiss item hides the error
     * overlay if it is visible, otherwise the recharge-success overlay, matching the priority in
     * onPrepareOptionsMenu.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == ACTIONBAR_MENU_ITEM_DISMISS) {
            if (this.errorOverlay.getVisibility() == View.VISIBLE) {
                dismissError();
            } else if (this.rechargeSuccessOverlay.getVisibility() == View.VISIBLE) {
                dismissRechargeSuccessful();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the dismiss item before perhaps adding it back, so repeated invalidations never add
     * a second copy. Returning false while the drawer is open keeps the menu from showing.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerClosed = false;
        menu.removeItem(ACTIONBAR_MENU_ITEM_DISMISS);
        if (this.errorOverlay.getVisibility() == View.VISIBLE) {
            menu.add(0, ACTIONBAR_MENU_ITEM_DISMISS, 0, R.string.snackbar_action_dismiss).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (this.rechargeSuccessOverlay.getVisibility() == View.VISIBLE) {
            menu.add(0, ACTIONBAR_MENU_ITEM_DISMISS, 0, R.string.snackbar_action_dismiss).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        if (!this.mDrawerLayout.isDrawerOpen(this.mDrawerPane)) {
            drawerClosed = true;
        }
        return drawerClosed;
    }

    /**
     * A stored balance of -1 leaves the previous text in place.
     */
    public void updateViews() {
        TextView totalDataUsageTextView = (TextView) findViewById(R.id.total_data_usage);
        if (GigatoApplication.sv.getDataWalletBalance() != -1) {
            totalDataUsageTextView.setText(GigatoApplication.sv.getDataWalletBalance() + "");
        }
        updateWarning();
    }

    /**
     * A false KEY_USAGE_BYTES_OK (absent counts as true) takes precedence and shows the
     * unsupported warning even on Wi-Fi. Otherwise a connected Wi-Fi network shows the Wi-Fi
     * warning, and in every other case the whole warning group is hidden.
     */
    private void updateWarning() {
        if (!GigatoApplication.sv.getBoolean(StoredValues.KEY_USAGE_BYTES_OK, true)) {
            this.wifiOrUnsupported43Warning.setVisibility(View.VISIBLE);
            this.wifiWarning.setVisibility(View.GONE);
            this.unsupported43Warning.setVisibility(View.VISIBLE);
        } else if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            this.wifiOrUnsupported43Warning.setVisibility(View.VISIBLE);
            this.wifiWarning.setVisibility(View.VISIBLE);
            this.unsupported43Warning.setVisibility(View.GONE);
        } else {
            this.wifiOrUnsupported43Warning.setVisibility(View.GONE);
            this.wifiWarning.setVisibility(View.GONE);
            this.unsupported43Warning.setVisibility(View.GONE);
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Notifies the other promotion tab that a swipe began; any origin other than earnTab is
     * treated as newAppsTab.
     */
    public void onStartedSwipeFromPromotionTab(PromotionTab origin) {
        if (origin == this.earnTab) {
            this.newAppsTab.onStartedSwipeFromOtherTab();
        } else {
            this.earnTab.onStartedSwipeFromOtherTab();
        }
    }

    /**
     * Reads the stored recharge response and removes it before acting, so the same result is not
     * shown twice. A parse failure is swallowed and treated like a missing value. Success shows
     * the overlay and refreshes wallet and history. Otherwise the error overlay shows the server
     * message and an id line, such as ID: 42/3 for request 42 with status 3.
     */
    public void handleRechargeEvent() {
        RequestRecharge.Response response = null;
        try {
            response = GigatoApplication.gson.fromJson(GigatoApplication.sv.getString(GigatoGcmListenerService.GCM_RECHARGE_RESPONSE_SV_KEY, null), RequestRecharge.Response.class);
        } catch (Exception e) {
        }
        GigatoApplication.sv.remove(GigatoGcmListenerService.GCM_RECHARGE_RESPONSE_SV_KEY);
        if (response == null) {
            return;
        }
        if (response.statusCode == RequestRecharge.Response.STATUS_CODE_SUCCESS) {
            showRechargeSuccessful();
            DataWalletIntentService.startActionRefreshDataWallet(this);
            DataWalletIntentService.startActionRefreshHistory(this);
            return;
        }
        showError("Recharge Failed", response.statusMessage + "\n\nID: " + response.rechargeRequestId + "/" + response.statusCode);
    }

    /**
     * Shows a non-cancelable dialog whose only way out is ACTIVATE.
     */
    private void showOneDeviceAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_one_device_error, null));
        // A null listener here; the real click handler is set on the button after show(), because
        // getButton returns the button only once the dialog is shown. Setting it on the button
        // view itself also keeps the dialog from closing on its own.
        alertDialogBuilder.setPositiveButton("ACTIVATE", null).setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Width is 282 dp converted to pixels; at a density of 2.0 that is 564 px.
        alertDialog.getWindow().setLayout((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 282.0f, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(-1154259);
            ((View) button.getParent()).setBackgroundColor(Color.WHITE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    GoogAnal.TrackEvent(MainActivity.this, GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, MainActivity.EVENT_ACTION_ONE_DEVICE_DIALOG, MainActivity.EVENT_LABEL_ACTIVATE, 1);
                    // Activation clears the user id and app state, then restarts at
                    // WelcomeActivity in a fresh task.
                    GigatoApplication.sv.setUserId(null);
                    Utils.resetAppState(v.getContext());
                    Intent intent = new Intent(v.getContext(), WelcomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                }
            });
        }
    }

    /**
     * Click handler named from a layout; it logs under its own action name rather than the drawer
     * one.
     */
    public void goToSharePage(View view) {
        Utils.startActivity(this, ShareActivity.class);
        GoogAnal.TrackEvent(getBaseContext(), GoogAnal.EVENT_CATEGORY_INSIDE_APP_MAIN_ACTIVITY, "Action on Screen", EVENT_LABEL_SHARE, 1);
    }

    /**
     * The indefinite snackbar stays up until the DailyBonusStatusUpdateEvent handler dismisses it,
     * on success or failure.
     */
    private void getDailyBonusStatus() {
        this.checkingDailyBonusStatusSnackbar = UIUtils.showSnackbar(findViewById(R.id.content), getString(R.string.daily_bonus_snackbar), Snackbar.LENGTH_INDEFINITE);
        DataWalletIntentService.startActionCheckDailyBonusStatus(this);
    }

    /**
     * Each handler uses ThreadMode.MAIN so it can touch views whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(BalanceUpdateEvent e) {
        updateViews();
    }

    /**
     * Starts login in a cleared task and finishes, so nothing of the old stack remains.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(LoggedOutEvent e) {
        Intent intent = new Intent(this, LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * On success, a new day shows the bonus dialog and cancels the EFTUE notification. The drawer
     * is rebuilt, and when the bonus is incomplete the next check is deferred past the next day.
     * On failure while offline, a connect dialog is shown and the request is retried on
     * ConnectivityRestoredEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(DailyBonusStatusUpdateEvent e) {
        if (e.result == Result.SUCCESS) {
            if (this.checkingDailyBonusStatusSnackbar != null) {
                this.checkingDailyBonusStatusSnackbar.dismiss();
            }
            if (e.status.isNewDay) {
                showDailyBonusDialog(e.status);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GigatoNotificationController.EFTUE_NOTIFICATION_ID);
            }
            setDrawerMenu();
            if (e.status.completedTimestamp == 0) {
                // timeTillNextDay is taken as seconds, plus a 60 s margin; 3600 gives now +
                // 3,660,000 ms.
                this.checkDailyBonusTimestamp = System.currentTimeMillis() + (60L + e.status.timeTillNextDay) * 1000L;
                return;
            }
            return;
        }
        if (this.checkingDailyBonusStatusSnackbar != null) {
            this.checkingDailyBonusStatusSnackbar.dismiss();
        }
        // A failure while online is not retried here; a later resume may ask again.
        if (!Utils.isNetworkAvailable(this)) {
            this.retryGetDailyBonusWhenOnline = true;
            UIUtils.showSwipeToDismissDialog(this, getLayoutInflater().inflate(R.layout.dialog_connect_to_data_network, null), this.swipeToDismissParent, 30);
        }
    }

    /**
     * updateMyAppsTab drives earnTab and updateNewAppsTab drives newAppsTab; the list is queried
     * once for both.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(PromotionListUpdateEvent event) {
        List<DBPromotion> promotionList = DBPromotion.queryAllOrderByAppName();
        if (event.updateMyAppsTab) {
            this.earnTab.onPromotionListUpdated(promotionList);
        }
        if (event.updateNewAppsTab) {
            this.newAppsTab.onPromotionListUpdated(promotionList);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(DeviceDisabledEvent e) {
        showOneDeviceAlertDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(RechargeRequestDoneEvent e) {
        this.rechargeTab.onRechargeRequestDone(e);
    }

    /**
     * Shows a pending stored recharge result, if any, then redraws the recharge tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(RechargeEvent e) {
        if (GigatoApplication.sv.getString(GigatoGcmListenerService.GCM_RECHARGE_RESPONSE_SV_KEY, null) != null) {
            handleRechargeEvent();
        }
        this.rechargeTab.populateData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(WalletPullToRefreshDoneEvent e) {
        this.rechargeTab.onWalletPullToRefreshDone(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(PromotionPullToRefreshDoneEvent event) {
        this.earnTab.onPullToRefreshDone();
        this.newAppsTab.onPullToRefreshDone();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(PromotionDataChangeEvent event) {
        updateViews();
        List<DBPromotion> promotionList = DBPromotion.queryAllOrderByAppName();
        this.earnTab.onPromotionDataChanged(promotionList);
        this.newAppsTab.onPromotionDataChanged(promotionList);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(ConnectivityRestoredEvent e) {
        if (this.retryGetDailyBonusWhenOnline) {
            this.retryGetDailyBonusWhenOnline = false;
            getDailyBonusStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(UsageBytesOkChangedEvent e) {
        updateWarning();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(UserConfigUpdateEvent e) {
        setDrawerMenu();
    }

    /**
     * Starts wallet and history refreshes and turns on the recharge tab's refresh spinner;
     * onWalletPullToRefreshDone receives the matching done event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(DataPackSizeChangedEvent e) {
        DataWalletIntentService.startActionRefreshHistory(this);
        DataWalletIntentService.startActionRefreshDataWallet(this);
        this.rechargeTab.swipeContainer.setRefreshing(true);
    }

    /**
     * Returns to EntryActivity after app data is cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(AppDataClearedEvent e) {
        Utils.startActivity(this, EntryActivity.class);
        finish();
    }

    /**
     * todayReward is the last entry of rewards and is shown as the trophy value. A completed bonus
     * gets the completion layout. Otherwise, with seven rewards and currentDay 3, daysLeft is 4,
     * the top line uses rewards[2], and the note cards for days 1 to 3 are checked.
     */
    private void showDailyBonusDialog(GetDailyBonusStatus.Response status) {
        View dialogView;
        // rewards must be non-empty, and for an incomplete bonus currentDay must be at least 1, or
        // the indexing fails.
        Integer todayReward = status.rewards[status.rewards.length - 1];
        if (status.completedTimestamp != 0) {
            dialogView = getLayoutInflater().inflate(R.layout.dialog_dailybonus_complete, null);
            ((TextView) dialogView.findViewById(R.id.daily_bonus_dialog_completed_bottom_1)).setText(getString(R.string.daily_bonus_dialog_completed_copy_bottom_1, todayReward));
            ((TextView) dialogView.findViewById(R.id.daily_bonus_dialog_completed_bottom_2)).setText(getString(R.string.daily_bonus_dialog_completed_copy_bottom_2, todayReward));
        } else {
            dialogView = getLayoutInflater().inflate(R.layout.dialog_dailybonus_inprogress, null);
            // A daysLeft of exactly 1 picks the singular bottom text.
            int daysLeft = status.rewards.length - status.currentDay;
            ((TextView) dialogView.findViewById(R.id.daily_bonus_dialog_inprogress_bottom)).setText(getString(daysLeft == 1 ? R.string.daily_bonus_dialog_inprogress_copy_bottom_1day : R.string.daily_bonus_dialog_inprogress_copy_bottom));
            Integer slideCopy1Reward = status.rewards[status.currentDay - 1];
            ((TextView) dialogView.findViewById(R.id.daily_bonus_dialog_inprogress_top)).setText(getString(R.string.daily_bonus_dialog_inprogress_copy_top, slideCopy1Reward));
            TextView daysLeftTv = (TextView) dialogView.findViewById(R.id.daily_bonus_dialog_inprogress_center);
            daysLeftTv.setText(getString(R.string.daily_bonus_dialog_inprogress_copy_center, todayReward, status.rewards.length));
            ((TextView) dialogView.findViewById(R.id.daily_bonus_dialog_days_left)).setText(Integer.toString(daysLeft));
            // Index 0 is a placeholder so that array positions match day numbers
            int[] dayCheckTextViewIds = new int[]{0, R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7};
            // Visits days 1 to 7, checking each day up to currentDay.
            for (int day = 1; day < dayCheckTextViewIds.length; day++) {
                TextView dayCheck = (TextView) dialogView.findViewById(dayCheckTextViewIds[day]);
                dayCheck.setCompoundDrawablesWithIntrinsicBounds(0, day <= status.currentDay ? R.drawable.ic_day_notecard_check : R.drawable.ic_day_notecard, 0, 0);
            }
        }
        ((TextView) dialogView.findViewById(R.id.daily_bonus_dialog_trophy_value)).setText(todayReward.toString());
        UIUtils.showSwipeToDismissDialog(this, dialogView, this.swipeToDismissParent, 30);
    }

    /**
     * Builds the app details overlay over the whole window by adding it to the drawer layout's
     * root view. Taps on the margin or the dismiss button close it. A no-op listener on the body
     * consumes taps so they do not reach the margin behind it.
     */
    void showAppInfoOverlay(DBPromotion promotion, boolean showInstall) {
        // An overlay still shown is taken down first, or nothing could dismiss it.
        this.dismissAppInfoOverlayListener.onClick(null);
        this.appInfoOverlay = (ViewGroup) ((LayoutInflater) GigatoApplication.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_app_info, null);
        ((ViewGroup) this.mDrawerLayout.getRootView()).addView(this.appInfoOverlay);
        this.appInfoOverlay.findViewById(R.id.overlay_margin).setOnClickListener(this.dismissAppInfoOverlayListener);
        this.appInfoOverlay.findViewById(R.id.overlay_body).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        this.appInfoOverlay.findViewById(R.id.button_dismiss).setOnClickListener(this.dismissAppInfoOverlayListener);
        ((TextView) this.appInfoOverlay.findViewById(R.id.app_name)).setText(promotion.appName);
        // The logo loads asynchronously into the icon view.
        Picasso.with(this).load(promotion.promoLogoUrl).into((ImageView) this.appInfoOverlay.findViewById(R.id.app_icon));
        TextView installButton = (TextView) this.appInfoOverlay.findViewById(R.id.button_install);
        // An inauthentic promotion replaces the description with an explanation and hides the
        // offer texts.
        if (promotion.inauthentic) {
            ((TextView) this.appInfoOverlay.findViewById(R.id.app_description)).setText(R.string.inauthentic_apps_dialog_explanation);
            this.appInfoOverlay.findViewById(R.id.offer_details).setVisibility(View.GONE);
            this.appInfoOverlay.findViewById(R.id.offer_terms).setVisibility(View.GONE);
        } else {
            ((TextView) this.appInfoOverlay.findViewById(R.id.app_description)).setText(promotion.appDescription);
            ((TextView) this.appInfoOverlay.findViewById(R.id.offer_details)).setText(promotion.offerDetails);
            ((TextView) this.appInfoOverlay.findViewById(R.id.offer_terms)).setText(promotion.offerTerms);
        }
        // The install button shows for inauthentic promotions even when showInstall is false,
        // labelled as a reinstall; its tag carries the promotion for installOnClickListener.
        if (promotion.inauthentic || showInstall) {
            installButton.setVisibility(View.VISIBLE);
            installButton.setTag(promotion);
            if (promotion.inauthentic) {
                installButton.setText(R.string.inauthentic_apps_reinstall_button);
            }
            installButton.setOnClickListener(this.installOnClickListener);
            return;
        }
        installButton.setVisibility(View.GONE);
    }
}
