/*
 * Asks for a service's firmware upgrade status as get_fw_upgrade_status_req, and the JSON holds
 * only the type and id.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageGetFwUpgradeStatusRequest extends UCFMessageBase {

    public UCFMessageGetFwUpgradeStatusRequest(UCFService service) {
        super(service, null);
    }
}
