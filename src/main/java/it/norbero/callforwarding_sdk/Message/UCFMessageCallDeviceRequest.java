/*
 * Asks a service's gateway to call the given contact under callerName; it is sent as
 * call_device_req with "contact" and "caller_name" fields and has no listener.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;

public class UCFMessageCallDeviceRequest extends UCFMessageBase {

    private UCFServiceContact contact;
    private String callerName;

    public UCFMessageCallDeviceRequest(UCFService service, UCFServiceContact contact, String callerName) {
        super(service, null);
        this.contact = contact;
        this.callerName = callerName;
    }
}
