/*
 * Wraps a radio-layer error as an unchecked exception that carries an Error kind and an optional
 * extended code. fromRilErrno turns a numeric errno and an extended code into an instance, or into
 * null on success. Callers then read the kind and the code through the two getters.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import com.motorola.ptt.frameworks.logger.OLog;

public class CommandException extends RuntimeException {
  public enum Error {
    INVALID_RESPONSE,
    RADIO_NOT_AVAILABLE,
    GENERIC_FAILURE,
    PASSWORD_INCORRECT,
    SIM_PIN2,
    SIM_PUK2,
    REQUEST_NOT_SUPPORTED,
    OP_NOT_ALLOWED_DURING_VOICE_CALL,
    OP_NOT_ALLOWED_BEFORE_REG_NW,
    SMS_FAIL_RETRY,
    EXTENDED_ERROR,
    CMS_ERROR;
    }

  /**
   * Sentinel meaning that no extended code was supplied; the one-argument constructor stores it.
   */
  public static int INVALID_EXT_ERROR     = -1;
  
  public CommandException(Error e) {
      super(e.toString());
      this.e = e;
      this.ext_error = INVALID_EXT_ERROR;
  }

  public CommandException(Error e, int ext_error) {
      super(e.toString());
      this.e = e;
      this.ext_error = ext_error;
  }
  
  /**
   * Returns null rather than an exception for SUCCESS, so callers must null-check the result
   * before throwing it.
   */
  public static CommandException fromRilErrno(int ril_errno, int ext_error) {
    CommandException ce;
    
    switch(ril_errno) {
    case RILConstants.SUCCESS:
        ce = null;
        break;
    case RILConstants.RADIO_NOT_AVAILABLE:
        ce = new CommandException(Error.RADIO_NOT_AVAILABLE);
        break;
    case RILConstants.GENERIC_FAILURE:
        ce = new CommandException(Error.GENERIC_FAILURE);
        break;
    case RILConstants.PASSWORD_INCORRECT:
        ce = new CommandException(Error.PASSWORD_INCORRECT);
        break;
    case RILConstants.SIM_PIN2:
        ce = new CommandException(Error.SIM_PIN2);
        break;
    case RILConstants.SIM_PUK2:
        ce = new CommandException(Error.SIM_PUK2);
        break;
    case RILConstants.REQUEST_NOT_SUPPORTED:
        ce = new CommandException(Error.REQUEST_NOT_SUPPORTED);
        break;
    case RILConstants.OP_NOT_ALLOWED_DURING_VOICE_CALL:
        ce = new CommandException(Error.OP_NOT_ALLOWED_DURING_VOICE_CALL);
        break;
    case RILConstants.OP_NOT_ALLOWED_BEFORE_REG_NW:
        ce = new CommandException(Error.OP_NOT_ALLOWED_BEFORE_REG_NW);
        break;
    case RILConstants.SMS_SEND_FAIL_RETRY:
        ce = new CommandException(Error.SMS_FAIL_RETRY);
        break;
    // Only EXTENDED_ERROR and CMS_ERROR keep ext_error; every other case drops it, leaving
    // INVALID_EXT_ERROR.
    case RILConstants.EXTENDED_ERROR:
        ce = new CommandException(Error.EXTENDED_ERROR, ext_error);
        break;
    case RILConstants.CMS_ERROR:
        ce = new CommandException(Error.CMS_ERROR, ext_error);
        break;
    case RILConstants.RIL_ERRNO_INVALID_RESPONSE:
        ce = new CommandException(Error.INVALID_RESPONSE);
        break;
    // Unknown codes are logged and mapped to INVALID_RESPONSE, so an unrecognised errno still
    // yields an exception rather than null.
    default:
        OLog.e("IDEN", "Unrecognized RIL errno " + ril_errno);
        ce = new CommandException(Error.INVALID_RESPONSE);
        break;
    }

    return ce;
}


  public Error  getCommandError() {
      return e;
  }

  /**
   * Returns -1 unless the two-argument constructor supplied a code.
   */
  public int getExtendedError() {
     return this.ext_error;
  }

  private Error e;
  private int ext_error;
}
