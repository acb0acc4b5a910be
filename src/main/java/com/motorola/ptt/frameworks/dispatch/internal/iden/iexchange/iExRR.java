/*
 * Carries iExchange data over a dispatch call. Outgoing priority and exchange messages are taken
 * from the engine's transmit queues, cut into segments sized by the vocoder and sent one at a time
 * to the DSP through iExchange. Each enable or data-sent confirm from the DSP restarts a watchdog
 * Timer and calls iExchangeCheckNextTxData, which sends the next segment, a repeat, a pad frame or
 * the closing dekey. A timer expiry goes through a Handler and aborts the session. Inbound
 * segments are rebuilt per message in row buffers. Results go to the engine as small loopback
 * datagrams.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.frameworks.audio.iExchange;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenCallTracker;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Radio side of iExchange: segments outgoing messages for the DSP and
 * reassembles inbound segments, reporting results to the engine over a
 * local datagram socket.
 */
public class iExRR implements iExEngineConst {
    public static final String TAG="MOT_iExEngine-Omega";
    
    // Logged consts
    static final byte IX_EXTRACTION_ERROR  = 5;
    /**
     * These are status values. IX_SEGMENT_ERROR and IX_MESSAGE_AVAIL_ERROR go out as the status
     * byte of transmit indications. IX_EXTRACTION_ERROR is only written to the log, for inbound
     * exchange segments that cannot be stored.
     */
    static final byte IX_SEGMENT_ERROR  = 7;
    static final byte IX_MESSAGE_AVAIL_ERROR    = 8;

    // RR variables
    static byte   mRRPriorityTxCount = 0;
    /**
     * Counts the passes made over the current exchange message; mRRPriorityTxCount does the same
     * for priority. Each is compared with the item's mTxCount to decide whether to repeat the
     * message. Each is also compared with its per-session maximum before another message is taken
     * from the engine queue. Both reset in iExchangeClearTxCounter.
     */
    static byte   mRRExchangeTxCount = 0;
    /**
     * Grows by one packet length for each segment sent. On call type 0, no new message is loaded
     * once it reaches mRRMaxTxPerSession. commonEOT releases the floor at once when it is above
     * that limit.
     */
    static short  mRRTransferCount   = 0;
    /**
     * Set by commonCallGrant from the interleave value. It picks the segment payload lengths
     * below, the copy loops in both segment senders, and whether inbound frames are parsed at all.
     * iExchangeClearAllBuffers and commonCallComplete put it back to VSELP.
     */
    static byte   mRRVocoderType     = IX_VSELP_TYPE;
    static short  mRRPriorityPacketLength = IX_IPRIORITY_DATA_LENGTH_VSELP;
    static short  mRRExchangePacketLength = IEXCHANGE_DATA_LENGTH_VSELP;
    /**
     * Counts zero-filled pad frames sent after the data. Capped by IX_MAX_PAD_COUNT, and reset by
     * iExchangeClearTxCounter and by re-creating either transmit item.
     */
    static byte   mRRSendPadCount    = 0;
    /**
     * True from iExchangeTxEnable until iExchangeTxDisable. Both segment senders abort the message
     * with IX_SEGMENT_ERROR when it is false. The pad sender just skips the send.
     */
    static boolean mRRTxActive        = false;
    /**
     * Set after an exchange frame is handled. Cleared when every receive row is free. The stop and
     * fail handlers only flush receive rows while it is set.
     */
    static boolean mRRRxActive        = false;
    /**
     * Holds the id of the last priority message delivered, so that a one-segment message repeating
     * that id is skipped. Ids are masked to two bits, so the initial 0xFF and the reset value -1
     * match no real id.
     */
    static short  mRRLastMessageId   = 0xFF;
    static short  mRRMaxTxPerSession = IX_MAX_TX_ALLOWED;
    static byte   mRRMaxPriTxPerSession = IX_MAX_PRI_TX_PER_SESSION;
    static byte   mRRMaxExchangeTxPerSession = IX_MAX_DATA_TX_PER_SESSION;
    /**
     * Set once a partial priority indication has gone out. After that, inbound priority segments
     * are only reported on the final one.
     */
    static boolean mRRRxPriorityMessageSent = false;
    static short  mRRTotalRecCount = 0;
    /**
     * Set when an exchange message of call type 1 finishes all its passes. It lets pad frames
     * start in iExchangeCheckNextTxData. It also keeps commonEOT from releasing the floor while it
     * stays set.
     */
    static boolean mRRExchangeSendPadBytes = false;

    /**
     * Each transmit item holds at most one message in flight, marked by mValid. A new message can
     * be loaded only after the item is replaced by the matching init method.
     */
    static iExchangeTxDataItem mRRPriorityTxData;
    static iExchangeTxDataItem mRRExchangeTxData;
    /**
     * Each receive array has one row per message being rebuilt. A row is matched by message id and
     * segment total, and is free while mValid is false.
     */
    static iExchangeRxDataItem mRRPriorityRxData[];
    static iExchangeRxDataItem mRRExchangeRxData[];

    // super globals variables
    static boolean mExchangeQueueDekey  = false;
    /**
     * mExchangeQueueDekey is set by commonEOT when data is still queued at release time. It defers
     * the floor release to iExchangeSendEOT, and lets exchange data and the session end go out.
     * mExchangeQueueActive is set when a message is loaded and cleared after one pad frame in
     * iExchangeCheckDispatchExchangeDatagram.
     */
    static boolean mExchangeQueueActive = false;

    // super globals
    private static iExchange mAudio;
    /**
     * The single instance, created by init and returned by getInstance.
     */
    private static iExRR mInstance;
    /**
     * Every indication datagram is sent to this loopback address.
     */
    private static InetAddress mAddr;

    Timer mRRReleaseFloorTimer;
    /**
     * A socket bound to an ephemeral port. It is used only to send indications to the engine's
     * socket.
     */
    public DatagramSocket mSocket;
    /**
     * Receives the watchdog timer's message and runs handleExchangeTimeout on the thread this
     * Handler was built on.
     */
    Handler mHandler;

    // Sends the packet off the calling thread
    private void sendPacket(final DatagramPacket packet)
    {
        // Each packet gets its own short-lived thread, so two indications sent in quick succession
        // may reach the engine in either order. An IOException from send drops that packet without
        // any log line.
        new Thread(new Runnable() {
            public void run() {
                try {
                    mSocket.send(packet);
                } catch (IOException e) {
                }
            }
        }).start();
    }

    /**
     * The constructor sets up the transmit items, the receive rows, the socket, the loopback
     * address, the timeout Handler and the iExchange link to the DSP, in that order.
     */
    public iExRR(Context ctx)
    {
    	iExEngineMain.writeLog("iExRR(Context ctx)");

    	// The transmit and receive structures are built first. That way every other method can
    	// dereference them even if the socket cannot be created.
    	iExchangeInitPriorityTxData();
    	iExchangeInitExchangeTxData();
    	iExchangeInitPriorityRxData();
    	iExchangeInitExchangeRxData();

        try {
            mSocket = new DatagramSocket();
        } catch (SocketException e) {
            OLog.e(TAG, "can't create iexchange RR socket");
            e.printStackTrace();
        }

        try {
            mAddr = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
        }

        // Without a socket, neither the Handler nor iExchange is created. mAudio then stays null,
        // so DSP sends do nothing, and timer tasks find no Handler to post to.
        if (mSocket==null) {
            OLog.e(TAG,"fatal error, have to exit");
        } else {
            // Set a handler to get messages back from timer
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handleExchangeTimeout();
                }
            };

            // Create the iExchange used to talk to the DSP
            iExEngineMain.writeLog("new iExchange starting");
            mAudio = new iExchange();
            iExEngineMain.writeLog("new iExchange finished");

