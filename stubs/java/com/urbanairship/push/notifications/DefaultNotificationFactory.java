// Stand-in for the Urban Airship push SDK, which no registry here serves. Holds the colour and
// icons the app sets for Urban Airship notifications.
package com.urbanairship.push.notifications;

import android.content.Context;

public class DefaultNotificationFactory extends NotificationFactory {

    private int color;
    private int largeIcon;
    private int smallIconId;

    public DefaultNotificationFactory(Context context) {
        super(context);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }
}
