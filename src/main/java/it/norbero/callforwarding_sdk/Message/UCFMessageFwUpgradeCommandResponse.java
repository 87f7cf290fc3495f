/*
 * Answer to fw_upgrade_command_req, registered under fw_upgrade_command_resp; it declares no
 * fields of its own.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageFwUpgradeCommandResponse extends UCFMessageResponse {
}
