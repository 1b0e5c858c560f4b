/*
 * Lets the user trigger a user-id fetch through GigatoService and waits on the event bus for the
 * resulting FetchUserIdDoneEvent. If a user id is already stored, it goes straight to the main
 * activity. Button and progress visibility reflect whether a fetch is running, also on creation
 * through isFetchingUserId, so a recreated screen still shows progress. Success opens the main
 * activity, a server error opens EntryActivity, and any other result brings the button back for a
 * retry.
 */
package com.selrevo.gigato.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.events.FetchUserIdDoneEvent;
import com.selrevo.gigato.events.Result;
import com.selrevo.gigato.util.Utils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import android.app.Activity;

/**
 * This activity is used for upgrading Gigato.
 */
public class UpgradeActivity extends Activity {
    private TextView upgradeButton;
    private ProgressBar progressBar;
    private static final String EVENT_LABEL_DEVICE_DISABLED = "Device Disabled";
    private static final String EVENT_LABEL_STARTED = "Started";
    private static final String EVENT_LABEL_FAILED = "Failed";
    private static final String EVENT_LABEL_SUCCESSFUL_FETCHED_USER_ID = "Successful : Fetched userId";

    /**
     * A non-final instance field; onCreate appends the version name to it once per instance.
     */
    private String EVENT_ACTION_UPGRADING_TO_VERSION = "Upgrading Gigato to Version ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        upgradeButton = (TextView) findViewById(R.id.upgrade_button);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        EVENT_ACTION_UPGRADING_TO_VERSION = EVENT_ACTION_UPGRADING_TO_VERSION + Utils.getGigatoVersionName();

        // A stored user id means no fetch is needed. finish() does not end onCreate, so the rest
        // of the setup, including bus registration, still runs and onDestroy later unregisters.
        if(GigatoApplication.sv.getUserId() != null) {
            Utils.launchMainActivity(GigatoApplication.context);
            finish();
        }

        if (GigatoService.isFetchingUserId()) {
            upgradeButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                // The fetch is started with the application context; its outcome arrives only
                // through onBusEvent.
                GigatoService.startActionFetchUserId(GigatoApplication.context);
            }
        });
        // Events are delivered only while registered, so this call must be paired with the
        // unregister call in onDestroy.
        GigatoApplication.eventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        GigatoApplication.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Method that handles the event posted by {@link GigatoService#startActionFetchUserId(Context)}.
     * Gives updates made by this service so they can be used to update the UI.
     *
     * @param fetchUserIdDoneEvent Event broadcasted the {@link GigatoService#startActionFetchUserId(Context)}
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(FetchUserIdDoneEvent fetchUserIdDoneEvent) {
        // ThreadMode.MAIN makes EventBus run this on the UI thread, where the view changes must
        // happen.
        progressBar.setVisibility(View.GONE);

        if (fetchUserIdDoneEvent.result == Result.SUCCESS) {
            Utils.launchMainActivity(GigatoApplication.context);
            finish();
        } else if (fetchUserIdDoneEvent.result == Result.SERVER_ERROR) {
            Intent entryActivityIntent = new Intent(UpgradeActivity.this, EntryActivity.class);
            // The entry screen is started in a new task, and this screen finishes.
            entryActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(entryActivityIntent);
            finish();
        } else {
            // Any result other than success or server error re-shows the button for another
            // attempt.
            upgradeButton.setVisibility(View.VISIBLE);
        }
    }
}
