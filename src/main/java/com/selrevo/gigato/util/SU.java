package com.selrevo.gigato.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Admin ("super user") check that gates the debug menu and the debug notifications.
 */
public class SU {

    /**
     * True only for a debuggable build of the app; release builds never show the admin tools.
     */
    public static boolean isSU(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
