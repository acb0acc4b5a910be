/*
 * Adds nothing to Button, and its only constructor is the one layout inflation calls, so it is
 * created from XML.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The on-screen push-to-talk key of the call screen. Its look (status text, gradient ring) and its
 * press handling are set by PttCallActionBarFragment.
 */
public class PttButton extends Button {

    public PttButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
