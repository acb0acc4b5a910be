/*
 * Turns dispatch disconnect causes and app-level message ids into on-screen toasts and, for
 * disconnects, error tones played through PttTonePlayer. Two private lookups translate a cause
 * into a pair of string resource and tone id, or an app message id into a string resource. In
 * both, INVALID_ERROR_ID means there is nothing to show or play. The public show methods share one
 * static toast reference so that a new message can replace the one still on screen. The
 * app-message path first checks the service-enabled preference and airplane mode, and may open a
 * DialogActivity instead of showing a toast.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection.DisconnectCause;
import com.motorola.ptt.util.NetworkUtils;

/**
* This class displays error messages to the user
*
* 1) Show disconnect errorcode
* 2) Show app error message
*
*/

public class PttErrorMsg {
    /**
     * Sentinel that both lookups return for "no string" or "no tone"; it is compared against
     * resource ids and tone ids alike, and no tone id shown in PttTonePlayer is -1.
     */
    public static final int INVALID_ERROR_ID = -1;

    /**
     * Ids accepted by showErrorMsgFromApp; MSG_DISPATCH_ID maps to no string, so passing it shows
     * nothing.
     */
    public static final int MSG_DISPATCH_ID = 0;
    public static final int MSG_DISPATCH_INVALID_NUMBER = 1;
    public static final int MSG_AIRPLANE_MODE = 2;
    public static final int MSG_PHONE_ONLY_MODE = 3;
    public static final int MSG_GROUP_NUMBER_NOT_MATCHED = 4;
    public static final int MSG_SERVICE_RESTRICTED = 5;
    public static final int MSG_MOTOTALK_RECEIVE_ALL = 6;
    public static final int MSG_MOTOTALK_PRIVATE_ONLY = 7;
    public static final int MSG_MOTOTALK_FEATURE_NOT_AVAILABLE = 8;
    public static final int MSG_MOTOTALK_NOT_IN_MOTOTALK_MODE = 9;
    public static final int MSG_DISPATCH_IS_FORCED_DISCONNECTED = 10;
    public static final int MSG_ALREADY_IN_VOICE_CALL = 11;
    public static final int MSG_MIC_IS_BEING_USED = 12;
    public static final int MSG_DISPATCH_IS_FORCED_DISCONNECTED_FD = 13;

    private static final String INTERVAL_COMMA = ", ";
    private static final String INTERVAL_SPACE = " ";

    /**
     * Most recent toast from any show method, kept static so the next message, whichever method
     * shows it, can find it; the service and app paths cancel it before showing their own.
     */
    private static Toast mPreToast = null;

