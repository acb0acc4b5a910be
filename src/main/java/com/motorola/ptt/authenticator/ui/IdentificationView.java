/*
 * Both setters write the same text, so all three getters read from one value. getFormattedLogin
 * trims first, then formats for the country of the default locale.
 */
package com.motorola.ptt.authenticator.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.PhoneNumberUtils;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * Login field of the login screens: the user id is the text as typed (the hidden codes are
 * matched on it), the login is that text without surrounding blanks, and the formatted login is
 * the login written as a phone number where it is one.
 */
public class IdentificationView extends AppCompatEditText {

    public IdentificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getUserId() {
        return getText().toString();
    }

    public void setUserId(String userId) {
        setText(userId);
    }

    public String getLogin() {
        return getUserId().trim();
    }

    public void setLogin(String login) {
        setText(login);
    }

    public String getFormattedLogin() {
        String login = getLogin();
        String formatted = PhoneNumberUtils.formatNumber(login, Locale.getDefault().getCountry());
        // If formatNumber returns null because it cannot format the text, the trimmed login is
        // returned unchanged.
        return formatted != null ? formatted : login;
    }
}
