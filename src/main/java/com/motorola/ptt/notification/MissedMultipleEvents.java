/*
 * Builds the summary notification for several missed events through
 * MissedEventStatusNotification's hooks. The constructor copies the caller's list while holding
 * that list's lock. The hooks run later from getNotificationBuilder and read this fixed copy: its
 * size becomes the badge number and each entry becomes an inbox line. The event passed as newEvent
 * alone becomes the collapsed text.
 */
package com.motorola.ptt.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of several missed events: the newest event as text, every event as a line of the
 * expanded view, and a tap opens the recent list.
 */
public class MissedMultipleEvents extends MissedEventStatusNotification {
    private final List<MissedEvent> mMissedEvents;

    public MissedMultipleEvents(Context context, MissedEvent newEvent,
            List<MissedEvent> missedEvents) {
        super(context, newEvent);
        // NotificationBoss's list is a synchronized list that other threads add to.
        synchronized (missedEvents) {
            // Events added to the shared list after construction are not shown; a new instance is
            // needed to include them.
            mMissedEvents = new ArrayList<MissedEvent>(missedEvents);
        }
    }

    @Override
    protected void createContentIntent() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setType("vnd.android.cursor.dir/iden_calls");
        // NEW_TASK lets the intent start outside an activity, as it does from the notification;
        // EXCLUDE_FROM_RECENTS keeps the task it starts off the recents screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        setContentIntent(intent);
    }

    @Override
    protected void createNotificationTitle() {
        setContentTitle(getContext().getText(R.string.app_name));
        // The number is the copy's size, for example 3 for three copied events, even if the shared
        // list has grown since.
        getBuilder().setNumber(mMissedEvents.size());
    }

    @Override
    protected void createNotificationContentText() {
        setContentText(describe(getMissedEvent()));
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (MissedEvent event : mMissedEvents) {
            // One line per copied event, in the list's order; the collapsed text above comes from
            // getMissedEvent, not from this list.
            style.addLine(describe(event));
        }
        getBuilder().setStyle(style);
    }

    /**
     * "who: what", who being the crowd for crowd events titled by their crowd (8 and 9) and the
     * contact's name or number otherwise.
     */
    private CharSequence describe(MissedEvent event) {
        String who;
        if (event.isCrowd() && (event.getEventType() == 8 || event.getEventType() == 9)) {
            who = event.getCrowdAlias();
        } else {
            who = event.getContactName();
            // A null or empty name falls back to the number, so an unnamed contact's line reads as
            // its number, then ": ", then the event text. Crowd events of other types are
            // described this way too.
            if (TextUtils.isEmpty(who)) {
                who = event.getContactNumber();
            }
        }
        return who + ": " + event.getMissedEventType();
    }
}
