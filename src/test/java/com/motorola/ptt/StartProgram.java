/*
 * Runs the app's first start end to end on the host under Robolectric with native graphics. The
 * local operator servers are started, then phone prepares the device and points the app's settings
 * at them. logIn then walks a fresh install from the welcome screen through login until
 * MainActivity opens and the account is online over XMPP. The other host tests share phone, logIn,
 * grantAsked and shown, and call phone before logIn. Each screen that is shown is printed as text
 * and saved as a PNG.
 */
package com.motorola.ptt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.authenticator.ui.IdentificationView;
import com.motorola.ptt.host.HostMicrophone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The program's start (README): the host creates MainApp and launches MainActivity as a phone
 * would, with the operator's stand-in servers running and the app's own settings pointing at them;
 * it prints what each screen shows and saves a screenshot under target/start.
 * Run it with: mvn -B -q test -Dtest=StartProgram
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartProgram.DeviceAsyncQueryHandler.class)
public class StartProgram {

    /** The subscriber the start logs in as (urban*fleet*member). */
    public static final String UFMI = "101*55*2207";

    /**
     * Queries answer later on the main thread, as on a phone (Robolectric's own shadow answers
     * them at once, before the screens' fragments are ready for them).
     */
    @Implements(AsyncQueryHandler.class)
    public static class DeviceAsyncQueryHandler {
    }

    /**
     * Logs in with every screen shown, then prints the account name, the dispatch id, the XMPP
     * presence and whether MainService is bound.
     */
    @Test
    public void start() throws Exception {
        OperatorServers servers = new OperatorServers();
        // Besides the plain login's user, password and buid, the entry carries the phone number
        // and the nii credentials that the branded logins in brandLogin use.
        servers.directory.add("ufmi=" + UFMI + ",user=alice,password=ndm-a,buid=b1,phone=5550101,"
                + "server=127.0.0.1,nii=alice@example.com:nii-pw");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        try {
            phone(servers);
            MainActivity main = logIn(servers, "alice", "ndm-a", "b1", true);
            // Presence is looked up under the UFMI in the operator's domain.
            System.out.println("account " + AccountHelper.getCurrentAccount(app()).name + ", PTT "
                    + app().getIpDispatch().getDispatchId() + ", XMPP "
                    + (servers.xmpp.isOnline(UFMI + "@" + OperatorServers.DOMAIN) ? "online" : "offline")
                    + ", MainService " + (app().getMainServiceBinder() != null ? "bound" : "unbound"));
            show("main", main);
        } finally {
            // The app is detached before the servers stop, and the finally block does both even
            // when login fails.
            app().detach();
            servers.stop();
        }
    }

    /**
     * The phone's part: its identity, its free storage, and the app's own settings (hidden XMPP
     * connection settings) pointing at the stand-ins. Its trust of the operator's certificate
     * comes with the host (HostTestRunner).
     */
    public static void phone(OperatorServers servers) throws Exception {
        MainApp app = app();
        // Gives the telephony service a fixed device id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        File root = new File("/");
        // Reports the host disk's real total, free and usable space to the app, counted in
        // Robolectric's block size and narrowed to int.
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Its microphone, recording at the phone's rate.
        ShadowAudioRecord.setSource(new HostMicrophone());
        // Selects the development environment with no encryption and points its three server URLs
        // at the running servers.
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
        AccountOverrides.encryption = AccountOverrides.Enc.NONE;
        AccountOverrides.Env.DEVELOPMENT.activationServer = servers.activationUrl();
        AccountOverrides.Env.DEVELOPMENT.configRegServer = servers.configRegUrl();
        AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = servers.contactDiscoveryUrl();
        // The overrides reach the app only once saved to its shared preferences, so this comes
        // after every change; a caller that changes an override later must save again.
        AccountOverrides.saveToSharedPrefs(app);
    }

