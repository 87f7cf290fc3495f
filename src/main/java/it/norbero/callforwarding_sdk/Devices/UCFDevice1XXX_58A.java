/*
 * Models a device whose SIP account is created by one cloud call from the scanned QR code, and
 * whose setup wizard always asks for a SIP id and a device name. getnextWizardStep maps each step
 * to the next one, and the connection-type step branches on an isEth flag in the bundle.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class UCFDevice1XXX_58A extends UCFDevice {
    public UCFDevice1XXX_58A() {
        super(EDeviceType.CFW_1XXX_58A);
    }

    /**
     * Result codes 0 and 20 both count as success and go to onActionComplete with the code
     * unchanged; any other code goes to onActionFailed. The listener is called with no null check,
     * so a non-null listener must be passed.
     */
    @Override
    public void createSipAccounts(Context ctx, String qrcode, ICloudDeviceActionListener deviceActionListener) {
        this.cloudDeviceActionListener = deviceActionListener;
        UCFCloudManager.getInstance(ctx).create1XXX58ASipAccount(this.getDeviceType(), qrcode, new ICloudManagerListener() {
            @Override
            public void onCreate1XXX58ASipAccountResult(int resultCode) {
                Log.d("[UCFDevice1XXX_58A] account creation result ", resultCode);
                if (resultCode == 0 || resultCode == 20)
                    cloudDeviceActionListener.onActionComplete(resultCode);
                else cloudDeviceActionListener.onActionFailed(resultCode);
            }
        });

    }
    /**
     * Path: QR scan, SIP id, configuration status check, hotspot, device name, connection type, an
     * optional Wi-Fi timeout, IP routing, video quality, send, success. Any step without a case
     * returns unknown.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle bundleParam) {
        EDviceConfigurationStep nextStep = EDviceConfigurationStep.unknown;
        switch (currentStep) {
            case choice_of_device:
                nextStep = EDviceConfigurationStep.scan_qr_code;
                break;
            case scan_qr_code:
            // Entering the installation name also leads to the SIP id step, the same as finishing
            // the QR scan.
            case enter_device_installation_name:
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
            // For example, a bundle with isEth true jumps to ip_routing_options. A null bundle, a
            // missing key, or false goes to switch_off_wifi_connection_interval.
            case choose_connection_type:
                nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                if (bundleParam != null && bundleParam.containsKey("isEth"))
                    if (bundleParam.getBoolean("isEth"))
                        nextStep = EDviceConfigurationStep.ip_routing_options;
                break;
            case switch_off_wifi_connection_interval:
                nextStep = EDviceConfigurationStep.ip_routing_options;
                break;
            case ip_routing_options:
                nextStep = EDviceConfigurationStep.select_video_quality;
                break;
            // alarm_trigger_message leads to other_config, and from there to sending the
            // configuration; the path above never returns either step itself.
            case alarm_trigger_message:
                nextStep = EDviceConfigurationStep.other_config;
                break;
            case select_video_quality:
            case other_config:
                nextStep = EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                nextStep = EDviceConfigurationStep.configuration_successful;
                break;
            case configuration_successful:
                nextStep = EDviceConfigurationStep.unknown;
                break;
            case unknown:
                nextStep = EDviceConfigurationStep.unknown;
        }
        return nextStep;
    }
    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWBC;
    }
    /**
     * No device-configured flag is requested for this model.
     */
    @Override
    public boolean deviceConfiguredFlagRequested() {
        return false;
    }
}
