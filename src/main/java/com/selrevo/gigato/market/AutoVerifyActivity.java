/*
 * Waits up to two minutes for an incoming SMS while a countdown and progress bar run, then falls
 * back to manual verification. onCreate hands the operator and circle extras to an SmsListener and
 * registers it for SMS_RECEIVED at priority 1000 before starting the timer. The timer's onFinish
 * clicks the manual-verify button. manualVerify cancels the timer, forwards the sign-up extras to
 * ManualVerifyActivity while sign-up is incomplete, then finishes. Both finish and onDestroy
 * unregister the receiver and cancel the timer, and tolerate a receiver that is already
 * unregistered.
 */
package com.selrevo.gigato.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.util.Logger;
import com.selrevo.gigato.util.SmsListener;

public class AutoVerifyActivity extends Activity {
	SmsListener receiver = new SmsListener();
	/**
	 * Static, so every instance shares one filter, and each onCreate sets the same priority on it
	 * again.
	 */
	static IntentFilter filter = new IntentFilter(
			"android.provider.Telephony.SMS_RECEIVED");
	private ProgressBar mProgress;
	int mProgressStatus;
	private TextView countDownTv;
	private Button manualVerifyButton;
	/**
	 * 120,000 ms. The progress formula in onTick hardcodes 120 seconds, so change both together.
	 */
	private final int countDownTime=1000 * 60 * 2;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_verify);
		receiver.setOperatorsAndCircles(getIntent().getSerializableExtra(SignUpActivity.OPERATORS_CIRCLES_EXTRA_KEY));
		receiver.setOperatorCode(getIntent().getIntExtra("Operator Code", -1));
		receiver.setCircleCode(getIntent().getIntExtra("Circle Code", -1));
		filter.setPriority(1000);
		registerReceiver(receiver, filter);
		countDownTv=(TextView)findViewById(R.id.countDownTimer);
		mProgress = (ProgressBar) findViewById(R.id.progressBar1);
		manualVerifyButton=(Button)findViewById(R.id.manualVerify);
		mProgressStatus = 0;
		((TextView)findViewById(R.id.phoneNumber)).setText("+91 "+GigatoApplication.sv.getPhoneNumber());
		countDown.start();
	}

	/**
	 * Declared after countDownTime, so that field already holds its value when this initializer
	 * runs. It ticks once per second.
	 */
	private CountDownTimer countDown = new CountDownTimer(countDownTime, 1000) {

		public void onTick(long millisUntilFinished) {
			// CountDownTextView
			String timeLeft = String.format("%02d", millisUntilFinished / 60000) + ":"
					+ String.format("%02d", (millisUntilFinished % 60000) / 1000);
			countDownTv.setText(timeLeft);
			// Elapsed share of the two minutes as a percentage. For example, 90,000 ms left gives
			// (1 - 90/120) * 100 = 25.
			mProgressStatus = (int)((1 - (millisUntilFinished / 1000.0 / 120.0)) * 100);
			// Values of 100 or more are not applied.
			if (mProgressStatus < 100) {
				mProgress.setProgress(mProgressStatus);
			} 
		}

		public void onFinish() {
			Logger.verbose("Timer Finished : Launching Manual Verify");
			// A timeout goes through the same click handling as a tap on the button.
			manualVerifyButton.performClick();
		}
	};

	/**
	 * Cancelling first stops a still-running timer from clicking the button again once this screen
	 * is gone.
	 */
	public void manualVerify(View view) {
		countDown.cancel();
		// Once sign-up is completed, the screen only closes.
		if (!GigatoApplication.sv.getSignUpCompleted()) {
			Intent intent = new Intent(this, ManualVerifyActivity.class);
			intent.putExtra(SignUpActivity.PHONE_NUMBER_EXTRA_KEY, getIntent().getStringExtra(SignUpActivity.PHONE_NUMBER_EXTRA_KEY));
			intent.putExtra(SignUpActivity.IS_REFERRAL_CODE_ACTIVE_EXTRA_KEY, getIntent().getBooleanExtra(SignUpActivity.IS_REFERRAL_CODE_ACTIVE_EXTRA_KEY, false));
			intent.putExtra(SignUpActivity.SIGNUP_REFERRAL_CODE_EXTRA_KEY, getIntent().getStringExtra(SignUpActivity.SIGNUP_REFERRAL_CODE_EXTRA_KEY));
			intent.putExtra(SignUpActivity.OPERATORS_CIRCLES_EXTRA_KEY, getIntent().getSerializableExtra(SignUpActivity.OPERATORS_CIRCLES_EXTRA_KEY));
			// The missing-extra default here is 0, while onCreate reads these same extras with -1.
			intent.putExtra("Operator Code", getIntent().getIntExtra("Operator Code", 0));
			intent.putExtra("Circle Code", getIntent().getIntExtra("Circle Code", 0));
			startActivity(intent);
		}
		finish();
	}

	/**
	 * A screen destroyed without finish(), as on rotation, lets go of its receiver and timer too.
	 * The new screen registers and starts its own.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Throws IllegalArgumentException when the receiver is no longer registered, for
			// example after finish has already released it.
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {

		}
		countDown.cancel();
	}

	/**
	 * Releases the receiver and timer as soon as the screen is closed, without waiting for
	 * onDestroy.
	 */
	@Override
	public void finish() {
		super.finish();
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {

		}
		countDown.cancel();
	}
}
