/*
 * Tracks one process-wide call state as a static int and answers, for each event code, whether
 * that event is allowed in that state. Callers are expected to ask canHandleEventInCurrentState
 * first and then record the next state with setOmicronStateAndEvent; the class never moves to a
 * new state by itself when an event arrives. State codes (1 to 16) and event codes (1 to 18) are
 * separate number spaces that overlap, so each has its own name lookup, used only for log text.
 * Because the state is static, every caller in the process reads and writes the same value.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import com.motorola.ptt.frameworks.logger.OLog;

public class OmicronStates {

    private static final String TAG = "XmppRil";

    /**
     * State codes are matched only by value in the switches below, so each must stay distinct from
     * the other states (not from the events).
     */
    public static final int PC_OMICRON_IDLE_STATE = 1;
    public static final int PC_OMICRON_START_CALL_REQ_STATE = 2;
    public static final int PC_OMICRON_START_CALL_REQ_SENT_STATE = 3;
    public static final int PC_OMICRON_PAGE_REQUEST_RCV_STATE = 4;
    public static final int PC_OMICRON_PAGE_RESPONSE_SENT_STATE = 5;
    public static final int PC_OMICRON_IN_CALL_IDLE_STATE = 6;
    public static final int PC_OMICRON_TALKING_STATE = 7;
    public static final int PC_OMICRON_LISTENING_STATE = 8;
    public static final int PC_OMICRON_WAIT_FOR_FLOOR_STATE = 9;
    // Control Channel
    public static final int CC_OMICRON_START_CALL_REQ_STATE = 10;
    public static final int CC_OMICRON_PAGE_REQUEST_RCV_STATE = 11;
    public static final int CC_OMICRON_PAGE_RESPONSE_SENT_STATE = 12;
    public static final int CC_OMICRON_START_CALL_REQ_SENT_STATE = 13;

    // IAR FD call
    public static final int PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE = 14;
    public static final int PC_OMICRON_RINGING_STATE = 15;
    /**
     * Only the end, error and abort events, which accept any non-idle state, pass
     * canHandleEventInCurrentState in this state. No other case lists 16.
     */
    public static final int PC_OMICRON_FULL_DUPLEX_STATE = 16;

    /**
     * Event codes reuse the numbers 1 to 18. For example 6 is
     * PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT here but PC_OMICRON_IN_CALL_IDLE_STATE above, so an
     * event passed to a state method is read as a state.
     */
    public static final int PC_OMICRON_START_CALL_REQUEST_EVENT = 1;
    public static final int PC_OMICRON_BINDING_COMPLETE_EVENT = 2;
    public static final int PC_OMICRON_REQUEST_FLOOR_EVENT = 3;
    public static final int PC_OMICRON_RELEASE_FLOOR_EVENT = 4;
    public static final int PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT = 5;
    public static final int PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT = 6;
    public static final int PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT = 7;
    public static final int PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT = 8;
    public static final int PC_OMICRON_ABORT_CALL_EVENT = 9;
    public static final int PC_OMICRON_END_CALL_RECEIVED_EVENT = 10;
    public static final int PC_OMICRON_ERROR_RECEIVED_EVENT = 11;
    /**
     * EVENT_NONE has no case in canHandleEventInCurrentState, so checking it always yields false.
     * getOmicronEventName still names it.
     */
    public static final int EVENT_NONE = 12;
    // Control Channel
    public static final int CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT = 13;
    public static final int CC_OMICRON_START_CALL_REQUEST_EVENT = 14;
    // Full duplex. New PC events are defined after PC START events
    public static final int PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT = 15;
    public static final int PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT = 16;
    public static final int PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT = 17;
    public static final int PC_ACCEPT_FULL_DUPLEX_EVENT = 18;

    /**
     * Starts as PC_OMICRON_IDLE_STATE. The only writer is setOmicronStateAndEvent.
     */
    private static int mOmicronCallCurrentState = PC_OMICRON_IDLE_STATE;

    /**
     * Stores the state unconditionally, with no range check and no check against the event. The
     * event is used only in the log line, and an unknown state is logged as its number.
     */
    public static void setOmicronStateAndEvent(int currentState, int currentEvent) {
        mOmicronCallCurrentState = currentState;
        OLog.v(TAG, "setOmicronStateAndEvent, state: "
                + getOmicronStateName(mOmicronCallCurrentState) + " event:  "
                + getOmicronEventName(currentEvent));
    }

    public static int getOmicronCurrentState() {
        return mOmicronCallCurrentState;
    }

    /**
     * Read-only check: it never changes the stored state. An event with no case here, such as
     * EVENT_NONE or an unknown code, leaves canHandle false.
     */
    public static boolean canHandleEventInCurrentState(int currentEvent) {

        boolean canHandle = false;
        switch (currentEvent) {

            // A start request is allowed from idle or after a PC page request was received (state
            // 4). In state 3 the request was already sent, so it is refused.
            case PC_OMICRON_START_CALL_REQUEST_EVENT:
                canHandle = mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_PAGE_REQUEST_RCV_STATE;
                break;

            // Binding complete is accepted in idle and in the request or page-received states of
            // both the PC and CC paths. It is refused once a request or response has been sent
            // (states 3, 5, 12, 13).
            case PC_OMICRON_BINDING_COMPLETE_EVENT:
                canHandle = mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_PAGE_REQUEST_RCV_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_PAGE_REQUEST_RCV_STATE;
                break;

            case PC_OMICRON_REQUEST_FLOOR_EVENT:
                canHandle = mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE;
                break;

            case PC_OMICRON_RELEASE_FLOOR_EVENT:
                canHandle = mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE;
                break;

            case PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                // An incoming PC page is refused once this side has sent its own start request
                // (state 3). It is accepted only while idle or still in state 2.
                canHandle = mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_STATE;
                break;

            case PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT:
                // A talking grant is accepted only while this side is waiting for the floor or has
                // just sent a start request, on either the PC or the CC path.
                canHandle = mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_SENT_STATE;

                break;

            case PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT:

                // States not listed fall out of the inner switch with canHandle still false. For
                // example, a listening status received while already LISTENING (8) is refused.
                switch (mOmicronCallCurrentState) {
                    case PC_OMICRON_WAIT_FOR_FLOOR_STATE:
                    case PC_OMICRON_START_CALL_REQ_SENT_STATE:
                    case PC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                    case PC_OMICRON_IN_CALL_IDLE_STATE:
                    case PC_OMICRON_TALKING_STATE:
                    case CC_OMICRON_START_CALL_REQ_SENT_STATE:
                    case CC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                        canHandle = true;
                        break;
                }
                break;

            case PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT:
                // Floor-open is accepted only while talking or listening. It is refused in
                // IN_CALL_IDLE (6) and WAIT_FOR_FLOOR (9).
                canHandle = mOmicronCallCurrentState == PC_OMICRON_LISTENING_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE;
                break;

            case PC_OMICRON_END_CALL_RECEIVED_EVENT:
                // End, error and abort are each accepted in every state except idle. This includes
                // the CC, full-duplex and ringing states, and any unknown value stored by
                // setOmicronStateAndEvent.
                canHandle = mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE;
                break;
            case PC_OMICRON_ERROR_RECEIVED_EVENT:
                canHandle = mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE;
                break;
            case PC_OMICRON_ABORT_CALL_EVENT:
                canHandle = mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE;
                break;
            case CC_OMICRON_START_CALL_REQUEST_EVENT:
                // Unlike the PC start request, a CC start request is allowed only from idle, not
                // after a page was received.
                canHandle = mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE;
                break;

            case CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                canHandle = mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE
                        || mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_STATE;
                break;

            // IAR FD call
            case PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT:
                // An upgrade request is accepted in any of the four half-duplex in-call states (6
                // to 9). It is refused while an upgrade is already pending (14) or the call is
                // already full duplex (16).
                switch (mOmicronCallCurrentState) {
                    case PC_OMICRON_IN_CALL_IDLE_STATE:
                    case PC_OMICRON_TALKING_STATE:
                    case PC_OMICRON_LISTENING_STATE:
                    case PC_OMICRON_WAIT_FOR_FLOOR_STATE:
                        canHandle = true;
                        break;
                }
                break;

            case PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT:
                // Full-duplex status is accepted while waiting for the upgrade or directly after a
                // start request was sent.
                switch (mOmicronCallCurrentState) {
                    case PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE:
                    case PC_OMICRON_START_CALL_REQ_SENT_STATE:
                        canHandle = true;
                        break;
                }
                break;

            case PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT:
                // A modify page is accepted in the half-duplex in-call states and also while
                // waiting for full duplex or ringing. It is not accepted in state 16.
                switch (mOmicronCallCurrentState) {
                    case PC_OMICRON_IN_CALL_IDLE_STATE:
                    case PC_OMICRON_TALKING_STATE:
                    case PC_OMICRON_LISTENING_STATE:
                    case PC_OMICRON_WAIT_FOR_FLOOR_STATE:
                    case PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE:
                    case PC_OMICRON_RINGING_STATE:
                        canHandle = true;
                        break;
                }
                break;

            case PC_ACCEPT_FULL_DUPLEX_EVENT:
                // Accepting full duplex is possible only while ringing or waiting for full duplex.
                canHandle = mOmicronCallCurrentState == PC_OMICRON_RINGING_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE;
                break;

        }
        // The state name comes from the stored field, not from the event. The log therefore shows
        // the state the decision was made against.
        OLog.v(TAG, "canHandleEventInCurrentState=" + canHandle + ", state=" + getOmicronStateName()
                + " event=" + getOmicronEventName(currentEvent));
        return canHandle;
    }

    public static String getOmicronStateName() {
        return getOmicronStateName(mOmicronCallCurrentState);
    }

    /**
     * Unknown codes return their decimal text (for example 99 gives "99"), so logging never fails.
     * Names for states 14 to 16 keep the _STATE suffix, unlike the others.
     */
    public static String getOmicronStateName(int omicronState) {
        String stateName;
        switch (omicronState) {
            case PC_OMICRON_IDLE_STATE:
                stateName = "PC_OMICRON_IDLE";
                break;
            case PC_OMICRON_START_CALL_REQ_STATE:
                stateName = "PC_OMICRON_START_CALL_REQ";
                break;
            case PC_OMICRON_START_CALL_REQ_SENT_STATE:
                stateName = "PC_OMICRON_START_CALL_REQ_SENT";
                break;
            case PC_OMICRON_PAGE_REQUEST_RCV_STATE:
                stateName = "PC_OMICRON_PAGE_REQUEST_RCV";
                break;
            case PC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                stateName = "PC_OMICRON_PAGE_RESPONSE_SENT";
                break;
            case PC_OMICRON_IN_CALL_IDLE_STATE:
                stateName = "PC_OMICRON_IN_CALL_IDLE";
                break;
            case PC_OMICRON_TALKING_STATE:
                stateName = "PC_OMICRON_TALKING";
                break;
            case PC_OMICRON_LISTENING_STATE:
                stateName = "PC_OMICRON_LISTENING";
                break;
            case PC_OMICRON_WAIT_FOR_FLOOR_STATE:
                stateName = "PC_OMICRON_WAIT_FOR_FLOOR";
                break;

            case CC_OMICRON_START_CALL_REQ_STATE:
                stateName = "CC_OMICRON_START_CALL_REQ";
                break;
            case CC_OMICRON_PAGE_REQUEST_RCV_STATE:
                stateName = "CC_OMICRON_PAGE_REQUEST_RCV";
                break;
            case CC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                stateName = "CC_OMICRON_PAGE_RESPONSE_SENT";
                break;
            case CC_OMICRON_START_CALL_REQ_SENT_STATE:
                stateName = "CC_OMICRON_START_CALL_REQ_SENT";
                break;

            case PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE:
                stateName = "PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE";
                break;
            case PC_OMICRON_RINGING_STATE:
                stateName = "PC_OMICRON_RINGING_STATE";
                break;
            case PC_OMICRON_FULL_DUPLEX_STATE:
                stateName = "PC_OMICRON_FULL_DUPLEX_STATE";
                break;
            default:
                stateName = String.valueOf(omicronState);
        }
        return stateName;
    }

    /**
     * The end and error names read "..._EVENT_RECEIVED", which differs from their constant names.
     * Log searches need that spelling. Unknown codes fall back to their number.
     */
    public static String getOmicronEventName(int omicronEvent) {
        String eventName;
        switch (omicronEvent) {
            case PC_OMICRON_START_CALL_REQUEST_EVENT:
                eventName = "PC_OMICRON_START_CALL_REQUEST_EVENT";
                break;
            case PC_OMICRON_BINDING_COMPLETE_EVENT:
                eventName = "PC_OMICRON_BINDING_COMPLETE_EVENT";
                break;
            case PC_OMICRON_REQUEST_FLOOR_EVENT:
                eventName = "PC_OMICRON_REQUEST_FLOOR_EVENT";
                break;
            case PC_OMICRON_RELEASE_FLOOR_EVENT:
                eventName = "PC_OMICRON_RELEASE_FLOOR_EVENT";
                break;
            case PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                eventName = "PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT";
                break;
            case PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT:
                eventName = "PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT";
                break;
            case PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT:
                eventName = "PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT";
                break;
            case PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT:
                eventName = "PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT";
                break;
            case PC_OMICRON_ABORT_CALL_EVENT:
                eventName = "PC_OMICRON_ABORT_CALL_EVENT";
                break;
            case PC_OMICRON_END_CALL_RECEIVED_EVENT:
                eventName = "PC_OMICRON_END_CALL_EVENT_RECEIVED";
                break;
            case PC_OMICRON_ERROR_RECEIVED_EVENT:
                eventName = "PC_OMICRON_ERROR_EVENT_RECEIVED";
                break;
            case EVENT_NONE:
                eventName = "EVENT_NONE";
                break;
            case CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                eventName = "CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT";
                break;
            case CC_OMICRON_START_CALL_REQUEST_EVENT:
                eventName = "CC_OMICRON_START_CALL_REQUEST_EVENT";
                break;
            case PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT:
                eventName = "PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT";
                break;
            case PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT:
                eventName = "PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT";
                break;
            case PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT:
                eventName = "PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT";
                break;
            case PC_ACCEPT_FULL_DUPLEX_EVENT:
                eventName = "PC_ACCEPT_FULL_DUPLEX_EVENT";
                break;
            default:
                eventName = String.valueOf(omicronEvent);
        }
        return eventName;
    }
}
