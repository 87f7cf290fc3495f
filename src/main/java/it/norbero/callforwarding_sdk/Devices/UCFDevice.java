/*
 * Models one call-forwarding device as a base class with defaults that model-specific subclasses
 * override. A scanned QR code is parsed into the device's MAC address, UID, channel, token and
 * address fields. The static `convertToDevice` factories pick the subclass from the device type,
 * and `createGSONObject` builds a Gson that can read and write the concrete subclass through a
 * type label. Cloud operations are asynchronous. Each one first stores its callback in the shared
 * `cloudDeviceActionListener` field, and the cloud reply later reports through whichever listener
 * that field holds.
 */
package it.norbero.callforwarding_sdk.Devices;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.norbero.callforwarding_sdk.Message.UCFMessageBase;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFQRCode;
import it.norbero.callforwarding_sdk.models.UCFSipCredentials;
import it.norbero.callforwarding_sdk.service.EDeviceStatus;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.IOException;
import java.net.URL;

/**
 * Base device with neutral defaults. An instance made by the public constructor has type UNDEFINED
 * and reports `isValid()` false.
 */
public class UCFDevice {

    /**
     * Holds the last service state reported for the device with the timestamp it carried, so a
     * late older report cannot overwrite a newer one.
     */
    public static class ServiceState {
        /**
         * Starts at state 1 with timestamp 0, so the first report with any positive timestamp
         * replaces it.
         */
        private int state = 1;
        private long ts = 0;
        private long wifi_off_ts = 0;

        ServiceState() {

        }

        /**
         * Applies an update only when `newTs` is non-null and strictly newer than the stored
         * timestamp. With `ts` at 100, reports at 100 or 90 are dropped, while one at 150 replaces
         * state, timestamp and Wi-Fi-off time together. A null `newWiFiTs` is stored as 0.
         */
        public void setState(int newState, Long newTs, Long newWiFiTs) {
            if (newTs != null && newTs > ts) {
                this.ts = newTs != null ? newTs : 0 ;
                this.state = newState;
                this.wifi_off_ts = newWiFiTs != null ? newWiFiTs : 0;
            }
        }

        public int getState() {
            return state;
        }

        public Long getWiFiOffTs() {
            return wifi_off_ts;
        }


    }

    public enum CloudType {
        None,
        IPerCom,
        _2Voice
    }

    public enum EDevConfigurationProtocol {
        NONE,
        CFWA,
        CFWBC
    }

    public enum EAlarmManagementMode {
        NO_ALARM,
        PUSH_ALARMS,
        PULL_ALARMS
    }


    /**
     * Capability bits are distinct powers of two so that several can be ORed into
     * `deviceCapabilities`. For example, 1 | 2 gives 3, and `hasCapability(3)` is then true only
     * while both bits are set.
     */
    public static final int CAP_GET_MISSEDCALLIMAGE_MSG_SUPPORTED      = 1;
    public static final int CAP_GET_GATEWAYSIPADDRESS_MSG_SUPPORTED     = 2;
    public static final int CAP_GET_MISSEDCALL_REQ_MSG_SUPPORTED        = 4;
    public static final int CAP_GET_ALARMS_REQ_MSG_SUPPORTED            = 8;
    public static final int CAP_GET_AVAILABLE_CONTACTS_REQ_MSG_SUPPORTED = 16;

    public enum UCFDeviceRetValue {
        NO_ERROR,
        ERROR_UNKNOWN_DEVICE_TYPE
    }
    public enum EFWUpgradeMode {
        AVAILABLE,
        UNAVAILABLE,
        UNAVAILABLE_LOW_POWER_MODE
    }

    public enum EManagementType {
        NONE,
        NORBERO_CLOUD,
        LOCAL
    }

    /**
     * Transient, so Gson leaves it out of the JSON. When the runtime adapter rebuilds a registered
     * subclass, that subclass's constructor sets it again.
     */
    protected transient EDeviceType device_type;

    private String macAddress = "";

    private String deviceUID = "";

    private String deviceToken = "";

    private String scannedQRCode = "";

    private String deviceInstallationName = "";

    private String serviceName = "";

    private Integer channel = 0;

    /**
     * Bitmask filled from the cloud by `getChannelFlags(Activity, ...)` and reset to 0 when that
     * request fails. The flag helpers below test and edit it.
     */
    private Integer channel_flags = 0;

    /**
     * Bitmask of the `CAP_` values above.
     */
    private Integer deviceCapabilities = 0;

