/*
 * Swallows the Menu key: onKeyDown reports KEYCODE_MENU as handled without passing it on, and
 * hands every other key to AppCompatActivity's default handling.
 */
package com.motorola.ptt;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class BaseActivity extends AppCompatActivity {

    private boolean menuButtonHandled(int keyCode) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                ret = true;
                break;
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = menuButtonHandled(keyCode);
        if (!ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
