/*
 * Describes the CFW_1060 model. It uses the IPerCom cloud, pulls alarms, has no QR code and
 * supports the missed-call-image and gateway-SIP-address requests (capability mask 3). Its wizard
 * goes from the device choice through the installation name, status check, hotspot, device name
 * and connection settings to video quality and alarm options, then sends the configuration and
 * ends. Bundle flags let the caller skip the Wi-Fi-off interval for Ethernet and the alarm steps
 * when alarm detection is unavailable.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

import it.norbero.callforwarding_sdk.service.EDeviceType;

public class UCFDevice1060 extends UCFDevice {

    /**
     * Sets the type first through `super`, then the alarm mode and the two capability bits, 1 | 2.
     */
    public UCFDevice1060() {
        super(EDeviceType.CFW_1060);
        setAlarmManagementMode(EAlarmManagementMode.PULL_ALARMS);
        addCapability(CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED | CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED);
    }

    @Override
    public CloudType getCloudType() {
        return CloudType.IPerCom;
    }

    @Override
    public boolean hasQRCode() {return false;}

    @Override
    public boolean unusedTextAlarmMessage(){return false;}

    @Override
    public boolean deviceConfiguredFlagRequested() {
        return false;
    }

    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep current, Bundle a_Bundle) {
        EDviceConfigurationStep next = EDviceConfigurationStep.unknown;
        switch(current) {
            // No QR code to scan: the choice leads straight to the installation name.
            case choice_of_device:
                next = EDviceConfigurationStep.enter_device_installation_name;
                break;
            case scan_qr_code:
                next = EDviceConfigurationStep.enter_device_installation_name;
                break;
            case enter_device_installation_name:
                next = EDviceConfigurationStep.check_device_configuration_status;
                break;
            case check_device_configuration_status:
                next = EDviceConfigurationStep.connect_to_device_hotspot;
                break;
            case connect_to_device_hotspot:
                next = EDviceConfigurationStep.enter_device_name;
                break;
            case enter_device_name:
                next = EDviceConfigurationStep.choose_connection_type;
                break;
            case choose_connection_type: {
                // Wi-Fi is the default. Only an `isEth` key that is present and true skips the
                // Wi-Fi-off interval and goes straight to IP routing.
                next = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                if (a_Bundle != null && a_Bundle.containsKey("isEth") && a_Bundle.getBoolean("isEth")) {
                    next = EDviceConfigurationStep.ip_routing_options;
                }
            }
            break;
            case switch_off_wifi_connection_interval:
                next = EDviceConfigurationStep.ip_routing_options;
                break;
            case ip_routing_options:
                next = EDviceConfigurationStep.select_video_quality;
                break;
            case select_video_quality:
                next = EDviceConfigurationStep.alarm_trigger_message;
                // Only an explicit false for `isAlarmDetectionAvailable` skips both alarm and
                // other configuration steps; a missing key or a null bundle keeps the alarm step.
                if( a_Bundle !=null
                        && a_Bundle.containsKey("isAlarmDetectionAvailable")
                        && !a_Bundle.getBoolean("isAlarmDetectionAvailable"))
                    next = EDviceConfigurationStep.send_config_to_device;
                break;
            case alarm_trigger_message:
                next = EDviceConfigurationStep.other_config;
                break;
            case other_config:
                next = EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                next = EDviceConfigurationStep.configuration_successful;
                break;
            case configuration_successful:
                // After success the wizard has no further step.
                next = EDviceConfigurationStep.unknown;
                break;
            case unknown:
            default:
                next = EDviceConfigurationStep.unknown;
                break;
        }
        return next;
    }
}
