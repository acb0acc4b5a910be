/*
 * Serves the IOmegaInterface Binder interface to other processes. Call-state queries, state
 * notifications and listener registration go to the MainService instance when one exists, and idle
 * defaults are returned when it does not. maskServices translates a list of service, direction and
 * status triples into two ServiceMask bit sets, one to unmask and one to mask. It applies them
 * through MainApp's IP Dispatch object under a source code produced by convertSource. The index
 * constants below fix the numbers callers must send for sources, services, directions and
 * statuses.
 */
package com.motorola.ptt;

import android.content.Context;

import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.common.OmegaEvent;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.List;

/**
 * Omega Interface to PTT service.
 *
 */
public class OmegaInterface extends IOmegaInterface.Stub {
    private static final String TAG = "OmegaInterface";

    /**
     * Source numbers accepted by maskServices. convertSource maps each one to a ServiceMask
     * source, and any other number, including 11 through 61, makes the request do nothing.
     */
    private static final int SOURCE_PHONE_APP_INDEX = 0;
    private static final int SOURCE_SDGC_FEATURE_ENABLE_INDEX = 1;
    private static final int SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX = 2;
    private static final int SOURCE_CALL_ALERT_QUEUED_INDEX = 3;
    private static final int SOURCE_BATT_TEMP_MONITOR_INDEX = 4;
    private static final int SOURCE_PROVISIONING_APP_INDEX = 5;
    private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX = 6;
    private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX = 7;
    private static final int SOURCE_GC_FEATURE_ENABLE_INDEX = 8;
    private static final int SOURCE_OMEGA_APP_INDEX = 9;
    private static final int SOURCE_NOT_IDEN_PHONE_APP_INDEX = 10;

    private static final int SOURCE_TELEPHONY_MANAGER_INDEX = 62;
    private static final int SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX = 63;

    /**
     * Service numbers. Only call alert, group call, private call and SDGC set any bits;
     * interconnect, SMS and packet data entries are skipped.
     */
    private static final int SERVICE_CALL_ALERT_INDEX = 0;
    private static final int SERVICE_GROUP_CALL_INDEX = 1;
    private static final int SERVICE_PRIVATE_CALL_INDEX = 2;
    private static final int SERVICE_INTERCONNECT_INDEX = 3;
    private static final int SERVICE_SMS_INDEX = 4;
    private static final int SERVICE_PACKET_DATA_INDEX = 5;
    private static final int SERVICE_SDGC_INDEX = 6;

    /**
     * Positions of the service, direction and status Integers inside each Object[] entry of the
     * mask list.
     */
    private static final int TYPE_SERVICE = 0;
    private static final int TYPE_DIRECTION = 1;
    private static final int TYPE_STATUS = 2;

    /**
     * A both-direction entry contributes both its outgoing bit and its incoming bit.
     */
    private static final int DIRECTION_OUTGOING_INDEX = 0;
    private static final int DIRECTION_INCOMING_INDEX = 1;
    private static final int DIRECTION_BOTH_INDEX = 2;

    /**
     * Status numbers double as indexes into the two-element mask array in maskServices.
     */
    private static final int STATUS_UNMASK_INDEX = 0;
    private static final int STATUS_MASK_INDEX = 1;

    private Context mContext = null;

    public OmegaInterface(Context context) {
        mContext = context;
    }

    @Override
    public int getOmegaPttCallState() {
        MainService service = MainService.getInstance();

        // Idle is reported when MainService has no instance yet.
        int retVal = OmegaEvent.OMEGA_CALL_STATE_IDLE;
        if (null != service) {
            retVal = service.getOmegaPttCallState();
        }

        return retVal;
    }

    @Override
    public void notifyNativePttCallState(int arg) {
        MainService service = MainService.getInstance();

        // The notification is dropped, not queued, when no MainService instance exists.
        if (null != service) {
            service.notifyNativePttCallState(arg);
        }
    }

    @Override
    public void setPttKeyPressedStatus(boolean arg) {
    }

    @Override
    public void listen(IOmegaListener listener, int events) {
        MainService service = MainService.getInstance();

        // Registration is lost, not queued, when the service is not running.
        if (null != service) {
            service.listen(listener, events, true);
        }
    }

    @Override
    public int getOmegaPttCallDetailState() {
        return OmegaEvent.STATE_CALL_STATE_IDLE;
    }

    @Override
    public int getOmegaPttServiceState() {
        return OmegaEvent.STATE_OMEGA_SERVICE_STATE_OFFLINE;
    }

