/*
 * Builds the missed-calls request, carrying the SIP username to answer to; the one-argument
 * constructor passes a null listener and leaves replyTo null.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetMissedCallsRequest extends UCFMessageBase {

    // The app's full SIP username to answer to
    private String replyTo;

    public UCFMessageGetMissedCallsRequest(UCFService service) {
        super(service, null);
    }

    public UCFMessageGetMissedCallsRequest(UCFService service, String replyTo, UCFMessageBaseListener listener) {
        super(service, listener);
        this.replyTo = replyTo;
    }
}
