/*
 * Hosts the call alert settings fragment in a bare activity and checks that its list has two
 * entries and that clicking each starts its own activity, in list order.
 */
package com.motorola.ptt.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallAlertSettingsFragmentTest {

    /** Each call alert entry opens the dialog activity that stores its choice. */
    @Test
    public void entriesOpenTonePickerAndDurationPicker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallAlertSettingsFragment fragment = new CallAlertSettingsFragment();
        // commitNow attaches the fragment at once, so getView is not null; idling the looper then
        // lets the list fill.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        String[] expected = {"com.motorola.ptt.CallAlertRingtoneActivity",
                "com.motorola.ptt.CallAlertTimeoutActivity"};
        for (int i = 0; i < 2; i++) {
            // A click built from the adapter's own view and id stands in for a tap.
            // getNextStartedActivity removes the intent it returns, so each loop sees only its own
            // click.
            list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i], started.getComponent().getClassName());
        }
    }
}
