/*
 * Receives the device test's status each time it actually changes.
 */
package it.norbero.callforwarding_sdk.service;

public interface IDeviceTestManagerListener {

    void onTestStatusChanged(UCFDeviceTestManager.Status status);
}
