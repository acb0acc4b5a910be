/*
 * Decodes request datagrams into fields and encodes the engine's response and indication packets.
 * The constructor hands the sender address and port to the base packet and parses the bytes once.
 * Parsing reads a version byte, skips a header-size byte and reads an opcode. It then reads the
 * opcode's own fields into inherited members such as mNMT, mAppID, mToken and mData, where the
 * engine reads them afterwards. Each static mk* builder starts with appendHeader, which writes the
 * same version, size and opcode layout that parse reads, then appends its own fields and returns
 * the finished bytes.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden.iexchange;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * iExchange client packet
 * 
 */
public class iExEngineClientPacket extends iExEnginePacket implements iExEngineConst {

    /**
     * Tag for OLog error lines; the writeLog trace lines go through iExEngineMain instead.
     */
    public static final String TAG = "MOT_iExEngine-Omega";

    public iExEngineClientPacket(byte data[], InetAddress address, int port) {
        super(address, port);
        iExEngineMain.writeLog("iExEngineClientPacket() in");
        // Parsing runs inside the constructor, so a fully built instance already holds the decoded
        // fields and there is no separate decode call.
        parse(data);
        iExEngineMain.writeLog("iExEngineClientPacket() out");
    }

    private void parse(byte data[]) {

        // Total byte count, taken before anything is consumed and passed to each
        // inputstream2bytearray call that reads the trailing payload.
        int length = data.length;
        ByteArrayInputStream b = new ByteArrayInputStream(data);

        iExEngineMain.writeLog("iExEngineClientPacket parse in");

        try {
            int version = b.read();

            // A wrong version is only logged, and decoding goes on with the same layout.
            if (version != IX_NMT_VERSION_NUM) {
                OLog.e(TAG, "bad version in iE packet:" + version);
            }

            // This is the header-size slot that appendHeader fills with IX_NMT_HEADER_SIZE; its
            // value is not checked here.
            b.read();// skip the second byte

            short nmt = readshort(b);
            // Stored before the switch, so the opcode is kept even when no case matches and no
            // other field gets set.
            mNMT = nmt;

            switch (nmt) {

                case IX_REGISTER_REQ:
                    iExEngineMain
                            .writeLog("iExEngineClientPacket IX_REGISTER_REQ");
                    // This size check only logs. Single-byte fields read past the end come back
                    // from ByteArrayInputStream.read as -1, which the casts store as (byte) -1,
                    // and no exception is raised.
                    if (b.available() < 8) {
                        OLog
                                .e(TAG,
                                        "unexpected size of registration req");
                    }
                    // One flags byte: bit 0 is the registration type, and the rest, shifted down
                    // by one, is the broadcast flag. For example 0x02 gives mRegType 0 and
                    // mBroadcastEnable 1, and 0x03 gives 1 and 1.
                    byte value = (byte) b.read();
                    mRegType = (byte) (value & 0x01);
                    mBroadcastEnable = (byte) (value >>> 1);
                    // After the flags come the app id, a one-byte app version and the token, and
                    // everything left over becomes mData.
                    mAppID = readshort(b);
                    mAppVer = (byte) b.read();
                    mToken = readint(b);
                    mData = inputstream2bytearray(b, length, true);
                    break;

                case IX_PRIORITY_SUB_REQ:
                    iExEngineMain
                            .writeLog("iExEngineClientPacket IX_PRIORITY_SUB_REQ");
                    if (b.available() < 7) {
                        OLog
                                .e(
                                        TAG,
                                        "unexpected size of priority data response");
                    }
                    // Subscription request body: one sub-type byte, the app id and the token, then
                    // the remainder as mData.
                    mSubType = (byte) b.read();
                    mAppID = readshort(b);
                    mToken = readint(b);
                    mData = inputstream2bytearray(b, length, true);
                    break;

                case IX_PRIORITY_DATA_REQ:
                    iExEngineMain
                            .writeLog("iExEngineClientPacket IX_PRIORITY_DATA_REQ");
                    if (b.available() < 1) {
                        OLog.e(TAG, "unexpected size of priority sub res");
                    }
                    // Priority data request body: tx count, fingerprint, app id, discover length,
                    // the discover bytes, then the remaining payload.
                    mTxCount = (byte) b.read();
                    mFingerPrint = (byte) b.read();
                    mAppID = readshort(b);
                    mDiscoverLen = readshort(b);
                    // The stream now sits just after the length field, so the bytes still
                    // available are the most the discover block can hold.
                    int discoverAvail = b.available();
                    if (mDiscoverLen < 0 || mDiscoverLen > discoverAvail) {
                        OLog.e(TAG, "unexpected discover length: "
                                + mDiscoverLen);
                        // A declared length outside 0..available is clamped, not rejected: a
                        // negative length becomes 0 and an oversized one becomes what is left. For
                        // example, a declared 20 with 12 bytes remaining reads 12 discover bytes.
                        mDiscoverLen = (short) (mDiscoverLen < 0 ? 0
                                : discoverAvail);
                    }
                    // This read has to come before the mData read, which takes the rest of the
                    // stream, or the discover bytes would end up in the payload.
                    mDiscover = inputstream2bytearray(b, mDiscoverLen);
                    mData = inputstream2bytearray(b, length, true);
                    break;

                case IX_SIMPLE_DATA_REQ:
                    iExEngineMain
                            .writeLog("iExEngineClientPacket IX_SIMPLE_DATA_REQ");
                    short content_tv = 0;
                    if (b.available() < 8) {
                        OLog
                                .e(TAG,
                                        "expected size of simple data response");
                    }
                    // Simple data request body: tx count, fingerprint, data length, app id, the
                    // packed content type and version, then the payload.
                    mTxCount = (byte) b.read();
                    mFingerPrint = (byte) b.read();
                    mDataLen = readshort(b);
                    mAppID = readshort(b);
                    content_tv = readshort(b);
                    // content_tv packs the version in its low 6 bits and the type in the next 10.
                    // For example 0x0283 (643) gives version 643 & 0x3f = 3 and type 643 >>> 6 =
                    // 10. The 0x3ff mask also drops the sign bits that >>> brings in when the
                    // short is negative.
                    mContentVer = (byte) (content_tv & SIMPLE_DATA_VERSION_MASK);
                    mContentType = (short) ((content_tv >>> 6) & SIMPLE_DATA_TYPE_MASK);
                    // The payload is read first so its length can size the rebuilt buffer.
                    byte[] tempdata = inputstream2bytearray(b, length, true);
                    // rebuild the message: length, app id, content type/version, then payload
                    mData = new byte[tempdata.length
                            + IX_SIMPLE_DATA_MSG_MSG_SIZE
                            + IX_SIMPLE_DATA_MSG_APP_ID_SIZE
                            + IX_SIMPLE_DATA_CONTENT_TYPE_VER_SIZE];
                    // Layout of the rebuilt mData: bytes 0-1 hold the data length, 2-3 the app id
                    // and 4-5 the unsplit content_tv, and the payload starts at offset 6. A
                    // 10-byte payload gives a 16-byte mData. The offsets are sums of the size
                    // constants, so changing one constant moves every later field.
                    iExPacket.copy_short(mData,
                            (short) 0, mDataLen);
                    iExPacket.copy_short(mData,
                            (short) (IX_SIMPLE_DATA_MSG_MSG_SIZE), mAppID);
                    iExPacket.copy_short(mData,
                            (short) (IX_SIMPLE_DATA_MSG_MSG_SIZE
                                    + IX_SIMPLE_DATA_MSG_APP_ID_SIZE), content_tv);
                    iExPacket
                            .copy_bytes(
                                    mData,
                                    (short) (IX_SIMPLE_DATA_MSG_MSG_SIZE
                                            + IX_SIMPLE_DATA_MSG_APP_ID_SIZE
                                            + IX_SIMPLE_DATA_CONTENT_TYPE_VER_SIZE),
                                    tempdata, (short) 0, (short) tempdata.length);
                    iExEngineMain.writeLog(
                            "iExEngineClientPacket mAppId:", mAppID);
                    iExEngineMain.writeLog(
                            "iExEngineClientPacket mDataLen:",
                            mDataLen);
                    iExEngineMain.writeLog(
                            "iExEngineClientPacket content_tv:", content_tv);
                    iExEngineMain.writeLog(
                            "iExEngineClientPacket mFingerPrint:", mFingerPrint);
                    iExEngineMain.writeLog("iExEngineClientPacket mTxCount:",
                            mTxCount);
                    iExEngineMain.writeLog(mData);

                    break;

                default:
                    // Any other opcode, including request opcodes defined in iExEngineConst, sets
                    // only mNMT here.
                    OLog.e(TAG, "unexpected nmt packet : " + nmt);
                    break;
            }

        } finally {
            // Runs even if a read throws. A failing close is ignored, and closing a
            // ByteArrayInputStream has no effect in any case.
            try {
                b.close();
            } catch (IOException e) {

            }
        }

        iExEngineMain.writeLog("iExEngineClientPacket parse out");

    }