    /**
     * A fresh install from its first screen to the main screen online, as a user goes: accepts the
     * terms, grants the permissions the app asks for, logs in against the stand-ins. Each screen
     * is shown when {@code show} is set.
     */
    public static MainActivity logIn(OperatorServers servers, String user, String password,
            String buid, boolean show) throws Exception {
        // Launching MainActivity first makes it start the welcome screen, whose intent is read
        // back below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registers a single app task whose base intent is the launcher intent, so the app finds
        // its task opened from the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = launcher;
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        shadowOf(appTask).setTaskInfo(task);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setAppTasks(Collections.singletonList(appTask));
        // A fresh install opens on the welcome and terms screen; accepting goes on to the login.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        if (show) {
            show("welcome", welcome);
        }
        // Accepting starts MainActivity again, which this time starts the login screen; each
        // screen is built from the intent taken off the previous one's queue.
        welcome.findViewById(R.id.welcome_accept).performClick();
        main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The login screen's permission requests are granted before any field is filled.
        grantAsked(login);
        // Branded builds log in inside brandLogin, and only the plain build fills the form here.
        if (!brandLogin(login, servers, show)) {
            ((IdentificationView) login.findViewById(R.id.username_idview)).setLogin(user);
            ((EditText) login.findViewById(R.id.password_edit)).setText(password);
            ((EditText) login.findViewById(R.id.buid_edit)).setText(buid);
            ((EditText) login.findViewById(R.id.server_edit)).setText("127.0.0.1");
            if (show) {
                show("login", login);
            }

            // Logging in registers the account and brings it online; the main screen opens.
            login.findViewById(R.id.ok_button).performClick();
        }
        // next keeps the MainActivity intent once it is seen, and ufmi is rebuilt on each pass
        // because the dispatch id comes from the login.
        Intent next = null;
        String ufmi = null;
        // Polls up to 600 times, 50 ms apart (about 30 s), until the login has started
        // MainActivity and the user is online on the XMPP server.
        for (int i = 0; i < 600 && (next == null || !servers.xmpp.isOnline(ufmi)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Intents for other activities are consumed and ignored, and a later null result never
            // overwrites a found intent.
            Intent started = shadowOf(login).getNextStartedActivity();
            if (started != null && started.getComponent() != null && MainActivity.class.getName().equals(
                    started.getComponent().getClassName())) {
                next = started;
            }
            ufmi = app().getIpDispatch().getDispatchId() + "@" + OperatorServers.DOMAIN;
            Thread.sleep(50);
        }
        // The main screen is built from the intent that login started, its permission requests are
        // granted, and the looper runs after a half-second pause.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        grantAsked(main);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The login screen of a branded build (README): the subscription account (pripww), or
     * registering the phone number with the code the operator sends by SMS, a password, then the
     * login (prip.br). False for the plain build.
     */
    private static boolean brandLogin(AuthenticatorActivity login, OperatorServers servers,
            boolean show) throws Exception {
        // Subscription mode logs in with the nii account from the directory entry and returns at
        // once.
        if (MainApp.isSubscriptionModeOn()) {
            ((IdentificationView) login.findViewById(R.id.username_idview))
                    .setLogin("alice@example.com");
            ((EditText) login.findViewById(R.id.password_edit)).setText("nii-pw");
            if (show) {
                show("login", login);
            }
            login.findViewById(R.id.ok_button1).performClick();
            return true;
        } else if (!MainApp.isSimpleLoginModeOn()) {
            return false;
        }
        if (show) {
            show("login", login);
        }
        // Simple-login mode chooses to register, then enters the phone number from the directory
        // entry.
        login.findViewById(R.id.reg_sub).performClick();
        ((IdentificationView) login.findViewById(R.id.simp_login_phonenumber_idview))
                .setLogin("5550101");
        if (show) {
            show("phone", login);
        }
        login.findViewById(R.id.simp_login_get_challenge_code_button).performClick();
        // Any permissions that requesting the code asks for are granted before waiting for the
        // code field to appear.
        grantAsked(login);
        EditText code = (EditText) shown(login, R.id.simp_login_challenge_code);
        System.out.println("   the operator's SMS: " + servers.http.sentSms.get("5550101"));
        // The code is whatever the servers recorded as sent by SMS to that number.
        code.setText(servers.http.sentSms.get("5550101"));
        if (show) {
            show("code", login);
        }
        // Sending the code leads to the new-password form, and the same password goes into both
        // fields.
        login.findViewById(R.id.simp_login_send_challenge_code_button).performClick();
        ((EditText) shown(login, R.id.simp_login_new_password_edit)).setText("secret-pw");
        ((EditText) login.findViewById(R.id.simp_login_confirm_password_edit)).setText("secret-pw");
        if (show) {
            show("password", login);
        }
        login.findViewById(R.id.simp_login_send_password_button).performClick();
        return true;
    }

    /** Runs the main looper until the activity shows the view. */
    public static View shown(Activity activity, int id) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 s; the view must exist and be VISIBLE, or else the
        // error names its resource entry.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
    }

    /**
     * The user grants what the activity asked for in the system's dialog, if it asked; the
     * dialog's answer comes back as its result, which also ends the activity's request.
     */
    public static void grantAsked(Activity activity) {
        ShadowActivity.IntentForResult asked;
        // Each started-for-result intent is taken off the queue, and those without permission
        // names are dropped while the loop goes on.
        while ((asked = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String[] names = asked.intent.getStringArrayExtra(
                    PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (names != null) {
                // Grants every requested name, then answers the request with RESULT_OK and one
                // GRANTED entry for each name, as the system dialog would.
                shadowOf(app()).grantPermissions(names);
                int[] results = new int[names.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                shadowOf(Looper.getMainLooper()).idle();
                // Only the first permission request is answered per call, and later ones stay
                // queued for the next call.
                return;
            }
        }
    }

    private static MainApp app() {
        return MainApp.getInstance();
    }

    /** Prints the texts the screen shows and saves its screenshot. */
    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // Draws the whole decor view into an ARGB_8888 bitmap of its current size; the file
        // name.png under target/start replaces any earlier one of that name.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // mkdirs leaves an existing directory as it is.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        // An invisible view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, and non-empty ones print in tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
