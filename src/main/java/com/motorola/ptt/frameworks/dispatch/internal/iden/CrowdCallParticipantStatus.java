/*
 * Holds one participant's call state and, when a code is given, the reason the participant
 * dropped. Status and DroppedReason map wire strings or numeric codes to constants. Null or
 * unmatched input falls back to INVALID or NOT_DROPPED instead of throwing. The three-argument
 * constructor parses the code text, maps it to a reason, and only logs when the accompanying
 * description differs from the one tied to that code.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.logger.OLog;

public class CrowdCallParticipantStatus {
  private static final String TAG = "CrowdCallParticipantStatus";
  
  public enum Status {
    PENDING("pending"),
    JOINED("joined"),
    DROPPED("dropped"),
    INVALID("n/a");

    private String status;

    private Status(String status) {
      this.status = status;
    }

    public String toString() {
      return status;
    }

    /**
     * Comparison is exact and case-sensitive, so "Joined" and "n/a" both give INVALID.
     */
    public static Status fromString(String statusStr) {
      if (statusStr == null) {
        return INVALID;
      }
      if (statusStr.equals(PENDING.status)) {
        return PENDING;
      }
      else if (statusStr.equals(JOINED.status)) {
        return JOINED;
      }
      else if (statusStr.equals(DROPPED.status)) {
        return DROPPED;
      }

      return INVALID;
    }
  }

  /**
   * Public and mutable; nothing here checks it for null.
   */
  public Status status;

  /*
    Codes:
      0   "page-reject"
      1   "relay-error"
      2   "aborted"
      3   "booted"
      4   "no-jid"
      5   "bad-jid"
      6   "acct-not-found"
      7   "user-not-available"
      8   "not-omicron-allowed"
      255 "n/a"
   */
  public enum DroppedReason {
    PAGE_REJECT(0, "page-reject"),
    RELAY_ERROR(1, "relay-error"),
    ABORTED(2, "aborted"),
    BOOTED(3, "booted"),
    NO_JID(4, "no-jid"),
    BAD_JID(5, "bad-jid"),
    ACCT_NOT_FOUND(6, "acct-not-found"),
    USER_NOT_AVAILABLE(7, "user-not-available"),
    NOT_OMICRON_ALLOWED(8, "not-omicron-allowed"),
    NOT_DROPPED(255, "n/a");

    public final int code;

    public String description;
    
    /**
     * Example: 3 gives BOOTED, while 9 or 255 gives NOT_DROPPED.
     */
    public static DroppedReason fromCode(int code) {
      return (code == PAGE_REJECT.code) ? PAGE_REJECT
           : (code == RELAY_ERROR.code) ? RELAY_ERROR
           : (code == ABORTED.code) ? ABORTED
           : (code == BOOTED.code) ? BOOTED
           : (code == NO_JID.code) ? NO_JID
           : (code == BAD_JID.code) ? BAD_JID
           : (code == ACCT_NOT_FOUND.code) ? ACCT_NOT_FOUND
           : (code == USER_NOT_AVAILABLE.code) ? USER_NOT_AVAILABLE
           : (code == NOT_OMICRON_ALLOWED.code) ? NOT_OMICRON_ALLOWED
           : NOT_DROPPED;
    }

    private DroppedReason(int code, String description) {
      this.code = code;
      this.description = description;
    }
  }

  /**
   * Stays NOT_DROPPED unless a non-null code is passed to the three-argument constructor.
   */
  public DroppedReason droppedReason = DroppedReason.NOT_DROPPED;

  public CrowdCallParticipantStatus(Status status) {
    this.status = status;
  }

  public CrowdCallParticipantStatus(Status status, String code, String description) {
    this.status = status;

    if (code != null) {
      // Unparseable code text keeps this default of 255, so for example "x" yields NOT_DROPPED
      // instead of an exception.
      int codeInt = DroppedReason.NOT_DROPPED.code;
      try {
        codeInt = Integer.parseInt(code);
      } catch (NumberFormatException e) {}
      this.droppedReason = DroppedReason.fromCode(codeInt);
      // The reason comes from the code alone; a mismatched description is only logged. For
      // example, code "3" with "aborted" still gives BOOTED, and a null description is logged too.
      if (!this.droppedReason.description.equals(description)) {
        OLog.d(TAG, "Unknown crowdcall participant status description " + description);
      }
    }
  }
}
