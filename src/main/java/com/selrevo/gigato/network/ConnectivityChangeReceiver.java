package com.selrevo.gigato.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.events.ConnectivityRestoredEvent;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.util.Utils;

/**
 * When the network comes back, tells the screens waiting for it and resumes a log-in that failed
 * for want of a network.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utils.isNetworkAvailable(context)) return;
        GigatoApplication.eventBus.post(ConnectivityRestoredEvent.instance);
        if (GigatoApplication.sv.getReLogInOnConnectivityRestored()) {
            GigatoApplication.sv.setReLogInOnConnectivityRestored(false);
            GigatoService.startActionLogIn(context);
        }
    }
}