    /**
     * Returns a two-element array of string resource and tone id, in that order; a cause not
     * listed falls to default and keeps INVALID_ERROR_ID in both slots, so callers neither toast
     * nor play a tone. For example, SYSTEM_BUSY yields error_system_busy and
     * TONE_DISPATCH_SYSTEM_BUSY.
     */
    private static int[] getResIdByDisconnectCause(DisconnectCause cause) {

        int err_str_resid = INVALID_ERROR_ID;
        int err_tone_resid = INVALID_ERROR_ID;

        switch (cause) {

            case INVALID_ENTRY:
                err_str_resid = R.string.error_invalid_entry;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case UNKNOWN_USER:
                err_str_resid = R.string.error_unknown_user;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            // Network trouble and the three timeout causes share one text and use the system-busy
            // tone rather than the reject tone.
            case NET_TROUBLE:
            case OMEGA_NATIVE_TIMEOUT:
            case OMICRON_CALL_TIMEOUT:
            case OMICRON_BINDING_TIMEOUT:
                err_str_resid = R.string.error_net_trouble;
                err_tone_resid = PttTonePlayer.TONE_DISPATCH_SYSTEM_BUSY;
                break;

            case OUT_OF_ORDER:
                err_str_resid = R.string.error_out_of_order;
                err_tone_resid = PttTonePlayer.TONE_DISPATCH_SYSTEM_BUSY;
                break;

            case SVC_RESTRICTED:
                err_str_resid = R.string.order_svc_restricted;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case NOT_AVAILABLE:
                err_str_resid = R.string.error_not_available;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case SYSTEM_BUSY:
                err_str_resid = R.string.error_system_busy;
                err_tone_resid = PttTonePlayer.TONE_DISPATCH_SYSTEM_BUSY;
                break;

            case SVC_CONFLICT:
                err_str_resid = R.string.error_svc_conflict;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case TARGET_UNAVAIL:
                err_str_resid = R.string.error_target_unavail;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case TARGET_UNAUTHRZD:
                err_str_resid = R.string.error_target_unauthrzd;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case GENERAL_ERROR:
                err_str_resid = R.string.error_general_error;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case OUT_OF_SERVICE:
                err_str_resid = R.string.error_out_of_service;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case TARGET_NOT_REACHABLE:
                err_str_resid = R.string.error_target_not_reachable;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case UNDEFINED:
                err_str_resid = R.string.error_undefined;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case BUSY_IN_DISPATCH:
                err_str_resid = R.string.error_busy_in_dispatch;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case BUSY_IN_ANOTHER_CALL:
                err_str_resid = R.string.error_busy_in_another_call;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case BUSY_IN_CROWDCALL:
                err_str_resid = R.string.error_busy_in_crowdcall;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case BUSY_IN_DATA:
                err_str_resid = R.string.error_busy_in_data;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case MOTOTALK_TX_START_REJECT:
                err_str_resid = R.string.error_mototalk_reject;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case MOTOTALK_RX_NO_ACK:
                err_str_resid = R.string.error_mototalk_no_ack;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case MOTOTALK_RX_SIF_CLEAR:
                err_str_resid = R.string.error_mototalk_sif_clear;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            // These two causes reuse the network-trouble text but pair it with the reject tone,
            // unlike NET_TROUBLE.
            case EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED:
                err_str_resid = R.string.error_net_trouble;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case TARGET_NOT_OMICRON_ALLOWED:
                err_str_resid = R.string.error_net_trouble;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

                /* CrowdCall errors */

            case CALL_TARGET_REJECTED:
                // CrowdCall causes reuse existing texts: a rejected target reads as an unavailable
                // target, and a missing crowd reads as a general error.
                err_str_resid = R.string.error_target_unavail;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case CROWD_NOT_FOUND:
                err_str_resid = R.string.error_general_error;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case BAD_CROWD_VERSION:
                err_str_resid = R.string.wrong_version_message;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            case CALL_TARGETS_NOT_RESPONDING:
                err_str_resid = R.string.no_crowdcall_members_available;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            // Both causes share the same text and tone.
            case CROWD_BUSY_IN_ANOTHER_CALL:
            case CALL_NOT_ALLOWED:
                err_str_resid = R.string.call_not_alowed;
                err_tone_resid = PttTonePlayer.TONE_REJECT;
                break;

            default:
                break;
        }

        return new int[] {err_str_resid, err_tone_resid};
    }

    /**
     * Returns only a string resource, never a tone; MSG_DISPATCH_ID and any id outside 0 to 13
     * return INVALID_ERROR_ID.
     */
    private static int getResIdByAppMsgId(int msgId) {

        int msg_str_resid = INVALID_ERROR_ID;
        switch (msgId) {
            case PttErrorMsg.MSG_DISPATCH_ID:
                break;

            case PttErrorMsg.MSG_DISPATCH_INVALID_NUMBER:
                msg_str_resid = R.string.msg_dispatch_invalid_number;
                break;

            case PttErrorMsg.MSG_AIRPLANE_MODE:
                msg_str_resid = R.string.msg_airplane_mode;
                break;

            case PttErrorMsg.MSG_PHONE_ONLY_MODE:
                msg_str_resid = R.string.msg_phone_only_mode;
                break;

            case PttErrorMsg.MSG_GROUP_NUMBER_NOT_MATCHED:
                msg_str_resid = R.string.msg_group_number_not_matched;
                break;

            case PttErrorMsg.MSG_SERVICE_RESTRICTED:
                msg_str_resid = R.string.msg_service_restricted;
                break;

            case PttErrorMsg.MSG_MOTOTALK_RECEIVE_ALL:
                msg_str_resid = R.string.msg_mt_code_receive_all;
                break;

            case PttErrorMsg.MSG_MOTOTALK_PRIVATE_ONLY:
                msg_str_resid = R.string.msg_mt_code_private_only;
                break;

            case PttErrorMsg.MSG_MOTOTALK_FEATURE_NOT_AVAILABLE:
                msg_str_resid = R.string.feature_na_in_mt;
                break;

            case PttErrorMsg.MSG_MOTOTALK_NOT_IN_MOTOTALK_MODE:
                msg_str_resid = R.string.not_in_mt_mode;
                break;

            case PttErrorMsg.MSG_DISPATCH_IS_FORCED_DISCONNECTED:
                msg_str_resid = R.string.msg_ptt_is_force_disconnect;
                break;

            case PttErrorMsg.MSG_ALREADY_IN_VOICE_CALL:
                msg_str_resid = R.string.msg_already_in_voice_call;
                break;

            case PttErrorMsg.MSG_MIC_IS_BEING_USED:
                msg_str_resid = R.string.error_mic_is_being_used;
                break;

            case PttErrorMsg.MSG_DISPATCH_IS_FORCED_DISCONNECTED_FD:
                msg_str_resid = R.string.msg_fd_is_force_disconnect;
                break;

            default:
            break;
        }

        return msg_str_resid;
    }

