/*
 * Extends PromotionUnit with a generatedId, copying the twelve listed fields of an existing
 * PromotionUnit through the superclass constructor.
 */
package com.selrevo.gigato.model;

import com.selrevo.gigato.network.model.PromotionUnit;

import java.util.ArrayList;
import java.util.List;

public class PromoUnit extends PromotionUnit {

    public final int generatedId;

    public PromoUnit(PromotionUnit promoUnit, int generatedId) {
        super(promoUnit.promoUnitId,
              promoUnit.unitOpen,
              promoUnit.minutesBetweenPromos,
              promoUnit.originalUseDataInMb,
              promoUnit.originalEarnDataInMb,
              promoUnit.earnedData,
              promoUnit.usedData,
              promoUnit.promoUnitStartDttm,
              promoUnit.promoUnitEndDttm,
              promoUnit.promoUnitUpdateDttm,
              promoUnit.totalEarnedData,
              promoUnit.totalUsedData);
        this.generatedId = generatedId;
    }


    /**
     * Builds a list of three units, each wrapping its own createDummyPromoUnit() result. All of
     * them get generatedId 99, so that id does not distinguish them.
     */
    public static List<PromoUnit> createDummyPromoUnitList() {
        List<PromoUnit> promoUnits = new ArrayList<PromoUnit>();
        for (int i=0; i<3; ++i) {
            promoUnits.add(new PromoUnit(createDummyPromoUnit(),99));
        }
        return promoUnits;
    }
}
