/*
 * Runs data wallet work for the signed-in user on the IntentService worker thread, one queued
 * intent at a time. The static starters send explicit intents that carry only an action, and
 * onHandleIntent passes each one to a handler after a set of gate checks. The handlers make
 * blocking Retrofit calls through execute(), save the results through sv and the DB helpers, and
 * post outcome events on GigatoApplication.eventBus. The audit token returned by each report or
 * new-day bonus check is saved and sent with the next request. The reportDataWalletAt value is
 * reset after every report attempt except the device-disabled and invalid-body paths. The public
 * static update methods return whether the value was fetched and stored, and they swallow
 * IOException, so other callers can use them too.
 */
package com.selrevo.gigato.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.model.DBHistoryEntry;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.events.BalanceUpdateEvent;
import com.selrevo.gigato.events.DailyBonusStatusUpdateEvent;
import com.selrevo.gigato.events.PromotionDataChangeEvent;
import com.selrevo.gigato.events.RechargeRequestDoneEvent;
import com.selrevo.gigato.events.Result;
import com.selrevo.gigato.events.UserConfigUpdateEvent;
import com.selrevo.gigato.events.WalletPullToRefreshDoneEvent;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.model.ID;
import com.selrevo.gigato.network.RetroFitNetworkCalls;
import com.selrevo.gigato.network.model.AddBalanceToCloud;
import com.selrevo.gigato.network.model.DataWalletHistory;
import com.selrevo.gigato.network.model.GetDailyBonusStatus;
import com.selrevo.gigato.network.model.GetWalletBalance;
import com.selrevo.gigato.network.model.PromoDistributionMap;
import com.selrevo.gigato.network.model.RequestRecharge;
import com.selrevo.gigato.network.model.StatusCodes;
import com.selrevo.gigato.network.model.UserConfig;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.persist.StoredValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class DataWalletIntentService extends IntentService {
    /**
     * onHandleIntent routes only by equals on these values, so each must stay distinct, and
     * changing one changes how any intent still carrying the old value is handled.
     */
    public static final String ACTION_DATA_WALLET_REPORT_TO_SERVER = "com.selrevo.gigato.services.action.ADD_PROMOTION_USAGE_LIST_TO_LOCAL_WALLET";
    public static final String ACTION_DATA_WALLET_REFRESH_DATA_WALLET = "com.selrevo.gigato.services.action.REFRESH_DATA_WALLET";
    public static final String ACTION_DATA_WALLET_CHECK_DAILY_BONUS_STATUS = "com.selrevo.gigato.services.action.CHECK_DAILY_BONUS_STATUS";
    public static final String ACTION_DATA_WALLET_REFRESH_HISTORY = "com.selrevo.gigato.services.action.REFRESH_HISTORY";
    public static final String ACTION_DATA_WALLET_REQUEST_RECHARGE = "com.selrevo.gigato.services.action.REQUEST_RECHARGE";
    
    /**
     * Each starter builds the same kind of extra-free intent, so repeated calls queue up and run
     * back to back, for example two reports in a row.
     */
    public static void startActionReportDataWalletUpdateToServer(Context context) {
        Intent intent = new Intent(context, DataWalletIntentService.class);
        intent.setAction(ACTION_DATA_WALLET_REPORT_TO_SERVER);
        context.startService(intent);
    }
    
    public static void startActionCheckDailyBonusStatus(Context context) {
        Intent intent = new Intent(context, DataWalletIntentService.class);
        intent.setAction(ACTION_DATA_WALLET_CHECK_DAILY_BONUS_STATUS);
        context.startService(intent);
    }
    
    public static void startActionRefreshDataWallet(Context context) {
        Intent intent = new Intent(context, DataWalletIntentService.class);
        intent.setAction(ACTION_DATA_WALLET_REFRESH_DATA_WALLET);
        context.startService(intent);
    }
    
    public static void startActionRefreshHistory(Context context) {
        Intent intent = new Intent(context, DataWalletIntentService.class);
        intent.setAction(ACTION_DATA_WALLET_REFRESH_HISTORY);
        context.startService(intent);
    }
    
    public static void startActionRequestRecharge(Context context) {
        Intent intent = new Intent(context, DataWalletIntentService.class);
        intent.setAction(ACTION_DATA_WALLET_REQUEST_RECHARGE);
        context.startService(intent);
    }
    
    public DataWalletIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super("DataWalletReportIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing user id resets the app state and drops the intent before any other check, so
        // no handler runs and no event is posted.
        if (GigatoApplication.sv.getUserId() == null) {
            Utils.resetAppState(this);
            return;
        }
        // All four conditions must hold. Otherwise the intent is dropped silently and no done
        // event is posted, so UI waiting on an event such as RechargeRequestDoneEvent gets
        // nothing. An action that matches none of the constants is also ignored.
        if (getPackageName().equalsIgnoreCase(GigatoApplication.GIGATO_PACKAGE_NAME)
                && !GigatoApplication.sv.getIsDeviceDisabled()
                && GigatoApplication.sv.getDataWalletUpgradeCompleted()
                && intent != null) {
            final String action = intent.getAction();
            if (ACTION_DATA_WALLET_REPORT_TO_SERVER.equals(action)) {
                handleActionReportDataWalletToServer();
            } else if (ACTION_DATA_WALLET_CHECK_DAILY_BONUS_STATUS.equals(action)) {
                handleActionCheckDailyBonusStatus();
            } else if (ACTION_DATA_WALLET_REFRESH_DATA_WALLET.equals(action)) {
                handleActionRefreshDataWallet();
            } else if (ACTION_DATA_WALLET_REFRESH_HISTORY.equals(action)) {
                handleActionRefreshHistory();
            } else if (ACTION_DATA_WALLET_REQUEST_RECHARGE.equals(action)) {
                handleActionRequestRecharge();
            }
        }
    }
    
    /**
     * Sends the MB earned and used by unreported promo units, together with the current audit
     * token. On success it saves the returned token, pack size and balance, marks the units
     * reported and sets the next report threshold. On any failure the units stay unreported, so
     * the next report includes them again.
     */
    private void handleActionReportDataWalletToServer() {
        String userId = GigatoApplication.sv.getUserId();
        Integer appVersion = Utils.getGigatoVersionCode();
        String auditToken = GigatoApplication.sv.getAuditTokenForDataWallet();
        // If nothing is unreported, the method returns without a network call and leaves the
        // report threshold unchanged.
        PromoDistributionMap pdm = DBPromoUnit.queryAllWithUnreportedData();
        if (pdm == null || pdm.promoUnitMap == null || pdm.promoUnitMap.size() == 0) {
            return;
        }
        Integer totalDataUsed = pdm.usedMbToAdd;
        // The dead host list is always sent empty.
        ArrayList<String> deadHosts = new ArrayList<>();
        Integer totalDataToReport = pdm.mbToAdd;
        // A total of zero or less sends nothing, and the units stay unreported.
        if (totalDataToReport > 0) {
            AddBalanceToCloud.Request request = new AddBalanceToCloud.Request(
                    userId, pdm.promoUnitMap, deadHosts,
                    appVersion, auditToken, totalDataToReport,
                    totalDataUsed, Utils.getAndroidId(this), Utils.getImei(this));
            try {
                Response<AddBalanceToCloud.Response> response = GigatoApplication.serverCall.addBalanceToCloud(request).execute();
                AddBalanceToCloud.Response parsedResponse = response.body();
                // A device-disabled code only disables the device and does not move the threshold.
                // Any other failure pushes the threshold one MB ahead and then acts on the parsed
                // error body, such as a ban.
                if (!response.isSuccessful()) {
                    RetroFitNetworkCalls.trackFailureRequestOnGoogleAnalytics(this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_ADD_BALANCE);
                    if (Utils.isDeviceDisabled(response.code())) {
                        Utils.setDeviceDisabledAndBroadcast(this);
                    } else {
                        prepareForNextReport();
                        processErrorBodyOnFailure(response, RetroFitNetworkCalls.EVENT_ACTION_ADD_BALANCE);
                    }
                    return;
                }
                // A successful status with a missing or invalid body returns without marking units
                // or moving the threshold, so the same data is sent again on the next report.
                if (parsedResponse == null || !parsedResponse.isValid()) {
                    return;
                }
                RetroFitNetworkCalls.trackSuccessOnGoogleAnalytics(this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_ADD_BALANCE);
                // The returned token replaces the one just sent, so the next report and the daily
                // bonus check use the new token.
                GigatoApplication.sv.setAuditTokenForDataWallet(parsedResponse.auditToken);
                GigatoApplication.sv.setDataPackSize(parsedResponse.dataPackSize);
                GigatoApplication.sv.setDataWalletBalance(parsedResponse.dataWalletBalance);
                // Units are marked reported only after the server values are saved, so an
                // exception before this point leaves them to be reported again.
                DBPromoUnit.updateDatabaseWithReportedData(pdm.promoUnitMap);
                // The threshold is in bytes: (balance + dataReportThreshold) MB times 1048576. The
                // sum is computed as an int and then widened by the long factors. Example: balance
                // 250 and threshold 5 give 255 * 1048576 = 267,386,880.
                GigatoApplication.sv.setReportDataWalletAt(
                        (parsedResponse.dataWalletBalance + GigatoApplication.sv.getUserConfig().dataReportThreshold) * 1024L * 1024L);
                // This compares whole packs with and without the reported MB. Example: pack 100,
                // balance 250, reported 80 gives oldPacks 2 and newPacks 170/100 = 1, so a pack
                // boundary was crossed and history is refreshed.
                // A pack size of 0 is unknown, and no boundary is taken as crossed.
                int oldPacks = parsedResponse.dataPackSize > 0 ? parsedResponse.dataWalletBalance / parsedResponse.dataPackSize : 0;
                int newPacks = parsedResponse.dataPackSize > 0 ? (parsedResponse.dataWalletBalance - totalDataToReport) / parsedResponse.dataPackSize : 0;
                if (oldPacks > newPacks) {
                    // This refresh runs inline on the same worker thread and also posts
                    // WalletPullToRefreshDoneEvent.
                    handleActionRefreshHistory();
                }
                GigatoApplication.eventBus.post(PromotionDataChangeEvent.instance);
            } catch (IOException e) {
                // A connectivity error only pushes the threshold ahead, because there is no error
                // body to read.
                prepareForNextReport();
                RetroFitNetworkCalls.trackFailureConnectivityErrorOnGoogleAnalytics(this, RetroFitNetworkCalls.EVENT_ACTION_ADD_BALANCE);
            }
        }
    }
    
    /**
     * Uses the stored balance, since the failed call returned none. Example: a stored balance of
     * 250 gives 251 * 1048576 = 263,192,576 bytes.
     */
    private void prepareForNextReport() {
        // report again once the wallet balance has grown by one more MB
        GigatoApplication.sv.setReportDataWalletAt(1L * 1024L * 1024L + GigatoApplication.sv.getDataWalletBalance() * 1024L * 1024L);
    }
    
    /**
     * Posts one DailyBonusStatusUpdateEvent for each of the four outcomes: an invalid body,
     * success, an HTTP failure and an IOException. Only success saves anything.
     */
    private void handleActionCheckDailyBonusStatus() {
        GetDailyBonusStatus.Request request = new GetDailyBonusStatus.Request(GigatoApplication.sv.getUserId(),
                Utils.getAndroidId(this), Utils.getImei(this),
                Utils.getGigatoVersionCode(), GigatoApplication.sv.getAuditTokenForDataWallet());
        try {
            Response<GetDailyBonusStatus.Response> response = GigatoApplication.serverCall.getDailyBonusStatus(request).execute();
            GetDailyBonusStatus.Response dailyPromoStatus = response.body();
            if (response.isSuccessful()) {
                // The invalid body is still passed in the event so listeners can inspect it. No
                // state is saved.
                if (dailyPromoStatus == null || !dailyPromoStatus.isValid()) {
                    GigatoApplication.eventBus.post(new DailyBonusStatusUpdateEvent(Result.SERVER_ERROR, dailyPromoStatus));
                    return;
                }
                RetroFitNetworkCalls.trackSuccessOnGoogleAnalytics(this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_CHECK_DAILY_BONUS_STATUS);
                // The whole response is saved as JSON before the new-day check, so it is stored
                // even when isNewDay is false.
                GigatoApplication.sv.setString(StoredValues.KEY_DAILY_BONUS_STATE, GigatoApplication.gson.toJson(dailyPromoStatus));
                if (dailyPromoStatus.isNewDay) {
                    GigatoApplication.sv.setAuditTokenForDataWallet(dailyPromoStatus.auditToken); // the server can give a new audit token
                    // The old balance is read before it is overwritten so the BalanceUpdateEvent
                    // can carry both values.
                    int oldBalance = GigatoApplication.sv.getDataWalletBalance();
                    GigatoApplication.sv.setDataWalletBalance(dailyPromoStatus.dataWalletBalance);
                    GigatoApplication.eventBus.post(new BalanceUpdateEvent(oldBalance, dailyPromoStatus.dataWalletBalance));
                }
                GigatoApplication.eventBus.post(new DailyBonusStatusUpdateEvent(Result.SUCCESS, dailyPromoStatus));
            } else {
                // The failure event is posted before tracking and before ban or disable handling.
                GigatoApplication.eventBus.post(new DailyBonusStatusUpdateEvent(Result.SERVER_ERROR, null));
                RetroFitNetworkCalls.trackFailureRequestOnGoogleAnalytics(this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_CHECK_DAILY_BONUS_STATUS);
                if (Utils.isDeviceDisabled(response.code())) {
                    Utils.setDeviceDisabledAndBroadcast(this);
                } else {
                    processErrorBodyOnFailure(response, RetroFitNetworkCalls.EVENT_ACTION_CHECK_DAILY_BONUS_STATUS);
                }
            }
        } catch (IOException e) {
            RetroFitNetworkCalls.trackFailureConnectivityErrorOnGoogleAnalytics(this, RetroFitNetworkCalls.EVENT_ACTION_CHECK_DAILY_BONUS_STATUS);
            GigatoApplication.eventBus.post(new DailyBonusStatusUpdateEvent(Result.NETWORK_ERROR, null));
        }
    }
    
    /**
     * Runs the five fetches in order and ignores their results, so one failure does not stop the
     * others and both events are posted regardless. updateUserConfig posts its own
     * UserConfigUpdateEvent only when it succeeds.
     */
    private void handleActionRefreshDataWallet() {
        updateMinimumAcceptableVersion();
        updateDataPackSize();
        updateDataWalletBalance();
        updateUserConfig(this);
        updateHistory();
        GigatoApplication.eventBus.post(new WalletPullToRefreshDoneEvent());
        GigatoApplication.eventBus.post(PromotionDataChangeEvent.instance);
    }
    
    private void handleActionRefreshHistory() {
        updateHistory();
        GigatoApplication.eventBus.post(new WalletPullToRefreshDoneEvent());
    }
    
    /**
     * Returns true only for a successful response with a non-null body. Otherwise, including on
     * IOException, it returns false and leaves the saved value untouched.
     */
    public static boolean  updateMinimumAcceptableVersion() {
        boolean success = false;
        Response<Integer> response = null;
        try {
            response = GigatoApplication.serverCall.getMinimumAcceptableVersion(
                    GigatoApplication.sv.getUserId()).execute();
        } catch (IOException ignored) {
        }
        // response is still null here if execute() threw.
        if (response != null && response.isSuccessful()) {
            Integer minAcceptableVersion = response.body();
            if(minAcceptableVersion != null) {
                GigatoApplication.sv.setMinimumAcceptableVersion(minAcceptableVersion);
                success = true;
            }
        }
        return success;
    }
    
    public static boolean updateDataPackSize() {
        boolean success = false;
        Response<Integer> response = null;
        try {
            response = GigatoApplication.serverCall.getDataPackSize(
                    GigatoApplication.sv.getUserId()).execute();
        } catch (IOException ignored) {
        }
        if (response != null && response.isSuccessful()) {
            Integer pack = response.body();
            if (pack != null) {
                GigatoApplication.sv.setDataPackSize(pack);
                success = true;
            }
        }
        return success;
    }
    
    public static boolean updateDataWalletBalance() {
        boolean success = false;
        Response<GetWalletBalance.Response> response = null;
        GetWalletBalance.Response walletBalance = null;
        try {
            response = GigatoApplication.serverCall.getWalletBalance(GigatoApplication.sv.getUserId()).execute();
            walletBalance = response.body();
        } catch (IOException ignored) {
        }
        // walletBalance is non-null only if execute() returned, so response is non-null by the
        // time isSuccess() is called.
        if (walletBalance != null && response.isSuccessful() && walletBalance.isValid()) {
            // Only the balance is saved here, and unlike the daily bonus path no
            // BalanceUpdateEvent is posted.
            GigatoApplication.sv.setDataWalletBalance(walletBalance.currentBalance);
            success = true;
        }
        return success;
    }
    
    /**
     * Replaces the local history wholesale, but only after a valid body arrives. A failed or
     * invalid fetch keeps the existing rows.
     */
    public static boolean updateHistory() {
        boolean success = false;
        try {
            Response<DataWalletHistory.Response> response = GigatoApplication.serverCall.getDataWalletHistory
                    (GigatoApplication.sv.getUserId()).execute();
            DataWalletHistory.Response dataWalletHistory = response.body();
            if (dataWalletHistory != null && response.isSuccessful() && dataWalletHistory.isValid()) {
                // Deleting all rows first means rows of other types, which are not stored, and
                // stale rows never remain after a refresh.
                DBHistoryEntry.deleteAll();
                for (DataWalletHistory.HistoryEntry entry: response.body().dataWalletHistory) {
                    // only entries of type 0 and 1 are stored
                    if (entry.typeOfHistoryEntry == DBHistoryEntry.TYPE_RECHARGE ||
                            entry.typeOfHistoryEntry == DBHistoryEntry.TYPE_DATA_CREDIT) {
                        new DBHistoryEntry(entry).create();
                    }
                }
                success = true;
                // The flag is only ever set to true here and only after the rows are written.
                GigatoApplication.sv.setBoolean(StoredValues.KEY_GOT_HISTORY, true);
            }
        } catch (IOException ignored) {
        }
        return success;
    }
    
    /**
     * Fetches the user config, saves it and posts UserConfigUpdateEvent only when the body is
     * valid. The result is false otherwise, including on IOException.
     */
    public static boolean updateUserConfig(Context context) {
        boolean success = false;
        try {
            UserConfig.Request request = new UserConfig.Request(new ID(context,"1"));
            Response<UserConfig> result = GigatoApplication.serverCall.getUserConfig(request).execute();
            UserConfig userConfig = result.body();
            if (userConfig != null && result.isSuccessful() && userConfig.isValid()) {
                GigatoApplication.sv.updateUserConfig(userConfig);
                GigatoApplication.eventBus.post(UserConfigUpdateEvent.instance);
                success = true;
            }
        } catch (IOException ignored) {
        }
        return success;
    }
    
    /**
     * Needs a stored recharge token. Without one it reports failure and restores state without any
     * network call. With one it sends the token and the stored pack size, and on success the
     * reply's token replaces it.
     */
    public void handleActionRequestRecharge() {
        String rechargeToken = GigatoApplication.sv.getRechargeToken();
        if (rechargeToken == null) {
            GigatoApplication.eventBus.post(new RechargeRequestDoneEvent(false));
            GigatoService.startResetAndRestoreState(getBaseContext());
        } else {
            boolean result = false;
            try {
                RequestRecharge.Request request = new RequestRecharge.Request(GigatoApplication.sv.getUserId(),
                        GigatoApplication.sv.getRechargeToken(), Utils.getGigatoVersionCode(),
                        GigatoApplication.sv.getDataPackSize(), Utils.getAndroidId(this), Utils.getImei(this));
                Response<RequestRecharge.Response> response = GigatoApplication.serverCall.requestRecharge(request)
                        .execute();
                // The disabled check looks at the status code before the success check, so a
                // disabled code ends the call with a false result whatever the body holds.
                if (Utils.isDeviceDisabled(response.code())) {
                    Utils.setDeviceDisabledAndBroadcast(getBaseContext());
                    GigatoApplication.eventBus.post(new RechargeRequestDoneEvent(false));
                    return;
                }
                RequestRecharge.Response rechargeResponse = response.body();
                if (rechargeResponse != null && response.isSuccessful() && rechargeResponse.isValid()) {
                    RetroFitNetworkCalls.trackSuccessOnGoogleAnalytics(this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_REQUEST_RECHARGE);
                    String rechargeRequestId = rechargeResponse.rechargeRequestId;
                    // The new request id is appended to the stored list, and a list is created
                    // when none is stored. Ids are not checked for duplicates.
                    List<String> rechargeRequests = GigatoApplication.sv.getRechargeRequests();
                    if (rechargeRequests == null) {
                        rechargeRequests = new ArrayList<>();
                    }
                    rechargeRequests.add(rechargeRequestId);
                    GigatoApplication.sv.setRechargeRequests(rechargeRequests);
                    // Each successful request replaces the token that was used with the one the
                    // server returned.
                    GigatoApplication.sv.setRechargeToken(rechargeResponse.rechargeToken);
                    result = true;
                    // Schedule an alarm to check the recharge status
                    Utils.setGigatoActionAlarm(this, RechargeService.CHECK_RECHARGE_STATUS_POLL_TIME, GigatoService.ACTION_CHECK_RECHARGE_STATUS, -1);
                } else {
                    RetroFitNetworkCalls.trackFailureRequestOnGoogleAnalytics(this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_REQUEST_RECHARGE);
                    // The error body can trigger a temporary reset or a permanent ban flag. The
                    // result stays false either way.
                    processErrorBodyOnFailure(response, RetroFitNetworkCalls.EVENT_ACTION_REQUEST_RECHARGE);
                    result = false;
                }
            } catch (IOException e) {
                // On a connectivity error result stays false, and the done event below is still
                // posted.
                RetroFitNetworkCalls.trackFailureConnectivityErrorOnGoogleAnalytics(this, RetroFitNetworkCalls.EVENT_ACTION_REQUEST_RECHARGE);
                // Service call failure
            }

            // On the token path this event is posted exactly once for success, failure or
            // IOException. The disabled path posts its own event and returns earlier.
            GigatoApplication.eventBus.post(new RechargeRequestDoneEvent(result));
        }
    }

    /**
     * A valid error code is mapped to a status, tracked, and then acted on: TEMP_BAN restarts
     * state restoration, and PERMANENT_BAN sets the ban flag. An unparseable body is tracked as
     * "Unknown" with its raw details. A parsed but invalid error is ignored.
     */
    private void processErrorBodyOnFailure(Response<?> response, String caller) {
        RetroFitNetworkCalls.Error error = RetroFitNetworkCalls.ErrorUtils.parseError(response, GigatoApplication.retrofit);
        if (error != null && error.isValid()) {
            StatusCodes.DataWalletStatusCode statusCode = StatusCodes.DataWalletStatusCode.getStatusCode(error.code);
            StatusCodes.DataWalletStatusCode.trackOnGoogleAnalytics(this, caller, statusCode);
            switch(statusCode) {
                case TEMP_BAN:
                    GigatoService.startResetAndRestoreState(getBaseContext());
                    break;
                case PERMANENT_BAN:
                    GigatoApplication.sv.setIsPermanentBanned(true);
                    break;
                default:
                    break;
            }
        } else if (error == null) {
            // This default is what gets tracked if reading the raw error body throws.
            String errBodyStr = "errorBodyString";
            try {
                errBodyStr = response.errorBody().string();
            } catch (IOException ignored) {
            }
            // The label joins the status code, the body and the raw error text with slashes.
            GoogAnal.TrackEvent(this, GoogAnal.EVENT_CATEGORY_DATAWALLET_STATUS_CODE, caller, "Unknown "+
                    response.code()+"/"+response.body()+"/"+errBodyStr, 1L);
        }
    }

}
