/*
 * Turns incoming GCM pushes into user notifications, daily bonus notifications or a completed
 * login. A push can arrive in one of three shapes: with a "type" key, whose JSON "params"
 * GcmMessage.parse turns into typed Params; as a flat bundle keyed by EFTUE_NOTIFICATION; or as a
 * flat bundle keyed by the notification tap intent. Recharge results drop their request ID from
 * the pending list kept in GigatoApplication.sv, then post a RechargeEvent or show a notification.
 * Login verification writes user details to the same store only when its loginUuid matches the one
 * stored on this device. pushRechargeStatusNotification is also called by RechargeService when it
 * polls the server.
 */
package com.selrevo.gigato.services;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.events.LoggedInEvent;
import com.selrevo.gigato.events.RechargeEvent;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.network.model.GetDailyBonusStatus;
import com.selrevo.gigato.network.model.RequestRecharge;
import com.selrevo.gigato.network.model.UserConfig;
import com.selrevo.gigato.util.GigatoNotificationController;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.persist.StoredValues;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GigatoGcmListenerService extends GcmListenerService {
    /**
     * pushRechargeStatusNotification saves the latest non-pending recharge response under this key
     * as gson JSON.
     */
    public static final String GCM_RECHARGE_RESPONSE_SV_KEY = "GCM_RECHARGE";
    private static final String NOTIFICATION_TAP_INTENT_KEY = "notificationTapIntent";
    private static final String NOTIFICATION_TITLE_KEY = "notificationTitle";
    private static final String NOTIFICATION_BODY_KEY = "notificationBody";
    private static final String NOTIFICATION_TAP_EXTRA_TEXT_KEY = "notificationExtraText";
    private static final String EFTUE_NOTIFICATION = "eFTUEDailyBonusTapIntent";
    private static final String EFTUE_REDEEM_CODE = "redeemCode";
    private static final String EFTUE_REWARD_TYPE = "rewardType";
    private static final String EFTUE_REWARD_TYPE_BIG = "final";
    private static final String EFTUE_REWARD_TYPE_SMALL = "daily";
    private static final String EFTUE_CURRENT_DAY = "currentDay";
    private static final String EFTUE_GCM_IDENTIFIER = "uniqueIdentifierForAck";

    /**
     * The ordinals are the wire values: the numeric string under notificationTapIntent maps here
     * through fromInt, e.g. "1" gives RECHARGE_FAILURE, so reordering the constants changes what
     * server values mean.
     */
    public enum IntentAction {
        RECHARGE_SUCCESS,
        RECHARGE_FAILURE,
        INFORMATION,
        LAUNCH_MAIN,
        NO_ACTION,
        ON_GOING,
        NEW_PROMOTIONS,
        LAUNCH_DAILY_BONUS;

        /**
         * values() is cached once so fromInt does not build a new array on every call.
         */
        private static IntentAction[] values = values();

        /**
         * Out-of-range input such as -1 or 8 gives null, which onMessageReceived treats as a push
         * it does not handle.
         */
        public static IntentAction fromInt(int i) {
            return i >= 0 && i < values.length ? values[i] : null;
        }
    }

    /**
     * The ordinal is the numeric "type" string of an enveloped push: "0" is RECHARGE_STATUS and
     * "3" is LOGIN_VERIFICATION.
     */
    public enum MessageType {
        RECHARGE_STATUS,
        INFORMATION,
        EFTUE,
        LOGIN_VERIFICATION;

        private static MessageType[] values = values();

        public static MessageType fromInt(int i) {
            return i >= 0 && i < values.length ? values[i] : null;
        }
    }

    /**
     * Common base so GcmMessage can hold any payload; onMessageReceived casts it back according to
     * GcmMessage.type.
     */
    public static class Params {
    }

    public static class RechargeStatusParams extends Params {
        public RequestRecharge.Response response;

        public RechargeStatusParams(RequestRecharge.Response response) {
            this.response = response;
        }

        /**
         * The payload is deserialised with the shared gson instance. Any parse failure is caught
         * by the generic catch in GcmMessage.parse, which then drops the message.
         */
        public RechargeStatusParams(String paramsString) throws JSONException {
            this.response = GigatoApplication.gson.fromJson(paramsString, RequestRecharge.Response.class);
        }
    }

    public static class NotificationParams extends Params {
        public String notificationTitle;
        public String notificationBody;
        public String notificationExtraText;

        /**
         * The flat-bundle form gives null for a missing key, and pushGenericNotification replaces
         * a null title or body with the default text.
         */
        public NotificationParams(Bundle data) {
            notificationTitle = data.getString(NOTIFICATION_TITLE_KEY);
            notificationBody = data.getString(NOTIFICATION_BODY_KEY);
            notificationExtraText = data.getString(NOTIFICATION_TAP_EXTRA_TEXT_KEY);
        }

        /**
         * optString returns "" for a missing key rather than null, so in this JSON form a missing
         * title or body stays empty instead of taking the default text.
         */
        public NotificationParams(String paramsString) throws JSONException {
            JSONObject jsonObject = new JSONObject(paramsString);
            notificationTitle = jsonObject.optString(NOTIFICATION_TITLE_KEY);
            notificationBody = jsonObject.optString(NOTIFICATION_BODY_KEY);
            notificationExtraText = jsonObject.optString(NOTIFICATION_TAP_EXTRA_TEXT_KEY);
        }
    }

    public static class EftueParams extends Params {
        public String notificationTitle;
        public String notificationBody;
        public String gcmIdentifier;
        public REWARD_TYPE rewardType;
        public Integer currentDay;
        public String redeemCode;

        public enum REWARD_TYPE {
            BIG,
            SMALL;
        }

        /**
         * Used for flat EFTUE pushes. A missing currentDay becomes 0 and fails isValid; a
         * non-numeric one throws NumberFormatException from this constructor.
         */
        public EftueParams(Bundle data) {
            notificationTitle = data.getString(NOTIFICATION_TITLE_KEY);
            notificationBody = data.getString(NOTIFICATION_BODY_KEY);
            gcmIdentifier = data.getString(EFTUE_GCM_IDENTIFIER);
            rewardType = parseRewardType(data.getString(EFTUE_REWARD_TYPE));
            currentDay = parseCurrentDay(data.getString(EFTUE_CURRENT_DAY));
            redeemCode = data.getString(EFTUE_REDEEM_CODE);
        }

        /**
         * Used for enveloped EFTUE pushes. Exceptions from the JSON parser or from parseCurrentDay
         * propagate to GcmMessage.parse, which returns null.
         */
        public EftueParams(String paramsString) throws JSONException {
            JSONObject jsonObject = new JSONObject(paramsString);
            notificationTitle = jsonObject.optString(NOTIFICATION_TITLE_KEY);
            notificationBody = jsonObject.optString(NOTIFICATION_BODY_KEY);
            gcmIdentifier = jsonObject.optString(EFTUE_GCM_IDENTIFIER);
            rewardType = parseRewardType(jsonObject.optString(EFTUE_REWARD_TYPE));
            currentDay = parseCurrentDay(jsonObject.optString(EFTUE_CURRENT_DAY));
            redeemCode = jsonObject.optString(EFTUE_REDEEM_CODE);
        }

        /**
         * currentDay must be positive, so a day that parseCurrentDay defaulted to 0 is rejected.
         * An unrecognised reward type, which parses to null, is rejected too.
         */
        public boolean isValid() {
            return notificationTitle != null && notificationBody != null && gcmIdentifier != null
                    && rewardType != null && currentDay != null && currentDay > 0;
        }

        /**
         * Matching ignores case: "FINAL" gives BIG, "Daily" gives SMALL, and any other text,
         * including "", gives null.
         */
        public REWARD_TYPE parseRewardType(String rawString) {
            REWARD_TYPE rewardType = null;
            if (rawString == null) {
                return null;
            }
            if (rawString.equalsIgnoreCase(EFTUE_REWARD_TYPE_BIG)) {
                rewardType = REWARD_TYPE.BIG;
            } else if (rawString.equalsIgnoreCase(EFTUE_REWARD_TYPE_SMALL)) {
                rewardType = REWARD_TYPE.SMALL;
            }

            return rewardType;
        }

        /**
         * null gives 0. Any other value goes through Integer.parseInt, so "5" gives 5, while "" or
         * "abc" throws NumberFormatException.
         */
        public Integer parseCurrentDay(String rawString) {
            Integer currentDay = 0;
            if (rawString != null) {
                currentDay = Integer.parseInt(rawString);
            }
            return currentDay;
        }

        @Override
        public String toString() {
            // Serialised with the shared gson instance, so it shows every public field, including
            // the nested reward type.
            return GigatoApplication.gson.toJson(this);
        }
    }

    /**
     * Only gson fills this class, inside GcmMessage.parse. Any field absent from the JSON stays
     * null.
     */
    public static class LoginVerificationParams extends Params {
        public String userId;
        public String operator;
        public String circle;
        public String loginUuid;
        public String preferredEmail;
        public Integer dataPackSize;
        public Integer dataWalletBalance;
        public Integer minimumAcceptableVersion;

        /**
         * All eight fields are required. If any is missing, parse discards the whole login
         * verification push.
         */
        public boolean isValid() {
            return userId != null && operator != null && circle != null && preferredEmail != null && loginUuid != null
                    && dataPackSize != null && minimumAcceptableVersion != null && dataWalletBalance != null;
        }
    }

    /**
     * A parsed enveloped push: type comes from "type", id from "id", and params has the Params
     * subclass that matches type.
     */
    public static class GcmMessage {
        public MessageType type;
        public String id;
        public Params params;

        public GcmMessage(MessageType type, String id, Params params) {
            this.type = type;
            this.id = id;
            this.params = params;
        }

        /**
         * Returns null when type is missing, non-numeric or out of range, when "params" is absent,
         * when the payload fails to parse, or when the EFTUE or LOGIN_VERIFICATION payload fails
         * isValid. Recharge payloads are validated later, in onMessageReceived.
         */
        public static GcmMessage parse(Bundle data) {
            GcmMessage gcmMessage = null;
            MessageType tmpMessageType;

            try {
                // A missing "type" passes null to Integer.parseInt, which throws
                // NumberFormatException, so the catch returns null.
                int messageTypeId = Integer.parseInt(data.getString("type"));
                tmpMessageType = MessageType.fromInt(messageTypeId);
                if (tmpMessageType == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

            String messageId = data.getString("id");

            String paramsString = data.getString("params");
            if (paramsString == null) {
                gcmMessage = null;
            } else if (tmpMessageType == MessageType.RECHARGE_STATUS) {
                RechargeStatusParams params;
                try {
                    params = new RechargeStatusParams(paramsString);
                } catch (Exception e) {
                    return null;
                }
                gcmMessage = new GcmMessage(MessageType.RECHARGE_STATUS, messageId, params);
            } else if (tmpMessageType == MessageType.INFORMATION) {
                NotificationParams params;
                try {
                    params = new NotificationParams(paramsString);
                } catch (Exception e) {
                    return null;
                }
                gcmMessage = new GcmMessage(MessageType.INFORMATION, messageId, params);
            } else if (tmpMessageType == MessageType.EFTUE) {
                EftueParams params;
                try {
                    params = new EftueParams(paramsString);
                } catch (Exception e) {
                    return null;
                }
                if (params.isValid()) {
                    gcmMessage = new GcmMessage(MessageType.EFTUE, messageId, params);
                } else {
                    gcmMessage = null;
                }
            } else if (tmpMessageType == MessageType.LOGIN_VERIFICATION) {
                LoginVerificationParams params;
                try {
                    // Unlike the other types, this one is mapped straight onto public fields by
                    // gson instead of going through a Params constructor.
                    params = GigatoApplication.gson.fromJson(paramsString, LoginVerificationParams.class);
                } catch (Exception e) {
                    return null;
                }
                if (params.isValid()) {
                    gcmMessage = new GcmMessage(MessageType.LOGIN_VERIFICATION, messageId, params);
                } else {
                    gcmMessage = null;
                }
            }

            return gcmMessage;
        }
    }

    // instance methods
    @Override
    public void onMessageReceived(String from, Bundle data) {
        boolean shouldSaveEvent = true;

        // The "type" envelope is checked first, so it wins when a bundle also carries the EFTUE or
        // tap-intent keys.
        if (data.containsKey("type")) {
            GcmMessage gcmMessage = GcmMessage.parse(data);
            if (gcmMessage != null) {
                if (gcmMessage.type == MessageType.RECHARGE_STATUS) {
                    RechargeStatusParams rechargeStatusParams;
                    try {
                        rechargeStatusParams = (RechargeStatusParams) gcmMessage.params;
                    } catch (ClassCastException e) {
                        return;
                    }

                    // A PENDING result is ignored, so its ID stays in the stored list for
                    // RechargeService to poll. Only a final, valid status removes the ID and
                    // notifies.
                    if (rechargeStatusParams != null && rechargeStatusParams.response != null &&
                            rechargeStatusParams.response.isValid() &&
                            rechargeStatusParams.response.statusCode != RequestRecharge.Response.STATUS_CODE_PENDING) {
                        // Read-modify-write of the stored pending-recharge list, which
                        // RechargeService also reads and rewrites.
                        List<String> listOfRechargeIDs = GigatoApplication.sv.getRechargeRequests();

                        if (listOfRechargeIDs != null && listOfRechargeIDs.contains(rechargeStatusParams.response.rechargeRequestId)) {
                            listOfRechargeIDs.remove(rechargeStatusParams.response.rechargeRequestId);

                            GigatoApplication.sv.setRechargeRequests(listOfRechargeIDs);
                        }

                        pushRechargeStatusNotification(GigatoApplication.context, rechargeStatusParams);
                    } else {
                        shouldSaveEvent = false;
                    }
                } else if (gcmMessage.type == MessageType.INFORMATION) {
                    NotificationParams notificationParams;
                    try {
                        notificationParams = (NotificationParams) gcmMessage.params;
                    } catch (ClassCastException e) {
                        return;
                    }

                    pushGenericNotification(GigatoApplication.context, IntentAction.INFORMATION, notificationParams);
                } else if (gcmMessage.type == MessageType.EFTUE) {
                    EftueParams eftueParams;
                    try {
                        eftueParams = (EftueParams) gcmMessage.params;
                    } catch (ClassCastException e) {
                        return;
                    }

                    // If no daily bonus state has been stored, getString returns null and gson's
                    // fromJson(null) yields null, which the check below treats as "no known day".
                    GetDailyBonusStatus.Response response = GigatoApplication.gson
                            .fromJson(GigatoApplication.sv.getString(StoredValues.KEY_DAILY_BONUS_STATE, null),
                                    GetDailyBonusStatus.Response.class);
                    // Notifies only for a later day than the last stored state: with a stored day
                    // of 3, a push for day 3 is skipped and one for day 4 is shown.
                    if (eftueParams.isValid() && (response == null || eftueParams.currentDay > response.currentDay)) {
                        pushDailyBonusNotification(GigatoApplication.context, eftueParams);
                    } else {
                        shouldSaveEvent = false;
                    }
                } else if (gcmMessage.type == MessageType.LOGIN_VERIFICATION) {
                    LoginVerificationParams loginVerificationParams;
                    try {
                        loginVerificationParams = (LoginVerificationParams) gcmMessage.params;
                        if (loginVerificationParams == null) {
                            return;
                        }
                    } catch (ClassCastException e) {
                        return;
                    }

                    // The loginUuid must equal the one stored encrypted on this device, so a
                    // verification sent for a different login attempt is ignored.
                    if (loginVerificationParams.isValid() && loginVerificationParams.loginUuid
                            .equals(GigatoApplication.sv
                                    .getEncryptedString(StoredValues.KEY_LOGIN_UUID, null))) {
                        // store all the user details
                        GigatoApplication.sv.setUserId(loginVerificationParams.userId);
                        GigatoApplication.sv.setOperatorName(loginVerificationParams.operator);
                        GigatoApplication.sv.setCircleName(loginVerificationParams.circle);
                        GigatoApplication.sv.setDataPackSize(loginVerificationParams.dataPackSize);
                        GigatoApplication.sv.setDataWalletBalance(loginVerificationParams.dataWalletBalance);
                        GigatoApplication.sv
                                .setEncryptedString(StoredValues.KEY_PREFERRED_EMAIL, loginVerificationParams.preferredEmail);
                        GigatoApplication.sv
                                .setMinimumAcceptableVersion(loginVerificationParams.minimumAcceptableVersion);
                        // Flags marking the device as enabled and signup finished are written
                        // before the token report, the event and the activity launch below, so
                        // those steps see a completed login.
                        GigatoApplication.sv.setIsDeviceDisabled(false);
                        GigatoApplication.sv.setReturningUser(true);
                        GigatoApplication.sv.setSignUpCompleted(true);
                        GigatoApplication.sv.setDataWalletUpgradeCompleted(true);
                        // Asks GigatoService to report the GCM token to the server now that a user
                        // ID is stored.
                        GigatoService.startActionReportGcmTokenToServer(GigatoApplication.context);
                        GigatoApplication.sv.setLoggingBackIn(false);

                        // Posted after every store write above, so subscribers read the new user
                        // details.
                        GigatoApplication.eventBus.post(new LoggedInEvent());

                        Utils.startActivity(GigatoApplication.context, MainActivity.class);
                    } else {
                        shouldSaveEvent = false;
                    }
                } else {
                    shouldSaveEvent = false;
                }
            } else {
                shouldSaveEvent = false;
            }
        } else if (data.containsKey(EFTUE_NOTIFICATION)) {
            // A flat EFTUE push is checked only by isValid. Unlike the enveloped form, its day is
            // not compared with the stored daily bonus state.
            EftueParams eftueParams = new EftueParams(data);
            if (eftueParams.isValid()) {
                pushDailyBonusNotification(GigatoApplication.context, eftueParams);
            } else {
                shouldSaveEvent = false;
            }
        } else if (data.containsKey(NOTIFICATION_TAP_INTENT_KEY)) {
            // The value must be the numeric ordinal of an IntentAction, e.g. "2" gives
            // INFORMATION. A non-numeric value makes Integer.parseInt throw NumberFormatException
            // here.
            IntentAction notificationTapIntent = IntentAction
                    .fromInt(Integer.parseInt(data.getString(NOTIFICATION_TAP_INTENT_KEY)));
            if (notificationTapIntent != null) {
                NotificationParams notificationParams = new NotificationParams(data);
                if (notificationParams != null) {
                    pushGenericNotification(GigatoApplication.context, notificationTapIntent, notificationParams);
                } else {
                    shouldSaveEvent = false;
                }
            } else {
                shouldSaveEvent = false;
            }
        } else {
            shouldSaveEvent = false;
        }
    }

    /**
     * Actions with no case keep "Default Title". INFORMATION falls through to default, which only
     * breaks, so it keeps its own title.
     */
    private static String getDefaultNotificationTitle(IntentAction intentAction) {
        String title = "Default Title";
        switch (intentAction) {
            case RECHARGE_SUCCESS:
                title = "Congratulations!";
                break;
            case RECHARGE_FAILURE:
                title = "Uh oh!";
                break;
            case INFORMATION:
                title = "Information Title";
            default:
                break;
        }

        return title;
    }

    /**
     * statusCode matters only for RECHARGE_FAILURE, where it picks one of three messages. The
     * success text includes the data pack size read from the store at call time.
     */
    private static String getDefaultNotificationBody(IntentAction intentAction, int statusCode) {
        String body = "Default Body";
        switch (intentAction) {
            case RECHARGE_SUCCESS:
                body = "You have just earned " + GigatoApplication.sv.getDataPackSize() + ".\n The DataPack has been delivered";
                break;
            case RECHARGE_FAILURE:
                if (statusCode == RequestRecharge.Response.STATUS_CODE_FAILED_INVALID_OPERATOR_OR_CIRCLE) {
                    body = "Invalid operator or circle\nPlease update your contact information.";
                } else if (statusCode == RequestRecharge.Response.STATUS_CODE_FAILED_DAILY_LIMIT_EXCEEDED) {
                    body = "You have requested too many recharges.\nTry again in 24 Hours.";
                } else {
                    body = "We're aware of the problem\nand we're working on it.";
                }
                break;
            case INFORMATION:
                body = "Information Body";
            default:
                break;
        }

        return body;
    }

    /**
     * A statusCode of SUCCESS maps to RECHARGE_SUCCESS and every other code to RECHARGE_FAILURE.
     * Server-configured text from UserConfig is preferred, and a null or empty value falls back to
     * the defaults.
     */
    public static void pushRechargeStatusNotification(Context context, RechargeStatusParams params) {
        IntentAction intentAction;
        if (params.response.statusCode == RequestRecharge.Response.STATUS_CODE_SUCCESS) {
            intentAction = IntentAction.RECHARGE_SUCCESS;
        } else {
            intentAction = IntentAction.RECHARGE_FAILURE;
        }

        UserConfig userConfig = GigatoApplication.sv.getUserConfig();
        String title = null, body = null;
        if (intentAction == IntentAction.RECHARGE_SUCCESS) {
            title = userConfig.rechargeSuccessNotificationTitle;
            body = userConfig.rechargeSuccessNotificationBody;
        } else if (intentAction == IntentAction.RECHARGE_FAILURE) {
            title = userConfig.rechargeFailureNotificationTitle;
            body = userConfig.rechargeFailureNotificationBody;
        }
        String notificationTitle =
                Utils.isStringNullOrEmpty(title) ? getDefaultNotificationTitle(intentAction) : title;
        String notificationBody =
                Utils.isStringNullOrEmpty(body) ? getDefaultNotificationBody(intentAction, params.response.statusCode)
                        : body;

        // The response is saved before the branch below, so it is stored whether an event is
        // posted or a notification is shown.
        GigatoApplication.sv
                .setString(GCM_RECHARGE_RESPONSE_SV_KEY, GigatoApplication.gson.toJson(params.response));

        // While the main activity is active, no system notification is shown; only a RechargeEvent
        // is posted on the event bus.
        if (GigatoApplication.isMainActivityActive) {
            GigatoApplication.eventBus.post(new RechargeEvent());
        } else {
            GigatoNotificationController
                    .pushGenericNotification(context, notificationTitle, notificationBody, intentAction, intentAction,
                            null);
        }
    }

    /**
     * Only a null title or body is replaced with the default; an empty string is shown as it is.
     * The default body gets statusCode 0, which only RECHARGE_FAILURE would read.
     */
    public static void pushGenericNotification(Context context, IntentAction intentAction, NotificationParams params) {
        String title = params.notificationTitle;
        String notificationTitle = title == null ? getDefaultNotificationTitle(intentAction) : title;

        String body = params.notificationBody;
        String notificationBody = body == null ? getDefaultNotificationBody(intentAction, 0) : body;

        GigatoNotificationController
                .pushGenericNotification(context, notificationTitle, notificationBody, intentAction, intentAction,
                        params.notificationExtraText);
    }

    /**
     * Builds nothing itself; it hands the validated params straight to
     * GigatoNotificationController.
     */
    private static void pushDailyBonusNotification(Context context, EftueParams params) {
        GigatoNotificationController.pushDailyBonusNotification(context, params);
    }
}
