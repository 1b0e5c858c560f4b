/*
 * Reads the total bytes received and sent by an app's uid, choosing the source by Android version.
 * Below Jelly Bean MR2 it reaches the platform stats service through reflection and sums the
 * per-type byte arrays of the uid's snapshot. On newer releases, or for the UNSUPPORTED uid, it
 * calls TrafficStats directly. DataUsage compares successive readings of the summed counter.
 */
package com.selrevo.gigato.datamonitor.datausage;

import android.net.TrafficStats;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TrafficStatsWrapper {
	/**
	 * Sum of received and sent bytes; if a reflective read fails, its half contributes 0.
	 */
	public static long getTrafficStatsBytesForUid(int uid) {
		return getUidRxBytes(uid) + getUidTxBytes(uid);
	}

	public static long getUidRxBytes(int uid) {
		// TrafficStats.UNSUPPORTED (-1) always goes to the public API, even on old releases.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && uid != TrafficStats.UNSUPPORTED) ? getTrafficStatsHackRxBytes(uid) : TrafficStats.getUidRxBytes(uid);
	}

	public static long getUidTxBytes(int uid) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && uid != TrafficStats.UNSUPPORTED) ? getTrafficStatsHackTxBytes(uid) : TrafficStats.getUidTxBytes(uid);
	}

	private static long getTrafficStatsHackRxBytes(int uid) {
		try {
			// The hidden getStatsService and getDataLayerSnapshotForUid methods are looked up by
			// name and made accessible. A missing method or a failed invocation ends in the catch
			// and returns 0.
			Method ms = TrafficStats.class.getDeclaredMethod("getStatsService");
			ms.setAccessible(true);
			Object statsService = ms.invoke(null);

			Method msForUid = statsService.getClass().getDeclaredMethod(
					"getDataLayerSnapshotForUid", int.class);
			msForUid.setAccessible(true);
			Object statsObj = msForUid.invoke(statsService, uid);

			Field[] fields = statsObj.getClass().getDeclaredFields();
			long[] rxs = null;
			for (Field field : fields) {
				field.setAccessible(true);
				if (field.getName().equals("rxBytes")) {
					field.setAccessible(true);
					rxs = (long[]) field.get(statsObj);
					break;
				}
			}
			// rxBytes holds one counter per traffic type, which are summed here. If no such field
			// exists, rxs stays null, the loop throws, and the catch turns that into 0.
			long rxBytes = 0;
			// Sum up all the Rx types to get the total Rx
			for (long rx : rxs) {
				rxBytes += rx;
			}
			return rxBytes;

		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * Same lookup as the receive variant, but it reads and sums the txBytes array instead.
	 */
	private static long getTrafficStatsHackTxBytes(int uid) {
		try {
			Method ms = TrafficStats.class.getDeclaredMethod("getStatsService");
			ms.setAccessible(true);
			Object statsService = ms.invoke(null);

			Method msForUid = statsService.getClass().getDeclaredMethod(
					"getDataLayerSnapshotForUid", int.class);
			msForUid.setAccessible(true);
			Object statsObj = msForUid.invoke(statsService, uid);

			Field[] fields = statsObj.getClass().getDeclaredFields();
			long[] txs = null;
			for (Field field : fields) {
				field.setAccessible(true);
				if (field.getName().equals("txBytes")) {
					field.setAccessible(true);
					txs = (long[]) field.get(statsObj);
					break;
				}
			}
			long txBytes = 0;
			// Sum up all the Tx types to get the total Tx
			for (long tx : txs) {
				txBytes += tx;
			}
			return txBytes;

		} catch (Exception e) {
			return 0L;
		}
	}
}
