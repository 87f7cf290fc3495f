/*
 * Tests the service manager singleton, destroyed before and after each test. It covers lookups by
 * id, SIP username, device UID or MAC with channel, and MAC-based type; removal and clearing of
 * SER_CFWB services; the cap on activated cloud channel services; and the outcomes of a missed
 * call snapshot request, with its listener updates.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UCFServiceManagerTest {
    /**
     * setUp destroys the singleton before taking it, so each test starts with no services.
     */
    private UCFServiceManager manager;

    @Before
    public void setUp() {
        UCFCustoms.getInstance().setContext(RuntimeEnvironment.getApplication());
        UCFServiceManager.getInstance().destroy();
        manager = UCFServiceManager.getInstance();
    }

    @After
    public void tearDown() {
        manager.destroy();
        Log.finish();
    }

    private static UCFService cloudService(String id, String type, String uid, String mac, int channel) {
        // A cloud service on model 1083/83 whose in_sip username is "in_" plus the id, with no
        // realm given.
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"device_uid\":\"" + uid
                + "\",\"mac_address\":\"" + mac + "\",\"device_model\":\"1083/83\",\"channel\":" + channel
                + ",\"in_sip\":{\"username\":\"in_" + id + "\",\"password\":\"pw\"}}", UCFService.class);
    }

    @Test
    public void servicesAreFoundByIdSipUsernameAndDeviceChannel() {
        UCFService channel = cloudService("s1", "SER_CFWC", "URM1", "00:1e:e0:01:02:03", 1);
        // A locally built service for model 1060, of type SER_CFWB, identified by its lower-case
        // MAC.
        UCFService local = new UCFService("1060", UCFService.Type.SER_CFWB, "Gate", "00:1e:e0:0a:0b:0c", null);
        manager.addService(channel);
        manager.addService(local);

        assertSame(channel, manager.getServiceById("s1"));
        // The stored username in_s1 has no realm, and the lookup with a domain part still finds
        // it.
        assertSame(channel, manager.getServiceBySipUsername("in_s1@sip.example"));
        // The local service is found by its MAC with underscores.
        assertSame(local, manager.getServiceBySipUsername("00_1e_e0_0a_0b_0c"));
        assertSame(channel, manager.getServiceByChannelNumber(UCFService.Type.SER_CFWC, "URM1", 1));
        // A channel service is found by its device UID or by its MAC in upper case with
        // underscores, together with the channel; channel 2 or type SER_CFWI finds nothing.
        assertSame(channel, manager.getServiceByChannelNumber(UCFService.Type.SER_CFWC, "00_1E_E0_01_02_03", 1));
        assertNull(manager.getServiceByChannelNumber(UCFService.Type.SER_CFWC, "URM1", 2));
        assertNull(manager.getServiceByChannelNumber(UCFService.Type.SER_CFWI, "URM1", 1));
        // The upper-case MAC with colons still finds the local service's 1060 type.
        assertEquals(EDeviceType.CFW_1060, manager.getServiceDeviceTypeByMacAddress("00:1E:E0:0A:0B:0C"));

        // Clearing SER_CFWB services removes the local one.
        manager.clearCFWABServices();
        assertNull(manager.getServiceBySipUsername("00_1e_e0_0a_0b_0c"));
        // Removing by UID and channel drops s1.
        manager.removeService("URM1", 1);
        assertNull(manager.getServiceById("s1"));
    }

    @Test
    public void fourCloudChannelsAreTheCap() {
        manager.addService(cloudService("a", "SER_CFWC", "URM1", "m1", 0));
        manager.addService(cloudService("b", "SER_CFWC", "URM1", "m1", 1));
        manager.addService(cloudService("c", "SER_CFWI", "URM2", "m2", 0));
        manager.addService(cloudService("m", "SER_MAINTENANCE", "URM3", "m3", 0));
        // Three channel services and one maintenance service stay below the cap.
        assertFalse(manager.isMaxActivatedServicesReached());
        assertTrue(manager.alreadyAssociated("URM1", 1));
        // The maintenance service is not counted as associated.
        assertFalse(manager.alreadyAssociated("URM3", 0));

        manager.addService(cloudService("d", "SER_CFWI", "URM4", "m4", 0));
        // The cap is reached once d makes four channel services beside the maintenance one;
        // removing d by id brings it below again.
        assertTrue(manager.isMaxActivatedServicesReached());
        manager.removeService("d");
        assertFalse(manager.isMaxActivatedServicesReached());
    }

    @Test
    public void missedCallSnapshotIsAskedOnlyOfAReachableDeviceUnlessForced() {
        UCFService service = cloudService("s1", "SER_CFWC", "URM1", "m1", 1);
        UCFMissedCall missedCall = new UCFMissedCall();
        missedCall.setServiceId("s1");
        missedCall.setTs(1714557600L);
        missedCall.setSnapshotAvailable(true);
        // A mutable list, since the manager later updates this missed call.
        service.setMissedCalls(new ArrayList<>(Collections.singletonList(missedCall)));
        manager.addService(service);
        List<String> updates = new ArrayList<>();
        manager.addListener(new IServiceListener() {
            @Override
            public void onMissedCallsUpdated() {
                updates.add("missed calls");
            }
        });

        // In this state the device is not reachable for remote mode, so a request that is not
        // forced returns NO_REMOTE_MODE.
        service.setServiceState(0, 100, null);
        assertEquals(UCFServiceManager.RequestMissedCallResp.NO_REMOTE_MODE, manager.requestMissedCallSnapshot(missedCall.getId(), false));
        // A forced request is sent anyway.
        assertEquals(UCFServiceManager.RequestMissedCallResp.REQUESTED, manager.requestMissedCallSnapshot(missedCall.getId(), true));

        // The image is matched to the missed call by service id and timestamp and stored as
        // base64.
        manager.onMissedCallImageReceived("s1", missedCall.getTs(), "aW1hZ2U=");
        assertEquals("aW1hZ2U=", missedCall.getBase64Snapshot());
        // Once stored, no new request is made.
        assertEquals(UCFServiceManager.RequestMissedCallResp.ALREADY_AVAILABLE, manager.requestMissedCallSnapshot(missedCall.getId(), false));
        shadowOf(Looper.getMainLooper()).idle();
        // Two missed call updates were posted during these steps and are delivered when the main
        // looper idles.
        assertEquals(2, updates.size());

        missedCall.setSnapshotAvailable(false);
        // With no snapshot on the device, even a forced request returns NOT_AVAILABLE.
        assertEquals(UCFServiceManager.RequestMissedCallResp.NOT_AVAILABLE, manager.requestMissedCallSnapshot(missedCall.getId(), true));
    }
}
