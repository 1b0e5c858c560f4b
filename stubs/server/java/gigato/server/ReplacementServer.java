/*
 * Replacement of the app's backend: a stand-in, not the real server. It serves every endpoint of
 * the app's ServerCall interface as plain JSON over HTTP on a loopback port, keeps its users,
 * wallets, promo units and recharge requests in memory, starts from /seed.json, and keeps what the
 * real server would send to phones (the verification SMS, GCM pushes) in an outbox that tests and
 * the start command read.
 */
package gigato.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ReplacementServer {
    private static final String BASE = "/apk/";
    private static final long MB = 1024L * 1024L;
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /** HTTP status for a request from a device the account is not bound to (Utils.isDeviceDisabled). */
    static final int HTTP_DEVICE_DISABLED = 403;
    /** Error body codes (the app's DataWalletStatusCode). */
    static final int ERROR_GENERIC = 2;
    static final int ERROR_NO_WALLET = 5;
    static final int ERROR_PERMANENT_BAN = 4;

    /** Push types: ordinals of the app's GigatoGcmListenerService.MessageType. */
    static final int PUSH_RECHARGE_STATUS = 0;
    static final int PUSH_LOGIN_VERIFICATION = 3;

    /** PreSignUp.Response isSignupAllowedStatusCode. */
    static final int SIGNUP_ALLOWED = 0;
    static final int SIGNUP_DEPRECATED_VERSION = 2;
    static final int SIGNUP_INAUTHENTIC = 3;

    /** RefreshLatestPromoUnit.Response status codes. */
    static final int UNIT_NEW = 1;
    static final int UNIT_IN_PROGRESS = 2;
    static final int UNIT_WAIT = 3;
    static final int UNIT_EXHAUSTED = 4;
    static final int UNIT_INAUTHENTIC_APK = 6;

    /** RedeemCode status codes. */
    static final int REDEEM_SUCCESS = 0;
    static final int REDEEM_INELIGIBLE = 1;
    static final int REDEEM_DOES_NOT_EXIST = 2;
    static final int REDEEM_NOT_NEW_USER = 3;
    static final int REDEEM_CANNOT_SELF_REDEEM = 4;
    static final int REDEEM_SPECIAL_EVENT_IS_OVER = 5;
    static final int REDEEM_ALREADY_REDEEMED = 6;

    /** RequestRecharge.Response status codes. */
    static final int RECHARGE_SUCCESS = 0;
    static final int RECHARGE_IN_PROGRESS = 3;
    static final int RECHARGE_FAILED_DAILY_LIMIT_EXCEEDED = 6;
    static final int RECHARGE_PENDING = 8;
    static final int RECHARGE_FAILED_INVALID_OPERATOR_OR_CIRCLE = 9;

    private static final String BAD_REQUEST = "There were problems with the request";
    private static final String SHARE_CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Seed seed;
    private final HttpServer http;
    private Clock clock = Clock.systemDefaultZone();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> accountsByPhone = new HashMap<>();
    private final Map<String, Recharge> recharges = new LinkedHashMap<>();
    private final List<OutboxMessage> outbox = new ArrayList<>();
    private final Map<String, List<String>> storedRequests = new HashMap<>();
    private final Set<String> bannedUserIds = new LinkedHashSet<>();

    private ReplacementServer(Seed seed, HttpServer http) {
        this.seed = seed;
        this.http = http;
    }

    /** Loads the seed and serves on 127.0.0.1 at a free port. */
    public static ReplacementServer start() throws IOException {
        Seed seed = Seed.load(new Gson());
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        ReplacementServer server = new ReplacementServer(seed, http);
        http.createContext(BASE, server::handle);
        http.start();
        return server;
    }

    /** The app's base URL; endpoint paths are relative to it. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE;
    }

    public void stop() {
        http.stop(0);
    }

    /** Returns and removes what the server has sent to phones so far. */
    public synchronized List<OutboxMessage> takeOutbox() {
        List<OutboxMessage> taken = new ArrayList<>(outbox);
        outbox.clear();
        return taken;
    }

    /** The clock for every timestamp, day and wait; tests move it to change days. */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    /** The SHA-1 signature taken as the genuine app's (seed appSignature); tests set one the app does not carry. */
    public synchronized void setAppSignature(String sha1) {
        seed.appSignature = sha1;
    }

    /** The MB a new account gets at sign-up, alone and for a referral code (seed signupBonusMb, referral bonusMb). */
    public synchronized void setSignUpBonuses(int signupBonusMb, int referralBonusMb) {
        seed.signupBonusMb = signupBonusMb;
        seed.referral.bonusMb = referralBonusMb;
    }

    /** Successful recharges a user may have a day (seed dailyRechargeLimit); the gateway fails the rest. */
    public synchronized void setDailyRechargeLimit(int limit) {
        seed.dailyRechargeLimit = limit;
    }

    /** The lowest app version the server accepts (seed minimumAcceptableVersion), as a new release raises it. */
    public synchronized void setMinimumAcceptableVersion(int version) {
        seed.minimumAcceptableVersion = version;
    }

    /** Bans the account of this phone for good: its data reports are refused with PERMANENT_BAN. */
    public synchronized void banPermanently(String phoneNumber) {
        bannedUserIds.add(accountByPhone(phoneNumber).userId);
    }

    /** The JSON bodies received so far by a storing endpoint such as "v1/submitfeedback". */
    public synchronized List<String> storedRequests(String endpoint) {
        List<String> stored = storedRequests.get(endpoint);
        return stored == null ? new ArrayList<>() : new ArrayList<>(stored);
    }

    /**
     * The mobile operator's recharge gateway: moves every open recharge one step, PENDING to
     * IN_PROGRESS to a final status. A failure refunds the pack. A final status is pushed to the
     * user's phone as RECHARGE_STATUS.
     */
    public synchronized void advanceRecharges() {
        long now = clock.millis();
        for (Recharge recharge : recharges.values()) {
            if (recharge.status == RECHARGE_PENDING) {
                recharge.status = RECHARGE_IN_PROGRESS;
            } else if (recharge.status == RECHARGE_IN_PROGRESS) {
                Account account = recharge.account;
                if (!seed.serves(account.operatorCode, account.circleCode)) {
                    recharge.status = RECHARGE_FAILED_INVALID_OPERATOR_OR_CIRCLE;
                } else if (successfulRechargesOn(account, day(recharge.createdAt)) >= seed.dailyRechargeLimit) {
                    recharge.status = RECHARGE_FAILED_DAILY_LIMIT_EXCEEDED;
                } else {
                    recharge.status = RECHARGE_SUCCESS;
                }
                if (recharge.status != RECHARGE_SUCCESS) {
                    account.credit(recharge.packMb, now, 0, 0);
                }
                push(account, PUSH_RECHARGE_STATUS, rechargeReply(recharge));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), endpoint, query, body);
            }
        } catch (ApiError e) {
            status = e.status;
            reply = errorBody(e.code, e.getMessage(), e.developerMessage);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | ClassCastException | NumberFormatException e) {
            status = 400;
            reply = errorBody(ERROR_GENERIC, BAD_REQUEST, e.toString());
        } catch (RuntimeException e) {
            status = 500;
            reply = errorBody(ERROR_GENERIC, "Something went wrong", e.toString());
        }
        byte[] bytes = reply == null ? null : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** Returns the reply to serialize, or null for an endpoint with no body (Void). */
    private Object route(String method, String endpoint, Map<String, String> query, String body) {
        switch (method + " " + endpoint) {
            case "POST getallpromotions5":
                return getAllPromotions(parse(body));
            case "POST v3/getuserconfig":
                return getUserConfig(parse(body));
            case "POST v2/senddeviceinformation":
                store(endpoint, body);
                return null;
            case "POST v3/refreshlatestpromotionunit":
                return refreshLatestPromoUnit(parse(body));
            case "POST v2/appinstalled":
                return appInstalled(parse(body));
            case "POST getdailybonusstatus":
                return getDailyBonusStatus(parse(body));
            case "POST v4/redeemcode":
                return redeemCode(parse(body));
            case "POST v4/addbalance":
                return addBalance(parse(body));
            case "POST v1/fetchuserid":
                return fetchUserId(parse(body));
            case "POST v4/presignup":
                return preSignUp(parse(body));
            case "POST v4/signupwithsms":
                return signUp(parse(body));
            case "POST v4/postsignup":
                return postSignUp(parse(body));
            case "PUT v1/updateprofileinformation":
                return updateProfileInformation(parse(body));
            case "POST requestrecharge3":
                return requestRecharge(parse(body));
            case "POST v1/submitfeedback":
                parse(body);
                store(endpoint, body);
                return null;
            case "POST ispromovalid":
                return isPromoValid(endpoint, body);
            case "POST v1/login":
                return logIn(parse(body));
            case "POST refreshgcmid":
                return refreshGcmId(endpoint, body);
            default:
                break;
        }
        int cut = endpoint.lastIndexOf('/');
        if ("GET".equals(method) && cut > 0) {
            String param = endpoint.substring(cut + 1);
            switch (endpoint.substring(0, cut)) {
                case "getdatapacksize":
                    return account(param).dataPackSizeMb;
                case "getminimumacceptableversion":
                    account(param);
                    return seed.minimumAcceptableVersion;
                case "gethistory":
                    return map("dataWalletHistory", account(param).history);
                case "getwalletbalance":
                    return map("currentBalance", account(param).balanceMb);
                case "getallpromotionpackagenames":
                    account(param);
                    List<String> names = new ArrayList<>();
                    for (Seed.Promotion promotion : seed.promotions) {
                        names.add(promotion.packageName);
                    }
                    return map("allPromoPackageNames", names);
                case "requestrecharge2":
                    return checkRechargeStatus(param, query.get("userId"));
                case "getuserstate":
                    return getUserState(account(param));
                default:
                    break;
            }
        }
        throw new ApiError(404, ERROR_GENERIC, BAD_REQUEST, "no endpoint " + method + " " + endpoint);
    }

    // --- sign-up and accounts ---

    private Object preSignUp(JsonObject request) {
        phoneNumber(string(request, "phoneNumber"));
        Integer version = integer(request, "version");
        int status = SIGNUP_ALLOWED;
        String errorMessage = null;
        if (!signatureMatches(seed.appSignature, string(request, "brandybuck"))) {
            status = SIGNUP_INAUTHENTIC;
            errorMessage = "This copy of the app is not genuine.";
        } else if (version == null || version < seed.minimumAcceptableVersion) {
            status = SIGNUP_DEPRECATED_VERSION;
            errorMessage = "This version of the app is no longer supported. Please update it.";
        }
        Map<String, Integer> operators = new LinkedHashMap<>();
        Map<Integer, List<Integer>> operatorCircleMapping = new LinkedHashMap<>();
        for (Seed.Operator operator : seed.operators) {
            operators.put(operator.name, operator.code);
            operatorCircleMapping.put(operator.code, operator.circles);
        }
        Map<String, Integer> circles = new LinkedHashMap<>();
        for (Seed.Circle circle : seed.circles) {
            circles.put(circle.name, circle.code);
        }
        return map("operators", operators, "circles", circles, "operatorCircleMapping", operatorCircleMapping,
                "signupReferralCode", seed.referral.active ? seed.referral.code : null,
                "isReferralCodeActive", seed.referral.active,
                "isSignupAllowedStatusCode", status, "errorMessage", errorMessage);
    }

    private Object signUp(JsonObject request) {
        String phoneNumber = phoneNumber(string(request, "phoneNumber"));
        Integer version = integer(request, "version");
        if (version == null || version < seed.minimumAcceptableVersion) {
            throw badRequest("Please update the app to sign up", "version " + version);
        }
        Account account = accountsByPhone.get(phoneNumber);
        String referralCode = string(request, "signupReferralCode");
        if (referralCode != null) {
            referralCode = referralCode.trim();
        }
        if (!seed.referral.active || referralCode == null || referralCode.isEmpty()) {
            referralCode = null;
        } else if (!referralCode.equalsIgnoreCase(seed.referral.code)) {
            Account referrer = referrer(referralCode);
            if (referrer == null || referrer == account) {
                throw badRequest("This referral code does not exist", "signupReferralCode " + referralCode);
            }
        }
        if (account == null) {
            account = new Account(UUID.randomUUID().toString(), phoneNumber);
            accounts.put(account.userId, account);
            accountsByPhone.put(phoneNumber, account);
        }
        account.pendingEmail = string(request, "preferredEmail");
        account.pendingReferralCode = referralCode;
        account.verificationCode = String.format("%06d", random.nextInt(1000000));
        outbox.add(OutboxMessage.sms(phoneNumber, "Your verification code is " + account.verificationCode));
        return map("userId", account.userId);
    }

    private Object postSignUp(JsonObject request) {
        String userId = string(request, "userId");
        Account account = userId == null ? null : accounts.get(userId);
        if (account == null) {
            throw noWallet(userId);
        }
        String code = string(request, "verificationCode");
        if (account.verificationCode == null || !account.verificationCode.equals(code)) {
            throw badRequest("The verification code is not correct", "verificationCode " + code);
        }
        Integer operatorCode = integer(request, "operatorCode");
        Integer circleCode = integer(request, "circleCode");
        if (!seed.serves(operatorCode, circleCode)) {
            throw badRequest("Please choose your operator and circle", "operatorCode " + operatorCode + ", circleCode " + circleCode);
        }
        long now = clock.millis();
        boolean returningUser = account.completed;
        account.verificationCode = null;
        account.operatorCode = operatorCode;
        account.circleCode = circleCode;
        account.dataPackSizeMb = seed.operator(operatorCode).dataPackSizeMb;
        account.gcmId = string(request, "gcmId");
        account.emails = strings(request, "emailList");
        account.androidId = string(request, "androidId");
        account.imei = string(request, "imei");
        if (account.pendingEmail != null) {
            account.preferredEmail = account.pendingEmail;
        }
        account.auditToken = UUID.randomUUID().toString();
        account.rechargeToken = UUID.randomUUID().toString();
        boolean referralRedeemed = false;
        String congratulations = null;
        if (!returningUser) {
            account.completed = true;
            account.signedUpAt = now;
            account.shareReferralCode = newShareCode();
            account.appsAtSignUp.addAll(strings(request, "allInstalledApps"));
            if (account.pendingReferralCode != null) {
                referralRedeemed = true;
                account.referralRedeemed = true;
                congratulations = String.format(seed.referral.congratulationsText, seed.referral.bonusMb);
            }
            int bonus = seed.signupBonusMb + (referralRedeemed ? seed.referral.bonusMb : 0);
            if (bonus > 0) {
                account.credit(bonus, now, 0, referralRedeemed ? 1 : 0);
            }
        }
        account.pendingReferralCode = null;
        account.pendingEmail = null;
        return map("signUpSuccessful", true, "verificationSuccessful", true, "returningUser", returningUser,
                "dataPackSize", account.dataPackSizeMb, "minimumAcceptableVersion", seed.minimumAcceptableVersion,
                "rechargeToken", account.rechargeToken, "auditToken", account.auditToken,
                "dataWalletBalance", account.balanceMb, "signupReferralCodeWasRedeemed", referralRedeemed,
                "signupReferralCodeCongratulationsDisplayText", congratulations);
    }

    /** Sends LOGIN_VERIFICATION to the account's GCM token; the device that logs in is bound next. */
    private Object logIn(JsonObject request) {
        Account account = accountByPhone(string(request, "phoneNumber"));
        String loginUuid = required(string(request, "loginUuid"), "loginUuid");
        account.androidId = null;
        push(account, PUSH_LOGIN_VERIFICATION, map("userId", account.userId,
                "operator", seed.operator(account.operatorCode).name, "circle", seed.circle(account.circleCode).name,
                "loginUuid", loginUuid, "preferredEmail", account.preferredEmail != null ? account.preferredEmail
                        : account.emails.isEmpty() ? "" : account.emails.get(0),
                "dataPackSize", account.dataPackSizeMb, "dataWalletBalance", account.balanceMb,
                "minimumAcceptableVersion", seed.minimumAcceptableVersion));
        return null;
    }

    private Object fetchUserId(JsonObject request) {
        if (!signatureMatches(seed.appSignature, string(request, "appSignature"))) {
            throw badRequest("This copy of the app is not genuine", "appSignature does not match");
        }
        String phoneNumber = string(request, "phoneNumber");
        Account account = phoneNumber == null ? null : accountsByPhone.get(phoneNumber);
        // A phone with no account is answered without a user id: the app reads that as the
        // server's refusal, and anything but 2xx as a network failure.
        return account == null || !account.completed ? map() : map("userId", account.userId);
    }

    private Object updateProfileInformation(JsonObject request) {
        Account account = account(string(request, "userId"));
        Integer operatorCode = integer(request, "operatorCode");
        Integer circleCode = integer(request, "circleCode");
        if (!seed.serves(operatorCode, circleCode)) {
            throw badRequest("Please choose your operator and circle", "operatorCode " + operatorCode + ", circleCode " + circleCode);
        }
        account.operatorCode = operatorCode;
        account.circleCode = circleCode;
        account.dataPackSizeMb = seed.operator(operatorCode).dataPackSizeMb;
        String email = string(request, "preferredEmail");
        if (email != null) {
            account.preferredEmail = email;
        }
        return account.dataPackSizeMb;
    }

    private Object refreshGcmId(String endpoint, String body) {
        JsonObject request = parse(body);
        Account account = account(string(request, "userId"));
        account.gcmId = required(string(request, "gcmId"), "gcmId");
        store(endpoint, body);
        return null;
    }

    private Object getUserConfig(JsonObject request) {
        JsonObject id = object(request, "identitas");
        Account account = account(string(id, "userId"));
        device(account, string(id, "androidId"), false);
        JsonObject config = seed.userConfig.deepCopy();
        config.addProperty("referralCodeActive", seed.referral.active);
        if (seed.referral.active) {
            config.addProperty("shareReferralCode", account.shareReferralCode);
        }
        return config;
    }

    /**
     * The account's open units. The app takes a reply without units as invalid, so a user with
     * none gets one entry naming no package, which the app skips (it restores units only for
     * installed promotion packages).
     */
    private Object getUserState(Account account) {
        List<Object> states = new ArrayList<>();
        for (Account.Unit unit : account.units) {
            if (unit.endedAt == 0) {
                states.add(unitState(unit, seed.promotion(unit.packageName)));
            }
        }
        if (states.isEmpty()) {
            states.add(map("packageName", "", "promotionUnitId", "", "originalUseDataInMb", 0,
                    "originalEarnDataInMb", 0, "totalEarnedData", 0L, "minutesBetweenPromos", 0, "logoUrl", "",
                    "appName", "", "createTimestamp", 0L, "endTimestamp", 0L));
        }
        return map("auditToken", account.auditToken, "userState", states, "rechargeToken", account.rechargeToken,
                "dataWalletBalance", account.balanceMb);
    }

    // --- promotions ---

    /** The promotions named in either list, or all when both are empty. */
    private Object getAllPromotions(JsonObject request) {
        Account account = account(string(request, "userId"));
        device(account, string(request, "androidId"), false);
        Set<String> wanted = new LinkedHashSet<>(strings(request, "installedPromotionPackageNames"));
        wanted.addAll(strings(request, "notInstalledPromotionPackageNames"));
        List<Object> promotions = new ArrayList<>();
        for (Seed.Promotion p : seed.promotions) {
            if (wanted.isEmpty() || wanted.contains(p.packageName)) {
                Account.Unit open = account.openUnit(p.packageName);
                promotions.add(map("packageName", p.packageName, "appName", p.appName, "installUrl", p.installUrl,
                        "logoUrl", p.logoUrl, "appDescription", p.appDescription, "offerDetails", p.offerDetails,
                        "offerTerms", p.offerTerms, "useDataAmount", p.useDataMb, "earnDataAmount", p.earnDataMb,
                        "durationInMinutes", p.minutesBetweenUnits, "packageSize", p.packageSize,
                        "installRewardAmount", p.installRewardMb, "unitsLeft", p.unitsLeft, "usersLeft", p.usersLeft,
                        "unitsLeftForUser", Math.max(0, p.unitsPerUser - account.unitCount(p.packageName)),
                        "promoUnitId", open == null ? null : open.id));
            }
        }
        if (promotions.isEmpty()) {
            throw badRequest(BAD_REQUEST, "no promotion among " + wanted);
        }
        return map("allPromotionUnits", promotions);
    }

    private Object refreshLatestPromoUnit(JsonObject request) {
        JsonObject id = object(request, "identitas");
        Account account = account(string(id, "userId"));
        device(account, string(id, "androidId"), true);
        String packageName = required(string(request, "packageName"), "packageName");
        Seed.Promotion promotion = seed.promotion(packageName);
        if (promotion == null) {
            throw badRequest(BAD_REQUEST, "no promotion " + packageName);
        }
        long now = clock.millis();
        Account.Unit unit = account.lastUnit(packageName);
        long retryInMillis = 0;
        int status;
        if (!signatureMatches(promotion.signature, string(request, "gamgee"))) {
            status = UNIT_INAUTHENTIC_APK;
        } else if (unit != null && unit.endedAt == 0) {
            status = UNIT_IN_PROGRESS;
        } else if (account.unitCount(packageName) >= promotion.unitsPerUser || promotion.unitsLeft <= 0
                || (unit == null && promotion.usersLeft <= 0)) {
            status = UNIT_EXHAUSTED;
        } else if (unit != null && now < unit.endedAt + unit.minutesBetweenUnits * 60000L) {
            status = UNIT_WAIT;
            retryInMillis = unit.endedAt + unit.minutesBetweenUnits * 60000L - now;
        } else {
            if (unit == null) {
                promotion.usersLeft--;
            }
            promotion.unitsLeft--;
            unit = new Account.Unit(UUID.randomUUID().toString(), packageName, promotion.useDataMb,
                    promotion.earnDataMb, promotion.minutesBetweenUnits, now);
            account.units.add(unit);
            status = UNIT_NEW;
        }
        return map("statusCode", status, "timeTilNextRetryInMillis", retryInMillis,
                "latestPromotionUnit", unit == null ? null : unitState(unit, promotion));
    }

    private static Map<String, Object> unitState(Account.Unit unit, Seed.Promotion promotion) {
        return map("packageName", unit.packageName, "promotionUnitId", unit.id, "originalUseDataInMb", unit.useMb,
                "originalEarnDataInMb", unit.earnMb, "totalEarnedData", unit.earnedBytes,
                "minutesBetweenPromos", unit.minutesBetweenUnits, "logoUrl", promotion.logoUrl,
                "appName", promotion.appName, "createTimestamp", unit.createdAt, "endTimestamp", unit.endedAt);
    }

    /**
     * Pays each promotion's install reward once, except for apps that were installed before sign-up.
     * Every package sent is answered, with a reward of 0 when none is due.
     */
    private Object appInstalled(JsonObject request) {
        JsonObject id = object(request, "identitas");
        Account account = account(string(id, "userId"));
        device(account, string(id, "androidId"), false);
        long now = clock.millis();
        int paid = 0;
        int promotionsPaid = 0;
        List<Object> rewards = new ArrayList<>();
        for (String packageName : new LinkedHashSet<>(strings(request, "packageNamesList"))) {
            Seed.Promotion promotion = seed.promotion(packageName);
            if (!account.installRewards.containsKey(packageName) && promotion != null
                    && promotion.installRewardMb > 0 && !account.appsAtSignUp.contains(packageName)) {
                account.installRewards.put(packageName, promotion.installRewardMb);
                account.installRewardTimes.put(packageName, now);
                paid += promotion.installRewardMb;
                promotionsPaid++;
            }
            Integer value = account.installRewards.get(packageName);
            rewards.add(map("packageName", packageName, "rewardValue", value == null ? 0 : value,
                    "redeemedTimestamp", value == null ? 0L : account.installRewardTimes.get(packageName)));
        }
        if (paid > 0) {
            account.credit(paid, now, promotionsPaid, 0);
        }
        return map("installPromotionRewardsList", rewards, "dataWalletBalance", account.balanceMb);
    }

    private Object isPromoValid(String endpoint, String body) {
        JsonObject request = parse(body);
        Account account = account(string(request, "userId"));
        String packageName = string(request, "promotionId");
        store(endpoint, body);
        return seed.promotion(packageName) != null && account.lastUnit(packageName) != null;
    }

    // --- wallet ---

    /**
     * Credits the earned bytes the units report (each unit up to its earn quota), closes the units
     * that reached their use quota or ended, and issues a new audit token.
     */
    private Object addBalance(JsonObject request) {
        Account account = account(string(request, "userId"));
        device(account, string(request, "androidId"), true);
        if (bannedUserIds.contains(account.userId)) {
            throw new ApiError(400, ERROR_PERMANENT_BAN, "This account has been blocked", "userId " + account.userId + " is banned");
        }
        String auditToken = string(request, "auditToken");
        if (auditToken == null || !auditToken.equals(account.auditToken)) {
            throw badRequest("The data wallet is out of date", "auditToken is not the current one");
        }
        long now = clock.millis();
        long earned = 0;
        int promotions = 0;
        JsonObject distribution = object(request, "dataWalletPromotionDistribution");
        if (distribution != null) {
            for (Map.Entry<String, JsonElement> entry : distribution.entrySet()) {
                long earnedForPromotion = 0;
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    JsonObject reported = element.getAsJsonObject();
                    Account.Unit unit = account.unit(entry.getKey(), string(reported, "promoUnitId"));
                    if (unit == null) {
                        continue;
                    }
                    long add = Math.max(0, Math.min(number(reported, "earnedData"), unit.earnMb * MB - unit.earnedBytes));
                    unit.earnedBytes += add;
                    unit.usedBytes = Math.min(unit.useMb * MB, unit.usedBytes + Math.max(0, number(reported, "usedData")));
                    if (unit.endedAt == 0 && (number(reported, "totalUsedData") >= unit.useMb * MB
                            || number(reported, "promoUnitEndDttm") != 0)) {
                        unit.endedAt = now;
                    }
                    earnedForPromotion += add;
                }
                earned += earnedForPromotion;
                if (earnedForPromotion > 0) {
                    promotions++;
                }
            }
        }
        account.creditBytes += earned;
        int mb = (int) (account.creditBytes / MB);
        account.creditBytes -= mb * MB;
        if (mb > 0) {
            account.credit(mb, now, promotions, 0);
        }
        account.auditToken = UUID.randomUUID().toString();
        return map("auditToken", account.auditToken, "dataPackSize", account.dataPackSizeMb,
                "dataWalletBalance", account.balanceMb);
    }

    /**
     * The first call of a day continues the streak and credits that day's reward; a missed day
     * ends the streak where it stood.
     */
    private Object getDailyBonusStatus(JsonObject request) {
        Account account = account(string(request, "userId"));
        device(account, string(request, "androidId"), true);
        long now = clock.millis();
        LocalDate today = LocalDate.now(clock);
        int[] rewards = seed.dailyBonusRewardsMb;
        boolean isNewDay = false;
        if (account.bonusCompletedAt == 0) {
            if (account.bonusDay > 0 && account.bonusLastDate.isBefore(today.minusDays(1))) {
                account.bonusCompletedAt = now;
            } else if (account.bonusDay == 0 || account.bonusLastDate.isBefore(today)) {
                account.bonusDay++;
                account.bonusLastDate = today;
                account.credit(rewards[account.bonusDay - 1], now, 0, 0);
                account.auditToken = UUID.randomUUID().toString();
                isNewDay = true;
                if (account.bonusDay == rewards.length) {
                    account.bonusCompletedAt = now;
                }
            }
        }
        ZonedDateTime midnight = today.plusDays(1).atStartOfDay(clock.getZone());
        long timeTillNextDay = Duration.between(Instant.ofEpochMilli(now), midnight.toInstant()).getSeconds();
        return map("completedTimestamp", account.bonusCompletedAt, "currentDay", account.bonusDay,
                "isNewDay", isNewDay, "timeTillNextDay", timeTillNextDay, "dataWalletBalance", account.balanceMb,
                "rewards", rewards, "auditToken", account.auditToken);
    }

    private Object redeemCode(JsonObject request) {
        JsonObject id = object(request, "identitas");
        Account account = account(string(id, "userId"));
        device(account, string(id, "androidId"), true);
        String code = required(string(request, "codeToRedeem"), "codeToRedeem").trim();
        long now = clock.millis();
        Seed.Code seeded = seed.redeemCode(code);
        Account referrer = referrer(code);
        boolean referral = seed.referral.active && (referrer != null || code.equalsIgnoreCase(seed.referral.code));
        int status;
        String text;
        if (seeded != null) {
            if (seeded.eventOver) {
                status = REDEEM_SPECIAL_EVENT_IS_OVER;
                text = "This offer is over";
            } else if (seeded.operatorCodes != null && !seeded.operatorCodes.isEmpty()
                    && !seeded.operatorCodes.contains(account.operatorCode)) {
                status = REDEEM_INELIGIBLE;
                text = "This code is not valid for your operator";
            } else if (account.redeemedCodes.contains(seeded.code)) {
                status = REDEEM_ALREADY_REDEEMED;
                text = "You have already redeemed this code";
            } else {
                account.redeemedCodes.add(seeded.code);
                account.credit(seeded.rewardMb, now, 0, 1);
                status = REDEEM_SUCCESS;
                text = String.format(seeded.displayText, seeded.rewardMb);
            }
        } else if (referral && referrer == account) {
            status = REDEEM_CANNOT_SELF_REDEEM;
            text = "You cannot redeem your own referral code";
        } else if (referral) {
            if (account.referralRedeemed) {
                status = REDEEM_ALREADY_REDEEMED;
                text = "You have already redeemed a referral code";
            } else if (now - account.signedUpAt > seed.referral.newUserDays * DAY_MILLIS) {
                status = REDEEM_NOT_NEW_USER;
                text = "Referral codes are for new users only";
            } else {
                account.referralRedeemed = true;
                account.credit(seed.referral.bonusMb, now, 0, 1);
                status = REDEEM_SUCCESS;
                text = String.format(seed.referral.congratulationsText, seed.referral.bonusMb);
            }
        } else {
            status = REDEEM_DOES_NOT_EXIST;
            text = "This code does not exist";
        }
        return map("statusCode", status, "dataWalletBalance", account.balanceMb, "displayText", text);
    }

    // --- recharges ---

    /** Takes one data pack from the balance and opens a recharge request (PENDING). */
    private Object requestRecharge(JsonObject request) {
        Account account = account(string(request, "userId"));
        device(account, string(request, "androidId"), true);
        if (!account.rechargeToken.equals(string(request, "rechargeToken"))) {
            throw badRequest("The recharge request is out of date", "rechargeToken is not the current one");
        }
        int packMb = account.dataPackSizeMb;
        if (account.balanceMb < packMb) {
            throw badRequest("Your balance does not cover a data pack", "balance " + account.balanceMb + " MB, pack " + packMb + " MB");
        }
        long now = clock.millis();
        account.debitForRecharge(packMb, now);
        Recharge recharge = new Recharge(UUID.randomUUID().toString(), account, packMb, now);
        recharges.put(recharge.id, recharge);
        account.rechargeToken = UUID.randomUUID().toString();
        return rechargeReply(recharge);
    }

    private Object checkRechargeStatus(String rechargeRequestId, String userId) {
        Recharge recharge = recharges.get(rechargeRequestId);
        if (recharge == null || !recharge.account.userId.equals(userId)) {
            throw badRequest("There is no such recharge request", "rechargeRequestId " + rechargeRequestId + ", userId " + userId);
        }
        return rechargeReply(recharge);
    }

    private static Map<String, Object> rechargeReply(Recharge recharge) {
        String message = switch (recharge.status) {
            case RECHARGE_SUCCESS -> "Your " + recharge.packMb + " MB data pack has been delivered";
            case RECHARGE_IN_PROGRESS -> "Your recharge is in progress";
            case RECHARGE_FAILED_DAILY_LIMIT_EXCEEDED -> "You have reached the daily recharge limit";
            case RECHARGE_FAILED_INVALID_OPERATOR_OR_CIRCLE -> "Invalid operator or circle";
            default -> "Your recharge has been requested";
        };
        return map("rechargeToken", recharge.account.rechargeToken, "statusCode", recharge.status,
                "statusMessage", message, "rechargeRequestId", recharge.id);
    }

    private int successfulRechargesOn(Account account, LocalDate day) {
        int count = 0;
        for (Recharge recharge : recharges.values()) {
            if (recharge.account == account && recharge.status == RECHARGE_SUCCESS && day(recharge.createdAt).equals(day)) {
                count++;
            }
        }
        return count;
    }

    private LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(clock.getZone()).toLocalDate();
    }

    // --- helpers ---

    /** A completed account, or 400 with code NON_EXISTENT_WALLET. */
    private Account account(String userId) {
        Account account = userId == null ? null : accounts.get(userId);
        if (account == null || !account.completed) {
            throw noWallet(userId);
        }
        return account;
    }

    /** The completed account of a phone number, or 400 with code NON_EXISTENT_WALLET. */
    private Account accountByPhone(String phoneNumber) {
        Account account = phoneNumber == null ? null : accountsByPhone.get(phoneNumber);
        if (account == null || !account.completed) {
            throw new ApiError(400, ERROR_NO_WALLET, "There is no account for this phone number", "phoneNumber " + phoneNumber);
        }
        return account;
    }

    private static ApiError badRequest(String message, String developerMessage) {
        return new ApiError(400, ERROR_GENERIC, message, developerMessage);
    }

    private static ApiError noWallet(String userId) {
        return new ApiError(400, ERROR_NO_WALLET, "There is no data wallet for this user", "userId " + userId);
    }

    /**
     * Binds an unbound account to the device presenting its androidId; where enforced, another
     * device gets HTTP_DEVICE_DISABLED.
     */
    private static void device(Account account, String androidId, boolean enforce) {
        if (androidId == null) {
            return;
        }
        if (account.androidId == null) {
            account.androidId = androidId;
        } else if (enforce && !account.androidId.equals(androidId)) {
            throw new ApiError(HTTP_DEVICE_DISABLED, ERROR_GENERIC, "This account is in use on another device", "androidId " + androidId + " is not the bound device");
        }
    }

    private String phoneNumber(String phoneNumber) {
        if (phoneNumber == null || !phoneNumber.matches(seed.phoneNumberPattern)) {
            throw badRequest("Please enter a valid mobile number", "phoneNumber " + phoneNumber + " does not match " + seed.phoneNumberPattern);
        }
        return phoneNumber;
    }

    private Account referrer(String code) {
        for (Account account : accounts.values()) {
            if (account.shareReferralCode != null && account.shareReferralCode.equalsIgnoreCase(code)) {
                return account;
            }
        }
        return null;
    }

    private String newShareCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                code.append(SHARE_CODE_LETTERS.charAt(random.nextInt(SHARE_CODE_LETTERS.length())));
            }
            String candidate = code.toString();
            if (referrer(candidate) == null && seed.redeemCode(candidate) == null
                    && !candidate.equalsIgnoreCase(seed.referral.code)) {
                return candidate;
            }
        }
    }

    /** A null expected signature accepts any; hex is compared without case or colons. */
    private static boolean signatureMatches(String expected, String actual) {
        if (expected == null) {
            return true;
        }
        return actual != null && expected.replace(":", "").equalsIgnoreCase(actual.replace(":", ""));
    }

    private void push(Account account, int type, Object params) {
        outbox.add(OutboxMessage.push(account.gcmId, type, UUID.randomUUID().toString(), gson.toJson(params)));
    }

    private void store(String endpoint, String body) {
        storedRequests.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
    }

    private static Map<String, Object> errorBody(int code, String message, String developerMessage) {
        return map("code", code, "message", message, "developerMessage", developerMessage);
    }

    /** Keys and values in turn; a null value is left out of the JSON. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static JsonObject parse(String body) {
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static JsonElement field(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = field(object, key);
        return element == null ? null : element.getAsString();
    }

    private static Integer integer(JsonObject object, String key) {
        JsonElement element = field(object, key);
        return element == null ? null : element.getAsInt();
    }

    private static long number(JsonObject object, String key) {
        JsonElement element = field(object, key);
        return element == null ? 0L : element.getAsLong();
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement element = field(object, key);
        return element == null ? null : element.getAsJsonObject();
    }

    private static List<String> strings(JsonObject object, String key) {
        List<String> list = new ArrayList<>();
        JsonElement element = field(object, key);
        if (element != null) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                list.add(item.getAsString());
            }
        }
        return list;
    }

    private static String required(String value, String name) {
        if (value == null) {
            throw badRequest(BAD_REQUEST, name + " is missing");
        }
        return value;
    }

    /** One recharge request, as the operator's gateway moves it along. */
    private static final class Recharge {
        final String id;
        final Account account;
        final int packMb;
        final long createdAt;
        int status = RECHARGE_PENDING;

        Recharge(String id, Account account, int packMb, long createdAt) {
            this.id = id;
            this.account = account;
            this.packMb = packMb;
            this.createdAt = createdAt;
        }
    }

    /** A request the server refuses: HTTP status plus the app's error body. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final String developerMessage;

        ApiError(int status, int code, String message, String developerMessage) {
            super(message);
            this.status = status;
            this.code = code;
            this.developerMessage = developerMessage;
        }
    }
}
