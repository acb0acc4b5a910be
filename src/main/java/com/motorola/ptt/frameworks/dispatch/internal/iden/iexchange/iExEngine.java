/*
 * Acts as a loopback UDP hub between local client apps and a radio-side peer for the iExchange
 * exchange. Incoming datagrams go through parsePacket, which picks a packet type by sender port,
 * then through handlePacket, which turns them into state-machine events. The state machine calls
 * back into the handle and process methods here. Those methods update the routing and
 * priority-subscription registries, queue outgoing messages, and answer clients through sendUDP.
 * The two transmit queues and the call type are static, so they are shared by whichever instance
 * was built last, while registries, counters and the socket belong to the singleton made by init.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Singleton engine that owns the socket, both registries and the message-ID counters; it must be
 * built through init before getInstance returns anything but null.
 */
public class iExEngine implements iExEngineConst {

	// static constant
	public static final String TAG = "MOT_iExEngine-Omega";
	/**
	 * Datagrams whose source port equals this value are parsed as client packets in parsePacket.
	 */
	public static final int IEX_CLIENT_UDP_PORT = 58965;
	public static final int IEX_DSP_UDP_PORT = 58967;

	/**
	 * Static and reassigned by every constructor run, so all code shares the queues of the most
	 * recently built engine.
	 */
	public static iExEngineTxQueue mPriTxQueue;
	public static iExEngineTxQueue mDataTxQueue;

	/**
	 * Set only by init, and only on its first call.
	 */
	public static iExEngine mInstance = null;

	/**
	 * Set to true after every simple data message is queued successfully.
	 */
	public static boolean mShouldSendPTX = true;
	/**
	 * A value of 1 makes both data-send handlers refuse new messages with IX_UNABLE_SEND;
	 * iExEngineClearAllTxQueue puts it back to 0.
	 */
	public static short mCallType = 0;

	/**
	 * Apps subscribed to priority data, keyed by app ID; a subscription is only granted to an app
	 * already present in mRoutingReg with a matching token.
	 */
	public iExEngineSubReg mPriSubReg;
	/**
	 * App ID to registered address, port and token; every send-side check and every response
	 * routed by app ID looks up this map.
	 */
	public iExEngineRoutingReg mRoutingReg;
	public iExEngineStateMachine mStateMachine;

	/**
	 * Bound to an ephemeral port whose number is broadcast to clients, and used for all outbound
	 * datagrams.
	 */
	public DatagramSocket mSocket;
	public InetAddress mIEAddr;

	// private variable
	private short mPriMsgIDCount = 0;
	/**
	 * Message-ID counters are short but enter queue items cast to byte, so only the low 8 bits are
	 * used: a count of 256 becomes ID 0 and 300 becomes 44.
	 */
	private short mDataMsgIDCount = 0;

	// bind to context
	public Context mContext;

