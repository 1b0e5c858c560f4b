/*
 * Request and response bodies for adding data balance to the user's cloud wallet. The request
 * carries how the added data splits across promotions and gift codes, the MB amounts, an audit
 * token and device identifiers. The response returns an audit token together with the current pack
 * size and balance.
 */
package com.selrevo.gigato.network.model;

import java.util.List;
import java.util.Map;

public class AddBalanceToCloud {

    public static class Request {
        public final String userId;
        /**
         * Keys map to lists of PromotionUnit; the constructor stores the map and lists as passed,
         * without copying them.
         */
        public final Map<String, List<PromotionUnit>> dataWalletPromotionDistribution;
        public final List<String> dataWalletGiftCodeDistribution;
        public final String auditToken;
        public final Integer dataToAddInMB;
        public final Integer usedDataToAddInMB;
        public final Integer appVersion;
        public final String androidId;
        public final String imei;

        /**
         * The argument order differs from the field order: appVersion comes fourth, between the
         * gift-code list and auditToken, so positional calls must follow this signature.
         */
        public Request(String userId, Map<String, List<PromotionUnit>> dataWalletPromotionDistribution, List<String> dataWalletGiftCodeDistribution, Integer appVersion, String auditToken, Integer dataToAddInMB, Integer usedDataToAddInMB, String androidId, String imei) {
            this.appVersion = appVersion;
            this.userId = userId;
            this.dataWalletPromotionDistribution = dataWalletPromotionDistribution;
            this.dataWalletGiftCodeDistribution = dataWalletGiftCodeDistribution;
            this.auditToken = auditToken;
            this.dataToAddInMB = dataToAddInMB;
            this.usedDataToAddInMB = usedDataToAddInMB;
            this.androidId = androidId;
            this.imei = imei;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class Response {
        public final String auditToken;
        // NOTE: This is the size of the DATA pack that the user currently has
        public final Integer dataPackSize;
        // NOTE: This is the TOTAL BALANCE that the user currently has
        public final Integer dataWalletBalance;

        public Response(String auditToken, Integer dataPackSize, Integer dataWalletBalance) {
            this.auditToken = auditToken;
            this.dataPackSize = dataPackSize;
            this.dataWalletBalance = dataWalletBalance;
        }

        /**
         * All three fields must be present; a balance or pack size of zero still counts as valid.
         */
        public boolean isValid() {
            return auditToken != null && dataPackSize != null && dataWalletBalance != null;
        }
    }
}
