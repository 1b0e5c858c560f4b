/*
 * Checks UpgradeActivity, reached from EntryActivity when a signed-up user has no stored user id.
 * Its button asks the server for the id again; a failed request brings the button back with no
 * screen started, and a later success stores the id and opens MainActivity. A number the server
 * has no account for sends the user back to EntryActivity.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.gigato.market.R;
import com.selrevo.gigato.Device;
import com.selrevo.gigato.network.RetroFitNetworkCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void theUpgradeButtonFetchesTheUserIdAgainAfterANetworkError() {
        Device.signUp("9876543210", "Alpha Mobile", "Delhi");
        // Kept to compare with the id fetched again at the end.
        String userId = GigatoApplication.sv.getUserId();
        // A signed-up user whose id is not stored, as after an upgrade from an older version.
        GigatoApplication.sv.setUserId(null);
        Device.open(EntryActivity.class);
        // EntryActivity is expected to start UpgradeActivity for this state.
        UpgradeActivity upgrade = Device.openStartedActivity();
        View button = upgrade.findViewById(R.id.upgrade_button);

        // The static ServerCall is swapped out below, so it is saved here and put back before the
        // second click.
        RetroFitNetworkCalls.ServerCall serverCall = GigatoApplication.serverCall;
        // Without a network no call reaches the server.
        GigatoApplication.serverCall = GigatoApplication.retrofit.newBuilder().baseUrl("http://127.0.0.1:1/apk/").build()
                .create(RetroFitNetworkCalls.ServerCall.class);
        button.performClick();
        // The button hides while a request is in flight and returns when it fails.
        assertEquals(View.INVISIBLE, button.getVisibility());
        Device.settle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(null, shadowOf(Device.app()).getNextStartedActivity());

        GigatoApplication.serverCall = serverCall;
        button.performClick();
        Device.settle();

        assertEquals(userId, GigatoApplication.sv.getUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void aPhoneTheServerDoesNotKnowGoesBackToTheStart() {
        // Signed up on this phone, but the server has no account for the number.
        GigatoApplication.sv.setPhoneNumber("9876500009");
        GigatoApplication.sv.setSignUpCompleted(true);
        GigatoApplication.sv.setDataWalletUpgradeCompleted(true);
        UpgradeActivity upgrade = Device.open(UpgradeActivity.class);
        upgrade.findViewById(R.id.upgrade_button).performClick();
        Device.settle();

        assertEquals(EntryActivity.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(upgrade.isFinishing());
    }
}
