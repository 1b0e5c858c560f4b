/*
 * Handles an install broadcast by reading its "referrer" string extra, marking the install as
 * coming from the Play Store and storing the referrer on GigatoApplication.sv. Each broadcast also
 * sends one GoogAnal install event whose label is the referrer, or a fixed placeholder when the
 * extra is missing.
 */
package com.selrevo.gigato.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Logger;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String referrer = extras != null ? extras.getString("referrer") : null;
        // This is set before the referrer check, so the flag is raised even when no referrer or no
        // extras arrive.
        GigatoApplication.sv.setInstalledFromPlayStore(true);
        if (referrer != null) {
            GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSTALL_APP,
                    "From Referrer", referrer, 1L);
            GigatoApplication.sv.setReferrerForInstall(referrer);
        } else {
            GoogAnal.TrackEvent(context, GoogAnal.EVENT_CATEGORY_INSTALL_APP,
                    "From Referrer", "Unknown Referrer (null)", 1L);
            GigatoApplication.sv.setReferrerForInstall("Unknown Referrer (null)");
        }
        Logger.verbose("[InstallReceiver] Referrer is: " + referrer);
    }



}
