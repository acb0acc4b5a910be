/*
 * Downloads incoming voice notes from a content server on a dedicated background handler thread
 * and reports each outcome through the caller's Message, wrapped by AsyncResult. The public
 * getVnFromServer builds a request record holding the target file name and the extension picked
 * from the page's ctype, then posts it to the handler. While a retry is pending, new requests are
 * posted with a 140 second delay instead. On the handler thread, the private getVnFromServer skips
 * pages whose id already has stored media. It then signs the request with chained HMAC-SHA1, sends
 * the URL-encoded JSON as a query parameter, and parses the JSON reply; on code "FF" it appends
 * the decoded audio to the file. Retry count, backoff and the in-retry flag are written on the
 * handler thread and read by the public entry point.
 */
package com.motorola.ptt.vn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.MediaDAO;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.VoicenoteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceNotesRetriever {

    /**
     * Per-request state, carried as the handler message's obj and also returned as the AsyncResult
     * result on failures; error is set to ERROR_DUPLICATE_VN_PAGE when the page id is already
     * stored.
     */
    public class VoiceNotesGetData {
        public ContentPageIq page = null;
        public String targetJIDs = "";
        public String origUfmi = "";
        public String ext = "";
        public String vnDownloadFileName = "";
        public long rcvTime = 0L;
        public Message msgResult = null;
        public int error = 0;
    }

    private static final int MSG_VOICE_NOTES_GET_START = 1;

    private static final int MAX_VOICE_NOTE_HTTP_RETRY = 3;
    /**
     * In milliseconds, 140 s, which equals the sum of the three backoff delays scheduleVnGetRetry
     * can produce (20 + 40 + 80 s).
     */
    private static final int WAIT_FOR_RETRY_TIMER = 140000;

    private static final String TAG_RSP = "rsp";
    private static final String TAG_CODE = "code";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_VNDATA = "vnData";
    private static final String TAG_CTYPE = "ctype";

    public static final String OPUS_VN_EXTENSION = ".vhd";
    public static final String VSELP_VN_EXTENSION = ".vnf";

    public static final int ERROR_DUPLICATE_VN_PAGE = 1;

    private static final String SHAREDSHA1KEY = "SHARED_SHA1_KEY_PLACEHOLDER";

    private static final String LOG_TAG = "VoiceNotesRetriever";

    private Context mContext;
    private Handler mHandler;
    /**
     * Remaining retries; decremented once per scheduled retry and restored to the maximum by
     * resetGetRetry.
     */
    private int mVnGetRetryCount = MAX_VOICE_NOTE_HTTP_RETRY;
    /**
     * Backoff multiplier: 0 means no retry has happened yet; each retry doubles it and the delay
     * is ten seconds times this value.
     */
    private int mGetRetryAfter = 0;
    private boolean mVnGetInRetry = false;

    /**
     * Overwritten by every buildVnGetPayload call; only signature2 reaches the request, as the
     * Base64 clientTag.
     */
    private String signature1;
    private String signature2;

    private class VoiceNotesGetHandler extends Handler {

        public VoiceNotesGetHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the HandlerThread's looper, so downloads, including delayed retries, are
         * processed one at a time off the caller's thread.
         */
        public void handleMessage(Message message) {
            switch (message.what) {
            case MSG_VOICE_NOTES_GET_START: {
                if (message.obj != null) {
                    getVnFromServer((VoiceNotesGetData) message.obj);
                }
                break;
            }
            }
        }
    };

    /**
     * sourceJID, targetJID and cType hold Base64 text, vnId holds the raw id, and clientTag holds
     * Base64 of the hex signature.
     */
    private class VoiceNotesGetJsonPayload {
        private String sourceJID = null;
        private String targetJID = null;
        private String vnId = null;
        private String clientTag = null;
        private String cType = null;
    }

    public VoiceNotesRetriever(Context context) {
        mContext = context;
        HandlerThread handlerThread = new HandlerThread(LOG_TAG);
        handlerThread.start();

        mHandler = new VoiceNotesGetHandler(handlerThread.getLooper());

        OLog.v(LOG_TAG, "VoiceNotesDataRetrieve Constructed");
    }

    /**
     * Public entry point. If no file name can be generated, it returns without queuing anything
     * and msgResult is never sent.
     */
    public void getVnFromServer(ContentPageIq contentPage, String targetJIDs, Message msgResult) {

        VoiceNotesGetData vnGetData = new VoiceNotesGetData();
        vnGetData.page = contentPage;
        vnGetData.targetJIDs = targetJIDs;
        vnGetData.msgResult = msgResult;
        vnGetData.rcvTime = System.currentTimeMillis();
        // Takes the part of orig before '@', e.g. "1234@host" gives "1234"; orig must contain '@'
        // or substring throws.
        vnGetData.origUfmi = contentPage.orig.substring(0, contentPage.orig.indexOf('@'));

        // A null or empty ctype leaves ext empty. Any ctype other than
        // "vn" or "vhd" leaves ext empty.
        if ((contentPage.ctype != null) && (!contentPage.ctype.isEmpty())) {
            if (contentPage.ctype.equals("vn")) {
                vnGetData.ext = VSELP_VN_EXTENSION;
            } else if (contentPage.ctype.equals("vhd")) {
                vnGetData.ext = OPUS_VN_EXTENSION;
            }
        }

        // ext may still be empty here when ctype was not "vn" or "vhd".
        vnGetData.vnDownloadFileName = VoicenoteUtils.generateVoiceNoteFileName(mContext,
                ConversationEvent.EventDirection.Incoming, vnGetData.origUfmi, vnGetData.rcvTime, vnGetData.ext);

        OLog.v(LOG_TAG, "downloadfilename is: " + vnGetData.vnDownloadFileName);

        if (vnGetData.vnDownloadFileName == null) {
            return;
        }

        // While a retry is pending, the new request waits WAIT_FOR_RETRY_TIMER so it runs after
        // the retry sequence can finish.
        if (!mVnGetInRetry) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_VOICE_NOTES_GET_START, vnGetData));
        } else {
            OLog.d(LOG_TAG, "VoiceNotes Get wait for previous retry to finish.");
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_VOICE_NOTES_GET_START, vnGetData),
                    WAIT_FOR_RETRY_TIMER);
        }
    }

    /**
     * Handler-side worker: duplicate check, payload signing, JSON and URL building, HTTPS fetch,
     * reply parsing and file write, in that order. Each failure branch sends msgResult at most
     * once and returns.
     */
    private void getVnFromServer(VoiceNotesGetData vnGetData) {

        Message msgResult = vnGetData.msgResult;

        // Only the page cid is looked up in MediaDAO; a non-null hit counts as already received.
        boolean isKnownVn = isKnownVnId(vnGetData.page.cid, vnGetData.origUfmi);

        if (isKnownVn) {
            vnGetData.error = ERROR_DUPLICATE_VN_PAGE;

            if (msgResult != null) {
                // The bare Exception only marks failure; the caller tells duplicates apart by
                // vnGetData.error.
                AsyncResult.forMessage(msgResult, vnGetData, new Exception());
                msgResult.sendToTarget();
            }

            return;
        }

        byte[] serverResponse = null;
        String dataserverUri = null;

        VoiceNotesGetJsonPayload vnGetPayload = null;

        try {
            vnGetPayload = buildVnGetPayload(vnGetData.page.orig, vnGetData.targetJIDs,
                    vnGetData.page.cid, vnGetData.page.ctype);
        } catch (SignatureException e) {
            OLog.e(LOG_TAG, "Fail to getVnFromServer");

            if (msgResult != null) {
                AsyncResult.forMessage(msgResult, vnGetData, e);
                msgResult.sendToTarget();
            }

            return;
        }

        String contentServerGetUrl = getContentServerGetUrl();

        String jsonDataPoint = null;

        try {
            JSONObject jObject = new JSONObject();

            jObject.put("sourceJID", vnGetPayload.sourceJID);
            jObject.put("targetJID", vnGetPayload.targetJID);
            jObject.put("vnID", vnGetPayload.vnId);
            jObject.put("clientTag", vnGetPayload.clientTag);
            jObject.put("ctype", vnGetPayload.cType);

            // JSONObject escapes the line breaks of the Base64 values as "\n";
            // strip these escaped line breaks from the string.
            jsonDataPoint = jObject.toString().replace("\\n", "");

            try {
                // The whole JSON text is URL-encoded and appended after the "vn=" query key from
                // getContentServerGetUrl.
                dataserverUri = contentServerGetUrl
                        + URLEncoder.encode(jsonDataPoint, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                OLog.e(LOG_TAG, "Cannot encode server URL");

                if (msgResult != null) {
                    AsyncResult.forMessage(msgResult, vnGetData, e);
                    msgResult.sendToTarget();
                }

                return;
            }
        } catch (JSONException e) {
            OLog.e(LOG_TAG, "Cannot create JSON string");

            if (msgResult != null) {
                AsyncResult.forMessage(msgResult, vnGetData, e);
                msgResult.sendToTarget();
            }

            return;
        }

        try {
            serverResponse = HttpsUtils.httpConnection(mContext, dataserverUri,
                    null, 2, false, null, 0, false);
        } catch (IOException e) {
            OLog.e(LOG_TAG,
                    "VoiceNotes File Download End: exception in http connection:" + e.getMessage());
            // scheduleVnGetRetry either re-posts this same request with backoff or reports e.
            // serverResponse stays null, so nothing below runs.
            scheduleVnGetRetry(vnGetData, msgResult, e);
        }

        if (serverResponse != null) {

            // Decoded with the platform default charset.
            String serverResponseJsonSring = new String(serverResponse);
            VoiceNotesGetResponse vnGetRsp = parseJsonResult(serverResponseJsonSring);

            if (vnGetRsp != null) {
                OLog.d(LOG_TAG,
                        "VoiceNotes File Download End ....mVnGetResponse: code" + " > "
                        + vnGetRsp.code + "; message > " + vnGetRsp.message);

                // Any parseable reply, success or not, clears the retry state, so requests that
                // arrive later are posted without delay.
                resetGetRetry();

                vnGetRsp.page = vnGetData.page;

                // Check to see if server returns VN data
                if (vnGetRsp.code.equals("FF")) {
                    // Only this branch writes the file; other codes still deliver vnGetRsp, with
                    // its code and message, to the caller as a non-error result.
                    vnGetRsp.vnDownloadFileName = vnGetData.vnDownloadFileName;
                    vnGetRsp.origUFMI = vnGetData.origUfmi;
                    vnGetRsp.rcvTime = vnGetData.rcvTime;

                    try {
                        // A false return means there was no decoded data or file; the method then
                        // returns without sending msgResult.
                        if (!saveVnDataToFile(vnGetRsp, msgResult)) {
                            return;
                        }
                    } catch (IOException e) {
                        OLog.e(LOG_TAG, "File write failed: " + e.toString());

                        if (msgResult != null) {
                            AsyncResult.forMessage(msgResult, vnGetData, e);
                            msgResult.sendToTarget();
                        }

                        return;
                    }
                }

                if (msgResult != null) {
                    AsyncResult.forMessage(msgResult, vnGetRsp, null);
                    msgResult.sendToTarget();
                }
            } else {
                // A reply that cannot be parsed also clears retry state and is reported as a
                // JSONException, with vnGetData as the result.
                resetGetRetry();

                if (msgResult != null) {
                    AsyncResult.forMessage(msgResult, vnGetData,
                            new JSONException("Invalid server response"));
                    msgResult.sendToTarget();
                }
            }
        }
    }

    /**
     * Computes signature1 as the HMAC of source+target+vnID keyed by vnID, then signature2 as the
     * HMAC of that hex string keyed by the shared key. Base64.DEFAULT output carries line breaks,
     * which the caller strips after JSON escaping. cType must be non-null, since getBytes is
     * called on it.
     */
    private VoiceNotesGetJsonPayload buildVnGetPayload(String sourceJID, String targetJID,
            String vnID, String cType) throws SignatureException {

        // Plain concatenation with no separator, so the server must join the fields in the same
        // order.
        String signature1Data = sourceJID + targetJID + vnID;

        signature1 = hmacSha1(signature1Data, vnID);
        signature2 = hmacSha1(signature1, SHAREDSHA1KEY);

        VoiceNotesGetJsonPayload vnJsonPayload = new VoiceNotesGetJsonPayload();

        String jsourceIDBase64 = Base64.encodeToString(sourceJID.getBytes(), Base64.DEFAULT);
        String jtargetIDBase64 = Base64.encodeToString(targetJID.getBytes(), Base64.DEFAULT);
        String jcTypeBase64 = Base64.encodeToString(cType.getBytes(), Base64.DEFAULT);

        vnJsonPayload.sourceJID = jsourceIDBase64;
        vnJsonPayload.targetJID = jtargetIDBase64;
        vnJsonPayload.vnId = vnID;
        vnJsonPayload.clientTag = Base64.encodeToString(signature2.getBytes(), Base64.DEFAULT);
        vnJsonPayload.cType = jcTypeBase64;

        return vnJsonPayload;
    }

    /**
     * Decodes vnData, appends it to the download file, then stores the estimated length in
     * fileLengthByTime. Returns true on success; write errors propagate as IOException.
     */
    private boolean saveVnDataToFile(VoiceNotesGetResponse vnGetRsp, Message msgResult)
            throws IOException {

        boolean result = true;
        byte[] decoded_data = Base64.decode(vnGetRsp.vnData, Base64.DEFAULT);
        File myfile = new File(vnGetRsp.vnDownloadFileName);
        if (decoded_data == null || myfile == null) {
            return false;
        }

        // The append flag keeps any bytes already in the file and adds the new data after them.
        FileOutputStream fout = new FileOutputStream(myfile, true);
        if (fout == null) {
            return false;
        }
        fout.write(decoded_data);
        fout.flush();
        fout.close();

        OLog.d(LOG_TAG, "File write success ! ");

        int nFileLength = calculateFileLength(vnGetRsp.vnDownloadFileName);
        vnGetRsp.fileLengthByTime = nFileLength;

        return result;
    }

    /**
     * Estimates length as (file size / 48, integer division) × 0.09, rounded. E.g. 4800 bytes
     * gives 100, then 9.0, so 9; 47 bytes gives 0.
     */
    private int calculateFileLength(String vnDownloadFileName) {
        int nFileLength = 0;

        File myFile = new File(vnDownloadFileName);
        // A missing file yields 0.
        if ((myFile != null) && (myFile.exists())) {
            long nPacketSize = myFile.length() / 48;
            double temp = ((double) nPacketSize) * 0.09;
            nFileLength = (int) Math.round(temp);
        }

        return nFileLength;
    }

    /**
     * Returns the HMAC-SHA1 as 40 lowercase hex digits. BigInteger(1, …) reads the bytes as
     * positive and %040x restores leading zeros, e.g. a digest starting 0x0A still yields "0a…".
     * Any failure, including algorithm lookup, becomes a SignatureException.
     */
    public static String hmacSha1(String value, String key) throws SignatureException {
        String result;
        try {
            // Get an hmac_sha1 key from the raw key bytes
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());
            result = String.format("%040x", new BigInteger(1, rawHmac));

        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;
    }

    private VoiceNotesGetResponse parseJsonResult(String sfgJsonStrLine) {

        VoiceNotesGetResponse vnGetRspResult = new VoiceNotesGetResponse();

        try {
            JSONObject jObject = new JSONObject(sfgJsonStrLine);

            // Without "vnData" the field is left unset, and saving it in the "FF" branch would
            // have nothing to decode.
            if (jObject.has(TAG_VNDATA)) {
                vnGetRspResult.vnData = jObject.getString(TAG_VNDATA);
            }

            // A missing "rsp" object, "code" or "message" makes the whole parse return null, and
            // the caller then reports an error result. "vnData" is optional.
            JSONObject jobj = jObject.getJSONObject(TAG_RSP);

            vnGetRspResult.code = jobj.getString(TAG_CODE);
            vnGetRspResult.message = jobj.getString(TAG_MESSAGE);
        } catch (JSONException e) {
            OLog.e(LOG_TAG, "Couldn't create JSON string!");
            vnGetRspResult = null;
        }

        return vnGetRspResult;
    }

    private String mContentServerGetUrl;

    /**
     * Reads the preference on every call; an empty address keeps the previously cached URL, which
     * is null until a non-empty address has been seen.
     */
    private String getContentServerGetUrl() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String serverAddress = prefs.getString("preference_content_server_address", "");

        if (!serverAddress.isEmpty()) {
            // E.g. address "S" gives "S/vnrcv?vn=", to which the encoded JSON is appended.
            mContentServerGetUrl = serverAddress + "/vnrcv?vn=";
        }

        return mContentServerGetUrl;
    }

    /**
     * Backoff trace from a reset state: first failure 0→1→2, delay 20 s, 2 left; second 4, 40 s, 1
     * left; third 8, 80 s, 0 left; a fourth failure resets state and reports e. This gives three
     * retries after the first attempt.
     */
    private void scheduleVnGetRetry(VoiceNotesGetData vnGetData, Message msgResult, IOException e) {

        OLog.d(LOG_TAG, "VoiceNotes Get Retry:  ");

        if (mVnGetRetryCount > 0) {
            if (mGetRetryAfter == 0) {
                mGetRetryAfter = 1;
            }

            mGetRetryAfter = mGetRetryAfter << 1;

            --mVnGetRetryCount;

            // Makes the public entry point delay newly arriving requests until resetGetRetry
            // clears it.
            mVnGetInRetry = true;

            OLog.d(LOG_TAG, "scheduling VoiceNotes GET from HTTP Server in "
                    + (mGetRetryAfter * 10) + " seconds " + "(numAttempts=" + mVnGetRetryCount
                    + ")");
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_VOICE_NOTES_GET_START, vnGetData),
                    (mGetRetryAfter * 10000));
        } else {
            OLog.w(LOG_TAG, "reached max connections attempts (" + mVnGetRetryCount
                    + "), giving up!");

            resetGetRetry();

            if (msgResult != null) {
                AsyncResult.forMessage(msgResult, vnGetData, e);
                msgResult.sendToTarget();
            }
        }
    }

    /**
     * Called after any parsed reply, parseable or not, and after giving up, so the next failure
     * starts the backoff from 20 s again.
     */
    private void resetGetRetry() {
        mVnGetRetryCount = MAX_VOICE_NOTE_HTTP_RETRY;
        mGetRetryAfter = 0;
        mVnGetInRetry = false;
    }

    /**
     * Only vnId is checked; number is not consulted.
     */
    private boolean isKnownVnId(String vnId, String number) {

        return (new MediaDAO().getMedia(mContext, vnId) != null);
    }
}
