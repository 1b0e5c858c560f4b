/*
 * Reads the package name from the intent's data URI and dispatches on the action. First-time
 * installs and final removals are logged to Google Analytics and handed to GigatoService, while
 * updates are only logged.
 */
package com.selrevo.gigato.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.GigatoService.PromotionHelper;

/**
 * Hands app installs and removals to GigatoService. The removal and the install that make up an
 * update carry EXTRA_REPLACING and are only tracked, as the update itself.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package as package:<name>; without data there is no name to
        // act on.
        if (intent.getData() == null) return;
        String packageName = intent.getData().getSchemeSpecificPart();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                if (!replacing) {
                    PromotionHelper.trackPackageActionOnGoogleAnalytics(context, packageName, PromotionHelper.PACKAGE_ADDED_INTENT);
                    // An install starts two service actions: the general package-added handling
                    // and a refresh of that one app's installation state.
                    GigatoService.startActionPackageAdded(context, packageName);
                    GigatoService.startActionUpdateOneAppInstallation(context, packageName);
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if (!replacing) {
                    PromotionHelper.trackPackageActionOnGoogleAnalytics(context, packageName, PromotionHelper.PACKAGE_REMOVED_INTENT);
                    GigatoService.startActionPackageRemoved(context, packageName);
                }
                break;
            // An update sends this once, after the removed and added broadcasts with
            // EXTRA_REPLACING that the checks above skip.
            case Intent.ACTION_PACKAGE_REPLACED:
                PromotionHelper.trackPackageActionOnGoogleAnalytics(context, packageName, PromotionHelper.PACKAGE_REPLACED_INTENT);
                break;
        }
    }
}
