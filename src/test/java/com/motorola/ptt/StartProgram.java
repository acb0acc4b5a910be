package com.motorola.ptt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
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
import com.motorola.ptt.permission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import operator.NdmServices;
import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;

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

    /**
     * Queries answer later on the main thread, as on a phone (Robolectric's own shadow answers
     * them at once, before the screens' fragments are ready for them).
     */
    @Implements(AsyncQueryHandler.class)
    public static class DeviceAsyncQueryHandler {
    }

    @Test
    public void start() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=1001,user=alice,password=ndm-a,buid=b1,phone=5550101");
        servers.start(0, 0);
        servers.ndm.start(443, 0);
        try {
            MainApp app = MainApp.getInstance();
            // The phone's part: its identity, the operator's certificate it trusts, the
            // permissions a user grants, and the app's service created as the system would.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setDeviceId("356938035643809");
            System.setProperty("javax.net.ssl.trustStore", NdmServices.trustStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword",
                    NdmServices.TRUST_STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
            Robolectric.setupService(MainService.class);
            // The app's own settings (hidden XMPP connection settings) point it at the stand-ins.
            AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
            AccountOverrides.encryption = AccountOverrides.Enc.NONE;
            AccountOverrides.Env.DEVELOPMENT.activationServer = servers.activationUrl();
            AccountOverrides.Env.DEVELOPMENT.configRegServer = servers.configRegUrl();
            AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = servers.contactDiscoveryUrl();
            AccountOverrides.saveToSharedPrefs(app);

            // A fresh install opens on the welcome and terms screen.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            show("welcome", welcome);

            // Accepting goes on to the login screen.
            welcome.findViewById(R.id.welcome_accept).performClick();
            main = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(welcome).getNextStartedActivity()).setup().get();
            AuthenticatorActivity login = Robolectric.buildActivity(AuthenticatorActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            ((IdentificationView) login.findViewById(R.id.username_idview)).setLogin("alice");
            ((EditText) login.findViewById(R.id.password_edit)).setText("ndm-a");
            ((EditText) login.findViewById(R.id.buid_edit)).setText("b1");
            ((EditText) login.findViewById(R.id.server_edit)).setText("127.0.0.1");
            show("login", login);

            // Logging in registers the account and brings it online; the main screen opens.
            login.findViewById(R.id.ok_button).performClick();
            Intent next = null;
            for (int i = 0; i < 600 && (next == null
                    || !servers.xmpp.isOnline("1001@" + OperatorServers.DOMAIN)); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(login).getNextStartedActivity();
                if (started != null && MainActivity.class.getName().equals(
                        started.getComponent().getClassName())) {
                    next = started;
                }
                Thread.sleep(50);
            }
            main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("account " + AccountHelper.getCurrentAccount(app).name + ", PTT "
                    + app.getIpDispatch().getDispatchId() + ", XMPP "
                    + (servers.xmpp.isOnline("1001@" + OperatorServers.DOMAIN) ? "online" : "offline"));
            show("main", main);
        } finally {
            app().detach();
            servers.stop();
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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