            if (mAudio!=null) {
            	// Frames from the DSP feed the receive path. Sent confirms drive transmit pacing
            	// through iExchangeHandleDspConfirm.
            	mAudio.setiExchangeListener(new iExchange.iExchangeListener() {
            		public void onOBDataReceive(byte[] outBoundData) {
            			iExEngineMain.writeLog("onOBDataReceive(byte[] outBoundData)");
            			iExchangeHandleRxData(outBoundData);
            		}

            		public void onIBDataSentConfirm(int confirm) {
            			iExEngineMain.writeLog("onIBDataSentConfirm(int confirm)");
            			iExchangeHandleDspConfirm(confirm);
            		}
            	});
            }
            iExEngineMain.writeLog("new iExchange listener set");
        }
    }

    // The Tracker Instance
    private static IdenCallTracker mCT;

    /**
     * Stores the call tracker on every call, so a later init replaces the one used to release the
     * floor.
     */
    public static void init(Context context,IdenCallTracker ct)
    {
    	iExEngineMain.writeLog("iExRR init(Context context)");
    	// Keep the call tracker used to release the floor
    	mCT = ct;

    	// If we don't have the static accessor yet, then instantiate the class
        if (mInstance == null) {
            // Only the first call constructs the instance. Later calls leave the socket, timers
            // and DSP link as they are.
            mInstance = new iExRR(context);
        }
    }

    // Used to access this class.  Assumes that init has already been called
    public static iExRR getInstance() {
    	// Returns null until init has run.
    	iExEngineMain.writeLog("iExRR getInstance() ");
        return mInstance;
    }
    
    /**
     * Replaces the priority item with a fresh one: not valid, counters and offsets zero, new frame
     * and segment buffers. Any message in flight is dropped. The pad count is also reset, because
     * the same call marks the end of a message.
     */
    public void iExchangeInitPriorityTxData()
    {
    	iExEngineMain.writeLog("iExRR iExchangeInitPriorityTxData()");

    	mRRPriorityTxData = new iExchangeTxDataItem();

    	mRRSendPadCount = 0;
    }
    
    /**
     * Does the same as the priority init, for the exchange item.
     */
    public void iExchangeInitExchangeTxData()
    {
    	iExEngineMain.writeLog("iEXRR iExchangeInitExchangeTxData");

    	mRRExchangeTxData = new iExchangeTxDataItem();

        mRRSendPadCount = 0;
    }
    
    /**
     * Sends the enable opcode. The DSP's enable-succeeded confirm comes back through
     * onIBDataSentConfirm, and that is what sends the first segment.
     */
    public void sendiExchangeEnableToDSP()
    {
    	iExEngineMain.writeLog("iExRR sendiExchangeEnableToDSP()");
        if (mAudio==null) {
        	iExEngineMain.writeLog("mAudio null");
        }
        if (mAudio!=null) {
            mAudio.sendiExchangeData(iExchange.IEXCHANGE_IB_ENABLE);
        }
    }

    public void sendiExchangeDisableToDSP()
    {
        iExEngineMain.writeLog("iExRR sendiExchangeDisableToDSP()");
        if (mAudio!=null) {
            mAudio.sendiExchangeData(iExchange.IEXCHANGE_IB_DISABLE);
        }
    }

    /**
     * Asks the call tracker to release the floor. If no tracker was given, nothing happens. A
     * DispatchCallStateException is ignored, so the caller goes on as if the release worked.
     */
    public void sendDispatchEventEOT()
    {
        try {
            if (mCT!=null) {
                mCT.releaseFloor(true);
            }
        } catch (DispatchCallStateException e) {
        }
        iExEngineMain.writeLog("iExRR sendDispatchEventEOT()");
    }

    /**
     * Hands one frame to the DSP. When mAudio is null the frame is dropped and no confirm follows,
     * so only the watchdog timer ends the session.
     */
    public void sendiExchangeDataSendToDSP(byte[] data,byte type)
    {
    	iExEngineMain.writeLog("iExRR sendiExchangeDataSendToDSP");
    	iExEngineMain.writeLog(data);
        if (mAudio!=null) {
             mAudio.sendiExchangeData(data);
        }
    }

    /**
     * The watchdog. A new Timer, with its own thread, is created on enable and on every data or
     * enable confirm. The old one is cancelled first, so only the latest can fire.
     */
    Timer mRRExchangeTimer;
    /**
     * Sets the active flag before arming the watchdog and sending enable. The confirm that follows
     * can then pass the active checks in the segment senders.
     */
    public void iExchangeTxEnable()
    {
        mRRTxActive = true;
        iExEngineMain.writeLog("iExRR iExchangeTxEnable()");
        mRRExchangeTimer = new Timer("RR_IEXCHANGE_TIMER_Id");
        if (mRRExchangeTimer!=null) {
            // wait 4 seconds = 4000 milliseconds = 4000L
            mRRExchangeTimer.schedule(new TimerTask() {
                public void run() {
                    if (mHandler!=null) {
                        mHandler.sendMessage(mHandler.obtainMessage(0));
                    }
                }
            },RR_IEXCHANGE_TIMER_ELSS);
        }
        iExEngineMain.writeLog("mRRExchangeTimer.schedule()");

        sendiExchangeEnableToDSP();
    }

    /**
     * Acts only while transmit is active, so the disable opcode goes out once per enable.
     * Cancelling the Timer stops the watchdog, so no timeout abort follows a normal stop.
     */
    public void iExchangeTxDisable()
    {
        iExEngineMain.writeLog("iExRR iExchangeTxDisable()");

        if (mRRTxActive) {
            mRRTxActive = false;
            sendiExchangeDisableToDSP();
            try {
            	if (mRRExchangeTimer!=null) {
                    mRRExchangeTimer.cancel();
            	}
            } catch(Exception e) {
                iExEngineMain.writeLog("Incorrect Timer Cancel");
            }
            iExEngineMain.writeLog("mRRExchangeTimer.cancel()");
        }
    }
    
    /**
     * Releases the floor only when a dekey is pending, then clears the flag. Repeated calls send
     * at most one release per dekey.
     */
    public void iExchangeSendEOT()
    {
        iExEngineMain.writeLog("iExRR iExchangeSendEOT()");
    
        if (mExchangeQueueDekey) {
            sendDispatchEventEOT();
    	    mExchangeQueueDekey = false;
        }
    }
    
    /**
     * Resets both pass counters, the byte count and the pad count. The per-session limits then
     * start fresh.
     */
    public void iExchangeClearTxCounter()
    {
        iExEngineMain.writeLog("iExRR iExchangeClearTxCounter");
        mRRPriorityTxCount = 0;
        mRRExchangeTxCount = 0;
        mRRTransferCount = 0;
        mRRSendPadCount = 0;
    }
    
    /**
     * Byte 1 of the frame selects the action. A data confirm follows the same steps as
     * iExchangeHandleDspConfirm. A data packet goes to the receive path, and other values are
     * ignored. A frame shorter than two bytes throws ArrayIndexOutOfBoundsException.
     */
    public void iExchangeProcessDspData(byte[] data)
    {
    	iExEngineMain.writeLog("iExRR iExchangeProcessDspData");

    	switch (data[1]) {
    	case IEXCHANGE_DATA_CONFIRM:
    		// The old Timer is cancelled before a new one is made. Otherwise its thread would
    		// still fire and abort a session that is still receiving confirms.
    		try {
    			if (mRRExchangeTimer!=null) {
    				mRRExchangeTimer.cancel();
    			}
    		} catch (Exception e) {
    			iExEngineMain.writeLog("Incorrect Timer Cancel");
    		}
    		iExEngineMain.writeLog("mRRExchangeTimer.cancel()");
    		mRRExchangeTimer = new Timer("RR_IEXCHANGE_TIMER_Id");
    		if (mRRExchangeTimer!=null) {
    			// wait 4 seconds = 4000 milliseconds = 4000L
    			mRRExchangeTimer.schedule(new TimerTask() {
    				public void run() {
    					if (mHandler!=null) {
    						mHandler.sendMessage(mHandler.obtainMessage(0));
    					}
    				}
    			},RR_IEXCHANGE_TIMER_ELSS);
    		}
    		iExEngineMain.writeLog("mRRExchangeTimer.schedule()");
    		iExchangeCheckNextTxData();
    		break;
    	case IEXCHANGE_DATA_PACKET:
    		iExchangeHandleRxData(data);
    		break;
    	default: break;
    	}
    }
    
    /**
     * Returns true when either transmit item holds a loaded message. The engine queues themselves
     * are not examined, so messages still waiting there do not count.
     */
    public boolean iExchangeCheckTxQueue()
    {
    	iExEngineMain.writeLog("iExRR iExchangeCheckTxQueue");

    	if ((mRRPriorityTxData!=null) && (mRRExchangeTxData!=null)) {
    		if ((mRRPriorityTxData.mValid) || (mRRExchangeTxData.mValid)) {
    			iExEngineMain.writeLog("iExRR iExchangeCheckTxQueue true");
    			return true;
    		}
    		iExEngineMain.writeLog("iExRR iExchangeCheckTxQueue false");
    	}

        return false;
    }
    
    /**
     * Called after each DSP confirm to choose the next frame. Priority comes first while its pass
     * limit, or a nonzero call type, allows. Next comes exchange data, then pad frames. Last, once
     * the pads are exhausted and a dekey is pending or the call type is nonzero, the session is
     * closed and an IX_DEKEY_IND is sent.
     */
    public void iExchangeCheckNextTxData()
    {
    	iExEngineMain.writeLog("iExRR iExchangeCheckNextTxData");

	    if ((mRRPriorityTxData!=null) && (mRRExchangeTxData!=null)) {
		    if (mRRPriorityTxData.mValid &&
		        ((mRRPriorityTxCount < mRRMaxPriTxPerSession) ||
		         iExEngine.getCallType()!=0))
		    {
		        // With call type 0 and no dekey pending, transmit stops once three segments of the
		        // priority message have gone. The item stays loaded.
		        if (mRRPriorityTxData.mCurrentNum >= 3 &&
		        	(!mExchangeQueueDekey) &&
		        	(iExEngine.mCallType == 0))
		        {
		            iExchangeTxDisable();
		        } else if ((mRRPriorityTxData.mCurrentNum+1) > mRRPriorityTxData.mTotalSeg) {
		            mRRPriorityTxCount++;
		            // The message is repeated until the pass count reaches the item's mTxCount. A
		            // fresh stream is opened over the stored bytes so the first segment can be
		            // refilled from offset 0.
		            if (mRRPriorityTxCount < mRRPriorityTxData.mTxCount) {
		                mRRPriorityTxData.mCurrentNum = 0;
		                mRRPriorityTxData.mTxOffset   = 0;
		                mRRPriorityTxData.mBuffer = new ByteArrayInputStream(mRRPriorityTxData.mBufferData);

		                mRRPriorityTxData.fillNextSegment(mRRPriorityPacketLength);

		                iExchangeSendNextPriorityDatagram();
		            } else {
		                // After the last pass, the engine gets a success indication. The item is
		                // then reset, and the next priority message is loaded and sent at once.
		                iExchangeSendExchangeTxDataIndication(IX_TX_PRIORITY_DATA_IND,
		                                                      mRRPriorityTxData.mAppID,
		                                                      IX_NO_ERROR,
		                                                      mRRPriorityTxData.mFingerPrint,
		                                                      mRRPriorityTxData.mCallType);
		                iExchangeInitPriorityTxData();
						iExchangeCheckNextPriorityDatagram(true);
		            }
		        } else {
		            iExchangeSendNextPriorityDatagram();
				}
		    } else if (mRRExchangeTxData.mValid) {
		        iExchangeTxExchangeValidDatagram();
		    } else if (mRRSendPadCount < IX_MAX_PAD_COUNT) {
		        if (mRRSendPadCount > 0 || mRRExchangeSendPadBytes) {
		            iExchangeSendPadDatagram();
		        }
		    } else if (mRRTxActive && (mExchangeQueueDekey ||
		                               (iExEngine.mCallType!=0))) {
		        mRRExchangeSendPadBytes = false;
		        iExchangeClearTxCounter();
		        iExchangeTxDisable();
		        iExchangeSendEOT();
		        iExchangeInitPriorityTxData();
		        iExchangeInitExchangeTxData();
		        iExchangeSendExchangeTxDataIndication(IX_DEKEY_IND,
		                                              (short) 0,
		                                              IX_DEKEY_NORMAL,(byte) 0,(byte) 0);
		    }
	    }
    
    }
    
    /**
     * Loads the next priority message from iExEngine.mPriTxQueue into the empty priority item, and
     * sends its first segment when sendData is true. With sendData false (call grant, talking,
     * EOT), the message is only staged until transmit is enabled. When no priority message can be
     * loaded, the exchange path is tried instead.
     */
    public void iExchangeCheckNextPriorityDatagram(boolean sendData)
    {
    	iExEngineMain.writeLog("iExRR iExchangeCheckNextPriorityDatagram");

        if ((mRRPriorityTxData!=null) && (mRRExchangeTxData!=null)) {
	    	if (!mRRPriorityTxData.mValid) {
		        if (((mRRPriorityTxCount < mRRMaxPriTxPerSession) &&
		             (mRRTransferCount < mRRMaxTxPerSession)) ||
		            ((iExEngine.mCallType!=0))) {
		            // The queue is read only while both session limits hold, or when the call type
		            // is nonzero, which bypasses them.
		            iExEngineTxQueue.Item priority_message = null;
		            if (iExEngine.mPriTxQueue!=null) {
		                priority_message = iExEngine.mPriTxQueue.remove();
		            }
		            if (priority_message != null) {
		                mRRPriorityTxData.mMessageID = priority_message.mMessageID;
		                mRRPriorityTxData.mTxCount   = priority_message.mTxCount;
		                mRRPriorityTxData.mAppID     = priority_message.mAppID;
		                mRRPriorityTxData.mMessageLength = priority_message.mLength;
		                mRRPriorityTxData.mCallType      = priority_message.mCallType;
		                mRRPriorityTxData.mCurrentNum    = 0;
		                mRRPriorityTxData.mTxOffset      = 0;
		                mRRPriorityTxData.mFingerPrint   = priority_message.mFingerPrint;
		                // Counts segments by rounding up. For example, a 25-byte message with a
		                // packet length of 10 gives 25 / 10 = 2, remainder 5, so 3 segments.
		                mRRPriorityTxData.mTotalSeg      = (byte)(mRRPriorityTxData.mMessageLength/mRRPriorityPacketLength);
	
		                if ((mRRPriorityTxData.mMessageLength%mRRPriorityPacketLength) != 0) {
		                    mRRPriorityTxData.mTotalSeg++;
		                }
	
		                // The payload is copied into the item's own array. A repeat pass can then
		                // rewind a new stream over it.
		                if (priority_message.mData!=null) {
		                	mRRPriorityTxData.mBufferData = new byte[priority_message.mData.length];
		                	iExPacket.copy_bytes(mRRPriorityTxData.mBufferData,(short)0,priority_message.mData,(short)0,(short)priority_message.mData.length);
		                    mRRPriorityTxData.mBuffer = new ByteArrayInputStream(mRRPriorityTxData.mBufferData);
		                }
		                // An empty payload is only logged. The item stays invalid and nothing is
		                // sent.
		                if (mRRPriorityTxData.mBuffer != null) {
		                    if (mRRPriorityTxData.mBuffer.available() > 0) {
		                        mRRPriorityTxData.fillNextSegment(mRRPriorityPacketLength);
		                        mRRPriorityTxData.mValid = true;
		                        mExchangeQueueActive = true;
		                        if (sendData) {
			                        iExchangeSendNextPriorityDatagram();
		                        }
		                    } else {
		                        OLog.d(TAG, "Pay load empty");
		                    }
		                }
		            } else {
		                // No priority message is available. Transmit stops unless a dekey is
		                // pending or the call type is nonzero. Then any exchange message already
		                // loaded goes on, or a new one is loaded.
		                if ((!mExchangeQueueDekey) && ((iExEngine.mCallType==0))) {
		                    iExchangeTxDisable();
		                }
		                if (mRRExchangeTxData.mValid && mRRTxActive) {
		                    iExchangeTxExchangeValidDatagram();
		                } else {
		                    iExchangeCheckNextExchangeDatagram(sendData);
		                }
		            }
		        } else {
		            // Same fallback as above, taken when the priority or session limits block
		            // loading.
		            if ((!mExchangeQueueDekey) && (iExEngine.mCallType==0)) {
		                iExchangeTxDisable();
		            }
		            if (mRRExchangeTxData.mValid && mRRTxActive) {
		                iExchangeTxExchangeValidDatagram();
		            } else {
		                iExchangeCheckNextExchangeDatagram(sendData);
		            }
		        }
	    	}
        }
    }
    
    /**
     * Builds and sends one priority frame. Byte 0 holds the header, byte 1 the segment index, byte
     * 2 the segment total, and the payload starts at byte 3. Sending refills mAppData with the
     * next segment. When the vocoder is unknown or transmit is inactive, the message is reported
     * as IX_SEGMENT_ERROR and the session ends with an error dekey.
     */
    public void iExchangeSendNextPriorityDatagram()
    {
    	boolean send_packet = true;
        if (mRRPriorityTxData != null) {
            iExEngineMain.writeLog("iExRR iExchangeSendNextPriorityDatagram()");
            // Clears the 18 byte frame.
            for (int i=0;i<IX_MAX_IX_DATA_SIZE;i++) {
                mRRPriorityTxData.mData[i] = 0;
            }
    
            byte header = 0;
            // The header has the message id in its two low bits and PRIORITY, which is 0, in the
            // protocol-type field. encode_extension clears the top bit, which receivers require to
            // be zero.
            header = encode_priority_header(mRRPriorityTxData.mMessageID,(byte)0);
            mRRPriorityTxData.mData[0] = encode_extension(header);
            mRRPriorityTxData.mData[1] = mRRPriorityTxData.mCurrentNum;
            mRRPriorityTxData.mData[2] = mRRPriorityTxData.mTotalSeg;
            if (mRRVocoderType==IX_VSELP_TYPE) {
                for (int i=0;i<IX_IPRIORITY_DATA_LENGTH_VSELP;i++) {
                    mRRPriorityTxData.mData[i+3] = mRRPriorityTxData.mAppData[i];
                }
            } else if (mRRVocoderType==IX_AMBE_TYPE) {
                for (int i=0;i<IX_IPRIORITY_DATA_LENGTH_AMBE;i++) {
                    mRRPriorityTxData.mData[i+3] = mRRPriorityTxData.mAppData[i];
                }
            } else {
                iExchangeSendExchangeTxDataIndication(IX_TX_PRIORITY_DATA_IND,
                                                      mRRPriorityTxData.mAppID,
                                                      IX_SEGMENT_ERROR,
                                                      mRRPriorityTxData.mFingerPrint,
                                                      mRRPriorityTxData.mCallType);
                iExchangeTxDisable();
		        iExchangeSendEOT();
		        iExchangeClearAllBuffers();
		        iExchangeSendExchangeTxDataIndication(IX_DEKEY_IND,
		                                              mRRPriorityTxData.mAppID,
		                                              IX_DEKEY_ERROR,
		                                              mRRPriorityTxData.mFingerPrint,
		                                              mRRPriorityTxData.mCallType);
                send_packet = false;
            }
            if (!mRRTxActive) {
                iExchangeSendExchangeTxDataIndication(IX_TX_PRIORITY_DATA_IND,
                                                      mRRPriorityTxData.mAppID,
                                                      IX_SEGMENT_ERROR,
                                                      mRRPriorityTxData.mFingerPrint,
                                                      mRRPriorityTxData.mCallType);
                iExchangeTxDisable();
		        iExchangeSendEOT();
		        iExchangeClearAllBuffers();
		        iExchangeSendExchangeTxDataIndication(IX_DEKEY_IND,
		                                              mRRPriorityTxData.mAppID,
		                                              IX_DEKEY_ERROR,
		                                              mRRPriorityTxData.mFingerPrint,
		                                              mRRPriorityTxData.mCallType);
                send_packet = false;
                OLog.d(TAG,"error iexchange tx disable");
            }

            if (send_packet) {
    	        // Counts sends of segment 0. Only a fresh item resets this count, so on a repeat
    	        // pass segment 0 goes out once rather than twice.
    	        if (mRRPriorityTxData.mCurrentNum == 0) {
    		        mRRPriorityTxData.mFirstPacketTxCount++;
    	        }

    	        sendiExchangeDataSendToDSP(mRRPriorityTxData.mData,mRRVocoderType);
    	        // Each sent segment counts a full packet length toward the session limit, even
    	        // when the segment is the last, partial one.
    	        mRRTransferCount += mRRPriorityPacketLength;

    	        // the first segment goes out twice before moving on
    	        if ((mRRPriorityTxData.mCurrentNum != 0) || (mRRPriorityTxData.mFirstPacketTxCount >= 2)) {
    		        // Advancing example with a 25-byte message and a packet length of 10. After
    		        // segment 0, the offset is 10 and 25 >= 20, so a full segment is read. After
    		        // segment 1, the offset is 20 and 25 < 30, so the last 5 bytes are read. After
    		        // segment 2, the offset is 30, nothing is read, and mCurrentNum becomes 3.
    		        mRRPriorityTxData.mTxOffset += mRRPriorityPacketLength;
    		        if (mRRPriorityTxData.mTxOffset < mRRPriorityTxData.mMessageLength) {
    	                if (mRRPriorityTxData.mMessageLength >= (mRRPriorityTxData.mTxOffset + mRRPriorityPacketLength)) {
    	                    mRRPriorityTxData.fillNextSegment(mRRPriorityPacketLength);
    	                } else {
    		                mRRPriorityTxData.fillLastSegment(mRRPriorityTxData.mMessageLength - mRRPriorityTxData.mTxOffset);
                        }
    		        }
    		        mRRPriorityTxData.mCurrentNum++;
    	        }
            }
        }
    }
    
    /**
     * Loads the next exchange message from iExEngine.mDataTxQueue into the empty exchange item. It
     * is sent at once only when sendData is true and a dekey is pending or the call type is
     * nonzero. When nothing can be loaded and the call type is not 1, the dispatch path decides
     * between a pad frame and stopping.
     */
    public void iExchangeCheckNextExchangeDatagram(boolean sendData)
    {
        iExEngineMain.writeLog("iExRR iExchangeCheckNextExchangeDatagram");
        iExEngineMain.writeLog("mRRExchangeTxCount",mRRExchangeTxCount);
        iExEngineMain.writeLog("mRRMaxExchangeTxPerSession",mRRMaxExchangeTxPerSession);
        iExEngineMain.writeLog("mRRTransferCount",mRRTransferCount);
        iExEngineMain.writeLog("mRRMaxTxPerSession",mRRMaxTxPerSession);
	    if ((mRRExchangeTxData!=null) && (!mRRExchangeTxData.mValid)) {
	        if (((mRRExchangeTxCount < mRRMaxExchangeTxPerSession) &&
	             (mRRTransferCount < mRRMaxTxPerSession)) ||
	             ((iExEngine.mCallType !=0))) {
	            iExEngineTxQueue.Item data_message = iExEngine.mDataTxQueue.remove();
	            iExEngineMain.writeLog("iExEngine.mDataTxQueue.remove()");
	            if (data_message != null) {
	                iExEngineMain.writeLog("data_message!=null");
	                mRRExchangeTxData.mMessageID = data_message.mMessageID;
	                mRRExchangeTxData.mTxCount   = data_message.mTxCount;
	                mRRExchangeTxData.mAppID     = data_message.mAppID;
	                mRRExchangeTxData.mMessageLength = data_message.mLength;
	                mRRExchangeTxData.mCallType      = data_message.mCallType;
	                mRRExchangeTxData.mCurrentNum    = 0;
	                mRRExchangeTxData.mTxOffset      = 0;
	                mRRExchangeTxData.mFingerPrint   = data_message.mFingerPrint;
	                // the message is preceded by a 2 byte length
	                mRRExchangeTxData.mTotalSeg      = (byte)((mRRExchangeTxData.mMessageLength+2)
	                                                          /mRRExchangePacketLength);
	                // The count includes the two length bytes. For example, a 20-byte message with
	                // a packet length of 10 gives 22 / 10 = 2, remainder 2, so 3 segments.
	                if (((mRRExchangeTxData.mMessageLength+2)%
	                     mRRExchangePacketLength) != 0) {
	                    mRRExchangeTxData.mTotalSeg++;
	                }
	                iExEngineMain.writeLog("iExRR CheckNextExDg mData length: ",data_message.mData.length);
	            	iExEngineMain.writeLog(data_message.mData);
	            	mRRExchangeTxData.mBufferData = new byte[data_message.mData.length];
                	iExPacket.copy_bytes(mRRExchangeTxData.mBufferData,(short)0,data_message.mData,(short)0,(short)data_message.mData.length);
	                mRRExchangeTxData.mBuffer = new ByteArrayInputStream(mRRExchangeTxData.mBufferData);
	                iExEngineMain.writeLog("iExRR CheckNextExDg mBuffer length: ",mRRExchangeTxData.mBuffer.available());
	
	                if (mRRExchangeTxData.mBuffer.available() > 0) {
	                    mRRExchangeTxData.fillNextSegment(mRRExchangePacketLength);
	                    mRRExchangeTxData.mValid = true;
	                    mExchangeQueueActive = true;

	                    // During an ordinary call with no dekey pending, the message stays loaded
	                    // and waits. iExchangeTxExchangeValidDatagram applies the same rule.
	                    if ((sendData) && ((mExchangeQueueDekey ||
	                         (iExEngine.mCallType!=0)))) {
	                    	iExchangeSendNextExchangeDatagram(sendData);
	                    }
	                } else {
	                    OLog.d(TAG, "Pay Load Empty");
	                }

	                iExEngineMain.writeLog("iExRR CheckNextExDg mMessageID:",mRRExchangeTxData.mMessageID);
	                iExEngineMain.writeLog("iExRR CheckNextExDg mAppId:",mRRExchangeTxData.mAppID);
	                iExEngineMain.writeLog("iExRR CheckNextExDg mMessageLen:",mRRExchangeTxData.mMessageLength);
	                iExEngineMain.writeLog("iExRR CheckNextExDg mCallType:",mRRExchangeTxData.mCallType);
	                iExEngineMain.writeLog("iExRR CheckNextExDg mFingerPrint:",mRRExchangeTxData.mFingerPrint);
	                iExEngineMain.writeLog("iExRR CheckNextExDg mTxCount:",mRRExchangeTxData.mTxCount);
	                iExEngineMain.writeLog("iExRR CheckNextExDg mTotalSeg:",mRRExchangeTxData.mTotalSeg);
	                iExEngineMain.writeLog(mRRExchangeTxData.mAppData);
	        	} else {
	        		iExEngineMain.writeLog("data_message=null");
	        		// Call type 1 skips the pad-or-stop step, leaving the next step to
	        		// iExchangeCheckNextTxData or the watchdog.
	        		if (iExEngine.mCallType != 1) {
	                    iExchangeCheckDispatchExchangeDatagram(sendData);
	                }
		        }
	        } else {
	            iExEngineMain.writeLog("!mRRExchangeTxCount < mRRMaxExchangeTxPerSession or !mRRTransferCount < mRRMaxTxPerSession");
	            if (iExEngine.mCallType != 1) {
	                iExchangeCheckDispatchExchangeDatagram(sendData);
	            }
	        }
	    }
    }
    
    /**
     * Runs when the exchange queue yields nothing. If a message was loaded earlier in the session,
     * one pad frame goes out and the active mark is cleared. Otherwise transmit is disabled; if a
     * dekey is pending, the floor is released and all transmit state is reset.
     */
    public void iExchangeCheckDispatchExchangeDatagram(boolean sendData)
    {
        iExEngineMain.writeLog("iExRR iExchangeCheckDispatchExchangeDatagram");

        if (mExchangeQueueActive) {
        	iExEngineMain.writeLog("iExRR iExchangeCheckDispatchExchangeDatagram mExchangeQueueActive==true");
        	iExEngineMain.writeLog("mRRSendPadCount: " + Integer.toString(mRRSendPadCount));
            if (mRRSendPadCount < IX_MAX_PAD_COUNT) {
            	iExEngineMain.writeLog("mRRSendPadCount< IX_MAX_PAD_COUNT");
                iExchangeSendPadDatagram();
            }
            mExchangeQueueActive = false;
            iExEngineMain.writeLog("mExchangeQueueActive=false");
        } else {
        	iExEngineMain.writeLog("mExchangeQueueActive!=true");
            if (mRRTxActive) {
            	iExEngineMain.writeLog("mRRTxActive==true");
                iExchangeTxDisable();
                if (mExchangeQueueDekey) {
                    iExchangeSendEOT();
                    iExchangeClearAllBuffers();
                }
            }
        }
    }
    
    /**
     * Zeroes the exchange item's frame buffer and sends it as a pad. It only sends, and only
     * counts the pad, while transmit is active. The frame buffer is shared with exchange segments,
     * so it must be rebuilt before the next data send.
     */
    public void iExchangeSendPadDatagram()
    {
    	if (mRRExchangeTxData != null) {
		    iExEngineMain.writeLog("iExRR iExchangeSendPadDatagram");
	        for (int i=0;i<IX_MAX_IX_DATA_SIZE;i++) {
	            mRRExchangeTxData.mData[i] = 0;
	        }
	
	        if (mRRTxActive) {
	            sendiExchangeDataSendToDSP(mRRExchangeTxData.mData, mRRVocoderType);
	            mRRSendPadCount++;
	        }
    	}
    }

    /**
     * Builds and sends one exchange frame with the same layout as a priority frame, using the data
     * header. It then refills mAppData with the next segment of the message plus its two length
     * bytes. An unknown vocoder or inactive transmit reports IX_SEGMENT_ERROR and resets
     * everything.
     */
    public void iExchangeSendNextExchangeDatagram(boolean send_data)
    {
    	if (mRRExchangeTxData != null) {
	    	iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram");
    		boolean send_packet = true;
	        for (int i=0;i<IX_MAX_IX_DATA_SIZE;i++) {
	            mRRExchangeTxData.mData[i] = 0;
	        }
	
	        byte header = 0;
	        // The data header puts 1 in the protocol-type field. For example, message id 2 gives
	        // 0x12, and the receiver reads (0x12 >>> 4) & 7 = 1, which is EXCHANGE.
	        header = encode_data_header(mRRExchangeTxData.mMessageID,(byte)0);
	        mRRExchangeTxData.mData[0] = encode_extension(header);
	        mRRExchangeTxData.mData[1] = mRRExchangeTxData.mCurrentNum;
	        mRRExchangeTxData.mData[2] = mRRExchangeTxData.mTotalSeg;
	        if (mRRVocoderType==IX_VSELP_TYPE) {
	            for (int i=0;i<IEXCHANGE_DATA_LENGTH_VSELP;i++) {
	                mRRExchangeTxData.mData[i+3] = mRRExchangeTxData.mAppData[i];
	            }
	            iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 1");
	        } else if (mRRVocoderType==IX_AMBE_TYPE) {
	            for (int i=0;i<IEXCHANGE_DATA_LENGTH_AMBE;i++) {
	                mRRExchangeTxData.mData[i+3] = mRRExchangeTxData.mAppData[i];
	            }
	            iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 2");
	        } else {
	            iExchangeSendExchangeTxDataIndication(IX_TX_DATA_IND,
	                                                  mRRExchangeTxData.mAppID,
	                                                  IX_SEGMENT_ERROR,
	                                                  mRRExchangeTxData.mFingerPrint,
	                                                  mRRExchangeTxData.mCallType);
	            iExchangeTxDisable();
	            iExchangeSendEOT();
	            iExchangeClearAllBuffers();
	            send_packet = false;
	            iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 3");
	        }
	
	        if (!mRRTxActive) {
	            iExchangeSendExchangeTxDataIndication(IX_TX_DATA_IND,
	                                                  mRRExchangeTxData.mAppID,
	                                                  IX_SEGMENT_ERROR,
	                                                  mRRExchangeTxData.mFingerPrint,
	                                                  mRRExchangeTxData.mCallType);
	            iExchangeTxDisable();
	            iExchangeSendEOT();
	            iExchangeClearAllBuffers();
	            send_packet = false;
	            OLog.d(TAG,"error at iExchange Tx Disable");
	            iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 4");
	        }
	
	        if(send_packet) {
	            sendiExchangeDataSendToDSP(mRRExchangeTxData.mData, mRRVocoderType);
	            mRRTransferCount += mRRExchangePacketLength;
	
	            // Example with a 20-byte message, so 22 bytes with the length, and a packet length
	            // of 10. Offsets 10 and 20 are both below 22. At offset 10, 22 >= 20, so a full
	            // segment is read. At offset 20, 22 < 30, so fillLastSegment(2) runs. At offset 30
	            // nothing is read, and mCurrentNum reaches 3, which equals mTotalSeg.
	            mRRExchangeTxData.mTxOffset += mRRExchangePacketLength;
	            if (mRRExchangeTxData.mTxOffset < (mRRExchangeTxData.mMessageLength+2)) {
	                if ((mRRExchangeTxData.mMessageLength+2) >= (mRRExchangeTxData.mTxOffset + mRRExchangePacketLength)) {
	                    mRRExchangeTxData.fillNextSegment(mRRExchangePacketLength);
	                    iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 5");
	                } else {
	                    iExEngineMain.writeLog("iExRR fillLastSegment mMessageLength",mRRExchangeTxData.mMessageLength);
	                    iExEngineMain.writeLog("iExRR fillLastSegment mTxOffset",mRRExchangeTxData.mTxOffset);
	                    iExEngineMain.writeLog("iExRR fillLastSegment IX_MESSAGE_LENGTH_SIZE",IX_MESSAGE_LENGTH_SIZE);
	                    mRRExchangeTxData.fillLastSegment(mRRExchangeTxData.mMessageLength + 2 -
	                                                      mRRExchangeTxData.mTxOffset);
	                    iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 6");
	                }
	                iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 7");
	            }
	            iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram Route 8");
	            iExEngineMain.writeLog("iExRR iExchangeSendNextExchangeDatagram mCurrentNum: " + Integer.toString(mRRExchangeTxData.mCurrentNum));
	            mRRExchangeTxData.mCurrentNum++;
	        }
    	}
    }
    
    /**
     * Resets all transmit state. Both items are renewed, the dekey flag is cleared, the vocoder is
     * set back to VSELP lengths, the counters are cleared, and iExEngine.mCallType, which is
     * shared with the engine, is set to 0.
     */
    public void iExchangeClearAllBuffers()
    {
    	iExEngineMain.writeLog("iExRR iExchangeClearAllBuffers");

        iExchangeInitPriorityTxData();
        iExchangeInitExchangeTxData();

        mExchangeQueueDekey = false;
        mRRVocoderType = IX_VSELP_TYPE;
        mRRPriorityPacketLength = IX_IPRIORITY_DATA_LENGTH_VSELP;
        mRRExchangePacketLength = IEXCHANGE_DATA_LENGTH_VSELP;
        iExEngine.mCallType = 0;
        iExchangeClearTxCounter();
    }
    
    /**
     * The indication is laid out as opcode, the two bytes from short2bytes(appid), call type,
     * status and fingerprint. Data indications add one more byte with the current pass count,
     * while a dekey indication stays at six bytes.
     */
    public void iExchangeSendExchangeTxDataIndication(byte   opcode,
			                                          short  appid,
			                                          byte   status,
			                                          byte   finger_print,
			                                          byte   call_type)
    {
    	byte [] data;
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    	iExEngineMain.writeLog("iExRR iExchangeSendExchangeTxDataIndication");
    
    	buffer.write(opcode);
    
    	data = iExPacket.short2bytes(appid);
    	buffer.write(data, 0, data.length);
    
    	buffer.write(call_type);
    	buffer.write(status);
    	buffer.write(finger_print);
    
    	if (opcode == IX_TX_PRIORITY_DATA_IND) {
            buffer.write(mRRPriorityTxCount);
    	} else if (opcode == IX_TX_DATA_IND) {
            buffer.write(mRRExchangeTxCount);
    	}
    
    	data = buffer.toByteArray();
    	try {
			buffer.close();
		} catch (IOException e) {
		}

		// Sends to the engine's own socket port, so iExEngine must already have an instance with
		// an open socket.
		DatagramPacket packet = new DatagramPacket(data, data.length,mAddr,iExEngine.getInstance().mSocket.getLocalPort());
		sendPacket(packet);
    }
    
    /**
     * Resets transmit and receive state for a new stack. The receive rows are reset in place, so
     * the row arrays and their segment-info buffers are kept.
     */
    public void iExchangeInitStack()
    {
        iExchangeClearAllBuffers();
        iExEngineMain.writeLog("iExRR iExchangeInitStack");

        mRRTxActive = false;
        mRRVocoderType = IX_VSELP_TYPE;
        mRRPriorityPacketLength = IX_IPRIORITY_DATA_LENGTH_VSELP;
        mRRExchangePacketLength = IEXCHANGE_DATA_LENGTH_VSELP;

        for (byte i=0;i<IX_MAX_RX_PRIORITY_QUEUE_SIZE;i++) {
            iExchangeInitPriorityRxData(i);
        }
        for (byte i=0;i<IX_MAX_RX_DATA_QUEUE_SIZE;i++) {
            iExchangeInitExchangeRxData(i);
        }

        iExchangeClearRxGlobalData();
    }
    
    /**
     * Aborts transmit. Each loaded item is reported as IX_MESSAGE_AVAIL_ERROR. Then transmit is
     * disabled, the floor is released if a dekey is pending, a normal dekey indication is sent,
     * and all transmit state is cleared.
     */
    public void iExchangeStopTx()
    {
    	if (mRRExchangeTxData!=null) {
            iExEngineMain.writeLog("iExRR iExchangeStopTx()");
    	    if (mRRPriorityTxData.mValid) {
    		    iExchangeSendExchangeTxDataIndication(IX_TX_PRIORITY_DATA_IND,
                                                      mRRPriorityTxData.mAppID,
                                                      IX_MESSAGE_AVAIL_ERROR,
                                                      mRRPriorityTxData.mFingerPrint,
                                                      mRRPriorityTxData.mCallType);
    	    }
    
    	    if (mRRExchangeTxData.mValid) {
    		    iExchangeSendExchangeTxDataIndication(IX_TX_DATA_IND,
                                                      mRRExchangeTxData.mAppID,
                                                      IX_MESSAGE_AVAIL_ERROR,
                                                      mRRExchangeTxData.mFingerPrint,
                                                      mRRExchangeTxData.mCallType);
    	    }
    	    if (mRRTxActive) {
    		    iExchangeTxDisable();
    	    }
    	    if (mExchangeQueueDekey) {
    		    iExchangeSendEOT();
    	    }
    
    	    iExchangeSendExchangeTxDataIndication(IX_DEKEY_IND,
                                                  (short) 0,
                                                  IX_DEKEY_NORMAL,(byte) 0,(byte) 0);
    	    iExchangeClearAllBuffers();
    	}
    }
    
    /**
     * Moves the loaded exchange message forward by one step. Exchange data is sent only while a
     * dekey is pending or the call type is nonzero; otherwise transmit is disabled and the message
     * waits.
     */
    public void iExchangeTxExchangeValidDatagram()
    {
    	if (mRRExchangeTxData != null) {
            iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram");
	        if ((!mExchangeQueueDekey) && (iExEngine.mCallType == 0)) {
	            iExchangeTxDisable();
	            iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram Route 7");
	        } else {
	            // All segments have gone. The message is repeated until mTxCount passes are done.
	            // The last pass reports success and loads the next queued message.
	            if ((mRRExchangeTxData.mCurrentNum+1) > mRRExchangeTxData.mTotalSeg) {
	                mRRExchangeTxCount++;
	                if (mRRExchangeTxCount < mRRExchangeTxData.mTxCount) {
	                    mRRExchangeTxData.mCurrentNum = 0;
	                    mRRExchangeTxData.mTxOffset = 0;
	                    mRRExchangeTxData.mBuffer = new ByteArrayInputStream(mRRExchangeTxData.mBufferData);

	                    mRRExchangeTxData.fillNextSegment(mRRExchangePacketLength);

			            iExchangeSendNextExchangeDatagram(true);
	                    iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram Route 1");
	                } else {
	                    // A finished call-type-1 message turns on padding. This makes
	                    // iExchangeCheckNextTxData send pad frames and keeps commonEOT from
	                    // releasing the floor straight away.
	                    if (mRRExchangeTxData.mCallType == 1) {
	                    	mRRExchangeSendPadBytes = true;
	                    	iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram Route 2");
	                    }

	                    iExchangeSendExchangeTxDataIndication(IX_TX_DATA_IND,
	                                                          mRRExchangeTxData.mAppID,
	                                                          IX_NO_ERROR,
	                                                          mRRExchangeTxData.mFingerPrint,
	                                                          mRRExchangeTxData.mCallType);
	                    iExchangeInitExchangeTxData();
			            iExchangeCheckNextExchangeDatagram(true);
	                    iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram Route 3");
	                }
	                iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram Route 4");
	            } else {
	            	iExchangeSendNextExchangeDatagram(true);
	                iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram Route 5");
	            }
	            iExEngineMain.writeLog("iExRR iExchangeTxExchangeValidDatagram Route 6");
	        }
	        iExEngineMain.writeLog("mRRExchangeTxCount: " + Integer.toString(mRRExchangeTxCount));
	        iExEngineMain.writeLog("mRRExchangeTxData.mTxCount: " + Integer.toString(mRRExchangeTxData.mTxCount));
	        iExEngineMain.writeLog("mRRExchangeTxData.mTotalSeg: " + Integer.toString(mRRExchangeTxData.mTotalSeg));
	        iExEngineMain.writeLog("mRRExchangeTxData.mCurrentNum: "+ Integer.toString(mRRExchangeTxData.mCurrentNum));
    	}
    }
    
    /**
     * Runs on the Handler thread when no confirm arrives before the watchdog fires. Transmit state
     * is reset, the floor is released if a dekey was pending, and the engine gets an error dekey
     * indication. Receive rows are left untouched.
     */
    public void handleExchangeTimeout()
    {
    	iExEngineMain.writeLog("iExRR handleExchangeTimeout");

    	mRRExchangeSendPadBytes = false;

	    iExchangeTxDisable();
	    iExchangeInitPriorityTxData();
	    iExchangeInitExchangeTxData();
	    iExchangeClearTxCounter();
	    iExchangeSendEOT();
	    iExchangeSendExchangeTxDataIndication(IX_DEKEY_IND,
                                              (short) 0,
                                              IX_DEKEY_ERROR,
                                              (byte) 0,(byte) 0);
	    OLog.d(TAG, "iexchange timer expried");
    }
    
    /**
     * The result has the message id in bits 0 and 1, the version in bits 2 and 3, and the PRIORITY
     * value shifted into the protocol-type field starting at bit 4.
     */
    private byte encode_priority_header(byte messageID, byte version)
    {
    	iExEngineMain.writeLog("iExRR encode_priority_header");
        return (byte)((byte)((messageID)&0x03) |
			          (byte)(PRIORITY << IX_PRIORITY_BIT_SHIFT) |
			          (byte)((version&0x03) << 2));
    }
    
    private byte encode_data_header(byte messageID, byte version)
    {
    	iExEngineMain.writeLog("iExRR encode_data_header");
        return (byte)((byte)((messageID)&0x03) |
        		      (byte)(1 << IX_PRIORITY_BIT_SHIFT) |
        		      (byte)((version&0x03) << 2));
    }
    
    private byte encode_error(int x, int y)
    {
    	iExEngineMain.writeLog("iExRR encode_error");
        return (byte)((x << 8) | y);
    }
    
    /**
     * Returns only the top bit of the header byte. Inbound parsers accept a frame only when this
     * is zero.
     */
    private byte extension_check(byte data)
    {
    	iExEngineMain.writeLog("iExRR extension_check");
        return (byte)(data & 0x80);
    }
    
    private byte encode_extension(byte data)
    {
    	iExEngineMain.writeLog("iExRR encode_extension");
        return (byte)(data & 0x7f);
    }
    
    /**
     * Allocates the priority receive rows, each with its own segment-info bytes. The exchange
     * version below works the same way.
     */
    public void iExchangeInitPriorityRxData()
    {
    	iExEngineMain.writeLog("iExRR iExchangeInitPriorityRxData");
        mRRPriorityRxData = new iExchangeRxDataItem[IX_MAX_RX_PRIORITY_QUEUE_SIZE];
    
    	for (int i=0;i<IX_MAX_RX_PRIORITY_QUEUE_SIZE;i++) {
    		mRRPriorityRxData[i] = new iExchangeRxDataItem();
    	}
    }
    
    public void iExchangeInitExchangeRxData()
    {
    	iExEngineMain.writeLog("iExRR iExchangeInitExChangeRxData");
    	mRRExchangeRxData = new iExchangeRxDataItem[IX_MAX_RX_DATA_QUEUE_SIZE];
    
    	for (int i=0;i<IX_MAX_RX_DATA_QUEUE_SIZE;i++) {
    		mRRExchangeRxData[i] = new iExchangeRxDataItem();
    	}
    }
    
    /**
     * Resets a row in place. mRxData is kept; the row gets a new buffer when it next starts a
     * message.
     */
    public void iExchangeInitPriorityRxData(byte row)
    {
    	iExEngineMain.writeLog("iExRR iExchangeInitPriorityRxData");
        mRRPriorityRxData[row].initialize();
    }
    
    public void iExchangeInitExchangeRxData(byte row)
    {
    	iExEngineMain.writeLog("iExRR iExchangeInitExchangeRxData");

        mRRExchangeRxData[row].initialize();
    }

    /**
     * Clears the receive flags and the last delivered id, so a one-segment message with any id
     * counts as new.
     */
    public void iExchangeClearRxGlobalData()
    {
    	iExEngineMain.writeLog("iExRR iExchangeClearRxGlobalData");

        mRRRxPriorityMessageSent = false;
        mRRRxActive = false;
        mRRLastMessageId = -1;
        mRRTotalRecCount =  0;
    }
    
    /**
     * An enable or data-sent success re-arms the watchdog and advances transmit through
     * iExchangeCheckNextTxData, so the DSP's pace sets the sending rate. Any other confirm value
     * leaves the watchdog running, and it ends the session if nothing follows.
     */
    public void iExchangeHandleDspConfirm(int confirm)
    {
    	iExEngineMain.writeLog("iExchangeHandleDspConfirm()");
    	if (confirm == iExchange.IEXCHANGE_IB_ENABLE_SUCCEED ||
   				confirm == iExchange.IEXCHANGE_IB_DATA_SEND_SUCCEED)
       	{
    		if( confirm == iExchange.IEXCHANGE_IB_ENABLE_SUCCEED)
    		{
    			iExEngineMain.writeLog("confirm==iExchange.IEXCHANGE_IB_ENABLE_SUCCEED");
    		}
    		else if (confirm == iExchange.IEXCHANGE_IB_DATA_SEND_SUCCEED)
    		{
    			iExEngineMain.writeLog("confirm==iExchange.IEXCHANGE_IB_DATA_SEND_SUCCEED");
    		}
    		try {
    			if (mRRExchangeTimer!=null) {
    				mRRExchangeTimer.cancel();
    			}
    		} catch (Exception e) {
                iExEngineMain.writeLog("Incorrect Timer Cancel");
    		}
        	iExEngineMain.writeLog("mRRExchangeTimer.cancel()");
    		mRRExchangeTimer = new Timer("RR_IEXCHANGE_TIMER_Id");
    		// wait 4 seconds = 4000 milliseconds = 4000L
    		mRRExchangeTimer.schedule(new TimerTask() {
    			public void run() {
    				mHandler.sendMessage(mHandler.obtainMessage(0));
    			}
    		},RR_IEXCHANGE_TIMER_ELSS);
    		iExEngineMain.writeLog("mRRExchangeTimer.schedule()");
    		iExchangeCheckNextTxData();
    	}
    	else if (confirm == iExchange.IEXCHANGE_IB_DISABLE_SUCCEED)
    	{
    		iExEngineMain.writeLog("confirm==iExchange.IEXCHANGE_IB_DISABLE_SUCCEED");
    	}
    }
    
    /**
     * Synchronized, because the DSP listener and iExchangeProcessDspData both call it. The
     * protocol type comes from bits 4 to 6 of byte 0; only EXCHANGE frames are processed. Frames
     * are dropped when the vocoder type is unknown.
     */
    public synchronized void iExchangeHandleRxData(byte [] data)
    {
    	byte protocol_type = 0;
    	byte crc = 0;
    	boolean good_packet = true;

    	iExEngineMain.writeLog("iExRR iExchangeHandleRxData");
    	if ((data == null) || (data.length == 0)) {
    		return;
    	}
    	iExEngineMain.writeLog(data);

    	switch (mRRVocoderType) {
    	case IX_VSELP_TYPE:
    		iExEngineMain.writeLog("iExRR VSELP");
    		protocol_type = (byte) ((data[0]>>>IX_PRIORITY_BIT_SHIFT) & PROTOCOL_TYPE_MASK);
    		iExEngineMain.writeLog("protocol type:",protocol_type);
    		break;
    	case IX_AMBE_TYPE:
    		iExEngineMain.writeLog("iExRR AMBE");
    		protocol_type = (byte)((data[0]>>>IX_PRIORITY_BIT_SHIFT) & PROTOCOL_TYPE_MASK);
    		iExEngineMain.writeLog("protocol type:",protocol_type);
    		break;
    	default:
    		iExEngineMain.writeLog("iExRR default");
    		good_packet = false;
    		break;
    	}
    
    	// crc starts at 0, and this method does not change it.
    	if(good_packet && (crc == BLANK_BIT_MASK)) {
    		switch(protocol_type) {
    		case EXCHANGE:
    			iExchangeProcessInboundExchangeData(data);
    			mRRRxActive = true;
    			break;
    		default:
                break;
    		}
    	}
    }
    
    /**
     * Rebuilds a priority message from frames whose segment index is at byte 3, segment total at
     * byte 4, and payload at byte 5. Known messages add their segment to the matching row. A new
     * message is started only from segment 0. The engine is told either when the final segment
     * arrives or early with a partial copy.
     */
    public void iExchangeProcessInboundPriorityData(byte [] data)
    {
       	byte [] dummy_header = new byte[IX_OFFSET];

       	iExchangeRxPriHeader pri_header = new iExchangeRxPriHeader();

    	iExEngineMain.writeLog("iExRR iExchangeProcessInboundPriorityData");
       	if ((data == null) || (data.length < 5)) {
       		return;
       	}
       	byte   message_id  = 0;
       	byte   extension   = 0;
       	byte   ix_version  = 0;
       	byte   total_seg   = 0;
       	byte   current_num = 0;
       	byte   payloadindex = 0;
       	byte   pri_row = 0;
       	short  current_position = 0;
       	short  message_length = 0;

       	switch (mRRVocoderType)
       	{
       	case IX_AMBE_TYPE:
       	case IX_VSELP_TYPE:
       		extension   = extension_check(data[0]);
       		message_id  = (byte) (data[0] & 0x03);
       		ix_version  = (byte) ((data[2]&0x0c)>>2);
       		current_num = data[3];
       		total_seg   = data[4];
       		payloadindex = 5;
       		break;
       	default:
       		extension   = extension_check(data[0]);
       		message_id  = (byte) (data[0] & 0x03);
       		ix_version  = (byte) ((data[2]&0x0c)>>2);
       		current_num = data[3];
       		total_seg   = data[4];
       		payloadindex = 5;
       	}

       	// The frame is accepted only if its extension bit is clear, its total is between 1 and 96
       	// (twelve info bytes of eight bits each), its index is below the total, and a full packet
       	// of payload is present.
       	if ((extension == 0) && (total_seg > 0) &&
       	    (current_num >= 0) && (current_num < total_seg) &&
       	    (total_seg <= IX_RX_SEGMENT_INFO_SIZE * 8) &&
       	    fits(data, payloadindex, mRRPriorityPacketLength)) {
       		pri_row = iExchangeCheckPriMessageId(message_id,total_seg);
       		if(pri_row >= 0) {
       			// Marks the segment as received. For example, segment 10 sets bit 0x20 of info
       			// byte 1.
       			mRRPriorityRxData[pri_row].mSegmentInfo[rr_row_mask(current_num)] |=
       				bitmask_array(rr_bit_mask(current_num));

       			current_position = (short)(IX_PRI_PAYLOAD_OFFSET + mRRPriorityPacketLength*current_num);

       			if (fits(mRRPriorityRxData[pri_row].mRxData, current_position, mRRPriorityPacketLength)) {
       				iExPacket.copy_bytes(mRRPriorityRxData[pri_row].mRxData,current_position,data,(short)payloadindex,mRRPriorityPacketLength);
       			}

       			// A segment below index 2 while fewer than three messages have been counted, a
       			// final segment, or any segment after an early indication, all take this branch,
       			// and only the final segment reports here. Any other segment sends an early
       			// indication with the more flag set.
       			if ((((current_num+1) < 3) &&
       			     (mRRTotalRecCount < 3)) ||
       			    (((current_num+1) >= total_seg) || (mRRRxPriorityMessageSent))) {
       				if (((current_num+1) >= total_seg)) {
       					// A row already reported early still gets its final indication;
       					// mMessageSent only keeps the same row from being reported twice.
       					if (!mRRPriorityRxData[pri_row].mMessageSent) {
       						mRRPriorityRxData[pri_row].mMessageLength = iExchangeCalculateMessageLength(data,(short)payloadindex,total_seg);
       						iExchangeSendPriorityDataIndication(pri_row,false);
       						mRRPriorityRxData[pri_row].mMessageSent = true;
       						mRRLastMessageId = message_id;
       					}
       					iExchangeInitPriorityRxData(pri_row);
       					if (iExchangeCheckRxQueueEmpty()) {
       						mRRRxActive = false;
       					}
       				}
       			} else {
       				mRRPriorityRxData[pri_row].mMessageLength = (short)((current_num+1)*mRRPriorityPacketLength);
       				iExchangeSendFirstPriorityDataIndication(pri_row);
       				mRRPriorityRxData[pri_row].mFirstMessageSent = true;
       				mRRRxPriorityMessageSent = true;
       			}
       		} else {
       			// A new priority message starts only from segment 0. A one-segment message
       			// repeating the last delivered id is skipped, which absorbs the sender's duplicate
       			// transmission of segment 0.
       			if ((current_num == 0) &&
       			    !((message_id == mRRLastMessageId) && (total_seg == 1))) {
       				if (!iExchangeCheckRxPriorityQueueFull()) {
       					message_length = (short)(total_seg * mRRPriorityPacketLength);
       					pri_header.message_num = 0;
       					pri_header.crc_ixver = 0;
       					switch (mRRVocoderType) {
       					case IX_VSELP_TYPE:
       						pri_header.segment_type = IX_VSELP_TYPE;
       						break;
       					case IX_AMBE_TYPE:
       						pri_header.segment_type = IX_AMBE_TYPE;
       						break;
       					default:
       						pri_header.segment_type = IX_UNKNOWN_TYPE;
                            break;
       					}
       					// The buffer holds the fixed header area up to the payload offset, then
       					// room for every segment at full packet length.
       					short buffer_size = (short) (IX_PRI_PAYLOAD_OFFSET +
        							                 message_length);
       					mRRPriorityRxData[pri_row].mRxData = new byte[buffer_size];
       					mRRPriorityRxData[pri_row].mValid = true;
       					mRRPriorityRxData[pri_row].mMessageID = message_id;
       					mRRPriorityRxData[pri_row].mTotalSeg  = total_seg;

       					// The layout is IX_OFFSET zero bytes, then the header, then the
       					// segment-info copy and the two-byte length, then the payload at
       					// IX_PRI_PAYLOAD_OFFSET.
       					iExPacket.copy_bytes(mRRPriorityRxData[pri_row].mRxData,(short)0,dummy_header,(short)0,IX_OFFSET);
       					short index = IX_OFFSET;
       					pri_header.toData(mRRPriorityRxData[pri_row].mRxData, index);
       					index = IX_RECEIVE_PRI_MES_SEG_INFO_OFFSET;
       					iExPacket.copy_bytes(mRRPriorityRxData[pri_row].mRxData,index,mRRPriorityRxData[pri_row].mSegmentInfo,(short)0,IX_RX_SEGMENT_INFO_SIZE);
       					index += IX_RX_SEGMENT_INFO_SIZE;
       					iExPacket.copy_short(mRRPriorityRxData[pri_row].mRxData,index,mRRPriorityRxData[pri_row].mMessageLength);
       					index+=2;

       					for (byte i=0;i<total_seg;i++) {
       						iExPacket.copy_bytes(mRRPriorityRxData[pri_row].mRxData,index,data,(short)payloadindex,mRRPriorityPacketLength);
       						index += mRRPriorityPacketLength;
       					}
       					mRRPriorityRxData[pri_row].mSegmentInfo[rr_row_mask(current_num)] |=
       						bitmask_array(rr_bit_mask(current_num));
       					iExPacket.copy_bytes(mRRPriorityRxData[pri_row].mRxData,IX_PRI_PAYLOAD_OFFSET,data,(short)payloadindex,mRRPriorityPacketLength);

       					mRRPriorityRxData[pri_row].mMessageSent = false;

       					// A one-segment message is complete on arrival, so it is reported and its
       					// row freed at once.
       					if ((current_num+1) >= total_seg) {
       						mRRPriorityRxData[pri_row].mMessageLength = iExchangeCalculateMessageLength(data,(short)payloadindex,total_seg);
       						iExchangeSendPriorityDataIndication(pri_row,false);
       						mRRPriorityRxData[pri_row].mMessageSent = true;
       						mRRLastMessageId = message_id;

       						iExchangeInitPriorityRxData(pri_row);
       						if (iExchangeCheckRxQueueEmpty()) {
       							mRRRxActive = false;
       						}
       					}
       				}
       			}
       		}
       	}
    }

    public void iExchangeSendFirstPriorityDataIndication(byte row)
    {
        iExEngineMain.writeLog("iExRR iExchangeSendFirstPriorityDataIndication");
        iExchangeSendPriorityDataIndication(row,true);
    }
    
    /**
     * The message number byte is 1 after an early indication, or 0 otherwise. Its top bit is set
     * when more segments are expected. Segment info and length are copied in just before sending,
     * so the engine sees the current state.
     */
    public void iExchangeSendPriorityDataIndication(byte row, boolean more)
    {
        byte message_num = 0;
    	iExEngineMain.writeLog("iExRR iExchangeSendPriorityDataIndication");

        if (mRRPriorityRxData[row].mFirstMessageSent) {
        	message_num = 1;
        }

        if (more) {
        	message_num |= 0x80;
        }
        mRRPriorityRxData[row].mRxData[IX_RECEIVE_PRI_MESSAGE_NUM_OFFSET] = message_num;

        // Bit 0x10 in the CRC byte marks that not every segment arrived.
        if (!check_crc(PRIORITY,row,mRRPriorityRxData[row].mTotalSeg)) {
            mRRPriorityRxData[row].mRxData[IX_RECEIVE_PRI_MESSAGE_CRC_OFFSET] |= 0x10;
        }

        iExPacket.copy_bytes(mRRPriorityRxData[row].mRxData,(short)IX_RECEIVE_PRI_MES_SEG_INFO_OFFSET,mRRPriorityRxData[row].mSegmentInfo,(short)0,IX_RX_SEGMENT_INFO_SIZE);
        iExPacket.copy_short(mRRPriorityRxData[row].mRxData,(short)IX_RECEIVE_PRI_MESSAGE_LENGTH_OFFSET,mRRPriorityRxData[row].mMessageLength);

   		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   		buffer.write(IX_RX_PRIORITY_DATA_IND);
   		buffer.write(mRRPriorityRxData[row].mRxData, 0, mRRPriorityRxData[row].mRxData.length);
   		byte data[] = buffer.toByteArray();
   		try {
   			buffer.close();
   		} catch (IOException e) {
   		}
		DatagramPacket packet = new DatagramPacket(data, data.length,mAddr,iExEngine.getInstance().mSocket.getLocalPort());
		sendPacket(packet);
    }
    
    /**
     * Rebuilds an exchange message from frames with the segment index at byte 1, the total at byte
     * 2, and the payload from byte 3. Bytes 3 and 4 of the first segment carry the message length,
     * and bytes 5 and 6 the application id. The message is reported when its final segment
     * arrives.
     */
    public void iExchangeProcessInboundExchangeData(byte [] data)
    {
		byte [] dummy_header = new byte[IX_OFFSET];
		iExchangeRxDataHeader data_header = new iExchangeRxDataHeader();
		byte         ix_encode_error = 0;

    	iExEngineMain.writeLog("iExRR iExchangeProcessInboundExchangeData");
    	if ((data == null) || (data.length < 3)) {
    		return;
    	}
        byte         message_id  = 0;
		byte         extension   = 0;
		byte         ix_version  = 0;
		byte         current_num = 0;
		byte         crc_error   = 0;
		byte         total_seg   = 0;
		byte         exchange_row = 0;
		short        current_position = 0;
		short        message_length = 0;
		byte         payloadindex = 0;

		switch(mRRVocoderType) {
		case IX_VSELP_TYPE:
		case IX_AMBE_TYPE:
		    extension   = extension_check(data[0]);
		    message_id  = (byte) (data[0] & 0x03);
		    ix_version  = (byte) ((data[2]&0x0c)>>2);
		    current_num = data[1];
		    total_seg   = data[2];
	    	payloadindex = 3;

		    iExEngineMain.writeLog("VSELP");
		    iExEngineMain.writeLog("IX_OPCODE_OFFSET",IX_OPCODE_OFFSET);
		    iExEngineMain.writeLog("IX_VER_OFFSET",IX_VER_OFFSET);
		    iExEngineMain.writeLog("IX_CUR_NUM_OFFSET",IX_CUR_NUM_OFFSET);
		    iExEngineMain.writeLog("IX_TOT_SEG_OFFSET",IX_TOT_SEG_OFFSET);
		    iExEngineMain.writeLog("IX_PAYLOAD_OFFSET",IX_PAYLOAD_OFFSET);
		    iExEngineMain.writeLog("extension",extension);
		    iExEngineMain.writeLog("message_id",message_id);
		    iExEngineMain.writeLog("ix_version",ix_version);
		    iExEngineMain.writeLog("current_num",current_num);
		    iExEngineMain.writeLog("total_seg",total_seg);
		    iExEngineMain.writeLog("payloadindex",payloadindex);

		break;
		default:
            extension   = extension_check(data[0]);
            message_id  = (byte) (data[0] & 0x03);
            ix_version  = (byte) ((data[2]&0x0c)>>2);
            current_num = data[1];
            total_seg   = data[2];
		    payloadindex = 3;
		    iExEngineMain.writeLog("default");
		    iExEngineMain.writeLog("IX_OPCODE_OFFSET",IX_OPCODE_OFFSET);
		    iExEngineMain.writeLog("IX_VER_OFFSET",IX_VER_OFFSET);
		    iExEngineMain.writeLog("IX_CUR_NUM_OFFSET",IX_CUR_NUM_OFFSET);
		    iExEngineMain.writeLog("IX_TOT_SEG_OFFSET",IX_TOT_SEG_OFFSET);
		    iExEngineMain.writeLog("IX_PAYLOAD_OFFSET",IX_PAYLOAD_OFFSET);
		    iExEngineMain.writeLog("extension",extension);
		    iExEngineMain.writeLog("message_id",message_id);
		    iExEngineMain.writeLog("ix_version",ix_version);
		    iExEngineMain.writeLog("current_num",current_num);
		    iExEngineMain.writeLog("total_seg",total_seg);
		    iExEngineMain.writeLog("payloadindex",payloadindex);
		break;
		}

		// The frame is accepted only with a clear extension bit, a total from 1 to 96, and an
		// index below that total.
		if ((extension == 0) && (total_seg > 0) &&
		    (current_num >= 0) && (current_num < total_seg) &&
		    (total_seg <= IX_RX_SEGMENT_INFO_SIZE * 8)) {
		    // Rows match on message id and segment total together. The same id arriving with a
		    // different total starts a separate message.
		    exchange_row = iExchangeCheckMessageId(message_id,total_seg);
		    if ((exchange_row >= 0) && !exchangeSegmentFits(exchange_row, current_num, total_seg, data, payloadindex)) {
		        ix_encode_error = IX_EXTRACTION_ERROR;
		    } else if (exchange_row >= 0) {
		    	iExEngineMain.writeLog("row>=0");
		        mRRExchangeRxData[exchange_row].mSegmentInfo[rr_row_mask(current_num)] |= bitmask_array(rr_bit_mask(current_num));
		        iExEngineMain.writeLog("mRRExchangeRxData[row].mSegmentInfo[rr_row_mask(current_num)]:",mRRExchangeRxData[exchange_row].mSegmentInfo[rr_row_mask(current_num)]);
		        // Each segment lands at its own offset. For example, with a packet length of 10,
		        // segment 2 is written at 18 + 20 = 38.
		        current_position = (short) (IX_DATA_PAYLOAD_OFFSET + mRRExchangePacketLength * current_num);
		        iExEngineMain.writeLog("current_position",current_position);
		        iExEngineMain.writeLog("data.length:",data.length);
		        iExEngineMain.writeLog("payloadindex:",payloadindex);
		        // The final segment fills whatever room is left in the buffer, since its length is
		        // set by the message length rather than the packet length.
		        if ((current_num+1) >= total_seg) {
		            iExPacket.copy_bytes(mRRExchangeRxData[exchange_row].mRxData,current_position,data,(short)payloadindex,(short)(mRRExchangeRxData[exchange_row].mRxData.length-current_position));
		        } else {
		            iExPacket.copy_bytes(mRRExchangeRxData[exchange_row].mRxData,current_position,data,(short)payloadindex,mRRExchangePacketLength);
		        }
        		iExEngineMain.writeLog("mRRExchangeRxData[row].mRxData:");
        		iExEngineMain.writeLog(mRRExchangeRxData[exchange_row].mRxData);
		        // Completion is judged by the arrival of the final segment alone. Gaps in earlier
		        // segments are reported through the CRC flag rather than by waiting.
		        if ((current_num+1) >= total_seg) {
		            iExchangeSendExchangeRxDataIndication(exchange_row);
		            iExchangeInitExchangeRxData(exchange_row);
		            if (iExchangeCheckRxQueueEmpty()) {
		                mRRRxActive = false;
		            }
		        }
            } else {
            	iExEngineMain.writeLog("row<0");
		        // A message can start only from segment 0. Later segments with no matching row are
		        // dropped.
		        if (current_num == 0) {
		        	iExEngineMain.writeLog("current_num==0");
		            exchange_row = iExchangeCheckRxExchangeQueueFull();
		            // The length is read big-endian. For example, bytes 0x01 and 0x02 give 258.
		            if (data.length > 6) {
		                message_length = (short) (((short)data[3]&0xff)<<8 |
		                		                 ((short)data[4]&0xff));
		            }
		            if ((exchange_row >= 0) &&
		                firstExchangeSegmentFits(data, payloadindex, (current_num+1) >= total_seg, message_length)) {
		            	iExEngineMain.writeLog("!iExchangeCheckRxExchangeQueueFull(row)");
		                iExEngineMain.writeLog("message_length",message_length);
		                data_header.crc_ixver = 0;
		                switch(mRRVocoderType) {
		                case IX_VSELP_TYPE:
		                    data_header.segment_type =
		                        IX_VSELP_TYPE;
		                	iExEngineMain.writeLog("IX_VSELP_TYPE");
		        		    break;
		        		case IX_AMBE_TYPE:
        		            data_header.segment_type =
		                        IX_AMBE_TYPE;
        		        	iExEngineMain.writeLog("IX_AMBE_TYPE");
		        		    break;
		        		default:
		                    data_header.segment_type =
		                	IX_UNKNOWN_TYPE;
		                    iExEngineMain.writeLog("IX_UNKNOWN_TYPE;");
		        		    break;
		                }

				        // header and segment info, then the 2 byte length and the message
				        short buffer_size = (short) (IX_DATA_PAYLOAD_OFFSET + 2 +
					                                 message_length);
				        iExEngineMain.writeLog("buffer_size",buffer_size);

				        // The buffer is sized as payload offset, plus 2, plus the message length.
				        // For example, a 20-byte message gives 18 + 2 + 20 = 40 bytes.
				        mRRExchangeRxData[exchange_row].mRxData = new byte[buffer_size];
				        mRRExchangeRxData[exchange_row].mAppID =  (short)((short)(data[5]<<8)|
						                                           (short)(data[6]&0xff));
				        mRRExchangeRxData[exchange_row].mValid = true;
				        mRRExchangeRxData[exchange_row].mMessageID = message_id;
				        mRRExchangeRxData[exchange_row].mTotalSeg  = total_seg;
				        mRRExchangeRxData[exchange_row].mMessageLength = message_length;
				        iExEngineMain.writeLog("row number:",exchange_row);
				        iExEngineMain.writeLog("mRRExchangeRxData[row].mAppID",mRRExchangeRxData[exchange_row].mAppID);
				        iExEngineMain.writeLog("mRRExchangeRxData[row].mValid",mRRExchangeRxData[exchange_row].mValid?1:0);
			        	iExEngineMain.writeLog("mRRExchangeRxData[row].mMessageID",mRRExchangeRxData[exchange_row].mMessageID);
				        iExEngineMain.writeLog("mRRExchangeRxData[row].mTotalSeg",mRRExchangeRxData[exchange_row].mTotalSeg);
			        	iExEngineMain.writeLog("mRRExchangeRxData[row].mMessageLength",mRRExchangeRxData[exchange_row].mMessageLength);

	                    // The layout is IX_OFFSET zero bytes, then the two-byte header, then the
	                    // segment-info area, then the length bytes and the message from
	                    // IX_DATA_PAYLOAD_OFFSET.
	                    iExPacket.copy_bytes(mRRExchangeRxData[exchange_row].mRxData,(short)0,dummy_header,(short)0,IX_OFFSET);
	                    short index = IX_OFFSET;
					    data_header.toData(mRRExchangeRxData[exchange_row].mRxData, index);

					    index = IX_RECEIVE_DAT_MES_SEG_INFO_OFFSET;
					    iExPacket.copy_bytes(mRRExchangeRxData[exchange_row].mRxData,index, mRRExchangeRxData[exchange_row].mSegmentInfo, (short)0, IX_RX_SEGMENT_INFO_SIZE);
					    index += IX_RX_SEGMENT_INFO_SIZE;
					    iExEngineMain.writeLog("index",index);

					    // The bit is set after the segment-info copy was written into the buffer.
					    // iExchangeSendExchangeRxDataIndication copies the info in again before
					    // sending, so this bit is not lost.
					    mRRExchangeRxData[exchange_row].mSegmentInfo[rr_row_mask(current_num)] |=
					        bitmask_array(rr_bit_mask(current_num));
					    iExEngineMain.writeLog("mRRExchangeRxData[row].mSegmentInfo[rr_row_mask(current_num)]:",mRRExchangeRxData[exchange_row].mSegmentInfo[rr_row_mask(current_num)]);
					    iExEngineMain.writeLog("data.length",data.length);
					    iExEngineMain.writeLog("payloadindex",payloadindex);
				        // A one-segment message copies its two length bytes plus the message in a
				        // single step.
				        if ((current_num+1) >= total_seg) {
				            iExPacket.copy_bytes(mRRExchangeRxData[exchange_row].mRxData, IX_DATA_PAYLOAD_OFFSET, data,(short)payloadindex, (short)(message_length + 2));
				        } else {
				            iExPacket.copy_bytes(mRRExchangeRxData[exchange_row].mRxData,	IX_DATA_PAYLOAD_OFFSET, data, (short)payloadindex, mRRExchangePacketLength);
				        }
	            		iExEngineMain.writeLog("mRRExchangeRxData[row].mRxData:");
	            		iExEngineMain.writeLog(mRRExchangeRxData[exchange_row].mRxData);

				        if ((current_num+1) >= total_seg) {
				            iExchangeSendExchangeRxDataIndication(exchange_row);
				            iExchangeInitExchangeRxData(exchange_row);
				            if (iExchangeCheckRxQueueEmpty()) {
				                mRRRxActive = false;
				            }
				        }
		            } else {
		                ix_encode_error = IX_EXTRACTION_ERROR;
		            }
		        }
		    }
       	}
		if (ix_encode_error != 0) {
	        OLog.d(TAG, "ix_encode_error=" + Integer.toString(encode_error(ix_encode_error, crc_error)));
        }
    }
    
    // Checks that a segment of a known exchange message lies within its row buffer
    private boolean exchangeSegmentFits(byte row, byte current_num, byte total_seg, byte[] data, int payloadindex)
    {
        // A row without a buffer cannot take segments, so the caller logs an extraction error.
        byte[] rx = mRRExchangeRxData[row].mRxData;
        if (rx == null) {
            return false;
        }
        // Position and length are worked out the same way the caller's copy does, so the check
        // covers exactly the bytes that will be copied.
        int position = IX_DATA_PAYLOAD_OFFSET + mRRExchangePacketLength * current_num;
        int length = ((current_num+1) >= total_seg) ? rx.length - position : mRRExchangePacketLength;
        return fits(rx, position, length) && fits(data, payloadindex, length);
    }

    // Checks that the first segment of a new exchange message can be stored
    private boolean firstExchangeSegmentFits(byte[] data, int payloadindex, boolean last, short message_length)
    {
        // The frame must be longer than six bytes, because the length and application id come from
        // bytes 3 to 6. The length must not be negative. The final buffer size must fit in a
        // short, since the caller casts it to one.
        if ((data.length <= 6) || (message_length < 0) ||
            (IX_DATA_PAYLOAD_OFFSET + 2 + message_length > Short.MAX_VALUE)) {
            return false;
        }
        // A non-final first segment must fit within the message's own length. For example, a
        // packet length of 10 with a 5-byte message gives 10 > 7, so the segment is rejected.
        int length = last ? message_length + 2 : mRRExchangePacketLength;
        return (length <= message_length + 2) && fits(data, payloadindex, length);
    }

    private static boolean fits(byte[] buffer, int offset, int length)
    {
        // All arguments are ints here, so offset plus length does not wrap for the short and byte
        // values passed in.
        return (buffer != null) && (offset >= 0) && (length >= 0) && (offset + length <= buffer.length);
    }

    /**
     * Refreshes the segment info in the buffer, sets the CRC flag if segments are missing, and
     * sends opcode, application id, message length and the whole row buffer.
     */
    public void iExchangeSendExchangeRxDataIndication(byte row)
    {
    	iExEngineMain.writeLog("iExRR iExchangeSendExchangeRxDataIndication");
    	iExPacket.copy_bytes(mRRExchangeRxData[row].mRxData,(short)IX_RECEIVE_DAT_MES_SEG_INFO_OFFSET,
                mRRExchangeRxData[row].mSegmentInfo,(short)0,IX_RX_SEGMENT_INFO_SIZE);
    	iExEngineMain.writeLog("mRRExchangeRxData[row].mRxData:");
    	iExEngineMain.writeLog(mRRExchangeRxData[row].mRxData);

    	if (!check_crc(EXCHANGE,row,mRRExchangeRxData[row].mTotalSeg)) {
    		iExEngineMain.writeLog("check_crc false");
    		mRRExchangeRxData[row].mRxData[IX_RECEIVE_DAT_MESSAGE_CRC_OFFSET] |= 0x10;
    	}

    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    	buffer.write(IX_RX_DATA_IND);
    	byte[] out = iExPacket.short2bytes(mRRExchangeRxData[row].mAppID);
    	buffer.write(out, 0, out.length);
    	out = iExPacket.short2bytes(mRRExchangeRxData[row].mMessageLength);
    	buffer.write(out, 0, out.length);
    	buffer.write(mRRExchangeRxData[row].mRxData, 0, mRRExchangeRxData[row].mRxData.length);
    	byte data[] = buffer.toByteArray();
    	try {
			buffer.close();
		} catch (IOException e) {
		}
    	iExEngineMain.writeLog("right before sending to app:");
    	iExEngineMain.writeLog(data);
		DatagramPacket packet = new DatagramPacket(data, data.length,mAddr,iExEngine.getInstance().mSocket.getLocalPort());
		sendPacket(packet);
    }
    
    /**
     * Returns true only when every priority row is in use.
     */
    public boolean iExchangeCheckRxPriorityQueueFull()
    {
    	iExEngineMain.writeLog("iExRR iExchangeCheckRxPriorityQueueFull");
        for (byte i=0;i<IX_MAX_RX_PRIORITY_QUEUE_SIZE;i++) {
            if (!mRRPriorityRxData[i].mValid) {
                return false;
            }
        }

        return true;
    }
        
    /**
     * Returns the row holding a valid message with this id and segment total, or -1 if there is
     * none. The exchange version below works the same way.
     */
    public byte iExchangeCheckPriMessageId(byte messageid, byte total_seg)
    {
    	iExEngineMain.writeLog("iExRR iExchangeCheckPriMessageId");
        byte row;
        for(row = 0;row<IX_MAX_RX_PRIORITY_QUEUE_SIZE;row++) {
            if ((mRRPriorityRxData[row].mMessageID == messageid) &&
                 mRRPriorityRxData[row].mValid &&
                 (mRRPriorityRxData[row].mTotalSeg == total_seg)) {
                break;
            }
        }

        if (row >= IX_MAX_RX_PRIORITY_QUEUE_SIZE) {
            return -1;
        }

        return row;
    }
    
    public byte iExchangeCheckMessageId(byte messageid, byte total_seg)
    {
    	iExEngineMain.writeLog("iExRR iExchangeCheckMessageId");
        byte row;
        for(row = 0;row<IX_MAX_RX_DATA_QUEUE_SIZE;row++) {
            if ((mRRExchangeRxData[row].mMessageID == messageid) &&
                mRRExchangeRxData[row].mValid &&
                (mRRExchangeRxData[row].mTotalSeg == total_seg)) {
                break;
            }
        }

        if (row >= IX_MAX_RX_DATA_QUEUE_SIZE) {
            return (byte)-1;
        }

        return row;
    }
    
    // Returns the first free exchange row, or -1 when all are in use
    public byte iExchangeCheckRxExchangeQueueFull()
    {
    	// Takes the lowest free row, so rows fill from index 0.
    	iExEngineMain.writeLog("iExRR iExchangeCheckRxExchangeQueueFull");
        byte row;
        for (row=0;row<IX_MAX_RX_DATA_QUEUE_SIZE;row++) {
            if (!mRRExchangeRxData[row].mValid) {
                break;
            }
        }

        if (row >= IX_MAX_RX_DATA_QUEUE_SIZE) {
            return (byte)-1;
        }
        return row;
    }
    
    /**
     * Returns true only when no row in either array is valid. A single valid priority row returns
     * false before the exchange rows are checked.
     */
    public boolean iExchangeCheckRxQueueEmpty()
    {
    	iExEngineMain.writeLog("iExRR iExchangeCheckRxQueueEmpty");
        byte row = 0;
        for (row=0;row<IX_MAX_RX_PRIORITY_QUEUE_SIZE;row++) {
            if (mRRPriorityRxData[row].mValid) {
                break;
            }
        }
        if (row >= IX_MAX_RX_PRIORITY_QUEUE_SIZE) {
            for (row=0;row<IX_MAX_RX_DATA_QUEUE_SIZE;row++) {
                if (mRRExchangeRxData[row].mValid) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Flushes partial messages. Each valid row is still reported, with the CRC flag set when
     * segments are missing, before all rows and receive flags are reset. iExchangeDeleteAllRxQueue
     * below does the same steps.
     */
    public void iExchangeClearAllRxQueue()
    {
    	iExEngineMain.writeLog("iExRR iExchangeClearAllRxQueue");

        for (byte i=0;i<IX_MAX_RX_PRIORITY_QUEUE_SIZE;i++) {
            if (mRRPriorityRxData[i].mValid) {
            	iExchangeSendPriorityDataIndication(i,false);
            }
            iExchangeInitPriorityRxData(i);
        }

        for (byte i=0;i<IX_MAX_RX_DATA_QUEUE_SIZE;i++) {
            if (mRRExchangeRxData[i].mValid) {
            	iExchangeSendExchangeRxDataIndication(i);
            }
            iExchangeInitExchangeRxData(i);
        }

        iExchangeClearRxGlobalData();
    }
    
    /**
     * Scans one packet of the given payload backward for PRIORITY_TERMINATOR that has
     * PRIORITY_TERMINATOR2 just before it; the length counts the bytes before that pair. For
     * example, with a packet length of 10, 3 segments and the pair at positions 5 and 6, the
     * result is 2 * 10 + 6 - 1 = 25. If no pair is found, the result is 0.
     */
    public short iExchangeCalculateMessageLength(byte [] payload,short index,byte total_seg)
    {
        short message_length = 0;

    	iExEngineMain.writeLog("iExRR iExchangeCalculateMessageLength");

        for (int position = mRRPriorityPacketLength-1; position >= 0; position--) {
            if (payload[index+position] == PRIORITY_TERMINATOR) {
                if (position <= 0) {
                    message_length = (short)((total_seg-1)*
                                             mRRPriorityPacketLength - 1);
                    return message_length;
                }

                if (payload[index+position-1] == PRIORITY_TERMINATOR2) {
                    message_length = (short)((total_seg-1)*
                                             mRRPriorityPacketLength + position - 1);
                    return message_length;
                }
            }
        }
        return message_length;
    }
    
    public void iExchangeDeleteAllRxQueue()
    {
        iExEngineMain.writeLog("iExRR iExchangeDeleteAllRxQueue");

        for (byte i=0;i<IX_MAX_RX_PRIORITY_QUEUE_SIZE;i++) {
            if (  mRRPriorityRxData[i].mValid) {
                iExchangeSendPriorityDataIndication(i,false);
            }
            iExchangeInitPriorityRxData(i);
        }
    
        for (byte i=0;i<IX_MAX_RX_DATA_QUEUE_SIZE;i++) {
            if (mRRExchangeRxData[i].mValid) {
            	iExchangeSendExchangeRxDataIndication(i);
            }
            iExchangeInitExchangeRxData(i);
        }

        iExchangeClearRxGlobalData();
    }
    
    /**
     * Gives the info byte for a segment index. For example, index 10 gives (10 & 0xF8) >>> 3 = 1.
     */
    public byte rr_row_mask(byte data)
    {
    	iExEngineMain.writeLog("iExRR rr_row_mask");
        return (byte)((data&ROW_MASK)>>>BIT_SHIFT);
    }

    /**
     * Gives the bit position within that byte. For example, 10 & 7 = 2.
     */
    public byte rr_bit_mask(byte data)
    {
    	iExEngineMain.writeLog("iExRR rr_bit_mask");
        return (byte)(data & BIT_MASK);
    }

    /**
     * Bit 0 is the most significant, so position 2 gives 0x20.
     */
    public byte bitmask_array(byte i)
    {
    	iExEngineMain.writeLog("iExRR bitmask_array");
        return (byte)(0x80 >>> i);
    }

    /**
     * Checks whether every segment of a row arrived. The info byte holding the last segment must
     * equal the table entry chosen by the low three bits of total_seg. Every earlier info byte
     * must be all ones.
     */
    public boolean check_crc(byte type, byte row, byte total_seg) 
    {
    	boolean status = true;
        byte[] bitmask = {
           (byte)0xFF,(byte)0x80,(byte)0xC0,(byte)0xE0,(byte)0xF0,(byte)0xF8,(byte)0xFC,(byte)0xFE,(byte)0xFF
        };
        // The last segment's index is total_seg - 1. For example, 10 segments give index 9, which
        // is info byte 1.
        byte total_row = rr_row_mask((byte)(total_seg - 1));

        iExEngineMain.writeLog("iExRR check_crc");
        if (type == PRIORITY) {
            if (mRRPriorityRxData[row].mSegmentInfo[total_row] != bitmask[rr_bit_mask(total_seg)]) {
                status = false;
            }
        } else if (type == EXCHANGE) {
            if (mRRExchangeRxData[row].mSegmentInfo[total_row] != bitmask[rr_bit_mask(total_seg)]) {
                status = false;
            }
        }

        // every row before the last one must have all segments received
        if(status && (total_row > 0)) {
            for (byte i=0;i<total_row;i++) {
                if(type == PRIORITY) {
                    if(mRRPriorityRxData[row].mSegmentInfo[i] != (byte)-1) {
                        return false;
                    }
                } else {
                    if(mRRExchangeRxData[row].mSegmentInfo[i] != (byte)-1) {
                        return false;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Picks the vocoder and both packet lengths from the interleave value. Unknown values keep
     * VSELP lengths but set a type that both segment senders and the receive path reject. The next
     * priority message is then staged without sending, because transmit is not yet enabled.
     */
    public void commonCallGrant(byte initial_new6to1_dispatch_ic)
    {
        iExEngineMain.writeLog("iExRR commonCallGrant(byte initial_new6to1_dispatch_ic)");
        if (initial_new6to1_dispatch_ic == INTERLEAVE6) {
            mRRVocoderType = IX_VSELP_TYPE;
            mRRPriorityPacketLength = IX_IPRIORITY_DATA_LENGTH_VSELP;
            mRRExchangePacketLength = IEXCHANGE_DATA_LENGTH_VSELP;
        } else if (initial_new6to1_dispatch_ic == INTERLEAVE5) {
            mRRVocoderType = IX_AMBE_TYPE;
            mRRPriorityPacketLength = IX_IPRIORITY_DATA_LENGTH_AMBE;
            mRRExchangePacketLength = IEXCHANGE_DATA_LENGTH_AMBE;
        } else {
            mRRVocoderType = UNKNOWN_TYPE;
            mRRPriorityPacketLength = IX_IPRIORITY_DATA_LENGTH_VSELP;
            mRRExchangePacketLength = IEXCHANGE_DATA_LENGTH_VSELP;
        }
        iExchangeCheckNextPriorityDatagram(false);
    }

    /**
     * Resets the count that gates early priority indications at the start of a traffic channel.
     */
    public void commonConnectTchCnf()
    {
        iExEngineMain.writeLog("iExRR commonConnectTchCnf(");
        mRRTotalRecCount = 0;
    }

    public void commonConnectTcchCnf()
    {
        iExEngineMain.writeLog("iExRR commonConnectTcchCnf()");
    }

    /**
     * Stages a priority message, then enables transmit only if one was loaded or the call type is
     * nonzero. The enable confirm sends the first segment.
     */
    public void commonCallTalking()
    {
        iExEngineMain.writeLog("iExRR commonCallTalking()");
        iExchangeCheckNextPriorityDatagram(false);
        if (mRRPriorityTxData.mValid || iExEngine.mCallType != 0) {
            iExchangeTxEnable();
        }
    }

    /**
     * Stops sending when the unit moves to listening. Loaded items stay in place.
     */
    public void commonCallListening()
    {
        iExEngineMain.writeLog("iExRR commonCallListening()");
        if (mRRTxActive) {
            iExchangeTxDisable();
        }
    }

    /**
     * Runs at end of transmission. If nothing is loaded and padding is off, or the byte count is
     * over the session limit, the floor is released at once. Otherwise the dekey flag is set so
     * the remaining data, pads and closing dekey go out first, through iExchangeCheckNextTxData or
     * a fresh enable.
     */
    public void commonEOT()
    {
        iExEngineMain.writeLog("iExRR commonEOT()");
        if (!mExchangeQueueDekey) {
            iExEngineMain.writeLog("iExRR commonEOT() mExchangeQueueDekey==false");
            iExchangeCheckNextPriorityDatagram(false);
        }
        iExEngineMain.writeLog("mRRExchangeSendPadBytes", mRRExchangeSendPadBytes ? 1 : 0);
        iExEngineMain.writeLog("mRRTransferCount", mRRTransferCount);
        iExEngineMain.writeLog("mRRMaxTxPerSession", mRRMaxTxPerSession);
        if ((!mRRExchangeSendPadBytes && !iExchangeCheckTxQueue()) || (mRRTransferCount > mRRMaxTxPerSession)) {
            iExEngineMain.writeLog("iExRR commonEOT() ( (mRRExchangeSendPadBytes == false) && (iExchangeCheckTxQueue()==false)|| (mRRTransferCount > mRRMaxTxPerSession))");
            iExchangeClearTxCounter();
            sendDispatchEventEOT();
        } else {
            iExEngineMain.writeLog("( iExRR commonEOT() !(mRRExchangeSendPadBytes == false) && (iExchangeCheckTxQueue()==false)|| (mRRTransferCount > mRRMaxTxPerSession))");
            mExchangeQueueDekey = true;
            if (mRRTxActive) {
                iExEngineMain.writeLog("iExRR commonEOT() mRRTxActive==true");
                iExchangeCheckNextTxData();
            } else {
                iExEngineMain.writeLog("iExRR commonEOT() mRRTxActive!=true");
                iExchangeTxEnable();
            }
        }
    }

    /**
     * Sets the vocoder back to VSELP lengths and sends a normal dekey indication. Transmit and
     * receive state are left untouched.
     */
    public void commonCallComplete()
    {
        iExEngineMain.writeLog("iExRR commonCallComplete()");
        mRRVocoderType = IX_VSELP_TYPE;
        mRRPriorityPacketLength = IX_IPRIORITY_DATA_LENGTH_VSELP;
        mRRExchangePacketLength = IEXCHANGE_DATA_LENGTH_VSELP;
        iExchangeSendExchangeTxDataIndication(IX_DEKEY_IND, (short) 0, IX_DEKEY_NORMAL, (byte) 0, (byte) 0);
    }

    public void commonHandleDispatchStop()
    {
        iExEngineMain.writeLog("iExRR commonHandleDispatchStop()");
        // Clearing the dekey flag first means iExchangeStopTx does not release the floor from
        // here. commonStopDispatchCall below uses the same order.
        mExchangeQueueDekey = false;
        iExchangeStopTx();
        if (mRRRxActive) {
            iExchangeClearAllRxQueue();
        }
        iExchangeClearRxGlobalData();
    }

    public void commonStopDispatchCall()
    {
        iExEngineMain.writeLog("iExRR commonStopDispatchCall()");
        mExchangeQueueDekey = false;
        iExchangeStopTx();
        if (mRRRxActive) {
            iExchangeClearAllRxQueue();
        }
        iExchangeClearRxGlobalData();
    }

    /**
     * Unlike the stop handlers, the dekey flag is left set, so the floor may be released. The
     * engine gets the normal dekey from iExchangeStopTx and then an error dekey.
     */
    public void commonCallFailed()
    {
        iExEngineMain.writeLog("iExRR commonCallFailed()");
        iExchangeStopTx();
        if (mRRRxActive) {
            iExchangeClearAllRxQueue();
        }
        iExchangeSendExchangeTxDataIndication(IX_DEKEY_IND, (short) 0, IX_DEKEY_ERROR, (byte) 0, (byte) 0);
        iExchangeClearRxGlobalData();
    }
    
    /**
     * Writes the crc/version byte and the segment type at the given index and the one after it.
     * reserved is not written.
     */
    public class iExchangeRxDataHeader
    {
		byte   crc_ixver;
		byte   segment_type;
		short  reserved;
	
		public void toData(byte[] data, short index) {
			iExEngineMain.writeLog("iExchangeRxDataHeader toData()");
			data[index] = crc_ixver;
			data[index+1] = segment_type;
		}
	}

	/**
	 * Writes the message number, crc/version and segment type into three consecutive bytes.
	 * reserved is not written.
	 */
	public class iExchangeRxPriHeader
	{
		byte   message_num;
		byte   crc_ixver;
		byte   segment_type;
		byte   reserved;
	
		public void toData(byte [] data, short index) {
			iExEngineMain.writeLog("iExchangeRxPriHeader toData()");
			data[index]   = message_num;
			data[index+1] = crc_ixver;
			data[index+2] = segment_type;
		}
	}

	/**
	 * One receive row: the buffer being filled, its match keys (id and segment total), the length
	 * and application id, the reporting flags, and the segment-received bitmap.
	 */
	public class iExchangeRxDataItem
	{
		byte[]  mRxData;
		boolean mValid;
		byte    mMessageID;
		byte    mCurrentNum;
		byte    mReserved;
		short   mAppID;
		short   mMessageLength;
		boolean mMessageSent;
		boolean mFirstMessageSent;
		byte    mTotalSeg;
		byte    mReserved1;
		byte    mReserved2;
		byte    mReserved3;
		/**
		 * Holds one bit per segment, eight segments per byte, with the lowest segment number in
		 * the most significant bit.
		 */
		byte[]  mSegmentInfo;

		public iExchangeRxDataItem() {
			iExEngineMain.writeLog("iExchagneRxDataItem iExchangeRxDataItem()");
			mValid = false;
			mMessageID = 0;
			mCurrentNum = 0;
			mReserved = 0;
			mAppID = 0;
			mMessageLength = 0;
			mMessageSent = false;
			mFirstMessageSent = false;
			mTotalSeg = 0;
			mReserved1 = 0;
			mReserved2 = 0;
			mReserved3 = 0;
			mSegmentInfo = new byte[IX_RX_SEGMENT_INFO_SIZE];
		}

		public void initialize() {
			iExEngineMain.writeLog("iExchagneRxDataItem initialize()");
			mValid = false;
			mMessageID = 0;
			mCurrentNum = 0;
			mReserved = 0;
			mAppID = 0;
			mMessageLength = 0;
			mMessageSent = false;
			mFirstMessageSent = false;
			mTotalSeg = 0;
			mReserved1 = 0;
			mReserved2 = 0;
			mReserved3 = 0;
			for (int i=0;i<IX_RX_SEGMENT_INFO_SIZE;i++) {
				mSegmentInfo[i] = 0;
			}
		}
	}

	/**
	 * One outgoing message. It holds a copy of the payload with a stream over it, the segment
	 * position and offset, the pass and first-segment counters, and two buffers: the frame sent to
	 * the DSP and the next segment's payload.
	 */
	public class iExchangeTxDataItem
	{
		/**
		 * A stream over mBufferData. Each fill reads the next segment from it, and a repeat pass
		 * replaces it to rewind to the start.
		 */
		ByteArrayInputStream mBuffer;
		byte[]  mBufferData;
		boolean mValid;
		byte    mMessageID;
		byte    mCallType;
		byte    mTxCount;
		short   mAppID;
		short   mMessageLength;
		byte    mCurrentNum;
		byte    mTotalSeg;
		byte    mReserved;
		byte    mFirstPacketTxCount;
		byte[]  mData;
		byte    mFingerPrint;
		byte    mReserved2;
		byte[]  mAppData;
		byte    mReserved3;
		short   mTxOffset;
		short   mReserved4;

		public iExchangeTxDataItem() {
			iExEngineMain.writeLog("iExchangeTxDataItem()");
			mValid = false;
			mMessageID = 0;
			mCallType = 0;
			mTxCount = 0;
			mAppID = 0;
			mMessageLength = 0;
			mCurrentNum = 0;
			mTotalSeg = 0;
			mReserved = 0;
			mFirstPacketTxCount = 0;
			mData = new byte[IX_MAX_IX_DATA_SIZE];
			mFingerPrint = 0;
			mReserved2 = 0;
			mAppData = new byte[IX_MAX_APP_DATA_SIZE];
			mReserved3 = 0;
			mTxOffset = 0;
			mReserved4 = 0;
		}

		/**
		 * Zeroes mAppData, then reads up to len bytes. Near the stream's end fewer bytes are read
		 * and the rest stay zero. len must not exceed IX_MAX_APP_DATA_SIZE, or the read throws
		 * IndexOutOfBoundsException. fillLastSegment works the same way.
		 */
		public void fillNextSegment(int len) {
			iExEngineMain.writeLog("iExchangeTxDataItem fillNextSegment(int len)");
			for (int i=0;i<IX_MAX_APP_DATA_SIZE;i++) {
				mAppData[i] = 0;
			}
			if (mBuffer != null) {
				mBuffer.read(mAppData, 0, len);
			}
		}

		public void fillLastSegment(int len) {
			iExEngineMain.writeLog("iExchangeTxDataItem fillLastSegment(int len)");
			for (int i=0;i<IX_MAX_APP_DATA_SIZE;i++) {
				mAppData[i] = 0;
			}
			if (mBuffer != null) {
				mBuffer.read(mAppData, 0, len);
			}
		}
	}

    /**
     * These are protocol-type values in the header byte. They also select which receive array
     * check_crc reads.
     */
    static final byte PRIORITY        		 = 0;
    static final byte EXCHANGE      		 = 1;

    /**
     * Twelve info bytes of eight bits each allow up to 96 segments per message, which is the upper
     * bound checked on inbound totals.
     */
    static final short IX_RX_SEGMENT_INFO_SIZE  = 12;
    /**
     * These are the offsets where the payload starts in exchange and priority receive buffers.
     */
    static final short IX_DATA_PAYLOAD_OFFSET  = 18;
	static final short IX_PRI_PAYLOAD_OFFSET   = 21;
	
	/**
	 * These split a segment index: the upper bits select the info byte, and the low three bits
	 * select the bit within it.
	 */
	static final int  ROW_MASK                  = 0xF8;
   	static final byte BIT_MASK           		= (byte)0x07;
   	static final byte BIT_SHIFT                 = (byte)3;

   	/**
   	 * This is the number of zero bytes written ahead of the header in each receive buffer.
   	 */
   	static final byte IX_OFFSET                 = 4;
   	static final byte IX_PRIORITY_BIT_SHIFT     = 4;
   	static final byte BLANK_BIT_MASK            = 0x00;
   	static final byte PROTOCOL_TYPE_MASK        = 0x07;

   	/**
   	 * This is the byte pair searched for by iExchangeCalculateMessageLength to find where a
   	 * priority message ends.
   	 */
   	static final byte PRIORITY_TERMINATOR          = 0x7F;
   	static final byte PRIORITY_TERMINATOR2         = 0x6E;
}
