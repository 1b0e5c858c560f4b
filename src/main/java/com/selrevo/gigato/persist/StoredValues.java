/*
 * Stores app state in the private SharedPreferences file GIGATO, committing each write
 * synchronously. Plain accessors use the key as given. The encrypted ones pass both the key name
 * and the value through SimpleCrypto, using two 16-character keys that each construction derives
 * from device properties and resource strings. Lists are stored as one ':'-joined string. The
 * install reward map and the user config are cached in fields, loaded lazily from encrypted JSON
 * through GigatoApplication.gson and written back in full on each change.
 */
package com.selrevo.gigato.persist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.gigato.market.R;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.model.InstallReward;
import com.selrevo.gigato.network.model.UserConfig;
import com.selrevo.gigato.util.GigatoNotificationController;
import com.selrevo.gigato.util.SimpleCrypto;
import com.selrevo.gigato.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.google.gson.reflect.TypeToken;

public class StoredValues {

    /**
     * Short preference names; KEY_USER_ID, KEY_USER_CONFIG and INSTALL_REWARD_PROMOTION_MAP go
     * through the encrypted accessors in this class, while the others used here are stored under
     * their plain names.
     */
    public static final String KEY_GOT_HISTORY = "gh";
    public static final String KEY_DAILY_BONUS_STATE = "dbs";
    public static final String KEY_USAGE_BYTES_OK = "kubo";
    public static final String KEY_URBAN_AIRSHIP_TAGS_OK = "kuato";
    public static final String KEY_AUDIT_TOKEN_FOR_DATA_WALLET = "at4dw";
    public static final String KEY_MINIMUM_ACCEPTABLE_VERSION = "mav";
    public static final String KEY_DAILY_BONUS_ALREADY_RATED = "dbar";
    public static final String KEY_DATA_PACK_SIZE = "dps";
    public static final String KEY_DATA_WALLET_BALANCE = "dwb";
    public static final String KEY_LOGIN_UUID = "lgnu";
    public static final String KEY_GOOGLE_AD_ID = "ai";
    public static final String KEY_UNREPORTED_INSTALLED_APPS_LIST = "uial";
    public static final String KEY_APPS_LIST_TO_FETCH_PROMO_UNIT_FROM_SERVER = "al2fp";
    public static final String KEY_USER_ID = "uid";
    public static final String KEY_USER_CONFIG = "uc";
    public static final String KEY_RECHARGE_TOKEN = "rtk";
    public static final String KEY_REPORTED_GCM_TOKEN = "rgcmt";
    public static final String KEY_IS_DEVICE_DISABLED = "idd";
    public static final String KEY_IS_PERMANENT_BANNED = "ipb";

    public static final String KEY_PREFERRED_EMAIL = "Preferred Email";
    public static final String RECHARGE_REQUEST_ID = "rechargeRequestId";

    public static final String D_WALLET_UPGRADE_COMPLETED = "DW_UP";

    public static final String INSTALL_REWARD_PROMOTION_MAP = "irp";

    public static final String LAST_REPORT_ATTEMPTED_ON_APP_LAUNCH = "LRA_OAL";
    public static final String RETURNING_USER = "RT_USR";
    public static final String RESET_AND_RESTORE_HAPPENING = "RR_H";
    private static final String RE_LOG_IN_ON_CONNECTIVITY_RESTORED = "RLIOCR";

    /**
     * Static, so every instance shares the keys most recently derived by any constructor.
     */
    private static String keyNameEncryptionKey;
    private static String valueEncryptionKey;

    private SharedPreferences preferences;

    /**
     * Null means not yet loaded; getInstallRewardMap fills it and clear resets it.
     */
    private HashMap<String, InstallReward> installRewardMap;

    private UserConfig userConfig;
    /**
     * Returned by getUserConfig whenever no stored config can be read; its threshold of 10 makes
     * isValid true.
     */
    private UserConfig defaultUserConfig = new UserConfig(10, "", "", "", "", null, false,
            null, null, null, null, null);

