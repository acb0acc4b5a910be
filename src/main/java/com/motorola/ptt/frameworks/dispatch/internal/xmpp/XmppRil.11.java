package com.motorola.ptt.frameworks.dispatch.internal.xmpp;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SharedLocation;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.AdminConfigUpdateIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallAlertPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CallEnd;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CapabilityIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContactDiscoveryResultPacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentStatusIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCallParticipantStatusGroup;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdCreatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdDeletedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.CrowdUpdatedIndicationIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.InCallHeartBeatIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ModifyPageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.MyInfoXmpp;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OmicronError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OneToOnePageIq;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.SharedLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCallAlertIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartCrowdCallIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartOneToOneIqResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.XMPPError;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;

public class XmppRil extends DispatchBaseCommands {
    /**
     * Error conditions are compared as strings against getCondition(), so these constants hold
     * each enum's toString() form.
     */
    private static final String XMPP_ERROR_UNDEFINED_CONDITION = XMPPError.Condition.undefined_condition
            .toString();

    private static final String XMPP_ERROR_FEATURE_NOT_IMPLEMENTED = XMPPError.Condition.feature_not_implemented
            .toString();

    private static final String XMPP_ERROR_INTERNAL_SERVER_ERROR = XMPPError.Condition.interna_server_error
            .toString();

    private static final String XMPP_ERROR_ITEM_NOT_FOUND = XMPPError.Condition.item_not_found
            .toString();

    private static final String XMPP_ERROR_SERVICE_UNAVAILABLE = XMPPError.Condition.service_unavailable
            .toString();

    /**
     * Zero means no call alert is in progress. Error handling reads this to choose between ending
     * the call alert and ending the dispatch call.
     */
    private int mCallAlertState;

