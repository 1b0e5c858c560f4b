package com.selrevo.gigato;

import com.selrevo.gigato.datamonitor.model.DBHistoryEntry;
import com.selrevo.gigato.datamonitor.model.DBPromoUnit;
import com.selrevo.gigato.datamonitor.model.DBPromotion;
import com.selrevo.gigato.market.GigatoApplication;

import java.io.IOException;

import gigato.server.ReplacementServer;

/**
 * The app as Robolectric creates it for each test, with a fresh replacement server running on
 * loopback and the app pointed at it before GigatoApplication.onCreate reads the setting.
 */
public class TestGigatoApplication extends GigatoApplication {

    static ReplacementServer server;

    @Override
    public void onCreate() {
        if (server != null) server.stop();
        try {
            server = ReplacementServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("gigato.server", server.url());
        useAndroidCallbackThread();
        // A new process has no Daos yet; Robolectric keeps the last test's, bound to its closed database.
        DBPromotion.clearDao();
        DBPromoUnit.clearDao();
        DBHistoryEntry.clearDao();
        // Nor has it set up the diagnostics file (GigatoApplication does it once per process).
        try {
            java.lang.reflect.Field diagnostics = GigatoApplication.class.getDeclaredField("gigatoDiagnosticsHelper");
            diagnostics.setAccessible(true);
            diagnostics.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // And a new phone's traffic counters start at nothing.
        ShadowUidTrafficStats.reset();
        super.onCreate();
    }

    /**
     * Retrofit delivers callbacks on Android's main thread only when it sees the Dalvik VM, which
     * it checks once, when its Platform class loads.
     */
    static void useAndroidCallbackThread() {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestGigatoApplication.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
