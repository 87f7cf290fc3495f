/*
 * Models the 1760/15-16-18-19 family of call forwarders; the constructor always uses the
 * CFW_1760_16 device type, with pulled alarms and the missed-call image capability. Besides fixed
 * answers and a wizard step table, it drives cloud and SIP work: account creation after a QR
 * status lookup, master-sharing activation, channel renaming and leaving maintenance mode. Each
 * cloud entry point overwrites the inherited cloudDeviceActionListener field with its own
 * listener, and results come back through that field. setChannelInfo and onRegistrationChanged
 * share cmdSetChannelInfoData: a rename requested before SIP registration is Ok is stored, then
 * sent and cleared when a change to Ok is reported.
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

/**
 * Device status is managed locally rather than in the cloud, and firmware upgrade depends on the
 * low-power setting read from the scanned QR code.
 */
public class UCFDevice1760_15_16_18_19 extends UCFDevice {

    public static final String FIRST_FW_VERSION = "1.0.0-43";

    /**
     * Holds at most one rename waiting for registration. A second setChannelInfo before
     * registration overwrites the first, so only the latest name, description and listener are
     * sent.
     */
    protected channelInfoStored cmdSetChannelInfoData = null;

    /**
     * Every variant in the family is constructed with the same CFW_1760_16 type, so the type-based
     * lookups and manifest URLs are shared across them.
     */
    public UCFDevice1760_15_16_18_19(){
        super(EDeviceType.CFW_1760_16);
        setAlarmManagementMode(EAlarmManagementMode.PULL_ALARMS);
        addCapability(CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED);
    }

    @Override
    public boolean deviceConfiguredFlagRequested() {
        return true;
    }

    @Override
    public boolean extendedConfigurationEnabled() {
        return true;
    }

    /**
     * Upgrade is offered only when a QR code is present and reports low power disabled. With no QR
     * code, or with low power enabled, the result is UNAVAILABLE_LOW_POWER_MODE.
     */
    @Override
    public EFWUpgradeMode fwUpgradeAvailable() {
        EFWUpgradeMode fwUpgradeMode = EFWUpgradeMode.UNAVAILABLE_LOW_POWER_MODE;
        if (getUCFQRCode() != null && !getUCFQRCode().getLowPowerEnabled()) {
            fwUpgradeMode = EFWUpgradeMode.AVAILABLE;
        }
        return fwUpgradeMode;
    }

    @Override
    public boolean fwUpgradeCheckStatus(EDeviceStatus status) {
        return true;
    }

    /**
     * Unlike the status-driven flow of other devices, any successful lookup proceeds to account
     * creation whatever its status. The caller first gets onActionRequested with the installation
     * name; then create2VoiceSipAccounts runs. On success, the device is handed to the firmware
     * upgrade manager and the latest firmware version is fetched. Completion is reported only when
     * that last fetch succeeds.
     */
    @Override
    public void createSipAccounts(Context ctx, String deviceQRCode, ICloudDeviceActionListener cloudDeviceActionListener) {
        this.cloudDeviceActionListener = cloudDeviceActionListener;
        // Kept in a local variable because inside the anonymous listeners "this" refers to the
        // listener, not to the device.
        UCFDevice thisDevice = this;
        UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(getDeviceType(), deviceQRCode,
            UCFQRCode.Destination.QRCODE_INSTALLATION,  new ICloudManagerListener() {
            @Override
            public void onGetDeviceStatusResult(int result, EDeviceStatus status, String deviceInstallationName, boolean ownedByAnotherUser ) {
                if(result == 0){
                    if(UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("device_installation_name", deviceInstallationName);
                        UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionRequested(bundle);
                    }
                    UCFCloudManager.getInstance(ctx).create2VoiceSipAccounts(thisDevice, new ICloudManagerListener() {
                        @Override
                        public void onCreate2VoiceSipAccountsResult (int result) {
                            Log.d("[UCFDevice1760_16] account creation result ", result);
                            if(result == 0) {
                                // extendedConfigurationEnabled returns true in this class, so
                                // these installation-name assignments run only in a subclass that
                                // overrides it to return false.
                                if(!extendedConfigurationEnabled()) {
                                    UCFDeviceTestManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                                    UCFDeviceFwUpgradeManager.getInstance().setDeviceInstallationName(deviceInstallationName);
                                    setDeviceInstallationName(deviceInstallationName);
                                }
                                UCFDeviceFwUpgradeManager.getInstance().setDevice(thisDevice);
                                // Completion waits on this fetch, so a device whose accounts were
                                // created but whose firmware version lookup fails is reported
                                // through onActionFailed with the fetch's code.
                                UCFCloudManager.getInstance(ctx).getLastDeviceFwVersion(new ICloudManagerListener() {
                                    @Override
                                    public void onGetLastDeviceFwVersion(int result) {
                                        if(UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener != null) {
                                            if (result == 0) {
                                                UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionComplete(result);
                                            } else {
                                                UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionFailed(result);
                                            }
                                        }
                                    }
                                });
                            }
                            else {
                                if(UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener != null) {
                                    UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionFailed(result);
                                }
                            }
                        }
                    });
                }
                else{
                    // A non-zero status lookup result is forwarded unchanged, and no account
                    // creation is attempted.
                    if(UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener != null) {
                        UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionFailed(result);
                    }
                }
            }
        });
    }

