/*
 * Sends a code to redeem together with an ID value, and reads back a status code, a wallet balance
 * and display text.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.model.ID;

public class RedeemCode {
    public static class Request {
        public final ID identitas;
        public final String codeToRedeem;

        public Request(ID identitas, String codeToRedeem) {
            this.identitas = identitas;
            this.codeToRedeem = codeToRedeem;
        }
    }

    public static class Response {
        public final Integer statusCode;
        public final Integer dataWalletBalance;
        public final String displayText;

        public Response(Integer statusCode, Integer dataWalletBalance, String displayText) {
            this.statusCode = statusCode;
            this.dataWalletBalance = dataWalletBalance;
            this.displayText = displayText;
        }

        /**
         * Requires all three response fields to be non-null, so a reply without displayText is
         * invalid even when it has a status and a balance.
         */
        public boolean isValid() {
            return statusCode != null && dataWalletBalance != null && displayText != null;
        }
    }
}
