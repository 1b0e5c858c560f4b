/*
 * Request carries a user's id, operator and circle codes and preferred email for a profile update;
 * the boxed Integer codes may be null, and Response has no fields.
 */
package com.selrevo.gigato.network.model;

public class UpdateProfileInformation {

    public static class Request {

        public final String userId;
        public final Integer operatorCode;
        public final Integer circleCode;
        public final String preferredEmail;

        public Request(String userId, Integer operatorCode, Integer circleCode, String preferredEmail) {
            this.userId = userId;
            this.operatorCode = operatorCode;
            this.circleCode = circleCode;
            this.preferredEmail = preferredEmail;
        }
    }

    public static class Response {
    }
}
