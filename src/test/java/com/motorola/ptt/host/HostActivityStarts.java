/*
 * Host setup: an activity start as Android delivers it to a running activity of launch mode
 * singleTask or singleInstance: that instance receives the intent in onNewIntent, on the main
 * thread after the call. Robolectric only records each start (still recorded here) and creates
 * no activity; a test builds new ones from the recorded intents.
 */
package com.motorola.ptt.host;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@Implements(Instrumentation.class)
public class HostActivityStarts extends ShadowInstrumentation {

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
            IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
        // The start is still recorded by Robolectric, so tests that read started intents keep
        // working; delivery to a running instance is added on top of that.
        Instrumentation.ActivityResult result = super.execStartActivity(who, contextThread, token,
                target, intent, requestCode, options);
        // Resolves to null when no activity matches the intent, and then nothing is delivered.
        ActivityInfo info = intent.resolveActivityInfo(who.getPackageManager(), 0);
        if (info != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
            // A copy is taken now, so if the caller changes its intent after the start, that
            // change does not reach what onNewIntent receives.
            Intent delivered = new Intent(intent);
            // Posted rather than run inline, so onNewIntent arrives on the main thread after
            // execStartActivity has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The lookup runs when the post executes, so an instance that finished in between
                // receives nothing.
                Activity running = running(info.name);
                if (running != null) {
                    realObject.callActivityOnNewIntent(running, delivered);
                }
            });
        }
        return result;
    }

    /** The live instance of the activity class, from the app's activity records. */
    private static Activity running(String name) {
        // Reads the activity thread's private mActivities map by reflection, then reads each
        // record's "activity" field.
        Map<IBinder, ?> records = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(),
                "mActivities");
        for (Object record : records.values()) {
            Activity activity = ReflectionHelpers.getField(record, "activity");
            // Matches the exact class name only, so a subclass instance is not matched. The first
            // live instance found is returned.
            if (activity != null && activity.getClass().getName().equals(name)
                    && !activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }
}
