/*
 * Holds the reply read back after the gateway SIP address request: a uid, a channel number and a
 * SIP username, plus the inherited result, with getters and no setters.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageGetGatewaySipAddressResponse extends UCFMessageResponse {

    private String uid;
    private int channel;
    // The gateway's SIP username for this channel
    private String sipAddress;

    public String getUid() {
        return uid;
    }

    public int getChannelNumber() {
        return channel;
    }

    public String getSip_address() {
        return sipAddress;
    }
}
