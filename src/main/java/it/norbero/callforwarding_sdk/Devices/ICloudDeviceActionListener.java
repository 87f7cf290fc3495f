package it.norbero.callforwarding_sdk.Devices;

import android.os.Bundle;

/**
 * Result of a device's cloud action: 0 or a cloud result code. onActionRequested asks the caller
 * to act on a Bundle ("ACTION", "device_installation_name").
 */
public interface ICloudDeviceActionListener {

    void onActionComplete(int result);

    void onActionFailed(int result);

    default void onActionRequested(Bundle data) {
    }

    default void onPermissionDenied() {
    }
}
