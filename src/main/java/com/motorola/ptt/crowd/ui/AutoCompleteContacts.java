/*
 * Shows a contact's name in the text field when the user picks a suggestion, by casting each
 * picked item to CrowdMemberContact and returning its name.
 */
package com.motorola.ptt.crowd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteContacts extends AutoCompleteTextView {

    public AutoCompleteContacts(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(final Object selectedItem) {
        CrowdMemberContact contact = (CrowdMemberContact) selectedItem;
        return contact.getName();       
    }
}
