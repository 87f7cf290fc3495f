package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetMissedCallImageRequest extends UCFMessageBase {

    // The app's full SIP username to answer to
    private String replyTo;
    // The missed call's time, in epoch seconds
    private Long ts;

    public UCFMessageGetMissedCallImageRequest(UCFService service, String replyTo, Long missedCallTs, UCFMessageBaseListener listener) {
        super(service, listener);
        this.replyTo = replyTo;
        this.ts = missedCallTs;
    }

    public Long getMissedCallTs() {
        return ts;
    }
}
