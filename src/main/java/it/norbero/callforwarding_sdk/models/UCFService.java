package it.norbero.callforwarding_sdk.models;

import com.google.gson.annotations.SerializedName;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * A call-forwarding channel of a device the user can reach: from the cloud (CFWC, CFWI), the
 * maintenance channel of a device under test or upgrade, or a local device that introduced itself by SIP
 * (CFWB, or UNDEFINED when known only from old-style alarms). Alarms, missed calls and contacts
 * received from the device are kept here.
 */
public class UCFService {

    public enum Type {
        SER_UNDEFINED,
        SER_CFWB,
        SER_CFWC,
        SER_CFWI,
        SER_MAINTENANCE
    }

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private Type type;

    @SerializedName("name")
    private String name;

    @SerializedName("device_uid")
    private String deviceUID;

    @SerializedName("mac_address")
    private String macAddress;

    @SerializedName("device_model")
    private String deviceModel;

    @SerializedName("channel")
    private int channel;

    @SerializedName("channel_flags")
    private int channelFlags;

    @SerializedName("capabilities")
    private int capabilities;

    @SerializedName("shareable")
    private boolean shareable;

    @SerializedName("in_sip")
    private UCFSipCredentials inSipCredentials;

    @SerializedName("out_sip")
    private UCFSipCredentials outSipCredentials;

    @SerializedName("control_sip")
    private UCFSipCredentials controlSipCredentials;

    private transient UCFDevice device;

    private transient List<UCFServiceContact> contacts = new ArrayList<>();

    private transient List<UCFAlarm> alarms = new ArrayList<>();

    private transient List<UCFMissedCall> missedCalls = new ArrayList<>();

    private UCFService() {
    }

    /**
     * A local device known by its MAC address, e.g. "00:1e:e0:01:02:03": it is reached at (and
     * its id is) the SIP username "00_1e_e0_01_02_03".
     */
    public UCFService(String deviceModel, Type type, String name, String macAddress, String deviceUID) {
        this.deviceModel = deviceModel;
        this.type = type;
        this.name = name;
        this.macAddress = macAddress;
        this.deviceUID = deviceUID;
        this.id = macAddress.replace(":", "_");
        this.outSipCredentials = new UCFSipCredentials("TYPE_CFW", UCFCustoms.getInstance().getSipServer(), id, "");
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public boolean isShareable() {
        return shareable;
    }

    /**
     * The device of the channel, built once from the model, with the service's MAC, UID, channel,
     * channel flags and capabilities (added to those of the model).
     */
    public UCFDevice getDevice() {
        if (device == null) {
            device = UCFDevice.convertToDevice(EDeviceType.fromString(deviceModel));
            device.setMacAddress(macAddress);
            device.setDeviceUID(deviceUID);
            device.setChannel(channel);
            device.setChannelFlags(channelFlags);
            device.addCapability(capabilities);
        }
        return device;
    }

    public boolean hasChannelFlag(int flag) {
        return hasChannelFlag(channelFlags, flag);
    }

    /**
     * True only if every bit of flag is set in flags.
     */
    public static boolean hasChannelFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public void setChannelFlags(int channelFlags) {
        this.channelFlags = channelFlags;
        if (device != null)
            device.setChannelFlags(channelFlags);
    }

    public void setServiceState(int state, long ts, Long wifiOffTs) {
        getDevice().setServiceState(state, ts, wifiOffTs);
    }

    public boolean areInSipCredentialsAvailable() {
        return inSipCredentials != null;
    }

    public UCFSipCredentials getInSipCredentials() {
        return inSipCredentials;
    }

    public boolean areOutSipCredentialsAvailable() {
        return outSipCredentials != null;
    }

    public UCFSipCredentials getOutSipCredentials() {
        return outSipCredentials;
    }

    public void setOutSipCredentials(UCFSipCredentials outSipCredentials) {
        this.outSipCredentials = outSipCredentials;
    }

    public boolean areControlSipCredentialsAvailable() {
        return controlSipCredentials != null;
    }

    public UCFSipCredentials getControlSipCredentials() {
        return controlSipCredentials;
    }

    // -----------------------------------------------------------------------
    // Contacts
    // -----------------------------------------------------------------------

    public List<UCFServiceContact> getContacts() {
        return contacts;
    }

    /**
     * A contact with the same id replaces the one held.
     */
    public void addContact(UCFServiceContact contact) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getId().equals(contact.getId())) {
                contacts.set(i, contact);
                return;
            }
        }
        contacts.add(contact);
    }

    public void addContacts(List<UCFServiceContact> newContacts) {
        for (UCFServiceContact contact : newContacts)
            addContact(contact);
    }

    public void clearContactsForCallTypes(List<String> callTypes) {
        contacts.removeIf(contact -> callTypes.contains(contact.getCallType()));
    }

    public UCFServiceContact getContactByCallTypeAndTopologicalCode(String callType, String topologicalCode) {
        for (UCFServiceContact contact : contacts) {
            if (callType.equals(contact.getCallType()) && topologicalCode != null && topologicalCode.equals(contact.getTopologicalCode()))
                return contact;
        }
        return null;
    }

    /**
     * The calling stations (cameras), in the order the device gave them.
     */
    public List<UCFServiceContact> getCameraCycleContacts() {
        List<UCFServiceContact> cameras = new ArrayList<>();
        for (UCFServiceContact contact : contacts) {
            if ("calling_station".equals(contact.getCallType()))
                cameras.add(contact);
        }
        return cameras;
    }

    // -----------------------------------------------------------------------
    // Alarms and missed calls, newest first
    // -----------------------------------------------------------------------

    public List<UCFAlarm> getAlarms() {
        return alarms;
    }

    public void setAlarms(List<UCFAlarm> alarms) {
        this.alarms = alarms;
    }

    public void clearAlarms() {
        alarms = new ArrayList<>();
    }

    public UCFAlarm getLastAlarm() {
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    public List<UCFMissedCall> getMissedCalls() {
        return missedCalls;
    }

    public void setMissedCalls(List<UCFMissedCall> missedCalls) {
        this.missedCalls = missedCalls;
    }

    public void clearMissedCalls() {
        missedCalls = new ArrayList<>();
    }

    public UCFMissedCall getLastMissedCall() {
        return missedCalls.isEmpty() ? null : missedCalls.get(0);
    }
}