    /* Routes incoming IQ and message packets to the matching handlers */
    class OmicronPacketListener implements PacketListener {
        public void processPacket(Packet packet) {
            if (packet instanceof IQ) {
                IQ iq = (IQ) packet;
                if (iq.getType() == IQ.Type.RESULT) {
                    if (iq instanceof StartCallAlertIqResult) {
                        StartCallAlertIqResult resultIq = (StartCallAlertIqResult) iq;
                        // The result's code string is parsed as an integer; a missing or
                        // non-numeric code throws before the alert-ended handler runs.
                        handleCallAlertEnded(Integer.parseInt(resultIq.code));
                    } else if (iq instanceof StartOneToOneIqResult) {
                        StartOneToOneIqResult resultIq = (StartOneToOneIqResult) iq;
                        handleStartOneToOneIqResult(resultIq);
                    } else if (iq instanceof StartCrowdCallIqResult) {
                        StartCrowdCallIqResult resultIq = (StartCrowdCallIqResult) iq;
                        handleStartCrowdCallIqResult(resultIq);
                    } else if (iq instanceof CapabilityIqResult) {
                        CapabilityIqResult resultIq = (CapabilityIqResult) iq;
                        handleCapIqResult(resultIq);
                    }
                } else if (iq.getType() == IQ.Type.SET) {
                    if (packet instanceof OneToOnePageIq) {
                        // The page handlers run while a wake lock is held; 6000L is the duration
                        // passed for it.
                        acquireWakeLock(4, 6000L);
                        OneToOnePageIq page = (OneToOnePageIq) packet;
                        handleOneToOnePageRequest(page);
                    } else if (packet instanceof CallAlertPageIq) {
                        CallAlertPageIq page = (CallAlertPageIq) packet;
                        handleCallAlertPage(page);
                    } else if (packet instanceof CrowdCallPageIq) {
                        // Crowd call pages take the same wake lock as one-to-one pages before they
                        // are handled.
                        acquireWakeLock(4, 6000L);
                        handleCrowdCallPageRequest((CrowdCallPageIq) packet);
                    } else if (packet instanceof ModifyPageIq) {
                        handleModifyPageIq((ModifyPageIq) packet);
                    } else if (packet instanceof AdminConfigUpdateIq) {
                        AdminConfigUpdateIq adminConfigUpdate = (AdminConfigUpdateIq) packet;
                        handleAdminConfigUpdate(adminConfigUpdate);
                    } else if (packet instanceof ContentPageIq) {
                        ContentPageIq page = (ContentPageIq) packet;
                        handleContentPage(page);
                    } else if (packet instanceof ContentStatusIq) {
                        ContentStatusIq page = (ContentStatusIq) packet;
                        handleContentStatusIq(page);
                    } else if (packet instanceof CrowdCreatedIndicationIq) {
                        handleCrowdCreatedIndication((CrowdCreatedIndicationIq) packet);
                    } else if (packet instanceof CrowdUpdatedIndicationIq) {
                        handleCrowdUpdatedIndication((CrowdUpdatedIndicationIq) packet);
                    } else if (packet instanceof CrowdDeletedIndicationIq) {
                        handleCrowdDeletedIndication((CrowdDeletedIndicationIq) packet);
                    }
                } else if (iq.getType() == IQ.Type.GET) {
                    if (packet instanceof InCallHeartBeatIq) {
                        handleInCallHeartBeat((InCallHeartBeatIq) packet);
                    }
                } else if (iq.getType() == IQ.Type.ERROR) {
                    XMPPError error = iq.getError();
                    String errorCondition = error.getCondition();

                    // Errors are dispatched only by exact sender address. A different sender, or a
                    // full address with a resource part, matches neither branch and is dropped
                    // silently.
                    if (iq.getFrom().equals("o1.dispatch.example")) {
                        // Error received from omicron.

                        // Determine if there an omicron extension indicating an
                        // application level error
                        if (errorCondition.equals(XMPP_ERROR_UNDEFINED_CONDITION)) {
                            // Only an undefined-condition error is read for the omicron-error
                            // extension in namespace "omic1". Any other condition is mapped to a
                            // local code in the branch below, so extension data on those errors is
                            // never read.
                            OmicronError ext = (OmicronError) error.getExtension("omicron-error", "omic1");
                            if (ext != null) {
                                String omicronErrorCode = ext.getCode();
                                String omicronErrorReason = ext.getReason();
                                String sid = ext.getSid();
                                // The extension code must parse as an integer; a null or
                                // non-numeric code throws NumberFormatException out of
                                // processPacket and skips the handler.
                                handleOmicronApplicationErrorMessage(Integer.parseInt(omicronErrorCode),
                                        omicronErrorReason, sid);
                            } else { // No omicron extension indicating an app
                                     // level error

                                if (mCallAlertState != 0) {
                                    handleCallAlertEnded(111);
                                } else {
                                    handleOmicronDispatchCallEnded(111, null);
                                }


                            }

                        } else {
                            // Defaults to 111 for any condition not matched below, the same code
                            // used when an undefined condition carries no extension.
                            int errorConditionCode = 111;

                            // Feature-not-implemented, internal-server-error and
                            // service-unavailable all map to 133, and item-not-found maps to 230.
                            if (errorCondition.equals(XMPP_ERROR_FEATURE_NOT_IMPLEMENTED)
                                    || errorCondition.equals(XMPP_ERROR_INTERNAL_SERVER_ERROR)
                                    || errorCondition.equals(XMPP_ERROR_SERVICE_UNAVAILABLE)) {
                                errorConditionCode = 133;
                            } else if (errorCondition.equals(XMPP_ERROR_ITEM_NOT_FOUND)) {
                                errorConditionCode = 230;
                            }

                            // As above, the call-alert state decides which flow receives the
                            // mapped code; a null sid is passed because a stanza-level error
                            // carries none.
                            if (mCallAlertState != 0) {
                                handleCallAlertEnded(errorConditionCode);
                            } else {
                                handleOmicronDispatchCallEnded(errorConditionCode, null);
                            }
                        }
                    } else if (iq.getFrom().equals("content.dispatch.example")) {
                        // Errors from the content service are not handled
                    }
                }
            } else if (packet instanceof com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) {
                com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message m = (com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Message) packet;

                // Only the first extension in namespace "omic1" is examined, and dispatch is on
                // its element name. The casts below assume the parser created the matching
                // extension class for each name; a mismatch throws ClassCastException.
                PacketExtension ext = m.getExtension("omic1");
                if (ext != null) {
                    String name = ext.getElementName();
                    if ("floor".equals(name)) {
                        FloorStatus floorStatus = (FloorStatus) ext;
                        handleOmicronFloorStatusMessage(floorStatus);
                    } else if ("end".equals(name)) {
                        CallEnd callEnd = (CallEnd) ext;
                        // The end code must be numeric. Unlike the IQ error path, this passes the
                        // sid from the message, so the handler can match the call it ends.
                        handleOmicronDispatchCallEnded(Integer.parseInt(callEnd.getCode()), callEnd.getSid());
                    } else if ("my-info".equals(name)) {
                        MyInfoXmpp myinfo = (MyInfoXmpp) ext;
                        handleMyInfoReceived(myinfo);
                    } else if ("cc-status-group2".equals(name)) {
                        handleOmicronParticipantStatusMessage((CrowdCallParticipantStatusGroup) ext);
                    } else if ("location".equals(name)) {
                        // The sender's name part of the from address identifies whose location
                        // this is.
                        notifySharedLocationReceived(new SharedLocation(
                                StringUtils.parseName(packet.getFrom()),
                                ((SharedLocationMessage) ext).getLatitude(),
                                ((SharedLocationMessage) ext).getLongitude()));
                    } else if ("contact-provider".equals(name)){
                        ContactDiscoveryResultPacketExtension result = (ContactDiscoveryResultPacketExtension) ext;
                        handleContactDiscoveryPacketExtension(result);

                    }
                } else {
                    // A message with no extensions at all is only logged as a legacy packet. One
                    // whose extensions are outside "omic1" is logged in full XML for diagnosis.
                    if (m.getExtensions().size() == 0) {
                        OLog.d("XmppRil", "legacy EW packets");
                    } else {
                        OLog.d("XmppRil", "unknown message: " + packet.toXML());
                    }
                }

            }
        }
    }

    /* Relay server data holder */
    private class RelayHostData {
        /**
         * Starts empty rather than null, so it can be read before any relay address is assigned.
         */
        String relayServerAddress = "";

        boolean relayServerFailed = false;
    }

}
