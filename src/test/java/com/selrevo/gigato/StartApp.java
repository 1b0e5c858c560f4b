/*
 * Works both as a command-line entry point and as a JUnit test. main starts the replacement
 * server, publishes its URL in a system property, and runs this class through JUnitCore. The start
 * test then builds the entry activity, follows every activity intent queued after it until none is
 * left, and prints the last activity and its visible texts. The exit code reports whether the test
 * passed.
 */
package com.selrevo.gigato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrevo.gigato.market.EntryActivity;
import com.selrevo.gigato.market.GigatoApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gigato.server.ReplacementServer;

/**
 * The start command (see README): starts the replacement server on loopback, then creates
 * GigatoApplication and the manifest's launcher activity under Robolectric, follows the screens it
 * opens, and prints the activity it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GigatoApplication.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // The property has to be set before JUnitCore runs, because the application reads the
        // server setting when it is created.
        System.setProperty("gigato.server", server.url());
        Result result = new JUnitCore().run(StartApp.class);
        server.stop();
        // On failure, the failures are printed to standard error and the process exits with status
        // 1; otherwise it exits with 0.
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void start() {
        // Called before any activity is built, because Retrofit chooses its callback thread once,
        // when its Platform class loads.
        TestGigatoApplication.useAndroidCallbackThread();
        Activity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Device.settle();
        Intent next;
        // Each queued intent is taken from the queue and built as the next activity, so the loop
        // stops at the first screen that starts nothing further.
        while ((next = shadowOf(Device.app()).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            Device.settle();
        }
        System.out.println("Reached " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The unchecked cast relies on started intents naming activity classes.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any of its ancestors is hidden, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        // Texts are printed depth first in child order, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
