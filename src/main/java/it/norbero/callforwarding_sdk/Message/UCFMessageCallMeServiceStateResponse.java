package it.norbero.callforwarding_sdk.Message;

/**
 * Sent by a device on its own when its service state changes.
 */
public class UCFMessageCallMeServiceStateResponse extends UCFMessageResponse {

    private int state;
    // Epoch seconds of the state
    private long ts;
    private Long wifiOnTs;

    public int getState() {
        return state;
    }

    public long getTs() {
        return ts;
    }

    public Long getWifyOnTs() {
        return wifiOnTs;
    }
}
