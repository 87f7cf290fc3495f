/*
 * Asks for a service's alarms as get_alarms_req, and the JSON holds only the type and id.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetAlarmsRequest extends UCFMessageBase {

    public UCFMessageGetAlarmsRequest(UCFService service) {
        super(service, null);
    }
}
