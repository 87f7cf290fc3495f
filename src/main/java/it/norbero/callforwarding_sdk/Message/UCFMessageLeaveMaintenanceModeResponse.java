/*
 * Carries no data beyond the inherited result, which isResultSuccess reads.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageLeaveMaintenanceModeResponse extends UCFMessageResponse {
}
