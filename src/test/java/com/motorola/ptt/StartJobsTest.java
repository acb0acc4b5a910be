package com.motorola.ptt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronCallTest;

import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * From the README's start (permissions asked by the app and granted by the user, MainService
 * bound by the app itself): a private call to a second subscriber and the home-screen widget.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class StartJobsTest {

    private static final String PEER = "101*55*2208";

    @Test
    public void privateCallAndWidgetFromTheStart() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        servers.directory.add("ufmi=" + PEER + ",xmppPassword=secret-b");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        OmicronCallTest.Handset peer = null;
        try {
            StartProgram.phone(servers);
            StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            MainApp app = MainApp.getInstance();
            assertNotNull(app.getMainServiceBinder());
            peer = new OmicronCallTest.Handset(servers.xmpp.port(), PEER, "secret-b");

            // A private call: the conversation opens, PTT pages the peer.
            Intent intent = new Intent(app, PrivateCallActivity.class).putExtra("address", PEER);
            PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View ptt = call.findViewById(R.id.ptt_call_button);
            long now = SystemClock.uptimeMillis();
            ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            String page = peer.next("pc-page");
            assertTrue(page, page.contains(StartProgram.UFMI));
            ptt.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            call.finish();

            // The home-screen widget shows the service on; a tap turns it off.
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int widget = widgets.createWidget(SwitchWidget.class, R.layout.switch_widget_layout_off);
            assertTrue(shows(widgets.getViewFor(widget), "PTT ON"));
            widgets.getViewFor(widget).findViewById(R.id.widgetly).performClick();
            for (int i = 0; i < 100 && !shows(widgets.getViewFor(widget), "PTT OFF"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(shows(widgets.getViewFor(widget), "PTT OFF"));
        } finally {
            if (peer != null) {
                peer.conn.disconnect();
            }
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