    /**
     * Both stay null until a scanned QR code supplies them. `deviceAddress` alone decides
     * `isMaster` and `isSlave`.
     */
    private Integer apartmentNumber = null;

    private Integer deviceAddress = null;

    private EAlarmManagementMode alarmManagementMode = EAlarmManagementMode.NO_ALARM;

    protected UCFQRCode qrCode = null;

    /**
     * Shared by every asynchronous action. A newer action replaces the listener, so an older
     * request still waiting on the cloud reports to the newer callback.
     */
    protected ICloudDeviceActionListener cloudDeviceActionListener = null;

    private ERegistrationStatus registrationStatus = ERegistrationStatus.None;

    /**
     * One per device, final, so the timestamp ordering in `ServiceState` applies across all
     * `setServiceState` calls.
     */
    private final ServiceState serviceState = new ServiceState();

    private UCFSipCredentials personalSipCredentials = null;

    /**
     * Used by subclasses to fix their device type at construction.
     */
    protected UCFDevice(EDeviceType deviceType) {
        device_type = deviceType;
    }

    public UCFDevice() {
        device_type = EDeviceType.UNDEFINED;
    }

    protected void setAlarmManagementMode(EAlarmManagementMode alarmManagementMode) {
        this.alarmManagementMode = alarmManagementMode;
    }

    /**
     * Serialized JSON carries a `device_type` label naming the subclass, and reading it back
     * builds that subclass. Labels are tied to classes, so a device created for CFW_12050250 is
     * written under the CFW_1760_16 label because both map to the same class.
     */
    public static Gson createGSONObject() {
        RuntimeTypeAdapterFactory<UCFDevice> adapter = RuntimeTypeAdapterFactory
                .of(UCFDevice.class, "device_type")
                .registerSubtype(UCFDevice1XXX_58A.class, "CFW_1XXX_58A")
                .registerSubtype(UCFDevice1060.class, "CFW_1060")
                .registerSubtype(UCFDevice1083_83.class, "CFW_1083_83")
                .registerSubtype(UCFDevice1723_98.class, "CFW_1723_98")
                .registerSubtype(UCFDevice1760_31_32_33.class, "CFW_1760_31")
                .registerSubtype(UCFDevice1760_15_16_18_19.class, "CFW_1760_16")
                .registerSubtype(UCFDevice7540X.class, "CFW_7540X")
                .registerSubtype(UCFDeviceXXXX_58.class, "CFW_XXXX_58");
        return new GsonBuilder().registerTypeAdapterFactory(adapter).create();
    }
    public boolean isValid() { return device_type != EDeviceType.UNDEFINED; }
    public void setMacAddress(String a_MacAddress) { macAddress = a_MacAddress; }
    public void setToken(String a_token) { deviceToken = a_token; }
    public void setDeviceUID(String a_deviceUID) { deviceUID = a_deviceUID; }
    public void setChannel(int a_channel) { channel = a_channel; }
    public void setRegistrationStatus(ERegistrationStatus registrationStatus) {this.registrationStatus=registrationStatus;}
    public void setDeviceInstallationName(String a_deviceInstallationName) { deviceInstallationName = a_deviceInstallationName;}
    public void setServiceName(String a_ServiceName) { serviceName = a_ServiceName; }
    /**
     * Parses the code and overwrites the MAC address, UID, channel, service name, apartment
     * number, device address and token from it; a null service name is stored as an empty string.
     * Always returns `NO_ERROR`.
     */
    public UCFDeviceRetValue setScannedQRCode(final String code) {
        scannedQRCode = code;
        qrCode = new UCFQRCode(scannedQRCode);
        macAddress = qrCode.getDeviceMACAddress();
        deviceUID = qrCode.getDeviceUID();
        channel = qrCode.getChannelNumber();
        serviceName = (qrCode.getServiceName() != null) ? qrCode.getServiceName() : "";
        apartmentNumber = qrCode.getApartmentNumber();
        deviceAddress = qrCode.getDeviceAddress();
        setToken(qrCode.getToken());

        return UCFDeviceRetValue.NO_ERROR;
    }

