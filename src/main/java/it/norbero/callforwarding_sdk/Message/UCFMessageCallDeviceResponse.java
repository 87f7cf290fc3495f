/*
 * Answer to call_device_req, parsed from call_device_resp; it declares no fields of its own.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageCallDeviceResponse extends UCFMessageResponse {
}
