/*
 * Drives the iExchange engine as a table-driven state machine. The constructor fills a map with
 * one entry for each pair of state and event, and each entry names an action string and a next
 * state. iExchangeStateTrasition looks up the entry for the current state and the incoming event,
 * stores the new state, then matches the action string against a fixed chain of names. It then
 * forwards the event and packet to the matching iExEngine handler. mState is read by every lookup
 * and rewritten by every hit, so the order in which events arrive decides which handlers run; a
 * pair absent from the table is dropped with no handler call and no state change.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import java.util.HashMap;

public class iExEngineStateMachine {
    /**
     * SRC_RR is the source for the two data indication events, SRC_INT for every request event
     * built from the INT_ ids below, and SRC_NULL with id 0 for the null event.
     */
    public static final byte SRC_NULL = 0;
    public static final byte SRC_RR = 1;
    public static final byte SRC_INT = 5;
    /**
     * Each INT_ id is combined with SRC_INT to build exactly one event below; two events built
     * from the same source and id would get the same code and therefore the same table key in a
     * given state.
     */
    public static final byte INT_REGISTER = 0x01;
    public static final byte INT_VERSION = 0x02;
    public static final byte INT_REGISTER_QUERY = 0x03;
    public static final byte INT_PRIORITY_SEND = 0x04;
    public static final byte INT_DATA_SEND = 0x05;
    public static final byte INT_DATA_ONLY_SEND = 0x06;
    public static final byte INT_PRIVATE_SEND = 0x07;
    public static final byte INT_GROUP_SEND = 0x08;
    public static final byte INT_PRIORITY_SUB = 0x09;
    public static final byte INT_APP_SUB = 0x0A;
    public static final byte INT_ACT_SUB = 0x0B;
    public static final byte INT_PRI_SUB_QUERY = 0x0C;
    public static final byte INT_APP_SUB_QUERY = 0x0D;
    public static final byte INT_ACT_SUB_QUERY = 0x0E;
    public static final byte INT_EXCLUSIVE = 0x0F;
    public static final byte INT_EXCLUSIVE_REGISTER = 0x10;
    public static final byte INT_EXCLUSIVE_DEREGISTER = 0x11;
    public static final byte INT_PACKET_DETECTION = 0x12;
    public static final byte INT_UNKNOWN_NMT = 0x13;
    /**
     * Event codes come from iExEngineEvent.buildEvent with a source byte and a per-source id, as a
     * short, because table keys only keep the low 16 bits of the event.
     */
    public static final short IEXCHANGE_EVNT_NULL = iExEngineEvent
            .buildEvent(SRC_NULL, (byte) 0);
    public static final short IEXCHANGE_EVNT_PRIORITY_DATA_IND = iExEngineEvent
            .buildEvent(SRC_RR, (byte) 1);
    public static final short IEXCHANGE_EVNT_APP_DATA_IND = iExEngineEvent
            .buildEvent(SRC_RR, (byte) 2);
    public static final short IEXCHANGE_EVNT_REGISTER_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_REGISTER);
    /**
     * The exclusive, exclusive register, exclusive deregister and packet detection events have no
     * table entry in any state, so passing one to iExchangeStateTrasition finds nothing and leaves
     * mState unchanged.
     */
    public static final short IEXCHANGE_EVNT_EXCLUSIVE_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_EXCLUSIVE);
    public static final short IEXCHANGE_EVNT_INT_EXC_REG_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_EXCLUSIVE_REGISTER);
    public static final short IEXCHANGE_EVNT_INT_EXC_DEREG_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_EXCLUSIVE_DEREGISTER);
    public static final short IEXCHANGE_EVNT_PACKET_DETECTION_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_PACKET_DETECTION);
    public static final short IEXCHANGE_EVNT_VERSION_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_VERSION);
    public static final short IEXCHANGE_EVNT_REGISTER_QUERY_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_REGISTER_QUERY);
    public static final short IEXCHANGE_EVNT_PRIORITY_DATA_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_PRIORITY_SEND);
    public static final short IEXCHANGE_EVNT_SIMPLE_DATA_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_DATA_SEND);
    public static final short IEXCHANGE_EVNT_SIMPLE_DATA_ONLY_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_DATA_ONLY_SEND);
    public static final short IEXCHANGE_EVNT_PRIVATE_CALL_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_PRIVATE_SEND);
    public static final short IEXCHANGE_EVNT_GROUP_CALL_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_GROUP_SEND);
    public static final short IEXCHANGE_EVNT_PRIORITY_SUB_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_PRIORITY_SUB);
    public static final short IEXCHANGE_EVNT_APP_SUB_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_APP_SUB);
    public static final short IEXCHANGE_EVNT_ACTIVITY_SUB_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_ACT_SUB);
    public static final short IEXCHANGE_EVNT_PRI_SUB_QUERY_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_PRI_SUB_QUERY);
    public static final short IEXCHANGE_EVNT_APP_SUB_QUERY_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_APP_SUB_QUERY);
    public static final short IEXCHANGE_EVNT_ACT_SUB_QUERY_REQ = iExEngineEvent
            .buildEvent(SRC_INT, INT_ACT_SUB_QUERY);
    /**
     * These three codes are plain literals rather than buildEvent results, but they are looked up
     * the same way, by their low 16 bits combined with the state.
     */
    public static final short IEXCHANGE_EVNT_TX_PRIORITY_DATA_RES = 0x0103;
    public static final short IEXCHANGE_EVNT_TX_DATA_RES = 0x0104;
    public static final short IEXCHANGE_EVNT_DEKEY_IND = 0x0106;
    /**
     * Mapped to the error action only in NOT_REGISTERED and ACTIVE_IDLE; the transmit and receive
     * states have no entry for it, so there it is dropped.
     */
    public static final short IEXCHANGE_UNDEF_NMT_TYPE = iExEngineEvent
            .buildEvent(SRC_INT, INT_UNKNOWN_NMT);
    /**
     * State values occupy bits 16 to 23 of a table key, so each must be a distinct byte; the four
     * states here are 0 to 3.
     */
    public final static byte IEXCHANGE_NOT_REGISTERED = 0;
    public final static byte IEXCHANGE_ACTIVE_IDLE = 1;
    public final static byte IEXCHANGE_ACTIVE_TRANSMIT = 2;
    public final static byte IEXCHANGE_ACTIVE_RECEIVE = 3;
    /**
     * Holds the state in force when the latest transition began, copied from mState on every call;
     * it stays 0 until the first call.
     */
    public byte mCurrentState;
    /**
     * The live state read by every lookup; it starts as NOT_REGISTERED and is replaced only when a
     * table entry is found.
     */
    public byte mState = IEXCHANGE_NOT_REGISTERED;
    /**
     * Keyed by getEntryIndexValue(state, event), so the table holds at most one action and next
     * state per state and event pair.
     */
    public HashMap<Integer, iExEngineStateTableEntry> mStateTable = new HashMap<Integer, iExEngineStateTableEntry>();

    /**
     * Receives every handler call from the dispatch chain, so it must be non-null before any event
     * whose action calls a handler arrives.
     */
    public iExEngine mEngine;

    /**
     * Builds the whole table eagerly, grouped by state. Because addEntry uses put, a later entry
     * for the same state and event would replace an earlier one. No state and event constant pair
     * is added twice below.
     */
    public iExEngineStateMachine(iExEngine engine) {
        // The register request entry just below is the only one whose next state differs from its
        // current state: NOT_REGISTERED moves to ACTIVE_IDLE, and every other entry keeps the
        // state it was found in.
        iExEngineMain.writeLog("iExEngineStateMachine() in");
        // Not Registered State
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_REGISTER_REQ, "ix_handle_register_req",
                IEXCHANGE_ACTIVE_IDLE));
        // Version and register-query requests are accepted before registration and leave the state
        // at NOT_REGISTERED.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_VERSION_REQ, "ix_handle_version_req",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_REGISTER_QUERY_REQ,
                "ix_handle_register_query_req", IEXCHANGE_NOT_REGISTERED));

        // no actions
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_PRIORITY_DATA_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_SIMPLE_DATA_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_SIMPLE_DATA_ONLY_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_PRIVATE_CALL_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_GROUP_CALL_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_PRIORITY_SUB_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_APP_SUB_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_ACTIVITY_SUB_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_PRI_SUB_QUERY_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_APP_SUB_QUERY_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_ACT_SUB_QUERY_REQ, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));

        // Incoming data indications still reach the engine before registration, with no state
        // change.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_PRIORITY_DATA_IND,
                "ix_process_priority_data_indication",
                IEXCHANGE_NOT_REGISTERED));

        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_APP_DATA_IND,
                "ix_process_iexchange_data_indication",
                IEXCHANGE_NOT_REGISTERED));

        // error handle
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_UNDEF_NMT_TYPE, "iexchange_handle_error",
                IEXCHANGE_NOT_REGISTERED));

        // no action
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_NOT_REGISTERED,
                IEXCHANGE_EVNT_NULL, "iexchange_no_action",
                IEXCHANGE_NOT_REGISTERED));

        // Active Idle State
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_VERSION_REQ, "ix_handle_version_req",
                IEXCHANGE_ACTIVE_IDLE));
        // ACTIVE_IDLE has no register request entry, so a second registration while idle is
        // dropped without reaching handleRegisterReq.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_REGISTER_QUERY_REQ,
                "ix_handle_register_query_req", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_PRIORITY_DATA_REQ,
                "ix_handle_priority_data_send_req", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_SIMPLE_DATA_REQ,
                "ix_handle_simple_data_send_req", IEXCHANGE_ACTIVE_IDLE));
        // The data-only request shares the simple data send action, so it reaches the same
        // handleSimpleDataSendReq call carrying its own event code.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_SIMPLE_DATA_ONLY_REQ,
                "ix_handle_simple_data_send_req", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_PRIVATE_CALL_REQ,
                "ix_handle_private_data_send_req", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_GROUP_CALL_REQ, "ix_handle_group_data_send_req",
                IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(
                IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_PRIORITY_SUB_REQ,
                "ix_handle_priority_message_sub_req", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_ACTIVITY_SUB_REQ, "ix_handle_activity_sub_req",
                IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_APP_SUB_REQ, "ix_handle_app_message_sub_req",
                IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_PRI_SUB_QUERY_REQ,
                "ix_handle_pri_sub_query_req", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_APP_SUB_QUERY_REQ,
                "ix_handle_app_mess_sub_query_req", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_ACT_SUB_QUERY_REQ,
                "ix_handle_activity_sub_query_req", IEXCHANGE_ACTIVE_IDLE));

        // indications
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_PRIORITY_DATA_IND,
                "ix_process_priority_data_indication", IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_APP_DATA_IND,
                "ix_process_iexchange_data_indication", IEXCHANGE_ACTIVE_IDLE));
        // Both transmit responses and the dekey indication map to one generic indication action,
        // which hands the packet on as an iExRRPacket.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_TX_PRIORITY_DATA_RES, "iexchange_handle_indication",
                IEXCHANGE_ACTIVE_IDLE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_TX_DATA_RES, "iexchange_handle_indication",
                IEXCHANGE_ACTIVE_IDLE));
        // The dekey indication has an entry only in ACTIVE_IDLE; in the other three states it
        // finds no entry and is dropped.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_DEKEY_IND, "iexchange_handle_indication",
                IEXCHANGE_ACTIVE_IDLE));
        // error handle
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_UNDEF_NMT_TYPE, "iexchange_handle_error",
                IEXCHANGE_ACTIVE_IDLE));
        // no action
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_IDLE,
                IEXCHANGE_EVNT_NULL, "iexchange_no_action", IEXCHANGE_ACTIVE_IDLE));

        // Active Transmit State
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_REGISTER_REQ, "ix_handle_register_req",
                IEXCHANGE_ACTIVE_TRANSMIT));
        // ACTIVE_TRANSMIT and ACTIVE_RECEIVE both accept a register request, unlike ACTIVE_IDLE,
        // and stay in their own state after it.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_VERSION_REQ, "ix_handle_version_req",
                IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_REGISTER_QUERY_REQ,
                "ix_handle_register_query_req", IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_PRIORITY_DATA_REQ,
                "ix_handle_priority_data_send_req", IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_SIMPLE_DATA_REQ,
                "ix_handle_simple_data_send_req", IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_SIMPLE_DATA_ONLY_REQ,
                "ix_handle_simple_data_send_req", IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_PRIVATE_CALL_REQ,
                "ix_handle_private_data_send_req", IEXCHANGE_ACTIVE_TRANSMIT));
        // Group call requests take the error action here and in ACTIVE_RECEIVE, while ACTIVE_IDLE
        // routes them to the group send action.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_GROUP_CALL_REQ, "iexchange_handle_error",
                IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(
                IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_PRIORITY_SUB_REQ,
                "ix_handle_priority_message_sub_req", IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_ACTIVITY_SUB_REQ, "ix_handle_activity_sub_req",
                IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_APP_SUB_REQ, "ix_handle_app_message_sub_req",
                IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_PRI_SUB_QUERY_REQ,
                "ix_handle_pri_sub_query_req", IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_APP_SUB_QUERY_REQ,
                "ix_handle_app_mess_sub_query_req", IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_ACT_SUB_QUERY_REQ,
                "ix_handle_activity_sub_query_req", IEXCHANGE_ACTIVE_TRANSMIT));

        // Indications
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_PRIORITY_DATA_IND,
                "ix_process_priority_data_indication",
                IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_APP_DATA_IND,
                "ix_process_iexchange_data_indication",
                IEXCHANGE_ACTIVE_TRANSMIT));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_TX_PRIORITY_DATA_RES, "iexchange_handle_indication",
                IEXCHANGE_ACTIVE_TRANSMIT));
        // Unlike ACTIVE_IDLE, this state has no dekey or undefined message type entry, so those
        // events are ignored here.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_TX_DATA_RES, "iexchange_handle_indication",
                IEXCHANGE_ACTIVE_TRANSMIT));

        // no actions
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_TRANSMIT,
                IEXCHANGE_EVNT_NULL, "iexchange_no_action",
                IEXCHANGE_ACTIVE_TRANSMIT));

        // Active Receive
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_REGISTER_REQ, "ix_handle_register_req",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_VERSION_REQ, "ix_handle_version_req",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_REGISTER_QUERY_REQ,
                "ix_handle_register_query_req", IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_PRIORITY_DATA_REQ,
                "ix_handle_priority_data_send_req", IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_SIMPLE_DATA_REQ,
                "ix_handle_simple_data_send_req", IEXCHANGE_ACTIVE_RECEIVE));
        // In ACTIVE_RECEIVE the data-only request takes the error action, while the ordinary
        // simple data request still reaches the send handler.
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_SIMPLE_DATA_ONLY_REQ, "iexchange_handle_error",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_PRIVATE_CALL_REQ,
                "ix_handle_private_data_send_req", IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_GROUP_CALL_REQ, "iexchange_handle_error",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(
                IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_PRIORITY_SUB_REQ,
                "ix_handle_priority_message_sub_req", IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_ACTIVITY_SUB_REQ, "ix_handle_activity_sub_req",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_APP_SUB_REQ, "ix_handle_app_message_sub_req",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_PRI_SUB_QUERY_REQ,
                "ix_handle_pri_sub_query_req", IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_APP_SUB_QUERY_REQ,
                "ix_handle_app_mess_sub_query_req", IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_ACT_SUB_QUERY_REQ,
                "ix_handle_activity_sub_query_req", IEXCHANGE_ACTIVE_RECEIVE));

        // indications
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_PRIORITY_DATA_IND,
                "ix_process_priority_data_indication",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_APP_DATA_IND,
                "ix_process_iexchange_data_indication",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_TX_PRIORITY_DATA_RES, "iexchange_handle_indication",
                IEXCHANGE_ACTIVE_RECEIVE));
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_TX_DATA_RES, "iexchange_handle_indication",
                IEXCHANGE_ACTIVE_RECEIVE));

        // no action
        addEntry(new iExEngineStateTableEntry(IEXCHANGE_ACTIVE_RECEIVE,
                IEXCHANGE_EVNT_NULL, "iexchange_no_action",
                IEXCHANGE_ACTIVE_RECEIVE));
        // Assigned only after the table is built, because the entries store action names rather
        // than handler references and so do not need the engine.
        mEngine = engine;
        iExEngineMain.writeLog("iExEngineStateMachine() out");
    }

    /**
     * Stores the entry under the key its own constructor computed; put replaces any earlier entry
     * with the same state and event.
     */
    void addEntry(iExEngineStateTableEntry entry) {
        mStateTable.put(entry.mEntryIndex, entry);

    }

    /**
     * Handles one event. The key comes from the state held before the call, so the action chosen
     * depends on that state, and mState is overwritten with the entry's next state before the
     * handler runs. Handlers therefore see the new state in mState and the previous one in
     * mCurrentState. On a miss neither mState nor any handler is touched, and only the entry log
     * line is written.
     */
    void iExchangeStateTrasition(iExEngineEvent event, iExPacket pkt) {

        iExEngineMain.writeLog("iExEngineStateMachine iExchangeStateTrasition in");
        // getEntryIndexValue masks the event to its low 16 bits, matching how addEntry built the
        // keys. Example: in ACTIVE_IDLE (1), the TX data response 0x0104 gives (1 << 16) | 0x0104
        // = 0x10104.
        iExEngineStateTableEntry tableEntry = mStateTable
                .get(iExEngineStateTableEntry.getEntryIndexValue(mState,
                        event.getEvent()));

        // Recorded on every call, whether or not an entry is found, so after a miss mCurrentState
        // equals mState.
        mCurrentState = mState;
        if (tableEntry != null) {
            // Set before dispatch, so if a handler throws, the state change has already happened.
            mState = tableEntry.getNextState();

            iExEngineMain.writeLog("iExEngineStateMachine iExchangeStateTrasition "
                    + tableEntry.getActionName());
            // Action names are matched by exact string comparison in a fixed order. A name in the
            // table with no matching branch still changes state but runs no handler, so renaming
            // an action means changing both the table and this chain.
            if (tableEntry.getActionName().equals("ix_handle_register_req")) {
                iExEngineMain.writeLog("iExEngineStateMachine handleRegisterReq");
                // Request actions cast the packet to iExEnginePacket; another packet type throws
                // ClassCastException after mState has already been updated.
                mEngine.handleRegisterReq(event, (iExEnginePacket) pkt);
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_version_req")) {
                // not handled
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_register_query_req")) {
                // not handled
            } else if (tableEntry.getActionName().equals(
                    "iexchange_handle_error")) {
                // not handled
            } else if (tableEntry.getActionName().equals(
                    "ix_process_priority_data_indication")) {
                iExEngineMain.writeLog("iExEngineStateMachine processPriorityDataIndication");
                // Indication actions cast to iExRRPacket instead, so the packet's type must match
                // the kind of event it arrives with.
                mEngine.processPriorityDataIndication(event, (iExRRPacket) pkt);
            } else if (tableEntry.getActionName().equals(
                    "ix_process_iexchange_data_indication")) {
                iExEngineMain.writeLog("iExEngineStateMachine processExchangeDataIndication");
                mEngine.processExchangeDataIndication(event, (iExRRPacket) pkt);
            } else if (tableEntry.getActionName().equals("iexchange_no_action")) {

                // nothing
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_priority_data_send_req")) {
                iExEngineMain.writeLog("iExEngineStateMachine handlePriorityDataSendReq");
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_simple_data_send_req")) {
                iExEngineMain.writeLog("iExEngineStateMachine handleSimpleDataSendReq");
                // Reached for both the simple data request and the data-only request; the event
                // passed along is the only thing that tells the two apart at this point.
                mEngine.handleSimpleDataSendReq(event, (iExEnginePacket) pkt);
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_private_data_send_req")
                    || tableEntry.getActionName().equals(
                            "ix_handle_group_data_send_req")) {
                // not handled
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_priority_message_sub_req")) {
                iExEngineMain.writeLog("iExEngineStateMachine handlePrioritySubReq");
                // Reached from the three active states; NOT_REGISTERED maps the priority
                // subscription request to the error action instead.
                mEngine.handlePrioritySubReq(event, (iExEnginePacket) pkt);
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_activity_sub_req")) {
                // not handled
            } else if (tableEntry.getActionName().equals(
                    "ix_handle_pri_sub_query_req")
                    || tableEntry.getActionName().equals(
                            "ix_handle_app_mess_sub_query_req")
                    || tableEntry.getActionName().equals(
                            "ix_handle_activity_sub_query_req")) {
                // not handled
            } else if (tableEntry.getActionName().equals(
                    "iexchange_handle_indication")) {
                iExEngineMain.writeLog("iExEngineStateMachine handleIndication");
                // Shared by the two transmit responses and, in ACTIVE_IDLE only, the dekey
                // indication.
                mEngine.handleIndication(event, (iExRRPacket) pkt);
            }

            // Logged again after dispatch, so the handler's own log output falls between the two
            // action name lines.
            iExEngineMain.writeLog("iExEngineStateMachine iExchangeStateTrasition "
                    + tableEntry.getActionName());
            iExEngineMain.writeLog("iExEngineStateMachine iExchangeStateTrasition out");
        }
    }
}
