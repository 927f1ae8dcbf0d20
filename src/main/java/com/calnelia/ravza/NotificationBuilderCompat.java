/*
 * Creates a notification builder bound to the given channel id via the channel constructor.
 */
package com.calnelia.ravza;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderCompat {
    public static Notification.Builder newChannelBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }
}
