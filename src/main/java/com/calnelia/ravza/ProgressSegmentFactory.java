/*
 * Creates a progress style segment of the given length for notification progress.
 */
package com.calnelia.ravza;

import android.app.Notification;

public abstract class ProgressSegmentFactory {
    public static Notification.ProgressStyle.Segment newSegment(int length) {
        return new Notification.ProgressStyle.Segment(length);
    }
}
