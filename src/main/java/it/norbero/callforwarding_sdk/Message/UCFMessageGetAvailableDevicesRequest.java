/*
 * Asks a service's gateway for the devices it can call, as get_available_devices_req with only the
 * type and id.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetAvailableDevicesRequest extends UCFMessageBase {

    public UCFMessageGetAvailableDevicesRequest(UCFService service) {
        super(service, null);
    }
}
