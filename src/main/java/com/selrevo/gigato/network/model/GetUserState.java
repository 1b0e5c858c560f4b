/*
 * Response body for a user state lookup, holding promotion unit states, a recharge token, an audit
 * token and the wallet balance; the Request has no fields.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.util.Utils;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class GetUserState {
    @SuppressWarnings("UnusedDeclaration")
	public static class Request {}

    public static class Response {
        public final String auditToken;

        /**
         * Gson reads and writes this list under the JSON key userState rather than under the field
         * name.
         */
        @SerializedName("userState")
        public final List<PromotionUnitState> promotionUnitStateAsList;

        public final String rechargeToken;

        public final Integer dataWalletBalance;

        public Response(List<PromotionUnitState> promotionUnitStateAsList, String rechargeToken, String auditToken, Integer dataWalletBalance) {
            this.promotionUnitStateAsList = promotionUnitStateAsList;
            this.rechargeToken = rechargeToken;
            this.auditToken = auditToken;
            this.dataWalletBalance = dataWalletBalance;
        }

        /**
         * All four parts are required, and the state list is rejected when
         * Utils.isCollectionNullOrEmpty reports it.
         */
        public boolean isValid() {
            return !Utils.isCollectionNullOrEmpty(promotionUnitStateAsList) && this.rechargeToken != null && this.auditToken != null && this.dataWalletBalance != null;
        }
    }
}
