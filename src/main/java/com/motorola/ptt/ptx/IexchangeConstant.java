/*
 * Shared constants for sending and receiving iExchange messages through intents. They cover send
 * status codes, request type codes, intent action names, extra key names and one-byte result
 * values.
 */
package com.motorola.ptt.ptx;

public class IexchangeConstant
{
    /**
     * Int status codes for a send request: 0 is success and 1 to 4 are the failure reasons.
     */
    public static final int PTX_SEND_REQUEST_ERR_UNKNOWN_REASON = 3;
    public static final int PTX_SEND_REQUEST_ERR_WRONG_ID = 4;
    public static final int PTX_SEND_REQUEST_ERR_WRONG_REQUEST_LENGTH = 1;
    public static final int PTX_SEND_REQUEST_ERR_WRONG_REQUEST_TYPE = 2;
    public static final int PTX_SEND_REQUEST_OK = 0;
    /**
     * Request type codes 31 to 34 select a private or group message, each as text or data; the
     * range does not overlap the 0 to 4 status codes.
     */
    public static final int SEND_GROUP_DATA_MESSAGE = 34;
    public static final int SEND_GROUP_TEXT_MESSAGE = 33;
    public static final int SEND_PRIVATE_DATA_MESSAGE = 32;
    public static final int SEND_PRIVATE_TEXT_MESSAGE = 31;
    /**
     * Action names must match character for character on the sending and the receiving side.
     */
    public static final String ACTION_IEXCHANGE_RESPONSE =
            "com.motorola.ptt.ptx.ACTION_IEXCHANGE_RESPONSE";

    public static final String ACTION_IEXCHANGE_MESSAGE_RECEIVED =
        "com.motorola.ptt.ptx.ACTION_IEXCHANGE_MESSAGE_RECEIVED";
    public static final String ACTION_SEND_IEXCHANGE_GROUP_DATA_MESSAGE =
        "com.motorola.ptt.ptx.ACTION_SEND_IEXCHANGE_GROUP_DATA_MESSAGE";
    public static final String ACTION_SEND_IEXCHANGE_GROUP_TEXT_MESSAGE =
        "com.motorola.ptt.ptx.ACTION_SEND_IEXCHANGE_GROUP_TEXT_MESSAGE";
    public static final String ACTION_SEND_IEXCHANGE_PRIVATE_DATA_MESSAGE =
        "com.motorola.ptt.ptx.ACTION_SEND_IEXCHANGE_PRIVATE_DATA_MESSAGE";
    public static final String ACTION_SEND_IEXCHANGE_PRIVATE_TEXT_MESSAGE =
        "com.motorola.ptt.ptx.ACTION_SEND_IEXCHANGE_PRIVATE_TEXT_MESSAGE";
    /**
     * Extra keys are grouped by prefix: iExchangeReq keys carry request fields, iExchangeInd keys
     * describe received data, and iExchangeRsp keys carry a response's request type and result.
     */
    public static final String AREA = "iExchangeReqArea";
    public static final String DATA = "iExchangeReqData";
    public static final String DESTINATION_ADDR = "iExchangeReqDestinationAddress";
    public static final String GROUP_NUMBER = "iExchangeReqGroupNumber";
    public static final String IND_DATA = "iExchangeIndData";
    public static final String IND_DATA_LENGTH = "iExchangeIndDataLength";
    public static final String IND_DATA_REMOTE_PORT = "iExchangeIndDataRemotePort";
    public static final String IND_DATA_TYPE = "iExchangeIndDataType";
    public static final String LOCAL_PORT = "iExchangeReqLocalPort";
    public static final String REMOTE_PORT = "iExchangeReqRemotePort";
    /**
     * Extras are matched on this exact spelling, so both sides should use the constant rather than
     * retyping the string.
     */
    public static final String RSP_IEXCHANGE_REQ_TYPE = "iExchangeRspReqestType";
    public static final String RSP_IEXCHANGE_RESULT = "iExchangeRspResult";
    public static final String TEXT = "iExchangeReqText";
    
    /**
     * Result values 0x00 to 0x05 are bytes, while the send status codes above are ints, so the two
     * sets are not interchangeable.
     */
    public static final byte RESULT_RESERVED = (byte)0x00;
    public static final byte RESULT_SUCCESSFUL = (byte)0x01;
    public static final byte RESULT_ERROR_INVALID_ID = (byte)0x02;
    public static final byte RESULT_ERROR_MESSAGE_TOO_LONG = (byte)0x03;
    public static final byte RESULT_ERROR_GENERIC_FAILURE = (byte)0x04;
    public static final byte RESULT_IN_PROGRESS = (byte)0x05;
}
