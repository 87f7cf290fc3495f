package it.norbero.callforwarding_sdk.service;

/**
 * Device state known to the cloud: NONE until asked, then factory-new, in maintenance or working.
 */
public enum EDeviceStatus {
    NONE,
    FACTORY,
    MAINTENANCE,
    WORKING
}
