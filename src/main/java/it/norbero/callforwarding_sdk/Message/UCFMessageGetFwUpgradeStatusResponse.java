package it.norbero.callforwarding_sdk.Message;

public class UCFMessageGetFwUpgradeStatusResponse extends UCFMessageResponse {

    private String fwVersion;
    // IDLE, DOWNLOADING or UPDATING
    private String state;
    // RUNNING, INTERRUPTED, COMPLETED, "UPGRADE IN PROGRESS" or "UPGRADE FAILED"
    private String substate;
    // The download percentage while RUNNING
    private String description;

    public String getFwVersion() {
        return fwVersion;
    }

    public String getState() {
        return state;
    }

    public String getSubstate() {
        return substate;
    }

    public String getDescription() {
        return description;
    }
}
