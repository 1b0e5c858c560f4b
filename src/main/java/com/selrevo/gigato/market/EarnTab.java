package com.selrevo.gigato.market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gigato.market.R;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.events.PromotionListUpdateEvent;
import com.selrevo.gigato.model.InstallReward;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.UIUtils;
import com.selrevo.gigato.util.Utils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lists promotions for installed sponsor apps and shows their use and earn progress, completion
 * cooldown and install-reward status.
 */
public class EarnTab extends PromotionTab {

    private static final String INAUTHENTIC_LABEL_TAG = "Inauthentic Label Tag";

    public EarnTab(Context context) {
        super(context);
    }

    public EarnTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected boolean useEarnTabLayout() {
        return true;
    }
    
    /**
     * A common method for the promotion tab fragments to generate row view with the promotion names/info
     * The information is retrieved through DB abstraction interface provided by 'model' package.
     *
     *
     * @param packageName (a promotion id aka packageName that uniquely identifies a promotion)
     */
    @Override
    public View generatePromotionRowView(String packageName, LayoutInflater inflater, LinearLayout parent) {
        // A row is built only when the promotion exists and has a unit. Inauthentic promotions
        // need no unit. Otherwise an inconsistency event is sent with both records and the user
        // id, and null is returned.
        DBPromotion promo = DBPromotion.query(packageName);
        DBPromoUnit promoUnit = DBPromoUnit.queryByPromotionId(packageName);
        View rowView = null;

        if (promo == null || (promoUnit == null && !promo.inauthentic)) {
            GoogAnal.TrackEvent(getContext(),
                    GoogAnal.EVENT_CATEGORY_CORRUPT_DB,
                    "Promotion Tab Data Track",
                    GigatoApplication.gson.toJson(promo) + "_" + GigatoApplication.gson.toJson(promoUnit) + "_" + GigatoApplication.sv.getUserId(), 1);
        } else {
            rowView = super.generatePromotionRowView(packageName, inflater, parent);
            updatePromotionStateUI(promo, promoUnit, rowView);

            rowView.setOnClickListener(rowOnClickListener);
            View appInfoButton = rowView.findViewById(R.id.row_app_info_icon);
            // The info icon is hidden when description, details and terms are all empty. When
            // shown, its tag carries the promotion for appInfoIconOnClickListener.
            if (Utils.isStringNullOrEmpty(promo.appDescription) &&
                    Utils.isStringNullOrEmpty(promo.offerDetails) &&
                    Utils.isStringNullOrEmpty(promo.offerTerms)) {
                appInfoButton.setVisibility(GONE);
                appInfoButton.setTag(null);
                appInfoButton.setOnClickListener(null);
            } else {
                appInfoButton.setVisibility(VISIBLE);
                appInfoButton.setTag(promo);
                appInfoButton.setOnClickListener(appInfoIconOnClickListener);
            }
        }

        return rowView;
    }
 
    /**
     * an overridden method from the abstract {@link PromotionTab}
     */
    @Override
    public List<String> getFilteredPackageNames(List<DBPromotion> promoList) {
        // Null input yields null rather than an empty list.
        if (promoList == null) return null;

        // the queried promotions should be already installed on the device
        List<String> promosToBeShown = new ArrayList<>();

        // sort the order of the ware house
        // show the inactive promotions at the bottom
        List<String> inProgressList = new ArrayList<>();
        List<String> validList = new ArrayList<>();
        List<String> inauthenticList = new ArrayList<>();

        // Only installed sponsor apps are kept. Started ones come first, then in-progress, then
        // valid, with inauthentic ones last. A promotion matching none of these and no longer
        // valid is deleted from the database as a side effect.
        for (DBPromotion promotion : promoList) {
            if (Utils.isSponsorAppInstalled(getContext(), promotion.packageName)) {
                if (promotion.inauthentic) {
                    inauthenticList.add(promotion.packageName);
                } else {
                    DBPromoUnit promoUnit = DBPromoUnit.queryByPromotionId(promotion.packageName);
                    // Check order matters: a unit with zero mobile data used counts as started
                    // even when its endTimestamp is also 0.
                    if (promoUnit != null && promoUnit.mobileUsedData == 0) {
                        // signed up for the promotion - started
                        promosToBeShown.add(promotion.packageName);
                    } else if (promoUnit != null && promoUnit.endTimestamp == 0) {
                        // data untaken in the current promotion session
                        inProgressList.add(promotion.packageName);
                    } else if (promotion.isPromoValid) {
                        validList.add(promotion.packageName);
                    } else {
                        // delete promotion if it is no longer valid
                        promotion.delete();
                    }
                }
            }
        }

        promosToBeShown.addAll(inProgressList);
        promosToBeShown.addAll(validList);
        promosToBeShown.addAll(inauthenticList);
        
        return promosToBeShown;
    }

