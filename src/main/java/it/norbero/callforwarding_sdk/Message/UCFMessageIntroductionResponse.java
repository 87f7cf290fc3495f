/*
 * Holds a device's introduction: its MAC address, name and list of missed calls, plus the
 * inherited result; the fields have getters but no setters.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFMissedCall;

import java.util.List;

public class UCFMessageIntroductionResponse extends UCFMessageResponse {

    // "AA:BB:CC:DD:EE:FF"
    private String macAddress;
    private String name;
    private List<UCFMissedCall> missedCalls;

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public List<UCFMissedCall> getMissedCalls() {
        return missedCalls;
    }
}
