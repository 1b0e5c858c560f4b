/*
 * Sends the Play Store install-referrer broadcast to the manifest's receivers and checks that the
 * app records a Play Store install and stores the referrer extra.
 */
package com.selrevo.gigato.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selrevo.gigato.Device;
import com.selrevo.gigato.market.GigatoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Test
    public void thePlayStoreInstallBroadcastStoresTheReferrer() {
        Device.broadcastToManifest(new Intent(INSTALL_REFERRER).putExtra("referrer", "utm_source=friend"));

        assertTrue(GigatoApplication.sv.getInstalledFromPlayStore());
        assertEquals("utm_source=friend", GigatoApplication.sv.getReferrerForInstall());

        // Without a referrer extra the stored referrer becomes a fixed text naming the missing
        // value, and the earlier referrer is overwritten.
        Device.broadcastToManifest(new Intent(INSTALL_REFERRER));
        assertEquals("Unknown Referrer (null)", GigatoApplication.sv.getReferrerForInstall());
    }
}