    /**
     * The QR code is never treated as expired for this family.
     */
    @Override
    public boolean isQrCodeExpired() {
        return false;
    }

    /**
     * Returns true whatever device type string is passed in.
     */
    @Override
    public boolean isWifiOnly(String rxDeviceType) {
        return true;
    }

    @Override
    public boolean shareDeviceInstallationInfo() {
        return false;
    }

    @Override
    public URL getRequestedManifestUrl() {
        return makeManifestUrl(getDeviceType());
    }

    /**
     * Two step tables, chosen by extendedConfigurationEnabled; both start with three info pages
     * before scan_qr_code. In the extended table, enter_device_installation_name goes straight to
     * connect_to_device_hotspot, skipping check_device_configuration_status. Example: at
     * choose_connection_type with isEth true, the next step is ip_routing_options. From there, a
     * slave device jumps to send_config_to_device, while a non-slave device goes to
     * select_video_quality.
     */
    @Override
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep currentStep, Bundle bundle) {
        EDviceConfigurationStep nextWizardStep = EDviceConfigurationStep.unknown;

        if(extendedConfigurationEnabled()) {
            switch (currentStep) {
                case choice_of_device:
                    nextWizardStep = EDviceConfigurationStep.info_sub1;
                    break;
                case info_sub1:
                    nextWizardStep = EDviceConfigurationStep.info_sub2;
                    break;
                case info_sub2:
                    nextWizardStep = EDviceConfigurationStep.info_sub3;
                    break;
                case info_sub3:
                    nextWizardStep = EDviceConfigurationStep.scan_qr_code;
                    break;
                case scan_qr_code:
                    nextWizardStep = EDviceConfigurationStep.enter_device_installation_name;
                    break;
                case enter_device_installation_name:
                case check_device_configuration_status:
                    nextWizardStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;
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
                    // A slave device skips video quality selection and goes straight to sending
                    // the configuration.
                    if(isSlave()) {
                        nextWizardStep = EDviceConfigurationStep.send_config_to_device;
                    }
                    break;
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
                    break;
            }
        }
        else {
            // The short flow goes scan_qr_code, connect_to_device_hotspot, choose_connection_type,
            // send_config_to_device. The installation name, routing and video steps are left out,
            // and the bundle is ignored.
            switch (currentStep) {
                case choice_of_device:
                    nextWizardStep = EDviceConfigurationStep.info_sub1;
                    break;
                case info_sub1:
                    nextWizardStep = EDviceConfigurationStep.info_sub2;
                    break;
                case info_sub2:
                    nextWizardStep = EDviceConfigurationStep.info_sub3;
                    break;
                case info_sub3:
                    nextWizardStep = EDviceConfigurationStep.scan_qr_code;
                    break;
                case scan_qr_code:
                    nextWizardStep = EDviceConfigurationStep.connect_to_device_hotspot;
                    break;
                case connect_to_device_hotspot:
                    nextWizardStep = EDviceConfigurationStep.choose_connection_type;
                    break;
                case choose_connection_type:
                    nextWizardStep = EDviceConfigurationStep.send_config_to_device;
                    break;
                case send_config_to_device:
                    nextWizardStep = EDviceConfigurationStep.configuration_successful;
                    break;
                case configuration_successful:
                case unknown:
                default:
                    nextWizardStep = EDviceConfigurationStep.unknown;
                    break;
            }
        }
        return nextWizardStep;
    }

    @Override
    public CloudType getCloudType() {
        return CloudType._2Voice;
    }

    @Override
    public EDevConfigurationProtocol getConfigurationProtocol() { return EDevConfigurationProtocol.CFWBC; }

    /**
     * For a slave portal device, the work is delegated to the single-argument activateService, and
     * this listener is stored but not called here. Otherwise a QR code is required; if
     * getUCFQRCode returns null, nothing is sent and no callback is made. The status lookup uses
     * getScannedQRCode, while master sharing uses the UID and channel number from the parsed QR
     * code, together with the installation name returned by the lookup.
     */
    @Override
    public void activateService(Activity ctx, boolean isSlavePortalDevice, ICloudDeviceActionListener cloudDeviceActionListener) {
        this.cloudDeviceActionListener = cloudDeviceActionListener;
        if (isSlavePortalDevice) {
            activateService(ctx);
        }
        else {
            UCFQRCode qrCode = getUCFQRCode();
            if (qrCode != null) {
                UCFCloudManager.getInstance(ctx).getDeviceStatusByQRCode(getDeviceType(), getScannedQRCode(),
                        UCFQRCode.Destination.QRCODE_INSTALLATION, new ICloudManagerListener() {
                            @Override
                            public void onGetDeviceStatusResult(int result, EDeviceStatus status, String deviceInstallationName, boolean ownedByAnotherUser) {
                                if (result == 0) {
                                    UCFCloudManager.getInstance(ctx).setMasterSharing(qrCode.getDeviceUID(), qrCode.getChannelNumber(), deviceInstallationName, new ICloudManagerListener() {
                                        @Override
                                        public void onSetMasterSharingResult(int result) {
                                            Log.d("[UCFDevice1760_16] set master sharing service result ", result);
                                            if (UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener != null) {
                                                // On success, onActionComplete is called first.
                                                // onActionRequested then follows with ACTION set to
                                                // SERVICE_CREATED_AND_ACTIVATED, so listeners see
                                                // both callbacks in that order.
                                                if (result == 0) {
                                                    UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionComplete(result);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                                                    UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionRequested(bundle);
                                                } else {
                                                    UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionFailed(result);
                                                }
                                            }
                                        }
                                    });
                                } else if (UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener != null) {
                                    UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionFailed(result);
                                }
                            }
                        });

            }
        }
    }

    @Override
    public boolean closeQrCodeBeforeContinue() {
        return true;
    }

    /**
     * The maintenance service is looked up on channel 0 for this device's UID. The request is sent
     * only if that service exists and has outgoing SIP credentials, and it is addressed to the
     * outgoing username. The request carries the app instance's full SIP username as the master
     * plant id.
     */
    @Override
    public void leaveMaintenanceMode(UCFMessageBase.UCFMessageBaseListener listener) {
        // Starts as an error, so a missing service, missing credentials or a send that returns
        // false all yield ERROR.
        boolean error = true;
        UCFService customerService = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_MAINTENANCE, getDeviceUID(), 0);
        if (customerService != null) {
            if (customerService.areOutSipCredentialsAvailable()) {
                String masterDeviceMappedPlantId = UCFManager.getInstance().getAppInstanceSipCredentials().getFullUsername();

                UCFMessageLeaveMaintenanceModeRequest cmdLeaveMaintenanceMode = new UCFMessageLeaveMaintenanceModeRequest(customerService, masterDeviceMappedPlantId, listener);
                error = !UCFManager.getInstance().sendMessage(cmdLeaveMaintenanceMode, customerService.getOutSipCredentials().getUsername());
            }
        }
        // The result is reported synchronously with a null message and an empty bundle. It
        // reflects only whether sending was accepted. The same listener is also passed to the
        // request object.
        if (listener != null) {
            listener.onResult(null, error ? UCFMessageBase.UCFMessageBaseListener.ResultType.ERROR : UCFMessageBase.UCFMessageBaseListener.ResultType.OK, new Bundle());
        }
    }

    @Override
    public EManagementType deviceStatusManagementType() {
        return EManagementType.LOCAL;
    }

    /**
     * Renames the customer service (SER_CFWC) on this device's channel. If SIP registration is Ok,
     * the cloud call is made now; otherwise the request is kept in cmdSetChannelInfoData for
     * later. The listener field is overwritten in both cases, before the stored request exists.
     */
    @Override
    public void setChannelInfo(Context ctx, String name, String description, ICloudDeviceActionListener cloudDeviceActionListener) {
        this.cloudDeviceActionListener = cloudDeviceActionListener;
        UCFService customerService = UCFServiceManager.getInstance().getServiceByChannelNumber(UCFService.Type.SER_CFWC, getDeviceUID(), getChannel());
        if (customerService != null) {
            if(getRegistrationStatus() == ERegistrationStatus.Ok) {
                UCFCloudManager.getInstance(ctx).setChannelInfo(customerService.getId(), name, description, new ICloudManagerListener() {
                    @Override
                    public void onSetChannelInfoResult(int result) {
                        Log.d("[UCFDevice1760_16] set channel info result ", result);
                        if(UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener != null) {
                            if (result == 0) {
                                UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionComplete(result);
                            } else {
                                UCFDevice1760_15_16_18_19.this.cloudDeviceActionListener.onActionFailed(result);
                            }
                        }
                    }
                });
            }
            else {
                // Not registered yet: replayed by onRegistrationChanged once registration is Ok
                cmdSetChannelInfoData = new channelInfoStored(ctx, customerService.getId(), name, description, cloudDeviceActionListener);
            }
        }
        else {
            // When no customer service matches, failure code 22 is reported and nothing is stored
            // or sent.
            if(cloudDeviceActionListener  != null){
                cloudDeviceActionListener.onActionFailed(22);
            }
        }
    }

    /**
     * Acts only when the reported status differs from the current one, so repeating the same
     * status does nothing. When the new status is Ok and a rename is pending, the stored listener
     * is restored into cloudDeviceActionListener and the stored request is sent.
     */
    @Override
    public void onRegistrationChanged(ERegistrationStatus registrationStatus) {
        if(getRegistrationStatus() != registrationStatus) {
            setRegistrationStatus(registrationStatus);
            if(getRegistrationStatus() == ERegistrationStatus.Ok) {
                if (cmdSetChannelInfoData != null) {
                    this.cloudDeviceActionListener = cmdSetChannelInfoData.deviceActionListener;
                    // The stored name and description are the ones originally passed to
                    // setChannelInfo.
                    UCFCloudManager.getInstance(cmdSetChannelInfoData.ctx).setChannelInfo(cmdSetChannelInfoData.serviceId, cmdSetChannelInfoData.name, cmdSetChannelInfoData.description, new ICloudManagerListener() {
                        @Override
                        public void onSetChannelInfoResult(int result) {
                            Log.d("[UCFDevice1760_16] set channel info result ", result);
                            // This reads the listener field when the result arrives, so a listener
                            // set by a later call in the meantime receives this result.
                            if (cloudDeviceActionListener != null) {
                                if (result == 0) {
                                    cloudDeviceActionListener.onActionComplete(result);
                                } else {
                                    cloudDeviceActionListener.onActionFailed(result);
                                }
                            }
                        }
                    });
                    // Cleared right after sending, so a later transition to Ok does not send the
                    // same rename again.
                    cmdSetChannelInfoData = null;
                }
            }
        }
    }

    /**
     * Snapshot of one setChannelInfo call: context, service id, name, description and listener. It
     * lets the call be replayed unchanged after registration.
     */
    public static class channelInfoStored {
        public String serviceId;
        public String name;
        public String description;
        public Context ctx;
        public ICloudDeviceActionListener deviceActionListener;

        public channelInfoStored(Context ctx, String serviceId, String name, String description, ICloudDeviceActionListener deviceActionListener) {
            this.ctx = ctx;
            this.serviceId = serviceId;
            this.name = name;
            this.description = description;
            this.deviceActionListener = deviceActionListener;
        }
    }
}
