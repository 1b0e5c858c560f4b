/*
 * Follows an information push from arrival to the screen it opens. The push carries type "1" and a
 * params JSON with title, body and extra text; the test fires the notification whose title
 * matches, takes the started InformationActivity and checks it shows the extra text rather than
 * the body, then that Close leads to MainActivity.
 */
package com.selrevo.gigato.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.TextView;

import com.gigato.market.R;
import com.selrevo.gigato.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    @Test
    public void tappedInformationNotificationShowsItsTextAndCloseGoesToTheMainScreen() throws PendingIntent.CanceledException {
        Device.signUp("9876508007", "Alpha Mobile", "Delhi");
        Map<String, String> push = new HashMap<>();
        push.put("type", "1");
        push.put("params", "{\"notificationTitle\":\"Weekend offer\",\"notificationBody\":\"Tap to read more\","
                + "\"notificationExtraText\":\"Every app earns double data this weekend.\"}");
        Device.push(push);

        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Matching by title leaves alone any other notification posted since sign-up.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if ("Weekend offer".equals(shadowOf(notification).getContentTitle().toString())) {
                notification.contentIntent.send();
            }
        }
        // Settling runs the work the PendingIntent queued before the started activity is read.
        Device.settle();
        InformationActivity information = Device.openStartedActivity();
        assertEquals("Every app earns double data this weekend.",
                ((TextView) information.findViewById(R.id.information_body)).getText().toString());

        Device.tapText(information, information.getString(R.string.close));
        assertEquals(MainActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
