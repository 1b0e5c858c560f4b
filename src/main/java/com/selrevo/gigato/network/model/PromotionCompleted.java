/*
 * Defines the request that reports a finished promotion unit, carrying the user id, unit id, app
 * version and device identifiers.
 */
package com.selrevo.gigato.network.model;

public class PromotionCompleted {
    public static class Request {
        public final String userId;
        public final String promotionUnitId;
        public final Integer version;
        public final String androidId;
        public final String imei;

        public Request(String userId, String promotionUnitId, Integer version, String androidId, String imei) {
            this.userId = userId;
            this.promotionUnitId = promotionUnitId;
            this.version = version;
            this.androidId = androidId;
            this.imei = imei;
        }
    }

    /**
     * Has no fields, so nothing can be read from a reply of this type.
     */
    public static class Response {
    }

}
