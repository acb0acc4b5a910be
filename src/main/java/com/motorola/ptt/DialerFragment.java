/*
 * Collects the address to call in a single EditText. Every button in the keypad table shares one
 * listener that inserts its label at the cursor, and the delete button removes the character
 * before the cursor. A TextWatcher reacts to each change: it first lets HiddenSettingsActivity
 * claim the text, then tells PrivateCallActivity whether anything is typed so it can redraw its
 * control bar.
 */
package com.motorola.ptt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.motorola.ptt.hiddensettings.ui.HiddenSettingsActivity;

/**
 * The dialer of PrivateCallActivity: a PTT number, talk group ("#n") or crowd address typed on
 * the keypad or the keyboard. PrivateCallActivity reads it through getPrivateCallNumber; while it
 * holds text the control bar offers to add it as a contact.
 */
public class DialerFragment extends Fragment {

    private EditText mDigits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialer_fragment, container, false);
        mDigits = (EditText) view.findViewById(R.id.dialer_digits);

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selection start below zero means there is no cursor, so the label goes at the
                // end; for "12" with the cursor after "1", pressing 3 gives "132".
                mDigits.getText().insert(mDigits.getSelectionStart() < 0 ? mDigits.length()
                        : mDigits.getSelectionStart(), ((Button) v).getText());
            }
        };
        TableLayout keypad = (TableLayout) view.findViewById(R.id.dialer_keypad);
        // Every child of every table row gets the key listener, so each child must be a Button or
        // the cast in onClick fails.
        for (int i = 0; i < keypad.getChildCount(); i++) {
            TableRow row = (TableRow) keypad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setOnClickListener(keyListener);
            }
        }

        view.findViewById(R.id.dialer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int end = mDigits.getSelectionStart() < 0 ? mDigits.length()
                        : mDigits.getSelectionStart();
                // Nothing is deleted when the cursor is at the start or the field is empty.
                if (end > 0) {
                    mDigits.getText().delete(end - 1, end);
                }
            }
        });

        mDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When openSesame accepts the text the field is cleared, and clearing fires this
                // watcher again, now with empty text.
                if (HiddenSettingsActivity.openSesame(getActivity(), getPrivateCallNumber())) {
                    s.clear();
                }
                if (getActivity() instanceof PrivateCallActivity) {
                    PrivateCallActivity activity = (PrivateCallActivity) getActivity();
                    // The flag is written directly into the activity before refreshControlButtons
                    // reads it.
                    activity.mShowDialerAddContacts = !TextUtils.isEmpty(getPrivateCallNumber());
                    activity.refreshControlButtons();
                }
            }
        });
        return view;
    }

    /**
     * The typed address, trimmed; empty when nothing is typed.
     */
    public String getPrivateCallNumber() {
        // Empty before the view exists, so callers need not check the fragment's state.
        return mDigits == null ? "" : mDigits.getText().toString().trim();
    }
}
