/*
 * Request and response bodies for the daily bonus check. The request sends user and device
 * identifiers, the app version and an audit token. The response returns the bonus day state, a
 * rewards array, the balance and an audit token.
 */
package com.selrevo.gigato.network.model;

public class GetDailyBonusStatus {
    public static class Request {
        public final String androidId;
        public final String userId;
        public final String imei;
        public final Integer appVersion;
        public final String auditToken;

        /**
         * userId comes first in the arguments but androidId comes first among the fields, so
         * callers must follow this argument order.
         */
        public Request(String userId, String androidId, String imei, Integer appVersion, String auditToken) {
            this.androidId = androidId;
            this.userId = userId;
            this.imei = imei;
            this.appVersion = appVersion;
            this.auditToken = auditToken;
        }
    }

    public static class Response {
        public final Long completedTimestamp;
        /**
         * currentDay and isNewDay are not final, unlike the other fields, so code holding a
         * Response can change them.
         */
        public Integer currentDay;
        public Boolean isNewDay;
        public final Long timeTillNextDay;
        public final Integer dataWalletBalance;
        public final Integer rewards[];
        public final String auditToken;

        public Response(Long completedTimestamp, Integer currentDay, Boolean isNewDay, Long timeTillNextDay, Integer dataWalletBalance, Integer rewards[], String auditToken) {
            this.completedTimestamp = completedTimestamp;
            this.currentDay = currentDay;
            this.isNewDay = isNewDay;
            this.timeTillNextDay = timeTillNextDay;
            this.dataWalletBalance = dataWalletBalance;
            this.rewards = rewards;
            this.auditToken = auditToken;
        }

        public boolean isValid() {
            // Each null check comes before its comparison, so currentDay is unboxed only when
            // present. For example, a currentDay of 0 or an empty rewards array makes this false,
            // and auditToken is not part of the check.
            return this.completedTimestamp != null && this.currentDay != null && this.isNewDay != null && this.currentDay > 0 && this.timeTillNextDay != null && dataWalletBalance != null && rewards != null && rewards.length > 0;
        }
    }
}
