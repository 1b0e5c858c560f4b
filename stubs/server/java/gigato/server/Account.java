/*
 * Replacement of the app's backend: a stand-in, not the real server. What it keeps in memory for
 * one user: sign-up, device binding, wallet and its history, promo units, install rewards, redeemed
 * codes and the daily-bonus streak.
 */
package gigato.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Account {
    static final int HISTORY_RECHARGE = 0;
    static final int HISTORY_CREDIT = 1;

    final String userId;
    final String phoneNumber;
    String preferredEmail;
    /** The email given at sign-up, taken over when sign-up completes. */
    String pendingEmail;
    /** The code of the last verification SMS; null once used. */
    String verificationCode;
    /** A referral code given at sign-up, credited when sign-up completes. */
    String pendingReferralCode;
    boolean completed;
    long signedUpAt;
    Integer operatorCode;
    Integer circleCode;
    String gcmId;
    /** The device the account is bound to; null until a device presents its androidId. */
    String androidId;
    String imei;
    List<String> emails = new ArrayList<>();
    /** Apps installed when sign-up completed; they earn no install reward. */
    final Set<String> appsAtSignUp = new HashSet<>();

    int dataPackSizeMb;
    int balanceMb;
    /** Earned bytes not yet credited as a whole MB. */
    long creditBytes;
    String auditToken;
    String rechargeToken;
    String shareReferralCode;
    boolean referralRedeemed;
    final List<HistoryEntry> history = new ArrayList<>();
    final List<Unit> units = new ArrayList<>();
    /** Package -> install reward paid, and when. */
    final Map<String, Integer> installRewards = new LinkedHashMap<>();
    final Map<String, Long> installRewardTimes = new HashMap<>();
    final Set<String> redeemedCodes = new HashSet<>();

    int bonusDay;
    LocalDate bonusLastDate;
    long bonusCompletedAt;

    Account(String userId, String phoneNumber) {
        this.userId = userId;
        this.phoneNumber = phoneNumber;
    }

    void credit(int mb, long now, int numberOfPromotions, int numberOfGiftCodes) {
        balanceMb += mb;
        history.add(new HistoryEntry(HISTORY_CREDIT, balanceMb, now, mb, numberOfPromotions, numberOfGiftCodes));
    }

    void debitForRecharge(int packMb, long now) {
        balanceMb -= packMb;
        history.add(new HistoryEntry(HISTORY_RECHARGE, balanceMb, now, packMb, 0, 0));
    }

    Unit openUnit(String packageName) {
        for (Unit unit : units) {
            if (unit.packageName.equals(packageName) && unit.endedAt == 0) return unit;
        }
        return null;
    }

    Unit lastUnit(String packageName) {
        Unit last = null;
        for (Unit unit : units) {
            if (unit.packageName.equals(packageName)) last = unit;
        }
        return last;
    }

    Unit unit(String packageName, String unitId) {
        for (Unit unit : units) {
            if (unit.packageName.equals(packageName) && unit.id.equals(unitId)) return unit;
        }
        return null;
    }

    int unitCount(String packageName) {
        int count = 0;
        for (Unit unit : units) {
            if (unit.packageName.equals(packageName)) count++;
        }
        return count;
    }

    static final class HistoryEntry {
        final int typeOfHistoryEntry;
        final int currentBalance;
        final long timeStamp;
        /** The pack for a recharge, the MB credited for a credit. */
        final int dataPackSize;
        final int numberOfPromotions;
        final int numberOfGiftCodes;

        HistoryEntry(int typeOfHistoryEntry, int currentBalance, long timeStamp, int dataPackSize, int numberOfPromotions, int numberOfGiftCodes) {
            this.typeOfHistoryEntry = typeOfHistoryEntry;
            this.currentBalance = currentBalance;
            this.timeStamp = timeStamp;
            this.dataPackSize = dataPackSize;
            this.numberOfPromotions = numberOfPromotions;
            this.numberOfGiftCodes = numberOfGiftCodes;
        }
    }

    /** One promo unit: use useMb of mobile data in the sponsor app to earn earnMb. */
    static final class Unit {
        final String id;
        final String packageName;
        final int useMb;
        final int earnMb;
        final int minutesBetweenUnits;
        final long createdAt;
        long usedBytes;
        long earnedBytes;
        /** 0 while open. */
        long endedAt;

        Unit(String id, String packageName, int useMb, int earnMb, int minutesBetweenUnits, long createdAt) {
            this.id = id;
            this.packageName = packageName;
            this.useMb = useMb;
            this.earnMb = earnMb;
            this.minutesBetweenUnits = minutesBetweenUnits;
            this.createdAt = createdAt;
        }
    }
}
