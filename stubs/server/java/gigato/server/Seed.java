/*
 * Replacement of the app's backend: a stand-in, not the real server. The seed data it starts
 * from, read from /seed.json on the class path: operators and circles, referral state, versions,
 * user config texts, promotions (whose unit and user stock the server then counts down), redeem
 * codes, daily bonus rewards and limits.
 */
package gigato.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Seed {
    int minimumAcceptableVersion;
    /** SHA-1 signature expected from the app (presignup "brandybuck"); null accepts any. */
    String appSignature;
    /** A phone number must match this whole (the app sends the last 10 digits). */
    String phoneNumberPattern;
    int signupBonusMb;
    /** Successful recharges allowed per user per day. */
    int dailyRechargeLimit;
    int[] dailyBonusRewardsMb;
    Referral referral;
    List<Operator> operators;
    List<Circle> circles;
    /** The texts of v3/getuserconfig, sent as they are. */
    JsonObject userConfig;
    List<Promotion> promotions;
    List<Code> redeemCodes;

    static final class Referral {
        boolean active;
        /** The code offered at sign-up (presignup signupReferralCode). */
        String code;
        int bonusMb;
        /** A referral code is redeemable only this many days after sign-up. */
        int newUserDays;
        /** Format text with one %d: the bonus in MB. */
        String congratulationsText;
    }

    static final class Operator {
        int code;
        String name;
        int dataPackSizeMb;
        List<Integer> circles;
    }

    static final class Circle {
        int code;
        String name;
    }

    static final class Promotion {
        String packageName;
        String appName;
        String installUrl;
        String logoUrl;
        String appDescription;
        String offerDetails;
        String offerTerms;
        /** SHA-1 signature of the sponsor APK ("gamgee"); null accepts any. */
        String signature;
        int useDataMb;
        int earnDataMb;
        int minutesBetweenUnits;
        int packageSize;
        int installRewardMb;
        /** Stock, counted down as units open and new users take the promotion. */
        int unitsLeft;
        int usersLeft;
        int unitsPerUser;
    }

    static final class Code {
        String code;
        int rewardMb;
        boolean eventOver;
        /** Operators whose users may redeem it; null or empty for all. */
        List<Integer> operatorCodes;
        /** Format text with one %d: the reward in MB. */
        String displayText;
    }

    static Seed load(Gson gson) {
        InputStream in = Seed.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json cannot be read", e);
        }
    }

    Operator operator(Integer code) {
        for (Operator operator : operators) {
            if (code != null && operator.code == code) return operator;
        }
        return null;
    }

    Circle circle(Integer code) {
        for (Circle circle : circles) {
            if (code != null && circle.code == code) return circle;
        }
        return null;
    }

    /** True when the operator serves the circle. */
    boolean serves(Integer operatorCode, Integer circleCode) {
        Operator operator = operator(operatorCode);
        return operator != null && circle(circleCode) != null && operator.circles.contains(circleCode);
    }

    Promotion promotion(String packageName) {
        for (Promotion promotion : promotions) {
            if (promotion.packageName.equals(packageName)) return promotion;
        }
        return null;
    }

    Code redeemCode(String code) {
        for (Code c : redeemCodes) {
            if (c.code.equalsIgnoreCase(code)) return c;
        }
        return null;
    }
}
