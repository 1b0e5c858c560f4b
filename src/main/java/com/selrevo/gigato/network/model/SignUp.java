/*
 * Sends a phone number, app version, preferred email and referral code, and expects back only a
 * user id.
 */
package com.selrevo.gigato.network.model;

public class SignUp {
    public static class Request {
        public final String phoneNumber;
        public final Integer version;
        public final String preferredEmail;
        public final String signupReferralCode;

        public Request(String phoneNumber, Integer version, String preferredEmail, String signupReferralCode) {
            this.phoneNumber = phoneNumber;
            this.version = version;
            this.preferredEmail = preferredEmail;
            this.signupReferralCode = signupReferralCode;
        }
    }

    public static class Response {
        public final String userId;

        public Response(String userId) {
            this.userId = userId;
        }

        /**
         * Validity rests only on userId being non-null, so an empty string still counts as valid.
         */
        public boolean isValid() {
            return userId != null;
        }
    }
}
