/*
 * Converts integer status codes from server replies into two enums, one for redeem results and one
 * for data wallet results, and reports a chosen status as an event through GoogAnal.TrackEvent.
 * Each enum has a static getStatusCode(int), which maps a number to a constant. It also has a
 * static trackOnGoogleAnalytics, which maps a constant, such as getStatusCode returns, to one of
 * the enum's label strings and sends it with a context and url. Neither enum holds mutable state.
 */
package com.selrevo.gigato.network.model;

import android.content.Context;

import com.selrevo.gigato.util.GoogAnal;

public class StatusCodes {

    /**
     * Redeem result codes run from 0 for SUCCESS to 6 for ALREADY_REDEEMED, and UNKNOWN_ERROR
     * catches every other number.
     */
    public enum RedeemStatusCode {
        SUCCESS,
        INELIGIBLE,
        DOES_NOT_EXIST,
        NOT_NEW_USER,
        CANNOT_SELF_REDEEM,
        SPECIAL_EVENT_IS_OVER,
        ALREADY_REDEEMED,
        UNKNOWN_ERROR;

        /**
         * Labels are the text sent with each tracked event; EVENT_LABEL_DEFAULT is used only for a
         * constant that has no case of its own in trackOnGoogleAnalytics.
         */
        public static final String EVENT_LABEL_SUCCESS = "Success";
        public static final String EVENT_LABEL_INELIGIBLE = "Ineligible";
        public static final String EVENT_LABEL_DOES_NOT_EXIST = "Does Not Exist";
        public static final String EVENT_LABEL_NOT_NEW_USER = "Not New User";
        public static final String EVENT_LABEL_CANNOT_SELF_REDEEM = "Cannot Self Redeem";
        public static final String EVENT_LABEL_SPECIAL_EVENT_IS_OVER = "Special Event Is Over";
        public static final String EVENT_LABEL_ALREADY_REDEEMED = "Already Redeemed";
        public static final String EVENT_LABEL_UNKNOWN_ERROR = "Unknown Error";
        public static final String EVENT_LABEL_DEFAULT = "Default";

        /**
         * The switch, not the constants' declaration order, fixes which number means which result,
         * so reordering the constants does not change decoding. Example: 4 gives
         * CANNOT_SELF_REDEEM.
         */
        public static RedeemStatusCode getStatusCode(int code) {
            RedeemStatusCode redeemStatusCode;
            switch (code) {
                case 0:
                    redeemStatusCode = SUCCESS;
                    break;
                case 1:
                    redeemStatusCode = INELIGIBLE;
                    break;
                case 2:
                    redeemStatusCode = DOES_NOT_EXIST;
                    break;
                case 3:
                    redeemStatusCode = NOT_NEW_USER;
                    break;
                case 4:
                    redeemStatusCode = CANNOT_SELF_REDEEM;
                    break;
                case 5:
                    redeemStatusCode = SPECIAL_EVENT_IS_OVER;
                    break;
                case 6:
                    redeemStatusCode = ALREADY_REDEEMED;
                    break;
                // Negative numbers, 7 and anything larger all fall here and become UNKNOWN_ERROR,
                // so this method never returns null.
                default:
                    redeemStatusCode = UNKNOWN_ERROR;
            }

            return redeemStatusCode;
        }

