/*
 * Sends a firmware upgrade command to a service's gateway as fw_upgrade_command_req. The command
 * text goes into a "command" field.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageFwUpgradeCommandRequest extends UCFMessageBase {

    // "cancel_download" or "reboot"
    private String command;

    public UCFMessageFwUpgradeCommandRequest(UCFService service, String command) {
        super(service, null);
        this.command = command;
    }
}
