/*
 * Holds the flags, identity, firmware progress and cloud-supplied SIP accounts of one device under
 * test or upgrade, keeping the accounts as a raw JSON array string that is parsed again on each
 * read. setSipAccountsJson and addOnSipAccountsArray fill that string and getSipAccountsSize
 * counts its elements. extractService picks the account object of selectedChannelNumber, overlays
 * the device identity and has Gson turn the result into a UCFService. UCFDeviceTestManager stores
 * the whole object back through UCFCustoms after each change it makes.
 */
package it.norbero.callforwarding_sdk.service;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.models.UCFService;

/**
 * What the installer's app keeps about the device under test or upgrade; stored with
 * UCFDevice.createGSONObject(). The device's SIP accounts come from the cloud as a JSON array, one
 * object per channel in the service JSON form, e.g.
 * [{"channel":0,"in_sip":{...},"out_sip":{...}}].
 */
public class UCFDeviceInstallerData {

    private boolean hasBeenTestPreviouslyActivated = false;

    private boolean hasBeenFwUpgradePreviouslyActivated = false;

    private String deviceUID;

    private String deviceMacAddress;

    /**
     * Defaults to channel 0; extractService compares it with each account's "channel" number.
     */
    private Integer selectedChannelNumber = 0;

    private String sipAccountsJson;

    private UCFDevice device;

    private String deviceFwVersion;

    /**
     * Firmware status is kept as text, starting at "NONE" before any status is set.
     */
    private String deviceFwStatus = "NONE";

    private double deviceFwDownloadProgress = 0;

    private String deviceInstallationName;

    private boolean deviceConfigured = false;

    public boolean hasBeenTestPreviouslyActivated() {
        return hasBeenTestPreviouslyActivated;
    }

    public void setHasBeenTestPreviouslyActivated(boolean hasBeenTestPreviouslyActivated) {
        this.hasBeenTestPreviouslyActivated = hasBeenTestPreviouslyActivated;
    }

    public void setHasBeenFwUpgradePreviouslyActivated(boolean hasBeenFwUpgradePreviouslyActivated) {
        this.hasBeenFwUpgradePreviouslyActivated = hasBeenFwUpgradePreviouslyActivated;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public Integer getSelectedChannelNumber() {
        return selectedChannelNumber;
    }

    public void setSelectedChannelNumber(Integer selectedChannelNumber) {
        this.selectedChannelNumber = selectedChannelNumber;
    }

    public int getSipAccountsSize() {
        // Parses the stored string on every call: null gives 0, and "[{...},{...}]" gives 2.
        return sipAccountsJson == null ? 0 : JsonParser.parseString(sipAccountsJson).getAsJsonArray().size();
    }

    public void setSipAccountsJson(String sipAccountsJson) {
        this.sipAccountsJson = sipAccountsJson;
    }

    /**
     * Appends the accounts of another JSON array to those held.
     */
    public void addOnSipAccountsArray(String moreSipAccountsJson) {
        // sipAccountsJson must already hold a JSON array; the new elements go after the existing
        // ones and the result is serialized again, so "[a]" plus "[b,c]" becomes "[a,b,c]".
        JsonArray accounts = JsonParser.parseString(sipAccountsJson).getAsJsonArray();
        accounts.addAll(JsonParser.parseString(moreSipAccountsJson).getAsJsonArray());
        sipAccountsJson = accounts.toString();
    }

    public UCFDevice getDevice() {
        return device;
    }

    public void setDevice(UCFDevice device) {
        this.device = device;
    }

    public String getDeviceFwVersion() {
        return deviceFwVersion;
    }

    public void setDeviceFwVersion(String deviceFwVersion) {
        this.deviceFwVersion = deviceFwVersion;
    }

    public String getDeviceFwStatus() {
        return deviceFwStatus;
    }

    public void setDeviceFwStatus(String deviceFwStatus) {
        this.deviceFwStatus = deviceFwStatus;
    }

    public double getDeviceFwDownloadProgress() {
        return deviceFwDownloadProgress;
    }

    public void setDeviceFwDownloadProgress(double deviceFwDownloadProgress) {
        this.deviceFwDownloadProgress = deviceFwDownloadProgress;
    }

    public String getDeviceInstallationName() {
        return deviceInstallationName;
    }

    public void setDeviceInstallationName(String deviceInstallationName) {
        this.deviceInstallationName = deviceInstallationName;
    }

    public boolean isDeviceConfigured() {
        return deviceConfigured;
    }

    public void setDeviceConfigured(boolean deviceConfigured) {
        this.deviceConfigured = deviceConfigured;
    }

    /**
     * The maintenance service of the selected channel: its SIP accounts from the array, the
     * device's UID and MAC, and the MAC as its id. Without an account for that channel it has no
     * SIP credentials.
     */
    public UCFService extractService() {
        // Starts empty so that, when no account matches, the service still gets the identity
        // fields below but no SIP account keys.
        JsonObject service = new JsonObject();
        if (sipAccountsJson != null) {
            for (JsonElement account : JsonParser.parseString(sipAccountsJson).getAsJsonArray()) {
                JsonObject accountObject = account.getAsJsonObject();
                // Accounts without a "channel" key are skipped; the first account whose channel
                // equals selectedChannelNumber wins, and any later one for the same channel is
                // ignored.
                if (accountObject.has("channel") && accountObject.get("channel").getAsInt() == selectedChannelNumber) {
                    // The whole account object becomes the base of the service JSON, so its SIP
                    // keys reach Gson unchanged.
                    service = accountObject.deepCopy();
                    break;
                }
            }
        }
        // These properties overwrite any same-named keys from the account; using the MAC as id is
        // what lets UCFDeviceTestManager.reset remove this service by MAC.
        service.addProperty("id", deviceMacAddress);
        service.addProperty("type", UCFService.Type.SER_MAINTENANCE.name());
        service.addProperty("name", deviceInstallationName);
        service.addProperty("device_uid", deviceUID);
        service.addProperty("mac_address", deviceMacAddress);
        service.addProperty("channel", selectedChannelNumber);
        // The device_model key is added only when a device is known, as the text of its device
        // type.
        if (device != null)
            service.addProperty("device_model", device.getDeviceType().toString());
        // A new Gson instance converts the assembled JSON tree, so the field mapping follows
        // UCFService's own declarations.
        return new Gson().fromJson(service, UCFService.class);
    }
}
