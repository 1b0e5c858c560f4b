/*
 * Request and response bodies for looking up a user id from a phone number, an app signature and a
 * version code.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.util.Utils;

public class FetchUserId {

    /**
     * These fields are package-private and not final, unlike most request types in this package.
     */
    public static class Request {
        String phoneNumber;
        String appSignature;
        int appVersionCode;

        @SuppressWarnings("UnusedDeclaration")
        public Request(String phoneNumber, String appSignature, int appVersionCode) {
            this.phoneNumber = phoneNumber;
            this.appSignature = appSignature;
            this.appVersionCode = appVersionCode;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
	public static class Response {
        public final String userId;

        public Response(String userId) {
            this.userId = userId;
        }

        /**
         * Valid only when Utils.isStringNullOrEmpty returns false for userId.
         */
        public boolean isValid() {
            return !Utils.isStringNullOrEmpty(this.userId);
        }
    }
}
