/*
 * A plain holder for the result of fetching one voice note: the server's code and message, the
 * note data, its originator, download file name, length, receive time and content page.
 */
package com.motorola.ptt.vn;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.ContentPageIq;

public class VoiceNotesGetResponse {
    /**
     * Every string field starts as an empty string, so a reader never gets null unless a setter or
     * a direct write puts one there.
     */
    public String code = "";
    public String message = "";
    public String vnData = "";
    public String origUFMI = "";
    public String vnDownloadFileName = "";
    /**
     * Only code, message, vnData and vnDownloadFileName have accessors; the other fields are
     * reached directly.
     */
    public int fileLengthByTime = 0;
    public long rcvTime = 0;
    public ContentPageIq page = null;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getVnDownloadFileName() {
        return vnDownloadFileName;
    }

    public void setVnDownloadFileName(String vnDownloadFileName) {
        this.vnDownloadFileName = vnDownloadFileName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getVnData() {
        return vnData;
    }

    public void setVnData(String vnData) {
        this.vnData = vnData;
    }
}
