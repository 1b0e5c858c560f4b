/*
 * Lets the user type a redeem code or receive one, sends it to the server and shows the outcome.
 * onCreate wires the views, prefills a code passed in the launching Intent, and fills the share
 * section through ShareActivity.populateShare. The redeem button starts disabled and any edit to
 * the field enables it; a tap, or Enter/Done on the keyboard, runs attemptRedemption, which queues
 * an asynchronous request and handles the reply in its callback. showProgress swaps the button for
 * a spinner while the request runs, and enableButton and disableButton set the button's alpha and
 * enabled state, so their order in each branch decides what the user ends up seeing.
 */
package com.selrevo.gigato.market;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gigato.market.R;
import com.selrevo.gigato.model.ID;
import com.selrevo.gigato.network.RetroFitNetworkCalls;
import com.selrevo.gigato.network.model.RedeemCode;
import com.selrevo.gigato.network.model.StatusCodes;
import com.selrevo.gigato.util.Utils;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.support.v7.app.AppCompatActivity;

public class RedeemActivity extends AppCompatActivity {
    /**
     * Extra key under which a launching Intent may pass a code to prefill; onCreate reads it.
     */
    public static String REDEEM_CODE_INTENT_KEY = "Redeem Code";
    private EditText redeemCodeView = null;
    private View redeemButton;
    /**
     * Alpha for the enabled button; the disabled state uses the lower value below so the button
     * looks dimmed.
     */
    private final float ACTIVE_BUTTON_ALPHA = 0.87f;
    private final float INACTIVE_BUTTON_ALPHA = 0.54f;
    private View progressView;

