/*
 * Static helper that builds a RemoteViews from a raw Map of views keyed by size.
 */
package com.calnelia.ravza;

import android.widget.RemoteViews;

import java.util.Map;

public abstract class RemoteViewsFactory {
 public static RemoteViews create(Map viewsBySize) {
   return new RemoteViews(viewsBySize);
 }
}
