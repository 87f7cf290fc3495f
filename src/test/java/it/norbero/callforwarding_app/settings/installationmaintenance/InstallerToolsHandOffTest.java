/*
 * Drives the installer-tools hand-off end to end against a CloudFixture cloud. A launch intent
 * carrying credentials, an environment and apartment and device JSON is followed screen by screen,
 * and any services started along the way are run. The tests check that the account logs in and
 * that Main opens the configuration wizard at the step the device model needs. They also check
 * that the hand-off data is used only once. Extras for an environment other than the stored server
 * must end on Login with an alert and no login. tearDown clears the shared singletons and the
 * selected device after each test.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.useraccount.Login;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep3;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallerToolsHandOffTest {
    /**
     * Each test creates its own fixture, and tearDown stops it.
     */
    private CloudFixture cloud;

    @After
    public void tearDown() {
        // The data manager and the selected device are static, process-wide state, so they are
        // cleared here or they would carry over into the next test.
        UCFInstallerToolsDataManager.getInstance().resetData();
        InstallationMaintenance.setDevice((UCFDevice) null);
        cloud.stop();
    }

    /** Opens each screen the app starts, from the given intent on, until none follows within 5 s. */
    private static List<String> follow(Intent next) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> screens = new ArrayList<>();
        while (next != null) {
            // Builds the activity named by the intent's component and runs it through setup with
            // that intent, so create, start and resume all happen before the polling.
            Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            // Keeps only the bare class name: the regex drops everything up to the last dot, so a
            // short name such as .settings.useraccount.Login becomes Login.
            screens.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            next = null;
            // Polls for at most 5 s of wall time and stops as soon as an activity has been
            // started. Each round runs every queued started service through create and
            // startCommand. It then sleeps 50 ms so background threads can reply, and advances the
            // main looper 50 ms so posted and delayed work runs.
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
                    Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().startCommand(0, 1);
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Takes only one started activity; any others stay queued and are picked up
                // immediately by the next pass of the outer loop.
                next = shadowOf(app).getNextStartedActivity();
            }
        }
        return screens;
    }

    /** The launcher intent with the installer-tools extras for that environment. */
    private static Intent launch(String environment) {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the package's own launch intent, so the real launch activity receives the
        // payload. The payload is the fixture's credentials, the environment, apartment and device
        // JSON, and an empty device configuration.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("ACTION", "configuration")
                .putExtra("UC_USERNAME", CloudFixture.USER)
                .putExtra("UC_PASSWORD", CloudFixture.PASSWORD)
                .putExtra("UC_ENVIRONMENT", environment)
                .putExtra("APT_INFO", "{\"address_apt_no\":12,\"apartment_name\":\"Rossi\"}")
                .putExtra("DEVICE_INFO", "{\"model\":\"1083/83\",\"address\":1,\"name\":\"Villa Rossi\"}")
                .putExtra("DEVICE_CONF", "{}");
    }

    @Test
    public void theInstallerToolsAccountLogsInAndOpensTheWizardOnce() throws Exception {
        cloud = new CloudFixture();
        Application app = RuntimeEnvironment.getApplication();
        // The screens come back in the order they opened, with the launch screen first. So index 1
        // must be Main, index 2 the wizard's first step, and the last entry the step a 1083/83
        // lands on.
        List<String> screens = follow(launch("prod"));
        assertEquals(CloudFixture.USER, UCFCustoms.getInstance().getCloudUsername());
        // The whole list is the failure message, so a wrong path shows every screen that was
        // reached.
        assertEquals(screens.toString(), CFWizardStep2.class.getSimpleName(), screens.get(screens.size() - 1));
        assertEquals(Main.class.getSimpleName(), screens.get(1));
        assertEquals(CFWizardStep1.class.getSimpleName(), screens.get(2));
        // The model string 1083/83 from DEVICE_INFO must have selected this device type.
        assertEquals(EDeviceType.CFW_1083_83, InstallationMaintenance.getDevice().getDeviceType());

        // once: Main, shown again, opens no wizard and the data is gone
        assertEquals(1, follow(new Intent(app, Main.class)).size());
        assertNull(UCFInstallerToolsDataManager.getInstance().getData());
    }

    @Test
    public void a1060HasNoQrCodeSoItsWizardGoesOnToTheInstallationName() throws Exception {
        cloud = new CloudFixture();
        // This is the same hand-off with only the model changed; the later putExtra overwrites the
        // earlier value under the same key.
        List<String> screens = follow(launch("prod").putExtra("DEVICE_INFO", "{\"model\":\"1060\",\"address\":1,\"name\":\"Villa Rossi\"}"));
        assertEquals(EDeviceType.CFW_1060, InstallationMaintenance.getDevice().getDeviceType());
        assertEquals(screens.toString(), CFWizardStep3.class.getSimpleName(), screens.get(screens.size() - 1));
    }

    @Test
    public void dataForAnotherEnvironmentGivesTheWrongEnvironmentMessage() throws Exception {
        cloud = new CloudFixture();
        Application app = RuntimeEnvironment.getApplication();
        // Stores production as the current server before a hand-off that asks for dev, which
        // creates the mismatch. commit writes synchronously, so the app sees the value at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("norbero_cloud_server", UCFCustoms.NORBERO_CLOUD_DOMAIN_PROD).commit();

        // The third screen opened must be Login rather than a wizard step.
        assertEquals(Login.class.getSimpleName(), follow(launch("dev")).get(2));
        assertEquals(app.getString(R.string.installer_tools_wrong_environment), shadowOf(CloudFixture.alert()).getMessage());
        // The rejection must leave neither a logged-in account nor any hand-off data behind.
        assertNull(UCFCustoms.getInstance().getCloudUsername());
        assertNull(UCFInstallerToolsDataManager.getInstance().getData());
    }
}