    /**
     * Writes the header in the layout parse reads: the version byte, then IX_NMT_HEADER_SIZE in
     * the slot parse skips, then the opcode bytes from short2bytes. Every mk* builder calls this
     * first, so a change here changes every outgoing packet.
     */
    private static void appendHeader(ByteArrayOutputStream s, int nmt) {

        s.write(IX_NMT_VERSION_NUM);
        s.write(IX_NMT_HEADER_SIZE);
        byte data[] = short2bytes(nmt);
        s.write(data, 0, data.length);
    }

    /**
     * Registration reply: the header with opcode IX_REGISTER_RES, followed by one result byte.
     */
    public static byte[] mkRegisterRsp(byte result) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        iExEngineMain.writeLog("iExEngineClientPacket mkRegisterRsp in");

        appendHeader(buffer, IX_REGISTER_RES);

        buffer.write(result);
        byte data[] = buffer.toByteArray();

        iExEngineMain.writeLog("iExEngineClientPacket mkRegisterRsp bytes: ");
        iExEngineMain.writeLog(data);

        try {
            // Closing a ByteArrayOutputStream has no effect, and toByteArray has already taken the
            // bytes out.
            buffer.close();
        } catch (IOException e) {
        }

        iExEngineMain.writeLog("iExEngineClientPacket mkRegisterRsp out");
        return data;

    }

    /**
     * Priority data reply: header, result, then tx count and fingerprint. These are the same two
     * fields parse reads at the start of priority and simple data requests, so a reply can carry
     * back the values of the request it answers.
     */
    public static byte[] mkPriDataRsp(byte result, byte txcount,
            byte fingerprint) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        iExEngineMain.writeLog("iExEngineClientPacket mkPriDataRsp in");

        appendHeader(buffer, IX_PRIORITY_DATA_RES);

        buffer.write(result);
        buffer.write(txcount);
        buffer.write(fingerprint);
        byte data[] = buffer.toByteArray();

        iExEngineMain.writeLog("iExEngineClientPacket mkPriDataRsp bytes: ");
        iExEngineMain.writeLog(data);

        try {
            buffer.close();
        } catch (IOException e) {
        }

        iExEngineMain.writeLog("iExEngineClientPacket mkPriDataRsp out");

        return data;
    }

    /**
     * Same body layout as mkPriDataRsp but under opcode IX_SIMPLE_DATA_RES. It logs the three
     * fields one by one instead of dumping the whole buffer.
     */
    public static byte[] mkSimpleDataRsp(byte result, byte txcount,
            byte fingerprint) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        iExEngineMain.writeLog("iExEngineClientPacket mkSimpleDataRsp in");

        appendHeader(buffer, IX_SIMPLE_DATA_RES);

        buffer.write(result);
        buffer.write(txcount);
        buffer.write(fingerprint);

        byte data[] = buffer.toByteArray();
        iExEngineMain.writeLog("iExEngineClientPacket result", result);
        iExEngineMain.writeLog("iExEngineClientPacket FingerPrint:",
                fingerprint);
        iExEngineMain.writeLog("iExEngineClientPacket TxCount:", txcount);

        try {
            buffer.close();
        } catch (IOException e) {
        }

        iExEngineMain.writeLog("iExEngineClientPacket mkSimpleDataRsp out");

        return data;
    }

    /**
     * Subscription reply: the header with opcode IX_PRIORITY_SUB_RES and a single result byte.
     */
    public static byte[] mkPriSubRsp(byte result) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        iExEngineMain.writeLog("iExEngineClientPacket mkPriSubRsp in");

        appendHeader(buffer, IX_PRIORITY_SUB_RES);

        buffer.write(result);

        byte data[] = buffer.toByteArray();

        iExEngineMain.writeLog("iExEngineClientPacket mkPriSubRsp bytes: ");
        iExEngineMain.writeLog(data);

        try {
            buffer.close();
        } catch (IOException e) {
        }

        iExEngineMain.writeLog("iExEngineClientPacket mkPriSubRsp out");

        return data;
    }

    /**
     * Priority data indication: header, message count and crc byte. Then come exactly 1
     * segment-type byte, 12 segment bytes and 2 size bytes, taken from the front of the given
     * arrays, and finally the whole payload. That makes 17 bytes plus the payload after the
     * header. Each array must be at least its constant size or write throws
     * IndexOutOfBoundsException, and longer arrays are cut short.
     */
    public static byte[] mkPriDataInd(byte msgcount, byte crc_v,
            byte priority_msg_segment_type[], byte priority_msg_segments[],
            byte msg_size[], byte payload[]) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        iExEngineMain.writeLog("iExEngineClientPacket mkPriDataInd in");

        appendHeader(buffer, IX_PRIORITY_DATA_IND);
        buffer.write(msgcount);
        buffer.write(crc_v);
        buffer.write(priority_msg_segment_type, 0,
                IX_PRIORITY_MSG_SEGMENT_TYPE_SIZE);
        buffer.write(priority_msg_segments, 0, IX_PRIORITY_MSG_SEGMENTS_SIZE);
        buffer.write(msg_size, 0, IX_PRIORITY_MSG_LENGTH_SIZE);
        buffer.write(payload, 0, payload.length);

        byte data[] = buffer.toByteArray();

        try {
            buffer.close();
        } catch (IOException e) {
        }

        iExEngineMain.writeLog("iExEngineClientPacket mkPriDataInd out");

        return data;
    }

    /**
     * Data indication in the simple-data layout: header and crc byte, then 1 segment-type byte, 12
     * segment bytes, 2 size bytes, 2 app-id bytes and 2 content type and version bytes, then the
     * payload. Unlike mkPriDataInd it has no message count byte. The same minimum array lengths
     * apply.
     */
    public static byte[] mkDataInd(byte crc_v, byte msg_segment_type[],
            byte msg_segments[], byte msg_size[], short appid,
            short content_t_v, byte payload[]) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        iExEngineMain.writeLog("iExEngineClientPacket mkDataInd in");

        appendHeader(buffer, IX_DATA_IND);
        buffer.write(crc_v);
        buffer.write(msg_segment_type, 0, IX_SIMPLE_DATA_MSG_SEGMENT_TYPE_SIZE);
        buffer.write(msg_segments, 0, IX_SIMPLE_DATA_MSG_SEGMENTS_SIZE);
        buffer.write(msg_size, 0, IX_SIMPLE_DATA_MSG_MSG_SIZE);
        buffer.write(short2bytes(appid), 0, IX_SIMPLE_DATA_MSG_APP_ID_SIZE);
        buffer.write(short2bytes(content_t_v), 0,
                IX_SIMPLE_DATA_CONTENT_TYPE_VER_SIZE);
        buffer.write(payload, 0, payload.length);

        byte data[] = buffer.toByteArray();

        try {
            buffer.close();
        } catch (IOException e) {
        }

        iExEngineMain.writeLog("iExEngineClientPacket mkDataInd out");

        return data;
    }

}
