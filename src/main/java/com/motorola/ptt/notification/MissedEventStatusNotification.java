/*
 * Builds a missed-event notification as a template. getNotificationBuilder creates one
 * NotificationCompat.Builder and sets the time, auto-cancel and theme colour. It then calls
 * createIcon, createNotificationTitle, createNotificationContentText and createContentIntent in
 * that order, so each subclass fills in its own parts. The protected setters write straight into
 * that shared builder, so they only work during or after the first call has assigned it. Later
 * calls return the same builder unchanged, and getContentIntent stays null until that first call
 * has run the hooks.
 */
package com.motorola.ptt.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.motorola.ptt.R;

/**
 * The missed-event notification. The builder is made on the first getNotificationBuilder call
 * from the subclass hooks: icon, title, text and the intent a tap starts.
 */
public abstract class MissedEventStatusNotification {
    private final Context mContext;
    private final MissedEvent mMissedEvent;
    /**
     * Null until the first getNotificationBuilder call; every hook and setter below writes into
     * it, so calling them earlier fails on a null builder.
     */
    private NotificationCompat.Builder mBuilder;
    private PendingIntent mContentIntent;

    protected MissedEventStatusNotification(Context context, MissedEvent missedEvent) {
        mContext = context;
        mMissedEvent = missedEvent;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(mContext);
            // The time shown is when the builder was first made, not when a cached builder is
            // later posted again.
            mBuilder.setWhen(System.currentTimeMillis());
            // Auto-cancel removes the notification as soon as the user taps it.
            mBuilder.setAutoCancel(true);
            mBuilder.setColor(ContextCompat.getColor(mContext, R.color.theme_color));
            createIcon();
            createNotificationTitle();
            createNotificationContentText();
            createContentIntent();
        }
        return mBuilder;
    }

    public PendingIntent getContentIntent() {
        return mContentIntent;
    }

    protected Context getContext() {
        return mContext;
    }

    protected MissedEvent getMissedEvent() {
        return mMissedEvent;
    }

    protected abstract void createContentIntent();

    protected abstract void createNotificationTitle();

    protected abstract void createNotificationContentText();

    /**
     * The alert icon and, as large icon, the default contact picture.
     */
    protected void createIcon() {
        mBuilder.setSmallIcon(R.drawable.stat_sys_notify_mlink_alert);
        // The bitmap is decoded each time createIcon runs; a subclass can override createIcon, or
        // call setLargeIcon later in its own hooks, to replace this default picture.
        setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_contact_picture_holo_light));
    }

    protected void setContentIntent(Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for a matching
        // intent is reused with its extras replaced, so notifications whose intents match share
        // one pending intent.
        mContentIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(mContentIntent);
    }

    protected void setContentTitle(CharSequence title) {
        mBuilder.setContentTitle(title);
    }

    protected void setContentText(CharSequence text) {
        mBuilder.setContentText(text);
    }

    protected void setLargeIcon(Bitmap icon) {
        mBuilder.setLargeIcon(icon);
    }

    protected NotificationCompat.Builder getBuilder() {
        return mBuilder;
    }
}
