/*
 * Extends PromotionTab with the filter and row styling for promotions whose sponsor app is absent.
 * getFilteredPackageNames decides which package names get rows. generatePromotionRowView styles
 * each new row and makes it clickable, while updatePromotionsInView restyles rows already shown,
 * finding them by their package-name tag. The click handler reads the promotion back from
 * DBPromotion by that same tag, so rows and database entries stay keyed by package name.
 */
package com.selrevo.gigato.market;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gigato.market.R;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the valid promotions whose sponsor app is not installed yet, the complement of the
 * {@link EarnTab}. A row opens the app-info overlay, whose install button comes back to
 * {@link #install(DBPromotion)}.
 */
public class NewAppsTab extends PromotionTab {

    public NewAppsTab(Context context) {
        super(context);
    }

    public NewAppsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View generatePromotionRowView(String packageName, LayoutInflater inflater, LinearLayout parent) {
        View rowView = super.generatePromotionRowView(packageName, inflater, parent);
        // The parent can return no row, and then there is nothing to style or wire.
        if (rowView != null) {
            updatePromotionRow(DBPromotion.query(packageName), rowView);
            // One listener serves every row and tells them apart by the view tag.
            rowView.setOnClickListener(rowOnClickListener);
        }
        return rowView;
    }

    @Override
    public List<String> getFilteredPackageNames(List<DBPromotion> promoList) {
        // Null input yields null, as in EarnTab.
        if (promoList == null) return null;

        List<String> promosToBeShown = new ArrayList<>();
        for (DBPromotion promotion : promoList) {
            // A promotion is listed only when it is marked valid and its package has no uid on
            // this device, so installing the app drops it from the next filtering.
            if (promotion.isPromoValid && !Utils.isSponsorAppInstalled(getContext(), promotion.packageName)) {
                promosToBeShown.add(promotion.packageName);
            }
        }
        return promosToBeShown;
    }

    @Override
    protected void updatePromotionsInView(List<DBPromotion> promoList) {
        // Rows whose tag is not found, or whose promotion is gone from the database, are skipped;
        // this method neither adds nor removes rows.
        for (String promoId : getFilteredPackageNames(promoList)) {
            View rowView = promotionList.findViewWithTag(promoId);
            DBPromotion promotion = DBPromotion.query(promoId);
            if (rowView != null && promotion != null) {
                updatePromotionRow(promotion, rowView);
            }
        }
    }

    @Override
    protected View modifyEmptyPromotionView(View emptyView) {
        TextView headerView = (TextView) emptyView.findViewById(R.id.row_empty_promotion_body_text);
        headerView.setText("No new apps right now. Pull down to check again.");
        return emptyView;
    }

    /**
     * Opens the promotion's install URL, or its store page when the server gave none.
     */
    public void install(DBPromotion promotion) {
        String url = Utils.isStringNullOrEmpty(promotion.promoInstallUrl) ?
                "market://details?id=" + promotion.packageName : promotion.promoInstallUrl;
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "Unable to open the store.", Toast.LENGTH_SHORT).show();
        }
    }

    private void updatePromotionRow(DBPromotion promotion, View rowView) {
        // New-app rows hide the progress and reward markers of the shared row layout and keep only
        // the three offer lines.
        rowView.findViewById(R.id.row_app_info_icon).setVisibility(GONE);
        rowView.findViewById(R.id.row_trophy_image).setVisibility(GONE);
        rowView.findViewById(R.id.started_banner_image).setVisibility(GONE);
        rowView.findViewById(R.id.install_reward_status).setVisibility(GONE);
        ((TextView) rowView.findViewById(R.id.row_info_text_line_1)).setText("Use");
        // A 50 MB use quota and a 20 MB earn quota give the lines "Use", "50 MB" (through
        // setAmountText) and "Earn 20 MB".
        setAmountText((TextView) rowView.findViewById(R.id.row_info_text_line_2),
                promotion.promotionUseQuotaInMb + "", " MB");
        ((TextView) rowView.findViewById(R.id.row_info_text_line_3)).setText(
                "Earn " + promotion.promotionEarnQuotaInMb + " MB");
    }

    private View.OnClickListener rowOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DBPromotion promotion = DBPromotion.query((String) view.getTag());
            // The overlay lives in MainActivity, so in any other host context a click does
            // nothing.
            if (promotion != null && getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).showAppInfoOverlay(promotion, true);
            }
        }
    };
}
