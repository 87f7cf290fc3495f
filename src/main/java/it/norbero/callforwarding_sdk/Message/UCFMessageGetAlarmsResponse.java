/*
 * Alarm list parsed from get_alarms_resp, which Gson fills from the "uid", "channel" and "alarms"
 * keys. getChannelNumber returns "channel". Keys that are absent leave the field null or 0.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFAlarm;

import java.util.List;

public class UCFMessageGetAlarmsResponse extends UCFMessageResponse {

    private String uid;
    private int channel;
    private List<UCFAlarm> alarms;

    public String getUid() {
        return uid;
    }

    public int getChannelNumber() {
        return channel;
    }

    public List<UCFAlarm> getAlarms() {
        return alarms;
    }
}
