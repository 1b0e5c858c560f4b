/*
 * Tests for the Redeem screen. Before each test, a new user signs up, the screen is opened from
 * the drawer, and the starting wallet balance is recorded so later checks can compare against it.
 * The tests check that a gift code sent with the keyboard's Done key adds its data and clears the
 * field. They check that an empty or unknown code shows its error on the field and leaves the
 * balance alone. They also check that a second Redeem screen does not change the first screen's
 * button.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {

    private RedeemActivity redeem;
    private EditText code;
    private int balance;

    @Before
    public void openRedeemFromTheDrawer() {
        redeem = Device.openFromDrawer(Device.signUp("9876508001", "Alpha Mobile", "Delhi"), "Redeem");
        code = (EditText) redeem.findViewById(R.id.redeem_code);
        // Baseline for the balance checks, so the sign-up bonuses do not need to be known.
        balance = GigatoApplication.sv.getDataWalletBalance();
    }

    @Test
    public void giftCodeSentWithTheDoneKeyAddsItsDataToTheWallet() {
        assertEquals(GigatoApplication.sv.getUserConfig().redeemPageDisplayText,
                ((TextView) redeem.findViewById(R.id.redeem_page_display_text)).getText().toString());
        // Referrals are on and WhatsApp is not installed: the second line's extra slot is Facebook.
        assertEquals(View.GONE, redeem.findViewById(R.id.referrals_on_line1).getVisibility());
        assertEquals("Facebook", ((TextView) redeem.findViewById(R.id.share_referrals_on_line2_extra)).getText().toString());

        code.setText("GIFT50");
        // Sends the Done action as the soft keyboard would, with no tap on the Redeem button.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Device.settle();

        assertEquals("50 MB have been added to your wallet.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // GIFT50 adds exactly 50 MB to the balance recorded before the test.
        assertEquals(balance + 50, GigatoApplication.sv.getDataWalletBalance());
        assertEquals("", code.getText().toString());

        Device.tapText(redeem, redeem.getString(R.string.redeem_faq_link));
        assertEquals(redeem.getString(R.string.redeem_gift_code_url), WebViewActivityTest.openedPage());
    }

    @Test
    public void emptyOrUnknownCodeShowsItsErrorOnTheField() {
        // Typing a letter and then clearing it takes the field through a change to empty, as when
        // a user deletes their input.
        code.setText("G");
        code.setText("");
        redeem.findViewById(R.id.redeem_button).performClick();
        Device.settle();
        // A request would have put the server's answer in place of this error.
        assertEquals(redeem.getString(R.string.error_redeem_code_required), code.getError().toString());

        code.setText("NOSUCHCODE");
        redeem.findViewById(R.id.redeem_button).performClick();
        Device.settle();
        // For an unknown code, the field's error holds the server's message.
        assertEquals("This code does not exist", code.getError().toString());
        // A failed code leaves the balance where it started.
        assertEquals(balance, GigatoApplication.sv.getDataWalletBalance());
    }

    @Test
    public void aSecondRedeemScreenLeavesTheFirstOnesButtonAlone() {
        // A second Redeem screen opened directly, on top of the first.
        RedeemActivity second = Device.open(RedeemActivity.class);
        View button = second.findViewById(R.id.redeem_button);

        // Only the first screen's field gets text.
        code.setText("GIFT50");

        // The first screen's button is enabled by its own text, while the second screen's button
        // stays disabled with an empty field.
        assertTrue(redeem.findViewById(R.id.redeem_button).isEnabled());
        assertFalse(button.isEnabled());
    }
}
