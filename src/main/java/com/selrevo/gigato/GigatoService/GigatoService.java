/*
 * Runs the app's background jobs one intent at a time on the IntentService worker thread. Callers
 * build an intent with createIntent or a start helper and pass it to startService. onHandleIntent
 * then runs each action through a fixed chain of gates on persisted state (user id, phone number,
 * reset/restore, device disabled and ban flags), and a gate can reset the app and stop services
 * instead of running the action. The package actions keep two persisted lists: packages whose
 * promo unit must still be fetched, and installed packages not yet reported. Entries leave these
 * lists only when the server gives a definite answer, so failed calls are retried by later
 * intents.
 */
package com.selrevo.gigato.GigatoService;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selrevo.gigato.datamonitor.datausage.DataUsage;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.events.AppDataClearedEvent;
import com.selrevo.gigato.events.FetchUserIdDoneEvent;
import com.selrevo.gigato.events.LoggedOutEvent;
import com.selrevo.gigato.events.PromotionListUpdateEvent;
import com.selrevo.gigato.events.Result;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.model.ID;
import com.selrevo.gigato.model.InstallReward;
import com.selrevo.gigato.network.RetroFitNetworkCalls;
import com.selrevo.gigato.network.model.AppInstalled;
import com.selrevo.gigato.network.model.FetchUserId;
import com.selrevo.gigato.network.model.LogIn;
import com.selrevo.gigato.network.model.RefreshGcmToken;
import com.selrevo.gigato.network.model.RefreshLatestPromoUnit;
import com.selrevo.gigato.services.DataWalletIntentService;
import com.selrevo.gigato.services.GcmRegistrationIntentService;
import com.selrevo.gigato.services.RechargeService;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.persist.StoredValues;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GigatoService extends IntentService {

    /**
     * The string value is what travels on the intent and what the switch matches. So
     * ACTION_REPORT_GCM_TOKEN_TO_SERVER is sent as "REFRESH_GCM_ID" and
     * ACTION_LOG_IN_GCM_TIMEOUT_ALARM as "LOG_IN_GCM_TIMEOUT", and any intent or alarm built
     * elsewhere must use these values.
     */
    public static final String ACTION_PACKAGE_ADDED = "PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_REMOVED = "PACKAGE_REMOVED";
    public static final String ACTION_UPDATE_ONE_APP_INSTALLATION = "UPDATE_ONE_APP_INSTALLATION";
    public static final String ACTION_REFRESH_PROMOTIONS = "REFRESH_PROMOTIONS";
    public static final String ACTION_REFRESH_DATA = "REFRESH_DATA";
    public static final String ACTION_REPORT_GCM_TOKEN_TO_SERVER = "REFRESH_GCM_ID";
    public static final String ACTION_UPDATE_DATA_USAGE = "UPDATE_DATA_USAGE";
    public static final String ACTION_DATA_USAGE_DISPLAY_MIDNIGHT = "DATA_USAGE_DISPLAY_MIDNIGHT";
    public static final String ACTION_CHECK_RECHARGE_STATUS = "CHECK_RECHARGE_STATUS";
    public static final String ACTION_LOG_IN = "LOG_IN";
    public static final String ACTION_LOG_IN_GCM_TIMEOUT_ALARM = "LOG_IN_GCM_TIMEOUT";
    public static final String ACTION_GET_PROMOTIONS = "GET_PROMOTIONS";
    public static final String ACTION_RESET_RESTORE_STATE = "RESET_RESTORE_STATE";
    /**
     * Extra key for the package name, read by the three package actions; being private, those
     * intents are built through the start helpers below.
     */
    private static final String EXTRA_PACKAGE_NAME = "extraPackageName";
    public static final String ACTION_INITIATE_RECHARGE = "INITIATE_RECHARGE";
    /**
     * Boolean extra read only by REFRESH_PROMOTIONS; when it is absent the handler uses false.
     */
    private static final String EXTRA_FROM_PULL_TO_REFRESH = "from pull to refresh";
    public static final String ACTION_FETCH_USER_ID = "FETCH_USER_ID";

    /**
     * True only while handleActionFetchUserId is running its request, and reset to false before
     * the done event is posted; static, so isFetchingUserId can read it without a service
     * instance.
     */
    private static boolean fetchingUserId = false;

    /**
     * Event action and label parts for the analytics event sent when a server reward differs from
     * the reward expected locally; see handleActionUpdateOneAppInstallation.
     */
    public static final String EVENT_ACTION_REWARD_VALUE_MISMATCH = "Reward Value Mismatch";
    public static final String APP_EXPECTING = "App Expecting ";
    public static final String SERVER_SENT = "Server Sent ";

    /**
     * The name given to super names the IntentService worker thread that runs onHandleIntent.
     */
    public GigatoService() {
        super("GigatoService");
    }

    /**
     * Every start helper builds its intent here; actions without a helper, such as REFRESH_DATA or
     * CHECK_RECHARGE_STATUS, can be sent by passing the constant directly.
     */
    public static Intent createIntent(Context context, String action) {
        return new Intent(context, GigatoService.class).setAction(action);
    }

    /**
     * The reset/restore is only queued, so it runs after whatever intent the service is currently
     * handling.
     */
    public static void startResetAndRestoreState(Context context) {
        Intent intent = createIntent(context, ACTION_RESET_RESTORE_STATE);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action
     *
     */
    public static void startActionRefreshPromos(Context context, boolean fromPullToRefresh) {
        // The pull-to-refresh flag is passed through unchanged to
        // PromotionHelper.setupAllPromotions.
        Intent intent = createIntent(context, ACTION_REFRESH_PROMOTIONS);
        intent.putExtra(EXTRA_FROM_PULL_TO_REFRESH, fromPullToRefresh);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action.
     */
    public static void startActionPackageAdded(Context context, String packageName) {
        // Only the package name is carried; all promotion lookups happen later on the worker
        // thread.
        Intent intent = createIntent(context, ACTION_PACKAGE_ADDED);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action.
     */
    public static void startActionPackageRemoved(Context context, String packageName) {
        Intent intent = createIntent(context, ACTION_PACKAGE_REMOVED);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action.
     *
     */
    public static void startActionUpdateOneAppInstallation(Context context, String packageName) {
        // Each call appends the package to the persisted unreported list when handled, so installs
        // from several calls are batched into one report if an earlier server call failed.
        Intent intent = createIntent(context, ACTION_UPDATE_ONE_APP_INSTALLATION);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action.
     *
     */
    public static void startActionLogIn(Context context) {
        // LOG_IN is exempt from both the missing user id gate and the phone number gate in
        // onHandleIntent.
        Intent intent = createIntent(context, ACTION_LOG_IN);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action.
     *
     */
    public static void startActionReportGcmTokenToServer(Context context) {
        Intent intent = createIntent(context, ACTION_REPORT_GCM_TOKEN_TO_SERVER);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action.
     */
    public static void startActionFetchUserId(Context context) {
        // The outcome is not returned to the caller; it arrives later as a FetchUserIdDoneEvent on
        // the event bus.
        Intent intent = createIntent(context, ACTION_FETCH_USER_ID);
        context.startService(intent);
    }

    /**
     * Re-dispatches each queued package as its own PACKAGE_ADDED intent, so packages left queued
     * after a failed or undecided fetch get another try; an empty queue starts nothing. For
     * example, two queued packages start two intents, which are handled one after the other.
     */
    public static void checkQueuedPromotionsAndFetch(Context context) {
        List<String> queuedPackages = GigatoApplication.sv.getEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER);

        for (String packageName : queuedPackages) {
            startActionPackageAdded(context, packageName);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is expected to carry one of the action constants; the gates below run in a
        // fixed order, and the first one that matches ends handling.
        String action = intent.getAction();

        // The log-in timeout alarm is checked before every other gate. If the logging-back-in flag
        // is still set when the alarm fires, the app is reset, an AppDataClearedEvent is posted
        // and services stop; otherwise the alarm does nothing.
        if (action.equals(ACTION_LOG_IN_GCM_TIMEOUT_ALARM)) {
            if (GigatoApplication.sv.getLoggingBackIn()) {
                Utils.resetAppState(this);
                GigatoApplication.eventBus.post(new AppDataClearedEvent());
                Utils.stopServices(this);
            }
            return;
        }
        else if (!action.equals(ACTION_LOG_IN) && !action.equals(ACTION_FETCH_USER_ID)) {
            if (GigatoApplication.sv.getUserId() == null) {
                // No user id stored: reset the state but keep the phone number and reported GCM token
                String phoneNumber = GigatoApplication.sv.getPhoneNumber();
                String reportedGcmToken = GigatoApplication.sv.getReportedGcmToken();
                // resetAppState runs between reading the two values and writing them back, so they
                // must be read first or they would be lost.
                Utils.resetAppState(this);
                GigatoApplication.sv.setPhoneNumber(phoneNumber);
                GigatoApplication.sv.setReportedGcmToken(reportedGcmToken);
                // With no reported token, the app stays cleared and services stop. With a token,
                // the logging-back-in flag is set, a LoggedOutEvent is posted and a LOG_IN intent
                // is queued; the timeout alarm path above later resets the app if that flag is
                // still set.
                if (reportedGcmToken == null) {
                    GigatoApplication.eventBus.post(new AppDataClearedEvent());
                    Utils.stopServices(this);
                } else {
                    // Log back in with the stored phone number
                    GigatoApplication.sv.setLoggingBackIn(true);
                    GigatoApplication.eventBus.post(new LoggedOutEvent());
                    startActionLogIn(this);
                }
                // After either branch the original action is dropped and not retried.
                return;
            }
        }
        //No work is done while a reset/restore of the state is in progress
        if (GigatoApplication.sv.getResetRestoreHappening()) {
            return;
        }
        // Nothing runs when the running package name differs from
        // GigatoApplication.GIGATO_PACKAGE_NAME, compared without regard to case.
        if (!getPackageName().equalsIgnoreCase(GigatoApplication.GIGATO_PACKAGE_NAME))
            return;
        if (GigatoApplication.sv.getIsDeviceDisabled()) {
            return;
        }
        if (GigatoApplication.sv.getIsPermanentBanned()) {
            return;
        }
        //We are not going to do any work till phone number is set up except the ones that log in the phone number
        if (!action.equals(ACTION_LOG_IN) &&
                (GigatoApplication.sv.getPhoneNumber() == null ||
                        !GigatoApplication.sv.getDataWalletUpgradeCompleted())) {
            return;
        }
        // Comes after the phone number gate, so it applies to LOG_IN too.
        if (Utils.versionUpdateNeeded(this))
            return;
        // An action string not listed here passes through the switch with no effect.
        switch (action) {
            case ACTION_UPDATE_DATA_USAGE:
                DataUsage.updateDataUsage(this);
                break;
            case ACTION_DATA_USAGE_DISPLAY_MIDNIGHT:
                // Differs from UPDATE_DATA_USAGE only in turning the ongoing notification flag on
                // before the same update.
                GigatoApplication.sv.setShowOnGoingNotification(true);
                DataUsage.updateDataUsage(this);
                break;
            case ACTION_PACKAGE_ADDED:
                handleActionPackageAdded(intent.getStringExtra(EXTRA_PACKAGE_NAME), action);
                break;
            case ACTION_PACKAGE_REMOVED:
                handleActionPackageRemoved(intent.getStringExtra(EXTRA_PACKAGE_NAME), action);
                break;
            case ACTION_UPDATE_ONE_APP_INSTALLATION:
                handleActionUpdateOneAppInstallation(intent.getStringExtra(EXTRA_PACKAGE_NAME));
                break;
            case ACTION_REFRESH_PROMOTIONS:
                // The user id gate above guarantees a non-null id is passed here.
                PromotionHelper.setupAllPromotions(this, GigatoApplication.sv.getUserId(),
                        intent.getBooleanExtra(EXTRA_FROM_PULL_TO_REFRESH, false));
                break;
            case ACTION_REFRESH_DATA:
                // The data wallet refresh is only queued on another service; the promotion setup
                // and the reports after it run on this thread, in this order.
                DataWalletIntentService.startActionRefreshDataWallet(this);
                PromotionHelper.setupAllPromotions(this, GigatoApplication.sv.getUserId(), false);
                Utils.reportUserData(this);
                Utils.initiateSimility(this);
                String token = GcmRegistrationIntentService.getToken();
                // The token is sent only when it differs from the last one reported.
                // reportGcmToken stores it only after the server accepted it, so a failed
                // report is tried again on the next REFRESH_DATA or REFRESH_GCM_ID action.
                if (token != null && !token.equals(GigatoApplication.sv.getReportedGcmToken())) {
                    reportGcmToken();
                }
                break;
            case ACTION_REPORT_GCM_TOKEN_TO_SERVER:
                // Reuses the token local declared in the REFRESH_DATA case, which Java allows
                // within one switch block.
                token = GcmRegistrationIntentService.getToken();
                if (token != null && !token.equals(GigatoApplication.sv.getReportedGcmToken())) {
                    reportGcmToken();
                }
                break;
            case ACTION_LOG_IN:
                handleActionLogIn();
                break;
            case ACTION_CHECK_RECHARGE_STATUS:
                RechargeService.startActionCheckRechargeStatus(this);
                break;
            case ACTION_GET_PROMOTIONS:
                // Marks signup, does the same promotion reset/restore as RESET_RESTORE_STATE, then
                // queues a data wallet refresh.
                GigatoApplication.sv.setSignup(true);
                PromotionHelper.resetAndRestorePromotions(this, GigatoApplication.sv.getUserId());
                DataWalletIntentService.startActionRefreshDataWallet(this);
                break;
            case ACTION_RESET_RESTORE_STATE:
                PromotionHelper.resetAndRestorePromotions(this, GigatoApplication.sv.getUserId());
                break;
            case ACTION_FETCH_USER_ID:
                handleActionFetchUserId();
                break;
        }

    }

    /**
     * Report Gcm Token to server
     *
     */
    private void reportGcmToken() {
        // The token is read again instead of being passed in, and a null token skips the call
        // entirely.
        String token = GcmRegistrationIntentService.getToken();
        if (token == null) return;
        RefreshGcmToken.Request request = new RefreshGcmToken.Request(GigatoApplication.sv.getUserId(), token);

        try {
            // An IOException is swallowed with no tracking and leaves the stored token unchanged,
            // just as an unsuccessful response does.
            if (GigatoApplication.serverCall.refreshGcmToken(request).execute().isSuccessful()) {
                GigatoApplication.sv.setReportedGcmToken(token);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Decides for one package whether its promo unit should be fetched. A package with no stored
     * promotion, or one that Utils.isSponsorAppInstalled rejects, is dropped from the fetch queue.
     * Otherwise the package is queued first and then fetched, so it stays queued if the call fails
     * or the answer is undecided.
     */
    private void handleActionPackageAdded(String packageName, String action) {
        if (packageName == null)
            return;

        // A null promotion list leaves the queue untouched and does nothing else.
        List<String> promoPackages = DBPromotion.queryAllPackageNamesOrderByAppName();
        List<String> queuedPackages = GigatoApplication.sv.getEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER);

        if(promoPackages != null) {
            if (promoPackages.contains(packageName)) {
                // Action tags are updated only for packages that have a stored promotion.
                Utils.managePackageActionTagsUA(packageName, action);

                if (Utils.isSponsorAppInstalled(this, packageName)) {
                    // The contains check keeps the queue free of duplicates when
                    // checkQueuedPromotionsAndFetch dispatches the same package again.
                    if (!queuedPackages.contains(packageName)) {
                        queuedPackages.add(packageName);
                        GigatoApplication.sv.setEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER, queuedPackages);
                    }

                    // Each request gets a fresh random UUID and the SHA-1 signature that Utils
                    // computes for the installed package.
                    RefreshLatestPromoUnit.Request request = new RefreshLatestPromoUnit.Request(
                            new ID(this, UUID.randomUUID().toString()), packageName,
                            Utils.getSHA1Signature(this, packageName));
                    try {
                        Response<RefreshLatestPromoUnit.Response> apiResponse = GigatoApplication.serverCall.refreshLatestPromoUnit(request).execute();
                        if (apiResponse.isSuccessful()) {
                            RetroFitNetworkCalls.trackSuccessOnGoogleAnalytics(this, apiResponse.code(),
                                    RetroFitNetworkCalls.EVENT_ACTION_REFRESH_LATEST_PROMOTION_UNIT);
                            RefreshLatestPromoUnit.Response latestPromotionUnitResponse = apiResponse.body();
                            // A successful response with no body is tracked as a success, but it
                            // changes nothing and posts no event.
                            if (latestPromotionUnitResponse != null) {
                                GoogAnal.TrackEvent(this, GoogAnal.EVENT_CATEGORY_PROMO_UNIT_STATUS_CODE,
                                        RetroFitNetworkCalls.EVENT_ACTION_REFRESH_LATEST_PROMOTION_UNIT,
                                        latestPromotionUnitResponse.getEventLabel(), 1l);

                                switch (latestPromotionUnitResponse.statusCode) {
                                    // NEW and IN_PROGRESS are handled the same way. Only a valid
                                    // response stores the promo unit and unqueues the package; an
                                    // invalid one leaves the package queued for the next retry.
                                    case RefreshLatestPromoUnit.Response.STATUS_CODE_NEW:
                                    case RefreshLatestPromoUnit.Response.STATUS_CODE_IN_PROGRESS:
                                        if (latestPromotionUnitResponse.isValid()) {
                                            DBPromoUnit dbPromoUnit = new DBPromoUnit(
                                                    latestPromotionUnitResponse.latestPromotionUnit);
                                            dbPromoUnit.createOrUpdate(this);

                                            queuedPackages.remove(packageName);
                                            GigatoApplication.sv.setEncryptedStringList(
                                                    StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER,
                                                    queuedPackages);
                                        }
                                        break;
                                    // WAIT moves the promotion's promoCompletedAtTime forward by
                                    // the server's retry delay and unqueues the package. For
                                    // example, 1000 plus a timeTilNextRetryInMillis of 60000 gives
                                    // 61000. The queue is read again from storage here instead of
                                    // using queuedPackages.
                                    case RefreshLatestPromoUnit.Response.STATUS_CODE_WAIT:
                                        DBPromotion promotion = DBPromotion.query(packageName);
                                        if (promotion != null) {
                                            promotion.promoCompletedAtTime += latestPromotionUnitResponse.timeTilNextRetryInMillis;
                                            promotion.update();
                                        }
                                        List<String> tempQueuedPackages
                                                = GigatoApplication.sv.getEncryptedStringList(
                                                        StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER);
                                        tempQueuedPackages.remove(packageName);
                                        GigatoApplication.sv.setEncryptedStringList(
                                                StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER,
                                                tempQueuedPackages);
                                        break;
                                    // EXHAUSTED deletes the local promotion, if one exists, and
                                    // unqueues the package.
                                    case RefreshLatestPromoUnit.Response.STATUS_CODE_EXHAUSTED:
                                        promotion = DBPromotion.query(packageName);
                                        if (promotion != null)
                                            promotion.delete();
                                        queuedPackages.remove(packageName);
                                        GigatoApplication.sv.setEncryptedStringList(
                                                StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER, queuedPackages);
                                        break;
                                    // INAUTHENTIC_APK keeps the promotion but marks it
                                    // inauthentic, then unqueues the package from a freshly read
                                    // list; any status code not listed leaves the queue as it is.
                                    case RefreshLatestPromoUnit.Response.STATUS_CODE_INAUTHENTIC_APK:
                                        promotion = DBPromotion.query(packageName);
                                        if (promotion != null) {
                                            promotion.inauthentic = true;
                                            promotion.update();
                                        }
                                        tempQueuedPackages
                                                = GigatoApplication.sv.getEncryptedStringList(
                                                StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER);
                                        tempQueuedPackages.remove(packageName);
                                        GigatoApplication.sv.setEncryptedStringList(
                                                StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER,
                                                tempQueuedPackages);
                                }
                                // Posted for every non-null body, whatever the status code.
                                GigatoApplication.eventBus.post(PromotionListUpdateEvent.BOTH);
                            }
                        } else {
                            // An unsuccessful response leaves the package queued; if
                            // Utils.isDeviceDisabled recognises the code, the device is marked
                            // disabled and that is broadcast.
                            RetroFitNetworkCalls.trackFailureRequestOnGoogleAnalytics(this, apiResponse.code(),
                                    RetroFitNetworkCalls.EVENT_ACTION_REFRESH_LATEST_PROMOTION_UNIT);
                            if (Utils.isDeviceDisabled(apiResponse.code())) {
                                Utils.setDeviceDisabledAndBroadcast(this);
                            }
                        }
                    } catch (IOException e) {
                        // A connectivity failure also leaves the package queued for a later retry.
                        RetroFitNetworkCalls.trackFailureConnectivityErrorOnGoogleAnalytics(this, RetroFitNetworkCalls.EVENT_ACTION_REFRESH_LATEST_PROMOTION_UNIT);
                    }
                } else {
                    // The promotion exists but the sponsor app check failed, so the package is
                    // dropped from the queue without a server call.
                    queuedPackages.remove(packageName);
                    GigatoApplication.sv.setEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER, queuedPackages);
                }
            } else {
                queuedPackages.remove(packageName);
                GigatoApplication.sv.setEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER, queuedPackages);
            }
        }
    }

    private void handleActionPackageRemoved(String packageName, String action) {
        // Removal keeps the promotion row but clears its install state, with appUid set to -1 and
        // inauthentic reset, and it deletes the promo unit linked by promotionId.
        DBPromotion promotion = DBPromotion.query(packageName);
        if (promotion != null) {
            promotion.appUid = -1;
            promotion.inauthentic = false;
            promotion.createOrUpdate();
            DBPromoUnit promoUnit = DBPromoUnit.queryByPromotionId(promotion.promotionId);
            if (promoUnit != null)
                promoUnit.delete();
        }
        // Tags are updated and the package unqueued whether or not a promotion existed, and the
        // update event is posted on every call.
        Utils.managePackageActionTagsUA(packageName, action);
        List<String> queuedPackages = GigatoApplication.sv.getEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER);
        queuedPackages.remove(packageName);
        GigatoApplication.sv.setEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER, queuedPackages);
        GigatoApplication.eventBus.post(PromotionListUpdateEvent.BOTH);
    }

    /**
     * Adds the package, if any, to the persisted unreported list, then reports the whole list in
     * one call. A null package still retries earlier unreported installs. An entry is removed only
     * when the server's reply names it, so anything missing from the reply, or left after a failed
     * call, is sent again next time.
     */
    private void handleActionUpdateOneAppInstallation(String packageName) {
        List<String> unreportedInstalledApps
                = GigatoApplication.sv.getEncryptedStringList(StoredValues.KEY_UNREPORTED_INSTALLED_APPS_LIST);
        if (packageName != null) {
            unreportedInstalledApps.add(packageName);
            GigatoApplication.sv.setEncryptedStringList(StoredValues.KEY_UNREPORTED_INSTALLED_APPS_LIST, unreportedInstalledApps);
            DBPromotion promotion = DBPromotion.query(packageName);
            // A positive reward amount is recorded right away as the expected reward with a
            // redeemed timestamp of 0, and MY_APPS listeners are told before the server replies.
            if (promotion != null && promotion.promoInstallRewardAmount > 0) {
                GigatoApplication.sv.updateInstallRewardMap(packageName,
                        new InstallReward(promotion.promoInstallRewardAmount, 0L));
                GigatoApplication.eventBus.post(PromotionListUpdateEvent.MY_APPS);
            }
        }

        // An empty list sends no request and posts no event.
        if (!Utils.isCollectionNullOrEmpty(unreportedInstalledApps)) {
            ID id = new ID(this, UUID.randomUUID().toString());
            AppInstalled.Request request = new AppInstalled.Request(id, unreportedInstalledApps);
            // apiResponse stays null after an IOException, which skips all handling below and
            // keeps the list as stored.
            Response<AppInstalled.Response> apiResponse = null;
            try {
                apiResponse = GigatoApplication.serverCall.appInstalled(request).execute();
            } catch (IOException e) {
                RetroFitNetworkCalls.trackFailureConnectivityErrorOnGoogleAnalytics(this,
                        RetroFitNetworkCalls.EVENT_ACTION_APP_INSTALLED);
            }

            boolean appInstalledSuccess = false;
            if (apiResponse != null) {
                if (apiResponse.isSuccessful()) {
                    RetroFitNetworkCalls.trackSuccessOnGoogleAnalytics(this, apiResponse.code(),
                            RetroFitNetworkCalls.EVENT_ACTION_APP_INSTALLED);
                    AppInstalled.Response appInstalledResponse = apiResponse.body();
                    // A missing or invalid body returns early: the unreported list, the balance
                    // and the rewards stay unchanged and no event is posted.
                    if (appInstalledResponse == null || !appInstalledResponse.isValid()) {
                        return;
                    }

                    // The reward map is read once before the loop, so the mismatch check and
                    // containsKey both see the state from before this reply.
                    HashMap<String, InstallReward> installRewardMap
                            = GigatoApplication.sv.getInstallRewardMap();

                    for (AppInstalled.InstallPromotionReward installPromotionReward
                            : appInstalledResponse.installPromotionRewardsList) {
                        InstallReward installReward = installRewardMap.get(installPromotionReward.packageName);

                        unreportedInstalledApps.remove(installPromotionReward.packageName);
                        // For an expected reward of 5 and a server value of 10, the label is "App
                        // Expecting 5Server Sent 10". The mismatch is only tracked; the server
                        // value is what gets stored below.
                        if (installReward != null && installPromotionReward.rewardValue != installReward.rewardValue) {
                            GoogAnal.TrackEvent(this,
                                    GoogAnal.EVENT_CATEGORY_INSIDE_APP_PACKAGES,
                                    EVENT_ACTION_REWARD_VALUE_MISMATCH,
                                    APP_EXPECTING + installReward.rewardValue
                                            + SERVER_SENT + installPromotionReward.rewardValue,
                                    1l);
                        }
                        // A positive server reward replaces the local entry with the server value
                        // and redeemed timestamp, and zero or less deletes an existing entry. A
                        // non-positive reward for a package not in the map changes nothing and
                        // does not count as success.
                        if (installPromotionReward.rewardValue > 0) {
                            GigatoApplication.sv.updateInstallRewardMap(
                                    installPromotionReward.packageName,
                                    new InstallReward(installPromotionReward.rewardValue,
                                            installPromotionReward.redeemedTimestamp));
                            appInstalledSuccess = true;
                        } else if (installRewardMap.containsKey(installPromotionReward.packageName)) {
                            GigatoApplication.sv.deleteFromInstallRewardMap(
                                    installPromotionReward.packageName);
                            appInstalledSuccess = true;
                        }
                    }
                    // The balance and the trimmed unreported list are saved once, after the whole
                    // reply has been processed.
                    GigatoApplication.sv.setDataWalletBalance(appInstalledResponse.dataWalletBalance);
                    GigatoApplication.sv.setEncryptedStringList(
                            StoredValues.KEY_UNREPORTED_INSTALLED_APPS_LIST, unreportedInstalledApps);
                } else {
                    RetroFitNetworkCalls.trackFailureRequestOnGoogleAnalytics(this, apiResponse.code(),
                            RetroFitNetworkCalls.EVENT_ACTION_APP_INSTALLED);
                }
            }
            // MY_APPS is posted only when at least one reward entry was added, updated or deleted.
            if (appInstalledSuccess)
                GigatoApplication.eventBus.post(PromotionListUpdateEvent.MY_APPS);
        }
    }

    /**
     * LOG_IN skips the phone number gate, so a missing phone number is handled here by a full
     * reset. Otherwise a log-in request with a fresh UUID is sent. On failure the
     * re-login-on-connectivity flag is set and services stop; on success the UUID is stored under
     * KEY_LOGIN_UUID and the timeout alarm handled at the top of onHandleIntent is armed.
     */
    private void handleActionLogIn() {
        if (GigatoApplication.sv.getPhoneNumber() == null) {
            Utils.resetAppState(this);
            GigatoApplication.eventBus.post(new AppDataClearedEvent());
            Utils.stopServices(this);
            return;
        }

        Response<Void> response = null;
        // The UUID is stored only after the server accepts the request, so a failed attempt keeps
        // the previously stored value.
        String uniqueId = UUID.randomUUID().toString();
        try {
            LogIn.Request request = new LogIn.Request(GigatoApplication.sv.getPhoneNumber(), uniqueId);
            response = GigatoApplication.serverCall.logIn(request).execute();
        } catch (IOException e) {
        }
        if (response == null || !response.isSuccessful()) {
            // An IOException and an unsuccessful response are handled the same way, since both
            // leave this branch.
            GigatoApplication.sv.setReLogInOnConnectivityRestored(true);
            Utils.stopServices(this);
        } else {
            GigatoApplication.sv.setEncryptedString(StoredValues.KEY_LOGIN_UUID, uniqueId);
            //Time out the GCM log in reply after 2 minutes
            Utils.setGigatoActionAlarm(this, 120000L, ACTION_LOG_IN_GCM_TIMEOUT_ALARM, -1);
        }
    }

    public static boolean isFetchingUserId() {
        return fetchingUserId;
    }

    /**
     * Sends the stored phone number, this app's SHA-1 signature and the version code. The result
     * is SUCCESS for a valid body, SERVER_ERROR for a successful response whose body is missing or
     * invalid, and NETWORK_ERROR for an IOException or an unsuccessful response. A null phone
     * number returns before the flag is set and posts no event.
     */
    private void handleActionFetchUserId() {
        String phoneNumber = GigatoApplication.sv.getPhoneNumber();
        if (phoneNumber == null) return;
        String sha1 = Utils.getSHA1Signature(this, getPackageName());
        fetchingUserId = true;
        Response<FetchUserId.Response> response = null;
        try {
            FetchUserId.Request request =
                    new FetchUserId.Request(phoneNumber, sha1, GigatoApplication.VERSION_CODE);
            response = GigatoApplication.serverCall.fetchUserID(request).execute();
        } catch (IOException e) {
        }
        Result result;
        if (response != null && response.isSuccessful()) {
            if (response.body() != null && response.body().isValid()) {
                result = Result.SUCCESS;
                GigatoApplication.sv.setUserId(response.body().userId);
                // These are queued intents, so they run after this method returns and the user id
                // is stored, which lets them pass the user id gate.
                startResetAndRestoreState(this);
                DataWalletIntentService.startActionRefreshHistory(this);
                DataWalletIntentService.startActionRefreshDataWallet(this);
            } else {
                result = Result.SERVER_ERROR;
            }
        } else {
            result = Result.NETWORK_ERROR;
        }
        // The flag is cleared before the event is posted, so a listener reacting to the event sees
        // isFetchingUserId return false.
        fetchingUserId = false;

        // response.body() is read only on SUCCESS, where it was already checked to be non-null and
        // valid.
        GigatoApplication.eventBus.post(new FetchUserIdDoneEvent(result, (result == Result.SUCCESS)
                ? response.body().userId : null));
    }
}
