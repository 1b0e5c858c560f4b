/*
 * Rebuilds and refreshes the locally stored promotions from the server, and records package
 * install, remove and replace broadcasts in analytics. resetAndRestorePromotions wipes all
 * promotion and promo-unit rows. It then calls setupPromotionsFromScratch, which calls
 * setupAllPromotions to refetch the promotion list and details, and then restores the user's promo
 * units, wallet balance and tokens from the user-state call. setupAllPromotions can also run
 * alone, for example after a pull to refresh; it then posts a done event instead of scheduling the
 * next refresh alarm. Every server call here goes through execute(), so each method blocks its
 * calling thread until the responses arrive.
 */
package com.selrevo.gigato.GigatoService;

import android.content.Context;

import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.events.PromotionListUpdateEvent;
import com.selrevo.gigato.events.PromotionPullToRefreshDoneEvent;
import com.selrevo.gigato.events.ResetAndRestorePromotionsDoneEvent;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.model.Promotion;
import com.selrevo.gigato.network.model.GetAllPromotionPackagenames;
import com.selrevo.gigato.network.model.GetAllPromotions;
import com.selrevo.gigato.network.model.GetUserState;
import com.selrevo.gigato.network.model.PromotionUnitState;
import com.selrevo.gigato.services.DataWalletIntentService;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Response;

public class PromotionHelper {
    /**
     * In-memory flag that is true only while resetAndRestorePromotions runs. It is cleared whether
     * the restore succeeds or fails, unlike the persisted reset-restore flag, which is cleared
     * only on success.
     */
    public static boolean resetAndRestoreHappeningNow = false;

    /**
     * Analytics action names. trackPackageActionOnGoogleAnalytics picks the sponsored or
     * non-sponsored variant by whether the package is among the stored promotions.
     */
    public static final String GA_ACTION_SPONSORED_APP_ADDED = "Added Sponsored App";
    public static final String GA_ACTION_SPONSORED_APP_REMOVED = "Removed Sponsored App";
    public static final String GA_ACTION_SPONSORED_APP_REPLACED = "Replaced Sponsored App";
    public static final String GA_ACTION_NON_SPONSORED_APP_ADDED = "Added Non-Sponsored App";
    public static final String GA_ACTION_NON_SPONSORED_APP_REMOVED = "Removed Non-Sponsored App";
    public static final String GA_ACTION_NON_SPONSORED_APP_REPLACED = "Replaced Non-Sponsored App";

    /**
     * Action strings that trackPackageActionOnGoogleAnalytics switches on; any other string
     * records nothing.
     */
    public static final String PACKAGE_ADDED_INTENT = "Package Added";
    public static final String PACKAGE_REMOVED_INTENT = "Package Removed";
    public static final String PACKAGE_REPLACED_INTENT = "Package Replaced";

    /**
     * Action and labels for the analytics event that reports the outcome of a reset and restore.
     */
    public static final String EVENT_ACTION_RESET_AND_RESTORE = "Reset and Restore";
    public static final String EVENT_LABEL_FAILED = "Failed";
    public static final String EVENT_LABEL_SUCCESSFUL = "Successful";

    /**
     * Returns true only when the user-state request got a successful HTTP status and
     * setupAllPromotions produced a non-empty package list. A null userId skips all server work
     * and yields false. The restore block below also requires a valid body, while the returned
     * flag depends on the HTTP status alone.
     */
    private static boolean setupPromotionsFromScratch(Context context, String userId) {
        List<String> sponsoredPackageNames = null;
        // Without the user's state the units, balance and tokens are not restored.
        boolean userStateFetched = false;

        // Passing false makes setupAllPromotions schedule its refresh alarm rather than post the
        // pull-to-refresh event. The returned list holds every promotion package name from the
        // server, installed or not, or null when loading failed.
        if(userId != null) {
            //Setup promotions
            sponsoredPackageNames = setupAllPromotions(context, userId, false);
            //Restore any promo units.
            Response<GetUserState.Response> callResponse = null;
            GetUserState.Response response = null;
            try {
                // If this throws an IOException, callResponse stays null, and both the flag and
                // the restore check below treat that as failure.
                callResponse = GigatoApplication.serverCall.getUserState(userId, Utils.getGigatoVersionCode()).execute();
                response = callResponse.body();
                userStateFetched = callResponse.isSuccessful();
            } catch (IOException e) {

            }
            // Units are restored only when both the promotion list and the user state arrived. A
            // failed promotion fetch therefore restores nothing, even when the user state is
            // valid.
            if(sponsoredPackageNames != null && callResponse != null && callResponse.isSuccessful() && response != null && response.isValid()) {
                for(PromotionUnitState pus : response.promotionUnitStateAsList) {
                    // A unit is recreated only for a package that is in the current promotion list
                    // and whose app is installed on this device. Units of delisted or uninstalled
                    // apps are dropped.
                    if(sponsoredPackageNames.contains(pus.packageName) && Utils.isSponsorAppInstalled(context, pus.packageName)) {
                        //create a DBPromoUnit object
                        DBPromoUnit dbPromoUnit = new DBPromoUnit(pus);
                        dbPromoUnit.createOrUpdate(context);
                    }
                }
                // The balance, audit token and recharge token are overwritten in the same success
                // branch as the units, so they are all restored or none are.
                GigatoApplication.sv.setDataWalletBalance(response.dataWalletBalance);
                GigatoApplication.sv.setAuditTokenForDataWallet(response.auditToken);
                GigatoApplication.sv.setRechargeToken(response.rechargeToken);
            }
        }
        // MY_APPS is posted whether or not anything was restored, so listeners refresh even after
        // a failure.
        GigatoApplication.eventBus.post(PromotionListUpdateEvent.MY_APPS);
        return userStateFetched && !(Utils.isCollectionNullOrEmpty(sponsoredPackageNames));
    }

