package com.selrevo.gigato.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.datamonitor.datausage.TrafficStatsWrapper;
import com.selrevo.gigato.datamonitor.helper.ORMHelper;
import com.selrevo.gigato.events.DeviceDisabledEvent;
import com.selrevo.gigato.events.UsageBytesOkChangedEvent;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.persist.StoredValues;
import com.simility.sdk.Simility;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers shared by the activities, services and data classes.
 */
public class Utils {

    /**
     * HTTP status the server answers with when this device has been disabled for the account
     * (the account is in use on another device).
     */
    public static final int HTTP_CODE_DEVICE_DISABLED = 403;

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final String UA_TAG_PREFIX_OPERATOR = "OPERATOR-";
    private static final String UA_TAG_PREFIX_CIRCLE = "CIRCLE-";

    /**
     * Every GigatoService action that is ever scheduled through setGigatoActionAlarm, so that
     * stopServices can cancel them all.
     */
    private static final String[] ALARM_ACTIONS = {
            GigatoService.ACTION_UPDATE_DATA_USAGE,
            GigatoService.ACTION_REFRESH_DATA,
            GigatoService.ACTION_CHECK_RECHARGE_STATUS,
            GigatoService.ACTION_LOG_IN_GCM_TIMEOUT_ALARM,
            GigatoService.ACTION_DATA_USAGE_DISPLAY_MIDNIGHT
    };

    /**
     * Salt mixed into the row digests of DBPromotion and DBPromoUnit. It must never change:
     * rows written with another salt fail their check and trigger a reset and restore.
     */
    private static final byte[] COMMON_DIGEST_BYTES = {
            (byte) 0x5e, (byte) 0x1a, (byte) 0xc7, (byte) 0x93, (byte) 0x2f, (byte) 0x68, (byte) 0xd4, (byte) 0x0b,
            (byte) 0xa1, (byte) 0x76, (byte) 0x3c, (byte) 0xe9, (byte) 0x84, (byte) 0x12, (byte) 0xbf, (byte) 0x57
    };

