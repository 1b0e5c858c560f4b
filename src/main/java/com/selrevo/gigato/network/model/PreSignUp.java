/*
 * Models the exchange made before sign-up. The request sends emails, app version, phone number and
 * a brandybuck value. The response returns operator and circle tables keyed by string, an
 * operator-to-circles mapping, referral code details and a sign-up status code.
 */
package com.selrevo.gigato.network.model;

import java.util.List;
import java.util.Map;

public class PreSignUp {
    public static class Request {
        public final List<String> emails;
        public final Integer version;
        public final String phoneNumber;
        public final String brandybuck;

        public Request(List<String> emails, Integer version, String phoneNumber, String brandybuck) {
            this.emails = emails;
            this.version = version;
            this.phoneNumber = phoneNumber;
            this.brandybuck = brandybuck;
        }
    }

    public static class Response {
        /**
         * These are the named values for isSignupAllowedStatusCode, numbered 0 to 3. errorMessage
         * is not part of the validity check, so it can be null whatever the code is.
         */
        public static final int STATUS_CODE_SUCCESS = 0;
        public static final int STATUS_CODE_SIGNUP_NOT_ALLOWED = 1;
        public static final int STATUS_CODE_DEPRECATED_VERSION = 2;
        public static final int STATUS_CODE_INAUTHENTIC = 3;
        public final Map<String, Integer> operators;
        public final Map<String, Integer> circles;
        public final Map<Integer, List<Integer>> operatorCircleMapping;
        public final String signupReferralCode;
        public final Boolean isReferralCodeActive;
        public final Integer isSignupAllowedStatusCode;
        public final String errorMessage;

        public Response(Map<String, Integer> operators, Map<String, Integer> circles, Map<Integer, List<Integer>> operatorCircleMapping, String signupReferralCode, Boolean isReferralCodeActive, Integer isSignupAllowedStatusCode, String errorMessage) {
            this.operators = operators;
            this.circles = circles;
            this.operatorCircleMapping = operatorCircleMapping;
            this.signupReferralCode = signupReferralCode;
            this.isReferralCodeActive = isReferralCodeActive;
            this.isSignupAllowedStatusCode = isSignupAllowedStatusCode;
            this.errorMessage = errorMessage;
        }

        /**
         * Requires all three maps to be non-null and non-empty, and requires the referral flag and
         * status code to be non-null. signupReferralCode and errorMessage may still be null. For
         * example, an empty operators map makes the response invalid even when every other field
         * is set.
         */
        public boolean isValid() {
            return operators != null && operators.size() > 0 && circles != null && circles.size() > 0 && operatorCircleMapping != null && operatorCircleMapping.size() > 0 && isReferralCodeActive != null && isSignupAllowedStatusCode != null;
        }
    }
}
