/*
 * Groups an amount in megabytes to add, a used amount and a map from string keys to lists of
 * promotion units. The constructor overwrites the field defaults of 0 and an empty HashMap, so
 * passing a null map leaves promoUnitMap null.
 */
package com.selrevo.gigato.network.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromoDistributionMap {

    public int mbToAdd = 0;
    public int usedMbToAdd = 0;
    public Map<String, List<PromotionUnit>> promoUnitMap = new HashMap<>();

    public PromoDistributionMap(int mbToAdd, Map<String, List<PromotionUnit>> promoUnitMap, int usedMbToAdd) {
        this.mbToAdd = mbToAdd;
        this.promoUnitMap = promoUnitMap;
        this.usedMbToAdd = usedMbToAdd;
    }
}
