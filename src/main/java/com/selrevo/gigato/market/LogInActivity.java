/*
 * Shows a waiting screen while a login runs and reacts to events on the shared bus. It registers
 * in onCreate and unregisters in onDestroy. A logged-in event updates the text, a finished
 * promotion restore opens MainActivity, and cleared app data sends the user to EntryActivity; the
 * last two also close this screen.
 */
package com.selrevo.gigato.market;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.events.AppDataClearedEvent;
import com.selrevo.gigato.events.LoggedInEvent;
import com.selrevo.gigato.events.ResetAndRestorePromotionsDoneEvent;
import com.selrevo.gigato.util.Utils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LogInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        GigatoApplication.eventBus.register(this);

        new CountDownTimer(60 * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {}
        };
    }

    @Override
    protected void onDestroy() {
        // Unregistering before destruction stops the bus from keeping this activity and delivering
        // events to a destroyed screen.
        GigatoApplication.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * MAIN mode delivers the event on the UI thread, where setText must run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(LoggedInEvent msg) {
        TextView body = (TextView) findViewById(R.id.body);
        body.setText("Restoring promotions...");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(ResetAndRestorePromotionsDoneEvent msg) {
        Utils.startActivity(this, MainActivity.class);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(AppDataClearedEvent msg) {
        Utils.startActivity(this, EntryActivity.class);
        finish();
    }
}