    public EDeviceType getDeviceType() { return device_type; }
    public String getScannedQRCode() { return  scannedQRCode; }
    public UCFQRCode getUCFQRCode() {return qrCode; }
    public String getMacAddress() { return macAddress; }
    public String getDeviceUID() { return deviceUID; }
    public String getToken() {return deviceToken; }
    public String getDeviceInstallationName() {
        return deviceInstallationName;
    }
    public String getServiceName() { return serviceName; }
    public Integer getChannel() { return channel; }
    public Integer getChannelFlags() { return channel_flags; }
    public void  setChannelFlags(Integer a_channel_flags) { channel_flags = a_channel_flags; }
    public Integer getCapabilities() { return deviceCapabilities; }
    public void setCapabilities(Integer a_capabilities) { deviceCapabilities = a_capabilities; }

    public EDevConfigurationProtocol getConfigurationProtocol() { return EDevConfigurationProtocol.NONE; }
    /**
     * Requires every bit of `flag` to be set, so a two-bit flag fails when only one bit is
     * present, and a flag of 0 is always true.
     */
    public boolean hasChannelFlag(int flag) { return (channel_flags & flag) == flag; }
    /**
     * The add and remove helpers update the mask and return its new value. For example, flags 5
     * with `removeChannelFlag(4)` gives 1.
     */
    public int     addChannelFlag(int flag) { return (channel_flags = channel_flags | flag); }
    public int     removeChannelFlag(int flag) { return (channel_flags = channel_flags & ~flag); }
    public boolean hasCapability(int cap) { return (deviceCapabilities & cap) == cap; }
    public int     addCapability(int cap) { return (deviceCapabilities = deviceCapabilities | cap); }
    public int     removeCapability(int cap) { return (deviceCapabilities = deviceCapabilities & ~cap); }
    public ERegistrationStatus getRegistrationStatus() {return registrationStatus;};
    /**
     * Default answers for the base type; the 1060 subclass overrides several of the answers in
     * this group.
     */
    public Integer getDefaultOutChannelNumber() { return -1; }
    public Integer getFwUpgradeInChannelNumber() { return 0; }
    public int     getCallTestChannel() { return 0; }
    public URL     getRequestedManifestUrl() { return null; }
    public boolean closeQrCodeBeforeContinue() { return false; }
    public Integer getApartmentNumber() { return apartmentNumber; }
    public Integer getDeviceAddress() { return deviceAddress; }
    /**
     * A null or zero device address counts as master; any other address is a slave, so exactly one
     * of the two is true.
     */
    public boolean isMaster() { return deviceAddress == null || deviceAddress == 0; }
    public boolean isSlave()  { return deviceAddress != null && deviceAddress != 0; }
    public boolean isWifiOnly(String rxDeviceType) { return false; }
    public boolean isItAColumnCallForwarder() { return false; }
    public boolean unusedTextAlarmMessage() { return true; }
    public boolean deviceConfiguredFlagRequested() { return false; }
    public boolean shareDeviceInstallationInfo(){return true;}
    public boolean extendedConfigurationEnabled() {return true;}
    public boolean hasQRCode() { return true; }
    public void onRegistrationChanged(ERegistrationStatus status) { }
    /**
     * The base type supports no SIP account creation. It reports failure code 1014 to the callback
     * at once, without contacting the cloud.
     */
    public void createSipAccounts(Context a_Context, String deviceQRCode, final ICloudDeviceActionListener callback) {
        cloudDeviceActionListener = callback;

        if (cloudDeviceActionListener != null) {
            cloudDeviceActionListener.onActionFailed(1014);
        }
    }


    /**
     * The base type sends nothing and reports success with code 0 at once.
     */
    public void setChannelInfo(Context a_Context, String companyName, String deviceName, final ICloudDeviceActionListener callback) {
        cloudDeviceActionListener = callback;

        if (cloudDeviceActionListener != null) {
            cloudDeviceActionListener.onActionComplete(0);
        }
    }

    /**
     * The `ts` argument is a primitive, so the null check in `ServiceState` always passes here,
     * and acceptance depends only on the timestamp being newer.
     */
    public void setServiceState(int newState, long ts, Long wifi_off_ts) {
        serviceState.setState(newState, ts, wifi_off_ts);
    }
    public int getServiceState() {
        return serviceState.getState();
    }


    /**
     * The base type has no wizard path, so every step is followed by `unknown`.
     */
    public EDviceConfigurationStep getnextWizardStep(EDviceConfigurationStep current, Bundle a_Bundle) {
        return EDviceConfigurationStep.unknown;
    }

    public UCFSipCredentials getPersonalSipCredentials() {
        return personalSipCredentials;
    }

