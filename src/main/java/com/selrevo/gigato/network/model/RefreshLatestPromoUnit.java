/*
 * Requests the latest promotion unit for a package, sending an ID value, the package name and a
 * gamgee value. It reads back a status code, a retry delay and a PromotionUnitState. The response
 * checks itself through that nested state and maps its status code to a short text label.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.model.ID;

public class RefreshLatestPromoUnit {
    public static class Request {
        public final ID identitas;
        public final String packageName;
        public final String gamgee;

        public Request(ID identitas, String packageName, String gamgee) {
            this.packageName = packageName;
            this.identitas = identitas;
            this.gamgee = gamgee;
        }
    }

    public static class Response {
        public static final int STATUS_CODE_UNKNOWN = 0;
        public static final int STATUS_CODE_NEW = 1;
        public static final int STATUS_CODE_IN_PROGRESS = 2;
        public static final int STATUS_CODE_WAIT = 3;
        public static final int STATUS_CODE_EXHAUSTED = 4;
        public static final int STATUS_CODE_ERROR = 5;
        public static final int STATUS_CODE_INAUTHENTIC_APK = 6;
        public final PromotionUnitState latestPromotionUnit;
        public final Long timeTilNextRetryInMillis;
        public final Integer statusCode;

        public Response(Integer statusCode, Long timeTilNextRetryInMillis, PromotionUnitState latestPromotionUnit) {
            this.latestPromotionUnit = latestPromotionUnit;
            this.timeTilNextRetryInMillis = timeTilNextRetryInMillis;
            this.statusCode = statusCode;
        }

        /**
         * Also requires the nested state to pass its own full check. timeTilNextRetryInMillis is
         * not checked and may be null.
         */
        public boolean isValid() {
            return statusCode != null && latestPromotionUnit != null && latestPromotionUnit.isValid();
        }

        public String getEventLabel() {
            String eventLabel;
            // Switching on the Integer unboxes it, so a null statusCode throws
            // NullPointerException. Any value outside 0 to 6 returns "Default"; for example, 3
            // returns "Wait".
            switch (statusCode) {
                case STATUS_CODE_UNKNOWN:
                    eventLabel = "Unknown";
                    break;
                case STATUS_CODE_NEW:
                    eventLabel = "New";
                    break;
                case STATUS_CODE_IN_PROGRESS:
                    eventLabel = "In Progress";
                    break;
                case STATUS_CODE_WAIT:
                    eventLabel = "Wait";
                    break;
                case STATUS_CODE_EXHAUSTED:
                    eventLabel = "Exhausted";
                    break;
                case STATUS_CODE_ERROR:
                    eventLabel = "Error";
                    break;
                case STATUS_CODE_INAUTHENTIC_APK:
                    eventLabel = "Inauthentic";
                    break;
                default:
                    eventLabel = "Default";
                    break;
            }
            return eventLabel;
        }
    }
}
