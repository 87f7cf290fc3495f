/*
 * Covers cloud services parsed with Gson and their device, capabilities and channel flags. It also
 * covers contact handling: replacing a contact, looking one up by call type and topological code,
 * the camera cycle order, and clearing by call type.
 */
package it.norbero.callforwarding_sdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1060;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UCFServiceTest {

    /**
     * Every test contact belongs to service svc1, so it attaches to the service built in the test.
     */
    private static UCFServiceContact contact(String callType, String name, String code) {
        UCFServiceContact contact = new UCFServiceContact();
        contact.setServiceId("svc1");
        contact.setCallType(callType);
        contact.setName(name);
        contact.setTopologicalCode(code);
        return contact;
    }

    @Test
    public void cloudServiceDeviceHasTheModelPlusTheServiceCapabilitiesAndFlags() {
        // The cloud JSON gives the model, UID, channel 3, channel_flags 1 and a capabilities mask
        // of 12.
        UCFService service = new Gson().fromJson("{\"id\":\"svc1\",\"type\":\"SER_CFWI\",\"device_model\":\"1060\","
                + "\"device_uid\":\"GLM0001\",\"channel\":3,\"channel_flags\":1,\"capabilities\":12}", UCFService.class);
        UCFDevice device = service.getDevice();
        // Model "1060" makes the service build a UCFDevice1060 carrying the service's channel.
        assertSame(UCFDevice1060.class, device.getClass());
        assertEquals(Integer.valueOf(3), device.getChannel());
        // The device answers capability checks from the mask in the service JSON.
        assertTrue(device.hasCapability(UCFDevice.CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED | UCFDevice.CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED
                | UCFDevice.CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED | UCFDevice.CAP_GET_ALARMS_REQ_MSG_SUPPORTED));
        assertFalse(device.hasCapability(UCFDevice.CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED));
        // Flag 1 is visible on both the service and its device.
        assertTrue(service.hasChannelFlag(1) && device.hasChannelFlag(1));

        // Clearing the service's flags clears them on the device too.
        service.setChannelFlags(0);
        assertFalse(service.hasChannelFlag(1) || device.hasChannelFlag(1));
        // The static form tests bits on a plain int: 3 holds bit 1 and 2 does not.
        assertTrue(UCFService.hasChannelFlag(3, 1));
        assertFalse(UCFService.hasChannelFlag(2, 1));
        // A freshly parsed service has no last alarm and no last missed call.
        assertNull(service.getLastAlarm());
        assertNull(service.getLastMissedCall());
    }

    @Test
    public void contactsAreReplacedByIdClearedByCallTypeAndCamerasCycleInOrder() {
        UCFService service = new Gson().fromJson("{\"id\":\"svc1\",\"type\":\"SER_CFWI\"}", UCFService.class);
        // Four contacts first, then Lift makes five; re-adding intercom 0202 replaces Flat 2
        // instead of adding, so the count stays at 5.
        service.addContacts(Arrays.asList(contact("smartphone", "Gate", null), contact("calling_station", "Cam A", "0101"),
                contact("intercom", "Flat 2", "0202"), contact("calling_station", "Cam B", "0102")));
        service.addContact(contact("emergency_call", "Lift", "0900"));
        service.addContact(contact("intercom", "Flat 2 (renamed)", "0202"));
        assertEquals(5, service.getContacts().size());
        assertEquals("Flat 2 (renamed)", service.getContactByCallTypeAndTopologicalCode("intercom", "0202").getName());
        // A lookup needs both the call type and the code to match: code 0202 under emergency_call
        // finds nothing.
        assertNull(service.getContactByCallTypeAndTopologicalCode("emergency_call", "0202"));

        // The camera cycle holds the calling stations in the order they were added: Cam A (0101),
        // then Cam B (0102).
        assertEquals(Arrays.asList("Cam A", "Cam B"), Arrays.asList(service.getCameraCycleContacts().get(0).getName(),
                service.getCameraCycleContacts().get(1).getName()));
        assertTrue(service.getCameraCycleContacts().get(0).isCallTypeCallingStationOrEmergencyAutoInsertion());

        // Clearing the emergency_call type removes Lift, leaving 4 contacts.
        service.clearContactsForCallTypes(Collections.singletonList("emergency_call"));
        assertEquals(4, service.getContacts().size());
        assertNull(service.getContactByCallTypeAndTopologicalCode("emergency_call", "0900"));
    }
}
