/*
 * Runs two background actions, one intent at a time, on an IntentService worker thread: checking
 * the oldest pending recharge and refreshing the data pack size through DataWalletIntentService. A
 * recharge check asks the server about the first stored ID. On a final status it notifies through
 * GigatoGcmListenerService.pushRechargeStatusNotification and removes that ID, scheduling an
 * immediate check when more IDs remain. Pending or in-progress status, an empty body or any
 * exception reschedules the check after ten minutes, and a disabled device clears the whole list.
 */
package com.selrevo.gigato.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.network.model.RequestRecharge;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.GigatoService.GigatoService;

import java.util.List;

import retrofit2.Response;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class RechargeService extends IntentService {

    /**
     * 60 * 10 * 1000 = 600000 milliseconds, i.e. ten minutes between retries.
     */
    public static final int CHECK_RECHARGE_STATUS_POLL_TIME = 60 * 10 * 1000; // 10 mins


    private static final String ACTION_GET_DATA_PACK_SIZE_ON_UPGRADE =
            "com.selrevo.gigato.services.action.GET_DATA_PACK_SIZE_ON_UPGRADE";

    /**
     * The alarms below schedule GigatoService.ACTION_CHECK_RECHARGE_STATUS, not this constant;
     * this one is used only by startActionCheckRechargeStatus.
     */
    private static final String ACTION_CHECK_RECHARGE_STATUS = "checkRechargeStatus";

    /**
     * Queues the intent; IntentService handles queued intents one after another on its single
     * worker thread.
     */
    public static void startActionCheckRechargeStatus(Context context) {
        Intent intent = new Intent(context, RechargeService.class);
        intent.setAction(ACTION_CHECK_RECHARGE_STATUS);
        context.startService(intent);
    }

    public static void startActionGetDataPackSizeOnUpgrade(Context context) {
        Intent intent = new Intent(context, RechargeService.class);
        intent.setAction(ACTION_GET_DATA_PACK_SIZE_ON_UPGRADE);
        context.startService(intent);
    }

    public RechargeService() {
        super("RechargeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_CHECK_RECHARGE_STATUS:
                    handleCheckRechargeStatus();
                    break;
                case ACTION_GET_DATA_PACK_SIZE_ON_UPGRADE:
                    DataWalletIntentService.updateDataPackSize();
            }
        }
    }

    /**
     * Each run checks only the first ID in the list. Any remaining IDs are reached through the
     * alarm chain that this method schedules.
     */
    private void handleCheckRechargeStatus() {
        List<String> listOfRechargeIDs = GigatoApplication.sv.getRechargeRequests();
        if (listOfRechargeIDs != null && !listOfRechargeIDs.isEmpty()) {
            String firstRechargeID = listOfRechargeIDs.get(0);
            try {
                // execute() makes the network call synchronously, which is acceptable because this
                // runs on the IntentService worker thread.
                Response<RequestRecharge.Response> rechargeStatusResponse =
                        GigatoApplication.serverCall.checkRechargeStatus(firstRechargeID, GigatoApplication.sv.getUserId()).execute();

                RequestRecharge.Response responseData = rechargeStatusResponse.body();
                // The HTTP code is checked for a disabled device before the body is looked at.
                if (Utils.isDeviceDisabled(rechargeStatusResponse.code())) {
                    // device has been disabled, so reset all the recharge requests
                    GigatoApplication.sv.setRechargeRequests(null);
                    Utils.setDeviceDisabledAndBroadcast(getBaseContext());
                } else if (responseData != null && responseData.statusCode != RequestRecharge.Response.STATUS_CODE_PENDING && responseData.statusCode != RequestRecharge.Response.STATUS_CODE_IN_PROGRESS) {

                    GigatoGcmListenerService.RechargeStatusParams params =
                            new GigatoGcmListenerService.RechargeStatusParams(responseData);
                    GigatoGcmListenerService.pushRechargeStatusNotification(this, params);

                    // remove from the list
                    List<String> currentRechargeIDs = GigatoApplication.sv.getRechargeRequests();
                    if (currentRechargeIDs != null && currentRechargeIDs.contains(firstRechargeID)) {
                        currentRechargeIDs.remove(firstRechargeID);

                        GigatoApplication.sv.setRechargeRequests(currentRechargeIDs);
                        // A delay of 0 chains straight on to the next pending ID.
                        if (currentRechargeIDs.size() > 0) {
                            // check the next request right away
                            Utils.setGigatoActionAlarm(this, 0, GigatoService.ACTION_CHECK_RECHARGE_STATUS, -1);
                        }
                    }
                } else {
                    // poll again later
                    Utils.setGigatoActionAlarm(this, CHECK_RECHARGE_STATUS_POLL_TIME, GigatoService.ACTION_CHECK_RECHARGE_STATUS, -1);
                }
            } catch (Exception e) {
                // poll again later
                Utils.setGigatoActionAlarm(this, CHECK_RECHARGE_STATUS_POLL_TIME, GigatoService.ACTION_CHECK_RECHARGE_STATUS, -1);
            }
        }
    }
}
