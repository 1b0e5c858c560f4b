/*
 * Shows the stored phone number, operator, circle, preferred email and data pack size from
 * GigatoApplication.sv, and lets the user change operator, circle and email through a form of
 * three spinners. Pressing update first fetches operator and circle lists with a pre-sign-up call
 * and caches the reply in responseBody, so later presses open the form without a new request.
 * Spinner listeners fill the selected code, name and email fields, and the OK handler sends them
 * to the server. On success it stores the new names and the returned data pack size, redraws the
 * labels, hides the form and posts DataPackSizeChangedEvent.
 */
package com.selrevo.gigato.market;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.events.DataPackSizeChangedEvent;
import com.selrevo.gigato.network.model.PreSignUp;
import com.selrevo.gigato.network.model.UpdateProfileInformation;
import com.selrevo.gigato.util.GoogAnal;
import com.selrevo.gigato.util.Logger;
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

public class ProfileActivity extends AppCompatActivity {

    /**
     * Analytics action sent with EVENT_LABEL_SUCCESSFUL when the server accepts a profile update.
     */
    public static final String EVENT_ACTION_UPDATING_OPERATOR_AND_CIRCLE = "Updating Operator and Circle";

    public static final String EVENT_LABEL_SUCCESSFUL = "Successful";
    private TextView updateUserInformation;

    private ViewGroup updateUserInformationOkAndCancel;

    private ImageView rechargeImageView;
    private TextView dataPackSizeTextView;
    private TextView dataPackTitleTextView;
    private TextView phoneTextView;
    private TextView operatorTextView;
    private TextView circleTextView;
    private TextView emailTextView;

    private Spinner operatorSpinner;
    private Spinner circleSpinner;
    private Spinner emailSpinner;

    /**
     * Operator and circle codes are set together by the circle spinner listener, so they stay null
     * until a circle is picked; the OK handler refuses to send while either one or emailSelected
     * is null.
     */
    private Integer operatorCodeSelected = null;
    private Integer circleCodeSelected = null;

    private String operatorNameSelected = null;
    private String circleNameSelected = null;
    private String emailSelected = null;

    /**
     * Cached pre-sign-up reply; while it is non-null, updateUserInformation opens the form
     * directly instead of calling the server again.
     */
    private PreSignUp.Response responseBody;
    /**
     * Circle code to circle name, built from responseBody.circles; used to turn the circle codes
     * in operatorCircleMapping back into names for the circle spinner.
     */
    private Map<Integer, String> reverseCircles;
    private TextView versionNameTextView;
    private TextView contactSupportTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        contactSupportTextView = (TextView) findViewById(R.id.contact_support);
        phoneTextView = (TextView) findViewById(R.id.profile_phone_number);
        operatorTextView = (TextView) findViewById(R.id.profile_operator);
        circleTextView = (TextView) findViewById(R.id.profile_circle);
        emailTextView = (TextView) findViewById(R.id.profile_email);
        versionNameTextView = (TextView) findViewById(R.id.profile_version_name);
        updateUserInformation = (TextView) findViewById(R.id.update_user_profile);
        updateUserInformationOkAndCancel = (ViewGroup) findViewById(R.id.update_operator_and_circle_ok_and_cancel);
        dataPackSizeTextView = (TextView) findViewById(R.id.profile_datapack_size);
        dataPackTitleTextView = (TextView) findViewById(R.id.profile_datapack_title);
        rechargeImageView = (ImageView) findViewById(R.id.ic_recharge);


        operatorSpinner = (Spinner) findViewById(R.id.profile_operator_spinner);
        circleSpinner = (Spinner) findViewById(R.id.profile_circle_spinner);
        emailSpinner = (Spinner) findViewById(R.id.profile_email_spinner);

