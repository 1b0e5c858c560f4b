/*
 * Holds the operator code, circle code and their lookup table, which are set through the setters
 * before verify runs. The codes go into the sign-up request, and on success they are turned back
 * into names. onReceive scans incoming SMS for a code and calls verify with no refusal callback,
 * so a refused automatic attempt is silent. On a fully successful reply, completeSignUp stores the
 * returned state, starts the promotions fetch and restarts the task at MainActivity.
 */
package com.selrevo.gigato.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.SmsMessage;

import com.selrevo.gigato.GigatoService.GigatoService;
import com.selrevo.gigato.market.GigatoApplication;
import com.selrevo.gigato.market.MainActivity;
import com.selrevo.gigato.model.OperatorsAndCircles;
import com.selrevo.gigato.network.model.PostSignUp;
import com.selrevo.gigato.services.GcmRegistrationIntentService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads the verification SMS while AutoVerifyActivity waits, and completes the sign-up with the
 * code it carries. ManualVerifyActivity completes it the same way with a typed code.
 */
public class SmsListener extends BroadcastReceiver {

    /**
     * The group captures the digits after the phrase, so "Your verification code is 4821." gives
     * 4821; matching is case-sensitive and finds the phrase anywhere in the body.
     */
    private static final Pattern VERIFICATION_CODE = Pattern.compile("verification code is (\\d+)");

    private OperatorsAndCircles operatorsAndCircles;
    private int operatorCode;
    private int circleCode;

    public void setOperatorsAndCircles(Serializable operatorsAndCircles) {
        this.operatorsAndCircles = (OperatorsAndCircles) operatorsAndCircles;
    }

    public void setOperatorCode(int operatorCode) {
        this.operatorCode = operatorCode;
    }

    public void setCircleCode(int circleCode) {
        this.circleCode = circleCode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null) return;
        for (Object pdu : pdus) {
            // From Android M on, the two-argument createFromPdu with the intent's format is used;
            // earlier releases have only the one-argument form.
            SmsMessage message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    SmsMessage.createFromPdu((byte[]) pdu, intent.getStringExtra("format")) :
                    SmsMessage.createFromPdu((byte[]) pdu);
            Matcher matcher = VERIFICATION_CODE.matcher(message.getMessageBody());
            // The first part that matches wins, and later parts are not examined.
            if (matcher.find()) {
                verify(context, matcher.group(1), null);
                return;
            }
        }
    }

    /**
     * Sends v4/postsignup with the code. On success the returned user state is stored, the
     * promotions are fetched and the main screen opens; otherwise onRefused runs, when given.
     */
    public void verify(final Context context, String verificationCode, final Runnable onRefused) {
        // The application context outlives the calling activity, which the asynchronous callback
        // and completeSignUp may outlast.
        final Context appContext = context.getApplicationContext();
        List<String> installedApps = new ArrayList<>();
        for (PackageInfo packageInfo : appContext.getPackageManager().getInstalledPackages(0)) {
            installedApps.add(packageInfo.packageName);
        }
        PostSignUp.Request request = new PostSignUp.Request(GigatoApplication.sv.getUserId(),
                operatorCode, circleCode, GcmRegistrationIntentService.getToken(),
                Utils.getGoogleEmailList(appContext), Utils.getAndroidId(appContext),
                Utils.getImei(appContext), Utils.getGigatoVersionCode(), verificationCode, installedApps);

        // enqueue runs the request off the calling thread, and on Android Retrofit delivers the
        // callbacks on the main thread.
        GigatoApplication.serverCall.postSignUp(request).enqueue(new Callback<PostSignUp.Response>() {
            @Override
            public void onResponse(Call<PostSignUp.Response> call, Response<PostSignUp.Response> response) {
                PostSignUp.Response body = response.body();
                // A successful reply needs all of these: HTTP success, a body, the body's own
                // validity check and both server flags. Anything else, including a refused code,
                // takes the same path as a network error.
                if (response.isSuccessful() && body != null && body.isValid() &&
                        body.signUpSuccessful && body.verificationSuccessful) {
                    completeSignUp(appContext, body);
                } else {
                    // The null throwable does no harm, because onFailure only runs onRefused.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<PostSignUp.Response> call, Throwable t) {
                if (onRefused != null) onRefused.run();
            }
        });
    }

    private void completeSignUp(Context context, PostSignUp.Response body) {
        GigatoApplication.sv.setDataPackSize(body.dataPackSize);
        GigatoApplication.sv.setMinimumAcceptableVersion(body.minimumAcceptableVersion);
        GigatoApplication.sv.setRechargeToken(body.rechargeToken);
        GigatoApplication.sv.setAuditTokenForDataWallet(body.auditToken);
        GigatoApplication.sv.setDataWalletBalance(body.dataWalletBalance);
        GigatoApplication.sv.setReturningUser(body.returningUser);
        // Turns the numeric codes back into display names using the table given through
        // setOperatorsAndCircles.
        GigatoApplication.sv.setOperatorName(nameOf(operatorsAndCircles.operators, operatorCode));
        GigatoApplication.sv.setCircleName(nameOf(operatorsAndCircles.circles, circleCode));
        GigatoApplication.sv.setSignUpCompleted(true);
        GigatoApplication.sv.setDataWalletUpgradeCompleted(true);

        context.startService(GigatoService.createIntent(context, GigatoService.ACTION_GET_PROMOTIONS));

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context is the application context, and CLEAR_TASK
        // together with it drops the sign-up screens from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The Boolean can be null, so it is checked before it is unboxed.
        if (body.signupReferralCodeWasRedeemed != null && body.signupReferralCodeWasRedeemed) {
            intent.putExtra("srccdt", body.signupReferralCodeCongratulationsDisplayText);
        }
        context.startActivity(intent);
    }

    private static String nameOf(Map<String, Integer> codes, int code) {
        for (Map.Entry<String, Integer> entry : codes.entrySet()) {
            // Comparing the Integer with an int unboxes it, so values compare by number; the first
            // key mapped to the code wins, and null is returned when no key matches.
            if (entry.getValue() == code) return entry.getKey();
        }
        return null;
    }
}
