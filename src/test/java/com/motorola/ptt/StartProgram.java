package com.motorola.ptt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.permission.PermissionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import operator.OperatorServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the host creates MainApp and launches MainActivity as a phone
 * would, with the operator's stand-in servers running and the app's own settings pointing at them;
 * it prints what each screen shows and saves a screenshot under target/start.
 * Run it with: mvn -B -q test -Dtest=StartProgram
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        OperatorServers servers = new OperatorServers();
        servers.directory.add("ufmi=1001,user=alice,password=ndm-a,server=dig.example,phone=5550101");
        servers.start(0, 0);
        try {
            MainApp app = MainApp.getInstance();
            // The phone's part: its identity and the permissions a user grants at install.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setLine1Number("5550101");
            shadowOf(app).grantPermissions(PermissionManager.MANDATORY_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.CONTACT_PERMISSIONS);
            shadowOf(app).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
            // The app's own settings (hidden XMPP connection settings) point it at the stand-ins.
            AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT;
            AccountOverrides.Env.DEVELOPMENT.activationServer = servers.activationUrl();
            AccountOverrides.Env.DEVELOPMENT.configRegServer = servers.configRegUrl();
            AccountOverrides.Env.DEVELOPMENT.contactDiscoveryServer = servers.contactDiscoveryUrl();
            AccountOverrides.saveToSharedPrefs(app);

            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            show("welcome", welcome);
        } finally {
            servers.stop();
        }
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
