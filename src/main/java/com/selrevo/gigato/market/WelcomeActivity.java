/*
 * Lets a user enter a phone number and sends it to the server in a pre-signup request. The field
 * is prefilled from the device's line number when one is reported. While the request runs, the
 * button is hidden and a progress bar is shown. Every response and failure path hides the progress
 * bar again. It then either opens SignUpActivity or VersionMismatchActivity and finishes this
 * screen, or shows the button again, usually with a toast. The request carries the device's Google
 * account emails, the app version code, the number and the app's SHA-1 signature.
 */
package com.selrevo.gigato.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gigato.market.R;
import com.selrevo.gigato.model.OperatorsAndCircles;
import com.selrevo.gigato.network.RetroFitNetworkCalls;
import com.selrevo.gigato.network.model.PreSignUp;
import com.selrevo.gigato.util.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.support.v7.app.AppCompatActivity;

public class WelcomeActivity extends AppCompatActivity {

    private EditText phoneNumberView;
    private View getStartedButton;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        phoneNumberView = (EditText)findViewById(R.id.phone_number);
        // Prefills only when the device returns a non-empty number; otherwise the field keeps its
        // layout default.
        String phoneNumber = getPhoneNumber();
        if (phoneNumber!=null && !phoneNumber.isEmpty()) {
            phoneNumberView.setText(phoneNumber);
        }
        getStartedButton = findViewById(R.id.enter_phone_continue_button);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStarted(view);
            }
        });
        progressView = findViewById(R.id.welcomeProgressBar);
        // The progress bar starts hidden and is shown only while a request is in flight.
        progressView.setVisibility(View.GONE);

    }

    public void getStarted(View view) {
        final String phoneNumber = phoneNumberView.getText().toString();

        // An empty field and a too-short one get different error messages, and neither sends a
        // request.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumberView.setError(getString(R.string.error_phone_number_required));
            phoneNumberView.requestFocus();
        } else if (!isPhoneNumberValid(phoneNumber)) {
            phoneNumberView.setError(getString(R.string.error_phone_number_invalid));
            phoneNumberView.requestFocus();
        } else {
            // Hiding the button stops a second tap from sending another request while this one is
            // pending.
            getStartedButton.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);

            List<String> emails = Utils.getGoogleEmailList(this);
            Call<PreSignUp.Response> call = GigatoApplication.serverCall.preSignUp(new PreSignUp.Request(emails, Utils.getGigatoVersionCode(),
                    phoneNumber, Utils.getSHA1Signature(this, this.getPackageName())));
            // enqueue runs the call asynchronously, and Retrofit on Android delivers these
            // callbacks on the main thread, so they can touch views directly.
            call.enqueue(new Callback<PreSignUp.Response>() {
                @Override
                public void onResponse(Call<PreSignUp.Response> call, Response<PreSignUp.Response> response) {
                    progressView.setVisibility(View.GONE);
                    Integer code = response.code();
                    PreSignUp.Response preSignUpResponse = response.body();
                    // Proceeding needs both HTTP 200 and a body whose isValid() holds; anything
                    // else falls into the error branch below.
                    if ((code == 200 && preSignUpResponse.isValid())) {
                        // On success, the number, the referral settings and the operator and
                        // circle data go to SignUpActivity as extras.
                        if (preSignUpResponse.isSignupAllowedStatusCode==PreSignUp.Response.STATUS_CODE_SUCCESS) {
                            Intent intent = new Intent(WelcomeActivity.this, SignUpActivity.class);
                            intent.putExtra(SignUpActivity.PHONE_NUMBER_EXTRA_KEY, phoneNumber);
                            intent.putExtra(SignUpActivity.IS_REFERRAL_CODE_ACTIVE_EXTRA_KEY, preSignUpResponse.isReferralCodeActive);
                            intent.putExtra(SignUpActivity.SIGNUP_REFERRAL_CODE_EXTRA_KEY, preSignUpResponse.signupReferralCode);
                            intent.putExtra(SignUpActivity.OPERATORS_CIRCLES_EXTRA_KEY,
                                    new OperatorsAndCircles(
                                            preSignUpResponse.operators,
                                            preSignUpResponse.circles,
                                            preSignUpResponse.operatorCircleMapping)
                            );
                            startActivity(intent);
                            // finish() removes this screen, so Back from sign-up does not return
                            // here.
                            finish();
                        } else if(preSignUpResponse.isSignupAllowedStatusCode==PreSignUp.Response.STATUS_CODE_INAUTHENTIC) {
                            startActivity(new Intent(WelcomeActivity.this, VersionMismatchActivity.class));
                            finish();
                        } else {
                            // Any other status code re-enables the button, and shows the server's
                            // message only when one was sent.
                            if (preSignUpResponse.errorMessage!=null) Toast.makeText(getBaseContext(), preSignUpResponse.errorMessage, Toast.LENGTH_LONG).show();
                            getStartedButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        RetroFitNetworkCalls.Error error;
                        // Only a 400 response has its error body parsed for a message; other codes
                        // get the generic request-error toast.
                        if (code == 400) {
                            error = RetroFitNetworkCalls.ErrorUtils.parseError(response, GigatoApplication.retrofit);
                            if (null!=error && error.message!=null) {
                                Toast.makeText(WelcomeActivity.this, error.message, Toast.LENGTH_LONG).show();
                            } else {
                                RetroFitNetworkCalls.showRequestErrorToast(WelcomeActivity.this);
                            }
                        } else {
                            RetroFitNetworkCalls.showRequestErrorToast(WelcomeActivity.this);
                        }
                        getStartedButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<PreSignUp.Response> call, Throwable t) {
                    RetroFitNetworkCalls.showNetworkErrorToast(WelcomeActivity.this);
                    progressView.setVisibility(View.GONE);
                    getStartedButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * getLine1Number may return null, and in that case null is passed back unchanged to onCreate.
     */
    private String getPhoneNumber() {
        String phoneNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        if (phoneNumber!=null) {
            // keep digits only, then the last ten of them
            phoneNumber = phoneNumber.replaceAll("[^0-9]", "");
            // For example, "+91 98765-43210" becomes "919876543210" (12 digits), and substring(2)
            // gives "9876543210". Math.max keeps numbers shorter than ten digits whole.
            phoneNumber = phoneNumber.substring(Math.max(0,phoneNumber.length()-10));
        }
        return phoneNumber;
    }

    private boolean isPhoneNumberValid(String phoneNumber) {
        // Counts characters, not digits, so any input longer than six characters passes: "1234567"
        // is accepted and "123456" is rejected.
        return phoneNumber.length() > 6;
    }

}