    /**
     * Encrypted entries are found only while Build.BOARD, the IMEI prefix, Build.DISPLAY and both
     * resource strings give the same input as when they were written; otherwise the encrypted key
     * names no longer match and the encrypted getters return their defaults.
     */
    public StoredValues(Context context) {
        String imei = Utils.getImei(context);
        // Only the first 12 characters of the IMEI are used
        if (imei != null && imei.length() > 12)
            imei = imei.substring(0, 12);
        // A null IMEI is concatenated as the text null, so the key string is still built.
        String keyStr = Build.BOARD + imei + Build.DISPLAY + "android_id";
        // Both keys hash the same device string but put a different resource string before or
        // after it, giving two separate keys cut to the first 16 characters of each hash.
        valueEncryptionKey = Utils.getSHA1Hash(context.getString(R.string.ek) + keyStr).substring(0, 16);
        keyNameEncryptionKey = Utils.getSHA1Hash(keyStr + context.getString(R.string.ek2)).substring(0, 16);
        preferences = context.getSharedPreferences("GIGATO", Context.MODE_PRIVATE);
    }

    /**
     * Remove both plain and encrypted keys
     */
    public void remove(String key) {
        // A key may have been written by a plain setter or an encrypted one, so both names are
        // removed, each in its own commit.
        String encryptedKey = SimpleCrypto.encrypt(keyNameEncryptionKey, key);
        preferences.edit().remove(key).commit();
        preferences.edit().remove(encryptedKey).commit();
    }

    /**
     * Clear the entire shared preferences
     */
    public void clear() {
        // The cached fields are dropped too, otherwise getUserConfig and getInstallRewardMap would
        // keep returning values that no longer exist in storage.
        preferences.edit().clear().commit();
        userConfig = null;
        installRewardMap = null;
    }

    /**
     * Checks the plain name only; an entry written by an encrypted setter is stored under its
     * encrypted name and is not found this way.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        // commit writes to disk before returning; its success flag is ignored, here and in the
        // other setters.
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    // Both the key name and the value are stored encrypted.
    public String getEncryptedString(String key, String defaultValue) {
        // Retrieve from shared prefs and decrypt for use
        try {
            // Finding the entry relies on encrypting the same key name giving the same stored name
            // each time.
            String encryptedKey = SimpleCrypto.encrypt(keyNameEncryptionKey, key);
            String value = getString(encryptedKey, defaultValue);
            // A missing entry comes back as defaultValue itself, including a null default caught
            // by ==, and is returned without an attempt to decrypt.
            if (value == defaultValue || value.equals(defaultValue)) {
                return defaultValue;
            }

            return SimpleCrypto.decrypt(valueEncryptionKey,
                    preferences.getString(encryptedKey, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public void setEncryptedString(String key, String value) {
        // Encrypt key and value and save
        try {
            // If encryption fails the trace is printed and nothing is stored, leaving any earlier
            // value in place.
            setString(SimpleCrypto.encrypt(keyNameEncryptionKey, key), SimpleCrypto.encrypt(valueEncryptionKey,
                    value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored. Example: stored r1:r2 gives [r1, r2]; String.split
     * drops trailing empty items, so r1:: gives [r1].
     */
    private List<String> getStringList(String key) {
        List<String> strings = null;
        String joinedValue = preferences.getString(key, null);
        if (joinedValue != null) {
            String[] items = joinedValue.split(":");
            strings = new ArrayList<String>();
            Collections.addAll(strings, items);
        }

        return strings;
    }

    /**
     * Items must not contain ':', since an item a:b reads back as two items. A null or empty list
     * removes the entry, under both plain and encrypted names, instead of storing an empty string.
     */
    private void setStringList(String key, List<String> value) {
        if (value != null && value.size() != 0) {
            StringBuilder finalString = new StringBuilder();

            for (String s : value) {
                if (finalString.length() != 0)
                    finalString.append(':');
                finalString.append(s);
            }

            preferences.edit().putString(key, finalString.toString()).commit();
        } else {
            // empty list
            remove(key);
        }
    }

    /**
     * Unlike getStringList this never returns null, giving an empty list when nothing is stored;
     * it has no try block, so an exception from SimpleCrypto reaches the caller.
     */
    public List<String> getEncryptedStringList(String key) {
        List<String> strings = new ArrayList<String>();
        String encryptedValue = getString(SimpleCrypto.encrypt(keyNameEncryptionKey, key), null);
        if (encryptedValue != null) {
            String decryptedValue = SimpleCrypto.decrypt(valueEncryptionKey, encryptedValue);
            String[] items = decryptedValue.split(":");
            Collections.addAll(strings, items);
        }
        return strings;
    }

