/*
 * Holds the shared int codes for dispatch call types, call states, status types, detailed call
 * states, service states and technologies. It also has a helper that turns a technology code into
 * a name. The other classes in this package use these codes as field defaults and switch labels.
 */
package com.motorola.ptt.frameworks.dispatch;

public class DispatchManager {

    /**
     * DetailedDispatchCallState uses this numbering; DispatchCallMissedEvent keeps its own,
     * different call-type numbers.
     */
    public static final int DISPATCH_CALL_TYPE_NONE = 0;
    public static final int DISPATCH_CALL_TYPE_PRIVATE_CALL = 1;
    public static final int DISPATCH_CALL_TYPE_TALK_GROUP = 2;
    public static final int DISPATCH_CALL_TYPE_CALL_ALERT = 3;
    public static final int DISPATCH_CALL_TYPE_SDG_CALL = 4;
    public static final int DISPATCH_CALL_TYPE_MOTOTALK_PRIVATE_CALL = 5; //duplex call
    public static final int DISPATCH_CALL_TYPE_MOTOTALK_GROUP_CALL = 6; //crowd call

    public static final int DISPATCH_CALL_STATE_IDLE = 0;
    public static final int DISPATCH_CALL_STATE_IN_DISPATCH = 1;
    
    public static final int DISPATCH_CALL_STATUS_TYPE_NONE = 0;
    public static final int DISPATCH_CALL_STATUS_TYPE_GROUP_CALL_TALKER_ID = 1;
    public static final int DISPATCH_CALL_STATUS_TYPE_SDGC_DATA = 2;
    public static final int DISPATCH_CALL_STATUS_TYPE_DISPATCH_BUSY = 3;
    public static final int DISPATCH_CALL_STATUS_TYPE_DISPATCH_FLOOR_REQUEST_FAILED = 4;
    public static final int DISPATCH_CALL_STATUS_TYPE_MOTOTALK_BUSY = 5;
    public static final int DISPATCH_CALL_STATUS_TYPE_MOTOTALK_CONNECT_NOACK = 6;
    public static final int DISPATCH_CALL_STATUS_TYPE_MOTOTALK_CONNECT_SIFCLEAR = 7;
    
    /**
     * Detailed state codes 0 through 5, read by DetailedDispatchCallState.toString.
     */
    public final static int DETAILED_DISPATCH_CALL_STATE_IDLE_OR_DISCONNECTED = 0x0;
    public final static int DETAILED_DISPATCH_CALL_STATE_CONNECTING = 0x1;
    public final static int DETAILED_DISPATCH_CALL_STATE_TALKING = 0x2;
    public final static int DETAILED_DISPATCH_CALL_STATE_LISTENING = 0x3;
    public final static int DETAILED_DISPATCH_CALL_STATE_LISTEN_INHIBIT = 0x4;
    public final static int DETAILED_DISPATCH_CALL_STATE_TALK_INHIBIT = 0x5;

    /**
     * Equal to DispatchServiceState.STATE_IN_SERVICE (0) and STATE_POWER_OFF (2); no value 1 is
     * defined here.
     */
    public final static int MOTOTALK_SERVICE_STATE_IN_SERVICE = 0x0;
    public final static int MOTOTALK_SERVICE_STATE_POWER_OFF = 0x2;
    

    /**
     * Technology codes 0 through 5; DetailedDispatchCallState, DispatchCallMissedEvent and
     * DispatchServiceState store the same ints.
     */
    public static final int DISPATCH_TECHNOLOGY_UNKNOWN = 0;
    public static final int DISPATCH_TECHNOLOGY_IDEN = 1;
    public static final int DISPATCH_TECHNOLOGY_POC = 2;
    public static final int DISPATCH_TECHNOLOGY_NDM = 3;
    public static final int DISPATCH_TECHNOLOGY_QCHAT = 4;
    public static final int DISPATCH_TECHNOLOGY_OMICRON = 5;

    /**
     * Turns a technology code into a short name; for example, 4 gives QCHAT.
     */
    public static final String dispatchTechnologyToString(int tech)
    {
        String technology;
        
        switch(tech) {
            case DISPATCH_TECHNOLOGY_IDEN:
                technology = "IDEN";                
                break;
            case DISPATCH_TECHNOLOGY_POC:
                technology = "POC";
                break; 
            case DISPATCH_TECHNOLOGY_NDM:
                technology = "NDM";
                break; 
            case DISPATCH_TECHNOLOGY_QCHAT:
                technology = "QCHAT";                
                break; 
            case DISPATCH_TECHNOLOGY_OMICRON:
                technology = "OMICRON";                
                break; 
            // DISPATCH_TECHNOLOGY_UNKNOWN (0) and any value outside 1 to 5 both end here and give
            // UNKNOWN.
            default:
                technology = "UNKNOWN";
                break; 
        }     
        return technology;
    }
}
