/*
 * Keeps a list of listeners and turns buddy-list changes into callbacks on them, and defines the
 * integer-backed enums for presence, subscription, request type and list actions. addBuddy writes
 * the buddy's fields into a private static single-slot cache and then notifies every listener with
 * ADD. getBuddy builds a Buddy from whatever that slot holds, whatever jid it is given, and then
 * empties the slot. getBuddies and deleteBuddy only log.
 */
package com.elrefen.voice.core.manager;

import com.motorola.ptt.frameworks.logger.OLog;
import com.elrefen.voice.core.VoiceClient;
import com.elrefen.voice.core.data.Buddy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class BuddyManager {
    private static final String TAG = "BuddyManager";
    
    private final VoiceClient mClient;
    /**
     * Listeners are notified in the order they were added, and a listener added twice is called
     * twice.
     */
    private ArrayList<BuddyListener> mListeners = new ArrayList<BuddyListener>();

    public BuddyManager(VoiceClient client) {
        this.mClient = client;
    }

    public interface BuddyListener {
        public void onPresenceChanged(String jid);

        public void onBuddyAdded(String jid);

        public void onBuddyUpdated(String jid);

        public void onBuddyDeleted(String jid);

        public void onSubscribe(String jid);

        public void requestBuddyUpdate();
    }

    public enum PresenceShow {
        PRESENCE_CHAT(0),
        PRESENCE_DEFAULT(1),
        PRESENCE_AWAY(2),
        PRESENCE_XA(3),
        PRESENCE_DND(4);
        private int value;

        private PresenceShow(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Constants are declared in value order, so each value equals its ordinal; Buddy's constructor
     * relies on this when it indexes values() with a raw number.
     */
    public enum SubscriptionState {
        SUBSCRIPTION_NONE(0),
        SUBSCRIPTION_NONE_ASKED(1),
        SUBSCRIPTION_TO(2),
        SUBSCRIPTION_FROM(3),
        SUBSCRIPTION_FROM_ASKED(4),
        SUBSCRIPTION_BOTH(5);
        private int value;

        private SubscriptionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    
    public enum SubscriptionRequestType {
        REQUEST_SUBSCRIBE(0),
        REQUEST_UNSUBSCRIBE(1),
        REQUEST_SUBSCRIBED(2),
        REQUEST_UNSUBSCRIBED(3);
        private int value;

        private SubscriptionRequestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BuddyAction {
        ADD(0),
        DELETE(1),
        UPDATE(2),
        SUBSCRIBE(3);
        private int value;

        private BuddyAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public void addBuddyListener(BuddyListener listener) {
        mListeners.add(listener);
    }

    /**
     * Returns the buddy last stored in the cache and clears the cache.
     */
    public Buddy getBuddy(String jid) {
        // After a reset the cache holds empty strings, so a second call with no addBuddy in
        // between yields a Buddy with empty nick and jid; before any addBuddy the static fields
        // are still null.
        Buddy buddy = BuddyCache.getBuddyFromJid();
        BuddyCache.reset();
        return buddy;
    }

    /**
     * Not implemented; always returns an empty set.
     */
    public Collection<Buddy> getBuddies() {
      OLog.e(TAG, "getBuddies not implemented, returning empty HashSet");
      return new HashSet<Buddy>();
    }

    /**
     * Walks the listeners by index and switches on the action for each one, so every listener gets
     * one callback per call; requestBuddyUpdate is never invoked here.
     */
    public void handleBuddyListChanged(BuddyAction action, String jid) {
        for (int i = 0; i < mListeners.size(); i++) {
            switch (action) {
                case ADD:
                    mListeners.get(i).onBuddyAdded(jid);
                    break;
                case DELETE:
                    mListeners.get(i).onBuddyDeleted(jid);
                    break;
                case UPDATE:
                    mListeners.get(i).onBuddyUpdated(jid);
                    break;
                case SUBSCRIBE:
                    mListeners.get(i).onSubscribe(jid);
                default:
                    break;
            }
        }
    }

    public void addBuddy(String jid, String nick, String group) throws BuddyException {
        // The cache is filled before listeners are notified, so a getBuddy call made from
        // onBuddyAdded would see this buddy's data.
        BuddyCache.setBuddy(jid, nick, group);
        handleBuddyListChanged(BuddyAction.ADD, jid);
        return;
    }

    /**
     * Declared as an inner, non-static class, so creating one needs an enclosing BuddyManager
     * instance.
     */
    public class BuddyException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public void deleteBuddy(String bareJid) throws BuddyException {
      OLog.e(TAG, "deleteBuddy not implemented");
    }
    
    // Makeshift static cache holding the data of the last added buddy
    private static class BuddyCache{
        private static String jid;
        private static String nick;
        private static String group;
        
        public static String getJid() {
            return jid;
        }
        
        public static void setJid(String jid) {
            BuddyCache.jid = jid;
        }
        
        public static String getNick() {
            return nick;
        }
        
        public static void setNick(String nick) {
            BuddyCache.nick = nick;
        }
        
        public static String getGroup() {
            return group;
        }
        
        public static void setGroup(String group) {
            BuddyCache.group = group;
        }
        
        public static void setBuddy(String jid, String nick, String group) {
            setJid(jid);
            setNick(nick);
            setGroup(group);
        }
        
        public static Buddy getBuddyFromJid(){
            // Always passes SUBSCRIPTION_BOTH because the cache keeps no subscription; the stored
            // group is not used here.
            return new Buddy(getNick(), getJid(), SubscriptionState.SUBSCRIPTION_BOTH.getValue());
        }
        
        public static void reset(){
            setJid("");
            setNick("");
            setGroup("");
        }
    }

}//end BuddyManager