        /**
         * Switching on a null redeemStatusCode throws NullPointerException before anything is
         * tracked. Every current constant has its own case, so the default label is reached only
         * if a constant is added without one.
         */
        public static void trackOnGoogleAnalytics(Context context, String url, RedeemStatusCode redeemStatusCode) {

            String eventLabel;
            switch (redeemStatusCode) {
                case SUCCESS:
                    eventLabel = EVENT_LABEL_SUCCESS;
                    break;
                case INELIGIBLE:
                    eventLabel = EVENT_LABEL_INELIGIBLE;
                    break;
                case DOES_NOT_EXIST:
                    eventLabel = EVENT_LABEL_DOES_NOT_EXIST;
                    break;
                case NOT_NEW_USER:
                    eventLabel = EVENT_LABEL_NOT_NEW_USER;
                    break;
                case CANNOT_SELF_REDEEM:
                    eventLabel = EVENT_LABEL_CANNOT_SELF_REDEEM;
                    break;
                case SPECIAL_EVENT_IS_OVER:
                    eventLabel = EVENT_LABEL_SPECIAL_EVENT_IS_OVER;
                    break;
                case ALREADY_REDEEMED:
                    eventLabel = EVENT_LABEL_ALREADY_REDEEMED;
                    break;
                case UNKNOWN_ERROR:
                    eventLabel = EVENT_LABEL_UNKNOWN_ERROR;
                    break;
                default:
                    eventLabel = EVENT_LABEL_DEFAULT;
            }

            // Each call sends exactly one event with a value of 1, under the redeem category, with
            // url passed through unchanged.
            GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_REDEEM_STATUS_CODE, url, eventLabel, 1L);
        }
    }

    /**
     * Data wallet codes start at 1, unlike redeem codes; 0 has no meaning of its own and decodes
     * to UNKNOWN like any other unlisted number.
     */
    public enum DataWalletStatusCode {
        UNKNOWN,
        SUCCESS,
        GENERIC_ERROR,
        TEMP_BAN,
        PERMANENT_BAN,
        NON_EXISTENT_WALLET;

        public static final String EVENT_LABEL_SUCCESS = "Success";
        public static final String EVENT_LABEL_GENERIC_ERROR = "Generic Error";
        public static final String EVENT_LABEL_TEMP_BAN = "Temporary Ban";
        public static final String EVENT_LABEL_PERMANENT_BAN = "Permanent Ban";
        public static final String EVENT_LABEL_NON_EXISTENT_WALLET = "Wallet Doesn't Exist";
        public static final String EVENT_LABEL_UNKNOWN = "Unknown";
        public static final String EVENT_LABEL_DEFAULT = "Default";

        /**
         * Example: 3 gives TEMP_BAN, while 0, 6 or -1 give UNKNOWN; the result is never null.
         */
        public static DataWalletStatusCode getStatusCode(int status) {
            DataWalletStatusCode dataWalletStatusCode;
            switch (status) {
                case 1:
                    dataWalletStatusCode = SUCCESS;
                    break;
                case 2:
                    dataWalletStatusCode = GENERIC_ERROR;
                    break;
                case 3:
                    dataWalletStatusCode = TEMP_BAN;
                    break;
                case 4:
                    dataWalletStatusCode = PERMANENT_BAN;
                    break;
                case 5:
                    dataWalletStatusCode = NON_EXISTENT_WALLET;
                    break;
                default:
                    dataWalletStatusCode = UNKNOWN;
            }

            return dataWalletStatusCode;
        }

        /**
         * Works like the redeem version: a null argument throws NullPointerException, each
         * constant has its own label, and one event with value 1 is sent under the data wallet
         * category.
         */
        public static void trackOnGoogleAnalytics(Context context, String url, DataWalletStatusCode dataWalletStatusCode) {

            String eventLabel;
            switch (dataWalletStatusCode) {
                case SUCCESS:
                    eventLabel = EVENT_LABEL_SUCCESS;
                    break;
                case GENERIC_ERROR:
                    eventLabel = EVENT_LABEL_GENERIC_ERROR;
                    break;
                case TEMP_BAN:
                    eventLabel = EVENT_LABEL_TEMP_BAN;
                    break;
                case PERMANENT_BAN:
                    eventLabel = EVENT_LABEL_PERMANENT_BAN;
                    break;
                case NON_EXISTENT_WALLET:
                    eventLabel = EVENT_LABEL_NON_EXISTENT_WALLET;
                    break;
                case UNKNOWN:
                    eventLabel = EVENT_LABEL_UNKNOWN;
                    break;
                default:
                    eventLabel = EVENT_LABEL_DEFAULT;
            }

            GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_DATAWALLET_STATUS_CODE, url, eventLabel, 1L);
        }
    }
}
