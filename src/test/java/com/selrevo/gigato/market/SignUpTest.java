package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrevo.gigato.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void phoneNumberToMainScreenThroughTheVerificationSms() {
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");

        assertTrue(GigatoApplication.sv.getSignUpCompleted());
        assertTrue(GigatoApplication.sv.getDataWalletUpgradeCompleted());
        assertEquals("Alpha Mobile", GigatoApplication.sv.getOperatorName());
        assertEquals("Delhi", GigatoApplication.sv.getCircleName());
        assertEquals(100, GigatoApplication.sv.getDataPackSize());
    }
}
