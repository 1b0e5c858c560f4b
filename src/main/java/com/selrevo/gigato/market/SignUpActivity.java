/*
 * Runs the sign-up screen. It reads operator and circle tables, the phone number and referral
 * settings from the launching intent, fills three spinners, and keeps the user's choices in the
 * fields selectedEmail, operatorCodeSelected and circleCodeSelected, which the spinner listeners
 * update. Choosing an operator rebuilds the circle spinner from operatorCircleMapping through
 * reverseCircles, so only that operator's circles can be picked. attemptSignUp checks the three
 * fields, sends a SignUp.Request with Retrofit, and on a valid 200 reply stores the user data and
 * moves on to AutoVerifyActivity with the chosen codes. Back presses are ignored.
 */
package com.selrevo.gigato.market;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.gigato.market.R;
import com.selrevo.gigato.model.OperatorsAndCircles;
import com.selrevo.gigato.network.RetroFitNetworkCalls;
import com.selrevo.gigato.network.model.SignUp;
import com.selrevo.gigato.util.UIUtils;
import com.selrevo.gigato.util.Utils;
import com.selrevo.gigato.persist.StoredValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.support.v7.app.AppCompatActivity;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Collects sign-up details from the user: email address, operator, circle and, if applicable,
 * referral code.
 */
