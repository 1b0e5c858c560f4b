/*
 * Copies the operator code, circle code and their lookup table from the launching intent into an
 * SmsListener in onCreate, so that a later tap can send the typed code through that listener's
 * verify method. While the request runs, the button is swapped for a progress view. Only a refusal
 * swaps them back, because success opens the main screen in a fresh task.
 */
package com.selrevo.gigato.market;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gigato.market.R;
import com.selrevo.gigato.util.SmsListener;
import com.selrevo.gigato.util.Utils;

import android.support.v7.app.AppCompatActivity;

/**
 * Takes the verification code typed by the user, when the SMS was not read in time, and completes
 * the sign-up through the same path as SmsListener.
 */
public class ManualVerifyActivity extends AppCompatActivity {

    private EditText verificationCodeView;
    private View verifyButton;
    private View progressView;
    /**
     * Only its verify method and setters are used here; this activity never registers it for SMS.
     */
    private SmsListener verifier = new SmsListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_verify);
        // The lookup table must be in the intent, because completeSignUp reads its maps after a
        // successful reply; a missing operator or circle code reads as 0.
        verifier.setOperatorsAndCircles(getIntent().getSerializableExtra(SignUpActivity.OPERATORS_CIRCLES_EXTRA_KEY));
        verifier.setOperatorCode(getIntent().getIntExtra("Operator Code", 0));
        verifier.setCircleCode(getIntent().getIntExtra("Circle Code", 0));

        ((TextView) findViewById(R.id.manual_verify_phone_number)).setText("+91 " + GigatoApplication.sv.getPhoneNumber());
        verificationCodeView = (EditText) findViewById(R.id.verification_code);
        verifyButton = findViewById(R.id.verify_button);
        progressView = findViewById(R.id.progress_manual_verify);
    }

    public void verifyCode(View view) {
        Utils.hideKeyboard(this, view);
        String code = verificationCodeView.getText().toString().trim();
        // The text is trimmed first, so a code of only spaces also counts as empty.
        if (TextUtils.isEmpty(code)) {
            verificationCodeView.setError(getString(R.string.error_verification_code_required));
            return;
        }
        // Hiding the button keeps a second request from starting while one is in flight.
        verifyButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        verifier.verify(this, code, new Runnable() {
            @Override
            public void run() {
                // A refused code leaves the user here to try again.
                progressView.setVisibility(View.GONE);
                verifyButton.setVisibility(View.VISIBLE);
                Toast.makeText(ManualVerifyActivity.this, R.string.verification_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
