/*
 * Drives this device type's configuration wizard as a fixed chain of steps: getnextWizardStep maps
 * the step just finished to the next one, reading the step's Bundle only where the installer
 * chooses the connection type. The SIP id is asked right after the device choice, before the
 * device is reached through its hotspot, and getConfigurationProtocol names CFWA as the format for
 * the settings sent at the end.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.service.EDeviceType;

/**
 * Device type CFW_XXXX_58. It has no QR code: the installer enters the SIP id the device will use,
 * and the configuration travels as plain JSON (CFWA).
 */
public class UCFDeviceXXXX_58 extends UCFDevice {
    public UCFDeviceXXXX_58() {
        super(EDeviceType.CFW_XXXX_58);
    }
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle bundleParam) {
        EDviceConfigurationStep nextStep = EDviceConfigurationStep.unknown;
        // Like the 1XXX_58A flow without the QR scan. Unlisted steps give unknown.
        switch (currentStep) {
            case choice_of_device:
                nextStep = EDviceConfigurationStep.enter_sip_id;
                break;
            case enter_sip_id:
                nextStep = EDviceConfigurationStep.check_device_configuration_status;
                break;
            case check_device_configuration_status:
                nextStep = EDviceConfigurationStep.connect_to_device_hotspot;
                break;
            case connect_to_device_hotspot:
                nextStep = EDviceConfigurationStep.enter_device_name;
                break;
            case enter_device_name:
                nextStep = EDviceConfigurationStep.choose_connection_type;
                break;
            case choose_connection_type:
                nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                // A null Bundle, a missing "isEth" key or isEth false all keep the Wi-Fi default;
                // for example {"isEth": true} goes straight to ip_routing_options, while an empty
                // Bundle goes to switch_off_wifi_connection_interval.
                if (bundleParam != null && bundleParam.containsKey("isEth"))
                    if (bundleParam.getBoolean("isEth"))
                        nextStep = EDviceConfigurationStep.ip_routing_options;
                break;
            // The Wi-Fi path rejoins the Ethernet path here, so both end with the same video
            // quality, send and success steps.
            case switch_off_wifi_connection_interval:
                nextStep = EDviceConfigurationStep.ip_routing_options;
                break;
            case ip_routing_options:
                nextStep = EDviceConfigurationStep.select_video_quality;
                break;
            case select_video_quality:
                nextStep = EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                nextStep = EDviceConfigurationStep.configuration_successful;
                break;
            // The last step and unknown both give unknown, so asking again after success does not
            // restart the chain.
            case configuration_successful:
            case unknown:
                nextStep = EDviceConfigurationStep.unknown;
        }
        return nextStep;
    }
    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWA;
    }
}