    /**
     * Example: entries {1, 2, 1} and {2, 0, 0} give mask[1] = OUTGOING_GROUP_CALL |
     * INCOMING_GROUP_CALL and mask[0] = OUTGOING_PRIVATE_CALL. Dispatch then gets one unmask call
     * followed by one mask call, both with the converted source.
     */
    @Override
    public void maskServices(List serviceMaskList, int sourceNumber, boolean keepAlive,
            boolean reNewTimer) {
        // Any failure is logged and swallowed, including a ClassCastException or
        // NullPointerException from a malformed entry, so the remote caller sees no error. A
        // failure while reading entries happens before any Dispatch call, so nothing is applied.
        try {
            Dispatch dispatch = MainApp.getInstance().getIpDispatch();

            // Without a Dispatch object the whole request is ignored.
            if (null != dispatch) {
                Object maskArguments[];
                // indexed by status: unmask bits, mask bits
                int mask[] = new int[2];
                int maskService, maskDirection, maskStatus;
                int maskListSize = serviceMaskList.size();
                int sourceDispatch;

                // Bits are only ever ORed in, so repeated entries accumulate. A service can end up
                // in both arrays, and it is then unmasked first and masked second.
                for (int i = 0; i < maskListSize; i++) {
                    maskArguments = (Object[])serviceMaskList.get(i);
                    maskService = (Integer)maskArguments[TYPE_SERVICE];
                    maskDirection = (Integer)maskArguments[TYPE_DIRECTION];
                    maskStatus = (Integer)maskArguments[TYPE_STATUS];

                    if (DIRECTION_OUTGOING_INDEX == maskDirection
                            || DIRECTION_BOTH_INDEX == maskDirection) {
                        switch (maskService) {
                            case SERVICE_GROUP_CALL_INDEX:
                                // Status values other than unmask and mask leave both arrays
                                // untouched for this entry; the same check guards every case
                                // below.
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.OUTGOING_GROUP_CALL;
                                }
                                // else keep current mask state
                                break;
                            case SERVICE_PRIVATE_CALL_INDEX:
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.OUTGOING_PRIVATE_CALL;
                                }
                                // else keep current mask state
                                break;
                            case SERVICE_CALL_ALERT_INDEX:
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.OUTGOING_CALL_ALERT;
                                }
                                // else keep current mask state
                                break;
                            case SERVICE_SDGC_INDEX:
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.OUTGOING_CROWD_CALL;
                                }
                                // else keep current mask state
                                break;
                            default:
                                // do not care. out of range.
                        }
                    }

                    if (DIRECTION_INCOMING_INDEX == maskDirection
                            || DIRECTION_BOTH_INDEX == maskDirection) {
                        switch (maskService) {
                            case SERVICE_GROUP_CALL_INDEX:
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.INCOMING_GROUP_CALL;
                                }
                                // else keep current mask state
                                break;
                            case SERVICE_PRIVATE_CALL_INDEX:
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.INCOMING_PRIVATE_CALL;
                                }
                                // else keep current mask state
                                break;
                            case SERVICE_CALL_ALERT_INDEX:
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.INCOMING_CALL_ALERT;
                                }
                                // else keep current mask state
                                break;
                            case SERVICE_SDGC_INDEX:
                                if (STATUS_UNMASK_INDEX == maskStatus
                                        || STATUS_MASK_INDEX == maskStatus) {
                                    mask[maskStatus] |= ServiceMask.INCOMING_CROWD_CALL;
                                }
                                // else keep current mask state
                                break;
                            default:
                                // do not care. out of range.
                        }
                    }
                }

                // Converted after the loop, so an unknown source still has its entries parsed, but
                // nothing is sent.
                sourceDispatch = convertSource(sourceNumber);

                if (-1 != sourceDispatch) {
                    // Each array is applied only when it is greater than zero, unmask before mask,
                    // with false or true as the mask flag.
                    if (mask[STATUS_UNMASK_INDEX] > 0) {
                        dispatch.maskServices(mask[STATUS_UNMASK_INDEX], false, sourceDispatch);
                    }

                    if (mask[STATUS_MASK_INDEX] > 0) {
                        dispatch.maskServices(mask[STATUS_MASK_INDEX], true, sourceDispatch);
                    }
                }
            }

        } catch (Throwable t) {
            OLog.e(TAG, "Error in maskServices", t);
        }

    }

    /**
     * Maps this interface's source number to the matching ServiceMask source constant. It returns
     * -1 for any number without a case, and maskServices then sends nothing.
     */
    private static int convertSource(int sourceOmegaInterface) {
        int converted;

        switch (sourceOmegaInterface) {
            case SOURCE_SDGC_FEATURE_ENABLE_INDEX:
                converted = ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE;
                break;
            case SOURCE_GC_FEATURE_ENABLE_INDEX:
                converted = ServiceMask.SOURCE_GC_FEATURE_ENABLE;
                break;
            case SOURCE_PROVISIONING_APP_INDEX:
                converted = ServiceMask.SOURCE_PROVISIONING_APP;
                break;
            case SOURCE_NOT_IDEN_PHONE_APP_INDEX:
                converted = ServiceMask.SOURCE_NOT_IDEN_PHONE_APP;
                break;
            case SOURCE_TELEPHONY_MANAGER_INDEX:
                converted = ServiceMask.SOURCE_TELEPHONY_MANAGER;
                break;
            case SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX:
                converted = ServiceMask.SOURCE_SECONDARY_TELEPHONY_MANAGER;
                break;
            case SOURCE_OMEGA_APP_INDEX:
                converted = ServiceMask.SOURCE_OMEGA_APP;
                break;
           case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX:
                converted = ServiceMask.SOURCE_MULTI_DISPATCH_SERVICE_LAYER;
                break;
            case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX:
                converted = ServiceMask.SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL;
                break;
            case SOURCE_CALL_ALERT_QUEUED_INDEX:
                converted = ServiceMask.SOURCE_CALL_ALERT_QUEUED;
                break;
            case SOURCE_BATT_TEMP_MONITOR_INDEX:
                converted = ServiceMask.SOURCE_BATT_TEMP_MONITOR;
                break;
            case SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX:
                converted = ServiceMask.SOURCE_SCREEN_OR_BUTTON_PRESS;
                break;
            case SOURCE_PHONE_APP_INDEX:
                converted = ServiceMask.SOURCE_PHONE_APP;
                break;
            default:
                converted = -1;
        }

        return converted;
    }
}