    public void setPersonalSipCredentials(UCFSipCredentials personalSipCredentials) {
        this.personalSipCredentials = personalSipCredentials;
    }

    /**
     * Builds the firmware manifest URL for a device type. The manifest level is chosen from the
     * configured cloud server, and the device name is substituted into the template. Returns null
     * when no URL can be made.
     */
    protected URL makeManifestUrl(EDeviceType deviceType) {
        URL manifestUrl = null;
        try {
            String dev_name = deviceType.toString();
            String manifestUrlTemplate= "https://firmware.example/FIRMWARE/[DEVICE]]/getManifest.php?level=release";
            // Exact string matches on the cloud server select the level: either preprod server
            // gives `qac`, either dev server gives `debug`, and any other server keeps `release`.
            if (UCFCustoms.getInstance().getCloudServer().equals("https://cloud-preprod.example/") ||
                    UCFCustoms.getInstance().getCloudServer().equals("https://voip-preprod.example/")) {
                manifestUrlTemplate = "https://firmware.example/FIRMWARE/[DEVICE]]/getManifest.php?level=qac";
            } else if (UCFCustoms.getInstance().getCloudServer().equals("https://cloud-dev.example/") ||
                    UCFCustoms.getInstance().getCloudServer().equals("https://voip-dev.example/")) {
                manifestUrlTemplate = "https://firmware.example/FIRMWARE/[DEVICE]]/getManifest.php?level=debug";
            }
            // Slashes in the type name are turned into dashes so the name fits as a single path
            // segment.
            String dev_name_tmp = dev_name.replace("/", "-");
            String final_url = manifestUrlTemplate;
            // The template holds `[DEVICE]]`. The code cuts at `[DEVICE]`, appends the name, then
            // resumes one character past the placeholder to drop the extra bracket. For example,
            // CFW_1060 yields `.../FIRMWARE/CFW_1060/getManifest.php?level=release`.
            int start = final_url.indexOf("[DEVICE]");
            if (start >= 0) {
                final_url = manifestUrlTemplate.substring(0, start) + dev_name_tmp;
                start += "[DEVICE]".length();
                final_url += manifestUrlTemplate.substring(start + 1);
                // A URL is built only when the substitution actually changed the string.
                if (!manifestUrlTemplate.equals(final_url)) {
                    manifestUrl = new URL(final_url);
                }
            }
        } catch (IOException e1) {}
        // `MalformedURLException` is an `IOException` and is caught above, so a bad URL also ends
        // in null here.
        return manifestUrl;
    }


    public CloudType getCloudType() {
        return CloudType.None;
    }

    /**
     * A device with no parsed QR code is treated as expired.
     */
    public boolean isQrCodeExpired() {
        return qrCode != null ? qrCode.isExpired() : true;
    }


    public boolean fwUpgradeCheckStatus(EDeviceStatus deviceStatus) {
        // No upgrade check for devices still in factory state
        return deviceStatus != EDeviceStatus.FACTORY;
    }

    public EFWUpgradeMode fwUpgradeAvailable() {
        return EFWUpgradeMode.UNAVAILABLE;
    }

    public EAlarmManagementMode getAlarmManagementMode() {
        return alarmManagementMode;
    }

    /**
     * Replies synchronously with result `UNMANAGED`, a null first argument and an empty Bundle; a
     * null listener gets no reply.
     */
    public void leaveMaintenanceMode(UCFMessageBase.UCFMessageBaseListener listener) {
        if (listener != null) { // No management needed by default
            listener.onResult(null, UCFMessageBase.UCFMessageBaseListener.ResultType.UNMANAGED, new Bundle());
        }
    }


    public EManagementType deviceStatusManagementType() {
        return EManagementType.NONE;
    }


    /**
     * Asks the cloud for the flags of this device's UID and channel. On error code 0 it stores the
     * returned flags and reports completion. Any other code clears the flags to 0 and passes that
     * code to `onActionFailed`.
     */
    public void getChannelFlags(Activity a_MyActivity, final ICloudDeviceActionListener callback) {
        cloudDeviceActionListener = callback;

        UCFCloudManager.getInstance(a_MyActivity).getChannelFlags(getDeviceUID(), getChannel(), new ICloudManagerListener() {
            @Override
            public void onGetChannelFlagsResult(int error, String deviceuid, int channel, int flags) {
                if (error == 0) {
                    UCFDevice.this.channel_flags = flags;
                    cloudDeviceActionListener.onActionComplete(0);
                } else {
                    UCFDevice.this.channel_flags = 0;
                    cloudDeviceActionListener.onActionFailed(error);
                }
            }
        });
    }

