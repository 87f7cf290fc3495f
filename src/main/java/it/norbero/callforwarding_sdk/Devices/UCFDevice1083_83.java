/*
 * Describes the 1083/83 column call forwarder to the SDK. Most members give fixed answers:
 * configuration flag, firmware upgrade, cloud type and protocol. The non-trivial parts are a
 * wizard step table and SIP account setup driven by the device status held in the cloud.
 * createSipAccounts stores the caller's listener in the inherited cloudDeviceActionListener field
 * and looks up the device status by QR code. Depending on whether the device is in factory or
 * maintenance state, it then creates or fetches the SIP accounts. Results reach the caller only
 * through that stored field, which each callback re-reads and null-checks before use.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.net.URL;

/**
 * Column call forwarder whose status is managed through the Norbero cloud. It always requires the
 * configured flag, always offers firmware upgrade and uses the 2Voice cloud with CFWBC
 * configuration.
 */
public class UCFDevice1083_83 extends UCFDevice {
    public UCFDevice1083_83(){
        super(EDeviceType.CFW_1083_83);
    }

    @Override
    public boolean deviceConfiguredFlagRequested() {
        return true;
    }

    @Override
    public boolean isItAColumnCallForwarder() {
        return true;
    }

    @Override
    public EFWUpgradeMode fwUpgradeAvailable() {
        return EFWUpgradeMode.AVAILABLE;
    }

    @Override
    public EManagementType deviceStatusManagementType() {
        return EManagementType.NORBERO_CLOUD;
    }