    /**
     * The whole joined string is encrypted as one value, so the ':' rule of setStringList applies
     * before encryption.
     */
    public void setEncryptedStringList(String key, List<String> list) {
        if (list != null && list.size() != 0) {
            StringBuilder finalString = new StringBuilder();

            for (String s : list) {
                if (finalString.length() != 0)
                    finalString.append(':');
                finalString.append(s);
            }

            setString(SimpleCrypto.encrypt(keyNameEncryptionKey, key),
                    SimpleCrypto.encrypt(valueEncryptionKey, finalString.toString()));
        } else {
            // empty list
            remove(key);
        }
    }


    // Setter/getter functions
    public int getLastAppVersion() {
        return getInt("lastAppVersion", -1);
    }

    public void setLastAppVersion(int versionCode) {
        setInt("lastAppVersion", versionCode);
    }

    public void setPhoneNumber(String phoneNumber) {
        setString("Phone Number", phoneNumber);
    }

    public String getPhoneNumber() {
        return getString("Phone Number", null);
    }

    public void setOperatorName(String operatorName) {
        setString("Operator Name", operatorName);
        Utils.replaceUrbanAirshipTag("OPERATOR-", operatorName);
    }

    public String getOperatorName() {
        return getString("Operator Name", null);
    }

    public void setCircleName(String circleName) {
        setString("Circle Name", circleName);
        Utils.replaceUrbanAirshipTag("CIRCLE-", circleName);
    }

    public String getCircleName() {
        return getString("Circle Name", null);
    }

    public void setSignUpCompleted(boolean signUpCompleted) {
        setBoolean("SignUp Completed", signUpCompleted);
    }

    public boolean getSignUpCompleted() {
        return getBoolean("SignUp Completed", false);
    }

    public void setFtueCompleted(boolean ftueCompleted) {
        setBoolean("Ftue Completed", ftueCompleted);
    }

    public boolean getFtueCompleted() {
        return getBoolean("Ftue Completed", false);
    }

    public void setShowOnGoingNotification(boolean showNotification) {
        setBoolean("Show On Going Notification", showNotification);
    }

    public boolean getShowOnGoingNotification() {
        // Defaults to true, so the ongoing notification shows until it is turned off.
        return getBoolean("Show On Going Notification", true);
    }

    public void setNotificationTierPresent(int tier) {
        setInt("Notification Tier Present", tier);
    }

    public int getNotificationTierPresent() {
        return getInt("Notification Tier Present", GigatoNotificationController.NOTIFICATION_TIER_1);
    }

    public void setSignup(boolean signedUp) {
        setBoolean("Sign Up Report", signedUp);
    }

    public boolean getSignup() {
        return getBoolean("Sign Up Report", false);
    }

    public boolean promotionsLoadingGraphicNeeded() {
        return getBoolean("Promotions Loading Graphic Needed", true);
    }

    public void setPromotionsLoadingGraphicNeeded(boolean needed) {
        setBoolean("Promotions Loading Graphic Needed", needed);
    }

    public void setLoggingBackIn(boolean inTheMiddleOfRelogIn) {
        setBoolean("LoggingIn", inTheMiddleOfRelogIn);
    }

    public boolean getLoggingBackIn() {
        return getBoolean("LoggingIn", false);
    }

    public void setReLogInOnConnectivityRestored(boolean reLogInOnConnectivityRestored) {
        setBoolean(RE_LOG_IN_ON_CONNECTIVITY_RESTORED, reLogInOnConnectivityRestored);
    }

    public boolean getReLogInOnConnectivityRestored() {
        return getBoolean(RE_LOG_IN_ON_CONNECTIVITY_RESTORED, false);
    }

    /**
     * The stream is opened to append, so each call adds its string after the earlier ones. Every
     * I/O failure is ignored without a message.
     */
    public void writeToFile(String stringToAppend) {
        final String dirName = Environment.getExternalStorageDirectory() + "/GigatoDebug";
        File dir = new File(dirName);
        // The folder lives on external storage and mkdir's result is ignored; if the folder cannot
        // exist, createNewFile throws and the method returns.
        dir.mkdir();
        final String filename = dirName + "/gigatoDebug.txt";
        final File file = new File(filename);

        try {
            // createNewFile returns false without throwing when the file already exists, so an
            // existing file is reused.
            file.createNewFile();
        } catch (IOException e1) {
            return;
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file, true);
        } catch (IOException e) {
            return;
        }

