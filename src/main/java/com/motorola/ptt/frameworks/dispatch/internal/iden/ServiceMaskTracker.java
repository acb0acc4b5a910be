/*
 * Counts which sources mask each dispatch service. Each service index holds a bitmask of the
 * source ids currently masking it. The modem is told through mDcm only when a service goes from no
 * masking source to at least one, or back. maskServices changes the bits, while isMasked and
 * isVoiceStreamInUseByNdm read them; the constructor registers the tracker with the commands
 * interface.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronStates;
import com.motorola.ptt.frameworks.logger.OLog;

public class ServiceMaskTracker {
    private static final String TAG = ServiceMaskTracker.class.getSimpleName();
    // Each of the first 8 elements in the array corresponds to a service id
    // and holds a bitmask of the sources currently masking that service.
    int serviceMaskMatrix[] = new int[13];
    Dispatch.Technology mTech;
    DispatchCommandsInterface mDcm;

    ServiceMaskTracker(DispatchCommandsInterface dcm, Dispatch.Technology tech) {
        mDcm = dcm;
        mDcm.setServiceMaskTracker(this);
        mTech = tech;
    }

    /**
     * For each bit i set in serviceBitmask, sets or clears source bit 1 << sourceServiceId in
     * serviceMaskMatrix[i]. Example: bitmask 0b101, source 2, mask true gives indexes 0 and 2 bit
     * 4; if index 0 had no bits, maskService(1, true) is sent, while an index already masked by
     * another source sends nothing. Unmasking a source that never masked changes nothing and sends
     * nothing.
     */
    void maskServices (int serviceBitmask, boolean mask, int sourceServiceId) {
        boolean wasMasked;

        int master = 1 << sourceServiceId;
        for (int i = 0; i < ServiceMask.NUM_SERVICES; i++) {
            int serviceId = 1 << i;
            if ((serviceBitmask & serviceId) > 0) {
                wasMasked = serviceMaskMatrix[i] > 0 ? true : false;

                if (mask) {
                    serviceMaskMatrix[i] |= master;
                } else {
                    serviceMaskMatrix[i] &= ~master;
                }

                // notify modem if state changed
                boolean nowMasked = serviceMaskMatrix[i] > 0 ? true : false;
                if (wasMasked != nowMasked) {
                    // effectively unmask or mask service id @a serviceId
                    mDcm.maskService(serviceId, nowMasked);
                }
            }
        }
    }

    /**
     * Takes one ServiceMask constant, maps it to its matrix index, and reports whether any source
     * masks it; any value other than the listed constants throws IllegalArgumentException.
     */
    public boolean isMasked(int service) {

        // map the service bit to its index in serviceMaskMatrix
        int serviceId;
        switch (service) {

        case ServiceMask.INCOMING_CALL_ALERT:
            serviceId = ServiceMask._INDEX_INCOMING_CALL_ALERT;
            break;

        case ServiceMask.OUTGOING_CALL_ALERT:
            serviceId = ServiceMask._INDEX_OUTGOING_CALL_ALERT;
            break;

        case ServiceMask.INCOMING_PRIVATE_CALL:
            serviceId = ServiceMask._INDEX_INCOMING_PRIVATE_CALL;
            break;

        case ServiceMask.OUTGOING_PRIVATE_CALL:
            serviceId = ServiceMask._INDEX_OUTGOING_PRIVATE_CALL;
            break;

        case ServiceMask.INCOMING_GROUP_CALL:
            serviceId = ServiceMask._INDEX_INCOMING_GROUP_CALL;
            break;

        case ServiceMask.OUTGOING_GROUP_CALL:
            serviceId = ServiceMask._INDEX_OUTGOING_GROUP_CALL;
            break;

        case ServiceMask.INCOMING_CROWD_CALL:
            serviceId = ServiceMask._INDEX_INCOMING_CROWD_CALL;
            if (serviceMaskMatrix[serviceId] > 0) {
                // The masked crowd-call log is skipped while Omicron is in
                // CC_OMICRON_START_CALL_REQ_STATE.
                if (OmicronStates.getOmicronCurrentState() != OmicronStates.CC_OMICRON_START_CALL_REQ_STATE) {
                    OLog.i(TAG, "isMasked: Incoming crowd call service masked with "
                            + serviceMaskMatrix[serviceId]);
                }
            }
            break;

        case ServiceMask.OUTGOING_CROWD_CALL:
            serviceId = ServiceMask._INDEX_OUTGOING_CROWD_CALL;
            break;

        default: throw new IllegalArgumentException("invalid service: " + service);

        }

        return (serviceMaskMatrix[serviceId] > 0 ? true : false);
    }

    /**
     * True only when source bit 0x40, which is source id 6 as shifted in maskServices, masks all
     * three incoming call services: private, group and crowd.
     */
    public boolean isVoiceStreamInUseByNdm() {
        return ( ((serviceMaskMatrix[ServiceMask._INDEX_INCOMING_PRIVATE_CALL] & 0x40) != 0)
              && ((serviceMaskMatrix[ServiceMask._INDEX_INCOMING_GROUP_CALL] & 0x40) != 0)
              && ((serviceMaskMatrix[ServiceMask._INDEX_INCOMING_CROWD_CALL] & 0x40) != 0) );
    }
}
