/*
 * Holds one promotion's display and offer data, mostly nullable fields set and read by callers. It
 * also tracks usage locally: bytes used and earned, with -1 meaning not yet known, plus a
 * PromoState. The display methods subtract the megabytes counted so far from the configured use or
 * earn amount and format what remains. A placeholder is shown while a count is still -1.
 * isInstalled asks Utils for the sponsor app's uid, and toString serializes the object with the
 * shared Gson instance.
 */
package com.selrevo.gigato.model;

import android.content.Context;

import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.util.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Promotion {

    private String logoUrl = null;
    private String appName = null;
    private Double dataConversationRateToSeconds = null;
    private String packageName = null;
    private Integer earnDataAmount;
    private Integer useDataAmount;
    private Integer durationInMinutes = null;
    private Integer unitsLeft = null;
    private Integer usersLeft = null;
    private Integer unitsLeftForUser = null;
    private String installUrl = null;
    public String promoUnitId = null;
    private Integer installRewardAmount = null;
    private Integer packageSize = null;
    private String appDescription = null;
    private String offerDetails = null;
    private String offerTerms = null;
    /**
     * -1 marks "no count yet" until updatePromoDataUsed or updatePromoDataEarned is called; the
     * display methods check for exactly this value.
     */
    private long promoDataUsed = -1;
    private long promoDataEarned = -1;
    private PromoState promoState = null;

    public void updatePromoDataUsed(long promoDataUsed) {
        this.promoDataUsed = promoDataUsed;
    }

    public void updatePromoDataEarned(long promoDataEarned) {
        this.promoDataEarned = promoDataEarned;
    }

    public long retrievePromoDataUsed() {
        return promoDataUsed;
    }

    public long retrievePromoDataEarned() {
        return promoDataEarned;
    }

    /**
     * Enum.valueOf requires an exact constant name, such as "LOCKED". Any other string throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public void updatePromoState(String promoState) {
        this.promoState = PromoState.valueOf(promoState);
    }

    public PromoState retrievePromoState() {
        return promoState;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String displayUseDataAmountLeft() {
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        long lastPromoDataUsed = retrievePromoDataUsed();
        // Bytes are divided by 1024*1024 and subtracted from useDataAmount, which must be set,
        // since a null Integer fails on unboxing. For example, an amount of 100 with 367002 bytes
        // used gives 99.649999, shown as "99.6" because RoundingMode.DOWN truncates. The "#.#"
        // pattern prints 85.0 as "85".
        return (lastPromoDataUsed != -1) ? decimalFormat.format(getUseDataAmount() - lastPromoDataUsed / (1024.0 * 1024.0))
                : "XX.XX";
    }

    public String displayEarnDataAmountLeft() {
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        long lastPromoDataEarned = retrievePromoDataEarned();
        // Works the same way as the use amount, with the earned byte count taken from
        // earnDataAmount. For example, an amount of 50 with 5767168 bytes (5.5 MiB) earned shows
        // "44.5".
        return (lastPromoDataEarned != -1) ? decimalFormat.format(getEarnDataAmount() - lastPromoDataEarned / (1024.0 * 1024.0))
                : "XX.XX";
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getOfferDetails() {
        return offerDetails;
    }

    public void setOfferDetails(String offerDetails) {
        this.offerDetails = offerDetails;
    }

    public String getOfferTerms() {
        return offerTerms;
    }

    public void setOfferTerms(String offerTerms) {
        this.offerTerms = offerTerms;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Double getDataConversationRateToSeconds() {
        return dataConversationRateToSeconds;
    }

    public void setDataConversationRateToSeconds(Double dataConversationRateToSeconds) {
        this.dataConversationRateToSeconds = dataConversationRateToSeconds;
    }

    public void setUseDataAmount(Integer useDataAmount) {
        this.useDataAmount = useDataAmount;
    }

    public Integer getUseDataAmount() {
        return useDataAmount;
    }

    public void setEarnDataAmount(Integer earnDataAmount) {
        this.earnDataAmount = earnDataAmount;
    }

    public Integer getEarnDataAmount() {
        return earnDataAmount;
    }

    public enum PromoState {
        LOCKED,
        UNLOCKING,
        UNLOCKED,
        UNKNOWN
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Integer getDurationInMinutes() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(Integer durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public Integer getUsersLeft() {
        return usersLeft;
    }

    public void setUsersLeft(Integer usersLeft) {
        this.usersLeft = usersLeft;
    }

    public Integer getUnitsLeft() {
        return unitsLeft;
    }

    public void setUnitsLeft(Integer unitsLeft) {
        this.unitsLeft = unitsLeft;
    }

    public Integer getUnitsLeftForUser() {
        return unitsLeftForUser;
    }

    public void setUnitsLeftForUser(Integer unitsLeftForUser) { this.unitsLeftForUser = unitsLeftForUser; }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public Integer getInstallRewardAmount() {
        // A missing reward reads as 0, so callers can compare or add it without a null check.
        return installRewardAmount==null ? 0:installRewardAmount;
    }

    public void setInstallRewardAmount(Integer installRewardAmount) {
        this.installRewardAmount = installRewardAmount;
    }

    public Integer getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(Integer packageSize) {
        this.packageSize = packageSize;
    }

    public boolean isInstalled(Context context) {
        // A null packageName returns false before Utils is called. Otherwise, a uid of -1 from
        // Utils counts as not installed.
        return packageName!=null && Utils.getSponsorAppUid(context,packageName) != -1;
    }

    @Override
    public String toString() {
        return GigatoApplication.gson.toJson(this);
    }
}
