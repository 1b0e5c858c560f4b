/*
 * Picks the first screen at startup, starts it and finishes itself, so it leaves no entry behind
 * in the back stack. startAppFlow tests its conditions in order and the first match wins: an app
 * version change, then a permanent ban, then logging back in with a stored phone number, then
 * completed sign-up with a phone number, and otherwise the intro. Completed sign-up goes to
 * MainActivity when a user id exists, first starting a pending reset-and-restore unless one is
 * already running. Without a user id it goes to UpgradeActivity.
 */
package com.selrevo.gigato.market;

import android.content.Intent;
import android.os.Bundle;

import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.GigatoService.PromotionHelper;
import com.selrevo.gigato.util.Logger;
import com.selrevo.gigato.util.Utils;

import android.app.Activity;

/**
 * Entry activity for app startup.
 *
 */
public class EntryActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Entry Activity - onCreate");
        startAppFlow();
    }

    private void startAppFlow() {
        Class nextActivity;

        // centralized resolver for different code paths on app startup
        if (Utils.appVersionChanged(this)) {
            nextActivity = VersionMismatchActivity.class;
        } else if (GigatoApplication.sv.getIsPermanentBanned()) {
            // Checked before the login and sign-up branches, so a banned user never reaches them.
            nextActivity = PermanentBannedActivity.class;
        } else if (GigatoApplication.sv.getLoggingBackIn() && GigatoApplication.sv.getPhoneNumber() != null) {
            nextActivity = LogInActivity.class;
        } else if (GigatoApplication.sv.getSignUpCompleted() && GigatoApplication.sv.getPhoneNumber() != null) {
            if (!Utils.isStringNullOrEmpty(GigatoApplication.sv.getUserId())) {
                if (GigatoApplication.sv.getResetRestoreHappening() && !PromotionHelper.resetAndRestoreHappeningNow) {
                    // The flag is cleared before the service starts, so a later launch does not
                    // start it a second time.
                    GigatoApplication.sv.setResetRestoreHappening(false);
                    GigatoService.startResetAndRestoreState(this);
                }
                nextActivity = MainActivity.class;
            } else {
                // missing userId but the user thinks the signup has been completed
                nextActivity = UpgradeActivity.class;
            }
        } else {
            nextActivity = IntroActivity.class;
        }

        startActivity(new Intent(EntryActivity.this, nextActivity));
        finish();
    }

}
