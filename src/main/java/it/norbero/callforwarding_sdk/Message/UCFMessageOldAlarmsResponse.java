/*
 * Carries an old-style text alarm once it has been read: the caller supplies the call id, MAC
 * address, name, channel SIP username and alarm list in one constructor call, and nothing changes
 * them afterwards.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFAlarm;

import java.util.List;

/**
 * An old-style "ALRM_" text alarm message, built on receipt; it has no JSON form.
 */
public class UCFMessageOldAlarmsResponse extends UCFMessageResponse {

    private final String callId;
    private final String macAddress;
    private final String name;
    private final List<UCFAlarm> alarms;

    public UCFMessageOldAlarmsResponse(String callId, String macAddress, String name, String channelSipUsername, List<UCFAlarm> alarms) {
        this.callId = callId;
        this.macAddress = macAddress;
        this.name = name;
        this.alarms = alarms;
        // The channel SIP username is held by an inherited setter rather than a final field here,
        // so it is set last, after this class's own fields.
        setChannelSipUsername(channelSipUsername);
    }

    public String getCallId() {
        return callId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public List<UCFAlarm> getAlarms() {
        return alarms;
    }
}
