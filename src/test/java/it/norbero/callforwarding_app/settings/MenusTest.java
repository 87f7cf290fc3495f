/*
 * Walks the settings menus: each menu item must start its screen, the post-installation test must
 * be refused until a device is configured, and the app configuration switches must write
 * UCFCustoms flags. The launcher and the SDK service are created first. The test waits until the
 * launcher's first start is recorded, so the later checks see only starts made by the menus. opens
 * clicks one item and compares the next recorded start with the expected class.
 */
package it.norbero.callforwarding_app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_app.CloudFixture;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfiguration;
import it.norbero.callforwarding_app.settings.appconfiguration.AppConfigurationAdvanced;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1;
import it.norbero.callforwarding_app.settings.installationmaintenance.devicereplacement.DeviceReplacement;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgrade;
import it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest.PostInstallationTest;
import it.norbero.callforwarding_app.settings.servicemanagement.ServiceManagement;
import it.norbero.callforwarding_app.settings.servicemanagement.services.Services;
import it.norbero.callforwarding_app.settings.servicemanagement.sipid.SipId;
import it.norbero.callforwarding_app.settings.useraccount.UserAccount;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    private static void opens(Activity menu, int item, Class<?> screen) {
        menu.findViewById(item).performClick();
        // getNextStartedActivity removes the start it returns, so each opens call checks the start
        // made by its own click.
        assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachItemOpensItsScreenAndTheSwitchesChangeTheSettings() {
        Robolectric.buildActivity(Launcher.class).create();
        // The service is created here so that the launcher finds it ready and goes on to open
        // Main.
        Robolectric.buildService(UCFAppService.class).create();
        // the launcher opens Main once the service is ready; past that, what starts is the menus' doing
        CloudFixture.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);

        Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
        opens(settings, R.id.user_account, UserAccount.class);
        opens(settings, R.id.installation_maintenance, InstallationMaintenance.class);
        opens(settings, R.id.service_management, ServiceManagement.class);
        opens(settings, R.id.app_configuration, AppConfiguration.class);

        Activity menu = Robolectric.buildActivity(InstallationMaintenance.class).setup().get();
        opens(menu, R.id.device_configuration, CFWizardStep1.class);
        opens(menu, R.id.device_replacement, DeviceReplacement.class);
        opens(menu, R.id.firmware_upgrade, FirmwareUpgrade.class);
        // Without a configured device, the click starts no activity and shows an alert saying the
        // test is not available.
        menu.findViewById(R.id.post_installation_test).performClick();
        assertNull("no test without a configured device", shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.settings_post_installation_test_not_available),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // Once the device is marked configured, the same item opens PostInstallationTest.
        UCFDeviceTestManager.getInstance().setDeviceConfigured(true);
        opens(menu, R.id.post_installation_test, PostInstallationTest.class);

        Activity services = Robolectric.buildActivity(ServiceManagement.class).setup().get();
        opens(services, R.id.sip_id, SipId.class);
        opens(services, R.id.device_channels, Services.class);

        // Both flags start false, so each click below turns its switch on whatever state was
        // stored before.
        UCFCustoms.getInstance().setIncomingDisable(false);
        UCFCustoms.getInstance().setWifiOnly(false);
        Activity configuration = Robolectric.buildActivity(AppConfiguration.class).setup().get();
        configuration.findViewById(R.id.switch_wifionly).performClick();
        assertTrue(UCFCustoms.getInstance().getWifiOnly());
        // Turning incoming calls off must also disable the Wi-Fi-only switch.
        configuration.findViewById(R.id.switch_off).performClick();
        assertTrue(UCFCustoms.getInstance().getIncomingDisable());
        assertFalse(configuration.findViewById(R.id.switch_wifionly).isEnabled());
        opens(configuration, R.id.advanced_button, AppConfigurationAdvanced.class);
    }
}
