/*
 * Checks how the post-installation test screen chooses its device and handles the start button. In
 * setUp, the only configured device is the installer data held by UCFCustoms, and
 * InstallationMaintenance has no device, so the screen has to use what the test manager knows. One
 * test starts with a channel; the other presses start with none.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.postinstallationtest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PostInstallationTestTest {

    private PostInstallationTest screen;

    @Before
    public void setUp() {
        // Creating the launcher activity and the app service first sets up the app and SDK state
        // the screen relies on.
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        // A configured device whose status is kept on the device itself, known after a restart
        // only to the test manager.
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        // The device type is CFW_1760_16, so the test can tell that this data was the source of
        // the device under test.
        data.setDevice(UCFDevice.convertToDevice(EDeviceType.CFW_1760_16));
        data.setDeviceUID("URM1");
        data.setDeviceMacAddress("00:1e:e0:01:02:03");
        data.setDeviceConfigured(true);
        UCFCustoms.getInstance().setTestDeviceInstallerData(data);
        // Clearing the maintenance device makes the installer data the only way the screen can
        // learn the device.
        InstallationMaintenance.setDevice((UCFDevice) null);
        screen = Robolectric.buildActivity(PostInstallationTest.class).setup().get();
    }

    @After
    public void tearDown() {
        UCFDeviceTestManager.getInstance().destroy();
        InstallationMaintenance.setDevice((UCFDevice) null);
    }

    @Test
    public void afterARestartTheDeviceKnownToTheTestManagerIsTested() {
        ((EditText) screen.findViewById(R.id.channel_edit)).setText("2");
        screen.findViewById(R.id.start_button).performClick();

        // After start, the maintenance device is the one built from the installer data.
        assertSame(EDeviceType.CFW_1760_16, InstallationMaintenance.getDevice().getDeviceType());
    }

    @Test
    public void withoutAChannelNothingStarts() {
        // The channel field is left empty, so the screen must refuse to start: it shows an alert,
        // leaves the test manager inactive and stays open.
        screen.findViewById(R.id.start_button).performClick();

        assertFalse(UCFDeviceTestManager.getInstance().isActivated());
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }
}
