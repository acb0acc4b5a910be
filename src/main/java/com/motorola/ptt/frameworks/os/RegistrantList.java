/*
 * Fans one event out to every registered Handler. All list changes and the notify loop share the
 * object's lock, so a notification never sees a half-changed list.
 */
package com.motorola.ptt.frameworks.os;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registrants of one event, notified in the order they were added.
 */
public class RegistrantList {

    private final ArrayList<Registrant> mRegistrants = new ArrayList<Registrant>();

    public synchronized void add(Handler h, int what, Object obj) {
        add(new Registrant(h, what, obj));
    }

    /** Replaces any earlier registration of the same handler. */
    public synchronized void addUnique(Handler h, int what, Object obj) {
        // The new registration goes to the end, so re-adding moves the handler to last place in
        // the notify order.
        remove(h);
        add(new Registrant(h, what, obj));
    }

    public synchronized void add(Registrant r) {
        mRegistrants.add(r);
    }

    /** Removes every registration of h. */
    public synchronized void remove(Handler h) {
        Iterator<Registrant> it = mRegistrants.iterator();
        while (it.hasNext()) {
            // Compared by identity; a cleared registrant has a null handler, so remove(null) drops
            // those.
            if (it.next().getHandler() == h) {
                it.remove();
            }
        }
    }

    public synchronized void notifyRegistrants(AsyncResult ar) {
        for (Registrant r : mRegistrants) {
            // sendMessage only queues the message; handlers run later on their own loopers,
            // outside this lock.
            r.notifyRegistrant(ar);
        }
    }

    public void notifyResult(Object result) {
        // Each registrant swaps the null userObj for its own obj.
        notifyRegistrants(new AsyncResult(null, result, null));
    }
}