    /**
     * A master activates the service already tied to the scanned QR code. Any other device first
     * creates a service from the code and then activates it.
     */
    public void activateService(Activity a_MyActivity, boolean isMaster, final ICloudDeviceActionListener callback) {
        cloudDeviceActionListener = callback;
        if (isMaster) {
            activateService(a_MyActivity);
        } else {
            createAndActivateService(a_MyActivity);
        }
    }


    /**
     * Sends the scanned QR code to the cloud. Result 0 reports completion first, then an action
     * request with ACTION set to `SERVICE_ACTIVATED`; other results are passed to
     * `onActionFailed`.
     */
    void activateService(Activity a_MyActivity) {
        UCFCloudManager.getInstance(a_MyActivity).activateService(getScannedQRCode(),new ICloudManagerListener() {
            @Override
            public void onActivateServiceResult(int result) {
                Log.d("[Services] Activate service result ",result);
                if (cloudDeviceActionListener != null) {
                    if(result == 0) {
                        cloudDeviceActionListener.onActionComplete(0);
                        Bundle exchangeData = new Bundle();
                        exchangeData.putString("ACTION", "SERVICE_ACTIVATED");
                        cloudDeviceActionListener.onActionRequested(exchangeData);
                    } else {
                        cloudDeviceActionListener.onActionFailed(result);
                    }
                }
            }
        });
    }

    /**
     * Same flow as `activateService`, but the success request carries ACTION set to
     * `SERVICE_CREATED_AND_ACTIVATED`.
     */
    void createAndActivateService(Activity a_MyActivity) {
        UCFCloudManager.getInstance(a_MyActivity).createAndActivateService(getScannedQRCode(), new ICloudManagerListener() {
            @Override
            public void onCreateAndActivateServiceResult(int result) {
                Log.d("[UCFDeviceBase] Create and activate service result ",result);
                if (cloudDeviceActionListener != null) {
                    if(result == 0) {
                        cloudDeviceActionListener.onActionComplete(0);
                        Bundle exchangeData = new Bundle();
                        exchangeData.putString("ACTION", "SERVICE_CREATED_AND_ACTIVATED");
                        cloudDeviceActionListener.onActionRequested(exchangeData);

                    } else {
                        cloudDeviceActionListener.onActionFailed(result);
                    }
                }

            }
        });
    }

    /**
     * Reads the device type from the QR code, and a missing type becomes UNDEFINED. The QR fields
     * are copied only into a valid subclass instance, so an unknown type returns a bare base
     * device with no QR data.
     */
    public static UCFDevice convertToDevice(final String a_QRCode) {
        UCFQRCode myQRCode = new UCFQRCode(a_QRCode);
        EDeviceType deviceType = myQRCode.getDeviceType();

        UCFDevice deviceInstance = UCFDevice.convertToDevice(deviceType == null ? EDeviceType.UNDEFINED : deviceType);
        if (deviceInstance != null && deviceInstance.isValid()) {
            deviceInstance.setScannedQRCode(a_QRCode);
        }
        return deviceInstance;
    }
    /**
     * Maps each known type to its subclass; UNDEFINED and any unlisted type give a plain
     * `UCFDevice`, which is not valid.
     */
    public static UCFDevice convertToDevice(EDeviceType deviceType) {
        UCFDevice deviceInstance;
        switch(deviceType) {
            case CFW_7540X:
                deviceInstance = new UCFDevice7540X();
                break;
            case CFW_1XXX_58A:
                deviceInstance = new UCFDevice1XXX_58A();
                break;
            case CFW_XXXX_58:
                deviceInstance = new UCFDeviceXXXX_58();
                break;
            case CFW_1083_83:
                deviceInstance = new UCFDevice1083_83();
                break;
            case CFW_1723_98:
                deviceInstance = new UCFDevice1723_98();
                break;
            case CFW_1060:
                deviceInstance = new UCFDevice1060();
                break;
            // Two device types share one class, so they share its behaviour.
            case CFW_1760_16:
            case CFW_12050250:
                deviceInstance = new UCFDevice1760_15_16_18_19();
                break;
            case CFW_1760_31:
                deviceInstance = new UCFDevice1760_31_32_33();
                break;
            case UNDEFINED:
            default:
                deviceInstance = new UCFDevice();
                break;
        }

        return deviceInstance;
    }
}
