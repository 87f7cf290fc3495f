package it.norbero.callforwarding_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.activities.UCFLauncherActivity;
import it.norbero.cloudstub.CloudServer;
import it.norbero.gatewaystub.Gateway;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The cloud stand-in for Robolectric tests of the app. In a test:
 * <pre>
 * cloud = new CloudFixture();                       // @Before: server with the activated user USER (Ann Installer),
 *                                                   // app pointed at it, its permissions granted
 * cloud.addService(gateway, 1, "Gate");             // optional: USER's service on the gateway's channel 1
 * cloud.addChannel(gateway, 0x7F);                  // optional: the gateway registers a channel's accounts only
 * Main main = cloud.startAndLogIn();                // Launcher ... Login, log in from Login's screen, Main
 * cloud.stop();                                     // @After
 * </pre>
 * start() alone ends on the screen the app shows (Login, or Main after an automatic login);
 * logIn(login, user, password) types and taps on that Login; restart() stops UCFAppService and
 * starts again. next(Class) waits for the app to start that screen (skipping others) and opens it;
 * alert() waits for an alert; rows(screen) and tap(screen, position) read and tap its rv_service list. server is the stand-in itself (users, statements, devices, mails...).
 */
public final class CloudFixture {
    public static final String USER = "installer", PASSWORD = "install1", EMAIL = "installer@example.com";

    public final CloudServer server = new CloudServer(UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN);

    public CloudFixture() throws Exception {
        stopService();
        Application app = RuntimeEnvironment.getApplication();
        // what such a launcher of an earlier test still started is not this test's
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The launcher's guard against a second start within 5 s keeps the time of the last
        // start, in the clock of an earlier test
        Field lastStart = UCFLauncherActivity.class.getDeclaredField("activityStartedTime");
        lastStart.setAccessible(true);
        lastStart.setLong(null, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("norbero_cloud_server", server.start()).commit();
        server.addUser(USER, PASSWORD, EMAIL, "Ann", "Installer", true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    public void stop() {
        server.stop();
        stopService();
    }

    // A service left by an earlier test (statics outlive it) or by this one
    private static void stopService() {
        if (UCFAppService.isReady()) {
            UCFCustoms.setExit(UCFAppService.getInstance(), true);
            UCFAppService.getInstance().onDestroy();
        }
        // A launcher may still wait for the service (up to 10 s): it ends here, not in a later start
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith("UCFLauncherActivity$ServiceWaitThread"))
                try {
                    thread.join(12000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
    }

    /**
     * USER becomes master of the gateway's channel; the gateway registers the channel's accounts.
     */
    public JsonObject addService(Gateway gateway, int channel, String name) {
        server.addDevice(gateway.model, gateway.uid, gateway.mac);
        JsonObject service = server.addService(USER, gateway.uid, channel, name);
        addChannel(gateway, channel);
        return service;
    }

    /**
     * The gateway registers the accounts the cloud holds for its channel; returns them.
     */
    public JsonObject addChannel(Gateway gateway, int channel) {
        JsonObject accounts = server.accounts(gateway.uid, channel);
        JsonObject control = accounts.getAsJsonObject("control_sip"), out = accounts.getAsJsonObject("out_sip");
        assertTrue(gateway.addChannel(channel, UCFCustoms.DEFAULT_NORBERO_SIP_DOMAIN, control.get("username").getAsString(), control.get("password").getAsString(),
                out.get("username").getAsString(), out.get("password").getAsString()));
        return accounts;
    }

    /**
     * The gateway reports its channel 1 forwarding state (1 on) to the app; it counts once a second
     * has passed since the last report (the state carries the time in seconds).
     */
    public static void serviceState(Gateway gateway, int state) {
        long now = System.currentTimeMillis() / 1000;
        waitFor(() -> System.currentTimeMillis() / 1000 > now);
        gateway.sendServiceState(1, UCFManager.getInstance().getAppInstanceSipCredentials().getUsername(), state, null);
        waitFor(() -> UCFServiceManager.getInstance().getServicesByType(UCFService.Type.SER_CFWI).get(0).getDevice().getServiceState() == state);
    }

    /**
     * Starts the app as Android does; returns the screen it ends on.
     */
    public static Activity start() throws Exception {
        List<Activity> screens = AppStart.launch(false);
        return screens.get(screens.size() - 1);
    }

    /**
     * UCFAppService is destroyed (as after the app's exit, or killed) and the app started again.
     */
    public static Activity restart() throws Exception {
        stopService();
        return start();
    }

    public Main startAndLogIn() throws Exception {
        return logIn(start(), USER, PASSWORD);
    }

    /**
     * Logs in from the Login screen; returns the Main it opens.
     */
    public static Main logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return (Main) next(Main.class);
    }

    /**
     * Runs the main looper until the app starts an activity of that class (at most 20 s), then
     * creates and shows it.
     */
    public static Activity next(Class<? extends Activity> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * Waits for an alert (not the spinner) to show and returns it.
     */
    public static AlertDialog alert() {
        AlertDialog[] dialog = new AlertDialog[1];
        waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && !(dialog[0] instanceof ProgressDialog) && dialog[0].isShowing());
        return dialog[0];
    }

    /**
     * The rows of the screen's R.id.rv_service list: "title", or "title: subtitle" where one shows.
     */
    public static List<String> rows(Activity screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView subtitle = row.findViewById(R.id.subtitle);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + (subtitle != null && subtitle.getVisibility() == View.VISIBLE ? ": " + subtitle.getText() : ""));
        }
        return rows;
    }

    public static void tap(Activity screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    // The list, laid out tall enough for every row
    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.rv_service);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
