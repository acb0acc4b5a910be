/*
 * Builds notifications for incoming location, link and contact payloads, and offers a keyboard
 * check. Each notifier reads the payload through PTXIndData and names the sender from the last PTT
 * number held by PTXApp. Each posts under the single id R.string.ptx_notify_attachments, so a
 * newer notification replaces an older one and the receiver's remove action cancels it. When
 * PTXApp reports exactly one attachment, tapping the notification opens that item directly.
 * Otherwise it shows PTXApp's summary text and opens MainActivity with the list type.
 */
package com.motorola.ptt.ptx.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.ptx.PTXIndData;

import java.io.IOException;
import java.util.Map;

public class Utils {

    public static final boolean DBG = true;
    public static final int NO_SERVICE_MASK = 0x00000000;
    public static final int ALL_SERVICE_MASK_EXCEPT_PACKET_DATA = 10;
    private static final int APPID_LENGTH = 4;

    /**
     * True when the configuration reports a QWERTY keyboard or the device has a dedicated search
     * key.
     */
    public static boolean isSearchKeyPresence(Context context) {
        return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY
                || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_SEARCH);
    }

    public static void notifyLocation(Intent intent, Context context) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PTXApp app = PTXApp.getInstance();
        String number = app.getLastPTT();

        // Without a last PTT number no notification is posted.
        if (number != null) {

            PTXIndData locData = new PTXIndData(intent);
            byte[] locationdata = locData.getIndData();

            // The payload must be longer than the APPID_LENGTH-byte app id prefix; shorter or
            // missing data is dropped silently.
            if (locationdata != null && locationdata.length > APPID_LENGTH) {

                PTXLocation locationinfo = null;
                try {
                    locationinfo = new PTXLocation(locationdata);
                } catch (IOException e) {
                }
                // A payload PTXLocation cannot parse throws IOException, which leaves locationinfo
                // null and ends the method without a notification.
                if (locationinfo == null) {
                    return;
                }
                Intent locationintent =  locationinfo.toLocationIntent(Intent.ACTION_VIEW);

                // The ticker always names the sender, while the content text switches to the
                // summary when several attachments are pending.
                String nf = String.format(
                        context.getString(R.string.ptx_notify_location_number),
                        PTXApp.getPTTName(context, number));

                String summary = null;
                Intent mapintent = null;

                if (PTXApp.getInstance().getAttachmentCount() == 1) {
                    summary = nf;
                    mapintent = locationintent;
                } else {
                    summary = PTXApp.getNotiSummary(context);
                    mapintent = new Intent(context, MainActivity.class);
                    // The same list type is set by all three notifiers whenever more than one
                    // attachment is pending.
                    mapintent.setType("vnd.android.cursor.dir/iden_calls");
                }

                Notification.Builder notification = new Notification.Builder(context);
                notification.setSmallIcon(R.drawable.ic_ptx_incoming_contact);
                notification.setAutoCancel(true);
                // Request code 0 with FLAG_UPDATE_CURRENT means a pending intent matching an
                // earlier one has its extras replaced instead of a new one being created.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mapintent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setContentTitle(context
                        .getText(R.string.ptx_notify_attachments));
                notification.setContentText(summary);
                notification.setContentIntent(contentIntent);
                notification.setTicker(nf);
                mgr.notify(R.string.ptx_notify_attachments, notification.build());
            }
        }
    }

    public static void notifyLink(Intent intent, Context context) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PTXApp app = PTXApp.getInstance();
        String number = app.getLastPTT();

        if (number != null) {

            PTXIndData linkData = new PTXIndData(intent);
            byte[] data = linkData.getIndData();

            if (data != null && data.length > APPID_LENGTH) {

                // skip the leading app id
                byte [] linkdata = new byte[data.length - APPID_LENGTH];
                // Example: a 10-byte payload yields the 6 bytes after the id, which are decoded
                // with the platform default charset and parsed as the URI to view.
                System.arraycopy(data, APPID_LENGTH, linkdata, 0, linkdata.length);

                String linkUri = new String(linkdata);
                Intent linkintent =  new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri));

                String nf = String.format(
                        context.getString(R.string.ptx_notify_link_number),
                        PTXApp.getPTTName(context, number));

                String summary = null;
                Intent linkActivity = null;

                if (PTXApp.getAttachmentCount() == 1) {
                    summary = nf;
                    linkActivity = linkintent;
                } else {
                    summary = PTXApp.getNotiSummary(context);
                    linkActivity = new Intent(context, MainActivity.class);
                    linkActivity.setType("vnd.android.cursor.dir/iden_calls");
                }

                Notification.Builder notification = new Notification.Builder(context);
                notification.setSmallIcon(R.drawable.ic_ptx_incoming_contact);
                notification.setAutoCancel(true);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, linkActivity,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setContentTitle(context
                        .getText(R.string.ptx_notify_attachments));
                notification.setContentText(summary);
                notification.setContentIntent(contentIntent);
                notification.setTicker(nf);
                mgr.notify(R.string.ptx_notify_attachments, notification.build());
            }
        }
    }

    public static void notifyContact(Intent intent, Context context) {
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PTXApp app = PTXApp.getInstance();
        String number = app.getLastPTT();

        byte[] vcontactData;
        PTXIndData mInd = new PTXIndData(intent);
        vcontactData = mInd.getIndData();
        VContacts vcontact = VContacts.getVcontactFromByteArray(context.getContentResolver(),
                vcontactData, intent.getAction());
        // A payload that VContacts cannot turn into a contact posts nothing.
        if (vcontact != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> callerInfo = (Map<String, Object>)intent.getSerializableExtra("CALL_INFO");
            vcontact.setCallerInfo(callerInfo);

            String nf = String.format(
                    context.getString(R.string.ptx_notify_contact_number),
                    PTXApp.getPTTName(context, number));

            String summary = null;
            Intent vcontactActivity = null;

            if (PTXApp.getAttachmentCount() == 1) {
                summary = nf;
                // With a single attachment, tapping opens the contact itself through the intent
                // the vCard builds for the view-contact action.
                vcontactActivity = vcontact.toIcardIntent("com.motorola.ptt.ptx.ACTION_PTX_VIEW_CONTACT");
            } else {
                summary = PTXApp.getNotiSummary(context);

                vcontactActivity = new Intent(context,MainActivity.class);

                vcontactActivity.setType("vnd.android.cursor.dir/iden_calls");
            }

            Notification.Builder notification = new Notification.Builder(context);
            notification.setSmallIcon(R.drawable.ic_ptx_incoming_contact);
            notification.setAutoCancel(true);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, vcontactActivity,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentTitle(context
                    .getText(R.string.ptx_notify_attachments));
            notification.setContentText(summary);
            notification.setContentIntent(contentIntent);
            notification.setTicker(nf);
            mgr.notify(R.string.ptx_notify_attachments, notification.build());
        }
    }
}
