/*
 * Models a device that uses the same single-call SIP account creation as UCFDevice1XXX_58A but has
 * its own wizard order: there is no SIP id step, and other_config comes after
 * select_video_quality. Whether the device counts as Wi-Fi only depends on the model string it
 * reports.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.configuration.UCFConfiguration;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class UCFDevice7540X extends UCFDevice {
    public UCFDevice7540X() {
        super(EDeviceType.CFW_7540X);
    }
    /**
     * Only a type string equal to the UCFConfiguration.ModelType constant used here counts as
     * Wi-Fi only; null or any other string returns false.
     */
    @Override
    public boolean isWifiOnly(String rxDeviceType) {
        return rxDeviceType!= null && rxDeviceType.equals(UCFConfiguration.ModelType.VIDOORA_75401);
    }
    /**
     * Result codes 0 and 20 both count as success and go to onActionComplete unchanged; every
     * other code goes to onActionFailed. The listener is called with no null check, so a non-null
     * listener is required.
     */
    @Override
    public void createSipAccounts(Context ctx, String qrcode, ICloudDeviceActionListener deviceActionListener) {
        this.cloudDeviceActionListener = deviceActionListener;
        UCFCloudManager.getInstance(ctx).create1XXX58ASipAccount(this.getDeviceType(), qrcode, new ICloudManagerListener() {
            @Override
            public void onCreate1XXX58ASipAccountResult(int resultCode) {
                Log.d("[UCFDevice7540X] account creation result ", resultCode);
                if (resultCode == 0 || resultCode == 20)
                    cloudDeviceActionListener.onActionComplete(resultCode);
                else cloudDeviceActionListener.onActionFailed(resultCode);
            }
        });

    }
    /**
     * Path: QR scan, configuration status check, hotspot, device name, connection type, an
     * optional Wi-Fi timeout, IP routing, video quality, other settings, send, success. Any step
     * without a case returns unknown.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle bundleParam) {
        EDviceConfigurationStep nextStep = EDviceConfigurationStep.unknown;
        switch (currentStep) {
            case choice_of_device:
                nextStep = EDviceConfigurationStep.scan_qr_code;
                break;
            case scan_qr_code:
            // Entering the installation name leads straight to the status check, just as finishing
            // the QR scan does.
            case enter_device_installation_name:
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
            // Only a bundle with isEth set to true skips the Wi-Fi timeout step; a null bundle, a
            // missing key, or false keeps switch_off_wifi_connection_interval.
            case choose_connection_type:
                nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                if (bundleParam != null && bundleParam.containsKey("isEth"))
                    if(bundleParam.getBoolean("isEth"))
                        nextStep = EDviceConfigurationStep.ip_routing_options;
                break;
            case switch_off_wifi_connection_interval:
                nextStep = EDviceConfigurationStep.ip_routing_options;
                break;
            case ip_routing_options:
                nextStep = EDviceConfigurationStep.select_video_quality;
                break;
            // Unlike UCFDevice1XXX_58A, video quality is followed by other_config here, and both
            // alarm_trigger_message and other_config lead to sending the configuration.
            case select_video_quality:
                nextStep = EDviceConfigurationStep.other_config;
                break;
            case alarm_trigger_message:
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
     * No device-configured flag is requested, which matches UCFDevice1XXX_58A.
     */
    @Override
    public boolean deviceConfiguredFlagRequested() {
        return false;
    }
}