    /**
     * The status lookup uses the QRCODE_INSTALLATION destination. The listener is stored in a
     * field rather than captured by the callbacks, so a later call that replaces it also redirects
     * results still pending from an earlier call.
     */
    @Override
    public void createSipAccounts(Context ctx, String deviceQRCode, ICloudDeviceActionListener cloudDeviceActionListener) {
        this.cloudDeviceActionListener = cloudDeviceActionListener;
        UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(getDeviceType(), deviceQRCode, 
            UCFQRCode.Destination.QRCODE_INSTALLATION, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult(int result, EDeviceStatus status, String deviceInstallationName, boolean ownedByAnotherUser ) {
                // A non-zero lookup result skips all status handling and is passed unchanged to
                // onActionFailed. deviceInstallationName and ownedByAnotherUser are not read on
                // that path.
                if (result == 0) {
                    // In the FACTORY state, accounts are created. The request is posted to the
                    // main looper and runs about 100 ms later, instead of being issued from inside
                    // this callback.
                    if (status == EDeviceStatus.FACTORY) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> UCFCloudManager
                                .getInstance(ctx)
                                .create108383SipAccounts(deviceQRCode, new ICloudManagerListener() {
                                    @Override
                                    public void onCreate108383SipAccountsResult(int result) {
                                        Log.d("[CFWizardStep2] Device 1083/83 account creation result ", result);
                                        // Zero from account creation counts as success and goes to
                                        // onActionComplete. Any other code is forwarded unchanged
                                        // to onActionFailed, and with no listener set the result
                                        // is only logged.
                                        if (result == 0) {
                                            if (UCFDevice1083_83.this.cloudDeviceActionListener != null) {
                                                UCFDevice1083_83.this.cloudDeviceActionListener.onActionComplete(result);
                                            }
                                        } else {
                                            if (UCFDevice1083_83.this.cloudDeviceActionListener != null) {
                                                UCFDevice1083_83.this.cloudDeviceActionListener.onActionFailed(result);
                                            }
                                        }
                                    }
                                }), 100);
                    } else if (status == EDeviceStatus.MAINTENANCE) {
                        // In the MAINTENANCE state, the caller first receives onActionRequested
                        // with the installation name under the key device_installation_name. Only
                        // after that are the existing accounts fetched, with the same 100 ms
                        // main-looper delay.
                        if (UCFDevice1083_83.this.cloudDeviceActionListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("device_installation_name", deviceInstallationName);
                            UCFDevice1083_83.this.cloudDeviceActionListener.onActionRequested(bundle);
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(() -> UCFCloudManager.getInstance(ctx).get108383SipAccounts(deviceQRCode, new ICloudManagerListener() {
                            @Override
                            public void onGet108383SipAccountsResult(int result) {
                                Log.d("[CFWizardStep2] Get device 1083/83 account result ", result);
                                // Here the listener is checked once, up front. If none is set, the
                                // fetch result is only logged.
                                if (UCFDevice1083_83.this.cloudDeviceActionListener == null)
                                    return;
                                if(result == 0){
                                    UCFDevice1083_83.this.cloudDeviceActionListener.onActionComplete(result);
                                }
                                else{
                                    UCFDevice1083_83.this.cloudDeviceActionListener.onActionFailed(result);
                                }
                            }
                        }), 100);
                    }
                    else if (UCFDevice1083_83.this.cloudDeviceActionListener != null) {
                        // Any successful lookup with a status other than FACTORY or MAINTENANCE
                        // ends in onPermissionDenied, and no account call is made.
                        UCFDevice1083_83.this.cloudDeviceActionListener.onPermissionDenied();
                    }
                }
                else if (UCFDevice1083_83.this.cloudDeviceActionListener != null) {
                    UCFDevice1083_83.this.cloudDeviceActionListener.onActionFailed(result);
                }
            }
        });
    }

    @Override
    public URL getRequestedManifestUrl() {
        // The manifest URL depends only on the device type, so it is the same for every unit of
        // this model.
        return makeManifestUrl(getDeviceType());
    }

    @Override
    public Integer getFwUpgradeInChannelNumber() {
        // Fixed channel number, returned regardless of the QR code or the device state.
        return 0x7F;
    }

    /**
     * Maps the current wizard step to the next one; the bundle matters only at
     * choose_connection_type. Example: isEth true gives ip_routing_options, while a null bundle, a
     * missing key or false gives switch_off_wifi_connection_interval, which then also leads to
     * ip_routing_options. configuration_successful, unknown and any step not listed give unknown.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle bundle) {
        EDviceConfigurationStep nextWizardStep = EDviceConfigurationStep.unknown;

        switch (currentStep){
            case choice_of_device:
                nextWizardStep = EDviceConfigurationStep.scan_qr_code;
                break;
            case scan_qr_code:
                nextWizardStep = EDviceConfigurationStep.enter_device_installation_name;
                break;
            case enter_device_installation_name:
                nextWizardStep = EDviceConfigurationStep.check_device_configuration_status;
                break;
            case check_device_configuration_status:
                nextWizardStep = EDviceConfigurationStep.connect_to_device_hotspot;
                break;
            // A caller at enter_device_name is routed the same way as one leaving the hotspot
            // step.
            case connect_to_device_hotspot:
            case enter_device_name:
                nextWizardStep = EDviceConfigurationStep.choose_connection_type;
                break;
            case choose_connection_type:
                nextWizardStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                if (bundle != null) {
                    if (bundle.containsKey("isEth")) {
                        boolean isEth = bundle.getBoolean("isEth");
                        if (isEth) {
                            nextWizardStep = EDviceConfigurationStep.ip_routing_options;
                        }
                    }
                }
                break;
            case switch_off_wifi_connection_interval:
                nextWizardStep = EDviceConfigurationStep.ip_routing_options;
                break;
            case ip_routing_options:
                nextWizardStep = EDviceConfigurationStep.select_video_quality;
                break;
            // alarm_trigger_message passes through other_config, which joins select_video_quality
            // at send_config_to_device.
            case alarm_trigger_message:
                nextWizardStep = EDviceConfigurationStep.other_config;
                break;
            case select_video_quality:
            case other_config:
                nextWizardStep = EDviceConfigurationStep.send_config_to_device;
                break;
            case send_config_to_device:
                nextWizardStep = EDviceConfigurationStep.configuration_successful;
                break;
            case configuration_successful:
            case unknown:
            default:
                nextWizardStep = EDviceConfigurationStep.unknown;
        }
        return nextWizardStep;
    }

    @Override
    public CloudType getCloudType() {
        return CloudType._2Voice;
    }

    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWBC;
    }
}
