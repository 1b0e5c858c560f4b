/*
 * Shows the data wallet history as a vertical list and lets the user ask for a recharge when the
 * stored balance covers at least one data pack. The host is expected to call populateData() to
 * load the history and work out the recharge state, and then call onTabSelected(),
 * onTabUnselected() and the two event handlers as the tab and background services change. Taps on
 * the button or the snackbar lead to a confirmation dialog and then to postRechargeRequest(). That
 * method sets isRequestingRecharge, redraws, and starts the request service;
 * onRechargeRequestDone() clears the flag and redraws again. Each redraw replaces the list
 * adapter, which builds rows from the DBHistoryEntry list.
 */
package com.selrevo.gigato.market;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.datamonitor.model.DBHistoryEntry;
import com.selrevo.gigato.events.RechargeRequestDoneEvent;
import com.selrevo.gigato.events.WalletPullToRefreshDoneEvent;
import com.selrevo.gigato.services.DataWalletIntentService;
import com.selrevo.gigato.services.RechargeService;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.UIUtils;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.persist.StoredValues;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RechargeTab extends FrameLayout {
    /**
     * True from the moment a confirmed request is sent until onRechargeRequestDone() runs; while
     * it is true, populateData() shows the requesting state and keeps the recharge button
     * disabled.
     */
    boolean isRequestingRecharge = false;
    SwipeRefreshLayout swipeContainer;
    private RecyclerView recyclerView;
    private TextView rechargeRequestedOrPendingTextView;
    private Button rechargeButton;
    private ViewGroup snackbarParent;
    private TextView noDataYetTextView;
    /**
     * The last result of DBHistoryEntry.queryAllOrderByTimeAndBalance(); populateData() treats
     * element 0 as the newest entry.
     */
    private List<DBHistoryEntry> walletItems;
    private Snackbar rechargesAvailableSnackbar = null;
    /**
     * Whole number of data packs the wallet balance can pay for, set by populateData(); for
     * example a balance of 2500 with a pack size of 1000 gives 2.
     */
    private int rechargesAvailable;
    /**
     * True when the stored recharge requests list is non-null and non-empty.
     */
    private boolean isRechargePending;
    /**
     * Shared by the button and by every snackbar action, so any of them opens the same
     * confirmation dialog.
     */
    private View.OnClickListener rechargeClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dismissing and clearing the field here means onTabUnselected() and onTabSelected()
            // will not act on a snackbar that is already gone.
            if (rechargesAvailableSnackbar != null) {
                rechargesAvailableSnackbar.dismiss();
                rechargesAvailableSnackbar = null;
            }
            openConfirmRechargeDialog();
        }
    };
    /**
     * Timestamp of the newest history entry seen so far. It starts at 0, so the first non-empty
     * load always counts as new data.
     */
    private long newestWalletItemTimestamp = 0;

    /**
     * Static formatters shared by all rows; every row's date and time use these two patterns.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("MMM dd");
    private static DateFormat timeFormat = new SimpleDateFormat("h:mm aa");

    public RechargeTab(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public RechargeTab(Context context) {
        super(context);

        init(context);
    }

    /**
     * Both constructors run this to inflate the tab layout, look up its child views, and wire up
     * the click and pull-to-refresh listeners.
     */
    private void init(final Context context) {

        // We're ready to inflate now
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every findViewById call below depends on this layout being added first.
        addView(inflater.inflate(R.layout.tab_recharge, null));

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        rechargeRequestedOrPendingTextView = (TextView) findViewById(R.id.recharges_available);

        rechargeButton = (Button) findViewById(R.id.recharge_button);
        rechargeButton.setOnClickListener(rechargeClickListener);

        snackbarParent = (ViewGroup) findViewById(R.id.snackbar_parent);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);


        // A pull starts two service actions. The spinner keeps going until
        // onWalletPullToRefreshDone() turns it off.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DataWalletIntentService.startActionRefreshHistory(getContext());
                DataWalletIntentService.startActionRefreshDataWallet(getContext());
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

    }

    /**
     * Uses the counts and flags from the latest populateData() call, so the snackbar reflects
     * state from the last load.
     */
    public void onTabSelected() {
        // scroll to top
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);

        // Offers a recharge only when at least one pack is covered and no request is being sent or
        // waiting; this matches the case in populateData() where the button is enabled.
        if (rechargesAvailable > 0 &&
                !isRequestingRecharge &&
                !isRechargePending) {

            // Any previous snackbar is dismissed first so that reselecting the tab does not stack
            // them.
            if (rechargesAvailableSnackbar != null)
                rechargesAvailableSnackbar.dismiss();

            String snackbarMessage = getResources().getQuantityString(R.plurals.wallet_snackbar_recharge_available, rechargesAvailable, rechargesAvailable);
            rechargesAvailableSnackbar = UIUtils.showSnackbar(snackbarParent, snackbarMessage, 5000,
                    R.string.snackbar_action_recharge, rechargeClickListener);

            rechargesAvailableSnackbar.setActionTextColor(0xFFFF5722);
        }
    }

    /**
     * Shows how much more data is needed to reach one pack, for example a pack size of 1000 and a
     * balance of 300 gives 700. It does nothing unless the adapter has inflated the no-history row
     * and set noDataYetTextView.
     */
    public void updateDataNeededForRecharge() {
        if (noDataYetTextView != null) {
            noDataYetTextView.setText(getResources().getString(R.string.wallet_no_data_yet_copy,
                    GigatoApplication.sv.getDataPackSize() - GigatoApplication.sv.getDataWalletBalance()));

        }
    }

    /**
     * Removes the recharge prompt when the user leaves the tab, so it does not stay on screen over
     * another tab.
     */
    public void onTabUnselected() {
        if (rechargesAvailableSnackbar != null) {
            rechargesAvailableSnackbar.dismiss();
            rechargesAvailableSnackbar = null;
        }
    }

    /**
     * Reloads the history, recomputes rechargesAvailable and isRechargePending, sets the status
     * text and button state, and installs a new adapter. It runs on every state change: after a
     * request starts, after it finishes, and after a refresh.
     */
    public void populateData() {
        walletItems = DBHistoryEntry.queryAllOrderByTimeAndBalance();

        try {
            // Integer division rounds down, so a balance of 1999 with a pack size of 1000 gives 1.
            // The catch block turns a zero pack size (ArithmeticException) or any other failure
            // into 0 packs.
            rechargesAvailable = GigatoApplication.sv.getDataWalletBalance()
                    / GigatoApplication.sv.getDataPackSize();
        } catch (Exception e) {
            rechargesAvailable = 0;
        }

        isRechargePending = GigatoApplication.sv.getRechargeRequests() != null &&
                !GigatoApplication.sv.getRechargeRequests().isEmpty();

        // The branches are checked in priority order: a request in progress, then a pending
        // request, then available packs, then nothing. The button is enabled only in the third
        // case.
        if (isRequestingRecharge) {
            rechargeRequestedOrPendingTextView.setVisibility(View.VISIBLE);
            rechargeRequestedOrPendingTextView.setText(R.string.requesting_recharge);
            rechargeRequestedOrPendingTextView.setTextColor(Color.WHITE);
            rechargeRequestedOrPendingTextView.setBackgroundColor(0xFF9C9C9C);
            rechargeButton.setEnabled(false);
        } else if (isRechargePending) {
            rechargeRequestedOrPendingTextView.setVisibility(View.VISIBLE);
            // The text shows the packs still left after the pending one, for example 3 available
            // gives 2. With 1 or 0 available, the not-available text is used.
            if (rechargesAvailable > 1) {
                rechargeRequestedOrPendingTextView.setText(getResources().getQuantityString(R.plurals.recharge_available_pending, rechargesAvailable - 1, rechargesAvailable - 1));
            } else {
                rechargeRequestedOrPendingTextView.setText(R.string.recharge_not_available_pending);
            }
            rechargeRequestedOrPendingTextView.setTextColor(Color.WHITE);
            rechargeRequestedOrPendingTextView.setBackgroundColor(0xFF9C9C9C);
            rechargeButton.setEnabled(false);
        } else if (rechargesAvailable > 0) {
            rechargeRequestedOrPendingTextView.setVisibility(View.GONE);
            rechargeButton.setEnabled(true);
        } else {
            rechargeRequestedOrPendingTextView.setVisibility(View.GONE);
            rechargeButton.setEnabled(false);
        }

        // A new adapter is made on every call, so the rows always match the list just queried.
        recyclerView.setAdapter(new WalletAdapter(walletItems, R.layout.wallet_item));

        // With no entries, the no-history row may show the data still needed. With entries,
        // element 0 is compared with the newest timestamp seen so far.
        if (walletItems == null || walletItems.size() <= 0) {
            updateDataNeededForRecharge();
        } else {
            DBHistoryEntry latestHistoryEntry = walletItems.get(0);
            if (latestHistoryEntry.timeStamp > newestWalletItemTimestamp) {
                // we have new data
                newestWalletItemTimestamp = latestHistoryEntry.timeStamp;

                // a new recharge entry while a request is pending: check its status
                if (isRechargePending) {
                    // Type 0 is the recharge entry type; onBindViewHolder uses the same value for
                    // recharge rows.
                    if (latestHistoryEntry.typeOfHistoryEntry == 0) {
                        RechargeService.startActionCheckRechargeStatus(getContext());
                    }
                }
            }
        }

    }


    /**
     * Always sends the tap event first. It then returns without a dialog when no pack is covered
     * or a request is pending, and shows a connectivity snackbar instead when the network is down.
     */
    private void openConfirmRechargeDialog() {
        GoogAnal.TrackEvent(getContext(),
                GoogAnal.EVENT_CATEGORY_INSIDE_APP_WALLET_FRAGMENT,
                EVENT_ACTION_RECHARGE,
                EVENT_LABEL_FAB_TAP, 1);
        if (rechargesAvailable < 1 || isRechargePending) {
            return;
        } else if (!Utils.isNetworkAvailable(getContext())) {
            Snackbar.make(snackbarParent, R.string.snackbar_no_connectivity, 5000)
                    .setAction(R.string.snackbar_action_dismiss, UIUtils.DISMISS).show();
        } else {
            // The message arguments, in order, are the pack size, the packs left after this
            // recharge (rechargesAvailable - 1), the phone number, the operator name and the
            // circle name.
            String message = getResources().getString(
                    R.string.confirm_recharge_body, GigatoApplication.sv.getDataPackSize(),
                    rechargesAvailable - 1,
                    GigatoApplication.sv.getPhoneNumber(),
                    GigatoApplication.sv.getOperatorName(),
                    GigatoApplication.sv.getCircleName());

            // Dismiss has no listener, so cancelling only closes the dialog. Only the positive
            // button sends the confirm event and the request.
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.confirm_recharge_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.snackbar_action_recharge, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GoogAnal.TrackEvent(getContext(),
                                    GoogAnal.EVENT_CATEGORY_INSIDE_APP_WALLET_FRAGMENT,
                                    EVENT_ACTION_RECHARGE,
                                    EVENT_LABEL_CONFIRM_RECHARGE_REQUEST, 1);
                            postRechargeRequest();
                        }
                    })
                    .setNegativeButton(R.string.snackbar_action_dismiss, null)
                    .create();
            // The dialog's message view can be found only after show(). LinkMovementMethod then
            // makes any links in the message clickable.
            dialog.show();

            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            GoogAnal.TrackEvent(getContext(),
                    GoogAnal.EVENT_CATEGORY_INSIDE_APP_WALLET_FRAGMENT,
                    EVENT_ACTION_RECHARGE,
                    EVENT_LABEL_DIALOG_DISPLAYED, 1);
        }
    }

    /**
     * The flag is set before populateData() so the screen shows "requesting" and the button is
     * disabled before the service starts. This stops a second tap from sending a duplicate
     * request.
     */
    private void postRechargeRequest() {
        isRequestingRecharge = true;
        populateData();
        DataWalletIntentService.startActionRequestRecharge(getContext());
    }

    /**
     * On failure, the snackbar says either that the request failed or that there is no network,
     * based on current connectivity; its try-again action reopens the confirmation dialog. In both
     * success and failure, the requesting flag is cleared and the screen is redrawn.
     */
    public void onRechargeRequestDone(RechargeRequestDoneEvent event) {
        if (!event.success) {
            if (Utils.isNetworkAvailable(getContext())) {
                UIUtils.showSnackbar(snackbarParent, R.string.recharge_request_failed, 5000,
                        R.string.snackbar_action_try_again, rechargeClickListener);
            } else {
                UIUtils.showSnackbar(snackbarParent, R.string.snackbar_no_connectivity, 5000,
                        R.string.snackbar_action_try_again, rechargeClickListener);
            }
        }
        isRequestingRecharge = false;
        populateData();
    }

    /**
     * Stops the pull-to-refresh spinner started by the swipe listener, then reloads with the
     * refreshed data.
     */
    public void onWalletPullToRefreshDone(WalletPullToRefreshDoneEvent event) {
        swipeContainer.setRefreshing(false);
        populateData();
    }


    /**
     * Builds rows from one history list. When the stored KEY_GOT_HISTORY flag is true and the list
     * is empty, it shows a single no-history row instead. Each method recomputes that condition
     * from the stored flag, so all three agree as long as the flag does not change in between.
     */
    class WalletAdapter extends RecyclerView.Adapter<WalletAdapter.ViewHolder> {
        private List<DBHistoryEntry> items;
        private int layoutId;

        public WalletAdapter(List<DBHistoryEntry> items, int layoutId) {
            this.items = items;
            this.layoutId = layoutId;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An inner class, so it can set the tab's noDataYetTextView. That field is set only
            // while the no-history row is in use and is set back to null for normal rows.
            boolean firstRun = GigatoApplication.sv.getBoolean(StoredValues.KEY_GOT_HISTORY, false);
            boolean fakeItem = firstRun && items != null && items.size() == 0;

            View root = LayoutInflater.from(parent.getContext())
                    .inflate(fakeItem ? R.layout.tab_recharge_nohistory : layoutId, parent, false);
            if (fakeItem) {
                noDataYetTextView = (TextView) root.findViewById(R.id.wallet_no_data_yet);
                updateDataNeededForRecharge();
            } else {
                noDataYetTextView = null;
            }

            return new ViewHolder(root);
        }

        @Override
        public int getItemCount() {
            boolean firstRun = GigatoApplication.sv.getBoolean(StoredValues.KEY_GOT_HISTORY, false);
            boolean fakeItem = firstRun && items != null && items.size() == 0;
            // A null list gives 0 rows, the no-history case gives 1, and otherwise there is one
            // row per entry.
            return fakeItem ? 1 : items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            boolean firstRun = GigatoApplication.sv.getBoolean(StoredValues.KEY_GOT_HISTORY, false);
            boolean fakeItem = firstRun && items != null && items.size() == 0;

            // The no-history row is stretched to the tab's current height. It has no entry, so
            // only root is used and the other holder fields are never read.
            if (fakeItem) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.root.getLayoutParams();
                lp.height = RechargeTab.this.getHeight();
                holder.root.setLayoutParams(lp);
            } else {
                DBHistoryEntry item = items.get(position);

                // Row heights in dp: 94 for a recharge, 104 for a credit, and 116 for a credit
                // that lists both promotions and gift codes, which needs two lines in line2. These
                // are turned into pixels using the screen density.
                int height = 94; // default is for recharge
                if (item.typeOfHistoryEntry != 0) {
                    // this is a credit, so we need more height
                    height = 104;

                    if (item.numberOfPromotions > 0 && item.numberOfGiftCodes > 0) {
                        // both promotions and gift codes are listed, so we need more height still
                        height = 116;
                    }
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                                RechargeTab.this.getResources().getDisplayMetrics()));
                holder.root.setLayoutParams(lp);

                Date date = new Date(item.timeStamp);
                holder.walletDate.setText(dateFormat.format(date));
                holder.walletTime.setText(timeFormat.format(date));
                holder.balance.setText(getResources().getString(R.string.wallet_item_balance, item.currentBalance));

                // Only types 0 and 1 set the text, background and icon. Rows of any other type
                // keep whatever was bound to the recycled holder last.
                if (item.typeOfHistoryEntry == 0) {
                    holder.line1.setText(getResources()
                            .getString(R.string.wallet_item_recharge, item.dataPackSize));
                    holder.line2.setText(null);
                    holder.line2.setVisibility(View.GONE);
                    holder.bg.setBackgroundResource(R.drawable.background_wallet_recharge);
                    holder.icon.setImageResource(R.drawable.ic_recharge_notecard);
                } else if (item.typeOfHistoryEntry == 1) {
                    holder.line1.setText(getResources()
                            .getString(R.string.wallet_item_data_credit, item.dataPackSize));
                    String promotions = null;
                    String giftcodes = null;
                    // Promotions are shown when there are any, or when there are no gift codes, so
                    // a credit with neither still shows a zero-promotions line. For example, 2
                    // promotions and 1 gift code join both strings with a newline, while 0 and 3
                    // show only the gift codes.
                    if (item.numberOfPromotions > 0 || item.numberOfGiftCodes == 0) {
                        promotions = getResources()
                                .getQuantityString(R.plurals.wallet_item_promotions, item.numberOfPromotions,
                                        item.numberOfPromotions);
                    }
                    if (item.numberOfGiftCodes > 0) {
                        giftcodes = getResources()
                                .getQuantityString(R.plurals.wallet_item_giftcodes, item.numberOfGiftCodes,
                                        item.numberOfGiftCodes);
                    }
                    if (promotions == null || giftcodes == null)
                        holder.line2.setText(promotions == null ? giftcodes : promotions);
                    else
                        holder.line2.setText(promotions + "\n" + giftcodes);
                    holder.line2.setVisibility(View.VISIBLE);
                    holder.bg.setBackgroundResource(R.drawable.background_wallet_credit);
                    holder.icon.setImageResource(R.drawable.ic_data_usage);
                }
                // The connector views above are hidden on the first row and those below on the
                // last row, so a single-entry list hides all four.
                holder.notFirst1.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                holder.notFirst2.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                holder.notLast1.setVisibility(position == (items.size() - 1) ? View.GONE : View.VISIBLE);
                holder.notLast2.setVisibility(position == (items.size() - 1) ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Looks up the row views once per holder so that binding does not search the view tree
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView walletDate, walletTime, balance, line1, line2;
            ImageView icon;
            View bg, notFirst1, notFirst2, notLast1, notLast2;

            public ViewHolder(View root) {
                super(root);

                this.root = root;
                walletDate = (TextView) root.findViewById(R.id.wallet_item_date);
                walletTime = (TextView) root.findViewById(R.id.wallet_item_time);
                balance = (TextView) root.findViewById(R.id.wallet_item_balance);
                line1 = (TextView) root.findViewById(R.id.wallet_item_line1);
                line2 = (TextView) root.findViewById(R.id.wallet_item_line2);
                icon = (ImageView) root.findViewById(R.id.wallet_item_icon);
                bg = root.findViewById(R.id.wallet_item_bg);
                notFirst1 = root.findViewById(R.id.wallet_item_connector_notfirst_1);
                notFirst2 = root.findViewById(R.id.wallet_item_connector_notfirst_2);
                notLast1 = root.findViewById(R.id.wallet_item_connector_notlast_1);
                notLast2 = root.findViewById(R.id.wallet_item_connector_notlast_2);
            }
        }
    }


    /**
     * Action and labels passed to GoogAnal.TrackEvent under the wallet fragment category for the
     * recharge tap, dialog shown and confirm events.
     */
    public static final String EVENT_ACTION_RECHARGE = "Recharge Actions";
    public static final String EVENT_LABEL_FAB_TAP = "Recharge Floating Action Button Tapped";
    public static final String EVENT_LABEL_DIALOG_DISPLAYED = "Recharge Dialog Displayed";
    public static final String EVENT_LABEL_CONFIRM_RECHARGE_REQUEST = "Recharge Request Confirmed";
    public static final String EVENT_LABEL_CANCEL_RECHARGE_REQUEST = "Recharge Request Cancelled";
}
