package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFMissedCall;

import java.util.List;

public class UCFMessageGetMissedCallsResponse extends UCFMessageResponse {

    private int channel;
    // Only from devices reached by MAC address (SER_CFWC), "AA:BB:CC:DD:EE:FF"
    private String macAddress;
    private List<UCFMissedCall> missedCalls;
    private boolean snapshotEnabled;
    // Base64 snapshot of the newest missed call
    private String latestImage;

    public int getChannelNumber() {
        return channel;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public List<UCFMissedCall> getMissedCalls() {
        return missedCalls;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public String getLatestImage() {
        return latestImage;
    }
}