    /**
     * Places where an su binary is found on rooted devices.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su"
    };

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // Device and app identity

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null when the IMEI cannot be read (no telephony, or READ_PHONE_STATE not granted).
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? null : telephonyManager.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The installed versionCode of this app, or 0 when it cannot be read.
     */
    public static int getGigatoVersionCode() {
        PackageInfo packageInfo = getOwnPackageInfo(GigatoApplication.context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /**
     * The installed versionName of this app, or null when it cannot be read.
     */
    public static String getGigatoVersionName() {
        PackageInfo packageInfo = getOwnPackageInfo(GigatoApplication.context);
        return packageInfo == null ? null : packageInfo.versionName;
    }

    private static PackageInfo getOwnPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the installed build does not carry the version code this code was built as.
     */
    public static boolean appVersionChanged(Context context) {
        PackageInfo packageInfo = getOwnPackageInfo(context);
        int installedVersionCode = packageInfo == null ? 0 : packageInfo.versionCode;
        return installedVersionCode != GigatoApplication.VERSION_CODE;
    }

    /**
     * True when the server's minimum acceptable version ("mav") is above this version. With no
     * stored minimum (-1) no update is needed.
     */
    public static boolean versionUpdateNeeded(Context context) {
        return GigatoApplication.VERSION_CODE < GigatoApplication.sv.getMinimumAcceptableVersion();
    }

    /**
     * Lower-case hex SHA-1 (40 characters) of the UTF-8 bytes of the input.
     */
    public static String getSHA1Hash(String text) {
        return toHex(sha1().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lower-case hex SHA-1 of the first signing certificate of the package, or null when the
     * package is not installed or has no signature.
     */
    public static String getSHA1Signature(Context context, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return null;
            }
            return toHex(sha1().digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static byte[] getCommonDigestBytes() {
        // A copy, so no caller can alter the salt.
        return COMMON_DIGEST_BYTES.clone();
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides SHA-1.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * The uid of the installed package, or -1 when it is not installed.
     */
    public static int getSponsorAppUid(Context context, String packageName) {
        if (packageName == null) {
            return -1;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isSponsorAppInstalled(Context context, String packageName) {
        return getSponsorAppUid(context, packageName) != -1;
    }

    /**
     * True when the build is signed with test keys or an su binary is present.
     */
    public static boolean isDeviceRooted() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    // Network

    /**
     * True when the active network is a connected mobile network.
     */
    public static boolean isDeviceOnMobile(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    // Helpers

    public static boolean isCollectionNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isStringNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * 1 gives "1st", 2 "2nd", 3 "3rd", 4 "4th", 11 to 13 "11th" to "13th", 21 "21st", and so on.
     */
    public static String ordinal(int number) {
        int lastTwoDigits = Math.abs(number) % 100;
        if (lastTwoDigits >= 11 && lastTwoDigits <= 13) {
            return number + "th";
        }
        switch (lastTwoDigits % 10) {
            case 1:
                return number + "st";
            case 2:
                return number + "nd";
            case 3:
                return number + "rd";
            default:
                return number + "th";
        }
    }

    /**
     * Keeps only the letters of the text (spaces, digits and punctuation are dropped). Null stays
     * null.
     */
    public static String removeAllNonAlphbeticCharacters(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder letters = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                letters.append(c);
            }
        }
        return letters.toString();
    }

    public static List<String> getGoogleEmailList(Context context) {
        List<String> emails = new ArrayList<String>();
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            for (Account account : accounts) {
                emails.add(account.name);
            }
        } catch (SecurityException e) {
            // GET_ACCOUNTS not granted: no emails to offer.
        }
        return emails;
    }

    // Alarms and app state

    /**
     * Schedules a one-shot alarm that starts GigatoService with the action after delayMs. A new
     * alarm for the same action replaces the pending one. Every caller passes -1 as the last
     * argument and nothing gives it a meaning, so it is not used.
     */
    public static void setGigatoActionAlarm(Context context, long delayMs, String action, int unused) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs,
                getActionPendingIntent(context, action, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Cancels every pending GigatoService alarm.
     */
    public static void stopServices(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String action : ALARM_ACTIONS) {
            PendingIntent pendingIntent =
                    getActionPendingIntent(context, action, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }

    private static PendingIntent getActionPendingIntent(Context context, String action, int flags) {
        return PendingIntent.getService(context, action.hashCode(),
                GigatoService.createIntent(context, action), flags);
    }

    /**
     * Erases the stored values and the database. Callers stop the alarms and put back what they
     * keep themselves.
     */
    public static void resetAppState(Context context) {
        GigatoApplication.sv.clear();
        ORMHelper.destroyAndRebuild(context.getApplicationContext());
    }

    public static boolean isDeviceDisabled(int httpCode) {
        return httpCode == HTTP_CODE_DEVICE_DISABLED;
    }

    public static void setDeviceDisabledAndBroadcast(Context context) {
        GigatoApplication.sv.setIsDeviceDisabled(true);
        GigatoApplication.eventBus.post(new DeviceDisabledEvent());
    }

    /**
     * Checks whether per-uid traffic counters work on this device (they do not on some Android
     * 4.3 builds). The result is stored as "kubo", and a change is posted as a
     * UsageBytesOkChangedEvent.
     */
    public static boolean checkUsageBytes() {
        boolean usageBytesOk =
                TrafficStatsWrapper.getUidRxBytes(Process.myUid()) != TrafficStats.UNSUPPORTED;
        // Absent means ok, as the main screen reads it.
        boolean storedUsageBytesOk = GigatoApplication.sv.getBoolean(StoredValues.KEY_USAGE_BYTES_OK, true);
        if (!GigatoApplication.sv.contains(StoredValues.KEY_USAGE_BYTES_OK) || storedUsageBytesOk != usageBytesOk) {
            GigatoApplication.sv.setBoolean(StoredValues.KEY_USAGE_BYTES_OK, usageBytesOk);
        }
        if (storedUsageBytesOk != usageBytesOk) {
            GigatoApplication.eventBus.post(new UsageBytesOkChangedEvent(usageBytesOk));
        }
        return usageBytesOk;
    }

    // UI

    /**
     * Starts the activity, in a new task when the context is not an activity.
     */
    public static void startActivity(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launchMainActivity(Context context) {
        startActivity(context, MainActivity.class);
    }

    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Third-party hooks

    /**
     * Sends this device's details to the server. Runs on service worker threads; a failure is
     * ignored and the next refresh sends them again.
     */
    public static void reportUserData(Context context) {
        try {
            GigatoApplication.serverCall.sendDeviceInformation(new DeviceInformation()).execute();
        } catch (IOException | RuntimeException e) {
            Logger.error("reportUserData failed: " + e);
        }
    }

    public static void initiateSimility(Context context) {
        Simility.start(context, GigatoApplication.selrevoSimilityId);
    }

    /**
     * Sets the operator and circle tags from the stored values once Urban Airship is ready, and
     * marks the tags as set ("kuato").
     */
    public static void initUrbanAirshipTags(Context context) {
        if (getReadyAirship() == null) {
            return;
        }
        replaceUrbanAirshipTag(UA_TAG_PREFIX_OPERATOR, GigatoApplication.sv.getOperatorName());
        replaceUrbanAirshipTag(UA_TAG_PREFIX_CIRCLE, GigatoApplication.sv.getCircleName());
        GigatoApplication.sv.setBoolean(StoredValues.KEY_URBAN_AIRSHIP_TAGS_OK, true);
    }

    /**
     * Drops the tags that start with prefix and adds prefix + value. Does nothing before Urban
     * Airship is ready; initUrbanAirshipTags then sets the tags from the stored values.
     */
    public static void replaceUrbanAirshipTag(String prefix, String value) {
        UAirship airship = getReadyAirship();
        if (airship == null) {
            return;
        }
        Set<String> tags = getUrbanAirshipTags(airship);
        Iterator<String> iterator = tags.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith(prefix)) {
                iterator.remove();
            }
        }
        if (!isStringNullOrEmpty(value)) {
            tags.add(prefix + value);
        }
        airship.getPushManager().setTags(tags);
    }

    /**
     * Adds one tag per package name.
     */
    public static void addAllPackageActionTagsUA(Set<String> packageNames) {
        UAirship airship = getReadyAirship();
        if (airship == null || packageNames == null) {
            return;
        }
        Set<String> tags = getUrbanAirshipTags(airship);
        tags.addAll(packageNames);
        airship.getPushManager().setTags(tags);
    }

    /**
     * Adds the package's tag when it is installed (PACKAGE_ADDED) and removes it when it is
     * removed (PACKAGE_REMOVED).
     */
    public static void managePackageActionTagsUA(String packageName, String action) {
        UAirship airship = getReadyAirship();
        if (airship == null || packageName == null) {
            return;
        }
        Set<String> tags = getUrbanAirshipTags(airship);
        if (GigatoService.ACTION_PACKAGE_ADDED.equals(action)) {
            tags.add(packageName);
        } else if (GigatoService.ACTION_PACKAGE_REMOVED.equals(action)) {
            tags.remove(packageName);
        } else {
            return;
        }
        airship.getPushManager().setTags(tags);
    }

    /**
     * The Urban Airship instance, or null while it has not taken off yet (shared() throws
     * IllegalStateException then).
     */
    private static UAirship getReadyAirship() {
        try {
            return UAirship.shared();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * A modifiable copy of the current tags.
     */
    private static Set<String> getUrbanAirshipTags(UAirship airship) {
        Set<String> current = airship.getPushManager().getTags();
        return current == null ? new HashSet<String>() : new HashSet<String>(current);
    }
}
