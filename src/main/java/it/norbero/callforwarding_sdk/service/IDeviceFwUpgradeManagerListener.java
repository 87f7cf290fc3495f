/*
 * Receives the overall firmware-upgrade status and, separately, the device's own firmware status.
 */
package it.norbero.callforwarding_sdk.service;

public interface IDeviceFwUpgradeManagerListener {

    void onFwUpgradeStatusChanged(UCFDeviceFwUpgradeManager.Status status);

    void onFwUpgradeDeviceStatusChanged(UCFDeviceFwUpgradeManager.DeviceFwStatus deviceFwStatus);
}
