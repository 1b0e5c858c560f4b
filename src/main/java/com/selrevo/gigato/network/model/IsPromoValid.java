/*
 * Request body asking whether a promotion id is valid for a user id; ServerCall reads the answer
 * as a Boolean.
 */
package com.selrevo.gigato.network.model;

public class IsPromoValid {
    public static class Request {
        public final String userId;
        public final String promotionId;
        public Request(String userId, String promotionId) {
            this.userId = userId;
            this.promotionId = promotionId;
        }
    }
}
