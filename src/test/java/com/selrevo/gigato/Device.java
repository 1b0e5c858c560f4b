package com.selrevo.gigato;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.selrevo.gigato.market.GigatoApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;

import gigato.server.ReplacementServer;
import okhttp3.OkHttpClient;

/**
 * Plays the phone around the app in tests: runs the services the app starts, waits for its
 * network calls, and hands it what the replacement server sends (SMS, pushes) and the alarms it
 * set, the way Android would.
 */
public class Device {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ReplacementServer server() {
        return TestGigatoApplication.server;
    }

    /**
     * Runs main-thread work, started services and network calls until the app is idle.
     */
    public static void settle() {
        OkHttpClient client = (OkHttpClient) GigatoApplication.retrofit.callFactory();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                runService(service);
            } else if (client.dispatcher().runningCallsCount() > 0) {
                sleep(5);
            } else {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Runs one started service as Android would: an IntentService handles the intent, another
     * service gets onStartCommand.
     */
    static void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
            if (service instanceof IntentService) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fires the alarms the app has set for this action, as if their time had come. Alarms they
     * set again wait for the next call.
     */
    public static void fireAlarms(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(alarms.getScheduledAlarms())) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
