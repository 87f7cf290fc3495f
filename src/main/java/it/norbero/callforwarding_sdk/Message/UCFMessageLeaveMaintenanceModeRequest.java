package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageLeaveMaintenanceModeRequest extends UCFMessageBase {

    // The app's full SIP username, which the device keeps as its plant
    private String plantId;

    public UCFMessageLeaveMaintenanceModeRequest(UCFService service, String plantId, UCFMessageBaseListener listener) {
        super(service, listener);
        this.plantId = plantId;
    }
}
