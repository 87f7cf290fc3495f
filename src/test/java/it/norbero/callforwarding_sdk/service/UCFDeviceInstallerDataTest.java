/*
 * Builds installer data for a 1760/16 device from SIP account JSON and extracts a maintenance
 * service from it. The service's id is the MAC and its credentials come from the account whose
 * channel matches the selected channel. A channel with no account still gives a service, but one
 * without out credentials.
 */
package it.norbero.callforwarding_sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.models.UCFService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UCFDeviceInstallerDataTest {

    /**
     * One account per channel, with in_sip user "inN" and out_sip user "outN"; for example,
     * account(1) gives in1 and out1.
     */
    private static String account(int channel) {
        return "{\"channel\":" + channel + ",\"in_sip\":{\"username\":\"in" + channel + "\",\"realm\":\"sip.example.com\"},"
                + "\"out_sip\":{\"username\":\"out" + channel + "\",\"realm\":\"sip.example.com\"}}";
    }

    @Test
    public void maintenanceServiceIsTheSelectedChannelsAccountsKeyedByMac() {
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDeviceUID("GLM0001");
        data.setDeviceMacAddress("00:1e:e0:01:02:03");
        data.setDevice(UCFDevice.convertToDevice(EDeviceType.CFW_1760_16));
        data.setSipAccountsJson("[" + account(0) + "]");
        // Appends to the array set before it: 1 + 2 accounts gives 3.
        data.addOnSipAccountsArray("[" + account(1) + "," + account(2) + "]");
        assertEquals(3, data.getSipAccountsSize());

        data.setSelectedChannelNumber(1);
        // Channel 1 picks the account with in1 and out1, and the service takes the MAC as id
        // exactly as given, in lower case.
        UCFService service = data.extractService();
        assertEquals(UCFService.Type.SER_MAINTENANCE, service.getType());
        assertEquals("00:1e:e0:01:02:03", service.getId());
        assertEquals("GLM0001", service.getDeviceUID());
        assertEquals("out1", service.getOutSipCredentials().getUsername());
        assertEquals("in1", service.getInSipCredentials().getUsername());
        assertEquals(EDeviceType.CFW_1760_16, service.getDevice().getDeviceType());
        assertEquals(Integer.valueOf(1), service.getDevice().getChannel());

        // no account for the channel: the service exists but can't be messaged
        data.setSelectedChannelNumber(127);
        assertFalse(data.extractService().areOutSipCredentialsAvailable());
    }
}
