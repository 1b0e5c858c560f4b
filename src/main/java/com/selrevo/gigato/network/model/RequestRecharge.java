/*
 * Asks for a recharge using a recharge token and a data pack size, along with user and device
 * identifiers. It reads back the token, a status code, a message and a request id.
 */
package com.selrevo.gigato.network.model;

public class RequestRecharge {
    public static class Request {
        public final String userId;
        public final String rechargeToken;
        public final Integer appVersion;
        public final Integer rechargeDataPackSize;
        public final String androidId;
        public final String imei;

        public Request(String userId, String rechargeToken, Integer appVersion, Integer rechargeDataPackSize, String androidId, String imei) {
            this.userId = userId;
            this.rechargeToken = rechargeToken;
            this.appVersion = appVersion;
            this.rechargeDataPackSize = rechargeDataPackSize;
            this.androidId = androidId;
            this.imei = imei;
        }
    }

    public static class Response {
        /**
         * The named codes are not contiguous: only 0, 1, 3, 6, 8 and 9 have constants, so a value
         * such as 2 has no name in this type.
         */
        public static final int STATUS_CODE_SUCCESS = 0;
        public static final int STATUS_CODE_FAILED_GENERIC = 1;
        public static final int STATUS_CODE_IN_PROGRESS = 3;
        public static final int STATUS_CODE_FAILED_DAILY_LIMIT_EXCEEDED = 6;
        public static final int STATUS_CODE_PENDING = 8;
        public static final int STATUS_CODE_FAILED_INVALID_OPERATOR_OR_CIRCLE = 9;
        public final String rechargeToken;
        public final Integer statusCode; //refer STATUS_CODE_* constants
        public final String statusMessage;
        public final String rechargeRequestId;

        public Response(String rechargeToken, Integer statusCode, String statusMessage, String rechargeRequestId) {
            this.rechargeToken = rechargeToken;
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
            this.rechargeRequestId = rechargeRequestId;
        }

        public boolean isValid() {
            // All four fields must be non-null, so even a failed recharge counts as valid only
            // when it carries a token, a message and a request id.
            return rechargeToken != null && statusCode != null && statusMessage != null && rechargeRequestId != null;
        }
    }
}
