/*
 * Describes the current state of one promotion unit for a package: the app name, logo URL, quota
 * figures, earned total, promo interval and timestamps. Every field is a reference type, and
 * isValid rejects the object if any of the ten fields is null.
 */
package com.selrevo.gigato.network.model;

import com.google.gson.annotations.SerializedName;

public class PromotionUnitState {
    public final String packageName;
    /**
     * Gson reads and writes this field under the JSON name promotionUnitId instead of the Java
     * field name.
     */
    @SerializedName("promotionUnitId")
    public final String promoUnitId;
    public final Integer originalUseDataInMb;
    public final Integer originalEarnDataInMb;
    public final Long totalEarnedData;
    public final Integer minutesBetweenPromos;
    public final String logoUrl;
    public final String appName;
    public final Long createTimestamp;
    public final Long endTimestamp;

    public PromotionUnitState(String packageName, String promoUnitId, Integer originalUseDataInMb, Integer originalEarnDataInMb, Long totalEarnedData, Integer minutesBetweenPromos, String logoUrl, String appName, Long createTimestamp, Long endTimestamp) {
        this.packageName = packageName;
        this.promoUnitId = promoUnitId;
        this.originalUseDataInMb = originalUseDataInMb;
        this.originalEarnDataInMb = originalEarnDataInMb;
        this.totalEarnedData = totalEarnedData;
        this.minutesBetweenPromos = minutesBetweenPromos;
        this.logoUrl = logoUrl;
        this.appName = appName;
        this.createTimestamp = createTimestamp;
        this.endTimestamp = endTimestamp;
    }

    public boolean isValid() {
        return packageName != null && promoUnitId != null && originalUseDataInMb != null && originalEarnDataInMb != null && totalEarnedData != null && minutesBetweenPromos != null && logoUrl != null && appName != null && createTimestamp != null && endTimestamp != null;
    }
}
