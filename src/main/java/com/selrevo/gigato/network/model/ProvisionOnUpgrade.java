/*
 * Carries the provisioning exchange made on upgrade. The request sends promotion units grouped by
 * key, a list of gift codes, an amount in megabytes, a preferred email and device identifiers. The
 * response returns an audit token, a data pack size and a wallet balance.
 */
package com.selrevo.gigato.network.model;

import java.util.List;
import java.util.Map;

public class ProvisionOnUpgrade {

    public static class Request {
        public final String userId;
        /**
         * Has the same keyed shape that PromoDistributionMap holds and that
         * PromotionUnit.createMap produces.
         */
        public final Map<String, List<PromotionUnit>> dataWalletPromotionDistribution;
        public final List<String> dataWalletGiftCodeDistribution;
        public final Integer appVersion;
        public final Integer dataToAddInMB;
        public final String androidId;
        public final String imei;
        public final String preferredEmail;

        public Request(String userId, Map<String, List<PromotionUnit>> dataWalletPromotionDistribution, List<String> dataWalletGiftCodeDistribution, Integer appVersion, Integer dataToAddInMB, String androidId, String imei, String preferredEmail) {
            this.userId = userId;
            this.dataWalletPromotionDistribution = dataWalletPromotionDistribution;
            this.dataWalletGiftCodeDistribution = dataWalletGiftCodeDistribution;
            this.appVersion = appVersion;
            this.dataToAddInMB = dataToAddInMB;
            this.androidId = androidId;
            this.imei = imei;
            this.preferredEmail = preferredEmail;
        }
    }

    public static class Response {
        public final String auditToken;
        public final Integer dataPackSize;
        public final Integer dataWalletBalance;

        public Response(String auditToken, Integer dataPackSize, Integer dataWalletBalance, Integer clientAppUpgradeCode) {
            this.auditToken = auditToken;
            this.dataPackSize = dataPackSize;
            this.dataWalletBalance = dataWalletBalance;
        }

        /**
         * Checks only for null, so a zero balance or pack size still passes.
         */
        public boolean isValid() {
            return auditToken != null && dataPackSize != null && dataWalletBalance != null;
        }
    }
}
