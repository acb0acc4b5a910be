/*
 * Static helpers that start push-to-talk calls, report on the current dispatch call, and work out
 * which hardware key acts as the PTT key. Each dial method checks in a fixed order: first data
 * roaming, which may open a dialog and abort; then the address, where a bad one gets an error
 * message and tone; then whether a dispatch call is already busy. Only after these does it launch
 * PrivateCallActivity or a CallAlertDialog. Call-state queries read the dispatch object from the
 * MainApp singleton and treat a missing one as idle. Key lookups cache the platform PTT key code
 * in a static field and otherwise use a key chosen in shared preferences.
 */
package com.motorola.ptt.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.CallAlertDialog;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.PttErrorMsg;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class PttUtils {
    private static String TAG = PttUtils.class.getSimpleName();

    /**
     * Cache for getNativePttKeyCode: 0 means not resolved yet, -1 means no usable native PTT key,
     * and any other value is the resolved key code.
     */
    private static int sNativePttKeyCode = 0;

    /**
     * Places a private call to a UFMI, or to a talkgroup when the address starts with '#'.
     * Validation runs before the busy check, so an invalid address during a call gets the error
     * tone rather than the busy toast.
     */
    public static void dialPrivate(Context context, String phoneNumber) {
        if (PttUtils.stopDueToDataRoaming(context)) return;

        if (!isValidTargetAddress(phoneNumber)) {
            OLog.w(TAG, "dialPrivate, invalid target address = " + phoneNumber);
            PttErrorMsg.showErrorMsgFromApp(context, 1);
            PttTonePlayer.startTone(context, 7);
        } else if (!isDispatchCallActive()) {
            Intent screen_intent = new Intent(context, PrivateCallActivity.class);
            screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The call screen receives the address as converted by DispatchNumberUtils, not the
            // string the caller passed.
            String dialAddress = DispatchNumberUtils
                    .convertToEncodeableUFMI(phoneNumber);
            screen_intent.putExtra("address", dialAddress);
            context.startActivity(screen_intent);
        } else {
            OLog.w(TAG,
                    "dialPrivate, ignoring dial request because another call is active");
            Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Variant for PTT key presses. With isPttKeyMapping set, an active call does not block the
     * dial. The request goes through when a call is active or a number was given, and it is
     * dropped silently when neither holds. For example, an empty number during a call fails
     * validation and gets the error message and tone. Without the flag, this method shows the busy
     * toast itself or hands off to the two-argument dialPrivate, which runs the roaming check
     * again.
     */
    public static void dialPrivate(Context context, String phoneNumber, boolean isPttKeyMapping) {
        if (PttUtils.stopDueToDataRoaming(context)) return;

        if (isPttKeyMapping) {
            if (isDispatchCallActive() || !TextUtils.isEmpty(phoneNumber)) {
                if (!isValidTargetAddress(phoneNumber)) {
                    OLog.w(TAG, "dialPrivate, invalid target address = " + phoneNumber);
                    PttErrorMsg.showErrorMsgFromApp(context, 1);
                    PttTonePlayer.startTone(context, 7);
                } else {
                    Intent screen_intent = new Intent(context, PrivateCallActivity.class);
                    screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    String dialAddress = DispatchNumberUtils
                            .convertToEncodeableUFMI(phoneNumber);
                    screen_intent.putExtra("address", dialAddress);
                    context.startActivity(screen_intent);
                }
            }
        } else {
            if (isDispatchCallActive()) {
                OLog.w(TAG,
                        "dialPrivate, ignoring dial request because another call is active");
                Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT)
                        .show();
            } else {
                PttUtils.dialPrivate(context, phoneNumber);
            }
        }
    }

    /**
     * True only when a foreground dispatch call exists and is in TALKING; a missing dispatch
     * object or call gives false.
     */
    public static boolean isPttTalking() {
        Dispatch disp = MainApp.getInstance().getIpDispatch();
        if (disp != null) {
            DispatchCall call = disp.getForegroundDispatchCall();
            return call != null && call.getState() == DispatchCall.State.TALKING;
        }
        return false;
    }

    /**
     * Same lookup as isPttTalking, matching CONNECTING instead.
     */
    public static boolean isPttConnecting() {
        Dispatch disp = MainApp.getInstance().getIpDispatch();
        if (disp != null) {
            DispatchCall call = disp.getForegroundDispatchCall();
            return call != null && call.getState() == DispatchCall.State.CONNECTING;
        }
        return false;
    }

    /**
     * A wider test than the two above: any foreground call whose isIdle is false counts as on.
     */
    public static boolean isPttOn() {
        Dispatch disp = MainApp.getInstance().getIpDispatch();
        if (disp != null) {
            DispatchCall call = disp.getForegroundDispatchCall();
            return call != null && !call.isIdle();
        }
        return false;
    }

    /**
     * Adds the '#' prefix when it is missing, so "12" becomes "#12" while "#12" is kept. It then
     * reuses dialPrivate, which validates the result as a group number. A null or empty name does
     * nothing, with no feedback.
     */
    public static void dialGroup(Context context, String name) {
        if (!TextUtils.isEmpty(name)) {
            if (!name.startsWith("#")) {
                name = "#" + name;
            }
            PttUtils.dialPrivate(context, name);
        }
    }

    /**
     * Uses the same checks as dialPrivate but opens a CallAlertDialog. Returns the shown dialog,
     * or null when roaming stops the request, the address is invalid or a call is already active.
     */
    public static Dialog dialCallAlert(Context context, String phoneNumber) {
        if (PttUtils.stopDueToDataRoaming(context)) return null;
        Dialog dialog = null;
        if (!isValidTargetAddress(phoneNumber)) {
            OLog.w(TAG, "dialCallAlert, invalid target address = " + phoneNumber);
            PttErrorMsg.showErrorMsgFromApp(context, 1);
            PttTonePlayer.startTone(context, 7);
        } else if (!isDispatchCallActive()) {
            String dialAddress = DispatchNumberUtils
                    .convertToEncodeableUFMI(phoneNumber);
            dialog = new CallAlertDialog(context, dialAddress);
            dialog.show();
        } else {
            OLog.w(
                    TAG,
                    "dialCallAlert, ignoring dial request because another call is active");
            Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
        }
        return dialog;
    }

    /**
     * Skips isValidTargetAddress and UFMI conversion, so any non-empty string reaches the call
     * screen unchanged with is_crowd set. Only a null or empty address gets the error message and
     * tone.
     */
    public static void dialCrowd(Context context, String phoneNumber) {
        if (PttUtils.stopDueToDataRoaming(context)) return;

        if (TextUtils.isEmpty(phoneNumber)) {
            OLog.w(TAG, "dialCrowd, invalid target address = " + phoneNumber);
            PttErrorMsg.showErrorMsgFromApp(context, 1);
            PttTonePlayer.startTone(context, 7);
        } else if (!isDispatchCallActive()) {
            Intent screen_intent = new Intent(context, PrivateCallActivity.class);
            screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            screen_intent.putExtra("address", phoneNumber);
            screen_intent.putExtra("is_crowd", true);
            context.startActivity(screen_intent);
        } else {
            OLog.w(TAG,
                    "dialPrivate, ignoring dial request because another call is active");
            Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same checks and conversion as dialPrivate, with the extra is_full_duplex set to true.
     */
    public static void dialFullDuplex(Context context, String phoneNumber) {
        if (PttUtils.stopDueToDataRoaming(context)) return;

        if (!isValidTargetAddress(phoneNumber)) {
            OLog.w(TAG, "dialDuplex, invalid target address = " + phoneNumber);
            PttErrorMsg.showErrorMsgFromApp(context, 1);
            PttTonePlayer.startTone(context, 7);
        } else if (!isDispatchCallActive()) {
            Intent screen_intent = new Intent(context, PrivateCallActivity.class);
            screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            String dialAddress = DispatchNumberUtils
                    .convertToEncodeableUFMI(phoneNumber);
            screen_intent.putExtra("address", dialAddress);
            screen_intent.putExtra("is_full_duplex", true);
            context.startActivity(screen_intent);
        } else {
            OLog.w(
                    TAG,
                    "dialFullDuplex, ignoring dial request because another call is active");
            Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends an explicit broadcast to MainReceiver and adds the '#' prefix as dialGroup does. With
     * a null or empty number the broadcast is still sent, just without an address extra. No
     * roaming, validation or busy check is done here.
     */
    public static void joinGroup(Context context, String phoneNumber) {
        Intent intent = new Intent("com.motorola.ptt.JOIN_TALKGROUP");
        intent.setClass(context, MainReceiver.class);
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (!phoneNumber.startsWith("#")) {
                phoneNumber = "#" + phoneNumber;
            }
            intent.putExtra("address", phoneNumber);
        }
        context.sendBroadcast(intent);
    }

    public static int getCurrentJoinedTgId() {
        MainApp app = MainApp.getInstance();
        MainService.MainServiceBinder serviceBinder = app.getMainServiceBinder();
        return serviceBinder != null ? serviceBinder.getCurrentJoinedTgId() : 0;
    }

    /**
     * Any dispatch state other than IDLE counts as busy. With no dispatch object the result is
     * false, so dialing goes ahead.
     */
    public static boolean isDispatchCallActive() {
        Dispatch disp = MainApp.getInstance().ipDispatch;
        return disp != null && disp.getDispatchState() != Dispatch.DispatchState.IDLE;
    }

    /**
     * When a native PTT key exists, only its code matches and the preference is ignored. Otherwise
     * the code is compared with the preference, and volume-up is compared as if it were
     * volume-down. Because getPreferredPttKeyCode never returns volume-up, a volume-down
     * preference makes both volume keys act as PTT.
     */
    public static boolean isPttKeycode(int keyCode, Context context) {
        if (keyCode == getNativePttKeyCode(context)) {
            return true;
        } else if (getNativePttKeyCode(context) != -1) {
            return false;
        }
        String preferredKey = getPreferredPttKeyCode(context);
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return Integer.toString(KeyEvent.KEYCODE_VOLUME_DOWN).equals(preferredKey);
        } else {
            return Integer.toString(keyCode).equals(preferredKey);
        }
    }

    /**
     * Reads KEYCODE_PTT through reflection on KeyEvent, so this also runs where that field does
     * not exist. If the use_native_ptt_key resource is false, or the lookup throws, -1 is cached,
     * so later calls skip both the resource read and the reflection.
     */
    public static int getNativePttKeyCode(Context context) {
        int keyCode = -1;
        if (sNativePttKeyCode != 0) {
            keyCode = sNativePttKeyCode;
        } else {
            boolean use_native_ptt_key = context.getResources()
                    .getBoolean(R.bool.use_native_ptt_key);
            if (!use_native_ptt_key) {
                OLog.e(TAG, "getNativePttKeyCode, ptt key is not available for use");
                keyCode = sNativePttKeyCode = -1;
            } else {
                try {
                    Class<?> clazz = Class.forName(KeyEvent.class.getName());
                    Field f = clazz.getField("KEYCODE_PTT");
                    keyCode = f.getInt(null);
                } catch (Exception e) {
                    OLog.e(TAG,
                            "getNativePttKeyCode, ptt key not available on this device");
                }
                sNativePttKeyCode = keyCode;
            }
        }
        return keyCode;
    }

    /**
     * Returns the stored key-code string, which defaults to volume-down. A stored volume-up is
     * rewritten to volume-down and saved with apply, which writes asynchronously, so this getter
     * can change preferences. The value returned is the migrated one.
     */
    public static String getPreferredPttKeyCode(Context context) {
        String value = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        value = prefs.getString("preferences_ptt_key",
                String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN));

        if (value.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
            String key_up = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
            SharedPreferences.Editor e = prefs.edit();
            e.putString("preferences_ptt_key", key_up);
            e.apply();
            return key_up;
        } else {
            return value;
        }
    }

    /**
     * With a native key, returns the first entry of preferences_ptt_key_labels, or "PTT" if that
     * array is empty. Otherwise values and labels are paired by index, so the labels array must be
     * at least as long as the values array. A preference not found among the values gives null.
     */
    public static String getPreferredPttKeyName(Context context) {
        if (getNativePttKeyCode(context) != -1) {
            String[] pttKey = context.getResources().getStringArray(
                    R.array.preferences_ptt_key_labels);
            return pttKey.length > 0 ? pttKey[0] : "PTT";
        } else {
            Map<String, String> key_map = new HashMap<String, String>();
            if (key_map.isEmpty()) {
                String[] keys = context.getResources().getStringArray(
                        R.array.preferences_ptt_key_values);
                String[] key_names = context.getResources().getStringArray(
                        R.array.preferences_ptt_key_labels);
                for (int i = 0; i < keys.length; i++) {
                    key_map.put(keys[i], key_names[i]);
                }
            }
            return key_map.get(getPreferredPttKeyCode(context));
        }
    }

    /**
     * Applies the same volume-up to volume-down mapping as getPreferredPttKeyCode; key must not be
     * null. Returns the label at the first matching index, or an empty string when the code is not
     * listed.
     */
    public static String getPttKeyNameFromKeyCode(Context context, String key) {
        if (key.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
            key = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
        }

        String[] keys = context.getResources().getStringArray(R.array.preferences_ptt_key_values);
        String[] key_names = context.getResources().getStringArray(R.array.preferences_ptt_key_labels);

        int idx = -1;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                idx = i;
                break;
            }
        }

        return (-1 != idx) ? key_names[idx] : "";
    }

    /**
     * Strips one leading '#' and compares the rest with the current account's talkgroup, so "#7"
     * and "7" give the same answer. An exception is logged and counts as not joined. With no
     * current account the talkgroup is "0", so "0" or "#0" then compares equal.
     */
    public static boolean isTalkgroupJoined(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            String address = phoneNumber.startsWith("#") ? phoneNumber.substring(1) : phoneNumber;
            try {
                String talkgroup = getNdmAccountTgId();
                return TextUtils.equals(address, talkgroup);
            } catch (Exception e) {
                OLog.e(TAG, "", e);
            }
        }
        return false;
    }

    public static String getNdmAccountTgId() {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        return account != null ? account.getTalkgroup() : "0";
    }

    /**
     * Accepts only '#' followed by an integer from 1 to 255, and only when
     * MainApp.sManifestPackage equals the expected package; in any other package every group
     * number is rejected. For example, "#12" gives true, "#0" and "#256" give false, and "#ab"
     * fails parsing and gives false.
     */
    public static boolean isValidGroupNumber(String groupNumber) {
        if ("com.motorola.ptt".equals(MainApp.sManifestPackage)) {

            if ((groupNumber == null) || (groupNumber.length() < 1)
                    || (groupNumber.charAt(0) != '#')) {
                return false;
            }

            String temp = groupNumber.substring(1);

            try {
                int groupNo = Integer.parseInt(temp);
                if (groupNo > 0 && groupNo < 256) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not a number, treated as invalid
            }
            return false;
        }
        return false;
    }

    /**
     * Null or empty is invalid. A leading '#' applies the group rules, which hold only in the
     * expected package. Anything else is first amended into dispatch-number form and then checked
     * with isValidUFMI.
     */
    public static boolean isValidTargetAddress(String number) {
        boolean ret;

        if ((number == null) || (number.length() < 1)) {
            return false;
        }

        if (number.charAt(0) == '#') {
            if ("com.motorola.ptt".equals(MainApp.sManifestPackage)) {
                ret = isValidGroupNumber(number);
            } else {
                ret = false;
            }
        } else {
            String dispNumber = DispatchNumberUtils.amendNumberToDispatchNumber(number);
            ret = DispatchNumberUtils.isValidUFMI(dispNumber, true);
        }

        return ret;
    }

    public static final int PHONE_IS_NOT_ROAMING = 0;

    public static final int PHONE_IS_IN_DATA_ROAMING = 1;

    public static final int PHONE_IS_IN_NETWORK_ROAMING = 2;

    /**
     * Defaults to true, so data roaming is allowed until the preference is turned off.
     */
    public static boolean isApplicationDataRoamingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("preferences_data_roaming_flag", true);
    }

    /**
     * Returns true, telling the dial methods to abort, when MainApp.getISSTDataRoaming() is true
     * and isApplicationDataRoamingEnabled is false. In that case it first opens DialogActivity
     * with the roaming-disabled dialog. FLAG_ACTIVITY_NEW_TASK is needed because the context may
     * be a service or application context rather than an activity.
     */
    public static boolean stopDueToDataRoaming(Context context) {
        if (MainApp.getISSTDataRoaming() && !isApplicationDataRoamingEnabled(context)) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("dlg_type", DialogActivity.ID_DATA_ROAMING_DISABLED_DIALOG);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
