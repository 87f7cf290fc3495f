/*
 * Registration states passed to the IRegistrationChangedListener callbacks, as bare constants.
 */
package it.norbero.callforwarding_sdk.core;

public enum ERegistrationStatus {
    None,
    Progress,
    Ok,
    Cleared,
    Failed,
    IncomingDisabled
}
