/*
 * Device class for CFW_1723_98. It creates its SIP account through the cloud manager and sorts the
 * result code into complete or failed. It also gives a fixed order of wizard steps and names CFWBC
 * as its configuration protocol. The listener is stored in the inherited field
 * cloudDeviceActionListener, and the asynchronous callback reads that field. A second call made
 * before the first answer therefore sends the first result to the newer listener.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * Device type CFW_1723_98, configured over CFWBC. It creates its account through the same cloud
 * call as the 1XXX_58A device.
 */
public class UCFDevice1723_98 extends UCFDevice {
    public UCFDevice1723_98() {
        super(EDeviceType.CFW_1723_98);
    }
    @Override
    public void createSipAccounts(Context ctx, String qrcode, ICloudDeviceActionListener deviceActionListener) {
        // The listener must not be null. The callback calls it without checking.
        this.cloudDeviceActionListener = deviceActionListener;
        // Sends this device's type and the scanned QR text as they are; the answer arrives only
        // through the callback below.
        UCFCloudManager.getInstance(ctx).create1XXX58ASipAccount(this.getDeviceType(), qrcode, new ICloudManagerListener() {
            @Override
            public void onCreate1XXX58ASipAccountResult(int resultCode) {
                Log.d("[UCFDevice1723_98] account creation result ", resultCode);
                // Result 20 counts as success alongside 0.
                if (resultCode == 0 || resultCode == 20)
                    cloudDeviceActionListener.onActionComplete(resultCode);
                else cloudDeviceActionListener.onActionFailed(resultCode);
            }
        });
    }
    /**
     * Gives the step after currentStep. bundleParam is read only at choose_connection_type and may
     * be null.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle bundleParam) {
        // This starting value also covers any enum value the switch does not list.
        EDviceConfigurationStep nextStep = EDviceConfigurationStep.unknown;
        // Like the 7540X flow without the other-config step. Unlisted steps give unknown.
        switch (currentStep) {
            case choice_of_device:
                nextStep = EDviceConfigurationStep.scan_qr_code;
                break;
            case scan_qr_code:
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
                // Example: a null Bundle, a Bundle without "isEth", or "isEth" set to false all
                // give switch_off_wifi_connection_interval, and that step then leads to
                // ip_routing_options. "isEth" set to true goes to ip_routing_options directly.
                nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                // The Wi-Fi switch-off step is skipped only when "isEth" is present and true.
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
            case select_video_quality:
                nextStep = EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                nextStep = EDviceConfigurationStep.configuration_successful;
                break;
            case configuration_successful:
            // configuration_successful ends the flow, and unknown never leads back into it.
            case unknown:
                nextStep = EDviceConfigurationStep.unknown;
        }
        return nextStep;
    }
    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        // CFWBC is the protocol used to configure this device.
        return EDevConfigurationProtocol.CFWBC;
    }
}
