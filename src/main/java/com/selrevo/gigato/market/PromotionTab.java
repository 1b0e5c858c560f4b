/*
 * Base view for a tab listing promotion rows, one per package name, each row tagged with its
 * package name. Construction inflates either the earn layout or the new-apps layout, chosen by
 * useEarnTabLayout, and wires pull-to-refresh to notify MainActivity and start a promotion refresh
 * in GigatoService. Subclasses choose which packages appear through getFilteredPackageNames,
 * update row contents through updatePromotionsInView and adjust the empty-state view.
 * onPromotionListUpdated reconciles the rows with the list and then updates them, while
 * onPromotionDataChanged only updates them.
 */
package com.selrevo.gigato.market;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.model.Promotion;
import com.selrevo.gigato.util.LetterTileProvider;
import com.selrevo.gigato.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public abstract class PromotionTab extends FrameLayout {

    private static final String EMPTY_PROMOTION_VIEW_TAG = "Empty Promotion View Tag";

    /**
     * These static fields are shared by every tab instance and are overwritten each time an
     * instance runs init.
     */
    protected static Resources res;
    protected static int tileSize;
    protected static LetterTileProvider tileProvider;

    protected ViewGroup promotionList;
    private SwipeRefreshLayout swipeContainer;

    public PromotionTab(Context context) {
        super(context);
        init(context);
    }

    public PromotionTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected boolean useEarnTabLayout() {
        return false;
    }


    /**
     * Runs from both constructors; the refresh listener casts the context to MainActivity, so the
     * tab must be created inside one.
     */
    public void init(final Context context) {
        res = getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new LetterTileProvider(getContext());

        LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(useEarnTabLayout() ?
            R.layout.tab_earn : R.layout.tab_new_apps, null);
        addView(view);
        promotionList = (ViewGroup)findViewById(R.id.promotion_list);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshPromotionLayout);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity)context).onStartedSwipeFromPromotionTab(PromotionTab.this);
                GigatoService.startActionRefreshPromos(getContext(), true);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Reconciles the list children with the filtered package names: a row is inflated when no
     * child carries the package tag, and an existing row is removed and re-inserted when its index
     * differs from the package's position in the list. Afterwards any child whose tag is not in
     * the list is removed. An empty list replaces every row with the placeholder.
     */
    protected void addPromotionsToView(List<DBPromotion> promotions) {

        // Add all new promotions to the layout in the correct order
        List<String> filteredPackageNames = getFilteredPackageNames(promotions);
        LinearLayout layout = (LinearLayout) findViewById(R.id.promotion_list);
        LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The placeholder is removed first so it is not counted when rows are positioned.
        removeEmptyPromotion(layout);

        if (!filteredPackageNames.isEmpty()) {
            // add new views for all new packages
            for (String packageName : filteredPackageNames ) {

                View row = layout.findViewWithTag(packageName);
                if (row == null) {
                    View packageRow = generatePromotionRowView(packageName, inflater, layout);
                    // Packages with no stored promotion produce no row and are skipped.
                    if (packageRow != null) {
                        layout.addView(packageRow);
                    }
                } else {
                    // Row already exists in the view
                    // make sure it is in the correct place
                    int expectedPlace = filteredPackageNames.indexOf(packageName);
                    int actualPlace = layout.indexOfChild(row);
                    int numViews = layout.getChildCount();
                    if (expectedPlace != actualPlace) {
                        // Remove and re-add the view
                        layout.removeView(row);
                        if (expectedPlace < numViews) {
                            layout.addView(row, expectedPlace);
                        } else {
                            layout.addView(row);
                        }
                    }
                }
            }

            // Remove all old promotion packages, also those no longer in the promotion list
            for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                if (!filteredPackageNames.contains(layout.getChildAt(i).getTag())) {
                    // remove view
                    layout.removeViewAt(i);
                }
            }
        } else {
            // Add a placeholder
            addEmptyPromotion(layout);
        }
    }

    /**
     * Default uses the promotion's own display text for remaining data.
     */
    protected String getDataLeftDisplay(Promotion promotion) {
        return promotion.displayUseDataAmountLeft();
    }

    /**
     * Looks up the stored promotion for the package and returns null when none exists. The icon
     * comes from the installed app; if the package is not installed, promoLogoUrl is loaded with a
     * letter tile shown while loading and on error.
     */
    public View generatePromotionRowView(String packageName,
                                                    LayoutInflater inflater,
                                                    LinearLayout layout) {
        View packageRow;
        DBPromotion matchingPromotion = DBPromotion.query(packageName);

        if (matchingPromotion != null) {
            packageRow = inflater.inflate(R.layout.promotion_row_generic, layout, false);
            // Only alphabetic characters of the app name are kept; the result feeds both the
            // letter tile and the row label.
            String appName = Utils.removeAllNonAlphbeticCharacters(matchingPromotion.appName);
            ImageView appLogo = (ImageView) packageRow.findViewById(R.id.appLogo);
            try {
                appLogo.setImageDrawable(getContext().getPackageManager().getApplicationIcon(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                Bitmap letterTile = tileProvider.getLetterTile(appName, appName, tileSize, tileSize);
                Picasso.with(getContext())
                        .load(matchingPromotion.promoLogoUrl)
                        .placeholder(new BitmapDrawable(getResources(), letterTile))
                        .error(new BitmapDrawable(getResources(), letterTile))
                        .into(appLogo);
            }

            TextView promoName = (TextView) packageRow.findViewById(R.id.row_app_name);
            if (matchingPromotion.appName != null) {
                promoName.setText(appName);
            }

            // The package-name tag is the key addPromotionsToView uses to find, reorder and remove
            // this row.
            packageRow.setTag(packageName);

        } else {
            packageRow = null;
        }

        return packageRow;
    }

    /**
     * Draws the amount at 34 dip and the following text at the view's normal size; for amount "50"
     * and text " MB", only "50" is enlarged.
     */
    protected void setAmountText(TextView textView, String amount, String formattedText) {
        // If possible, make the number appear bigger than the units
        Spannable spannable = new SpannableString(amount + formattedText);
        spannable.setSpan(new AbsoluteSizeSpan(34, true),
                0, amount.length(), Spannable. SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    protected abstract View modifyEmptyPromotionView(View emptyPromotionView);

    /**
     * Chooses a loading graphic or the subclass-adjusted placeholder, then clears every child so
     * the placeholder is the only view; its tag lets removeEmptyPromotion find it later.
     */
    protected void addEmptyPromotion(LinearLayout layout) {
        LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;
        if (GigatoApplication.sv.promotionsLoadingGraphicNeeded()) {
            view = inflater.inflate(R.layout.promotions_loading_delay,
                layout, false);
        } else {
            view = modifyEmptyPromotionView(inflater.inflate(R.layout.placeholder_promotion_row,
                    layout, false));
        }

        view.setTag(EMPTY_PROMOTION_VIEW_TAG);
        
        layout.removeAllViews();
        layout.addView(view);
    }

    protected void removeEmptyPromotion(LinearLayout layout) {
        View emptyView = layout.findViewWithTag(EMPTY_PROMOTION_VIEW_TAG);
        if (emptyView != null) {
            layout.removeView(emptyView);
        }
    }

    protected abstract void updatePromotionsInView(List<DBPromotion> promotions);

    public abstract List<String> getFilteredPackageNames(List<DBPromotion> promotions);

    /**
     * Shows the refresh indicator when a refresh was started from another tab.
     */
    void onStartedSwipeFromOtherTab() {
        swipeContainer.setRefreshing(true);
    }

    void onPullToRefreshDone() {
        swipeContainer.setRefreshing(false);
    }

    void onPromotionDataChanged(List<DBPromotion> promotions) {
        updatePromotionsInView(promotions);
    }

    /**
     * Rows are added, reordered and removed before the subclass updates their contents, so updates
     * reach the current rows.
     */
    void onPromotionListUpdated(List<DBPromotion> promotions) {
        addPromotionsToView(promotions);
        updatePromotionsInView(promotions);
    }
}
