/*
 * Models a call-forwarding device whose setup, channel naming and maintenance exit run through the
 * cloud manager and service manager singletons. Each result goes back through the listener held in
 * cloudDeviceActionListener. Account creation chains three asynchronous cloud calls: it looks up
 * the device status by QR code, creates the SIP accounts, then fetches the latest firmware
 * version, and it stops at the first nonzero result. A channel-info change made before SIP
 * registration is Ok is parked in cmdSetChannelInfoData, and onRegistrationChanged sends it once
 * registration turns Ok. getnextWizardStep moves the setup wizard forward one step at a time,
 * using the current step and an optional bundle flag.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.Message.UCFMessageLeaveMaintenanceModeRequest;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;
import it.norbero.callforwarding_sdk.service.UCFDeviceTestManager;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.net.URL;

public class UCFDevice1760_31_32_33 extends UCFDevice {
    /**
     * Holds at most one pending request. A second setChannelInfo call made before registration
     * overwrites the first, and onRegistrationChanged sets this back to null after sending it.
     */
    protected channelInfoStored cmdSetChannelInfoData = null;
    // Channel info request kept until the device registration becomes Ok
    public static class channelInfoStored {
        public Context ctx;
        public String serviceId;
        public String name;
        public String description;
        public ICloudDeviceActionListener deviceActionListener;
        /**
         * Keeps every argument of setChannelInfo plus the service id already resolved, so the
         * request can be sent later without looking the service up again.
         */
        public channelInfoStored(Context ctx, String serviceId, String name, String description, ICloudDeviceActionListener deviceActionListener) {
            this.ctx = ctx;
            this.serviceId = serviceId;
            this.name = name;
            this.description = description;
            this.deviceActionListener = deviceActionListener;

        }
    }

    /**
     * On top of what the base constructor sets, alarms are switched to pull mode and the
     * missed-call image message capability is added.
     */
    public UCFDevice1760_31_32_33() {
        super(EDeviceType.CFW_1760_31);
        setAlarmManagementMode(EAlarmManagementMode.PULL_ALARMS);
        addCapability(CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED);
    }
    /**
     * Returning true selects the extended path in getnextWizardStep. It also makes
     * createSipAccounts skip copying the installation name into the test and firmware-upgrade
     * managers; a subclass that overrides this changes both.
     */
    @Override
    public boolean extendedConfigurationEnabled() {
        return true;
    }
    /**
     * QR codes for this model are never treated as expired.
     */
    @Override
    public boolean isQrCodeExpired() {
        return false;
    }
    /**
     * Device status for this model is managed locally rather than through the cloud.
     */
    @Override
    public EManagementType deviceStatusManagementType() {
        return EManagementType.LOCAL;
    }
    @Override
    public boolean closeQrCodeBeforeContinue() {
        return false;
    }
    @Override
    public boolean shareDeviceInstallationInfo() {
        return false;
    }
    /**
     * The scanned QR code is checked against the cloud, and the installation name it returns is
     * passed to the listener through onActionRequested under the key device_installation_name. SIP
     * accounts are then created for this device and the newest firmware version is fetched.
     * onActionComplete fires only after all three calls return 0; any nonzero code goes unchanged
     * to onActionFailed.
     */
    @Override
    public void createSipAccounts(Context ctx, String qrcode, ICloudDeviceActionListener deviceActionListener) {
        this.cloudDeviceActionListener = deviceActionListener;
        // Captured so the nested anonymous listeners can pass the device itself, because inside
        // them this refers to the listener.
        UCFDevice thisDevice = this;
        UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(this.getDeviceType(), qrcode, UCFQRCode.Destination.QRCODE_INSTALLATION, new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult(int resultCode, EDeviceStatus device_status, String deviceInstallationName, boolean ownedByAnotherUser) {
                if (resultCode == 0) {
                    if (cloudDeviceActionListener != null) {
                        Bundle data = new Bundle();
                        data.putString("device_installation_name", deviceInstallationName);
                        cloudDeviceActionListener.onActionRequested(data);
                    }
                    UCFCloudManager.getInstance(ctx).create2VoiceSipAccounts(thisDevice, new ICloudManagerListener() {
                        @Override
                        public void onCreate2VoiceSipAccountsResult(int resultCode) {
                            Log.d("[UCFDevice1760_16] account creation result ", resultCode);
                            if (resultCode == 0) {
                                if (!extendedConfigurationEnabled()) {
                                    UCFDeviceTestManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                                    UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                                    setDeviceInstallationName(deviceInstallationName);
                                }
                                UCFDeviceFwUpgradeManager.getInstance().setDevice(thisDevice);
                                UCFCloudManager.getInstance(ctx).getLastDeviceFwVersion(new ICloudManagerListener() {
                                    @Override
                                    public void onGetLastDeviceFwVersion(int resultCode) {
                                        // Account creation has already succeeded here, so only the
                                        // firmware-version result decides between complete and
                                        // failed.
                                        if (cloudDeviceActionListener != null) {
                                            if (resultCode == 0) {
                                                cloudDeviceActionListener.onActionComplete(resultCode);
                                            } else {
                                                cloudDeviceActionListener.onActionFailed(resultCode);
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (cloudDeviceActionListener != null) {
                                    cloudDeviceActionListener.onActionFailed(resultCode);
                                }
                            }
                        }
                    });
                } else {
                    if (cloudDeviceActionListener != null) {
                        cloudDeviceActionListener.onActionFailed(resultCode);
                    }
                }
            }
        });
    }
    /**
     * Finds the call-forwarding service on this device's channel. If SIP registration is Ok, it
     * sends the name and description at once. Otherwise it stores the request for
     * onRegistrationChanged and gives no callback until that replay. If no matching service
     * exists, the listener fails with code 22.
     */
    @Override
    public void setChannelInfo(final Context ctx, String name, String description, final ICloudDeviceActionListener deviceActionListener) {
        this.cloudDeviceActionListener = deviceActionListener;
        // getChannel() must not be null, because intValue() is called on it.
        UCFService cfwcService = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_CFWC, getDeviceUID(), getChannel().intValue());
        if (cfwcService != null) {
            if (getRegistrationStatus() == ERegistrationStatus.Ok) {
                UCFCloudManager.getInstance(ctx).setChannelInfo(cfwcService.getId(), name, description, new ICloudManagerListener() {
                    @Override
                    public void onSetChannelInfoResult(int resultCode) {
                        Log.d("[UCFDevice1760_31] set channel info result ", resultCode);
                        if (cloudDeviceActionListener != null) {
                            if (resultCode == 0) {
                                cloudDeviceActionListener.onActionComplete(resultCode);
                            } else {
                                cloudDeviceActionListener.onActionFailed(resultCode);
                            }
                        }
                    }
                });
            } else {
                // Nothing is reported yet. The listener is saved with the request and put back
                // into cloudDeviceActionListener when the replay happens.
                cmdSetChannelInfoData = new channelInfoStored(ctx, cfwcService.getId(), name, description, deviceActionListener);
            }
        } else {
            if (cloudDeviceActionListener != null) {
                cloudDeviceActionListener.onActionFailed(22);
            }
        }
    }
    /**
     * Returns the step that follows currentStep. configuration_successful, unknown, and any step
     * without a case all yield unknown.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle bundleParam) {
        EDviceConfigurationStep nextStep = EDviceConfigurationStep.unknown;
        // Order of the extended path: three info pages, QR scan, installation name, hotspot,
        // connection type, an optional Wi-Fi timeout, IP routing, then video quality unless the
        // device is a slave, then send and success.
        if (extendedConfigurationEnabled()) {
            switch (currentStep) {
                case choice_of_device:
                    nextStep = EDviceConfigurationStep.info_sub1;
                    break;
                case info_sub1:
                    nextStep = EDviceConfigurationStep.info_sub2;
                    break;
                case info_sub2:
                    nextStep = EDviceConfigurationStep.info_sub3;
                    break;
                case info_sub3:
                    nextStep = EDviceConfigurationStep.scan_qr_code;
                    break;
                case scan_qr_code:
                    nextStep = EDviceConfigurationStep.enter_device_installation_name;
                    break;
                case enter_device_installation_name:
                case check_device_configuration_status:
                    nextStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;
                case connect_to_device_hotspot:
                case enter_device_name:
                    nextStep = EDviceConfigurationStep.choose_connection_type;
                    break;
                case choose_connection_type:
                    // Wi-Fi is the default. Only a bundle holding isEth set to true skips the
                    // timeout step and goes to ip_routing_options. A null bundle, a missing key,
                    // or isEth false all give switch_off_wifi_connection_interval.
                    nextStep = EDviceConfigurationStep.switch_off_wifi_connection_interval;
                    if (bundleParam != null && bundleParam.containsKey("isEth"))
                        if (bundleParam.getBoolean("isEth"))
                            nextStep = EDviceConfigurationStep.ip_routing_options;
                    break;
                case switch_off_wifi_connection_interval:
                    nextStep = EDviceConfigurationStep.ip_routing_options;
                    break;
                case ip_routing_options:
                    // A slave device goes from IP routing straight to sending the configuration
                    // and skips video quality; for example, ip_routing_options with isSlave() true
                    // returns send_config_to_device.
                    if (isSlave()) {
                        nextStep = EDviceConfigurationStep.send_config_to_device;
                    } else {
                        nextStep = EDviceConfigurationStep.select_video_quality;
                    }
                    break;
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
        } else {
            // Short path: it has no installation-name, device-name, timeout or routing steps, and
            // choose_connection_type goes straight to send_config_to_device without reading the
            // isEth flag.
            switch (currentStep) {
                case choice_of_device:
                    nextStep = EDviceConfigurationStep.info_sub1;
                    break;
                case info_sub1:
                    nextStep = EDviceConfigurationStep.info_sub2;
                    break;
                case info_sub2:
                    nextStep = EDviceConfigurationStep.info_sub3;
                    break;
                case info_sub3:
                    nextStep = EDviceConfigurationStep.scan_qr_code;
                    break;
                case scan_qr_code:
                    nextStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;
                case connect_to_device_hotspot:
                    nextStep = EDviceConfigurationStep.choose_connection_type;
                    break;
                case choose_connection_type:
                    nextStep = EDviceConfigurationStep.send_config_to_device;
                    break;
                case send_config_to_device:
                    nextStep = EDviceConfigurationStep.configuration_successful;
                    break;
                case configuration_successful:
                    nextStep = EDviceConfigurationStep.unknown;
                    break;
                case unknown:
                default:
                    nextStep = EDviceConfigurationStep.unknown;
            }
        }
        return nextStep;
    }
    /**
     * Every variant is treated as Wi-Fi only, whatever type string the device reports.
     */
    @Override
    public boolean isWifiOnly(String rxDeviceType) {
        return true;
    }
    /**
     * The firmware-upgrade status check passes for every device status.
     */
    @Override
    public boolean fwUpgradeCheckStatus(EDeviceStatus deviceStatus) {
        return true;
    }
    /**
     * An upgrade is offered only when a QR code is held and its low-power flag is off. A null QR
     * code, or low power switched on, yields UNAVAILABLE_LOW_POWER_MODE.
     */
    @Override
    public EFWUpgradeMode fwUpgradeAvailable() {
        EFWUpgradeMode ret = EFWUpgradeMode.UNAVAILABLE_LOW_POWER_MODE;
        if (getUCFQRCode() != null && !getUCFQRCode().getLowPowerEnabled())
            ret = EFWUpgradeMode.AVAILABLE;
        return ret;
    }
    /**
     * Sends a leave-maintenance request through the maintenance service on channel 0. The request
     * is addressed to that service's outgoing SIP username and carries this app instance's full
     * SIP username. The listener is called right away with OK only when sendMessage returns true.
     * A missing service, missing outgoing credentials or a refused send all give ERROR. The same
     * listener is also handed to the message itself.
     */
    @Override
    public void leaveMaintenanceMode(UCFMessageBase.UCFMessageBaseListener messageListener) {
        boolean error = true;
        UCFService maintenanceService = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_MAINTENANCE, getDeviceUID(), 0);
        if (maintenanceService != null && maintenanceService.areOutSipCredentialsAvailable()) {
            UCFMessageLeaveMaintenanceModeRequest msg = new UCFMessageLeaveMaintenanceModeRequest(maintenanceService, UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername(), messageListener);
            if (UCFManager.getInstance().sendMessage(msg, maintenanceService.getOutSipCredentials().getUsername())) {
                error = false;
            }
        }
        if (messageListener != null) {
            messageListener.onResult(null, error ? UCFMessageBase.UCFMessageBaseListener.ResultType.ERROR : UCFMessageBase.UCFMessageBaseListener.ResultType.OK, new Bundle());

        }

    }
    /**
     * Acts only on an actual change, so repeated reports of the same status do nothing. A stored
     * request is therefore replayed on the transition into Ok and is then cleared.
     */
    @Override
    public void onRegistrationChanged(ERegistrationStatus newRegistrationStatus) {
        if (getRegistrationStatus() != newRegistrationStatus) {
            setRegistrationStatus(newRegistrationStatus);
            if (getRegistrationStatus() == ERegistrationStatus.Ok) {
                if (cmdSetChannelInfoData != null) {
                    // Restores the listener that was saved with the request, because later calls
                    // may have replaced cloudDeviceActionListener in the meantime.
                    cloudDeviceActionListener = cmdSetChannelInfoData.deviceActionListener;
                    UCFCloudManager.getInstance(cmdSetChannelInfoData.ctx).setChannelInfo(cmdSetChannelInfoData.serviceId, cmdSetChannelInfoData.name, cmdSetChannelInfoData.description, new ICloudManagerListener() {
                        @Override
                        public void onSetChannelInfoResult(int resultCode) {
                            Log.d("[UCFDevice1760_31] set channel info result ", resultCode);
                            if (cloudDeviceActionListener != null) {
                                if (resultCode == 0) {
                                    cloudDeviceActionListener.onActionComplete(resultCode);
                                } else {
                                    cloudDeviceActionListener.onActionFailed(resultCode);
                                }
                            }
                        }
                    });
                    // Cleared as soon as the call is issued, before its result arrives, so a
                    // failed replay is not retried on the next transition to Ok.
                    cmdSetChannelInfoData = null;
                }
            }
        }
    }
    /**
     * When activateMasterService is true, this defers to the single-argument activateService.
     * Otherwise it looks up the status of the scanned QR code and uses the returned name as the
     * master device name to enable master sharing for the QR code's device UID and channel. On
     * success the listener gets onActionComplete, then an onActionRequested bundle with ACTION set
     * to SERVICE_CREATED_AND_ACTIVATED. If no parsed QR code is held, nothing is called and the
     * listener gets no callback.
     */
    @Override
    public void activateService(Activity ctx, boolean activateMasterService, ICloudDeviceActionListener deviceActionListener) {
        this.cloudDeviceActionListener = deviceActionListener;
        if (activateMasterService) {
            activateService(ctx);
        } else {
            UCFQRCode qrcode = getUCFQRCode();
            if (qrcode != null) {
                UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(this.getDeviceType(), this.getScannedQRCode(), UCFQRCode.Destination.QRCODE_INSTALLATION, new ICloudManagerListener() {
                    @Override
                    public void onGetDeviceStatusResult(int resultCode, EDeviceStatus device_status, String masterDeviceName, boolean ownedByAnotherUser) {
                        if (resultCode == 0) {
                            UCFCloudManager.getInstance(ctx).setMasterSharing(qrcode.getDeviceUID(), qrcode.getChannelNumber(), masterDeviceName, new ICloudManagerListener() {
                                @Override
                                public void onSetMasterSharingResult(int resultCode) {
                                    Log.d("[UCFDevice1760_31] set master sharing service result ", resultCode);
                                    if (cloudDeviceActionListener != null) {
                                        if (resultCode == 0) {
                                            cloudDeviceActionListener.onActionComplete(resultCode);
                                            Bundle resumeData = new Bundle();
                                            resumeData.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                                            cloudDeviceActionListener.onActionRequested(resumeData);
                                        } else {
                                            cloudDeviceActionListener.onActionFailed(resultCode);
                                        }
                                    }
                                }

                            });
                        } else if (cloudDeviceActionListener != null) {
                            cloudDeviceActionListener.onActionFailed(resultCode);
                        }
                    }
                });
            }
        }
    }
    @Override
    public URL getRequestedManifestUrl() {
        return makeManifestUrl(getDeviceType());
    }
    @Override
    public CloudType getCloudType() {
        return CloudType._2Voice;
    }
    /**
     * The device-configured flag is requested here, whereas UCFDevice1XXX_58A and UCFDevice7540X
     * return false.
     */
    @Override
    public boolean deviceConfiguredFlagRequested() {
        return true;
    }
    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() {
        return EDevConfigurationProtocol.CFWBC;
    }
}