    /**
     * Called when reset and restore is needed.
     */
    protected static void resetAndRestorePromotions(Context context, String userId) {
        // Both flags are set before anything is deleted, so other code can see that a restore is
        // under way. Services are stopped first so that no poll touches the tables while they are
        // cleared.
        resetAndRestoreHappeningNow = true;
        GigatoApplication.sv.setResetRestoreHappening(true);
        //Stop all the possible data usage poll and check etc. Stop all alarms!
        Utils.stopServices(context);
        //Delete all data.
        DBPromotion.deleteAll();
        // No promotion or promo-unit row survives this point; the calls below rebuild them from
        // the server.
        DBPromoUnit.deleteAll();
        //setup promotions again as in a onboarding process.
        if(setupPromotionsFromScratch(context, userId)) {
            //promotions were successfully retrieved.
            GigatoApplication.sv.setFtueCompleted(true);
            // The persisted reset-restore flag is cleared only here, so after a failed restore it
            // stays true.
            GigatoApplication.sv.setResetRestoreHappening(false);
            Utils.initiateSimility(context);//done before setting up alarms.
            GigatoApplication.sv.setPromotionsLoadingGraphicNeeded(false);
            DataWalletIntentService.startActionRefreshDataWallet(context);
            Utils.reportUserData(context);
            //Restore successful. Set up alarms to continue.
            Utils.setGigatoActionAlarm(context, 30000L, GigatoService.ACTION_UPDATE_DATA_USAGE, -1);
            GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_PROMOTION_HELPER, EVENT_ACTION_RESET_AND_RESTORE, EVENT_LABEL_SUCCESSFUL, 1L);
        } else {
            // On failure no alarm is set here, and the persisted reset-restore flag stays set.
            GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_PROMOTION_HELPER, EVENT_ACTION_RESET_AND_RESTORE, EVENT_LABEL_FAILED, 1L);
        }

        //Notify listeners upon success or failure.
        resetAndRestoreHappeningNow = false;
        // Posted on both paths after the in-memory flag is cleared, so listeners already read it
        // as false.
        GigatoApplication.eventBus.post(new ResetAndRestorePromotionsDoneEvent());
    }

    /**
     * This method retrieves from the server all the promotions that the user is eligible for.
     * It creates the promotions and schedules the alarm for refreshing them.
     * Returns all promotion package names, or null if retrieving them failed.
     */
    public static List<String> setupAllPromotions(Context context, String userId, boolean fromPullToRefresh) {
        //Delete all promotions possible for redownload.
        DBPromoUnit.deleteAllFullyReportedPromoUnits();
        //Get all promotion package names.
        Response<GetAllPromotionPackagenames.Response> callResponse = null;
        // If the request throws, callResponse stays null and the validity check below skips the
        // whole partition step.
        GetAllPromotionPackagenames.Response response = null;
        try {
            callResponse = GigatoApplication.serverCall.getAllPromotionPackageNames(userId).execute();
            response = callResponse.body();
        } catch (IOException e) {

        }
        //Begin populating the following variables
        List<String> allSponsoredPackageNames = new ArrayList<String>();
        // Stays null unless the package-name call succeeds. It is also the return value, so null
        // tells callers that loading failed.
        List<String> allPromoPackageNames = null;
        List<String> allNonSponsoredPromoPackageNames = new ArrayList<String>();
        List<Promotion> promotions = null;
        //checks the function call to ensure it was successful.
        if(callResponse != null && callResponse.isSuccessful() && response != null && response.isValid()) {
            allPromoPackageNames = response.allPromoPackageNames;
            Utils.checkUsageBytes();
            // Stored promotions that the server no longer lists are deleted before the new details
            // are written.
            List<DBPromotion> dbPromotions = DBPromotion.queryAll();
            if(dbPromotions != null) {
                for(DBPromotion dbPromotion : dbPromotions) {
                    if(!allPromoPackageNames.contains(dbPromotion.packageName)) {
                        dbPromotion.delete();
                    }
                }
            }

            //finds all sponsored and non sponsored packages from the list of all
            for(String packageName : allPromoPackageNames) {
                // A listed package counts as sponsored when its app is installed, and as
                // non-sponsored otherwise. For example, server list [a, b, c] with only b
                // installed gives sponsored [b] and non-sponsored [a, c].
                if(Utils.isSponsorAppInstalled(context, packageName)) {
                    allSponsoredPackageNames.add(packageName);
                } else {
                    allNonSponsoredPromoPackageNames.add(packageName);
                }
            }
            //for UA
            Set<String> allAppTags = new HashSet<String>(allSponsoredPackageNames);
            // Only installed promotion packages become user-attribute tags, and the set drops
            // duplicate names.
            Utils.addAllPackageActionTagsUA(allAppTags);
        }

        //Get details for each of the promotions
        if(!allSponsoredPackageNames.isEmpty() || !allNonSponsoredPromoPackageNames.isEmpty()) {
            // This request is skipped when both lists are empty. That covers a failed package-name
            // call, which returns null, and also a valid but empty list, which returns an empty
            // list rather than null.
            GetAllPromotions.Request request = new GetAllPromotions.Request(userId, allSponsoredPackageNames, allNonSponsoredPromoPackageNames, Utils.getAndroidId(context), Utils.getImei(context));
            Response<GetAllPromotions.Response> callResponseAllPromotions = null;
            GetAllPromotions.Response response_all_promotions = null;
            try {
                callResponseAllPromotions = GigatoApplication.serverCall.getAllPromotions(request).execute();
                response_all_promotions = callResponseAllPromotions.body();
            } catch (IOException e) {

            }
            // the callResponse is used to check the validity of the call and
            // response is used to check the validity of what was returned.
            if(callResponseAllPromotions != null && callResponseAllPromotions.isSuccessful() && response_all_promotions != null && response_all_promotions.isValid()) {
                promotions = response_all_promotions.allPromotionUnits;
                for(Promotion promotion : promotions) {
                    //create a DBPromotion object
                    DBPromotion existing_dbPromotion = DBPromotion.query(promotion.getPackageName());
                    // The stored row for the same package, if there is one, is handed in so the
                    // new object is built on top of it before being written.
                    DBPromotion dbPromotion = new DBPromotion(context, promotion, existing_dbPromotion);
                    dbPromotion.createOrUpdate();
                }
            } else {
                // A failed details call turns the result into null even though the package names
                // were fetched, so callers treat the whole setup as failed.
                allPromoPackageNames = null;
            }
        }

        // A pull to refresh only posts its done event. Other callers get the next refresh
        // scheduled 21,600,000 ms (6 hours) ahead.
        if(fromPullToRefresh) {//If it is from pull to refresh, post to popup as done.
            GigatoApplication.eventBus.post(new PromotionPullToRefreshDoneEvent());
        } else {//if not from pull to refresh,
            Utils.setGigatoActionAlarm(context, 21600000L, GigatoService.ACTION_REFRESH_DATA, -1);
        }

        // NEW_APPS is posted on every path, including failures.
        GigatoApplication.eventBus.post(PromotionListUpdateEvent.NEW_APPS);
        return allPromoPackageNames;
    }

    /**
     * Records one analytics event per package broadcast, labelled with the package name. Sponsored
     * here means the package is among the stored promotions, whether or not it is installed.
     */
    public static void trackPackageActionOnGoogleAnalytics(Context context, String packageName, String action) {
        List<String> sponsoredPackageList = DBPromotion.queryAllPackageNamesOrderByAppName();
        // With no stored promotions nothing is tracked at all, not even the non-sponsored events.
        if(!Utils.isCollectionNullOrEmpty(sponsoredPackageList)){
            // The String switch compares with equals, so the action must match one of the intent
            // constants exactly.
            switch (action){
                case PACKAGE_ADDED_INTENT:
                    if(sponsoredPackageList.contains(packageName)){
                        //                  Category                     ; Action                    ; Label
                        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_APP_PACKAGES, GA_ACTION_SPONSORED_APP_ADDED, packageName, 1L);
                    } else {
                        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_APP_PACKAGES, GA_ACTION_NON_SPONSORED_APP_ADDED, packageName, 1L);
                    }
                    break;
                case PACKAGE_REMOVED_INTENT:
                    if(sponsoredPackageList.contains(packageName)){
                        //Track in google analytics with label as the packageName.
                        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_APP_PACKAGES, GA_ACTION_SPONSORED_APP_REMOVED, packageName, 1L);
                    } else {
                        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_APP_PACKAGES, GA_ACTION_NON_SPONSORED_APP_REMOVED, packageName, 1L);
                    }
                    break;
                case PACKAGE_REPLACED_INTENT:
                    if(sponsoredPackageList.contains(packageName)){
                        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_APP_PACKAGES, GA_ACTION_SPONSORED_APP_REPLACED, packageName, 1L);
                    } else {
                        GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSIDE_APP_PACKAGES, GA_ACTION_NON_SPONSORED_APP_REPLACED, packageName, 1L);
                    }
                    break;
            }
        }
    }
}
