/*
 * Holds per-user settings sent by the server: a data report threshold, recharge notification
 * texts, feedback options, and referral and sharing texts. Fields are final and filled by the
 * constructor or by Gson. StoredValues keeps one instance as encrypted JSON and falls back to a
 * default whose threshold is 10. Request wraps the ID sent to ask for it.
 */
package com.selrevo.gigato.network.model;

import com.selrevo.gigato.model.ID;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

public class UserConfig {

    public final Integer dataReportThreshold;
    public final String rechargeSuccessNotificationTitle;
    public final String rechargeSuccessNotificationBody;
    public final String rechargeFailureNotificationTitle;
    public final String rechargeFailureNotificationBody;
    /**
     * Maps option names to on or off flags; may be null, as in the default built by StoredValues.
     */
    public final Map<String, Boolean> feedbackOptions;
    /**
     * Gson reads and writes this field under the JSON name referralCodeActive rather than the
     * field's own name.
     */
    @SerializedName("referralCodeActive")
    public final boolean isReferralCodeActive;
    public final String sharePageDisplayText;
    public final String redeemPageDisplayText;
    public final String shareUrlPrefix;
    public final String shareReferralCode;
    public final String prepopulatedMessageForSharing;

    public UserConfig(Integer dataReportThreshold, String rechargeSuccessNotificationTitle,
                      String rechargeSuccessNotificationBody, String rechargeFailureNotificationTitle,
                      String rechargeFailureNotificationBody, Map<String, Boolean> feedbackOptions,
                      boolean isReferralCodeActive, String sharePageDisplayText, String redeemPageDisplayText,
                      String shareUrlPrefix, String shareReferralCode, String prepopulatedMessageForSharing) {
        this.dataReportThreshold = dataReportThreshold;
        this.rechargeSuccessNotificationTitle = rechargeSuccessNotificationTitle;
        this.rechargeSuccessNotificationBody = rechargeSuccessNotificationBody;
        this.rechargeFailureNotificationTitle = rechargeFailureNotificationTitle;
        this.rechargeFailureNotificationBody = rechargeFailureNotificationBody;
        this.feedbackOptions = feedbackOptions;
        this.isReferralCodeActive = isReferralCodeActive;
        this.sharePageDisplayText = sharePageDisplayText;
        this.redeemPageDisplayText = redeemPageDisplayText;
        this.shareUrlPrefix = shareUrlPrefix;
        this.shareReferralCode = shareReferralCode;
        this.prepopulatedMessageForSharing = prepopulatedMessageForSharing;
    }

    /**
     * Only dataReportThreshold is checked, so a parsed config missing that number is invalid even
     * if its other fields are set.
     */
    public boolean isValid() {
        return dataReportThreshold != null;
    }

    public static class Request {

        public final ID identitas;

        public Request(ID identitas) {
            this.identitas = identitas;
        }
    }

}