        // Passing true also fills the version label, which only this first call does.
        setup(true);
    }

    /**
     * Copies stored profile values into the read-only labels; the version label is written only
     * when showVersionName is true, so the refresh after a successful update leaves it as it is.
     */
    private void setup(boolean showVersionName) {
        phoneTextView.setText(GigatoApplication.sv.getPhoneNumber());
        operatorTextView.setText(GigatoApplication.sv.getOperatorName());
        circleTextView.setText(GigatoApplication.sv.getCircleName());
        emailTextView.setText(GigatoApplication.sv.getEncryptedString(StoredValues.KEY_PREFERRED_EMAIL, null));
        dataPackSizeTextView.setText(getString(R.string.profile_data_pack_size, GigatoApplication.sv.getDataPackSize()));
        if (showVersionName) {
            String versionName;
            // Falls back to a fixed version text when no version name is available.
            if (Utils.getGigatoVersionName() != null) {
                versionName = "Version Name: " + Utils.getGigatoVersionName();
            } else {
                versionName = "Version : 1.0";
            }
            versionNameTextView.setText(versionName);
        }
    }

    /**
     * Opens FeedbackActivity; the view argument is not read.
     */
    public void contactSupport(View v) {
        Utils.startActivity(this, FeedbackActivity.class);
    }

    /**
     * Three outcomes: a cached reply opens the form at once, no connectivity shows a five-second
     * snackbar, and otherwise the operator and circle lists are requested first.
     */
    public void updateUserInformation(View v) {
        if (responseBody != null) {
            showUpdateForm();
        } else if (!Utils.isNetworkAvailable(ProfileActivity.this)) {
            UIUtils.showSnackbar(phoneTextView.getRootView(),
                    R.string.snackbar_no_connectivity,
                    5000,
                    R.string.snackbar_action_dismiss, UIUtils.DISMISS);
        } else {
            // Disabled while the request is in flight so repeated taps cannot start more calls;
            // both reply handlers enable it again.
            updateUserInformation.setEnabled(false);
            // LENGTH_INDEFINITE keeps this message until a reply handler dismisses it.
            final Snackbar snackbar = UIUtils.showSnackbar(phoneTextView.getRootView(), R.string.profile_getting_operators_and_circles,
                Snackbar.LENGTH_INDEFINITE);

            // The request carries the device's Google account emails, the app version code, the
            // stored phone number and the SHA-1 signature of this package.
            List<String> googleEmailList = Utils.getGoogleEmailList(this);

            Call<PreSignUp.Response> preSignUpCall = GigatoApplication.serverCall.preSignUp(new PreSignUp.Request(googleEmailList,
                Utils.getGigatoVersionCode(),
                GigatoApplication.sv.getPhoneNumber(),
                Utils.getSHA1Signature(this, getPackageName())
            ));

            preSignUpCall.enqueue(new Callback<PreSignUp.Response>() {
                @Override
                public void onResponse(Call<PreSignUp.Response> call, Response<PreSignUp.Response> response) {
                    // Re-enabled before the status is checked so every outcome leaves the button
                    // usable.
                    updateUserInformation.setEnabled(true);
                    final Integer statusCode = response.code();
                    // The body is cached before the status check, and reverseCircles is rebuilt
                    // only when a body arrived, so it always matches the cached reply.
                    responseBody = response.body();
                    if (responseBody != null) {
                        reverseCircles = reverseCircleMap(responseBody.circles);
                    }
                    Logger.fverbose("[WelcomeActivity] Status Code : %d", statusCode);
                    // Only status 200 opens the form; any other code goes through onFailure with a
                    // null throwable, so the user gets the same retry snackbar as for a network
                    // error.
                    switch (statusCode) {

                        case 200:
                            if (snackbar != null) {
                                snackbar.dismiss();
                            }
                            showUpdateForm();
                            break;

                        default:
                            onFailure(call, null);
                            break;
                    }
                }

                @Override
                public void onFailure(Call<PreSignUp.Response> call, Throwable t) {
                    // The indefinite progress snackbar must be dismissed here or it would stay on
                    // screen; the retry action calls updateUserInformation(null), which does not
                    // read its view argument.
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                    updateUserInformation.setEnabled(true);
                    UIUtils.showSnackbar(phoneTextView.getRootView(),
                            R.string.snackbar_server_error,
                            Snackbar.LENGTH_LONG,
                            R.string.snackbar_action_try_again,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateUserInformation(null);
                                }
                            });
                }
            });
        }
    }

    /**
     * Only hides the form; values already picked in the spinners stay in the selected fields.
     */
    public void updateOperatorAndCircleCancel(View v) {
        hideUpdateForm();
    }

    /**
     * Checks connectivity first, then that operator, circle and email are all chosen; picking only
     * an operator is not enough, because the codes are set when a circle is selected.
     */
    public void updateOperatorAndCircleOk(View v) {
        if (!Utils.isNetworkAvailable(ProfileActivity.this)) {
            UIUtils.showSnackbar(phoneTextView.getRootView(),
                    R.string.snackbar_no_connectivity,
                    5000,
                    R.string.snackbar_action_dismiss, UIUtils.DISMISS);
        } else if (operatorCodeSelected == null || circleCodeSelected == null || emailSelected == null) {
            UIUtils.showSnackbar(phoneTextView.getRootView(),
                    R.string.profile_select_user_information,
                    5000,
                    R.string.snackbar_action_dismiss, UIUtils.DISMISS);
        } else {
            // Spinners are disabled and OK/Cancel hidden while the request is pending so the
            // selection cannot change under it; both reply handlers restore them.
            circleSpinner.setEnabled(false);
            operatorSpinner.setEnabled(false);
            emailSpinner.setEnabled(false);
            updateUserInformationOkAndCancel.setVisibility(View.GONE);
            final Snackbar snackbar = UIUtils.showSnackbar(phoneTextView.getRootView(), R.string.profile_updating_operators_and_circles,
                    Snackbar.LENGTH_INDEFINITE);

            // The request pairs the stored user id with the selected operator code, circle code
            // and email.
            UpdateProfileInformation.Request request = new UpdateProfileInformation.Request(
                    GigatoApplication.sv.getUserId(), operatorCodeSelected, circleCodeSelected, emailSelected);

            Call<Integer> updateProfileInformationCall = GigatoApplication.serverCall.updateProfileInformation(request);
            updateProfileInformationCall.enqueue(new Callback<Integer>() {
                @Override
                public void onResponse(Call<Integer> call, Response<Integer> response) {
                    // Success needs a 2xx status and a non-null body; the body is the new data
                    // pack size. Anything else falls through to onFailure with a null throwable.
                    if (response.isSuccessful() && response.body() != null) {
                        GoogAnal.TrackEvent(ProfileActivity.this, GoogAnal.EVENT_CATEGORY_INSIDE_APP_PROFILE_ACTIVITY, EVENT_ACTION_UPDATING_OPERATOR_AND_CIRCLE, EVENT_LABEL_SUCCESSFUL, 1L);

                        if (snackbar != null) {
                            snackbar.dismiss();
                        }
                        snackbar.dismiss();
                        circleSpinner.setEnabled(true);
                        operatorSpinner.setEnabled(true);
                        emailSpinner.setEnabled(true);
                        // Stored names change only after the server accepts; setup(false) then
                        // redraws the labels from the store, and the posted event tells other
                        // listeners the data pack size changed.
                        GigatoApplication.sv.setOperatorName(operatorNameSelected);
                        GigatoApplication.sv.setCircleName(circleNameSelected);
                        GigatoApplication.sv.setDataPackSize(response.body());
                        setup(false);
                        hideUpdateForm();
                        GigatoApplication.eventBus.post(new DataPackSizeChangedEvent());
                    } else {
                        onFailure(call, null);
                    }
                }
                @Override
                public void onFailure(Call<Integer> call, Throwable t) {
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                    circleSpinner.setEnabled(true);
                    operatorSpinner.setEnabled(true);
                    emailSpinner.setEnabled(true);
                    // The form stays open with its selections so the user can retry; the try-again
                    // action calls updateOperatorAndCircleOk(null).
                    updateUserInformationOkAndCancel.setVisibility(View.VISIBLE);
                    contactSupportTextView.setVisibility(View.GONE);
                    UIUtils.showSnackbar(phoneTextView.getRootView(),
                            R.string.snackbar_server_error,
                            Snackbar.LENGTH_LONG,
                            R.string.snackbar_action_try_again,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateOperatorAndCircleOk(null);
                                }
                            });
                }
            });
        }
    }

    /**
     * Swaps each label for its spinner, hides the data pack, recharge and support views, and
     * rebuilds every spinner adapter and listener on each call; responseBody must be non-null
     * because its operator map is read directly.
     */
    private void showUpdateForm() {
        updateUserInformation.setVisibility(View.GONE);
        updateUserInformationOkAndCancel.setVisibility(View.VISIBLE);
        contactSupportTextView.setVisibility(View.GONE);
        dataPackSizeTextView.setVisibility(View.GONE);
        dataPackTitleTextView.setVisibility(View.GONE);
        rechargeImageView.setVisibility(View.GONE);

        circleTextView.setVisibility(View.GONE);
        circleSpinner.setVisibility(View.VISIBLE);
        operatorTextView.setVisibility(View.GONE);
        operatorSpinner.setVisibility(View.VISIBLE);
        emailTextView.setVisibility(View.GONE);
        emailSpinner.setVisibility(View.VISIBLE);
        findViewById(R.id.profile_info_changed).setVisibility(View.INVISIBLE);

        // Email choices come from the device's Google accounts. A selection is saved encrypted
        // under KEY_PREFERRED_EMAIL immediately, before OK is pressed, so Cancel does not undo the
        // stored email.
        UIUtils.setupSpinner(this, emailSpinner,
                Utils.getGoogleEmailList(ProfileActivity.this), R.layout.spinner_no_email_selected);

        emailSpinner.setClickable(false);
        emailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (emailSpinner.getSelectedItem() != null) {
                    emailSelected = emailSpinner.getSelectedItem().toString();
                    GigatoApplication.sv.setEncryptedString(
                            StoredValues.KEY_PREFERRED_EMAIL,
                            emailSelected
                    );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Operator names are the keys of responseBody.operators (name to code), sorted
        // alphabetically for display.
        List<String> operatorNames = new ArrayList<String>();
        operatorNames.addAll(responseBody.operators.keySet());
        Collections.sort(operatorNames);
        UIUtils.setupSpinner(this, operatorSpinner, operatorNames, R.layout.spinner_no_operator_selected);

        // The circle spinner shows a single placeholder entry until an operator selection replaces
        // its list.
        ArrayList<String> circleNames = new ArrayList<String>();
        circleNames.add("Select Operator");
        UIUtils.setupSpinner(this, circleSpinner, circleNames, R.layout.spinner_no_circle_selected);

        circleSpinner.setClickable(false);
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (operatorSpinner.getSelectedItem() != null) {
                    Logger.verbose(operatorSpinner.getSelectedItem().toString());

                    List<Integer> associatedCircles = null;
                    // Lookup chain: operator name to operator code through operators, code to a
                    // list of circle codes through operatorCircleMapping, then each circle code to
                    // a name through reverseCircles. For an operator with code 3 mapped to [1, 5],
                    // the spinner lists the names of circles 1 and 5, sorted; codes with no name
                    // are skipped.
                    if (responseBody.operators.get(operatorSpinner.getSelectedItem()) != null) {
                        associatedCircles = responseBody
                            .operatorCircleMapping.get(responseBody.operators.get(operatorSpinner.getSelectedItem()));
                    }

                    List<String> associatedCircleNames = new ArrayList<String>();

                    // With no circle mapping for the chosen operator, the circle spinner keeps its
                    // previous list.
                    if (associatedCircles != null) {
                        for (Integer c : associatedCircles) {
                            if (reverseCircles.get(c) != null) {
                                associatedCircleNames.add(reverseCircles.get(c));
                            }
                        }
                        Collections.sort(associatedCircleNames);

                        UIUtils.setupSpinner(ProfileActivity.this, circleSpinner,
                                associatedCircleNames, R.layout.spinner_no_circle_selected);

                        // Records the operator and circle code and name together from both
                        // spinners' current selections, so the pair always comes from one circle
                        // choice.
                        circleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                if (circleSpinner.getSelectedItem() != null) {
                                    Logger.verbose(circleSpinner.getSelectedItem().toString());

                                    operatorCodeSelected = responseBody.operators.get(operatorSpinner.getSelectedItem());
                                    operatorNameSelected = (String) operatorSpinner.getSelectedItem();
                                    circleCodeSelected = responseBody.circles.get(circleSpinner.getSelectedItem());
                                    circleNameSelected = (String) circleSpinner.getSelectedItem();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Hides the soft keyboard when an EditText holds focus; returning false lets the spinner
        // still handle the touch and open.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View view = ProfileActivity.this.getCurrentFocus();
                if (view instanceof EditText) {
                    Utils.hideKeyboard(ProfileActivity.this, v);
                }
                return false;
            }
        };

        operatorSpinner.setOnTouchListener(touchListener);
        circleSpinner.setOnTouchListener(touchListener);
        emailSpinner.setOnTouchListener(touchListener);
    }

    /**
     * Reverses showUpdateForm's visibility changes; spinner adapters and the selected fields are
     * left in place for the next time the form opens.
     */
    private void hideUpdateForm() {
        updateUserInformation.setVisibility(View.VISIBLE);
        updateUserInformationOkAndCancel.setVisibility(View.GONE);
        contactSupportTextView.setVisibility(View.VISIBLE);
        dataPackSizeTextView.setVisibility(View.VISIBLE);
        dataPackTitleTextView.setVisibility(View.VISIBLE);
        rechargeImageView.setVisibility(View.VISIBLE);

        circleTextView.setVisibility(View.VISIBLE);
        circleSpinner.setVisibility(View.GONE);

        operatorTextView.setVisibility(View.VISIBLE);
        operatorSpinner.setVisibility(View.GONE);

        emailTextView.setVisibility(View.VISIBLE);
        emailSpinner.setVisibility(View.GONE);

        findViewById(R.id.profile_info_changed).setVisibility(View.VISIBLE);
    }

    // Maps circle codes back to circle names
    private Map<Integer, String> reverseCircleMap(Map<String, Integer> circleMap) {
        // If two circle names share one code, the entry met later in iteration overwrites the
        // earlier one; for {"A": 1, "B": 1}, code 1 maps to just one of them.
        Map<Integer, String> output = new HashMap<Integer, String>();
        for (Map.Entry<String, Integer> entry : circleMap.entrySet()) {
            output.put(entry.getValue(), entry.getKey());
            Logger.fverbose("%s/%d", entry.getKey(), entry.getValue());
        }
        return output;
    }

    /**
     * Opens WebViewActivity with the terms title and URL taken from string resources.
     */
    public void goToTermsAndConditions(View view) {
        WebViewActivity.start(this,
                getString(R.string.profile_tos_title),
                getString(R.string.profile_tos_url));
    }
}
