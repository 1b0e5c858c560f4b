/*
 * Represents one promotion unit for network transfer. It is built from one of three sources:
 * explicit values, a database record plus its parent promotion, or an in-memory promo unit model.
 * Static helpers convert lists and keyed maps of the model type into this type, and produce
 * placeholder units. Every field except appToken is final and set once by a constructor.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.model.PromoUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionUnit {
    /**
     * No constructor sets this field, so it stays null until something assigns it after
     * construction.
     */
    public String appToken;
    public final String promoUnitId;
    public final boolean unitOpen;
    public final int minutesBetweenPromos;
    public final int originalUseDataInMb;
    public final int originalEarnDataInMb;
    public final long usedData;
    public final long earnedData;
    public final long promoUnitStartDttm;
    public final long promoUnitEndDttm;
    public final long promoUnitUpdateDttm;
    public final long totalEarnedData;
    public final long totalUsedData;

    /**
     * Takes earnedData before usedData, which is the reverse of the field order, so positional
     * callers must follow this parameter list.
     */
    public PromotionUnit(String promoUnitId, boolean unitOpen, int minutesBetweenPromos, int originalUseDataInMb, int originalEarnDataInMb, long earnedData, long usedData, long promoUnitStartDttm, long promoUnitEndDttm, long promoUnitUpdateDttm, long totalEarnedData, long totalUsedData) {
        this.promoUnitId = promoUnitId;
        this.unitOpen = unitOpen;
        this.minutesBetweenPromos = minutesBetweenPromos;
        this.originalUseDataInMb = originalUseDataInMb;
        this.originalEarnDataInMb = originalEarnDataInMb;
        this.earnedData = earnedData;
        this.usedData = usedData;
        this.promoUnitStartDttm = promoUnitStartDttm;
        this.promoUnitEndDttm = promoUnitEndDttm;
        this.promoUnitUpdateDttm = promoUnitUpdateDttm;
        this.totalEarnedData = totalEarnedData;
        this.totalUsedData = totalUsedData;
    }

    public PromotionUnit(DBPromoUnit promoUnit) {
        // Looks up the parent promotion by promotionId and later reads minutesBetweenPromos from
        // it. If the lookup returns null, this constructor throws NullPointerException.
        DBPromotion promotion = DBPromotion.query(promoUnit.promotionId);
        this.promoUnitId = promoUnit.promoUnitId;
        // An end timestamp of zero marks the unit as still open; any other value closes it.
        this.unitOpen = promoUnit.endTimestamp == 0;
        this.minutesBetweenPromos = promotion.minutesBetweenPromos;
        this.originalUseDataInMb = promoUnit.promoUnitUseQuotaInMb;
        this.originalEarnDataInMb = promoUnit.promoUnitEarnQuotaInMb;
        // Must be assigned before earnedData, because the next line reads it. It counts only
        // unreported data: for example, 500 used minus 200 reported gives 300.
        this.usedData = promoUnit.mobileUsedData - promoUnit.mobileReportedData;
        // Scales the unreported amount by the unit's ratio, and the cast to long drops any
        // fraction. With a ratio of 0.5, an amount of 300 gives 150 and an amount of 7 gives 3.
        this.earnedData = (long) (usedData * promoUnit.getRatio());
        this.promoUnitStartDttm = promoUnit.startTimestamp;
        this.promoUnitEndDttm = promoUnit.endTimestamp;
        this.promoUnitUpdateDttm = promoUnit.updateTimestamp;
        this.totalEarnedData = promoUnit.getEarnedData();
        this.totalUsedData = promoUnit.mobileUsedData;
    }

    public PromotionUnit(PromoUnit promoUnit) {
        this.promoUnitId = promoUnit.promoUnitId;
        this.unitOpen = promoUnit.unitOpen;
        this.minutesBetweenPromos = promoUnit.minutesBetweenPromos;
        this.originalUseDataInMb = promoUnit.originalUseDataInMb;
        this.originalEarnDataInMb = promoUnit.originalEarnDataInMb;
        this.earnedData = promoUnit.earnedData;
        this.usedData = promoUnit.usedData;
        this.promoUnitStartDttm = promoUnit.promoUnitStartDttm;
        this.promoUnitEndDttm = promoUnit.promoUnitEndDttm;
        this.promoUnitUpdateDttm = promoUnit.promoUnitUpdateDttm;
        this.totalEarnedData = promoUnit.totalEarnedData;
        this.totalUsedData = promoUnit.totalUsedData;
    }

    /**
     * Converts each model unit, in order, into a new list. An empty list yields an empty list, and
     * a null argument throws NullPointerException.
     */
    public static List<PromotionUnit> createList(List<PromoUnit> promoUnitsList) {
        List<PromotionUnit> promotionUnitList = new ArrayList<>();
        for (PromoUnit promoUnits : promoUnitsList)
            promotionUnitList.add(new PromotionUnit(promoUnits));
        return promotionUnitList;
    }

    /**
     * Builds a new HashMap with the same keys, converting each value with createList. Key order is
     * not kept, and a null list under any key throws NullPointerException.
     */
    public static Map<String, List<PromotionUnit>> createMap(Map<String, List<PromoUnit>> promoUnitDistributionMap) {
        Map<String, List<PromotionUnit>> promotionUnitMap = new HashMap<>();
        for (String key : promoUnitDistributionMap.keySet()) {
            promotionUnitMap.put(key, createList(promoUnitDistributionMap.get(key)));
        }
        return promotionUnitMap;
    }

    /**
     * Returns a placeholder unit with an empty id, an open state and every numeric field set to
     * 99.
     */
    public static PromotionUnit createDummyPromoUnit() {
        return new PromotionUnit("", true, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99);
    }

    /**
     * Returns three separate placeholder instances.
     */
    public static List<PromotionUnit> createDummyPromotionUnitList() {
        List<PromotionUnit> promotionUnits = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            promotionUnits.add(createDummyPromoUnit());
        }
        return promotionUnits;
    }
}
