/*
 * Measures how much network traffic each open promo unit's app has used, and reschedules itself as
 * a periodic poll. updateDataUsage walks the open units; the first time a unit is seen in this
 * process, startTrackingApp stores the app's current byte counter as a baseline. On later polls,
 * updateTrackedApp adds the bytes used since the previous poll to the mobile or Wi-Fi total and
 * closes the unit once its mobile quota is used. The tracked-unit set and the previous network
 * state are static fields that last only as long as the process. Each poll then queues promotions
 * that may receive a new unit, may start a wallet report, and sets the next alarm through
 * scheduleAlarm.
 */
package com.selrevo.gigato.datamonitor.datausage;

import android.content.Context;

import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.events.PromotionDataChangeEvent;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.network.model.IsPromoValid;
import com.selrevo.gigato.network.model.PromoDistributionMap;
import com.selrevo.gigato.services.DataWalletIntentService;
import com.selrevo.gigato.util.GigatoNotificationController;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.persist.StoredValues;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataUsage {

    /**
     * IDs of units that already have a baseline in this process. After a restart every unit takes
     * the baseline path again, so the first poll only resets its counter.
     */
    private static Set<String> trackedPromoUnits = new HashSet<String>();
    /**
     * Network state at the previous poll. The bytes counted in a poll were used since then, so
     * they are attributed to this state rather than the current one.
     */
    private static boolean wasOnMobile = false;
    private static final String EVENT_ACTION_UPDATE_DATA_USAGE = "updateDataUsage";
    private static final String EVENT_LABEL_INCONSISTENT_PROMOTION_DATA = "inconsistentPromotionData";
    /**
     * Poll delays in milliseconds: 30 seconds on mobile and one hour on Wi-Fi. scheduleAlarm
     * shortens the Wi-Fi delay when a promotion becomes eligible sooner.
     */
    private static final int MOBILE_POLL_DELAY = 30000;
    private static final int WIFI_POLL_DELAY = 3600000;

    public static void updateDataUsage(final Context context) {
        boolean onMobile = Utils.isDeviceOnMobile(context);

        // When this query returns null nothing below runs, including scheduleAlarm, so this call
        // sets no next poll.
        List<DBPromoUnit> dbPromoUnits = DBPromoUnit.queryAllOpen();
        if (dbPromoUnits != null) {
            //PromoUnits available, get data using the promoUnits
            for (final DBPromoUnit dbPromoUnit : dbPromoUnits) {
                DBPromotion dbPromotion = DBPromotion.query(dbPromoUnit.promotionId);
                //track the promoUnit only if its promotion has a valid app uid.
                if (dbPromotion != null && dbPromotion.appUid > 0) {

                    // Inauthentic promotions are skipped without any analytics event, and their
                    // units never get a baseline.
                    if (!dbPromotion.inauthentic) {
                        if (!trackedPromoUnits.contains(dbPromoUnit.promoUnitId)) {
                            //start tracking the promoUnit.
                            startTrackingApp(dbPromoUnit, dbPromotion.appUid);
                        } else {
                            // wasOnMobile, not onMobile, is passed because the byte difference
                            // covers the interval since the previous poll.
                            updateTrackedApp(context, dbPromoUnit, dbPromotion.appUid, wasOnMobile);
                        }
                    }
                } else {
                    // A unit whose promotion row is missing or has no positive uid is reported as
                    // inconsistent on every poll while it stays open.
                    GoogAnal.TrackEvent(GigatoApplication.context, GoogAnal.EVENT_CATEGORY_INSIDE_DATAUSAGE, EVENT_ACTION_UPDATE_DATA_USAGE, EVENT_LABEL_INCONSISTENT_PROMOTION_DATA, 1L);
                }
            }
            // Updated only after all units are processed, so every unit in one poll uses the same
            // previous state.
            wasOnMobile = onMobile;
            //update the home page UI to show the change in data usage.
            GigatoApplication.eventBus.post(PromotionDataChangeEvent.instance);
            GigatoNotificationController.pushProgressNotification(context);

            // Refresh eligibility for promotions on the marketplace.
            long currentTime = System.currentTimeMillis();
            List<DBPromotion> dbPromotions = DBPromotion.queryAllInstalledPromotionsWithoutOpenPromoUnits(context);
            if (dbPromotions != null) {
                List<String> promotionUnitsToFetch = GigatoApplication.sv.getEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER);
                for (DBPromotion dbPromotion : dbPromotions) {
                    // A promotion is queued when its wait for the next unit has run out (zero or
                    // less left) and it is not already listed, which keeps the stored list free of
                    // duplicates.
                    if (dbPromotion.getTimeToNextPossiblePromoUnit(currentTime) <= 0 && !promotionUnitsToFetch.contains(dbPromotion.packageName)) {
                        promotionUnitsToFetch.add(dbPromotion.packageName);
                    }
                }
                // The list is written back even when nothing was added.
                GigatoApplication.sv.setEncryptedStringList(StoredValues.KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER, promotionUnitsToFetch);
            }

            GigatoService.checkQueuedPromotionsAndFetch(context);

            // Check data wallet and report data wallet update to server if needed.
            PromoDistributionMap dataToStore = DBPromoUnit.queryAllWithUnreportedData();
            // A report starts only once mbToAdd reaches the configured dataReportThreshold. For
            // example, with a threshold of 10, a value of 9 waits for a later poll and 10 triggers
            // the report.
            if (dataToStore != null && dataToStore.mbToAdd >= GigatoApplication.sv.getUserConfig().dataReportThreshold) {
                DataWalletIntentService.startActionReportDataWalletUpdateToServer(context);
            }

            scheduleAlarm(context, onMobile);
        }
    }

    /**
     * Picks the next poll delay. On mobile it is 30,000 ms. On Wi-Fi it is the smaller of one hour
     * and the shortest wait until any installed promotion without an open unit can get one, but
     * never under 30,000 ms. For example, a wait of 600,000 ms gives a 10-minute delay, and an
     * already due promotion (negative wait) gives 30,000 ms.
     */
    private static void scheduleAlarm(Context context, boolean onMobile) {
        long interval = 0;
        if (onMobile) {
            interval = MOBILE_POLL_DELAY;
        } else {
            interval = WIFI_POLL_DELAY;
            List<DBPromotion> dbPromotions = DBPromotion.queryAllInstalledPromotionsWithoutOpenPromoUnits(context);
            if (dbPromotions != null) {
                long currentTime = System.currentTimeMillis();
                for (DBPromotion dbPromotion : dbPromotions) {
                    long timeToNextPossiblePromoUnit = dbPromotion.getTimeToNextPossiblePromoUnit(currentTime);
                    interval = interval > timeToNextPossiblePromoUnit ? timeToNextPossiblePromoUnit : interval;
                }
            }
            if (interval < MOBILE_POLL_DELAY) {
                interval = MOBILE_POLL_DELAY;
            }
        }
        Utils.setGigatoActionAlarm(context, interval, GigatoService.ACTION_UPDATE_DATA_USAGE, -1);
    }

    /**
     * Starts tracking the data usage of a promo unit's app.
     */
    private static DBPromoUnit startTrackingApp(DBPromoUnit promoUnit, int uid) {
        // The ID is recorded first, so the next poll takes the update path.
        trackedPromoUnits.add(promoUnit.promoUnitId);
        // The uid's current received plus sent byte counter becomes the baseline; no usage is
        // added on this first sighting.
        promoUnit.startBytes = TrafficStatsWrapper.getTrafficStatsBytesForUid(uid);
        promoUnit.updateTimestamp = System.currentTimeMillis();
        // startTimestamp is set only when it is still 0, so re-entering this method after a
        // restart keeps the original start.
        if(promoUnit.startTimestamp == 0) {
            promoUnit.startTimestamp = promoUnit.updateTimestamp;
        }
        promoUnit.update();
        return promoUnit;
    }

    /**
     * Persists data to the database and prepares any necessary tasks.
     */
    private static DBPromoUnit updateTrackedApp(Context context, DBPromoUnit promoUnit, int uid, boolean onMobile) {
        // The counter now minus the counter at the last poll is the traffic since then. For
        // example, a baseline of 5,000,000 and a counter of 5,800,000 add 800,000 bytes.
        long startBytes = promoUnit.startBytes;
        long bytes = TrafficStatsWrapper.getTrafficStatsBytesForUid(uid);
        long difference = bytes - startBytes;

        long updateTimestamp = System.currentTimeMillis();
        if (onMobile) {
            promoUnit.mobileUsedData = promoUnit.mobileUsedData + difference;
            promoUnit.capMobileUsedData();
            // The quota is converted from MB to bytes, so 50 MB gives 52,428,800 bytes. It is
            // compared after capMobileUsedData has run.
            if (promoUnit.mobileUsedData >= promoUnit.promoUnitUseQuotaInMb * 1048576L) {
                //Mobile data quota for this promoUnit has been reached.
                Boolean promoValid;
                try {
                    IsPromoValid.Request request = new IsPromoValid.Request(GigatoApplication.sv.getUserId(), promoUnit.promotionId);
                    promoValid = GigatoApplication.serverCall.isPromoValid(request).execute().body();
                    // A null body, like any exception from the call, is treated as valid.
                    promoValid = promoValid == null ? true : promoValid;
                } catch (Exception e) {
                    promoValid = true;
                }
                // The unit leaves the tracked set only when closePromoUnit returns true; otherwise
                // it keeps being updated on later polls.
                if (promoUnit.closePromoUnit(updateTimestamp, promoValid)) {
                    trackedPromoUnits.remove(promoUnit.promoUnitId);
                }
            }
        } else {
            // Wi-Fi traffic accumulates without any quota check.
            promoUnit.wifiUsedData = promoUnit.wifiUsedData + difference;
        }
        // The current counter becomes the new baseline on both paths, so each byte is counted in
        // one poll only.
        promoUnit.startBytes = bytes;
        promoUnit.updateTimestamp = updateTimestamp;
        promoUnit.update();
        return promoUnit;
    }
}
