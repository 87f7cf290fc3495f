package it.norbero.callforwarding_sdk.Devices;

import static it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep.*;
import static it.norbero.callforwarding_sdk.Devices.UCFDeviceXXXX_58Test.eth;
import static it.norbero.callforwarding_sdk.Devices.UCFDeviceXXXX_58Test.pages;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UCFDevice1723_98Test {

    @Test
    public void wizardScansTheQrCodeAndSkipsTheWifiIntervalOnEthernet() {
        UCFDevice device = new UCFDevice1723_98();
        assertEquals(Arrays.asList(choice_of_device, scan_qr_code, check_device_configuration_status,
                connect_to_device_hotspot, enter_device_name, choose_connection_type,
                switch_off_wifi_connection_interval, ip_routing_options, select_video_quality,
                send_config_to_device, configuration_successful), pages(device, null));
        assertEquals(Arrays.asList(choice_of_device, scan_qr_code, check_device_configuration_status,
                connect_to_device_hotspot, enter_device_name, choose_connection_type,
                ip_routing_options, select_video_quality,
                send_config_to_device, configuration_successful), pages(device, eth(true)));
        assertEquals(UCFDevice.EDevConfigurationProtocol.CFWBC, device.getConfigurationProtocol());
    }
}
