/*
 * A clickable image whose action is set by one of three assign methods; each clears the other two
 * targets, so only the latest call counts. onClick checks them in the order crowd, contact URI,
 * address. A crowd opens PrivateCallActivity on its member list, and a URI opens the quick contact
 * card. An address starts an asynchronous Data table lookup, whose result either shows the found
 * contact's card or starts adding a contact with that address. setPressed is overridden so the
 * badge can stay unpressed while its list row is pressed.
 */
package com.motorola.ptt.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.QuickContact;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;

/**
 * The photo of a list row, which opens what the row stands for when clicked, like a
 * QuickContactBadge: a contact's quick card, the card of the contact holding a PTT or talk group
 * address (or the contacts app to add one when none does), or a crowd's member list.
 */
public class PttContactBadge extends ImageView implements View.OnClickListener {
    private static final String TAG = "PttContactBadge";

    /**
     * There is only one kind of query; the address travels as the cookie so the result can be
     * matched against the badge's address at completion time.
     */
    private static final int TOKEN_ADDRESS_LOOKUP = 0;

    /**
     * Only the contact id is read, as column 0 of the result.
     */
    private static final String[] LOOKUP_PROJECTION = new String[] {
            ContactsContract.Data.CONTACT_ID
    };

    private Uri mContactUri;

    private String mAddress;

    private String mCrowdAddress;

    private boolean mDontPressWithParent;

    private AsyncQueryHandler mQueryHandler;

    public PttContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PttContactBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The badge is its own listener; with no target assigned, a click does nothing.
        setOnClickListener(this);
    }

    public void assignContactUri(Uri contactUri) {
        mContactUri = contactUri;
        mAddress = null;
        mCrowdAddress = null;
    }

    /**
     * The contact is looked up by the address when the badge is clicked. A null address leaves
     * the badge without action (the user's own rows).
     */
    public void assignContactFromPhone(String address, boolean lazyLookup) {
        mContactUri = null;
        mAddress = address;
        mCrowdAddress = null;
    }

    public void assignCrowdGroupFromAddress(String crowdAddress) {
        mContactUri = null;
        mAddress = null;
        mCrowdAddress = crowdAddress;
    }

    /**
     * Keeps the badge from showing pressed while only its row is pressed.
     */
    public void setDontPressWithParent(boolean dontPressWithParent) {
        mDontPressWithParent = dontPressWithParent;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a press that comes with a pressed parent is refused; releases still pass, so the
        // badge cannot stay stuck in the pressed state.
        if (pressed && mDontPressWithParent && getParent() instanceof View
                && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        if (mCrowdAddress != null) {
            Intent intent = new Intent(context, PrivateCallActivity.class);
            // NEW_TASK lets startActivity work even when the view's context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("view", true);
            intent.putExtra("is_crowd", true);
            intent.putExtra("address", mCrowdAddress);
            intent.putExtra("show_member_list_crowd", true);
            context.startActivity(intent);
        } else if (mContactUri != null) {
            QuickContact.showQuickContact(context, this, mContactUri, QuickContact.MODE_MEDIUM,
                    null);
        } else if (mAddress != null) {
            // Without contacts permission the click is logged and does nothing, not even the
            // add-contact fallback.
            if (!PermissionManager.hasContactsPermissions(context)) {
                OLog.w(TAG, "onClick, no contacts permission");
                return;
            }
            // Created on the first lookup with that click's context and reused for later clicks on
            // this badge.
            if (mQueryHandler == null) {
                mQueryHandler = new AddressQueryHandler(context);
            }
            // Matches rows whose DATA1 equals the address and whose MIME type is a phone number or
            // the iden20 profile type. Several rows may match, and only the first row's contact is
            // used.
            mQueryHandler.startQuery(TOKEN_ADDRESS_LOOKUP, mAddress,
                    ContactsContract.Data.CONTENT_URI, LOOKUP_PROJECTION,
                    ContactsContract.Data.DATA1 + "=? AND (" + ContactsContract.Data.MIMETYPE
                            + "=? OR " + ContactsContract.Data.MIMETYPE + "=?)",
                    new String[] {
                            mAddress,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            "vnd.android.cursor.item/vnd.iden20.profile"
                    }, null);
        }
    }

    private final class AddressQueryHandler extends AsyncQueryHandler {
        AddressQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Uri contactUri = null;
            // A null cursor is treated like no match and leads to the add-contact path.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        contactUri = ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            // The badge may have been bound to another row meanwhile.
            if (!cookie.equals(mAddress)) {
                return;
            }
            if (contactUri != null) {
                QuickContact.showQuickContact(getContext(), PttContactBadge.this, contactUri,
                        QuickContact.MODE_MEDIUM, null);
            } else {
                // No contact holds the address, so the contacts app is asked to insert a new
                // contact prefilled with it.
                ContactUtils.addContact(getContext(), "insert contact", (String) cookie);
            }
        }
    }
}
