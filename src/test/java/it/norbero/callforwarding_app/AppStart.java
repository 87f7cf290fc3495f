package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.gatewaystub.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts the app on Robolectric as Android does, from the launcher
 * intent, opens each activity and service the app starts and saves a picture of each screen under
 * target/screens. Not a test: run it with -Dtest=AppStart. The tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        // The cloud stand-in with its user (README), a gateway with one service, as the stored cloud server
        CloudFixture cloud = new CloudFixture();
        cloud.addService(new Gateway("1060", "GLM1060000001", "00:1E:E0:00:00:01", "Entrance", "1.0.0"), 1, "Home");
        List<Activity> screens = launch(true);
        Activity login = screens.get(screens.size() - 1);
        assertEquals(Login.class, login.getClass());
        // the user logs in from the Login screen, as a person would
        Main main = CloudFixture.logIn(login, CloudFixture.USER, CloudFixture.PASSWORD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        picture(main, (screens.size() + 1) + "-Main-logged-in");
        cloud.stop();
    }

    /**
     * Sends the launcher intent and opens each activity the app starts in turn, until one starts
     * none (within 20 s for the launcher, which waits for the service, 3 s for the others) or a
     * screen of the platform (such as its permission dialog).
     */
    static List<Activity> launch(boolean pictures) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android installs the manifest's content providers (Firebase's init provider among them) at the process start
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        List<Activity> screens = new ArrayList<>();
        for (Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); next != null && next.getComponent() != null; ) {
            Activity screen = open(next);
            screens.add(screen);
            if (pictures)
                picture(screen, screens.size() + "-" + screen.getClass().getSimpleName());
            next = nextStarted(screens.size() == 1 ? 20000 : 3000);
        }
        return screens;
    }

    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        startServices();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Runs the main looper, as the device would, until the app starts an activity or ms pass.
     */
    static Intent nextStarted(long ms) throws Exception {
        Intent next = null;
        for (long end = System.currentTimeMillis() + ms; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startServices();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /**
     * The SIP engine's core that UCFManager started (its getter is the SDK's own).
     */
    static Core core() throws Exception {
        Method getCore = UCFManager.class.getDeclaredMethod("getCore");
        getCore.setAccessible(true);
        return (Core) getCore.invoke(null);
    }

    private static void startServices() throws Exception {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
    }

    private static void picture(Activity screen, String name) throws Exception {
        View view = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + file);
    }
}
