/*
 * Drives the app's own activities under Robolectric after a full NDM login to OperatorServers:
 * logging out, changing the password and logging in again, switching the phone's user, and typing
 * dial codes. Each test starts from setUp's directory user and StartProgram.phone. tearDown
 * detaches the app, stops the servers and resets account overrides. All waits go through
 * pumpUntil, which runs the main looper and sleeps until a condition holds, because server answers
 * arrive on other threads and their UI effects only happen once the looper runs. started, drawer
 * and lastDialog find what the app opened, so the tests can drive it by clicks.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.hiddensettings.ui.HiddenSettingsActivity;
import com.motorola.ptt.ptx.app.PTXApp;
import com.motorola.ptt.ptx.ixc.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import operator.OperatorServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account's actions from the main screens, after an NDM login against the stand-ins: change
 * password, log out, a switch of the phone's user, and the dial codes typed in the dialer.
 */
@RunWith(HostTestRunner.class)
@Config(shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class AccountActionsTest {
    /**
     * JID under which the XMPP server tracks the app's presence; the log-out test waits for it to
     * go offline.
     */
    private static final String JID = StartProgram.UFMI + "@" + OperatorServers.DOMAIN;

    private OperatorServers mServers;
    private MainApp mApp;

    @Before
    public void setUp() throws Exception {
        mServers = new OperatorServers();
        // One directory user with an NDM user name, password and BUID. mainScreen and loginScreen
        // use these same values.
        mServers.directory.add("ufmi=" + StartProgram.UFMI + ",user=alice,password=ndm-a,buid=b1");
        mServers.start(0, 0);
        mServers.ndm.start(443, 0);
        // Points the app's connection settings at these servers. It must run before any login, and
        // again after a log out resets them.
        StartProgram.phone(mServers);
        mApp = MainApp.getInstance();
    }

    @After
    public void tearDown() {
        mApp.detach();
        mServers.stop();
        // Resetting AccountOverrides keeps settings one test changed from reaching the next test.
        AccountOverrides.resetToDefaults(mApp);
    }

    private static void pumpUntil(String what, Callable<Boolean> done) throws Exception {
        // Up to 400 rounds of 50 ms, about twenty seconds. Each round first runs queued
        // main-thread work, then gives other threads time.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails with the given message.
        assertTrue(what, done.call());
    }

    /** The next activity the app starts of one of the classes, as the looper runs. */
    private static Intent started(Activity from, Class<?>... classes) throws Exception {
        final Intent[] found = new Intent[1];
        pumpUntil("started", () -> {
            // Consumes started intents in order until one matches a listed class. Intents skipped
            // on the way are removed from the shadow's queue and cannot be found later.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                for (Class<?> c : classes) {
                    if (i.getComponent() != null
                            && c.getName().equals(i.getComponent().getClassName())) {
                        // There is no break, so later classes are still compared, but the outer
                        // loop stops as soon as found[0] is set.
                        found[0] = i;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** After log out, from the app's launcher to the login screen, filled in but the password. */
    private AuthenticatorActivity loginScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher goes either to the welcome screen or straight to the login screen; both
        // paths end at the login screen.
        Intent next = started(main, WelcomeActivity.class, AuthenticatorActivity.class);
        if (next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            // Accepting sends the app back through MainActivity, which is then expected to go to
            // the login screen.
            welcome.findViewById(R.id.welcome_accept).performClick();
            main = Robolectric.buildActivity(MainActivity.class,
                    started(welcome, MainActivity.class)).setup().get();
            next = started(main, AuthenticatorActivity.class);
        }
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class, next)
                .setup().get();
        ((IdentificationView) login.findViewById(R.id.username_idview)).setLogin("alice");
        ((EditText) login.findViewById(R.id.buid_edit)).setText("b1");
        ((EditText) login.findViewById(R.id.server_edit)).setText("127.0.0.1");
        return login;
    }

    private MainActivity mainScreen() throws Exception {
        return StartProgram.logIn(mServers, "alice", "ndm-a", "b1", false);
    }

    private static void drawer(MainActivity main, int title) {
        ListView list = (ListView) main.findViewById(R.id.drawer_list_view);
        // Items are matched by their shown title, not by position. A missing title fails with that
        // title in the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MainActivity.DrawerItem) list.getAdapter().getItem(i)).getTitle()
                    .equals(main.getString(title))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + main.getString(title));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T lastDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Returns the most recently shown dialog. The cast to T is unchecked, so a wrong type
        // fails with a ClassCastException at the caller.
        return (T) shown.get(shown.size() - 1);
    }

    private static void logOut(MainActivity main) {
        // Log out asks for confirmation. The positive button confirms it, and the idle call runs
        // what the click posted.
        drawer(main, R.string.log_out);
        ((AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logOutTakesTheAppOffline() throws Exception {
        MainActivity main = mainScreen();
        logOut(main);
        assertNotNull(started(main, WelcomeActivity.class));
        // Checks the server side too: the session must be closed there, not only on screen.
        pumpUntil("offline", () -> !mServers.xmpp.isOnline(JID));
    }

    @Test
    public void changedPasswordIsNeededForTheNextLogin() throws Exception {
        MainActivity main = mainScreen();
        // As the settings' Change password entry opens it.
        ChangePasswordActivity change = Robolectric.setupActivity(ChangePasswordActivity.class);
        List<String> answers = new ArrayList<>();
        // Tries the wrong old password first, then the right one. Each answer is the toast that
        // the click produces.
        for (String old : new String[] {"wrong-pw", "ndm-a"}) {
            ((EditText) change.findViewById(R.id.old_password_edit)).setText(old);
            ((EditText) change.findViewById(R.id.new_password_edit)).setText("new_pw-42");
            ((EditText) change.findViewById(R.id.confirm_password_edit)).setText("new_pw-42");
            // Cleared so that the wait below sees only this click's toast.
            ShadowToast.reset();
            change.findViewById(R.id.ok_button).performClick();
            pumpUntil("answer", () -> ShadowToast.getTextOfLatestToast() != null);
            answers.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList(mApp.getString(R.string.wrong_old_password),
                mApp.getString(R.string.password_changed)), answers);
        // Only the accepted change finishes the screen.
        assertTrue(change.isFinishing());
        // The app registers again at once, with the NDM settings that now hold the new password.
        assertEquals("new_pw-42",
                NdmSettings.getInstance(mApp).getString(NdmSettings.WIFI_PTT_PASSWORD));
        pumpUntil("in service", () -> mApp.isAttached());

        // After log out, the old password is refused on the login screen, and the new one logs in.
        logOut(main);
        // The user points the hidden XMPP connection settings, which log out resets, at the
        // stand-ins again.
        StartProgram.phone(mServers);
        AuthenticatorActivity login = loginScreen();
        // Counts the dialogs now, so the dialog at that index is the first one the login click
        // shows.
        int shown = ShadowDialog.getShownDialogs().size();
        ((EditText) login.findViewById(R.id.password_edit)).setText("ndm-a");
        login.findViewById(R.id.ok_button).performClick();
        Dialog progress = ShadowDialog.getShownDialogs().get(shown);
        assertTrue(progress instanceof ProgressDialog);
        View cancel = login.findViewById(R.id.cancel_button);
        assertTrue(cancel.isEnabled());
        // The app's answer to a failed login: its progress ends and Cancel is turned off.
        pumpUntil("refused", () -> !progress.isShowing() && !cancel.isEnabled());
        // The refused login leaves the login screen open and the app unattached.
        assertFalse(login.isFinishing() || mApp.isAttached());
        ((EditText) login.findViewById(R.id.password_edit)).setText("new_pw-42");
        login.findViewById(R.id.ok_button).performClick();
        // The new password leads on to the main screen.
        assertNotNull(started(login, MainActivity.class));
        pumpUntil("in service", () -> mApp.isAttached());
    }

    @Test
    public void userSwitchAndBackLeavesTheAppResponsive() throws Exception {
        mainScreen();
        // PTX comes up at its first use (a call, a share), over the NDM registration's iExchange.
        PTXApp.getInstance();
        // Waits until the engine exists, since the guard below closes its socket.
        pumpUntil("PTX engine", () -> Engine.getInstance() != null);
        // Should the receiver hang, closing the engine's socket ends it, late.
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(10000);
                Engine.getInstance().getIXCSocket().close();
            } catch (InterruptedException e) {
                // switched in time
            }
        });
        guard.start();
        long start = System.currentTimeMillis();
        // The user goes to the background and then back to the foreground. Each broadcast is
        // handled by running the looper, and NDM is expected to turn off and then on again.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NdmAccount.getNdmEnabled());
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        // Stops the guard before its sleep ends; the catch then lets the thread finish.
        guard.interrupt();
        // The whole switch must take under five seconds.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(NdmAccount.getNdmEnabled());
    }

    private static void type(Activity activity, String keys) {
        ViewGroup keypad = (ViewGroup) activity.findViewById(R.id.dialer_keypad);
        // For each character, presses every keypad button whose label equals it. Each row's
        // children are cast to Button.
        for (char key : keys.toCharArray()) {
            for (int r = 0; r < keypad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) keypad.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++) {
                    View b = row.getChildAt(k);
                    if (((Button) b).getText().toString().equals(String.valueOf(key))) {
                        b.performClick();
                    }
                }
            }
        }
    }

    /**
     * Depth-first search of the view tree for the first EditText, returning null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof check in the loop condition ends the loop at once for a leaf view that is
        // not an EditText.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void dialCodesOpenHiddenSettingsAndEndUserLogging() throws Exception {
        MainActivity main = mainScreen();
        drawer(main, R.string.activity_label_dialer);
        // Opens the dialer from the drawer, then builds the activity from the intent the main
        // screen started.
        Activity dialer = Robolectric.buildActivity(PrivateCallActivity.class,
                started(main, PrivateCallActivity.class)).setup().get();

        // Hidden settings ask for their password; a wrong one closes them.
        type(dialer, "##6564#");
        Activity hidden = Robolectric.buildActivity(HiddenSettingsActivity.class,
                started(dialer, HiddenSettingsActivity.class)).setup().get();
        // Once the activity is set up, the password prompt is the last dialog shown.
        AlertDialog prompt = lastDialog();
        assertTrue(prompt.isShowing());
        // The prompt's input field is found by searching its window's views.
        editText(prompt.getWindow().getDecorView()).setText("guess");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong password finishes the hidden settings activity.
        assertTrue(hidden.isFinishing());

        // End-user logging opens (its session and upload: EndUserLoggingTest).
        type(dialer, "##33284#");
        assertNotNull(started(dialer, EndUserLoggingActivity.class));
    }
}
