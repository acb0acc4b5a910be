/*
 * Host setup: AppWidgetManager.updateAppWidget(ComponentName, RemoteViews) as a phone does it,
 * updating every widget of that provider; Robolectric's own shadow drops updates addressed by
 * component.
 */
package com.motorola.ptt.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Looks up every widget id bound to the provider and passes them to the id-based overload,
        // so each of those widgets gets the same views. A provider with no bound widgets updates
        // nothing.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
