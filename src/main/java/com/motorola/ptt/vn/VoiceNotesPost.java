/*
 * Uploads a recorded voice note file to a content server on a background thread and reports the
 * outcome through the caller's Message. The public postVnToServer packs its arguments into a
 * VoiceNotesPostData and queues it to VoiceNotesPostHandler. That handler's thread reads the file,
 * builds a signed payload with buildVnPostPayload, posts it with HttpsUtils and parses the reply
 * with parseJsonResult. A failed connection goes to scheduleVnPostRetry, which re-queues the same
 * data with a doubling delay. The retry counters and mVnPostInRetry are shared by every post made
 * through one instance, so a post that arrives during a retry is held back.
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

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceNotesPost {
    /**
     * Codes compared against VoiceNotesPostResponse.code; this class itself only ever sets
     * PARSE_ERROR, when the reply cannot be read.
     */
    public static final String HTTP_RSP_CODE_SUCCESS              = "FF";
    public static final String HTTP_RSP_CODE_SERVER_ERROR         = "FE";
    public static final String HTTP_RSP_CODE_BAD_REQUEST_DATA     = "00";//This is the value for BadRequestData
    public static final String HTTP_RSP_CODE_DATA_EXPIRED         = "01";
    public static final String HTTP_RSP_CODE_BAD_SOURCE_JID       = "02";
    public static final String HTTP_RSP_CODE_BAD_TARGET_JID       = "03";
    public static final String HTTP_RSP_CODE_PARSE_ERROR	         = "04";

    private static final String LOG_TAG = "VoiceNotesPost";
    private static final String TAG_RSP = "rsp";
    private static final String TAG_VNID = "vnID";
    private static final String TAG_CODE = "code";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_CTYPE = "ctype";

    private static final int MAX_VOICE_NOTE_HTTP_RETRY = 3;
    /**
     * Retries left in the current failure run; it counts down from 3 in scheduleVnPostRetry and is
     * restored by resetPostRetry.
     */
    private int mVnPostRetryCount = MAX_VOICE_NOTE_HTTP_RETRY;
    /**
     * Backoff multiplier in units of 10 seconds: 0 when idle, then 2, 4 and 8 on successive
     * retries.
     */
    private int mPostRetryAfter = 0;
    /**
     * True while a retry is pending; the public postVnToServer reads it to decide whether to defer
     * a new post.
     */
    private boolean mVnPostInRetry = false;

    /**
     * 140000 ms is 140 s, the sum of the three retry delays of 20, 40 and 80 seconds.
     */
    private static final int WAIT_FOR_RETRY_TIMER = 140000;

    /**
     * Both are overwritten on every payload build, and signature2 is derived from signature1.
     */
    private String signature1;
    private String signature2;

    private Context mContext;
    private Handler mHandler;

    /**
     * Wire form of one upload, in which every field holds Base64 text.
     */
    private class VoiceNotesJsonPayload {
        private String sourceJID = "";
        private String targetJIDs = "";
        private String cType = "";
        private String vnData = "";
        private String clientTag = "";
    }

    /**
     * Request queued to the handler thread; when msgResult is null the outcome is never reported.
     */
    public class VoiceNotesPostData {
        public String sourceJID = "";
        public String targetJIDs = "";
        public String vnUploadFileUri = "";
        public String cType = "";
        public Message msgResult = null;
    }

    /**
     * Delivered to the caller after any completed HTTP exchange; code holds the server's rsp code,
     * or PARSE_ERROR.
     */
    public class VoiceNotesPostResponse {
        public String code = "";
        public String message = "";
        public String vnId = "";
        public String vnUploadFileUri = "";
    }

    private class VoiceNotesPostHandler extends Handler {
        private static final int MSG_VOICE_NOTES_POST_START = 1;

        public VoiceNotesPostHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VOICE_NOTES_POST_START:
                    // Messages without post data are dropped.
                    if (msg.obj != null) {
                        postVnToServer((VoiceNotesPostData)msg.obj);
                    }
                    break;
                default:
            }
        }
    }

    public VoiceNotesPost(Context context) {
        mContext = context;
        // Uploads, retries and deferred posts all run one at a time on this single thread, so a
        // slow HTTP call delays everything queued behind it.
        HandlerThread thread = new HandlerThread("VoiceNotesDataPost");
        thread.start();
        mHandler = new VoiceNotesPostHandler(thread.getLooper());
        OLog.v(LOG_TAG, "VoiceNotesDataPost Constructed");
    }

    public void postVnToServer(String sourceJID, String targetJIDs, String voiceNotesUploadFileUri, Message messageResult) {
        VoiceNotesPostData vnPostData = new VoiceNotesPostData();
        vnPostData.vnUploadFileUri = voiceNotesUploadFileUri;
        vnPostData.sourceJID = sourceJID;
        vnPostData.targetJIDs = targetJIDs;
        // Takes the text after the last dot, so "note.vnf" gives "vnf", which becomes "vn", while
        // "note.amr" keeps "amr". A path with no dot gives index 0 and the whole path.
        String ext = voiceNotesUploadFileUri.substring(voiceNotesUploadFileUri.lastIndexOf('.')+1);
        if("vnf".equals(ext)){
            ext = "vn";
        }
        vnPostData.cType = ext;
        vnPostData.msgResult = messageResult;

        // if there is no retry in process
        if (!mVnPostInRetry) {
            // Send Voice Notes Audio File to Content Server
            mHandler.sendMessage(mHandler.obtainMessage(VoiceNotesPostHandler.MSG_VOICE_NOTES_POST_START, vnPostData));
        } else {
            OLog.d(LOG_TAG, "VoiceNotes Post wait for previous retry to finish.");
            // schedule the post to be sent after previous retry finishes
            mHandler.sendMessageDelayed(mHandler.obtainMessage(VoiceNotesPostHandler.MSG_VOICE_NOTES_POST_START, vnPostData), WAIT_FOR_RETRY_TIMER);
        }
    }

    /**
     * Each early failure reports the post data with an exception and returns. An IOException from
     * the connection is handed to the retry logic instead of being reported at once.
     */
    private void postVnToServer(VoiceNotesPostData vnPostData) {
        Message messageResult = vnPostData.msgResult;
        /**************** Read VoiceNotes File ****************/
        File vnFile = new File(vnPostData.vnUploadFileUri);
        byte[] vnData = ReadBytesFromFile(vnFile);

        // Null means the file could not be opened or read. An empty file yields an empty array,
        // which then fails the length check in buildVnPostPayload.
        if (null == vnData) {
            // If the recorded VN Data cannot be read, report the failure to the caller
            OLog.e(LOG_TAG, "Cannot read VoiceNotes audio recorded file");
            if (null != messageResult) {
                AsyncResult.forMessage(messageResult, vnPostData, new Exception());
                messageResult.sendToTarget();
            }
            return;
        }

        /**************** Build Json Payload ****************/
        VoiceNotesJsonPayload vnDataPayload = null;
        try {
            vnDataPayload = buildVnPostPayload(vnPostData.sourceJID, vnPostData.targetJIDs, vnPostData.cType, vnData);
        } catch(SignatureException e){
            OLog.e(LOG_TAG, "Fail to create Post Payload!");
            if (null != messageResult) {
                AsyncResult.forMessage(messageResult, vnPostData, e);
                messageResult.sendToTarget();
            }
            return;
        }

        /************ Build Json (Post data) **************/
        OLog.d(LOG_TAG, "Voice Notes File Upload Start ------");
        String postaData = null;
        try {
            JSONObject jPost = new JSONObject();
            jPost.put("sourceJID", vnDataPayload.sourceJID);
            jPost.put("targetJIDs", vnDataPayload.targetJIDs);
            jPost.put("ctype", vnDataPayload.cType);
            jPost.put("vnData", vnDataPayload.vnData);
            jPost.put("clientTag", vnDataPayload.clientTag);

            postaData = jPost.toString();
        } catch (JSONException jsonException) {
            OLog.e(LOG_TAG, "Cannot create JSON String");
            if (null != messageResult) {
                AsyncResult.forMessage(messageResult, vnPostData, jsonException);
                messageResult.sendToTarget();
            }
            return;
        }
        String serverUrl;
        byte[] responseByte = null;
        serverUrl = getContentServerPostUrl();

        /*************** Send To Server *************************/
        try {
            // If this throws, responseByte stays null, so the block below is skipped and the retry
            // path alone decides what happens next.
            responseByte = HttpsUtils.httpConnection(mContext, serverUrl, postaData.getBytes(), 1, false, null, 0, false);
        } catch (IOException e) {
            OLog.e(LOG_TAG, "VoiceNotes File Upload End: exception in http connection:" + e.getMessage());
            scheduleVnPostRetry(vnPostData, messageResult, e);
        }
        // Any reply body counts as a finished post: the result is delivered and the retry state is
        // reset even when the code is an error such as DATA_EXPIRED.
        if (responseByte != null) {
            String responseMsg = new String(responseByte);
            // parse response and send to GUI...
            VoiceNotesPostResponse vnPostRsp = parseJsonResult(responseMsg);
            vnPostRsp.vnUploadFileUri = vnPostData.vnUploadFileUri;
            OLog.v(LOG_TAG, "VoiceNotesUploadFileName:" + vnPostRsp.vnUploadFileUri);

            if (null != messageResult) {
                AsyncResult.forMessage(messageResult, vnPostRsp , null);
                messageResult.sendToTarget();
            }
            resetPostRetry();
        }
    }

    /**
     * Signs the NO_WRAP Base64 audio text with HMAC-SHA1, keyed by its own first 64 characters. It
     * then signs that signature again with a fixed key to form clientTag, and Base64-encodes the
     * three text fields.
     */
    private VoiceNotesJsonPayload buildVnPostPayload(String sourceJID, String targetJIDs, String cType, byte[] vnData) throws SignatureException {
        String signature1Value;
        String signature1Key;

        String base64EncodedVn = Base64.encodeToString(vnData, Base64.NO_WRAP);
        signature1Value = sourceJID + targetJIDs + base64EncodedVn;
        // Base64 of n bytes is 4*ceil(n/3) characters long. A 45-byte file gives 60 characters and
        // throws, while a 46-byte file gives exactly 64.
        if (base64EncodedVn.length() < 64) {
            throw new SignatureException("VoiceNotes data too short to sign");
        }
        signature1Key = base64EncodedVn.substring(0,64);
        signature1 = HttpsUtils.hmacSha1(signature1Value, signature1Key);
        signature2 = HttpsUtils.hmacSha1(signature1, "CLIENT_TAG_SECRET_KEY_PLACEHOLDER");

        VoiceNotesJsonPayload vnJsonPayload = new VoiceNotesJsonPayload();

        OLog.d(LOG_TAG, "sourceJID = " + sourceJID + "; targetJIDs = " + targetJIDs + "; cType = " + cType);

        // Unlike the NO_WRAP audio text, DEFAULT lets the encoder add line breaks to these fields
        // and to clientTag.
        String base64BytesSourceID = Base64.encodeToString(sourceJID.getBytes(), Base64.DEFAULT);
        String base64BytesTargetID = Base64.encodeToString(targetJIDs.getBytes(), Base64.DEFAULT);
        String base64BytesCTypeID  = Base64.encodeToString(cType.getBytes(), Base64.DEFAULT);

        vnJsonPayload.sourceJID = base64BytesSourceID;
        vnJsonPayload.targetJIDs = base64BytesTargetID;
        vnJsonPayload.cType = base64BytesCTypeID;
        vnJsonPayload.vnData = base64EncodedVn;

        String signature2Encoded = Base64.encodeToString(signature2.getBytes(), Base64.DEFAULT);
        vnJsonPayload.clientTag = signature2Encoded;

        return vnJsonPayload;
    }


    /**
     * Copies the file in 4096-byte chunks into memory and returns null when opening, reading or
     * closing fails.
     */
    private byte[] ReadBytesFromFile(File inputStreamFile) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputByteStream = null;
        byte[] bytesReturned = null;

        try {
            int bytesRead;
            byte[] bytesInFile = new byte[4096];
            outputByteStream = new ByteArrayOutputStream();
            inputStream = new FileInputStream(inputStreamFile);

            while ((bytesRead = inputStream.read(bytesInFile)) != -1) {
                outputByteStream.write(bytesInFile, 0, bytesRead);
            }
        } catch (IOException ioException) {
            OLog.e(LOG_TAG,"Cannot copy VoiceNotes recorded audio file to output stream");
            // Clearing the stream here is what makes the method return null, rather than a partial
            // array.
            outputByteStream = null;
        } finally {
            try {
                if (outputByteStream != null) {
                    outputByteStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioException) {
                OLog.e(LOG_TAG,"Cannot close VoiceNotes recorded audio stream");
                outputByteStream = null;
            }
        }

        if (outputByteStream !=null) {
            bytesReturned = outputByteStream.toByteArray();
        }

        return bytesReturned;
    }

    /**
     * Returns the stored server address with "/vnsnd" appended, or an empty string when no address
     * is stored.
     */
    private String getContentServerPostUrl() {
        String contentServerPostUrl = "";

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String contentServerUrl = sharedPref.getString("preference_content_server_address", "");

        if (!contentServerUrl.isEmpty()) {
            contentServerPostUrl = contentServerUrl + "/vnsnd";
        }

        return contentServerPostUrl;
    }

    /**
     * Never throws. A reply without valid JSON, an rsp object, or rsp's code or message gets code
     * PARSE_ERROR, and vnId may still be set if it was read first.
     */
    private VoiceNotesPostResponse parseJsonResult(String serverResponse) {
        OLog.d(LOG_TAG, "VoiceNotes Post Response: > " + serverResponse);
        VoiceNotesPostResponse vnPostRspResult = new VoiceNotesPostResponse();
        try {
            JSONObject postRspResult = new JSONObject(serverResponse);

            // vnID is optional, so vnId stays empty when the server omits it.
            if (postRspResult.has(TAG_VNID)) {
                vnPostRspResult.vnId = postRspResult.getString(TAG_VNID);
            }

            JSONObject rspObj = postRspResult.getJSONObject(TAG_RSP);
            vnPostRspResult.code = rspObj.getString(TAG_CODE);
            vnPostRspResult.message = rspObj.getString(TAG_MESSAGE);

        } catch (JSONException uploadErrorException) {
            OLog.e(LOG_TAG, "parseJsonResult: Couldn't create JSON string!");
            vnPostRspResult.code = HTTP_RSP_CODE_PARSE_ERROR;
        }

        return vnPostRspResult;
    }

    /**
     * With the count at 3, successive failures wait 20, 40 and 80 seconds while the count drops to
     * 2, 1 and 0. The fourth failure gives up, so one post makes four attempts in total.
     */
    private void scheduleVnPostRetry(VoiceNotesPostData vnPostData, Message messageResult, IOException e) {
        OLog.d(LOG_TAG, "VoiceNotes Post Retry:  ");
        if (mVnPostRetryCount > 0) {
            if (mPostRetryAfter == 0) {
                mPostRetryAfter = 1;
            }
            mPostRetryAfter *= 2;
            mVnPostRetryCount--;

            mVnPostInRetry = true;
            // The logged number of attempts is the count after the decrement, which is the number
            // of retries still left.
            OLog.d(LOG_TAG, "scheduling VoiceNotes Post from HTTP Server in " + (mPostRetryAfter * 10) + " seconds (numAttempts=" + mVnPostRetryCount + ")");

            mHandler.sendMessageDelayed(mHandler.obtainMessage(VoiceNotesPostHandler.MSG_VOICE_NOTES_POST_START, vnPostData), mPostRetryAfter * 10 * 1000);
        } else {
            OLog.w(LOG_TAG, "reached max connections attempts (" + mVnPostRetryCount + "), giving up!");
            // The state is reset before the caller is told, so the next post starts with a full
            // retry budget.
            resetPostRetry();
            if (null != messageResult) {
                AsyncResult.forMessage(messageResult, vnPostData, e);
                messageResult.sendToTarget();
            }
        }
    }

    /**
     * Called both after a reply arrives and after giving up, which ends the deferral of new posts.
     */
    private void resetPostRetry() {
        mVnPostRetryCount = MAX_VOICE_NOTE_HTTP_RETRY;
        mPostRetryAfter = 0;
        mVnPostInRetry = false;
    }


}
