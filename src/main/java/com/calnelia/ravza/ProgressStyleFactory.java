/*
 * Creates a new notification progress style with default settings and returns it.
 */
package com.calnelia.ravza;

import android.app.Notification;

public abstract class ProgressStyleFactory {
    public static Notification.ProgressStyle newProgressStyle() {
        return new Notification.ProgressStyle();
    }
}