    /**
     *  Show network/internal disconnect errorcode to user
     * @param   Context, disconnect cause, reason code, whether to play the error tone
     */
    public static void showErrorMsgFromService(Context context,
                                               DisconnectCause cause,
                                               int reason,
                                               boolean needPlayErrorTone) {

        // Index 0 is the text and index 1 the tone, following the array order of
        // getResIdByDisconnectCause.
        int msg_str_resid = getResIdByDisconnectCause(cause)[0];
        int err_tone_resid = getResIdByDisconnectCause(cause)[1];

        if (msg_str_resid != INVALID_ERROR_ID) {

            // Cancelling the previous toast keeps messages from queuing behind one another.
            if (mPreToast != null) {
                mPreToast.cancel();
            }

            // A missing setting defaults to 0, which counts as off. In airplane mode the old toast
            // is still cancelled but no new one appears, while the tone step below still runs.
            int airplane_mode_setting = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);

            /* Show toast if in non-airplane mode. */
            if (airplane_mode_setting <= 0) {

                // The reason code is appended in uppercase hex after a space, so reason 255 adds "
                // FF". A negative reason prints as its 32-bit two's complement, so -1 adds "
                // FFFFFFFF".
                mPreToast = Toast.makeText(context, context.getString(msg_str_resid)
                        + INTERVAL_SPACE
                        + Integer.toHexString(reason).toUpperCase(),
                        Toast.LENGTH_LONG);
                mPreToast.setGravity(Gravity.CENTER, 0, 0);
                mPreToast.show();
            }
        }

