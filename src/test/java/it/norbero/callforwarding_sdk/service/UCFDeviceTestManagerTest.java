/*
 * Runs with UCFBaseApplication; before each test it destroys the cloud session and the test
 * manager singleton. It then stores installer data for uid-1 and MAC with an empty account list,
 * and each manager() call adds a listener that records statuses. The tests check which state
 * survives a destroy and rebuild, that reset clears it along with the maintenance service keyed by
 * MAC, and that a failed cloud call reports ERROR.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.application.UCFBaseApplication;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = UCFBaseApplication.class)
public class UCFDeviceTestManagerTest {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Shared by every listener that manager() adds, so the statuses from all instances in a test
     * land in one list in order.
     */
    private final List<UCFDeviceTestManager.Status> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        UCFCustoms.getInstance().setContext(RuntimeEnvironment.getApplication());
        // No cloud session: every cloud call is answered "not logged in" without the network.
        UCFCloudManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
        // Destroying the singleton makes getInstance build a new manager for this test.
        UCFDeviceTestManager.getInstance().destroy();

        // As the cloud stores it when the device's SIP accounts are created.
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDeviceUID("uid-1");
        data.setDeviceMacAddress(MAC);
        data.setSipAccountsJson("[]");
        // Stored as the test device's data, for activation to take the UID and MAC from.
        UCFCustoms.getInstance().setTestDeviceInstallerData(data);
    }

    @After
    public void tearDown() {
        Log.finish();
    }

    private UCFDeviceTestManager manager() {
        UCFDeviceTestManager manager = UCFDeviceTestManager.getInstance();
        // Adds a further listener on each call, including after a rebuild.
        manager.addListener(statuses::add);
        return manager;
    }

    @Test
    public void activatedTestSurvivesRestartUntilReset() {
        UCFDeviceTestManager manager = manager();
        manager.setDeviceConfigured(true);
        // Activating on channel 2 registers a SER_MAINTENANCE service keyed by the MAC.
        manager.activate(2, false);

        assertTrue(manager.isActivated());
        assertEquals(UCFService.Type.SER_MAINTENANCE, UCFServiceManager.getInstance().getServiceById(MAC).getType());

        // Destroying and rebuilding stands in for a restart: activation is lost, while the
        // configured flag, previous activation, channel and UID are kept.
        manager.destroy();
        manager = manager();
        assertFalse(manager.isActivated());
        assertTrue(manager.isDeviceConfigured());
        assertTrue(manager.hasBeenPreviouslyActivated());
        assertEquals(2, manager.getSelectedChannelNumber());
        assertEquals("uid-1", manager.getDeviceUID());

        manager.activate(false);
        manager.reset();
        // Idling the main looper delivers the posted status changes.
        shadowOf(Looper.getMainLooper()).idle();

        // One ACTIVATED from each activation, then NONE from the reset, which also clears the
        // flags and the MAC's service.
        assertEquals(Arrays.asList(UCFDeviceTestManager.Status.ACTIVATED, UCFDeviceTestManager.Status.ACTIVATED, UCFDeviceTestManager.Status.NONE), statuses);
        assertFalse(manager.isDeviceConfigured());
        assertFalse(manager.hasBeenPreviouslyActivated());
        assertNull(UCFServiceManager.getInstance().getServiceById(MAC));
    }

    @Test
    public void failedCloudCallIsAnError() {
        UCFDeviceTestManager manager = manager();
        // With no cloud session the cloud call fails, so ERROR is reported.
        manager.activate(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        // complete reports COMPLETING and then ERROR when its cloud call fails.
        manager.complete(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(UCFDeviceTestManager.Status.ERROR, UCFDeviceTestManager.Status.COMPLETING, UCFDeviceTestManager.Status.ERROR), statuses);
        // The failure still leaves the device marked as previously activated.
        assertTrue(manager.hasBeenPreviouslyActivated());
    }
}