        try {
            // getBytes uses the platform default charset.
            outputStream.write(stringToAppend.getBytes());
        } catch (IOException e) {
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public void setDiagnosticsStartTime(long epochTime) {
        setLong("Diagnostics Start Time", epochTime);
    }

    public long getDiagnosticsStartTime() {
        return getLong("Diagnostics Start Time", -1L);
    }

    public void setReportDataWalletAt(long nowPlus72HoursEpochTime) {
        setLong("Report Data Wallet At", nowPlus72HoursEpochTime);
    }

    public void setInstalledFromPlayStore(boolean installedFromPlayStore) {
        setBoolean("install flag", installedFromPlayStore);
    }

    public boolean getInstalledFromPlayStore() {
        return getBoolean("install flag", false);
    }

    public void setReferrerForInstall(String referrer) {
        setString("referrer for install", referrer);
    }

    public String getReferrerForInstall() {
        // A referrer that was never set reads back as DUMMY_REFERRER rather than null.
        return getString("referrer for install", "DUMMY_REFERRER");
    }

    public void setDataWalletUpgradeCompleted(boolean completed) {
        setBoolean(D_WALLET_UPGRADE_COMPLETED, completed);
    }

    /**
     * Same as passing true to the other overload.
     */
    public void setDataWalletUpgradeCompleted() {
        setBoolean(D_WALLET_UPGRADE_COMPLETED, true);
    }

    public boolean getDataWalletUpgradeCompleted() {
        return getBoolean(D_WALLET_UPGRADE_COMPLETED, false);
    }

    /**
     * Null when no ids are stored; saving an empty list removes the entry.
     */
    public List<String> getRechargeRequests() {
        return getStringList(RECHARGE_REQUEST_ID);
    }

    public void setRechargeRequests(List<String> rechargeRequestIds) {
        setStringList(RECHARGE_REQUEST_ID, rechargeRequestIds);
    }

    public void setReturningUser(boolean isReturningUser) {
        setBoolean(RETURNING_USER, isReturningUser);
    }

    public boolean getReturningUser() {
        return getBoolean(RETURNING_USER, false);
    }

    public void setResetRestoreHappening(boolean resetRestoreHappening) {
        setBoolean(RESET_AND_RESTORE_HAPPENING, resetRestoreHappening);
    }

    public boolean getResetRestoreHappening() {
        return getBoolean(RESET_AND_RESTORE_HAPPENING, false);
    }

    public void setLastAddReportAttemptedOnAppLaunch(long epochTimeLastReportAttempted) {
        setLong(LAST_REPORT_ATTEMPTED_ON_APP_LAUNCH, epochTimeLastReportAttempted);
    }

    public long getLastAddReportAttemptedOnAppLaunch() {
        // 0 when no attempt has been recorded.
        return getLong(LAST_REPORT_ATTEMPTED_ON_APP_LAUNCH, 0L);
    }

    /**
     * Missing or unparsable JSON, including the null that Gson gives for a null string, ends as an
     * empty map, and the parse error is ignored. The cached map itself is returned, so changes a
     * caller makes to it are not stored until the next update or delete writes the whole map,
     * which then includes them.
     */
    public HashMap<String, InstallReward> getInstallRewardMap() {
        if (installRewardMap == null) {
            try {
                String encInstallRewardMapString = this.getEncryptedString(INSTALL_REWARD_PROMOTION_MAP, null);
                Type type = new TypeToken<HashMap<String, InstallReward>>() {
                }.getType();
                installRewardMap = GigatoApplication.gson.fromJson(encInstallRewardMapString, type);
            } catch (Exception e) {
            }
            if (installRewardMap == null) installRewardMap = new HashMap<String, InstallReward>();
        }

        return installRewardMap;
    }

    /**
     * Loads the cache first if needed, so entries already in storage are kept. A duplicate key
     * replaces the earlier reward, and the full map is re-serialized and encrypted on every call.
     */
    public void updateInstallRewardMap(String key, InstallReward installReward) {
        if (installRewardMap == null) getInstallRewardMap();

        installRewardMap.put(key, installReward);
        this.setEncryptedString(INSTALL_REWARD_PROMOTION_MAP, GigatoApplication.gson.toJson(installRewardMap));
    }

    /**
     * Removing an absent key leaves the map unchanged but still rewrites it.
     */
    public void deleteFromInstallRewardMap(String key) {
        if (installRewardMap == null) getInstallRewardMap();

        installRewardMap.remove(key);
        this.setEncryptedString(INSTALL_REWARD_PROMOTION_MAP, GigatoApplication.gson.toJson(installRewardMap));

    }

    public void updateUserConfig(UserConfig userConfig) {
        // The cache is set first, so this instance uses the new config even if the encrypted save
        // fails silently.
        this.userConfig = userConfig;
        this.setEncryptedString(KEY_USER_CONFIG, GigatoApplication.gson.toJson(userConfig));
    }

    /**
     * Never returns null. When the stored JSON is missing or fails to parse, the field stays null,
     * so the next call tries storage again and the default is returned meanwhile.
     */
    public UserConfig getUserConfig() {
        if (userConfig == null) {
            try {
                String encInstallSettingString = this.getEncryptedString(KEY_USER_CONFIG, null);
                userConfig = GigatoApplication.gson.fromJson(encInstallSettingString, UserConfig.class);
            } catch (Exception e) {
            }
        }

        return userConfig == null ? defaultUserConfig : userConfig;
    }

    public void removeUserConfig() {
        // Only storage is cleared; the cached userConfig field is kept, so getUserConfig in this
        // instance still returns it until clear runs.
        this.remove(KEY_USER_CONFIG);
    }

    public void setRechargeToken(String token) {
        setString(KEY_RECHARGE_TOKEN, token);
    }

    public String getRechargeToken() {
        return getString(KEY_RECHARGE_TOKEN, null);
    }

    public void setDataPackSize(int size) {
        setInt(KEY_DATA_PACK_SIZE, size);
    }

    public int getDataPackSize() {
        // -1 means no size has been stored.
        return getInt(KEY_DATA_PACK_SIZE, -1);
    }

    public void setMinimumAcceptableVersion(int minimumAcceptableVersion) {
        setInt(KEY_MINIMUM_ACCEPTABLE_VERSION, minimumAcceptableVersion);
    }

    public int getMinimumAcceptableVersion() {
        return getInt(KEY_MINIMUM_ACCEPTABLE_VERSION, -1);
    }

    public void setDataWalletBalance(int dataWalletBalance) {
        setInt(KEY_DATA_WALLET_BALANCE, dataWalletBalance);
    }

    public int getDataWalletBalance() {
        // -1 when no balance is stored, which callers cannot tell apart from a stored -1.
        return getInt(KEY_DATA_WALLET_BALANCE, -1);
    }

    public void setAuditTokenForDataWallet(String auditToken) {
        setString(KEY_AUDIT_TOKEN_FOR_DATA_WALLET, auditToken);
    }

    public String getAuditTokenForDataWallet() {
        return getString(KEY_AUDIT_TOKEN_FOR_DATA_WALLET, null);
    }

    public void setReportedGcmToken(String reportedGcmToken) {
        setString(KEY_REPORTED_GCM_TOKEN, reportedGcmToken);
    }

    public String getReportedGcmToken() {
        return getString(KEY_REPORTED_GCM_TOKEN, null);
    }

    public void setUserId(String newId) {
        setEncryptedString(KEY_USER_ID, newId);
    }

    /**
     * The id is kept under an encrypted name and value, so this gives null when it is absent or
     * cannot be decrypted.
     */
    public String getUserId() {
        return getEncryptedString(KEY_USER_ID, null);
    }

    public void setIsDeviceDisabled(boolean isDeviceDisabled) {
        setBoolean(KEY_IS_DEVICE_DISABLED, isDeviceDisabled);
    }

    public boolean getIsDeviceDisabled() {
        return getBoolean(KEY_IS_DEVICE_DISABLED, false);
    }

    public void setIsPermanentBanned(boolean isPermanentBanned) {
        setBoolean(KEY_IS_PERMANENT_BANNED, isPermanentBanned);
    }

    public boolean getIsPermanentBanned() {
        return getBoolean(KEY_IS_PERMANENT_BANNED, false);
    }

    public void setGoogleAdId(String googleAdId) {
        setString(KEY_GOOGLE_AD_ID, googleAdId);
    }

    public String getGoogleAdId() {
        return getString(KEY_GOOGLE_AD_ID, null);
    }

}