        // The tone does not depend on whether the toast was shown; it plays only if the cause has
        // a tone and the caller asked for one.
        if (err_tone_resid != INVALID_ERROR_ID) {
            if (needPlayErrorTone) {
                /* Play error tone */
                PttTonePlayer.startTone(context, err_tone_resid);
            }
        }
    }

    /**
     *  Show network/internal disconnect errorcode to user
     * @param   Context, disconnect cause, whether to play the error tone
     */
    public static void showErrorMsgFromService(Context context,
                                               DisconnectCause cause,
                                               boolean needPlayErrorTone) {

        // Same flow as the overload above, but with no reason suffix and no airplane-mode check,
        // so the toast always shows when the cause has text.
        int msg_str_resid = getResIdByDisconnectCause(cause)[0];
        int err_tone_resid = getResIdByDisconnectCause(cause)[1];

        if (msg_str_resid != INVALID_ERROR_ID) {

            if (mPreToast != null) {
                mPreToast.cancel();
            }

            mPreToast = Toast.makeText(context, context.getString(msg_str_resid),
                    Toast.LENGTH_LONG);
            mPreToast.setGravity(Gravity.CENTER, 0, 0);
            mPreToast.show();
        }

        if (err_tone_resid != INVALID_ERROR_ID) {
            if (needPlayErrorTone) {
                /* Play error tone */
                PttTonePlayer.startTone(context, err_tone_resid);
            }
        }
    }

    /**
     *  Show call alert disconnect errorcode to user
     * @param   Context, disconnect cause, detail cause, whether it is an MT alert
     */
    public static void showErrorMsgForCA(Context context,
                                         DisconnectCause cause,
                                         int detailCause,
                                         boolean isMTAlert) {

        // Both entries come from the cause lookup, but the tone may be overridden below.
        int msg_str_resid = getResIdByDisconnectCause(cause)[0];
        int err_tone_resid = getResIdByDisconnectCause(cause)[1];

        if (msg_str_resid != INVALID_ERROR_ID) {
            String errorString;
            // When isMTAlert is false, the text becomes caFailed, then ", ", then the cause text
            // in lowercase. The cause's own tone is replaced by TONE_CA_NO_ACK_RCVD.
            if (isMTAlert == false) {
                errorString = context.getString(R.string.caFailed)
                        + INTERVAL_COMMA + context.getString(msg_str_resid).toLowerCase();
                // Only GENERAL_ERROR gets the detail cause appended; for example, 16 adds " 10".
                if (cause == DisconnectCause.GENERAL_ERROR) {
                    errorString += INTERVAL_SPACE
                            + Integer.toHexString(detailCause).toUpperCase();
                }
                err_tone_resid = PttTonePlayer.TONE_CA_NO_ACK_RCVD;
            } else {

                // When isMTAlert is true, the cause text and tone are kept unchanged apart from
                // the GENERAL_ERROR suffix.
                errorString = context.getString(msg_str_resid);
                if (cause == DisconnectCause.GENERAL_ERROR) {
                    errorString += INTERVAL_SPACE
                            + Integer.toHexString(detailCause).toUpperCase();
                }
            }

            // Uses a short duration, unlike the other methods, and assigns mPreToast without
            // cancelling the previous toast first.
            mPreToast = Toast.makeText(context,
                                       errorString,
                                       Toast.LENGTH_SHORT);
            mPreToast.setGravity(Gravity.CENTER, 0, 0);
            mPreToast.show();

        }

        // Plays with no caller flag. If the cause had no text, the override above never ran, so
        // the cause's own tone is used.
        if (err_tone_resid != INVALID_ERROR_ID) {
            /* Play error tone */
            PttTonePlayer.startTone(context, err_tone_resid);
        }
    }

    /**
     *  Show ptt app error message
     */
    public static void showErrorMsgFromApp(Context context, int msgId) {

        // Checks run in a fixed order: a disabled service wins over airplane mode, which wins over
        // the toast. In the first two cases msgId is ignored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int airplane_mode_setting = Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);

        // An unset preference defaults to true, so it counts as enabled.
        if (!sp.getBoolean("service_enabled", true)) {

            Intent dlg_intent = new Intent(context, DialogActivity.class);
            dlg_intent.putExtra("dlg_type", DialogActivity.ID_APP_NOT_ENABLED_DIALOG);
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context needs FLAG_ACTIVITY_NEW_TASK.
            dlg_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dlg_intent);

        } else if (airplane_mode_setting == 1 && !NetworkUtils.isNetworkConnected(context,
                1)) {

            // Reached when the airplane setting is exactly 1 and
            // NetworkUtils.isNetworkConnected(context, 1) returns false.
            Intent dlg_intent = new Intent(context, DialogActivity.class);
            dlg_intent.putExtra("dlg_type", DialogActivity.ID_IN_AIRPLANE_MODE_DIALOG);
            dlg_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dlg_intent);

        } else {

            /* Show toast */
            int msg_str_resid = getResIdByAppMsgId(msgId);
            // Unknown ids and MSG_DISPATCH_ID return here and leave any earlier toast on screen.
            if (msg_str_resid == INVALID_ERROR_ID) {
                return;
            }
            if (mPreToast != null) {
                mPreToast.cancel();
            }
            // Uses the resource-id overload of makeText, so no string lookup is needed here.
            mPreToast = Toast.makeText(context, msg_str_resid, Toast.LENGTH_LONG);
            mPreToast.setGravity(Gravity.CENTER, 0, 0);
            mPreToast.show();
        }
    }
}