public class SignUpActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; the same keys are reused when forwarding values to
     * AutoVerifyActivity after a successful sign-up.
     */
    public static final String OPERATORS_CIRCLES_EXTRA_KEY = "oc";
    public static final String PHONE_NUMBER_EXTRA_KEY = "pn";
    public static final String IS_REFERRAL_CODE_ACTIVE_EXTRA_KEY = "ra";
    public static final String SIGNUP_REFERRAL_CODE_EXTRA_KEY = "sc";

    private OperatorsAndCircles operatorsAndCircles;
    private String phoneNumber;
    private boolean isReferralCodeActive;
    private String signupReferralCode;
    private View progressView;
    private Map<String,Integer> circles;
    private Map<String,Integer> operators;
    private List<String> emails;
    /**
     * Operator code to the list of circle codes that operator serves.
     */
    private Map<Integer,List<Integer> > operatorCircleMapping;
    /**
     * Built from circles by reverseCircleMap, so the circle codes in operatorCircleMapping can be
     * turned back into display names.
     */
    private Map<Integer,String> reverseCircles;
    private Spinner emailSpinner;
    private Spinner operatorSpinner;
    private Spinner circleSpinner;
    private View signUpButton;
    /**
     * A null value means nothing is chosen; attemptSignUp will not submit while any of these three
     * selection fields is null.
     */
    private Integer operatorCodeSelected = null;
    private Integer circleCodeSelected = null;
    private String selectedEmail = null;
    private EditText referralCodeEditText = null;
    private EditText referralCodeFilledInEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        // Precondition: the launch intent must carry this serializable extra, because its fields
        // are read on the following lines.
        operatorsAndCircles = (OperatorsAndCircles) getIntent().getSerializableExtra(OPERATORS_CIRCLES_EXTRA_KEY);
        phoneNumber = getIntent().getStringExtra(PHONE_NUMBER_EXTRA_KEY);
        isReferralCodeActive = getIntent().getBooleanExtra(IS_REFERRAL_CODE_ACTIVE_EXTRA_KEY, false);
        signupReferralCode = getIntent().getStringExtra(SIGNUP_REFERRAL_CODE_EXTRA_KEY);

        circles = operatorsAndCircles.circles;
        operators = operatorsAndCircles.operators;
        emails = Utils.getGoogleEmailList(this);
        operatorCircleMapping = operatorsAndCircles.operatorCircleMapping;

        reverseCircles = reverseCircleMap(circles);

        progressView = findViewById(R.id.progress_sign_up);
        // Hidden until a request is in flight; attemptSignUp swaps it with the sign-up button.
        progressView.setVisibility(View.GONE);

        signUpButton = findViewById(R.id.button_sign_up);

        emailSpinner = (Spinner) findViewById(R.id.emailSpinner);
        emailSpinner.setVisibility(View.INVISIBLE);
        operatorSpinner = (Spinner) findViewById(R.id.operatorSpinner);
        operatorSpinner.setVisibility(View.INVISIBLE);
        circleSpinner = (Spinner) findViewById(R.id.circleSpinner);
        circleSpinner.setVisibility(View.INVISIBLE);

        UIUtils.setupSpinner(this, emailSpinner, emails, R.layout.spinner_no_email_selected);

        emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(emailSpinner.getSelectedItem() != null) {
                    selectedEmail = emailSpinner.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Operator names, the keys of operators, are shown in alphabetical order.
        List<String> operatorList = new ArrayList<String>();
        operatorList.addAll(operators.keySet());
        Collections.sort(operatorList);

        UIUtils.setupSpinner(this, operatorSpinner, operatorList, R.layout.spinner_no_operator_selected);

        List<String> circleList = new ArrayList<String>();
        // Until an operator is picked, the circle spinner holds only this placeholder entry and is
        // made non-clickable.
        circleList.add("Select Operator");

        UIUtils.setupSpinner(this, circleSpinner, circleList, R.layout.spinner_no_circle_selected);

        circleSpinner.setClickable(false);

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(operatorSpinner.getSelectedItem() != null) {
                    // The chosen name is looked up to get its operator code, and the circle choice
                    // is reset because the old circle may not belong to the new operator.
                    operatorCodeSelected = operators.get(operatorSpinner.getSelectedItem());
                    circleCodeSelected = null;

                    // This local list shadows the circles field only inside this listener.
                    List<Integer> circles = null;

                    // The mapping is consulted only when the name resolves to a code; otherwise
                    // circles stays null and the else branch below runs.
                    if(operators.get(operatorSpinner.getSelectedItem()) != null) {
                        circles = operatorCircleMapping.get(operators.get(operatorSpinner.getSelectedItem()));
                    }

                    List<String> circleList = new ArrayList<String>();

                    // Codes with no name in reverseCircles are dropped, and the names are sorted;
                    // for example, codes [3, 1, 9] with reverseCircles {1: Troy, 3: Gotham} give
                    // [Gotham, Troy].
                    if(circles != null) {
                        for (Integer circle : circles) {
                            if(reverseCircles.get(circle) != null) {
                                circleList.add(reverseCircles.get(circle));
                            }
                        }

                        Collections.sort(circleList);
                        UIUtils.setupSpinner(SignUpActivity.this, circleSpinner, circleList, R.layout.spinner_no_circle_selected);
                    } else {
                        // With no circle list for the operator, sign-up is abandoned:
                        // WelcomeActivity starts and this activity finishes.
                        Utils.startActivity(SignUpActivity.this, WelcomeActivity.class);
                        finish();
                    }
                } else {
                    operatorCodeSelected = null;
                    circleCodeSelected = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                operatorCodeSelected = null;
                circleCodeSelected = null;
            }
        });

        circleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(circleSpinner.getSelectedItem() != null) {
                    // Here circles is the name-to-code field, so the displayed name is turned back
                    // into its circle code.
                    circleCodeSelected = circles.get(circleSpinner.getSelectedItem());
                } else {
                    circleCodeSelected = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                circleCodeSelected = null;
            }
        });

        // Hides the keyboard when a text field, such as the referral code, holds focus; returning
        // false lets the spinner still handle the touch and open.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(getCurrentFocus() instanceof EditText){
                    Utils.hideKeyboard(SignUpActivity.this, v);
                }

                return false;
            }
        };

        operatorSpinner.setOnTouchListener(touchListener);
        circleSpinner.setOnTouchListener(touchListener);
        emailSpinner.setOnTouchListener(touchListener);

        // There are three referral layouts. When inactive, both are hidden. When active with a
        // preset code, the filled-in field is shown and prefilled. When active without one, the
        // blank field is shown. attemptSignUp reads whichever EditText is bound here, so its
        // branches must match these.
        if(isReferralCodeActive) {
            if(signupReferralCode != null) {
                findViewById(R.id.referral_code_blank).setVisibility(View.GONE);

                findViewById(R.id.login_referral_code_active).setVisibility(View.VISIBLE);
                referralCodeFilledInEditText = (EditText) findViewById(R.id.login_referral_code_filled_in);
                referralCodeFilledInEditText.setText(signupReferralCode);
            } else {
                findViewById(R.id.referral_code_blank).setVisibility(View.VISIBLE);
                findViewById(R.id.login_referral_code_active).setVisibility(View.GONE);
                referralCodeEditText = (EditText) findViewById(R.id.login_referral_code_edittext);
            }
        } else {
            findViewById(R.id.referral_code_blank).setVisibility(View.GONE);
            findViewById(R.id.login_referral_code_active).setVisibility(View.GONE);
        }

        // The warning title and body are shown only when Utils.checkUsageBytes returns false.
        boolean usagePermissionAllowed = Utils.checkUsageBytes();

        findViewById(R.id.unsupported_43bug_warning_title).setVisibility(usagePermissionAllowed ? View.GONE : View.VISIBLE);
        findViewById(R.id.unsupported_43bug_warning_body).setVisibility(usagePermissionAllowed ? View.GONE : View.VISIBLE);

        Utils.hideKeyboard(this, emailSpinner);
    }

    /**
     * Not calling super keeps the activity open on back presses.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Reverses a map. Say your map looks like below:
     *
     * {'Troy' : 1,
     *  'Gotham' : 2}
     *
     * This function would spit out a map that looks like below:
     *
     * {1 : 'Troy',
     *  2 : 'Gotham'}
     *
     * @param map Map to be reversed
     * @return Reversed Map
     */
    private Map<Integer, String> reverseCircleMap(Map<String, Integer> map) {
        // If two names share a code, the one met later in the HashMap's unspecified iteration
        // order wins.
        Map<Integer, String> reverseCircleMap = new HashMap<Integer, String>();

        for(Map.Entry<String, Integer> entry: map.entrySet()) {
            reverseCircleMap.put(entry.getValue(), entry.getKey());
        }

        return reverseCircleMap;
    }

    /**
     * Validates the selections and sends the sign-up request to the server.
     *
     * @param view view used to hide the keyboard
     */
    public void attemptSignUp(View view) {
        // The keyboard is hidden first so toasts and the progress view are not covered.
        Utils.hideKeyboard(this, view);

        View focusView = null;
        boolean cancel = false;

        // Fields are checked in the order email, operator, circle; only the first missing one is
        // reported by toast and given focus.
        if (selectedEmail == null) {
            focusView = emailSpinner;
            cancel = true;
            Toast.makeText(this, R.string.email_text, Toast.LENGTH_SHORT).show();
        } else if (operatorCodeSelected == null) {
            focusView = operatorSpinner;
            cancel = true;
            Toast.makeText(this, R.string.field_text_operator, Toast.LENGTH_SHORT).show();
        } else if (circleCodeSelected == null) {
            focusView = circleSpinner;
            cancel = true;
            Toast.makeText(this, R.string.field_text_circle, Toast.LENGTH_SHORT).show();
        }

        // focusView is never null here, because every branch that sets cancel also sets it.
        if (cancel) {
            progressView.setVisibility(View.GONE);
            signUpButton.setVisibility(View.VISIBLE);
            focusView.requestFocus();
        } else {
            signUpButton.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            // Starts at 0 and takes the value of Utils.getGigatoVersionCode() when that is
            // nonzero.
            Integer versionCodeInteger = 0;

            if(Utils.getGigatoVersionCode() != 0) {
                versionCodeInteger = Utils.getGigatoVersionCode();
            }

            String referralCode = null;

            // Stays null when referrals are inactive; otherwise it is the text of the field bound
            // in onCreate, which may be an empty string.
            if(isReferralCodeActive) {
                if (signupReferralCode != null) {
                    referralCode = referralCodeFilledInEditText.getText().toString();
                } else {
                    referralCode = referralCodeEditText.getText().toString();
                }
            }

            // The operator and circle codes are not part of this request; they are only forwarded
            // to AutoVerifyActivity on success.
            SignUp.Request signUpRequest = new SignUp.Request(
                    phoneNumber,
                    versionCodeInteger,
                    selectedEmail,
                    referralCode);

            Call<SignUp.Response> signUpResponseCall = GigatoApplication.serverCall.signUp(signUpRequest);

            // Retrofit's enqueue runs the request asynchronously and delivers these callbacks on
            // the Android main thread, so views can be touched directly.
            signUpResponseCall.enqueue(new Callback<SignUp.Response>() {

                @Override
                public void onResponse(Call<SignUp.Response> call, Response<SignUp.Response> response) {
                    progressView.setVisibility(View.GONE);

                    Integer statusCode = response.code();
                    SignUp.Response signUpResponse = response.body();

                    // Success needs both HTTP 200 and a body that reports itself valid; anything
                    // else falls through to the error branches.
                    if (statusCode == 200 && signUpResponse.isValid()) {
                        GigatoApplication.sv.setUserId(signUpResponse.userId);
                        GigatoApplication.sv.setPhoneNumber(phoneNumber);
                        // The chosen email is saved through setEncryptedString under
                        // KEY_PREFERRED_EMAIL, unlike the user id and phone number.
                        GigatoApplication.sv.setEncryptedString(StoredValues.KEY_PREFERRED_EMAIL, selectedEmail);

                        Intent autoVerifyIntent = new Intent(SignUpActivity.this, AutoVerifyActivity.class);
                        autoVerifyIntent.putExtra(PHONE_NUMBER_EXTRA_KEY, phoneNumber);
                        // Referral values are re-read from the original intent, so
                        // AutoVerifyActivity gets exactly what this activity received, not what
                        // was typed.
                        autoVerifyIntent.putExtra(IS_REFERRAL_CODE_ACTIVE_EXTRA_KEY, getIntent().getBooleanExtra(IS_REFERRAL_CODE_ACTIVE_EXTRA_KEY, false));
                        autoVerifyIntent.putExtra(SIGNUP_REFERRAL_CODE_EXTRA_KEY, getIntent().getStringExtra(SIGNUP_REFERRAL_CODE_EXTRA_KEY));
                        autoVerifyIntent.putExtra(OPERATORS_CIRCLES_EXTRA_KEY, operatorsAndCircles);
                        // The receiving activity must read these two literal keys, as they are not
                        // among the shared constants.
                        autoVerifyIntent.putExtra("Operator Code", operatorCodeSelected);
                        autoVerifyIntent.putExtra("Circle Code", circleCodeSelected);

                        startActivity(autoVerifyIntent);
                        // Finishing removes the sign-up screen from the back stack.
                        finish();
                    } else if (statusCode == 400) {
                        // On a 400, the server's error body is parsed and its message is shown if
                        // present; otherwise a generic request-error toast appears. The button
                        // comes back for a retry.
                        RetroFitNetworkCalls.Error error = RetroFitNetworkCalls.ErrorUtils.parseError(response, GigatoApplication.retrofit);

                        if (error != null && error.message != null) {
                            Toast.makeText(SignUpActivity.this, error.message, Toast.LENGTH_LONG).show();
                        } else {
                            RetroFitNetworkCalls.showRequestErrorToast(SignUpActivity.this);
                        }

                        signUpButton.setVisibility(View.VISIBLE);
                    } else {
                        // Any other status shows the generic error and lets the user try again.
                        RetroFitNetworkCalls.showRequestErrorToast(SignUpActivity.this);
                        signUpButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<SignUp.Response> call, Throwable t) {
                    // Reached when no HTTP response arrives at all, for example when there is no
                    // connectivity.
                    RetroFitNetworkCalls.showNetworkErrorToast(SignUpActivity.this);

                    progressView.setVisibility(View.GONE);
                    signUpButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION_CODES.HONEYCOMB_MR2 <=
                Build.VERSION.SDK_INT) {
            // The platform's short animation duration in milliseconds.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is applied immediately, then the alpha animates to 1 or 0 over
            // shortAnimTime.
            progressView.setVisibility(show ? View.VISIBLE
                    : View.GONE);
            progressView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Re-applies the final visibility once the fade ends.
                            progressView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE
                    : View.GONE);
        }
    }
}