    /**
     * A function that updates the data inside each row
     *
     * if the view is not empty.
     *
     * @param promoList List of promotions to loop the views from
     */
    @Override
    protected void updatePromotionsInView(List<DBPromotion> promoList) {
        // promoList must be non-null, since the filter returns null for null input.
        List<String> promos = getFilteredPackageNames(promoList);
        for (String promoId : promos) {
            DBPromotion promotion = DBPromotion.query(promoId);
            if (promotion == null) continue;
            // Only rows already present, found by their package-name tag, are refreshed. No rows
            // are added or removed here.
            View rowView = promotionList.findViewWithTag(promoId);

            if (rowView != null) {
                TextView timeLeftView = (TextView)rowView.findViewById(R.id.row_info_text_line_2);

                DBPromoUnit promoUnit = DBPromoUnit.queryByPromotionId(promoId);

                updatePromotionStateUI(promotion, promoUnit, rowView);
            }
        }
    }

    /**
     * Empty view modification in earn tab.
     *
     * Makes the empty promotion view clickable and performs transition between tabs onclick
     */
    @Override
    protected View modifyEmptyPromotionView(View emptyView) {
        TextView headerView = (TextView) emptyView.findViewById(R.id.row_empty_promotion_body_text);
        headerView.setText("You haven't signed up for any promotions yet.");
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNewApps(v); // currently it's the only functionality that is available if the promotion tab is empty
            }
        });
        return emptyView;
    }

    /**
     * Switches the pager to the new apps tab.
     */
    public void goToNewApps(View view) {
        // Assumes the hosting context is an Activity with a ViewPager whose page 0 is the new apps
        // tab.
        ViewPager vp = (ViewPager) ((Activity) getContext()).findViewById(R.id.pager);
        vp.setCurrentItem(0);
    }


    /**
     * A click listener that is registered on the app info icon of each promotion row
     */
    private View.OnClickListener appInfoIconOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the promotion set in generatePromotionRowView. It is null when the icon
            // was hidden.
            DBPromotion promotion = (DBPromotion) view.getTag();
            if (getContext() instanceof MainActivity && promotion != null) {
                ((MainActivity) getContext()).showAppInfoOverlay(promotion, false);
            }
        }
    };

    /**
     * A click listener that is registered on each promotion row
     *
     * Launch the specified intent of the app package from the partner
     */
    private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row tag is read as the package name, the same key updatePromotionsInView passes
            // to findViewWithTag.
            String packageName = (String) view.getTag();

            DBPromotion promotion = DBPromotion.query(packageName);
            if (promotion != null) {
                if (promotion.inauthentic) {
                    if (getContext() instanceof MainActivity) {
                        ((MainActivity) getContext()).showAppInfoOverlay(promotion, false);
                    }
                } else {
                    Intent intent = view.getContext().getPackageManager().getLaunchIntentForPackage(promotion.packageName);

                    GoogAnal.TrackEvent(view.getContext(), GoogAnal.EVENT_CATEGORY_LEAVING_APP, "Launch Partner App", promotion.packageName, 1l);
                    try {
                        // The install-reward entry is removed before startActivity, so the removal
                        // stands even if the launch then fails with ActivityNotFoundException.
                        if (GigatoApplication.sv.getInstallRewardMap().containsKey(promotion.packageName)) {
                            // The user has started the app so no point in keeping the install status around now
                            GigatoApplication.sv.deleteFromInstallRewardMap(promotion.packageName);

                            // Let MyApps Fragment know to redraw
                            GigatoApplication.eventBus.post(PromotionListUpdateEvent.MY_APPS);
                        }
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(view.getContext(),
                                "Unable to launch the application.",
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    };

    /**
     * A method for updating the UI states of views based on the current promotion data
     *
     * @param promotion             Data retrieved from the server
     * @param promoUnit             Data retrieved from the server and calculated at the client side
     */
    private void updatePromotionStateUI(DBPromotion promotion, DBPromoUnit promoUnit, View rowView) {
        // Three states: inauthentic, completed (promoCompletedAtTime non-zero, grey with trophy
        // and cooldown) and active (orange, remaining use and earn). The active branch reads
        // promoUnit, so authentic promotions must have a unit, as generatePromotionRowView
        // ensures.
        TextView rowActionTextView = (TextView) rowView.findViewById(R.id.row_action_text);
        ImageView rowTrophyImageView = (ImageView) rowView.findViewById(R.id.row_trophy_image);
        ImageView rowChevronImageView = (ImageView) rowView.findViewById(R.id.row_chevron_image);
        ViewGroup promoItemSectionAppinfo = (ViewGroup) rowView.findViewById(R.id.promo_item_section_appinfo);
        ViewGroup promoItemSectionPromodetails = (ViewGroup) rowView.findViewById(R.id.promo_item_section_promodetails);
        ViewGroup promoItemSectionEnd = (ViewGroup) rowView.findViewById(R.id.promo_item_section_end);
        View startedBannerImageView = rowView.findViewById(R.id.started_banner_image);
        TextView rowInfoTextLine1TextView = (TextView) rowView.findViewById(R.id.row_info_text_line_1);
        TextView rowInfoTextLine2TextView = (TextView) rowView.findViewById(R.id.row_info_text_line_2);
        TextView rowInfoTextLine3TextView = (TextView) rowView.findViewById(R.id.row_info_text_line_3);
        TextView rowInstallRewardStatusTv = (TextView) rowView.findViewById(R.id.install_reward_status);

        if (promotion.inauthentic) {
            rowChevronImageView.setVisibility(GONE);
            promoItemSectionEnd.setVisibility(GONE);
            rowTrophyImageView.setVisibility(GONE);

            rowView.findViewById(R.id.row_app_info_icon).setVisibility(GONE);

            rowChevronImageView.setImageResource(R.drawable.row_promochevron_inactive);
            UIUtils.setBackgroundColor(promoItemSectionAppinfo, Color.WHITE);
            promoItemSectionPromodetails.setBackgroundColor(Color.WHITE);
            rowInfoTextLine1TextView.setVisibility(View.GONE);

            rowInfoTextLine3TextView.setVisibility(View.GONE);
            rowInfoTextLine2TextView.setTextSize(16);
            rowInfoTextLine2TextView.setText(R.string.inauthentic_apps_promotion_row_line_2_text);

            // Adds a label pinned to the bottom right of the details section, with equal margins
            // on every side, in place of the one an earlier update of the row added.
            promoItemSectionPromodetails.removeView(promoItemSectionPromodetails.findViewWithTag(INAUTHENTIC_LABEL_TAG));
            TextView inauthenticTextLine3 = new TextView(getContext());
            inauthenticTextLine3.setTag(INAUTHENTIC_LABEL_TAG);
            inauthenticTextLine3.setText(R.string.inauthentic_apps_promotion_row_line_3_text);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Converts 5 dp to pixels for the current screen. At density 2.0 that is 10 px.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
            lp.setMargins(padding, padding, padding, padding);
            inauthenticTextLine3.setLayoutParams(lp);
            promoItemSectionPromodetails.addView(inauthenticTextLine3);
        } else if (promotion.promoCompletedAtTime != 0){
            rowActionTextView.setVisibility(GONE);
            rowTrophyImageView.setVisibility(VISIBLE);

            rowChevronImageView.setImageResource(R.drawable.row_promochevron_inactive);
            UIUtils.setBackgroundColor(promoItemSectionAppinfo, 0xFF9E9E9E);
            promoItemSectionPromodetails.setBackgroundColor(0xFF9E9E9E);
            UIUtils.setBackgroundColor(promoItemSectionEnd, 0xFF757575);

            rowInfoTextLine1TextView.setText("Next Promotion"); // For earn, uses "Next Promotion"
            rowInfoTextLine3TextView.setText(displayTimeLeftPerPromotion(promotion.promotionId));
            setAmountText(rowInfoTextLine2TextView, promotion.promotionEarnQuotaInMb + "" , " MB");
        } else {
            rowActionTextView.setVisibility(VISIBLE);
            rowTrophyImageView.setVisibility(GONE);

            rowChevronImageView.setImageResource(R.drawable.row_promochevron);
            UIUtils.setBackgroundColor(promoItemSectionAppinfo, Color.WHITE);
            promoItemSectionPromodetails.setBackgroundColor(Color.WHITE);
            UIUtils.setBackgroundColor(promoItemSectionEnd, 0xFFFF5722);

            rowInfoTextLine1TextView.setText("Use"); // For earn, uses "Use"
            rowInfoTextLine3TextView.setText("Earn "+ promoUnit.getRemainingDataToEarnInMB() + " MB");
            setAmountText(rowInfoTextLine2TextView, promoUnit.getRemainingDataToUseInMB(), " MB");
        }
        if (promotion.inauthentic || promoUnit == null) {
            rowInstallRewardStatusTv.setVisibility(View.GONE);
        } else {
            InstallReward reward = GigatoApplication.sv.getInstallRewardMap().get(promoUnit.promotionId);
            if (reward == null) {
                rowInstallRewardStatusTv.setVisibility(View.GONE);
            } else {
                // A zero rewardTimestamp means the install reward is still pending.
                if (reward.rewardTimestamp == 0) {
                    rowInstallRewardStatusTv.setText(getResources().getString(R.string.install_reward_pending, reward.rewardValue));
                } else {
                    long diff = System.currentTimeMillis() - reward.rewardTimestamp;
                    // Rewards from the last 24 hours read as "today", so 3 hours ago counts. The
                    // diff must be positive, so a timestamp in the future falls through to the
                    // dated text.
                    if (diff > 0 && diff < DateUtils.DAY_IN_MILLIS) {
                        rowInstallRewardStatusTv.setText(getResources().getString(R.string.install_reward_received_today, reward.rewardValue));
                    } else {
                        Date completedDate = new Date(reward.rewardTimestamp);
                        DateFormatSymbols symbols = new DateFormatSymbols();
                        String monthName = symbols.getMonths()[completedDate.getMonth()];
                        String dayOrdinal = Utils.ordinal(completedDate.getDate());
                        String monthDay = monthName + " " + dayOrdinal;
                        rowInstallRewardStatusTv.setText(getResources().getString(R.string.install_reward_received_earlier, reward.rewardValue, monthDay));
                    }
                }
                rowInstallRewardStatusTv.setVisibility(View.VISIBLE);
            }
        }

        // A missing unit, or any mobile data already used, hides the started banner.
        if (promoUnit==null || promoUnit.mobileUsedData != 0) {
            startedBannerImageView.setVisibility(GONE);
        } else {
            // the started banner shows while no data of the promotion has been used yet
            startedBannerImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * Calculates how much time is left for each promotion based on the cooldown period
     *
     * @return String containing an user-friendly description of how long the user has to wait
     */
    private String displayTimeLeftPerPromotion(String promotionId) {
        // Whole days if at least one, else whole hours if at least one, else "soon". Conversions
        // truncate, so 47 hours shows 1 day and 59 minutes shows "soon". A missing promotion gives
        // an empty string.
        long currentTime = System.currentTimeMillis();
        DBPromotion promotion = DBPromotion.query(promotionId);
        if (promotion == null) {
            return "";
        }
        long timeToNextPromo = promotion.getTimeToNextPossiblePromoUnit(currentTime);

        if (TimeUnit.MILLISECONDS.toDays(timeToNextPromo) >= 1) {
            int days = (int)TimeUnit.MILLISECONDS.toDays(timeToNextPromo);
            return getResources().getQuantityString(R.plurals.time_left_days, days, days);
        } else if (TimeUnit.MILLISECONDS.toHours(timeToNextPromo) >= 1) {
            int hours = (int)TimeUnit.MILLISECONDS.toHours(timeToNextPromo);
            return getResources().getQuantityString(R.plurals.time_left_hours, hours, hours);
        }
        return getResources().getString(R.string.time_left_soon);
    }
}