	/**
	 * constructor
	 */
	public iExEngine(Context ctx) {
		// When the socket cannot be created, the constructor returns early, leaving the
		// registries, queues and state machine null and sending no broadcast; init still keeps the
		// half-built object.
		iExEngineMain.writeLog("Entering iExEngine()");
		mContext = ctx;

		// create socket
		try {
			mSocket = new DatagramSocket();
		} catch (SocketException e) {
			OLog.e(TAG, "can't create iexchange socket");
			e.printStackTrace();
		}
		if (mSocket == null) {
			OLog.e(TAG, "fatal error, has to exit);");
			return;
		}
		iExEngineMain.writeLog("Socket created");

		// create the address
		try {
			mIEAddr = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {

		}

		// allocate memory
		mStateMachine = new iExEngineStateMachine(this);
		mRoutingReg = new iExEngineRoutingReg();
		mPriSubReg = new iExEngineSubReg();
		mPriTxQueue = new iExEngineTxQueue(IX_MAX_PRI_Q_SIZE);
		mDataTxQueue = new iExEngineTxQueue(IX_MAX_DATA_Q_SIZE);

		// The sticky broadcast publishes the socket's local port so clients that start later can
		// still learn where to send.
		Intent intent = new Intent("com.motorola.ptt.ptx.ACTION_PTX_IEX_READY_IND");
		intent.putExtra("port", mSocket.getLocalPort());
		OLog.d("iExEngine", "ready at port :" + mSocket.getLocalPort());
		ctx.sendStickyBroadcast(intent);

		iExEngineMain.writeLog("Leaving iExEngine()");
	}

	/**
	 * Builds the engine only on the first call; later calls ignore the given context and keep the
	 * existing instance.
	 */
	public static void init(Context ctx) {
		iExEngineMain.writeLog("iExEngine init");
		if (mInstance == null) {
			mInstance = new iExEngine(ctx);
		}
	}

	public static iExEngine getInstance() {
		iExEngineMain.writeLog("iExEngine getInstance");
		return mInstance;
	}

	public DatagramSocket getSocket() {
		iExEngineMain.writeLog("iExEngine getSocket");
		return mSocket;
	}

	/**
	 * Returns false when data is null or the send throws IOException, and true once the datagram
	 * has been handed to the socket.
	 */
	public boolean sendUDP(byte[] data, InetAddress addr, int port) {
		iExEngineMain.writeLog("iExEngine sendUDP in");
		if (data == null) {
			return false;
		}
		try {
			DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
			mSocket.send(packet);
		} catch (IOException e) {
			OLog.e(TAG, "fail to send to BP");
			return false;
		}

		iExEngineMain.writeLog("iExEngine sendUDP out");
		return true;
	}

	/**
	 * Chooses the packet class from the sender's port: the client port gives a client packet, the
	 * current iExRR socket's local port gives an RR packet, and any other port gives an IE packet.
	 * Any exception raised while building the packet, including during the iExRR lookup, is logged
	 * and turns into a null result.
	 */
	public iExPacket parsePacket(DatagramPacket packet) {
		iExEngineMain.writeLog("iExEngine parsePacket in");
		iExPacket pkt = null;

		if (packet == null) {
			/*
			 * just return null, simplist way to handle this
			 */
			return pkt;
		}

		// pick the packet type by the sender port
		int port = packet.getPort();
		InetAddress sender = packet.getAddress();

		// getData returns the packet's whole backing buffer, not trimmed to getLength, so the
		// packet constructors receive the full buffer.
		byte[] data = packet.getData();

		try {
			if (port == IEX_CLIENT_UDP_PORT) {
				pkt = new iExEngineClientPacket(data, sender, port);
			} else if (port == iExRR.getInstance().mSocket.getLocalPort()) {
				pkt = new iExRRPacket(data, sender, port);
			} else {
				pkt = new iExEngineIEPacket(data, sender, port);
			}
		} catch (Exception e) {
			// malformed packet, return null
			OLog.e(TAG, "invalid packet detected");
		}

		iExEngineMain.writeLog("iExEngine parsePacket out");
		return pkt;
	}

	/**
	 * Maps the client network message type to an internal state-machine event. Unknown types still
	 * reach the state machine, as a SRC_NULL event with code 0.
	 */
	private void handleClient(iExEngineClientPacket pkt) {
		iExEngineMain.writeLog("iExEngine handleClient in");
		iExEngineEvent event;

		switch (pkt.mNMT) {
		case IX_REGISTER_REQ:
			iExEngineMain.writeLog("iExEngine handleClient IX_REGISTER_REQ");
			event = new iExEngineEvent(iExEngineStateMachine.SRC_INT, iExEngineStateMachine.INT_REGISTER);
			break;
		case IX_PRIORITY_DATA_REQ:
			iExEngineMain.writeLog("iExEngine handleClient IX_PRIORITY_DATA_REQ");
			event = new iExEngineEvent(iExEngineStateMachine.SRC_INT, iExEngineStateMachine.INT_PRIORITY_SEND);
			break;
		case IX_SIMPLE_DATA_REQ:
			iExEngineMain.writeLog("iExEngine handleClient IX_SIMPLE_DATA_REQ");
			event = new iExEngineEvent(iExEngineStateMachine.SRC_INT, iExEngineStateMachine.INT_DATA_SEND);
			break;
		case IX_PRIORITY_SUB_REQ:
			iExEngineMain.writeLog("iExEngine handleClient IX_PRIORITY_SUB_REQ");
			event = new iExEngineEvent(iExEngineStateMachine.SRC_INT, iExEngineStateMachine.INT_PRIORITY_SUB);
			break;
		default:
			iExEngineMain.writeLog("iExEngine handleClient default");
			event = new iExEngineEvent(iExEngineStateMachine.SRC_NULL, (byte) 0);
			break;
		}
		mStateMachine.iExchangeStateTrasition(event, pkt);
		iExEngineMain.writeLog("iExEngine handleClient out");
	}

	/**
	 * Maps RR opcodes to numeric RR event codes 1, 2, 3, 4 and 6, which the state machine
	 * interprets. Any other opcode becomes a SRC_NULL event.
	 */
	private void handleRR(iExRRPacket pkt) {
		iExEngineMain.writeLog("iExEngine handleRR");
		iExEngineEvent event;

		switch (pkt.mOpcode) {
		case IX_RX_PRIORITY_DATA_IND:
			event = new iExEngineEvent(iExEngineStateMachine.SRC_RR, (byte) 1);
			break;
		case IX_RX_DATA_IND:
			event = new iExEngineEvent(iExEngineStateMachine.SRC_RR, (byte) 2);
			break;
		case IX_TX_PRIORITY_DATA_IND:
			event = new iExEngineEvent(iExEngineStateMachine.SRC_RR, (byte) 3);
			break;
		case IX_TX_DATA_IND:
			event = new iExEngineEvent(iExEngineStateMachine.SRC_RR, (byte) 4);
			break;
		case IX_DEKEY_IND:
			event = new iExEngineEvent(iExEngineStateMachine.SRC_RR, (byte) 6);
			break;
		default:
			event = new iExEngineEvent(iExEngineStateMachine.SRC_NULL, (byte) 0);
			break;
		}
		mStateMachine.iExchangeStateTrasition(event, pkt);
	}

	/**
	 * handle IE packet
	 */
	private void handleIE(iExEnginePacket pkt) {
		// IE packets are logged only and create no state-machine event.
		iExEngineMain.writeLog("iExEngine handleIE");
	}

	/**
	 * pass the packet to the appropriate module
	 */
	public void handlePacket(iExPacket pkt) {
		// Dispatches on the packet's runtime type; a null packet matches no instanceof test and is
		// silently dropped.
		iExEngineMain.writeLog("iExEngine handlePacket in");
		if (pkt instanceof iExEngineClientPacket) {
			handleClient((iExEngineClientPacket) pkt);
		} else if (pkt instanceof iExRRPacket) {
			handleRR((iExRRPacket) pkt);
		} else if (pkt instanceof iExEngineIEPacket) {
			handleIE((iExEngineIEPacket) pkt);
		}
		iExEngineMain.writeLog("iExEngine handlePacket out");
	}

	/**
	 * handling the register/deregister
	 */
	public void handleRegisterReq(iExEngineEvent event, iExEnginePacket pkt) {
		// The token check is only meaningful for an app already in the routing registry, where it
		// compares the stored token with the request's token. For a new app, an Item is built from
		// the packet before the switch, but only a register request ever inserts it.
		iExEngineRoutingReg.Item reg;
		byte status;

		iExEngineMain.writeLog("iExEngine handleRegisterReq in");
		boolean newapp = !mRoutingReg.exist(pkt.getAppID());
		boolean token_check = false;
		if (!newapp) {
			reg = (iExEngineRoutingReg.Item) mRoutingReg.get(pkt.mAppID);
			if (reg != null) {
				token_check = (reg.getToken() == pkt.getToken());
			}
		} else {
			reg = mRoutingReg.new Item(pkt);
		}

		// handle each kind of registration
		switch (pkt.mRegType) {
		case IX_REG_REQ:
			iExEngineMain.writeLog("iExEngine handleRegisterReq IX_REG_REQ");

			if (newapp) {
				iExEngineMain.writeLog("iExEngine handleRegisterReq newapp");

				// insert returning false means the registry has no room, which is reported as
				// IX_REGISTRY_FULL rather than as an error.
				if (mRoutingReg.insert(pkt.getAppID(), reg)) {
					iExEngineMain.writeLog("iExEngine handleRegisterReq IX_SUCCESS");
					status = IX_SUCCESS;
				} else {
					iExEngineMain.writeLog("iExEngine handleRegisterReq IX_REGISTRY_FULL");
					status = IX_REGISTRY_FULL;
				}
			} else {
				iExEngineMain.writeLog("iExEngine handleRegisterReq not newapp");

				// Re-registering with the same token refreshes the stored entry from the packet;
				// with a different token the existing registration is left unchanged.
				if (token_check) {
					reg.update(pkt);
					iExEngineMain.writeLog("iExEngine handleRegisterReq IX_SUCCESS");
					status = IX_SUCCESS;
				} else {
					iExEngineMain.writeLog("iExEngine handleRegisterReq IX_TOKEN_MISMATCH");
					status = IX_TOKEN_MISMATCH;
				}
			}
			break;

		case IX_DE_REG:
			iExEngineMain.writeLog("iExEngine handleRegisterReq IX_DE_REQ");

			if (newapp) {
				status = IX_APP_NOT_REGISTERED;
			} else {
				if (token_check) {
					mRoutingReg.remove(pkt.getAppID());
					status = IX_SUCCESS;
				} else {
					status = IX_TOKEN_MISMATCH;
				}
			}
			break;

		case IX_DE_REG_ALL:
			iExEngineMain.writeLog("iExEngine handleRegisterReq IX_DE_REQ_ALL");

			if (newapp) {
				status = IX_APP_NOT_REGISTERED;
			} else {
				if (token_check) {
					// Any registered app presenting its own token empties the whole routing
					// registry, not only its own entry; the priority subscription registry is not
					// touched here.
					mRoutingReg.removeall();
					status = IX_SUCCESS;
				} else {
					status = IX_TOKEN_MISMATCH;
				}
			}
			break;

		default:
			iExEngineMain.writeLog("iExEngine handleRegisterReq IX_NOT_SUPPORTED");
			status = IX_NOT_SUPPORTED;
			break;
		}

		// send response
		byte[] data = iExEngineClientPacket.mkRegisterRsp(status);
		if (data != null) {
			sendUDP(data, pkt.getAddr(), pkt.getPort());
		}

		iExEngineMain.writeLog("iExEngine handleRegisterReq out");
	}

	/**
	 * handling the priority subscription
	 */

	public void handlePrioritySubReq(iExEngineEvent event, iExEnginePacket pkt) {
		iExEngineRoutingReg.Item rreg;
		iExEngineSubReg.Item sreg;
		// Starts as IX_NOT_SUPPORT_PRI, and that status is still what gets sent when an app that
		// is already subscribed sends anything other than an unsubscribe.
		byte status = IX_NOT_SUPPORT_PRI;

		iExEngineMain.writeLog("iExEngine handlePrioritySubReq in");
		boolean new_routing_app = !mRoutingReg.exist(pkt.getAppID());
		boolean token_check = false;
		boolean new_sub_app;

		// the subcription will be successful only
		// if the registration has been sucessfully done
		// and token match

		if (new_routing_app) {
			iExEngineMain.writeLog("iExEngine handlePrioritySubReq new_routing_app");

			iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_APP_NOT_REGISTERED_PRI");
			status = IX_APP_NOT_REGISTERED_PRI;
		} else {
			rreg = (iExEngineRoutingReg.Item) mRoutingReg.get(pkt.mAppID);
			if (rreg != null) {
				token_check = (rreg.getToken() == pkt.getToken());
			}

			// Checked separately from the routing registry: an app can be registered for routing
			// without being subscribed to priority data.
			new_sub_app = !mPriSubReg.exist(pkt.getAppID());

			if (!new_sub_app) {
				iExEngineMain.writeLog("iExEngine handlePrioritySubReq !new_sub_app");

				if (pkt.mSubType == IX_UNSUBSCRIBE) {
					iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_UNSUBSCRIBE");

					if (token_check) {
						mPriSubReg.remove(pkt.getAppID());
						iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_SUCCESS_PRI");
						status = IX_SUCCESS_PRI;
					} else {
						iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_TOKEN_MISMATCH_PRI");
						status = IX_TOKEN_MISMATCH_PRI;
					}
				}
			} else {
				iExEngineMain.writeLog("iExEngine handlePrioritySubReq new_sub_app");

				if (pkt.mSubType == IX_UNSUBSCRIBE) {
					iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_UNSUBSCRIBE");

					iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_APP_NOT_REGISTERED_PRI");
					status = IX_APP_NOT_REGISTERED_PRI;
				} else {
					iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_SUBSCRIBE");

					if (token_check) {
						iExEngineMain.writeLog("iExEngine handlePrioritySubReq token_check");

						sreg = mPriSubReg.new Item(pkt);
						if (mPriSubReg.insert(pkt.getAppID(), sreg)) {
							iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_SUCCESS_PRI");
							status = IX_SUCCESS_PRI;
						} else {
							iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_REGISTRY_FULL_PRI");
							status = IX_REGISTRY_FULL_PRI;
						}
					} else {
						iExEngineMain.writeLog("iExEngine handlePrioritySubReq IX_TOKEN_MISMATCH_PRI");
						status = IX_TOKEN_MISMATCH_PRI;
					}
				}
			}
		}

		// send out response
		byte[] data = iExEngineClientPacket.mkPriSubRsp(status);
		if (data != null) {
			sendUDP(data, pkt.getAddr(), pkt.getPort());
		}

		iExEngineMain.writeLog("iExEngine handlePrioritySubReq out");
	}

	/**
	 * handling priority data related event
	 */
	public void handlePriorityDataSendReq(iExEngineEvent event, iExEnginePacket pkt) {
		// When the sender does not match its registration, IX_MISMATCH_ID replaces any length
		// error found earlier, so only one error code is ever reported.
		byte error = IX_GEN_NO_ERROR;

		iExEngineMain.writeLog("iExEngine handlePriorityDataSendReq");
		if ((pkt.getDiscoverLen() < 0) || (pkt.getDiscoverLen() > IX_MAX_PRI_MESSAGE_LENGTH)) {
			error = IX_INVALID_LENGTH;
		}

		// the sender must match the registered client
		iExEngineRoutingReg.Item rreg = (iExEngineRoutingReg.Item) mRoutingReg.get(pkt.getAppID());
		// Besides an existing registration, the datagram's address and port must equal the
		// registered ones; a correct app ID sent from another port is rejected.
		if ((rreg == null) || (!rreg.getAddr().equals(pkt.getAddr())) || (rreg.getPort() != pkt.getPort())) {
			error = IX_MISMATCH_ID;
		} else if (error == IX_GEN_NO_ERROR) {
			if (mCallType == 1) {
				error = IX_UNABLE_SEND;
			} else {
				// append the end-of-data marker
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				buffer.write(pkt.mDiscover, 0, pkt.mDiscoverLen);
				buffer.write(iExPacket.short2bytes(IX_END_DATA), 0, 2);
				byte[] newdata = buffer.toByteArray();

				iExEngineTxQueue.Item priority_message = mPriTxQueue.new Item((byte) 1,
						(byte) mPriMsgIDCount, (byte) 0, pkt.mTxCount, (short) (pkt.mDiscoverLen + 2),
						pkt.mAppID, newdata, pkt.mFingerPrint);
				if (mPriTxQueue.insert(priority_message) == false) {
					error = IX_QUEUE_FULL;
				} else {
					// The ID counter advances only after a successful insert, so a rejected
					// message does not use up an ID.
					mPriMsgIDCount++;
				}
			}
		}

		// Only failures are answered right away. A queued message is answered later, when the
		// transmit indication reaches handleIndication.
		if (error != IX_GEN_NO_ERROR) {
			// send out response
			byte[] data = iExEngineClientPacket.mkPriDataRsp(error, (byte) 0, pkt.mFingerPrint);
			if (data != null) {
				sendUDP(data, pkt.getAddr(), pkt.getPort());
			}
		}
	}

	/**
	 * handle SimpleDataReq
	 * 
	 * @param event
	 * @param pkt
	 */

	public void handleSimpleDataSendReq(iExEngineEvent event, iExEnginePacket pkt) {
		// Works like the priority path but without an end marker: the payload is queued as
		// received, and the call-type byte depends on which event triggered the call.
		byte error = IX_GEN_NO_ERROR;

		iExEngineMain.writeLog("enter handleSimpleDataSendReq");
		if ((pkt.getDataLen() < 0) || (pkt.getDataLen() > IX_MAX_DATA_MESSAGE_LENGTH)) {
			iExEngineMain.writeLog("IX_INVALID_LENGTH");
			error = IX_INVALID_LENGTH;
		}

		// the sender must match the registered client
		iExEngineRoutingReg.Item rreg = (iExEngineRoutingReg.Item) mRoutingReg.get(pkt.getAppID());
		if ((rreg == null) || (!rreg.getAddr().equals(pkt.getAddr())) || (rreg.getPort() != pkt.getPort())) {
			iExEngineMain.writeLog("IX_MISMATCH_ID");
			error = IX_MISMATCH_ID;
		} else if (error == IX_GEN_NO_ERROR) {
			if (mCallType == 1) {
				iExEngineMain.writeLog("IX_UNABLE_SEND");
				error = IX_UNABLE_SEND;
			} else {
				byte calltype;
				// The data-only event marks the item with IX_SD_DATA_ONLY; every other event
				// queues it with call type 0.
				if (event.getEvent() == iExEngineStateMachine.IEXCHANGE_EVNT_SIMPLE_DATA_ONLY_REQ) {
					calltype = IX_SD_DATA_ONLY;
				} else {
					calltype = 0;
				}
				iExEngineTxQueue.Item data_message = mDataTxQueue.new Item((byte) 1, (byte) mDataMsgIDCount,
						calltype, pkt.mTxCount, pkt.mDataLen, pkt.mAppID, pkt.mData,
						pkt.mFingerPrint);
				if (mDataTxQueue.insert(data_message) == false) {
					iExEngineMain.writeLog("IX_QUEUE_FULL");
					error = IX_QUEUE_FULL;
				} else {
					mDataMsgIDCount++;
					iExEngineMain.writeLog("mDataMsgIDCount++", mDataMsgIDCount);
				}
			}
		}
		if (error != IX_GEN_NO_ERROR) {
			iExEngineMain.writeLog("error!= IX_GEN_NO_ERROR");
			// send out response
			byte[] data = iExEngineClientPacket.mkSimpleDataRsp(error, (byte) 0, pkt.mFingerPrint);
			if (data != null) {
				iExEngineMain.writeLog("sendUDP simple data response");
				sendUDP(data, pkt.getAddr(), pkt.getPort());
			} else {
				iExEngineMain.writeLog("data is null at sendUDP simple data response");
			}
		} else {
			// The flag is only ever set to true here, after a successful queue insert; error paths
			// leave it unchanged.
			mShouldSendPTX = true;
			iExEngineMain.writeLog("error == IX_GEN_NO_ERROR");
		}
	}

	/**
	 * handle Data Indication
	 */
	public void handleIndication(iExEngineEvent event, iExRRPacket pkt) {
		// init arugments
		short appID = pkt.mAppId;
		// Reads the radio-side result of an earlier transmission and turns it into a client
		// response, or into a flush of both queues.
		byte status = pkt.mStatus;
		byte mCallType = pkt.mCallType;
		byte tx_count = pkt.mTxCount;
		byte finger_print = pkt.mFingerPrint;
		iExEngineMain.writeLog("iExEngine handleIndication");

		// Responses are only sent for app IDs that are still registered; indications for unknown
		// apps are dropped without a reply.
		boolean newapp = !mRoutingReg.exist(appID);

		switch (event.getEvent()) {
		case iExEngineStateMachine.IEXCHANGE_EVNT_TX_DATA_RES:
			iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_TX_DATA_RES");

			switch (status) {
			case IX_NO_ERROR:
				iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_TX_DATA_RES IX_NO_ERROR");

				if (!newapp) {
					iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_TX_DATA_RES IX_NO_ERROR newapp!=true");

					// send the response to BP client
					sendResp(IX_SIMPLE_DATA_RES, appID, IX_GEN_NO_ERROR, tx_count, finger_print);
				}
				break;
			case IX_TX_ERROR_CLEAR_QUEUE:
				iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_TX_DATA_RES IX_TX_ERROR_CLEAR_QUEUE");

				// fail every queued message
				iExEngineClearAllTxQueue();
				break;
			case IX_TX_ERROR_CLEAR_TX:
				iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_TX_DATA_RES IX_TX_ERROR_CLEAR_TX");

				if (!newapp) {
					// After a clear-transmission error, a tx_count above 1 is still reported as
					// success and a count of 1 or less as IX_UNABLE_SEND; for example, 2 gives
					// IX_GEN_NO_ERROR and 1 gives IX_UNABLE_SEND.
					if (tx_count > 1) {
						sendResp(IX_SIMPLE_DATA_RES, appID, IX_GEN_NO_ERROR, tx_count, finger_print);
					} else {
						// iExchange failed
						sendResp(IX_SIMPLE_DATA_RES, appID, IX_UNABLE_SEND, tx_count, finger_print);
					}
				}
				break;
			default:
				break;
			}
			break;
		case iExEngineStateMachine.IEXCHANGE_EVNT_TX_PRIORITY_DATA_RES:
			iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_TX_PRIORITY_DATA_RES");
			switch (status) {
			case IX_NO_ERROR:
				if (!newapp) {
					// send the response to BP client
					sendResp(IX_PRIORITY_DATA_RES, appID, IX_GEN_NO_ERROR, tx_count, finger_print);
				}
				break;
			case IX_TX_ERROR_CLEAR_QUEUE:
				iExEngineClearAllTxQueue();
				break;
			case IX_TX_ERROR_CLEAR_TX:
				if (!newapp) {
					if (tx_count > 1) {
						sendResp(IX_PRIORITY_DATA_RES, appID, IX_GEN_NO_ERROR, tx_count, finger_print);
					} else {
						// iExchange failed
						sendResp(IX_PRIORITY_DATA_RES, appID, IX_UNABLE_SEND, tx_count, finger_print);
					}
				}
				break;
			default:
				break;
			}
			break;
		case iExEngineStateMachine.IEXCHANGE_EVNT_DEKEY_IND:
			iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_DEKEY_IND");
			iExEngineMain.writeLog("iExEngine handleIndication IEXCHANGE_EVNT_DEKEY_IND iExEngineClearAllTxQueue()");

			// A dekey indication flushes both queues, and every queued message of a registered app
			// is answered with IX_UNABLE_SEND.
			iExEngineClearAllTxQueue();
			break;
		default:
			break;
		}
	}

	/**
	 * send the response to client (as the client of iExchange, the client is
	 * App)
	 */
	public void sendResp(short type, short appid, byte status, byte tx_count, byte finger_print) {
		// Routes by app ID through the routing registry rather than by packet source. Nothing is
		// sent when the app is not registered or the type is neither priority nor simple data.
		iExEngineMain.writeLog("iExEngine sendResp");
		byte[] data = null;

		iExEngineRoutingReg.Item rreg = (iExEngineRoutingReg.Item) mRoutingReg.get(appid);
		switch (type) {
		case IX_PRIORITY_DATA_RES:
			data = iExEngineClientPacket.mkPriDataRsp(status, tx_count, finger_print);
			break;
		case IX_SIMPLE_DATA_RES:
			data = iExEngineClientPacket.mkSimpleDataRsp(status, tx_count, finger_print);
			break;
		default:
			break;
		}

		if ((data != null) && (rreg != null)) {
			sendUDP(data, rreg.getAddr(), rreg.getPort());
		}
	}

	// clear the registrations and the queues of data to be transmitted
	public void reset() {
		// Registrations are cleared before the queues, so the drain that follows finds no
		// registered apps and sends no failure responses.
		iExEngineMain.writeLog("iExEngine reset");

		iExEngineClearRegistration();
		iExEngineClearAllTxQueue();
	}

	/**
	 * Both registries are emptied, so every app must register again and then resubscribe before it
	 * is served.
	 */
	public void iExEngineClearRegistration() {
		iExEngineMain.writeLog("iExEngine iExEngineClearRegistration");

		mRoutingReg.removeall();
		mPriSubReg.removeall();
	}

	/**
	 * Drains the priority queue first and then the data queue. Each item of a still-registered app
	 * triggers an IX_UNABLE_SEND response with tx_count 0, echoing the item's fingerprint.
	 */
	public void iExEngineClearAllTxQueue() {
		iExEngineMain.writeLog("iExEngine iExEngineClearAllTxQueue");

		iExEngineTxQueue.Item thecache;

		iExEngineMain.writeLog("iExEngine iExEngineClearAllTxQueue");

		while (!mPriTxQueue.isEmpty()) {
			thecache = mPriTxQueue.remove();
			if (thecache != null) {
				short appID = thecache.mAppID;
				boolean newapp = !mRoutingReg.exist(appID);
				byte finger_print = thecache.mFingerPrint;
				// wake the remote client up
				if (!newapp) {
					sendResp(IX_PRIORITY_DATA_RES, appID, IX_UNABLE_SEND, (byte) 0, finger_print);
				}
			}
		}

		while (!mDataTxQueue.isEmpty()) {
			thecache = mDataTxQueue.remove();
			if (thecache != null) {
				short appID = thecache.mAppID;
				boolean newapp = !mRoutingReg.exist(appID);
				byte finger_print = thecache.mFingerPrint;
				// wake the remote client up
				if (!newapp) {
					sendResp(IX_SIMPLE_DATA_RES, appID, IX_UNABLE_SEND, (byte) 0, finger_print);
				}
			}
		}

		// The message-ID counters restart at 0 only after both queues are empty, so new IDs cannot
		// collide with items still waiting in a queue.
		mPriMsgIDCount = 0;
		mDataMsgIDCount = 0;
		mCallType = 0;
	}

	/**
	 * handle the Indication of Priority, not specific for application
	 */
	public void processPriorityDataIndication(iExEngineEvent event, iExRRPacket pkt) {
		// Forwards one priority indication to every valid subscriber that also has a routing
		// entry; subscribers without a routing entry are skipped.
		iExEngineNetworkHeader prepend_header = new iExEngineNetworkHeader();
		iExEngineMain.writeLog("iExEngine processPriorityDataIndication");

		byte[] data = pkt.mData;
		if (!mPriSubReg.isEmpty()) {
			prepend_header.setHeader(IX_PRIORITY_DATA_IND);

			// payload_len
			int length = data.length;
			// fillData writes the header over the first four bytes of the received payload array
			// in place. The array must therefore be at least four bytes long, and every subscriber
			// receives the same modified bytes.
			prepend_header.fillData(data);

			// scan for subscription tab
			Collection<Object> hs = mPriSubReg.mRegistry.values();
			Iterator<Object> itr = hs.iterator();

			// Values are iterated straight from the subscription map, so the order in which
			// subscribers are served follows the map's own iteration order.
			while (itr.hasNext()) {
				iExEngineSubReg.Item sreg = (iExEngineSubReg.Item) itr.next();
				if (sreg.mValid) {
					// look up the address of the subscriber
					iExEngineRoutingReg.Item rreg = (iExEngineRoutingReg.Item) mRoutingReg.get(sreg.mAppID);
					if (rreg != null) {
						sendUDP(data, rreg.getAddr(), rreg.getPort());
					}
				}
			}
		}
	}

	/**
	 * handle the data of exchange
	 */
	public void processExchangeDataIndication(iExEngineEvent event, iExRRPacket pkt) {
		// Sends the exchange data only to the app named in the indication, after writing the
		// data-indication header into the first four bytes of the payload.
		iExEngineNetworkHeader prepend_header = new iExEngineNetworkHeader();
		iExEngineMain.writeLog("iExEngine processExchangeDataIndication");
		byte data[] = pkt.mData;
		short appID = pkt.mAppId;
		iExEngineMain.writeLog("appID", appID);
		iExEngineMain.writeLog("data");
		iExEngineMain.writeLog(data);

		boolean newapp = !mRoutingReg.exist(appID);
		if (!newapp) {

			iExEngineMain.writeLog("!newapp");
			prepend_header.setHeader(IX_DATA_IND);
			prepend_header.fillData(data);
			// The registry lookup is repeated after the exist check, and the null test still
			// guards the send.
			iExEngineRoutingReg.Item rreg = (iExEngineRoutingReg.Item) mRoutingReg.get(pkt.mAppId);
			if (rreg != null) {
				sendUDP(data, rreg.getAddr(), rreg.getPort());
			}
			iExEngineMain.writeLog("sendUDP done");
		}
	}

	/**
	 * inner class of iExEngineNetworkHeader, very light-weight support
	 */
	public class iExEngineNetworkHeader {
		/**
		 * Header fields are laid out as version at byte 0, header length at byte 1 and the network
		 * message type as a short starting at byte 2.
		 */
		byte mVersion, mLength;
		short mNMT;

		/**
		 * Writes into the caller's array rather than a copy, so setHeader must run first or the
		 * zero defaults are written.
		 */
		public void fillData(byte[] data) {
			iExEngineMain.writeLog("iExEngine fillData");

			data[0] = mVersion;
			data[1] = mLength;
			iExPacket.copy_short(data, (short) 2, mNMT);
		}

		/**
		 * Fills only the fields; nothing is written to any buffer until fillData is called.
		 */
		public void setHeader(short nmt) {
			iExEngineMain.writeLog("iExEngine setHeader");
			mVersion = IX_NMT_VERSION_NUM;
			mLength = IX_NMT_HEADER_SIZE;
			mNMT = nmt;
		}
	}

	/**
	 * Reads the static call type, so it needs no instance and works before init.
	 */
	static public short getCallType() {
		iExEngineMain.writeLog("iExEngine getCallType");
		return mCallType;
	}
}
