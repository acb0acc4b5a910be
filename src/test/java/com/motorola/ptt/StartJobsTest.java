/*
 * Brings the app up as a phone would, through StartProgram's phone and logIn against locally run
 * operator servers. It then checks the home-screen switch widget, which shows PTT ON while the
 * service is on and PTT OFF after a tap. The finally block detaches the app and stops the servers
 * even when an assertion fails.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * From the README's start (permissions asked by the app and granted by the user, MainService
 * bound by the app itself): the home-screen widget.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class StartJobsTest {

    @Test
    public void widgetFromTheStart() throws Exception {
        OperatorServers servers = new OperatorServers();
        // Directory entry for the account that logIn uses; its user, password and buid must match
        // the logIn arguments below.
        servers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        try {
            StartProgram.phone(servers);
            StartProgram.logIn(servers, "alice", "ndm-a", "b1", false);
            MainApp app = MainApp.getInstance();
            // Login must have left MainService bound before the widget is checked.
            assertNotNull(app.getMainServiceBinder());

            // The home-screen widget shows the service on; a tap turns it off.
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int widget = widgets.createWidget(SwitchWidget.class, R.layout.switch_widget_layout_off);
            assertTrue(shows(widgets.getViewFor(widget), "PTT ON"));
            widgets.getViewFor(widget).findViewById(R.id.widgetly).performClick();
            // The off state arrives asynchronously, so the widget is polled up to 100 times,
            // running the main looper and sleeping 50 ms each time, about 5 s at most.
            for (int i = 0; i < 100 && !shows(widgets.getViewFor(widget), "PTT OFF"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(shows(widgets.getViewFor(widget), "PTT OFF"));
        } finally {
            MainApp.getInstance().detach();
            servers.stop();
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string; any
     * other kind of leaf yields false.
     */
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