    private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redeem_new);
        ((TextView) findViewById(R.id.redeem_page_display_text)).setText(GigatoApplication.sv.getUserConfig().redeemPageDisplayText);
        redeemCodeView = (EditText) findViewById(R.id.redeem_code);
        progressView = findViewById(R.id.progress_redeem);
        redeemButton = findViewById(R.id.redeem_button);

        String redeemCode = null;

        // getExtras returns null when the Intent carries no extras, hence the check; a missing key
        // also leaves redeemCode null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            redeemCode = bundle
                    .getString(RedeemActivity.REDEEM_CODE_INTENT_KEY);
        }

        // Starts disabled so an untouched field can't be submitted.
        disableButton();
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideKeyboard(RedeemActivity.this, v);

                // Disabling at once keeps repeated taps from sending more requests while the first
                // is in flight.
                disableButton();

                attemptRedemption();
            }
        });

        redeemCodeView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any change, even deleting down to an empty field, re-enables the button and
                // clears a shown error; attemptRedemption catches an empty submit.
                enableButton();
            }
        });

        redeemCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // A hardware Enter arrives with a KeyEvent, while the soft keyboard's Done arrives
                // with only the action id, so both are checked.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (id == EditorInfo.IME_ACTION_DONE)) {
                    // Honours the disabled state, so Enter can't get past the guard while a
                    // request is running.
                    if (redeemButton.isEnabled()) {
                        redeemButton.performClick();
                    }
                }
                // Returning false also lets the default editor handling run.
                return false;
            }
        });

        // This runs after the TextWatcher is attached, so a prefilled code fires onTextChanged and
        // enables the button; set any earlier, the button would stay disabled.
        if (redeemCode != null) {
            redeemCodeView.setText(redeemCode);
        }

        // The flag uses the same test as ShareActivity.getShareMessageLink, so the share rows
        // shown match the link that gets shared.
        ShareActivity.populateShare(this, GigatoApplication.sv.getUserConfig().isReferralCodeActive && GigatoApplication.sv.getUserConfig().shareReferralCode != null);
    }

    /**
     * Checks the field, then sends the code and updates the UI from the server reply; it returns
     * before the reply arrives.
     */
    public void attemptRedemption() {
        redeemCodeView.setError(null);

        String redeemCode = redeemCodeView.getText().toString();

        showProgress(true);
        disableButton();

        // Empty input shows the field error and hides the spinner without sending a request; the
        // button stays disabled until the next edit.
        if (TextUtils.isEmpty(redeemCode)) {
            redeemCodeView
                    .setError(getString(R.string.error_redeem_code_required));
            showProgress(false);
        } else {
            // Each attempt builds its ID with a fresh random UUID, so two submissions of the same
            // code carry different UUIDs.
            ID id = new ID(this, UUID.randomUUID().toString());
            RedeemCode.Request redeemCodeRequest = new RedeemCode.Request(id, redeemCode);

            // enqueue runs the call off the main thread, and Retrofit on Android delivers both
            // callbacks on the main thread, so they can touch the views directly.
            GigatoApplication.serverCall.redeemCode(redeemCodeRequest).enqueue(new Callback<RedeemCode.Response>() {
                @Override
                public void onResponse(Call<RedeemCode.Response> call, Response<RedeemCode.Response> response) {
                    showProgress(false);
                    RedeemCode.Response redeemCodeResponse = response.body();
                    // Only a successful HTTP response whose body is present and passes isValid is
                    // read as a verdict; anything else takes the failure branch.
                    if (response.isSuccessful() && redeemCodeResponse != null && redeemCodeResponse.isValid()) {
                        RetroFitNetworkCalls.trackSuccessOnGoogleAnalytics(RedeemActivity.this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_REDEEM_CODE);

                        StatusCodes.RedeemStatusCode redeemStatusCode = StatusCodes.RedeemStatusCode
                                .getStatusCode(redeemCodeResponse.statusCode);

                        StatusCodes.RedeemStatusCode.trackOnGoogleAnalytics(RedeemActivity.this, RetroFitNetworkCalls.EVENT_ACTION_REDEEM_CODE, redeemStatusCode);

                        // A valid reply may still reject the code: only SUCCESS clears the field
                        // and shows the dialog, and any other status shows the server's
                        // displayText as the field error.
                        if (redeemStatusCode == StatusCodes.RedeemStatusCode.SUCCESS) {
                            // Clearing the text fires onTextChanged, which calls enableButton; the
                            // disableButton call below then turns the button off again.
                            redeemCodeView.setText("");
                            successfulRedemptionDialog(redeemCodeResponse.displayText);
                        } else {
                            SpannableString err = new SpannableString(redeemCodeResponse.displayText);
                            redeemCodeView.setError(err);
                        }

                        // The wallet balance from the reply is stored for every valid reply,
                        // whether or not the code was accepted.
                        GigatoApplication.sv.setDataWalletBalance(redeemCodeResponse.dataWalletBalance);
                        // Runs after the setText and setError above so the button ends disabled;
                        // disableButton leaves the error alone, so a rejection message stays until
                        // the user edits.
                        disableButton();

                    } else {
                        RetroFitNetworkCalls.trackFailureRequestOnGoogleAnalytics(RedeemActivity.this, response.code(), RetroFitNetworkCalls.EVENT_ACTION_REDEEM_CODE);
                        // When Utils.isDeviceDisabled flags the status, the device is marked
                        // disabled and broadcast, MainActivity opens in a new task, and finish
                        // drops this screen from the back stack.
                        if (Utils.isDeviceDisabled(response.code())) {
                            Utils.setDeviceDisabledAndBroadcast(RedeemActivity.this);
                            Intent i = new Intent(RedeemActivity.this, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        } else {
                            // Other HTTP failures keep the typed code and re-enable the button so
                            // the user can retry.
                            showRequestErrorToast();
                            enableButton();
                        }
                    }
                }

                @Override
                public void onFailure(Call<RedeemCode.Response> call, Throwable t) {
                    RetroFitNetworkCalls.trackFailureConnectivityErrorOnGoogleAnalytics(RedeemActivity.this, RetroFitNetworkCalls.EVENT_ACTION_REDEEM_CODE);

                    showProgress(false);
                    enableButton();
                    showNetworkErrorToast();
                }
            });
        }

        // Runs on every path straight after the request is queued or rejected, before any reply,
        // so the field holds focus.
        redeemCodeView.requestFocus();
    }

    /**
     * With show true, the redeem button is hidden and faded out while the spinner is shown and
     * faded in; show false reverses both. Each view's visibility is set before its fade and again
     * in onAnimationEnd.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            // The button is hidden before its fade starts, so the fade-out isn't seen; its alpha
            // still drops to 0, and a later call with show false brings it back to 1.
            redeemButton.setVisibility(show ? View.GONE : View.VISIBLE);
            redeemButton
                    .animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            redeemButton.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });

            // The spinner is made visible first so its fade-in toward alpha 1 can be seen.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView
                    .animate()
                    .setDuration(shortAnimTime)
                    .alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            redeemButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Besides enabling the button, this clears any field error, so every path that re-enables the
     * button also removes the previous message.
     */
    private void enableButton() {
        // A fade still running would end at full opacity and override the alpha set here.
        redeemButton.animate().cancel();
        redeemButton.setAlpha(ACTIVE_BUTTON_ALPHA);
        redeemButton.setEnabled(true);
        redeemCodeView.setError(null);
    }

    /**
     * Unlike enableButton, this leaves the field error in place.
     */
    private void disableButton() {
        redeemButton.animate().cancel();
        redeemButton.setAlpha(INACTIVE_BUTTON_ALPHA);
        redeemButton.setEnabled(false);
    }

    /**
     * Shows the server's message in a dialog once a code has been accepted.
     */
    public void successfulRedemptionDialog(String message) {
        // The listener does nothing, since the dialog closes by itself when its positive button is
        // pressed.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog redeemCodeAlertDialog = new AlertDialog.Builder(this)
                .setMessage(message).setTitle("Congratulations")
                .setPositiveButton("Dismiss", onClickListener)
                .show();

        // The message view exists only after show(), which is why the lookup comes afterwards;
        // giving it LinkMovementMethod lets the user tap links in the message.
        TextView alertText = (TextView) redeemCodeAlertDialog
                .findViewById(android.R.id.message);

        alertText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Takes a View so it matches the signature of a layout onClick handler; opens the redeem help
     * page in WebViewActivity.
     */
    public void goToRedeemFaq(View view) {
        WebViewActivity.start(this, getString(R.string.title_activity_help),
                getString(R.string.redeem_gift_code_url));
    }

    /**
     * Shown from onFailure, when no HTTP response arrived.
     */
    private void showNetworkErrorToast() {
        Toast.makeText(this, "No Internet Connectivity, please try again.", Toast.LENGTH_LONG).show();
    }

    /**
     * Shown for HTTP failures that don't disable the device.
     */
    private void showRequestErrorToast() {
        Toast.makeText(this, "There were issues with the request, please try again.", Toast.LENGTH_LONG).show();
    }
}
