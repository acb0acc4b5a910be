/*
 * Constants and converters for masking and unmasking dispatch services on the radio. Each of the
 * eight services is one bit in an int, built from its _INDEX constant, and the composite masks are
 * ORs of those bits. Callers that name requesters use the SOURCE_ codes, with sourceToString for
 * readable names. serviceToRilValue, serviceToRilDirection and maskActionToRilValue turn one
 * service bit and a mask action into the integer codes used on the radio side. The two service
 * converters accept exactly one service bit and throw IllegalArgumentException for anything else,
 * including a combined mask.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public class ServiceMask {
    
    /**
     * Action flags; maskActionToRilValue maps MASK (true) to 0 and UNMASK (false) to 1.
     */
    public static final boolean MASK    = true,
                                UNMASK  = false;
    
    public static final int RIL_STATUS_MASK = 0,
                            RIL_STATUS_UNMASK = 1;
    
    /**
     * NUM_SOURCES equals the number of source codes (0 to 12), so it can size a per-source array.
     * A new source needs both a new code and a larger count.
     */
    public static final int NUM_SOURCES = 13,
                            SOURCE_PHONE_APP = 0,
                            SOURCE_CROWD_CALL_FEATURE_ENABLE = 1,
                            SOURCE_SCREEN_OR_BUTTON_PRESS = 2,
                            SOURCE_CALL_ALERT_QUEUED = 3,
                            SOURCE_BATT_TEMP_MONITOR = 4,
                            SOURCE_PROVISIONING_APP = 5,
                            SOURCE_MULTI_DISPATCH_SERVICE_LAYER = 6,
                            SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL = 7,
                            SOURCE_GC_FEATURE_ENABLE = 8,
                            SOURCE_OMEGA_APP = 9,
                            SOURCE_NOT_IDEN_PHONE_APP = 10,
                            SOURCE_TELEPHONY_MANAGER = 11,
                            SOURCE_SECONDARY_TELEPHONY_MANAGER = 12;
    
    /**
     * Any value outside 0 to 12 falls to the default. For example, 13 gives "unknown source <13>"
     * instead of throwing.
     */
    public static String sourceToString(int source) {
        String result;
        
        switch (source) {
        case SOURCE_PHONE_APP:
            result = "PHONE_APP";
            break;
        case SOURCE_CROWD_CALL_FEATURE_ENABLE:
            result = "CROWD_CALL_FEATURE_ENABLE";
            break;
        case SOURCE_SCREEN_OR_BUTTON_PRESS:
            result = "SCREEN_OR_BUTTON_PRESS";
            break;
        case SOURCE_CALL_ALERT_QUEUED:
            result = "CALL_ALERT_QUEUED";
            break;
        case SOURCE_BATT_TEMP_MONITOR:
            result = "BATT_TEMP_MONITOR";
            break;
        case SOURCE_PROVISIONING_APP:
            result = "PROVISIONING_APP";
            break;
        case SOURCE_MULTI_DISPATCH_SERVICE_LAYER:
            result = "MULTI_DISPATCH_SERVICE_LAYER";
            break;
        case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL:
            result = "MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL";
            break;
        case SOURCE_GC_FEATURE_ENABLE:
            result = "GC_FEATURE_ENABLE";
            break;
        case SOURCE_OMEGA_APP:
            result = "OMEGA_APP";
            break;
        case SOURCE_NOT_IDEN_PHONE_APP:
            result = "NOT_IDEN_PHONE_APP";
            break;
        case SOURCE_TELEPHONY_MANAGER:
            result = "TELEPHONY_MANAGER";
            break;
        case SOURCE_SECONDARY_TELEPHONY_MANAGER:
            result = "SECONDARY_TELEPHONY_MANAGER";
            break;
        default:
            result = "unknown source <" + source + ">";
        }
        
        return result;
    }
    
    /**
     * Matches the eight _INDEX values 0 to 7, which are the bit positions of the services.
     */
    public static final int NUM_SERVICES = 8;
    
    public static final int _INDEX_INCOMING_CALL_ALERT = 0,
                            _INDEX_OUTGOING_CALL_ALERT = 1,
                            _INDEX_INCOMING_PRIVATE_CALL = 2,
                            _INDEX_OUTGOING_PRIVATE_CALL = 3,
                            _INDEX_INCOMING_GROUP_CALL = 4,
                            _INDEX_OUTGOING_GROUP_CALL = 5,
                            _INDEX_INCOMING_CROWD_CALL = 6,
                            _INDEX_OUTGOING_CROWD_CALL = 7;
    
    /**
     * The crowd-call bits follow the same pattern as the others: INCOMING_CROWD_CALL is 0x40 and
     * OUTGOING_CROWD_CALL is 0x80.
     */
    public static final int INCOMING_CALL_ALERT = 0x01 << _INDEX_INCOMING_CALL_ALERT,      /* value = 0x01 */
                            OUTGOING_CALL_ALERT = 0x01 << _INDEX_OUTGOING_CALL_ALERT,      /* value = 0x02 */
                            INCOMING_PRIVATE_CALL = 0x01 << _INDEX_INCOMING_PRIVATE_CALL,  /* value = 0x04 */
                            OUTGOING_PRIVATE_CALL = 0x01 << _INDEX_OUTGOING_PRIVATE_CALL,  /* value = 0x08 */
                            INCOMING_GROUP_CALL = 0x01 << _INDEX_INCOMING_GROUP_CALL,      /* value = 0x10 */
                            OUTGOING_GROUP_CALL = 0x01 << _INDEX_OUTGOING_GROUP_CALL,      /* value = 0x20 */
                            INCOMING_CROWD_CALL = 0x01 << _INDEX_INCOMING_CROWD_CALL,
                            OUTGOING_CROWD_CALL = 0x01 << _INDEX_OUTGOING_CROWD_CALL;
    
    /**
     * Matches single bits only. A combined mask such as 0x05 (incoming call alert plus incoming
     * private call) falls to the default and gives "unknown (5)".
     */
    public static String serviceToString(int service) {
        String result;
        
        switch (service) {
        case INCOMING_CALL_ALERT:
            result = "INCOMING_CALL_ALERT";
            break;
        case OUTGOING_CALL_ALERT:
            result = "OUTGOING_CALL_ALERT";
            break;
        case INCOMING_PRIVATE_CALL:
            result = "INCOMING_PRIVATE_CALL";
            break;
        case OUTGOING_PRIVATE_CALL:
            result = "OUTGOING_PRIVATE_CALL";
            break;
        case INCOMING_GROUP_CALL:
            result = "INCOMING_GROUP_CALL";
            break;
        case OUTGOING_GROUP_CALL:
            result = "OUTGOING_GROUP_CALL";
            break;
        case INCOMING_CROWD_CALL:
            result = "INCOMING_CROWD_CALL";
            break;
        case OUTGOING_CROWD_CALL:
            result = "OUTGOING_CROWD_CALL";
            break;
        default:
            result = "unknown (" + service + ")";
            break;
        }
        
        return result;
    }
    
    /**
     * (1 << 8) - 1 = 0xFF, every service bit set.
     */
    public static final int ALL_SERVICES = (1 << NUM_SERVICES) - 1;
    
    /**
     * Incoming bits 0x01|0x04|0x10|0x40 = 0x55 and outgoing bits 0x02|0x08|0x20|0x80 = 0xAA. The
     * two sets do not overlap, and their union is ALL_SERVICES.
     */
    public static final int INCOMING_SERVICES = INCOMING_CALL_ALERT
                                              | INCOMING_PRIVATE_CALL
                                              | INCOMING_GROUP_CALL
                                              | INCOMING_CROWD_CALL,
                            OUTGOING_SERVICES = OUTGOING_CALL_ALERT
                                              | OUTGOING_PRIVATE_CALL
                                              | OUTGOING_GROUP_CALL
                                              | OUTGOING_CROWD_CALL;
    
    /**
     * Everything except the two call-alert bits: 0xFF with 0x03 cleared gives 0xFC.
     */
    public static final int ALL_VOICE_SERVICES = INCOMING_PRIVATE_CALL
                                               | OUTGOING_PRIVATE_CALL
                                               | INCOMING_GROUP_CALL
                                               | OUTGOING_GROUP_CALL
                                               | INCOMING_CROWD_CALL
                                               | OUTGOING_CROWD_CALL;
    
    /**
     * Incoming voice is 0x04|0x10|0x40 = 0x54, and outgoing voice is 0x08|0x20|0x80 = 0xA8.
     */
    public static final int INCOMING_VOICE_SERVICES = INCOMING_PRIVATE_CALL
                                                    | INCOMING_GROUP_CALL
                                                    | INCOMING_CROWD_CALL,
                            OUTGOING_VOICE_SERVICES = OUTGOING_PRIVATE_CALL
                                                    | OUTGOING_GROUP_CALL
                                                    | OUTGOING_CROWD_CALL;
    
    /**
     * 0xFC | 0x02 = 0xFE, so only INCOMING_CALL_ALERT is left out.
     */
    public static final int ALL_VOICE_AND_OUTGOING_CALL_ALERT = ALL_VOICE_SERVICES | OUTGOING_CALL_ALERT;
    
    /**
     * 0x54 | 0x02 = 0x56.
     */
    public static final int INCOMING_VOICE_AND_OUTGOING_CALL_ALERT = INCOMING_VOICE_SERVICES | OUTGOING_CALL_ALERT;

    /**
     * Service-type codes for the radio side. serviceToRilValue only ever produces call alert (1),
     * group call (2), private call (3) and crowd call (10) from this set.
     */
    public static final int RIL_SERVICE_TYPE_ALL = 0,
                        RIL_SERVICE_TYPE_CALL_ALERT = 1,
                        RIL_SERVICE_TYPE_GROUP_CALL = 2,
                        RIL_SERVICE_TYPE_PRIVATE_CALL = 3,
                        RIL_SERVICE_TYPE_INTERCONNECT = 4,
                        RIL_SERVICE_TYPE_CIRCUIT_DATA = 5,
                        RIL_SERVICE_TYPE_SMS = 6,
                        RIL_SERVICE_TYPE_PACKET_DATA = 7,
                        RIL_SERVICE_TYPE_GROUP_SILENT = 8,
                        RIL_SERVICE_TYPE_DISPATCH =  9,
                        RIL_SERVICE_TYPE_CROWDCALL = 10;
    
    /**
     * Direction is dropped, so each incoming/outgoing pair maps to one code. For example,
     * OUTGOING_GROUP_CALL (0x20) and INCOMING_GROUP_CALL (0x10) both give
     * RIL_SERVICE_TYPE_GROUP_CALL (2). A mask with more than one bit, or zero, throws.
     */
    public static int serviceToRilValue(int service) {
        int result;
        
        switch (service) {
        case INCOMING_CALL_ALERT:
        case OUTGOING_CALL_ALERT:
            result = RIL_SERVICE_TYPE_CALL_ALERT;
            break;
        case INCOMING_PRIVATE_CALL:
        case OUTGOING_PRIVATE_CALL:
            result = RIL_SERVICE_TYPE_PRIVATE_CALL;
            break;
        case INCOMING_GROUP_CALL:
        case OUTGOING_GROUP_CALL:
            result = RIL_SERVICE_TYPE_GROUP_CALL;
            break;
        case INCOMING_CROWD_CALL:
        case OUTGOING_CROWD_CALL:
            result = RIL_SERVICE_TYPE_CROWDCALL;
            break;
        default:
            throw new IllegalArgumentException("invalid service: " + service);
        }
        
        return result;
    }
    
    /**
     * RIL_DIR_BOTH (2) is never returned by serviceToRilDirection, which only resolves a single
     * bit to one direction.
     */
    public static final int RIL_DIR_OUTGOING = 0,
                            RIL_DIR_INCOMING = 1,
                            RIL_DIR_BOTH = 2;
    
    /**
     * Uses the same single-bit rule as serviceToRilValue. For example, INCOMING_CROWD_CALL (0x40)
     * gives RIL_DIR_INCOMING (1), and ALL_SERVICES throws.
     */
    public static int serviceToRilDirection(int service) {
        int result;
        
        switch (service) {
        case INCOMING_CALL_ALERT:
        case INCOMING_PRIVATE_CALL:
        case INCOMING_GROUP_CALL:
        case INCOMING_CROWD_CALL:
            result = RIL_DIR_INCOMING;
            break;
        case OUTGOING_CALL_ALERT:
        case OUTGOING_PRIVATE_CALL:
        case OUTGOING_GROUP_CALL:
        case OUTGOING_CROWD_CALL:
            result = RIL_DIR_OUTGOING;
            break;
        default:
            throw new IllegalArgumentException("invalid service: " + service);
        }
        
        return result;
    }
    
    /**
     * The boolean is inverted relative to the usual true-is-1 convention: masking sends 0 and
     * unmasking sends 1.
     */
    public static int maskActionToRilValue(boolean action) {
        return action ? RIL_STATUS_MASK : RIL_STATUS_UNMASK;
    }
}
