/*
 * Holds only a request that pairs a user id with a gcmId value, both stored as given.
 */
package com.selrevo.gigato.network.model;

public class RefreshGcmToken {
    public static class Request {
        public final String userId;
        public final String gcmId;

        public Request(String userId, String gcmId) {
            this.userId = userId;
            this.gcmId = gcmId;
        }
    }
}
