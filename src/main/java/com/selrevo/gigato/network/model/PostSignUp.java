/*
 * Holds the sign-up request and the reply to it as two immutable nested types with public final
 * fields. The reply can check its required fields and print itself as JSON through the
 * application's shared Gson instance.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.market.GigatoApplication;

import java.util.List;

public class PostSignUp {
    /**
     * Stores each argument as given, with no copying, so later changes to the caller's emailList
     * or allInstalledApps lists show through in this request.
     */
    public static class Request {
        public final String userId;
        public final Integer operatorCode;
        public final Integer circleCode;
        public final String gcmId;
        public final List<String> emailList;
        public final String androidId;
        public final String imei;
        public final Integer version;
        public final String verificationCode;
        public final List<String> allInstalledApps;

        public Request(String userId, Integer operatorCode, Integer circleCode, String gcmId, List<String> emailList, String androidId, String imei, Integer version, String verificationCode, List<String> allInstalledApps) {
            this.userId = userId;
            this.operatorCode = operatorCode;
            this.circleCode = circleCode;
            this.gcmId = gcmId;
            this.emailList = emailList;
            this.androidId = androidId;
            this.imei = imei;
            this.version = version;
            this.verificationCode = verificationCode;
            this.allInstalledApps = allInstalledApps;
        }
    }

    public static class Response {
        public final Boolean signUpSuccessful;
        public final Boolean verificationSuccessful;
        public final Boolean returningUser;
        public final Integer dataPackSize;
        public final Integer minimumAcceptableVersion;
        public final String rechargeToken;
        public final String auditToken;
        public final Integer dataWalletBalance;
        public final Boolean signupReferralCodeWasRedeemed;
        public final String signupReferralCodeCongratulationsDisplayText;

        /**
         * Arguments run signUpSuccessful, returningUser, verificationSuccessful, which is not the
         * field order. Because both flags are Boolean, a caller who passes the second and third
         * flags in field order swaps them without any error.
         */
        public Response(Boolean signUpSuccessful, Boolean returningUser, Boolean verificationSuccessful, Integer dataPackSize, Integer minimumAcceptableVersion, String rechargeToken, String auditToken, Integer dataWalletBalance, Boolean signupReferralCodeWasRedeemed, String signupReferralCodeCongratulationsDisplayText) {
            this.signUpSuccessful = signUpSuccessful;
            this.verificationSuccessful = verificationSuccessful;
            this.returningUser = returningUser;
            this.dataPackSize = dataPackSize;
            this.minimumAcceptableVersion = minimumAcceptableVersion;
            this.rechargeToken = rechargeToken;
            this.auditToken = auditToken;
            this.dataWalletBalance = dataWalletBalance;
            this.signupReferralCodeWasRedeemed = signupReferralCodeWasRedeemed;
            this.signupReferralCodeCongratulationsDisplayText = signupReferralCodeCongratulationsDisplayText;
        }

        /**
         * True only when the eight core fields are non-null. The two referral fields are left out,
         * so a response with no referral data still counts as valid, and code that reads those two
         * fields must expect null.
         */
        public boolean isValid() {
            return signUpSuccessful != null && verificationSuccessful != null && returningUser != null && dataPackSize != null && minimumAcceptableVersion != null && rechargeToken != null && auditToken != null && dataWalletBalance != null;
        }

        @Override
        public String toString() {
            // Serializes this object with the Gson instance held on GigatoApplication, so the
            // printed form lists the fields as JSON.
            return GigatoApplication.gson.toJson(this);
        }
    }
}
