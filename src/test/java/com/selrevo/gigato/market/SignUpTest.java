package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.gigato.market.R;
import com.selrevo.gigato.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void phoneNumberToMainScreenThroughTheVerificationSms() {
        shadowOf(AccountManager.get(Device.app())).addAccount(new Account("asha@example.com", "com.google"));

        WelcomeActivity welcome = Device.open(WelcomeActivity.class);
        ((EditText) welcome.findViewById(R.id.phone_number)).setText("9876543210");
        welcome.findViewById(R.id.enter_phone_continue_button).performClick();
        Device.settle();

        SignUpActivity signUp = Device.openStartedActivity();
        ((Spinner) signUp.findViewById(R.id.emailSpinner)).setSelection(1);
        select((Spinner) signUp.findViewById(R.id.operatorSpinner), "Alpha Mobile");
        Device.settle();
        select((Spinner) signUp.findViewById(R.id.circleSpinner), "Delhi");
        Device.settle();
        signUp.attemptSignUp(signUp.findViewById(R.id.button_sign_up));
        Device.settle();

        AutoVerifyActivity autoVerify = Device.openStartedActivity();
        Device.deliverOutbox();

        MainActivity main = Device.openStartedActivity();
        assertTrue(GigatoApplication.sv.getSignUpCompleted());
        assertEquals("Alpha Mobile", GigatoApplication.sv.getOperatorName());
        assertEquals("Delhi", GigatoApplication.sv.getCircleName());
        assertEquals(100, GigatoApplication.sv.getDataPackSize());
    }

    private static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(text + " is not offered");
    }
}
