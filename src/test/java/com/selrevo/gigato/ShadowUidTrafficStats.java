package com.selrevo.gigato;

import android.net.TrafficStats;

import com.selrevo.gigato.GigatoService.GigatoService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the phone's per-uid traffic counters, which Robolectric's own TrafficStats shadow
 * does not keep: a test sets the bytes an app's uid has received, and the app reads them back. A
 * phone without per-uid counters answers UNSUPPORTED.
 */
@Implements(TrafficStats.class)
public class ShadowUidTrafficStats {

    private static final Map<Integer, Long> rxBytes = new HashMap<>();
    private static boolean supported = true;

    public static void setSupported(boolean perUidCounters) {
        supported = perUidCounters;
    }

    /** Counts bytes more as received by the uid, as the phone would while that app uses data. */
    private static void receive(int uid, long bytes) {
        rxBytes.put(uid, getUidRxBytes(uid) + bytes);
    }

    /**
     * The app with this uid uses bytes of data between two usage polls of the app (the
     * UPDATE_DATA_USAGE alarm firing), the first of which starts tracking a new unit.
     */
    public static void useBetweenPolls(int uid, long bytes) {
        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
        receive(uid, bytes);
        Device.fireAlarms(GigatoService.ACTION_UPDATE_DATA_USAGE);
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        if (!supported) return TrafficStats.UNSUPPORTED;
        Long bytes = rxBytes.get(uid);
        return bytes == null ? 0L : bytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return supported ? 0L : TrafficStats.UNSUPPORTED;
    }

    @Resetter
    public static void reset() {
        rxBytes.clear();
        supported = true;
    }
}
