/*
 * Response wrapper for the wallet balance; the Request has no fields.
 */
package com.selrevo.gigato.network.model;

public class GetWalletBalance {
    @SuppressWarnings("UnusedDeclaration")
	public static class Request {}

    public static class Response {
        public final Integer currentBalance;

        public Response(Integer currentBalance) {
            this.currentBalance = currentBalance;
        }

        /**
         * Zero passes and negative values such as -1 fail.
         */
        public boolean isValid() {
            return currentBalance != null && currentBalance >= 0;
        }
    }
}
