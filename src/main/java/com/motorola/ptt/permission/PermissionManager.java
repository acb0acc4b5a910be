/*
 * Checks, requests and explains Android runtime permissions, grouped into fixed arrays for
 * mandatory, phone, contacts, location, storage and SMS access. The plain has* checks funnel into
 * hasPermissions, the request variants into the two hasPermissionsAndRequest overloads, and the
 * NeverAskAgain checks into isNeverAskAgainChecked. Below API 23, hasPermissions and both request
 * methods report everything as granted without asking. A request's outcome arrives later in the
 * caller's result callback, where verifyPermissions tests the grant array. Denials are reported
 * through a go-to-settings dialog, a storage dialog or one shared warning toast.
 */
package com.motorola.ptt.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.motorola.ptt.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionManager {
    /**
     * The app needs these before it can run. hasMandatoryPermissionsAndRequest and
     * isMandatoryNeverAskAgainChecked extend this list with extras supplied by the caller.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
    };

    public static final String[] PHONE_PERMISSIONS =  {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Both read and write must be granted for hasContactsPermissions to return true, and that
     * result gates the contact name and photo lookups.
     */
    public static final String[] CONTACT_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
    };

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] SMS_PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS
    };

    /**
     * Holds the last warning toast so that a new warning cancels the previous one instead of
     * queueing behind it. It is static, so every caller and context shares it.
     */
    private static Toast sWarningToast;

    public static boolean hasMandatoryPermissions(Context context) {
        return hasPermissions(context, MANDATORY_PERMISSIONS);
    }

    /**
     * Appends the extras to the mandatory list. For example, the two mandatory permissions plus
     * [ACCESS_FINE_LOCATION] gives three to check, and duplicates collapse later in the set. With
     * null or empty extras, only the mandatory list is checked.
     */
    public static boolean hasMandatoryPermissionsAndRequest(Activity activity,
                                List<String> extraPermissions, int permissionsRequestCode) {
        List<String> permissions = new ArrayList<>();
        permissions.addAll(Arrays.asList(MANDATORY_PERMISSIONS));
        if ((null != extraPermissions) && (!extraPermissions.isEmpty())) {
            permissions.addAll(extraPermissions);
        }
        return hasPermissionsAndRequest(activity, permissions.toArray(new String[0]),
        permissionsRequestCode);
    }

    /**
     * Despite sharing a name with the Context overload, this one also requests any missing
     * permissions when the request code is positive.
     */
    public static boolean hasMandatoryPermissions(Activity activity, int permissionsRequestCode) {
        return hasPermissionsAndRequest(activity, MANDATORY_PERMISSIONS, permissionsRequestCode);
    }

    public static boolean hasTelephonyPermission(Context context) {
        return hasPermissions(context, PHONE_PERMISSIONS);
    }

    public static boolean hasContactsPermissions(Context context) {
        return hasPermissions(context, CONTACT_PERMISSIONS);
    }

    public static boolean hasContactsPermissions(Activity activity, int permissionsRequestCode) {
        return hasPermissionsAndRequest(activity, CONTACT_PERMISSIONS, permissionsRequestCode);
    }

    public static boolean hasLocationPermissions(Context context) {
        return hasPermissions(context, LOCATION_PERMISSIONS);
    }

    public static boolean hasLocationPermissions(Activity activity, int permissionsRequestCode) {
        return hasPermissionsAndRequest(activity, LOCATION_PERMISSIONS, permissionsRequestCode);
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, STORAGE_PERMISSIONS);
    }

    public static boolean hasStoragePermissions(Activity activity, int permissionsRequestCode) {
        return hasPermissionsAndRequest(activity, STORAGE_PERMISSIONS, permissionsRequestCode);
    }

    public static boolean hasSmsPermissions(Context context) {
        return hasPermissions(context, SMS_PERMISSIONS);
    }

    public static boolean hasSmsPermissions(Activity activity, int permissionsRequestCode) {
        return hasPermissionsAndRequest(activity, SMS_PERMISSIONS, permissionsRequestCode);
    }

    public static boolean hasPermissions(@NonNull Context context, String... permissions) {
        // Always return true for SDK < M, let the system deal with the permissions
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // Stops at the first permission not granted. An empty list yields true.
        for (String permission : permissions) {
            if (!checkSelfPermission(context, permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Takes the grantResults array from the request callback. Null or empty yields false, so a
     * result with nothing in it never counts as a grant.
     */
    public static boolean verifyPermissions(int... grantResults) {
        // At least one result must be checked.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks against the host activity but requests through the fragment, so the result reaches
     * the fragment's callback. Unlike the Activity overload, it requests regardless of the request
     * code's value.
     */
    public static boolean hasPermissionsAndRequest(@NonNull Fragment fragment,
                int permissionsRequestCode, String... permissions) {
        // Always return true for SDK < M, let the system deal with the permissions
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // Collect the permissions that are not granted yet
        Set<String> permissionsNeeded = new HashSet<>();
        for (String permission : permissions) {
            if (!checkSelfPermission(fragment.getActivity(), permission)) {
                permissionsNeeded.add(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            fragment.requestPermissions(permissionsNeeded.toArray(
                new String[0]), permissionsRequestCode);
        }

        // True only if nothing was missing at call time. False means a request may now be pending,
        // and its outcome comes through the result callback, not this return value.
        return permissionsNeeded.isEmpty();
    }

    public static boolean hasPermissionsAndRequest(@NonNull Activity activity, String[] permissions,
                                                   int permissionsRequestCode) {
        // Always return true for SDK < M, let the system deal with the permissions
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // Collect the permissions that are not granted yet
        Set<String> permissionsNeeded = new HashSet<>();
        for (String permission : permissions) {
            if (!checkSelfPermission(activity, permission)) {
                permissionsNeeded.add(permission);
            }
        }

        // A request code of zero or less only checks, without showing the system prompt, and the
        // return value is the same either way.
        if (!permissionsNeeded.isEmpty() && permissionsRequestCode > 0) {
            activity.requestPermissions(permissionsNeeded.toArray(
                new String[0]), permissionsRequestCode);
        }

        return permissionsNeeded.isEmpty();
    }

    /**
     * Compares against PERMISSION_GRANTED because the platform returns an int status.
     * Context.checkSelfPermission exists from API 23, which the callers' version checks ensure
     * before reaching here.
     */
    private static boolean checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMandatoryNeverAskAgainChecked(Activity activity,
                List<String> extraPermissions) {
        List<String> permissions = new ArrayList<>();
        permissions.addAll(Arrays.asList(MANDATORY_PERMISSIONS));
        if ((null != extraPermissions) && (!extraPermissions.isEmpty())) {
            permissions.addAll(extraPermissions);
        }
        return isNeverAskAgainChecked(activity, permissions.toArray(new String[0]));
    }

    public static boolean isMandatoryNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, MANDATORY_PERMISSIONS);
    }

    public static boolean isContactsNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, CONTACT_PERMISSIONS);
    }

    public static boolean isLocationNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, LOCATION_PERMISSIONS);
    }

    public static boolean isStorageNeverAskAgainChecked(Activity activity) {
        return isNeverAskAgainChecked(activity, STORAGE_PERMISSIONS);
    }

    /**
     * True only when some permission is missing and none of the group would show a rationale. The
     * platform reports no rationale after a denial with "never ask again", but also for a
     * permission never requested yet. A single permission that would show a rationale makes the
     * result false, and a fully granted group is false too.
     */
    public static boolean isNeverAskAgainChecked(Activity activity, String... permissions) {
        boolean neverAskAgainChecked = true;
        if (!hasPermissions(activity, permissions)) {
            for (String permission : permissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    neverAskAgainChecked = false; // Permission was denied w/o never ask again checked
                    break;
                }
            }
        } else {
            neverAskAgainChecked = false; // Permission was granted
        }
        return neverAskAgainChecked; // Permission was denied w/ never ask again checked
    }

    /**
     * Builds the dialog but does not show it; the caller must call show(). messageResId and
     * permission_denied_instructions both need a format slot for the app name. The dialog is
     * non-cancelable, so the user must pick settings or exit, and both buttons finish the
     * activity.
     */
    public static AlertDialog.Builder getPermissionDeniedDialog(
            final Activity activity,
            @StringRes int messageResId) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        String appName = activity.getString(R.string.app_name);

        String permissionDeniedMessage = String.format(
                activity.getString(messageResId),
                appName);

        String instructions = String.format(
                activity.getString(R.string.permission_denied_instructions),
                appName);

        dialogBuilder.setTitle(R.string.permission_denied_title);
        dialogBuilder.setMessage(
                permissionDeniedMessage
                + "\n\n"
                + instructions);

        dialogBuilder.setPositiveButton(R.string.permission_denied_go_to_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details page in system settings through a package: URI,
                        // then finishes the activity.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + activity.getApplication().getPackageName());
                        intent.setData(uri);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });

        dialogBuilder.setNegativeButton(R.string.permission_denied_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        dialogBuilder.setCancelable(false);

        return dialogBuilder;
    }

    /**
     * Each of these warnings replaces any warning toast still showing, through handleWarningToast.
     */
    public static void showContactsWarning(Context context) {
        handleWarningToast(context, R.string.contacts_permission_denied);
    }

    public static void showLocationWarning(Context context) {
        handleWarningToast(context, R.string.location_permission_denied);
    }

    public static void showStorageWarning(Context context) {
        handleWarningToast(context, R.string.storage_permission_denied);
    }

    /**
     * Unlike getPermissionDeniedDialog, this shows the dialog at once. The caller's listener
     * handles OK, and back or an outside touch cannot dismiss the dialog.
     */
    public static void showStoragePermissionDeniedDialog(Context context,
                                                         DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.permission_denied_title);
        builder.setMessage(R.string.storage_permission_denied_dialog_msg);
        builder.setPositiveButton(R.string.ok_label, listener);
        AlertDialog storagePermissionDeniedDialog = builder.create();
        storagePermissionDeniedDialog.setCancelable(false);
        storagePermissionDeniedDialog.show();
    }

    /**
     * Cancelling first means rapid repeated warnings show only the newest one, centered on screen.
     */
    private static void handleWarningToast(Context context, @StringRes int messageResId) {
        if (sWarningToast != null) {
            sWarningToast.cancel();
        }
        sWarningToast = Toast.makeText(
                context,
                messageResId,
                Toast.LENGTH_SHORT);
        sWarningToast.setGravity(Gravity.CENTER, 0, 0);
        sWarningToast.show();
    }

}
