/*
 * Builds the request that asks the device for the gateway's SIP address, with replyTo naming the
 * answer's destination; the one-argument form passes no listener and leaves replyTo null.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetGatewaySipAddressRequest extends UCFMessageBase {

    // The app's full SIP username to answer to
    private String replyTo;

    public UCFMessageGetGatewaySipAddressRequest(UCFService service) {
        super(service, null);
    }

    public UCFMessageGetGatewaySipAddressRequest(UCFService service, String replyTo, UCFMessageBaseListener listener) {
        super(service, listener);
        this.replyTo = replyTo;
    }
}
