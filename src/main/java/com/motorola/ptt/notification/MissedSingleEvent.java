/*
 * Builds the status notification for one missed event by overriding the base class's hooks for the
 * tap intent, title, text and icon. Each hook reads the same MissedEvent through getMissedEvent()
 * and passes its result to a base class setter. Contact name and photo lookups run only when
 * contacts permissions are granted. Without them the title falls back to the phone number and the
 * icon to the base icon.
 */
package com.motorola.ptt.notification;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.ptx.app.ContactUtils;

import java.io.InputStream;

public class MissedSingleEvent extends MissedEventStatusNotification {
    private static final String TAG = "MissedSingleEvent";

    public MissedSingleEvent(Context context, MissedEvent missedEvent) {
        super(context, missedEvent);
    }

    @Override
    protected void createContentIntent() {
        Intent launchNotification = new Intent(getContext(), PrivateCallActivity.class);
        boolean isCrowd = getMissedEvent().isCrowd();
        // The flags open the screen in a new task, keep it out of recents and skip the transition
        // animation.
        launchNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // A crowd event passes the crowd alias and id under crowd keys, and any other event passes
        // only the contact number under "address". The two cases therefore differ by which extras
        // are present.
        if (isCrowd) {
            launchNotification.putExtra("crowdAlias",
                    getMissedEvent().getCrowdAlias());
            launchNotification.putExtra("crowdAddress",
                    getMissedEvent().getCrowdId());

        } else {
            launchNotification.putExtra("address",
                    getMissedEvent().getContactNumber());
        }
        setContentIntent(launchNotification);
    }

    @Override
    protected void createNotificationTitle() {
        // Event types 8 and 9 are titled with the crowd alias
        if (getMissedEvent().isCrowd() && (getMissedEvent().getEventType()
                == 8 || getMissedEvent().getEventType()
                == 9)) {
            setContentTitle(getMissedEvent().getCrowdAlias());
        } else {
            // Starts empty, so a missing permission falls through to the number title below.
            String contact = "";
            if (PermissionManager.hasContactsPermissions(getContext())) {
                contact = getMissedEvent().getContactName();
            } else {
                OLog.v(TAG, "Contact permission has not been granted to get Contact name");
            }

            // A null or empty name, e.g. for a number with no saved contact, makes the number the
            // title. Crowd events of other types also end up here.
            if (TextUtils.isEmpty(contact)) {
                setContentTitle(getMissedEvent().getContactNumber());
            } else {
                setContentTitle(contact);
            }
        }
    }

    @Override
    protected void createNotificationContentText() {
        CharSequence msg = getMissedEvent().getMissedEventType();
        setContentText(msg);
    }

    @Override
    protected void createIcon() {
        // The base icon is set first, and a found caller photo is added on top of it as the large
        // icon.
        super.createIcon();
        Bitmap b = getCallerPhoto();
        if (null != b) {
            setLargeIcon(b);
        }
    }

    /**
     * Returns null when permission is missing, no contact matches the number or the contact has no
     * photo. In each of these cases createIcon keeps only the base icon.
     */
    private Bitmap getCallerPhoto() {
        Bitmap bitmap = null;
        Uri contactUri = null;
        if (PermissionManager.hasContactsPermissions(getContext())) {
            contactUri = ContactUtils.getContactByPTT(getContext().getContentResolver(),
                    getMissedEvent().getContactNumber());
        } else {
            OLog.v(TAG, "Contact permission has not been granted to get Contact Thumbnail");
        }

        InputStream inputStream;
        if (null != contactUri) {
            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    getContext().getContentResolver(), contactUri);
            if (null != inputStream) {
                // decodeStream yields null for undecodable data, which is returned without
                // scaling.
                bitmap = BitmapFactory.decodeStream(inputStream);
                if (null != bitmap) {
                    bitmap = scaleBitmap(bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Resizes to the platform's large icon dimensions, with fractional pixel sizes truncated by
     * the int cast. Aspect ratio is not kept, so a non-square photo is stretched. Passing false
     * turns off filtering during the resize.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        Resources resources = getContext().getResources();
        int iconHeight = (int) resources
                .getDimension(android.R.dimen.notification_large_icon_height);
        int iconWidth = (int) resources
                .getDimension(android.R.dimen.notification_large_icon_width);
        return Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, false);
    }
}
